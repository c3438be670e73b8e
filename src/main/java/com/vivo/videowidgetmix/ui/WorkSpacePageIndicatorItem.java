/*
 * Lays out one column of app icons as ImageViews stacked with fixed gaps. The selected icon is
 * scaled 1.86× at full opacity, and the others stay at scale 1 and 0.7 alpha. The first
 * setIconList builds the icons from a cpid list. Each cpid is resolved to a drawable through the
 * grandparent ContentSwitchContainer's map or, failing that, through the resource table at the
 * cpid's position in the cpids array. Later calls with the same list only move the highlight,
 * animated or at once. The show and hide lists are unstarted animators that the parent indicator
 * plays, and reset snaps every icon back to its resting state.
 */
package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import com.vivo.videowidgetmix.R;

import resources.ImageResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 桌面icon
 */
public class WorkSpacePageIndicatorItem extends ViewGroup {

    private static final String TAG = "WorkSpacePageIndicatorItem";
    // icon尺寸
    private int mImageSize;
    // icon间隙
    private int mImageGap;
    // 当前页
    private int mCurrentItem = -1;
    // 当前显示cpid
    private int mCurrentDrawableIndex = -1;
    // 可滑动应用数组
    private ArrayList<Integer> mDrawableIndexList = new ArrayList<>();
    /**
     * The interpolators are static, so all instances share them. The old-page curve's negative
     * control point dips below 0 early, so a shrinking icon briefly grows past 1.86 before
     * settling.
     */
    private static PathInterpolator pathInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);
    private static PathInterpolator newPageScalePathInterpolator = new PathInterpolator(0.25f, 0.07f, 0.25f, 1f);
    private static PathInterpolator oldPageScalePathInterpolator = new PathInterpolator(0.25f, -0.07f, 0.25f, 1f);
    // 非当前页透明度
    public final Float mNotCurrentAlpha = 0.7f;
    // 当前页放大倍数
    public final Float mCurrentPageScale = 1.86f;
    // 应用总个数
    private int mCpCount;
    // 所有应用cpid
    private List<Integer> mCpidList = new ArrayList<>();

    /**
     * Leaves size, gap and cpid list empty; only the size-taking constructor loads the cpids.
     */
    public WorkSpacePageIndicatorItem(Context context) {
        super(context);
    }

    public WorkSpacePageIndicatorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        // The defaults 20 and 15 are pixel values used when the attribute is absent.
        mImageSize = typedArray.getDimensionPixelOffset(R.styleable.PageIndicator_pageImageSize, 20);
        mImageGap = typedArray.getDimensionPixelOffset(R.styleable.PageIndicator_pageImageGap, 15);
        typedArray.recycle();
    }

    public WorkSpacePageIndicatorItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The parent indicator passes its own size and gap here so both views measure alike.
     */
    public WorkSpacePageIndicatorItem(Context context, int imageSize, int imageGap) {
        super(context);
        mImageSize = imageSize;
        mImageGap = imageGap;
        // The order of the cpids array decides which CP_DRAWABLE_IDS entry each cpid gets.
        mCpidList = Arrays.stream(context.getResources().getIntArray(R.array.cpids)).boxed().collect(Collectors.toList());
        if (mCpidList != null && mCpidList.size() != 0) {
            mCpCount = mCpidList.size();
        } else {
            VideoWidgetLog.logError(TAG, "WorkSpacePageIndicatorItem: mCpCount error!");
        }
    }

    /**
     * 创建icon
     *
     * @param index                icon位置
     * @param drawableId           drawable的Id
     * @param currentDrawableIndex 当前所选应用的drawable的Id
     */
    private void createItem(int index, int drawableId, int currentDrawableIndex, boolean isAnim) {
        ImageView item = new ImageView(getContext());
        item.setAdjustViewBounds(true);
        // Each icon is a square of mImageSize, which onMeasure later applies exactly.
        item.setLayoutParams(new LayoutParams(mImageSize, mImageSize));
        item.setImageResource(drawableId);
        // Inserting at the list position keeps child index equal to list index, which mCurrentItem
        // relies on.
        addView(item, index);
        // 有动画时由显示动画设置状态
        if (!isAnim) {
            // When animating, the show animation sets scale and alpha instead.
            setViewState(item, drawableId == currentDrawableIndex);
        }
        // Drawable ids are compared, not cpids, and mCurrentItem stores the child index of the
        // match.
        if (drawableId == currentDrawableIndex) {
            mCurrentItem = index;
        }
    }

    private int getDrawableId(int cpid) {
        // The grandparent must be a ContentSwitchContainer and this view must already be attached.
        // The map's second entry is a drawable name resolved in this app's package.
        if (((ContentSwitchContainer) getParent().getParent()).getPkgAndDrawbleMap().containsKey(cpid)) {
            List<String> packageAndDrawblaIdList = ((ContentSwitchContainer) getParent().getParent()).getPkgAndDrawbleMap().get(cpid);
            if (packageAndDrawblaIdList != null && packageAndDrawblaIdList.size() > 1 && packageAndDrawblaIdList.get(1) != null) {
                ApplicationInfo applicationInfo = getContext().getApplicationInfo();
                return getResources().getIdentifier(packageAndDrawblaIdList.get(1), "drawable", applicationInfo.packageName);
            }
        }
        // A cpid outside the cpids array yields -1.
        if (!mCpidList.contains(cpid)) {
            VideoWidgetLog.logDebug(TAG, "getDrawableId: mCpidList is no contains cpid");
            return -1;
        }
        // 获取当前cpid在该系列所有应用中的下标
        int index = mCpidList.indexOf(cpid);
        // 根据下标取出对应drawable
        return ImageResources.CP_DRAWABLE_IDS[index];
    }

    /**
     * 设置焦点移动动画
     *
     * @param activePage 移动到的目标页
     */
    private void setActiveMarker(int activePage, boolean isAnim) {
        VideoWidgetLog.logDebug(TAG, "setActiveMarker: activePage = " + activePage + ";isAnim = " + isAnim);
        // Selecting the icon that is already current does nothing.
        if (activePage != mCurrentItem) {
            if (isAnim) {
                startAnimation(activePage, mCurrentItem);
            } else {
                // On the first selection there is no previous icon to dim.
                if (mCurrentItem != -1) {
                    setViewState(getChildAt(mCurrentItem), false);
                }
                setViewState(getChildAt(activePage), true);
            }
            // The index is updated at once, even while the animation is still running.
            mCurrentItem = activePage;
        }
    }

    private void setViewState(View item, boolean current) {
        // 设置透明度
        item.setAlpha(current ? 1f : mNotCurrentAlpha);
        // 设置放大的缩放倍数
        item.setScaleX(current ? mCurrentPageScale : 1f);
        item.setScaleY(current ? mCurrentPageScale : 1f);
    }

    /**
     * 切换当前应用icon时触发动画
     *
     * @param activePage    目标页
     * @param currnetItemId 当前页
     */
    private void startAnimation(int activePage, int currnetItemId) {
        AnimatorSet animatorSet = new AnimatorSet();
        // 目标result变大，透明度变高
        View activeChild = getChildAt(activePage);
        // "ScaleX" resolves to the view's setScaleX setter.
        ObjectAnimator activePageScaleXAnim = ObjectAnimator.ofFloat(activeChild, "ScaleX", new float[]{1f, mCurrentPageScale});
        activePageScaleXAnim.setInterpolator(newPageScalePathInterpolator);
        ObjectAnimator activePageScaleYAnim = ObjectAnimator.ofFloat(activeChild, "ScaleY", new float[]{1f, mCurrentPageScale});
        activePageScaleYAnim.setInterpolator(newPageScalePathInterpolator);
        ObjectAnimator activePageAlphaAnim = ObjectAnimator.ofFloat(activeChild, "alpha", new float[]{mNotCurrentAlpha, 1f});
        activePageAlphaAnim.setInterpolator(pathInterpolator);

        // 当前result变小，透明度变低
        View currentChild = getChildAt(currnetItemId);
        ObjectAnimator currentPageScaleXAnim = ObjectAnimator.ofFloat(currentChild, "ScaleX", new float[]{mCurrentPageScale, 1f});
        currentPageScaleXAnim.setInterpolator(oldPageScalePathInterpolator);
        ObjectAnimator currentPageScaleYAnim = ObjectAnimator.ofFloat(currentChild, "ScaleY", new float[]{mCurrentPageScale, 1f});
        currentPageScaleYAnim.setInterpolator(oldPageScalePathInterpolator);
        ObjectAnimator currentPageAlphaAnim = ObjectAnimator.ofFloat(currentChild, "alpha", new float[]{1f, mNotCurrentAlpha});
        currentPageAlphaAnim.setInterpolator(pathInterpolator);

        // 组合动画，批量创建动画
        animatorSet.setDuration(350L);
        animatorSet.playTogether(currentPageScaleXAnim, currentPageScaleYAnim, currentPageAlphaAnim,
                activePageScaleXAnim, activePageScaleYAnim, activePageAlphaAnim);
        animatorSet.start();
    }

    /**
     * 创建第一个icon隐藏的动画列表
     */
    public ArrayList<ObjectAnimator> createHideAnimList() {
        // Hiding shrinks the current icon from 1.86 to 0 while fading it, and fades the others
        // from 0.7 to 0; the caller sets the duration and starts the set.
        ArrayList<ObjectAnimator> animatorList = new ArrayList<>();
        // 遍历icon
        for (int i = 0; i < getChildCount(); i++) {
            // 如果是当前icon，执行缩小动画
            // 其它icon，执行透明动画
            if (i == mCurrentItem) {
                ObjectAnimator currentItemScaleXAnim = ObjectAnimator.ofFloat(getChildAt(i), "ScaleX", new float[]{mCurrentPageScale, 0f});
                currentItemScaleXAnim.setInterpolator(oldPageScalePathInterpolator);
                animatorList.add(currentItemScaleXAnim);
                ObjectAnimator currentItemScaleYAnim = ObjectAnimator.ofFloat(getChildAt(i), "ScaleY", new float[]{mCurrentPageScale, 0f});
                currentItemScaleYAnim.setInterpolator(oldPageScalePathInterpolator);
                animatorList.add(currentItemScaleYAnim);
                ObjectAnimator currentItemAlphaAnim = ObjectAnimator.ofFloat(getChildAt(i), "alpha", new float[]{1f, 0f});
                currentItemAlphaAnim.setInterpolator(pathInterpolator);
                animatorList.add(currentItemAlphaAnim);
            } else {
                ObjectAnimator otherItemsAlphaAnim = ObjectAnimator.ofFloat(getChildAt(i), "alpha", new float[]{mNotCurrentAlpha, 0f});
                otherItemsAlphaAnim.setInterpolator(pathInterpolator);
                animatorList.add(otherItemsAlphaAnim);
            }
        }
        // 返回动画集合
        return animatorList;
    }

    /**
     * 创建第二个icon显示的动画列表
     */
    public ArrayList<ObjectAnimator> createShowAnimList() {
        // Mirrors the hide list: the current icon grows from 0 to 1.86 and fades in, and the
        // others fade in to 0.7.
        ArrayList<ObjectAnimator> animatorList = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (i == mCurrentItem) {
                ObjectAnimator currentItemScaleXAnim = ObjectAnimator.ofFloat(getChildAt(i), "ScaleX", new float[]{0f, mCurrentPageScale});
                currentItemScaleXAnim.setInterpolator(newPageScalePathInterpolator);
                animatorList.add(currentItemScaleXAnim);
                ObjectAnimator currentItemScaleYAnim = ObjectAnimator.ofFloat(getChildAt(i), "ScaleY", new float[]{0f, mCurrentPageScale});
                currentItemScaleYAnim.setInterpolator(newPageScalePathInterpolator);
                animatorList.add(currentItemScaleYAnim);
                ObjectAnimator currentItemAlphaAnim = ObjectAnimator.ofFloat(getChildAt(i), "alpha", new float[]{0f, 1f});
                currentItemAlphaAnim.setInterpolator(pathInterpolator);
                animatorList.add(currentItemAlphaAnim);
            } else {
                ObjectAnimator otherItemsAlphaAnim = ObjectAnimator.ofFloat(getChildAt(i), "alpha", new float[]{0f, mNotCurrentAlpha});
                otherItemsAlphaAnim.setInterpolator(pathInterpolator);
                animatorList.add(otherItemsAlphaAnim);
            }
        }
        return animatorList;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeigth = child.getMeasuredHeight();
            int x = mImageGap;
            // Example with size 20 and gap 15: the icons sit at y = 15, 50 and 85. Scaling pivots
            // on each view's centre, so an enlarged icon spreads into the gaps.
            int y = mImageGap + i * (childHeigth + mImageGap);
            child.layout(x, y, x + childWidth, y + childHeigth);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are measured after super, exactly at their layout-param size of mImageSize.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //测量所有child的大小
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST && mCpCount > 0) {
            // Example with size 20 and gap 15: (int)(20·1.86)=37 against 20+30=50 gives 50, and 4
            // cpids give a height of 4·20 + 5·15 = 155.
            int contentWidth = Math.max((int) (mImageSize * mCurrentPageScale), mImageSize + mImageGap * 2);
            int contentHeight = mCpCount * mImageSize + (mCpCount + 1) * mImageGap;
            setMeasuredDimension(contentWidth, contentHeight);
        }
    }

    public void reset() {
        VideoWidgetLog.logDebug(TAG, "reset mCurrentItem = " + mCurrentItem);
        for (int i = 0; i < getChildCount(); i++) {
            // Uses mCurrentItem, which already points at the target, so the icons land in their
            // final state.
            getChildAt(i).setScaleX(mCurrentItem == i ? mCurrentPageScale : 1f);
            getChildAt(i).setScaleY(mCurrentItem == i ? mCurrentPageScale : 1f);
            getChildAt(i).setAlpha(mCurrentItem == i ? 1f : mNotCurrentAlpha);
        }
    }

    /**
     * 设置icon
     *
     * @param list                 可滑动应用数组
     * @param currentDrawableIndex 当前所在cpId
     */
    public void setIconList(ArrayList<Integer> list, int currentDrawableIndex, boolean isAnim) {
        // Converted to a drawable id because createItem matches the selection by drawable id.
        int currentDrawableId = getDrawableId(currentDrawableIndex);
        VideoWidgetLog.logDebug(TAG, "setIconList mDrawableIndexList = " + mDrawableIndexList
                + ";currentDrawableIndex = " + currentDrawableIndex + ";mCurrentItem = " + mCurrentItem + ";isAnim = " + isAnim);
        // Only the first non-empty call builds icons, and it keeps the caller's list object.
        if (mDrawableIndexList.isEmpty()) {
            mDrawableIndexList = list;
            for (int i = 0; i < list.size(); i++) {
                int drawableId = getDrawableId(list.get(i));
                createItem(i, drawableId, currentDrawableId, isAnim);
            }
        } else if (list.equals(mDrawableIndexList)) {
            if (currentDrawableIndex != mCurrentDrawableIndex) {
                // The icons follow list order, so the cpid's list index is also its child index.
                int newIndex = mDrawableIndexList.indexOf(currentDrawableIndex);
                setActiveMarker(newIndex, isAnim);
            }
        }
        // Stored even when nothing changed, so the next call compares against the latest cpid.
        mCurrentDrawableIndex = currentDrawableIndex;
    }
}

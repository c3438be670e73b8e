/*
 * Shows a vertical strip of app icons marking which content source is selected. The icons live in
 * a WorkSpacePageIndicatorItem child. setIconList compares the incoming cpid list with the stored
 * one. The first non-empty list adds an item at index 0 and may play its show animation. A changed
 * list adds a second item at index 1, plays the old item's hide and the new item's show together,
 * then drops index 0 when the set ends or is cancelled. An unchanged list only forwards a
 * selection change to child 0. Each call first cancels a running transition, so at most one such
 * set plays.
 */
package com.vivo.videowidgetmix.ui;

import app.common.VideoWidgetLog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.vivo.videowidgetmix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 桌面icon
 */
@RemoteViews.RemoteView
public class WorkSpacePageIndicator extends ViewGroup {

    private static final String TAG = "WorkSpacePageIndicator";

    // 动画时长
    private int mDuration = 350;
    // 可滑动的应用数组
    private ArrayList<Integer> mDrawableIndexList = new ArrayList<>();
    // 当前显示cpId
    private int mCurrentDrawableIndex = -1;
    // 所有应用cpid
    private List<Integer> mCpidList = new ArrayList<>();
    // icon整体动画
    private AnimatorSet mAnimatorSet;
    // 当前页放大倍数
    public final Float mCurrentPageScale = 1.55f;
    // 图标尺寸
    private int mImageSize;
    // 图标间隙
    private int mImageGap;
    // 应用总个数
    private int mCpCount;

    /**
     * Leaves image size, gap and cp count at 0, so onMeasure never applies its own size for views
     * built this way.
     */
    public WorkSpacePageIndicator(Context context) {
        super(context);
    }

    public WorkSpacePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        // The defaults 20 and 15 are pixel values used when the attribute is absent.
        mImageSize = typedArray.getDimensionPixelOffset(R.styleable.PageIndicator_pageImageSize, 20);
        mImageGap = typedArray.getDimensionPixelOffset(R.styleable.PageIndicator_pageImageGap, 15);
        typedArray.recycle();
        // The cpids array sets mCpCount, which decides how many icon slots the measured height
        // reserves.
        mCpidList = Arrays.stream(context.getResources().getIntArray(R.array.cpids)).boxed().collect(Collectors.toList());
        if (mCpidList != null && mCpidList.size() != 0) {
            mCpCount = mCpidList.size();
        } else {
            // With an empty array mCpCount stays 0, which turns off the custom size in onMeasure.
            VideoWidgetLog.logError(TAG, "WorkSpacePageIndicatorItem: mCpCount error!");
        }
    }

    public WorkSpacePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeigth = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            // Every child is placed at the top-left at its measured size, so the old and new items
            // overlap exactly during a list swap.
            child.layout(x, y, x + childWidth, y + childHeigth);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //测量所有child的大小
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.AT_MOST));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The size is only set when both dimensions are AT_MOST and the cp count is known;
        // otherwise the size from super.onMeasure stands.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST && mCpCount > 0) {
            // Example with size 20, gap 15 and 4 cpids: width = max((int)(20·1.55)=31, 20+30=50) =
            // 50, and height = 4·20 + 5·15 = 155.
            int contentWidth = Math.max((int) (mImageSize * mCurrentPageScale), mImageSize + mImageGap * 2);
            int contentHeight = mCpCount * mImageSize + (mCpCount + 1) * mImageGap;
            setMeasuredDimension(contentWidth, contentHeight);
        }
    }

    /**
     * 根据可滑动应用数组确定动画类型
     *
     * @param list               可滑动应用数组
     * @param currentDrawableIndex 当前所在cpId
     */
    public void setIconList(ArrayList<Integer> list, int currentDrawableIndex, boolean isAnim) {
        VideoWidgetLog.logDebug(TAG, "setIconList list = " + list + ";currentDrawableIndex = "
                + currentDrawableIndex + ";mDrawableIndexList = " + mDrawableIndexList
                + ";mCurrentDrawableIndex = " + mCurrentDrawableIndex + ";isAnim = " + isAnim);
        // 动画处于进行中时，停止它
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            // Cancelling runs the cancel listener of the superseded set, which resets or removes
            // items before the new state is applied.
            mAnimatorSet.cancel();
        }

        if (mDrawableIndexList.isEmpty()) {
            // 无数据时，不添加icon
            if (list.isEmpty()) {
                // An empty first list adds no child and clears the selection.
                mCurrentDrawableIndex = -1;
                return;
            }
            // case1：从无到有
            // 存储应用列表
            mDrawableIndexList = list;
            // 在第一个位置添加一个WorkSpacePageIndicatorItem
            // 该WorkSpacePageIndicatorItem下会添加对应应用列表的ImageView
            WorkSpacePageIndicatorItem spacePageIndicatorItem = new WorkSpacePageIndicatorItem(getContext(), mImageSize, mImageGap);
            spacePageIndicatorItem.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Index 0 is the slot every later call addresses as the live item.
            addView(spacePageIndicatorItem, 0);
            // The item is attached before its icons are set, because its drawable lookup walks
            // getParent().getParent().
            spacePageIndicatorItem.setIconList(list, currentDrawableIndex, isAnim);
            if (isAnim) {
                // 拉取动画数组
                List<ObjectAnimator> animatorList = ((WorkSpacePageIndicatorItem) getChildAt(0)).createShowAnimList();
                mAnimatorSet = new AnimatorSet();
                Animator[] objectAnimators = new Animator[animatorList.size()];
                for (int i = 0; i < animatorList.size(); i++) {
                    objectAnimators[i] = animatorList.get(i);
                }
                // 组合动画
                mAnimatorSet.playTogether(objectAnimators);
                mAnimatorSet.setDuration(mDuration);
                mAnimatorSet.start();
                // 监听动画取消，取消时将所有icon reset
                mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        ((WorkSpacePageIndicatorItem) getChildAt(0)).reset();
                    }
                });
            }
        } else {
            VideoWidgetLog.logDebug(TAG, "setIconList: mDrawableIndexList == list = " + mDrawableIndexList.equals(list));
            if (!mDrawableIndexList.equals(list)) {
                // case2：应用列表变化
                mDrawableIndexList = list;
                // The hide animations are taken from the old item while it is still child 0.
                List<ObjectAnimator> animatorList = ((WorkSpacePageIndicatorItem) getChildAt(0)).createHideAnimList();
                if (!list.isEmpty()) {
                    WorkSpacePageIndicatorItem spacePageIndicatorItem = new WorkSpacePageIndicatorItem(getContext(), mImageSize, mImageGap);
                    spacePageIndicatorItem.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    // The new item goes in at index 1 so the old one stays at 0 until it is
                    // removed.
                    addView(spacePageIndicatorItem, 1);
                    spacePageIndicatorItem.setIconList(list, currentDrawableIndex, isAnim);
                    if (isAnim) {
                        // The show animations are appended so hide and show play in one set of the
                        // same length.
                        animatorList.addAll(((WorkSpacePageIndicatorItem) getChildAt(1)).createShowAnimList());
                    }
                }
                if (isAnim) {
                    mAnimatorSet = new AnimatorSet();
                    Animator[] objectAnimators = new Animator[animatorList.size()];
                    for (int i = 0; i < animatorList.size(); i++) {
                        objectAnimators[i] = animatorList.get(i);
                    }
                    mAnimatorSet.playTogether(objectAnimators);
                    mAnimatorSet.setDuration(mDuration);
                    mAnimatorSet.start();
                    mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // When two items exist, the old one at 0 is dropped so the new item
                            // becomes child 0, and it is then snapped to rest.
                            if (getChildCount() > 1) {
                                removeViewAt(0);
                            }
                            // With an empty list no new item was added, so the old item is left
                            // unreset.
                            if (!mDrawableIndexList.isEmpty()) {
                                ((WorkSpacePageIndicatorItem) getChildAt(0)).reset();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (getChildCount() > 1) {
                                removeViewAt(0);
                            }
                            // An empty new list means the only child is the old item, so it is
                            // removed too and the strip ends empty.
                            if (mDrawableIndexList.isEmpty()) {
                                removeViewAt(0);
                            }
                        }
                    });
                } else {
                    // Without animation the old item goes at once. The return skips the final
                    // assignment, so the index is stored here.
                    removeViewAt(0);
                    mCurrentDrawableIndex = currentDrawableIndex;
                    return;
                }
            } else {
                // case3：只有选中应用变换
                if (mCurrentDrawableIndex != currentDrawableIndex) {
                    ((WorkSpacePageIndicatorItem) getChildAt(0)).setIconList(list, currentDrawableIndex, isAnim);
                }
            }
        }
        // Recorded so the next call can tell whether the selection changed.
        mCurrentDrawableIndex = currentDrawableIndex;
    }
}

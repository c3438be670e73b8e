/*
 * Draws a row of small tinted dots that marks the current page of a pager, using ImageView
 * children placed right-aligned in fixed slots. setRoundIndicator is the main entry. Without
 * animation it rebuilds the children at once. With animation it fades the changed dots over 250 ms
 * while adding or removing children, keeping one AnimatorSet per kind of change. mPageCount and
 * mCurrentPage hold the committed state, and the animated paths update them in end listeners. Each
 * new call therefore cancels any running set first, which ends it and runs those listeners before
 * the old state is compared. Pages map to children in reverse through getViewCorrectIndex.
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
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.annotation.DrawableRes;

import com.vivo.videowidgetmix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The RemoteView annotation lets this view be inflated inside RemoteViews layouts, such as a
 * home-screen widget.
 */
@RemoteViews.RemoteView
public class RoundPageIndicator extends ViewGroup {
    private static final String TAG = "RoundPageIndicator";
    /**
     * Alpha of a dot that is not the current page; the current dot is fully opaque (1f) and a
     * hidden dot is 0f.
     */
    public static final float mNotCurrentAlpha = 0.3f;

    /**
     * Shared by every alpha animator made in createAlphaAnim.
     */
    private static PathInterpolator ALPHA_ANIM_PATH_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.6f, 1f);
    private static final int ALPHA_ANIM_DURATION = 250;

    /**
     * setRoundIndicator cancels and replaces these sets, so at most one of each kind is live.
     */
    AnimatorSet mAddAnimatorSet;
    AnimatorSet mRemoveAnimatorSet;
    AnimatorSet mUpdateCurrentAnimatorSet;
    /**
     * 点的总个数
     */
    private int mDotsNum;
    /**
     * 小圆点的颜色
     */
    private int mImageColor;
    /**
     * 小圆点的宽高
     */
    private int mImageSize;
    /**
     * 每个小圆点之间的距离
     */
    private int mImageGap;
    /**
     * 自己所占的bound
     */
    private int mWidh;
    private int mHeight;

    @DrawableRes
    private int indicatorRes = R.drawable.ic_feed_banner_dot;

    private int mPageCount;
    /**
     * -1 means no page is current yet: getViewCorrectIndex(-1, count) gives count, which matches
     * no child, so addItemView makes no dot opaque.
     */
    private int mCurrentPage = -1;

    public RoundPageIndicator(Context context) {
        super(context);
    }

    public RoundPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        // Styleable indices 2, 1, 0 and 3 give dot size, gap, tint and slot count, with defaults
        // in raw pixels. With the defaults (size 2, gap 6, 6 dots) the wrapped width is 2*6 + 6*5
        // = 42 px and the height is 2 px.
        mImageSize = a.getDimensionPixelOffset(2, 2);
        mImageGap = a.getDimensionPixelOffset(1, 6);
        mImageColor = a.getColor(0, getResources().getColor(R.color.feed_banner_image_color));
        mDotsNum = a.getInt(3, 6);
        // mWidh and mHeight are computed only here and are read only by onMeasure when both specs
        // are AT_MOST.
        mWidh = mImageSize * mDotsNum + mImageGap * (mDotsNum - 1);
        mHeight = mImageSize;
        a.recycle();
    }

    public RoundPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children are stored in reverse page order: page p of count pages is child count-1-p. With 4
     * pages, page 0 is child 3 and page 3 is child 0.
     */
    private int getViewCorrectIndex(int index, int count) {
        return count - index - 1;
    }

    private void addItems(int count) {
        for (int i = 0; i < count; i++) {
            addItemView(i);
        }
    }

    private void addItemView(int i) {
        VideoWidgetLog.logDebug(TAG, "addItemView index = " + i);
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(mImageSize, mImageSize));
        imageView.setImageResource(indicatorRes);
        imageView.setColorFilter(mImageColor);
        // With fewer than two pages every dot is transparent, so a single page shows no indicator.
        if (mPageCount < 2) {
            imageView.setAlpha(0f);
        } else {
            // Reads mCurrentPage and mPageCount, so both must be set before items are added.
            imageView.setAlpha(i == getViewCorrectIndex(mCurrentPage, mPageCount) ?
                    1f : 0.3f);
        }
        addView(imageView, i);
    }

    private ObjectAnimator createAlphaAnim(View view, float from, float to) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        alphaAnimator.setInterpolator(ALPHA_ANIM_PATH_INTERPOLATOR);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (view != null) {
                    // Pins the final alpha when the animator ends, including an end reached
                    // through cancel(), so an interrupted fade leaves the dot at its target value.
                    view.setAlpha(to);
                }
            }
        });
        return alphaAnimator;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = this.getChildAt(i);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            View v = view;
            // Slots come from mDotsNum, not the child count, and child i takes slot mDotsNum-1-i,
            // so the dots are right-aligned. With the reversed child order, 6 slots and 3 pages
            // put pages 0, 1 and 2 in slots 3, 4 and 5 from the left.
            int left = (width + mImageGap) * (mDotsNum - 1 - i);
            // Left padding is not applied; only the top padding offsets the dots.
            v.layout(left, this.getPaddingTop(), left + width, this.getPaddingTop() + height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // When both directions are wrap_content, the size computed from the attributes is used;
        // otherwise the default sizes from the specs are used.
        if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST)
            this.setMeasuredDimension(mWidh, mHeight);
        else
            this.setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

    }

    public void setIndicatorRes(@DrawableRes int indicatorRes) {
        this.indicatorRes = indicatorRes;
    }

    /**
     * With isAnim false the dots are rebuilt at once. With isAnim true the running animations are
     * cancelled and the change is animated from the current alphas. mPageCount and mCurrentPage
     * are committed when the animation ends, or at once when there is nothing to animate.
     */
    public void setRoundIndicator(int count, final int targetIndex, boolean isAnim) {

        VideoWidgetLog.logDebug(TAG, "setRoundIndicator count = " + count + ";targetIndex = " + targetIndex +
                ";mPageCount = " + mPageCount + ";mCurrentPage = " + mCurrentPage + ";getChildCount = " + getChildCount() +
                ";isAnim = " + isAnim);

        if (!isAnim) {
            // Cancelling ends each started set, which runs its end listener (committing its count
            // and page and removing faded views) before the fields below are overwritten.
            if (mRemoveAnimatorSet != null) mRemoveAnimatorSet.cancel();
            if (mAddAnimatorSet != null) mAddAnimatorSet.cancel();
            if (mUpdateCurrentAnimatorSet != null) mUpdateCurrentAnimatorSet.cancel();
            removeAllViews();
            //初始化，添加
            mPageCount = count;
            mCurrentPage = targetIndex;
            addItems(count);

        } else {
            if (mRemoveAnimatorSet != null && mRemoveAnimatorSet.isRunning()) {
                //取消正在执行的删除动画
                VideoWidgetLog.logDebug(TAG, "setRoundIndicator: removeAnimator isRunning");
                mRemoveAnimatorSet.cancel();
            }
            // The old set is dropped even when it was not running; each branch builds a fresh one.
            mRemoveAnimatorSet = null;

            if (mAddAnimatorSet != null && mAddAnimatorSet.isRunning()) {
                //取消正在执行的添加动画
                VideoWidgetLog.logDebug(TAG, "setRoundIndicator: addAnimator isRunning");
                mAddAnimatorSet.cancel();
            }
            mAddAnimatorSet = null;

            if (mUpdateCurrentAnimatorSet != null && mUpdateCurrentAnimatorSet.isRunning()) {
                //取消正在执行的更新动画
                VideoWidgetLog.logDebug(TAG, "setRoundIndicator: updateCurrentAnimator isRunning");
                mUpdateCurrentAnimatorSet.cancel();
            }
            mUpdateCurrentAnimatorSet = null;
            if (count == mPageCount) {
                //可以更新当前页面透明度，需要判断当前透明度
                mUpdateCurrentAnimatorSet = new AnimatorSet();
                // Same committed page: nothing to animate, and mCurrentPage already holds
                // targetIndex.
                if (targetIndex == mCurrentPage) {
                    return;
                }
                List<Animator> setCurrentAnimatorList = new ArrayList<>();
                View targetView = getChildAt(getViewCorrectIndex(targetIndex, mPageCount));
                if (targetView != null) {
                    Animator targetObjectAnimator = createAlphaAnim(targetView, targetView.getAlpha(), 1);
                    setCurrentAnimatorList.add(targetObjectAnimator);
                }

                // Looked up with the committed mCurrentPage. When it is -1, the index equals the
                // child count and getChildAt returns null, so only the target dot fades in.
                View currentView = getChildAt(getViewCorrectIndex(mCurrentPage, mPageCount));
                if (currentView != null) {
                    Animator currentObjectAnimator = createAlphaAnim(currentView, currentView.getAlpha(), mNotCurrentAlpha);
                    setCurrentAnimatorList.add(currentObjectAnimator);
                }
                if (!setCurrentAnimatorList.isEmpty()) {
                    //获取动画
                    Animator[] objectAnimatorArray = new Animator[setCurrentAnimatorList.size()];
                    for (int i = 0; i < setCurrentAnimatorList.size(); i++) {
                        objectAnimatorArray[i] = setCurrentAnimatorList.get(i);
                    }
                    mUpdateCurrentAnimatorSet.setDuration(ALPHA_ANIM_DURATION);
                    mUpdateCurrentAnimatorSet.playTogether(objectAnimatorArray);
                    mUpdateCurrentAnimatorSet.start();
                }
                // The page is committed only when the fade ends. A call made during the fade
                // cancels this set first, which still commits targetIndex.
                mUpdateCurrentAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentPage = targetIndex;
                    }
                });
            } else if (count < mPageCount) {
                //需要移除,移除后页面重新从0开始，不需要考虑坐标系问题。
                if (mRemoveAnimatorSet == null) {
                    mRemoveAnimatorSet = new AnimatorSet();
                }
                List<Animator> removeAnimatorList = new ArrayList<>();
                final List<View> removeViewList = new ArrayList<>();
                int currentChildCount = getChildCount();
                // Walks the old pages in order; page i is the child at currentChildCount-1-i. The
                // lowest mPageCount-count pages are removed, and old page i becomes new page
                // i-(mPageCount-count).
                for (int i = 0; i < mPageCount; i++) {
                    View view = getChildAt(getViewCorrectIndex(i, currentChildCount));
                    if (view != null) {
                        // Example: going from 5 pages to 3 with targetIndex 1 fades out and
                        // removes old pages 0 and 1. Old page 3 (5+1-3) becomes the opaque new
                        // page 1, and old pages 2 and 4 go to 0.3.
                        if (i < mPageCount - count) {
                            //前面需要移除的view设置alpha为0
                            Animator removeObjectAnimator = createAlphaAnim(view, view.getAlpha(), 0);
                            removeAnimatorList.add(removeObjectAnimator);
                            removeViewList.add(view);
                        } else if (count == 1) {
                            //只剩一个点时设置alpha为0
                            Animator removeObjectAnimator = createAlphaAnim(view, view.getAlpha(), 0);
                            removeAnimatorList.add(removeObjectAnimator);
                        } else {
                            //不移除的view，alpha改为对应状态
                            if (i == mPageCount + targetIndex - count) {
                                // An animator is added only for a dot that is not already at its
                                // target alpha.
                                if (view.getAlpha() != 1) {
                                    Animator targetObjectAnimator = createAlphaAnim(view, view.getAlpha(), 1);
                                    removeAnimatorList.add(targetObjectAnimator);
                                }
                            } else {
                                if (view.getAlpha() != mNotCurrentAlpha) {
                                    Animator currentObjectAnimator = createAlphaAnim(view, view.getAlpha(), mNotCurrentAlpha);
                                    removeAnimatorList.add(currentObjectAnimator);
                                }
                            }
                        }

                    }
                }
                Animator[] objectAnimatorArray = new Animator[removeAnimatorList.size()];
                for (int i = 0; i < removeAnimatorList.size(); i++) {
                    objectAnimatorArray[i] = removeAnimatorList.get(i);
                }

                mRemoveAnimatorSet.setDuration(ALPHA_ANIM_DURATION);
                mRemoveAnimatorSet.playTogether(objectAnimatorArray);
                mRemoveAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Views are removed only after they have faded, so they stay visible while
                        // fading. The remaining children keep indices 0..count-1, which keeps the
                        // reversed mapping valid for the new count.
                        for (View view : removeViewList) {
                            removeView(view);
                        }
                        mPageCount = count;
                        mCurrentPage = targetIndex;
                    }
                });
                mRemoveAnimatorSet.start();
            } else {
                List<Animator> addAnimatorList = new ArrayList<>();
                if (mAddAnimatorSet == null) {
                    mAddAnimatorSet = new AnimatorSet();
                }

                // Existing children keep indices 0..mPageCount-1 and new ones are appended after
                // them, so new children become the lowest pages. Example: going from 3 to 5 adds
                // children 3 and 4 as pages 1 and 0, and old child 0 (old page 2) becomes page 4.
                for (int i = 0; i < count; i++) {
                    if (i < mPageCount) {
                        //原先的动画保持
                        if (i == getViewCorrectIndex(targetIndex, count) && getChildAt(i).getAlpha() != 1f) {
                            //需要显示的view透明度
                            View view = getChildAt(i);
                            Animator targetObjectAnimator = createAlphaAnim(view, view.getAlpha(), 1);
                            addAnimatorList.add(targetObjectAnimator);
                        } else if (i != getViewCorrectIndex(targetIndex, count) && getChildAt(i).getAlpha() != mNotCurrentAlpha) {
                            //需要变成原点的view
                            View view = getChildAt(i);
                            Animator currentObjectAnimator = createAlphaAnim(view, view.getAlpha(), mNotCurrentAlpha);
                            addAnimatorList.add(currentObjectAnimator);
                        }
                    } else {
                        //新增view
                        ImageView imageView = new ImageView(getContext());
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(mImageSize, mImageSize));
                        imageView.setImageResource(indicatorRes);
                        imageView.setColorFilter(mImageColor);
                        // Declaring no overlapping content lets alpha be applied to the dot
                        // directly, without an offscreen buffer during the fade.
                        imageView.forceHasOverlappingRendering(false);
                        // Starts transparent so the fade-in begins at 0; a lone new dot (count 1)
                        // gets no animator and stays at 0.
                        imageView.setAlpha(0f);
                        addView(imageView, i);
                        View view = getChildAt(i);
                        if (count != 1) {
                            Animator addObjectAnimator;
                            if (i == getViewCorrectIndex(targetIndex, count)) {
                                //新增当前原点为显示状态
                                addObjectAnimator = createAlphaAnim(view, 0, 1);
                            } else {
                                //新增原点为非当前状态
                                addObjectAnimator = createAlphaAnim(view, 0, mNotCurrentAlpha);
                            }
                            addAnimatorList.add(addObjectAnimator);
                        }
                    }
                }
                if (!addAnimatorList.isEmpty()) {
                    Animator[] objectAnimatorArray = new Animator[addAnimatorList.size()];
                    for (int i = 0; i < addAnimatorList.size(); i++) {
                        objectAnimatorArray[i] = addAnimatorList.get(i);
                    }

                    mAddAnimatorSet.setDuration(ALPHA_ANIM_DURATION);
                    mAddAnimatorSet.playTogether(objectAnimatorArray);
                    mAddAnimatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // The new count and page are committed only when the fade ends, or
                            // when a later call cancels this set.
                            mPageCount = count;
                            mCurrentPage = targetIndex;
                        }
                    });
                    mAddAnimatorSet.start();
                } else {
                    // No dot to animate (a lone dot): the new count and page hold at once.
                    mPageCount = count;
                    mCurrentPage = targetIndex;
                }
            }
        }
    }
}

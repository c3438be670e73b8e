/*
 * Gives an RtlViewPager a rubber-band over-scroll: when a horizontal drag pushes past the first or
 * last page, the pager is moved by half the finger travel and shrunk, and on release it animates
 * back. Touch events from handleTouch go to the current state of a three-state machine (idle,
 * over-scrolling, bounce-back), and transitionTo swaps the state and then calls its onTransition.
 * The outer fields activePointerId, startTranslationX, velocity and isDragRight are set when idle
 * starts an over-scroll and during dragging, and the bounce animation reads them. attachViewPager
 * must run before any touch arrives, because it creates the states and sets currentState.
 */
package com.vivo.videowidgetmix.ui.pager;

import app.common.VideoWidgetLog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.vivo.videowidgetmix.ui.InterpolatorFactory;

public class OverScrollHandler extends RtlViewPager.TouchHandler {
    /**
     * Id of the pointer that began the over-scroll; a move whose first pointer has another id ends
     * the drag and starts bounce-back.
     */
    protected int activePointerId;
    private IdleState idleState;
    private BounceBackState bounceState;
    private OverScrollingState overScrollingState;
    /**
     * Direction fixed when the over-scroll starts, unlike each state's own isDragRight, which
     * follows the latest move; true when the finger moved toward smaller x.
     */
    protected boolean isDragRight;
    private final float dampingFactor = 2f;
    private RtlViewPager viewPager;
    /**
     * Translation at the moment the over-scroll began; it is both the target of every return
     * animation and the threshold for dropping back to idle.
     */
    private float startTranslationX = 0;
    /**
     * Damped translation speed in px per ms from the latest move that had a positive time step; it
     * keeps its last value until the next such move.
     */
    private float velocity = 0;
    /**
     * Return duration is scaled from the distance up to this many ms and then raised to at least
     * minDuration.
     */
    private int maxDuration = 500;
    private int minDuration = 200;
    private final float unsetOffset = -1.0f;

    @Override
    public boolean handleTouch(View target, MotionEvent motion) {
        VideoWidgetLog.logVerbose("YAO", "onTouch "+motion);
        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down is never consumed, so the pager still gets the start of every gesture.
                return false;
            case MotionEvent.ACTION_MOVE:
                return currentState.onMove(motion);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return currentState.onRelease(motion);
        }
        return false;
    }

    /**
     * A null pager is ignored; attaching again first detaches the old pager, and new state objects
     * drop any state in progress.
     */
    public void attachViewPager(RtlViewPager viewPager) {
        if (viewPager == null) {
            VideoWidgetLog.logVerbose("YAO", "viewPager == null");
            return;
        }
        if (this.viewPager != null) {
            detachViewPager();
        }
        this.viewPager = viewPager;
        idleState = new IdleState(viewPager);
        overScrollingState = new OverScrollingState(viewPager);
        bounceState = new BounceBackState(viewPager);
        currentState = idleState;
        viewPager.setOnTouchHandler(this);
        // The pager's own edge glow is switched off, since the translation and scaling replace it.
        this.viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Only valid after an attach with a non-null pager, because this.viewPager is dereferenced
     * without a check; the field itself is not cleared.
     */
    public void detachViewPager() {
        this.viewPager.setOnTouchHandler(null);
        this.viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    /**
     * 表示溢出滚动状态的状态类。
     */
    public interface OverScrollState {
        /**
         * 当移动事件发生时调用。
         * 该方法处理滚动视图的移动事件。
         * @param motionEvent 移动事件。
         * @return 如果事件被消费，返回true；否则返回false。
         */
        boolean onMove(MotionEvent motionEvent);

        /**
         * 获取状态ID。
         * 该方法用于获取当前滚动状态的标识符。
         * @return 状态ID。
         */
        int getStateId();

        /**
         * 当释放事件发生时调用。
         * 该方法处理滚动视图的释放事件。
         * @param event 释放事件。
         * @return 如果事件被消费，返回true；否则返回false。
         */
        boolean onRelease(MotionEvent event);
        /**
         * 当转换事件发生时调用。
         * 该方法处理滚动视图的转换事件。
         * @param oldState 转换前的状态。
         */
        void onTransition(OverScrollState oldState);
    }

    /**
     * updateDrag refreshes the offset, deltaX and isDragRight fields from each move.
     */
    private abstract static class BaseOverScrollState implements OverScrollState {
        protected View view;
        protected float offset;
        protected float deltaX;
        protected boolean isDragRight;

        public BaseOverScrollState(View view) {
            this.view = view;
        }

        /**
         * canScrollHorizontally(-1) is false only when the view can scroll no further toward
         * smaller x, i.e. it sits at the left end.
         */
        public boolean isInLeftDragArea() {
            VideoWidgetLog.logVerbose("YAO", "isInLeftDragArea "+!this.view.canScrollHorizontally(-1)+";translationX "+view.getTranslationX());
            return !this.view.canScrollHorizontally(-1);
        }

        public boolean isInRightDragArea() {
            boolean inRightDragArea = !this.view.canScrollHorizontally(1);
            VideoWidgetLog.logVerbose("YAO", "isInRightDragArea " + inRightDragArea + ";translationX " + view.getTranslationX());
            return inRightDragArea;
        }

        /**
         * Only pointer 0 and the oldest batched sample of this event are compared, so an event
         * with no history is ignored; |dx| equal to |dy| still counts as horizontal. Example: dx
         * -12, dy 5 gives deltaX -12 and isDragRight true.
         */
        public boolean updateDrag(MotionEvent motionEvent) {
            if (motionEvent.getHistorySize() == 0) {
                return false;
            }
            float dy = motionEvent.getY(0) - motionEvent.getHistoricalY(0, 0);
            float dx = motionEvent.getX(0) - motionEvent.getHistoricalX(0, 0);
            if (Math.abs(dx) < Math.abs(dy)) {
                VideoWidgetLog.logVerbose("YAO", "not scroll horizontally, so return");
                return false;
            }
            // Reading the current translation lets each damped step build on the previous ones.
            this.offset = view.getTranslationX();
            this.deltaX = dx;
            this.isDragRight = dx < 0;
            VideoWidgetLog.logVerbose("YAO", "mXOffset " + this.offset + ";dx " + dx + ";dy " + dy + ";mIsDragRight " + this.isDragRight);
            return true;
        }
    }

    /**
     * Consumes every move and release while the animation runs, and returns to idle only when the
     * animation ends.
     */
    private class BounceBackState extends BaseOverScrollState implements Animator.AnimatorListener {
        protected float maxOffset;
        protected Property<View, Float> translationProperty = View.TRANSLATION_X;
        protected float durationFactor = -1.0f;
        protected float decelerationFactor = -2.0f;
        protected Interpolator interpolator = new DecelerateInterpolator();

        public BounceBackState(View view) {
            super(view);
        }

        public boolean onMove(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public int getStateId() {
            // Ids are 0 idle, 1 or 2 over-scrolling by direction, and 3 bounce; the shown code
            // reads them only for log output.
            return 3;
        }

        public boolean onRelease(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public void onTransition(OverScrollState overScrollState) {
            // Each entry builds a new animator, and this state listens to it to keep the pager's
            // bounce flag in step.
            Animator createAnimator = createAnimator();
            createAnimator.addListener(this);
            createAnimator.start();
        }

        /**
         * A plain reset is chosen when velocity is zero or still points in the over-scroll
         * direction; only a release moving back toward the start slides on first, then returns and
         * restores the scale.
         */
        protected Animator createAnimator() {
            this.offset = this.view.getTranslationX();
            // The view width is the distance that maps to the full maxDuration in
            // createReturnAnimator.
            this.maxOffset = (float) this.view.getWidth();
            VideoWidgetLog.logVerbose("YAO", "createAnimator " + this.offset + ";mMaxXOffset " + this.maxOffset);
            if (velocity == 0 || (velocity < 0 && OverScrollHandler.this.isDragRight) || (velocity > 0 && !OverScrollHandler.this.isDragRight)) {
                return createResetAnimator(this.offset);
            }
            // Dividing by -1 makes the duration equal to the speed in ms. Example: 2.5 px/ms gives
            // 2 ms, and -3 gives 3 ms.
            int duration = (int) ((-Math.abs(velocity)) / durationFactor);
            if (duration < 0) {
                duration = 0;
            }
            // Adds v·|v|/2, so the target moves on in the release direction. Example:
            // offset -120 and v = 4 give -112.
            float translationX = this.offset + ((float) ((-velocity) * Math.abs(velocity) / this.decelerationFactor));
            // keep sliding with the release velocity first, then spring back and restore the scale
            ObjectAnimator slideAnimator = createSlideAnimator(duration, translationX);
            // The return duration is based on the slide target's distance from zero translation,
            // not from the start translation.
            ObjectAnimator returnAnimator = createReturnAnimator(translationX);
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this.view, "ScaleX", this.view.getScaleX(), 1);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this.view, "ScaleY", this.view.getScaleY(), 1);
            AnimatorSet returnSet = new AnimatorSet();
            returnSet.playTogether(returnAnimator, scaleXAnimator, scaleYAnimator);
            AnimatorSet result = new AnimatorSet();
            // The slide runs first; the return and both scale resets then run together.
            result.playSequentially(slideAnimator, returnSet);
            return result;
        }

        /**
         * Example: width 1000 and distance -112 give 112/1000*500 = 56 ms, which is raised to the
         * 200 ms minimum.
         */
        protected ObjectAnimator createReturnAnimator(float distance) {
            float duration = (Math.abs(distance) / this.maxOffset) * maxDuration;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this.view, this.translationProperty, startTranslationX);
            objectAnimator.setDuration(Math.max((int)duration, minDuration));
            objectAnimator.setInterpolator(this.interpolator);
            return objectAnimator;
        }

        /**
         * Setting the duration on the set gives all three child animators the same 500 ms,
         * whatever their own durations.
         */
        protected AnimatorSet createResetAnimator(float distance) {
            AnimatorSet set = new AnimatorSet();
            float distance2 = Math.abs(distance);
            int duration = maxDuration;
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(this.view, this.translationProperty, startTranslationX);
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(this.view, "ScaleX", this.view.getScaleX(), 1);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(this.view, "ScaleY", this.view.getScaleY(), 1);
            set.setInterpolator(new InterpolatorFactory().getInterpolator(7));
            set.setDuration(500L);
            set.playTogether(animatorX, animator1, animator2);

            return set;
        }

        /**
         * A zero duration makes the slide jump straight to its target.
         */
        protected ObjectAnimator createSlideAnimator(int duration, float targetValue) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.view, this.translationProperty, targetValue);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            return animator;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Only the flag is cleared here; Animator also calls onAnimationEnd after a cancel,
            // and that switches to idle.
            if (this.view instanceof RtlViewPager) {
                ((RtlViewPager) this.view).setIsBounceState(false);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Idle is entered before the flag is cleared, so the next move is handled by the idle
            // state.
            transitionTo(idleState);

            if (this.view instanceof RtlViewPager) {
                ((RtlViewPager) this.view).setIsBounceState(false);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {
            // The flag is raised once for the whole set, slide and return together.
            if (this.view instanceof RtlViewPager) {
                ((RtlViewPager) this.view).setIsBounceState(true);
            }
        }
    }

    private class OverScrollingState extends BaseOverScrollState {
        private int stateId;

        public OverScrollingState(View view) {
            super(view);
        }

        @Override
        public boolean onMove(MotionEvent motionEvent) {
            // Another pointer taking the lead ends the over-scroll right away.
            if (activePointerId != motionEvent.getPointerId(0)) {
                transitionTo(bounceState);
                return true;
            }
            // Moves that are vertical or have no history are still consumed, so the pager does not
            // page while over-scrolled.
            if (!updateDrag(motionEvent)) {
                return true;
            }

            // The translation moves by half the finger travel. Example: offset -40 and deltaX -10
            // give -45.
            float tempOffset = offset + (deltaX / 2);
            // dragged back past the start position against the over-scroll direction
            if (OverScrollHandler.this.isDragRight && !isDragRight && (tempOffset >= startTranslationX)
                    || !OverScrollHandler.this.isDragRight && isDragRight && (tempOffset < startTranslationX)) {
                // The view snaps back to the start, and the event is shifted so its first
                // pointer's x equals startTranslationX.
                view.setTranslationX(startTranslationX);
                motionEvent.offsetLocation(startTranslationX - motionEvent.getX(0), 0);
                // Back in idle, a later move can start a new over-scroll or let the pager page
                // normally.
                transitionTo(idleState);
                VideoWidgetLog.logVerbose("YAO", "error reset idle");
                return true;
            }

            ViewParent viewParent = view.getParent();
            if (viewParent != null) {
                // This keeps a parent from taking the gesture away while the pager is stretched.
                viewParent.requestDisallowInterceptTouchEvent(true);
            }

            // The time step uses the same oldest sample as deltaX. Example: deltaX -10 over 16 ms
            // gives a velocity of -0.3125 px/ms.
            long timeDelta = motionEvent.getEventTime() - motionEvent.getHistoricalEventTime(0);
            if (timeDelta > 0) {
                velocity = (deltaX / 2) / timeDelta;
            }

            view.setTranslationX(tempOffset);

            // Scale falls linearly by up to 0.4 of the translation ratio and is held at 0.9 past a
            // quarter of the width. Example: width 1000 and translation -200 give 0.92; at 250
            // both branches give 0.9.
            if (Math.abs(tempOffset) > view.getWidth()/4) {
                view.setScaleX(0.9F);
                view.setScaleY(0.9F);
            } else {
                view.setScaleX(1.0F - (Math.abs(tempOffset) / view.getWidth()) * 0.4F);
                view.setScaleY(1.0F - (Math.abs(tempOffset) / view.getWidth()) * 0.4F);
            }

            return true;
        }

        @Override
        public int getStateId() {
            return stateId;
        }

        @Override
        public boolean onRelease(MotionEvent motionEvent) {
            // Returns false so the release still reaches the pager after the bounce starts.
            transitionTo(bounceState);
            return false;
        }

        @Override
        public void onTransition(OverScrollState oldState) {
            VideoWidgetLog.logVerbose("YAO", "OverScrollingStateDelegate.onTransition: from state " + oldState.getStateId());
            this.stateId = OverScrollHandler.this.isDragRight ? 2 : 1;
        }
    }

    private class IdleState extends BaseOverScrollState {
        public IdleState(View view) {
            super(view);
        }

        @Override
        public boolean onMove(MotionEvent motionEvent) {
            if (!updateDrag(motionEvent)) {
                return false;
            }

            // An over-scroll starts only at an end and moving outward: at the right end with the
            // finger moving left, or at the left end with it moving right.
            if ((isInRightDragArea() && isDragRight) || (isInLeftDragArea() && !isDragRight)) {
                VideoWidgetLog.logVerbose("YAO", "start scroll");
                activePointerId = motionEvent.getPointerId(0);
                startTranslationX = offset;
                OverScrollHandler.this.isDragRight = isDragRight;
                transitionTo(overScrollingState);
                // The same event goes straight to the over-scrolling state, and the pointer id it
                // needs has just been recorded, so the first move already translates the view.
                return overScrollingState.onMove(motionEvent);
            }
            return false;
        }

        @Override
        public int getStateId() {
            return 0;
        }

        @Override
        public boolean onRelease(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onTransition(OverScrollState oldState) {
            VideoWidgetLog.logVerbose("YAO", "IdleStateDelegate.onTransition: from state " + oldState.getStateId());
        }
    }

    /**
     * currentState changes before onTransition, so any event delivered during the transition sees
     * the new state.
     */
    protected void transitionTo(OverScrollState state) {
        OverScrollState oldState = currentState;
        currentState = state;
        state.onTransition(oldState);
    }

    /**
     * Null until attachViewPager.
     */
    private OverScrollState currentState;
}

/*
 * Lays out one content view beside a triangular arrow and draws the arrow so it joins the
 * content's bordered background. The arrow gravity, a Gravity side or a LEFT/RIGHT plus TOP/BOTTOM
 * pair, decides where onMeasure adds mArrowHeight of room and where onLayout shifts the child.
 * dispatchDraw then draws the children and paints the arrow over them, with its tip from
 * obtainArrowTopPoint moved by the offset. The arrow uses the same background and stroke colors
 * that setContentBackground hands to the child's TipsBackgroundDrawable. Only child 0 is measured
 * and laid out.
 */
package com.torviria.widget.tipspopupwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import utils.CanvasHelper;
import utils.DensityHelper;
import utils.Logger;

public class VTipsLayout extends ViewGroup {
    private static final String TAG = "VTipsLayout";
    /**
     * Distance of the arrow tip from the content's left or right edge for the corner gravities
     * (LEFT|TOP, RIGHT|TOP and the two BOTTOM pairs).
     */
    private static final int DEF_ARROW_OFFSET = DensityHelper.dp2px(28);
    /**
     * Matches the ring width of TipsBackgroundDrawable, so arrow bases that reach this far into
     * the content lie over its border strip.
     */
    private static final int DEF_STROKE_WIDTH = DensityHelper.dp2px(1);
    /**
     * Shift of the tip along the edge it sits on: added to y for LEFT and RIGHT, to x for the top
     * and bottom gravities.
     */
    private float mArrowTopOffset = 0;
    private TipsBackgroundDrawable mContentBackground = null;
    private int mStrokeColor, mArrowWidth, mArrowHeight, mGravity;
    private int mBackgroundColor;
    private Paint mArrowPaint = new Paint();
    private Paint mStrokePaint = new Paint();
    private Path mArrowPath = new Path();
    private Path mArrowStrokePath = new Path();
    private View mTipsContent = null;// 弹出层的内容view
    /**
     * Extra pixels (0 or 2) by which a side arrow's base moves inward; recomputed on every draw.
     */
    private int heightKeep = 0;
    private float radius;

    public VTipsLayout(Context context) {
        super(context);
        init();
    }

    public VTipsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VTipsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBackgroundColor = getContext().getResources().getColor(R.color.torviria_vtipspopupwindow_background_color_rom13_5);
        // mStrokeColor is still 0 here, and the drawable only reaches the child through
        // setContentBackground, which needs a child to exist.
        mContentBackground = new TipsBackgroundDrawable(mBackgroundColor, mStrokeColor);
        mGravity = Gravity.TOP; // 默认为顶部
        //默认箭头宽高
        mArrowWidth = (int) getContext().getResources().getDimension(R.dimen.torviria_vtipspopupwindow_arrow_width_rom13_5);
        mArrowHeight = (int) getContext().getResources().getDimension(R.dimen.torviria_vtipspopupwindow_arrow_height_rom13_5);
    }

    /**
     * 修正箭头偏移值 左走为负,右走为正
     */
    protected PointF adjustArrowTopPointWithOffset(PointF point) {
        // Mutates and returns the same point; a gravity outside the listed ones leaves it
        // unchanged.
        if (mGravity == Gravity.LEFT || mGravity == Gravity.RIGHT) {
            point.y += mArrowTopOffset;
        } else if (mGravity == Gravity.TOP || mGravity == (Gravity.LEFT | Gravity.TOP) || mGravity == (Gravity.RIGHT | Gravity.TOP)
                || mGravity == Gravity.BOTTOM || mGravity == (Gravity.LEFT | Gravity.BOTTOM) || mGravity == (Gravity.RIGHT | Gravity.BOTTOM)) {
            point.x += mArrowTopOffset;
        }
        return point;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the arrow, drawn after, paints over the content background's
        // border where the two meet.
        super.dispatchDraw(canvas);
        CanvasHelper.setCanvasNightMode(canvas, 0);
        drawArrow(canvas);
    }

    /**
     * @description: 画箭头
     */
    protected void drawArrow(Canvas canvas) {
        Logger.debug(TAG, "drawArrow mGravity:" + mGravity + " mArrowWidth: " + mArrowWidth + " mArrowHeight:" + mArrowHeight + " mArrowTopOffset:" + mArrowTopOffset);
        mArrowPaint.setColor(mBackgroundColor);
        mArrowPaint.setAntiAlias(true);
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setAntiAlias(true);
        // The paths are member objects reused on every draw, so they are reset before the early
        // return and rebuilt below.
        mArrowPath.reset();
        mArrowStrokePath.reset();
        View content = getChildAt(0);
        if (content == null) {
            return;
        }
        int contentWidth = content.getMeasuredWidth();
        int contentHeight = content.getMeasuredHeight();
        // Example: radius 12 and arrow height 8 give a threshold of 32, so a 30-pixel-high canvas
        // sets heightKeep to 2; only the LEFT and RIGHT cases use it.
        if (canvas.getHeight() < radius * 2 + mArrowHeight) {
            heightKeep = 2;
        } else {
            heightKeep = 0;
        }
        PointF pointF = getArrowTopPoint();
        switch (mGravity) {
            case Gravity.LEFT:
                // Base sits arrowHeight plus the stroke width from the left, inside the content
                // that onLayout moved right by arrowHeight; the inner path pulls its base ends in
                // and pushes its tip right by DEF_STROKE_WIDTH so an outline stays visible.
                mArrowPath.moveTo(mArrowHeight + heightKeep + DEF_STROKE_WIDTH, pointF.y - mArrowWidth / 2f);
                mArrowPath.lineTo(pointF.x, pointF.y);
                mArrowPath.lineTo(mArrowHeight + heightKeep + DEF_STROKE_WIDTH, pointF.y + mArrowWidth / 2f);

                mArrowStrokePath.moveTo(mArrowHeight + heightKeep + DEF_STROKE_WIDTH, pointF.y - mArrowWidth / 2f + DEF_STROKE_WIDTH);
                mArrowStrokePath.lineTo(pointF.x + DEF_STROKE_WIDTH, pointF.y);
                mArrowStrokePath.lineTo(mArrowHeight + heightKeep + DEF_STROKE_WIDTH, pointF.y + mArrowWidth / 2f - DEF_STROKE_WIDTH);

                break;
            case Gravity.RIGHT:
                // Base is DEF_STROKE_WIDTH inside x = contentWidth, the content's right edge when
                // left padding is 0, and the tip is at the layout's measured width.
                mArrowPath.moveTo(contentWidth - heightKeep - DEF_STROKE_WIDTH, pointF.y - mArrowWidth / 2f);
                mArrowPath.lineTo(pointF.x, pointF.y);
                mArrowPath.lineTo(contentWidth - heightKeep - DEF_STROKE_WIDTH, pointF.y + mArrowWidth / 2f);

                mArrowStrokePath.moveTo(contentWidth - heightKeep - DEF_STROKE_WIDTH, pointF.y - mArrowWidth / 2f + DEF_STROKE_WIDTH);
                mArrowStrokePath.lineTo(pointF.x - DEF_STROKE_WIDTH, pointF.y);
                mArrowStrokePath.lineTo(contentWidth - heightKeep - DEF_STROKE_WIDTH, pointF.y + mArrowWidth / 2f - DEF_STROKE_WIDTH);

                break;
            case Gravity.TOP:
            case (Gravity.LEFT | Gravity.TOP):
            case (Gravity.RIGHT | Gravity.TOP):
                // Base lies DEF_STROKE_WIDTH below the arrow height, over the content's top border
                // strip, with the tip at y 0; the inner triangle's tip drops and its base ends
                // move inward by the stroke width.
                mArrowPath.moveTo(pointF.x - mArrowWidth / 2f, mArrowHeight + DEF_STROKE_WIDTH);
                mArrowPath.lineTo(pointF.x, pointF.y);
                mArrowPath.lineTo(pointF.x + mArrowWidth / 2f, mArrowHeight + DEF_STROKE_WIDTH);

                mArrowStrokePath.moveTo(pointF.x - mArrowWidth / 2f + DEF_STROKE_WIDTH, mArrowHeight + DEF_STROKE_WIDTH);
                mArrowStrokePath.lineTo(pointF.x, pointF.y + DEF_STROKE_WIDTH);
                mArrowStrokePath.lineTo(pointF.x + mArrowWidth / 2f - DEF_STROKE_WIDTH, mArrowHeight + DEF_STROKE_WIDTH);
                break;
            case Gravity.BOTTOM:
            case (Gravity.LEFT | Gravity.BOTTOM):
            case (Gravity.RIGHT | Gravity.BOTTOM):
                // Base lies DEF_STROKE_WIDTH above contentHeight; the tip is raised 3 pixels from
                // the measured bottom.
                mArrowPath.moveTo(pointF.x - mArrowWidth / 2f, contentHeight - DEF_STROKE_WIDTH);
                mArrowPath.lineTo(pointF.x, pointF.y - 3);
                mArrowPath.lineTo(pointF.x + mArrowWidth / 2f, contentHeight - DEF_STROKE_WIDTH);

                mArrowStrokePath.moveTo(pointF.x - mArrowWidth / 2f + DEF_STROKE_WIDTH, contentHeight - DEF_STROKE_WIDTH);
                mArrowStrokePath.lineTo(pointF.x, pointF.y - 3 - DEF_STROKE_WIDTH);
                mArrowStrokePath.lineTo(pointF.x + mArrowWidth / 2f - DEF_STROKE_WIDTH, contentHeight - DEF_STROKE_WIDTH);
                break;
        }
        // Same layering as TipsBackgroundDrawable: fill the triangle, cover it in the stroke
        // color, then fill the inset triangle in the background color, leaving an outline on the
        // slanted sides and background color over the content border under the base. An unlisted
        // gravity leaves both paths empty, so nothing shows.
        canvas.drawPath(mArrowPath, mArrowPaint);
        canvas.drawPath(mArrowPath, mStrokePaint);
        canvas.drawPath(mArrowStrokePath, mArrowPaint);
        Logger.info("myDraw", "drawArrow is run! ");
    }

    /**
     * @return int
     * @description: 获取箭头手势方向
     */
    public int getArrowGravity() {
        return mGravity;
    }

    /**
     * @return int
     * @description: 获取箭头高度
     */
    public int getArrowHeight() {
        return mArrowHeight;
    }

    /**
     * @description: 获取箭头最上点坐标
     */
    public PointF getArrowTopPoint() {
        return adjustArrowTopPointWithOffset(obtainArrowTopPoint());
    }

    /**
     * @return int
     * @description: 获取箭头宽度
     */
    public int getArrowWidth() {
        return mArrowWidth;
    }

    public Size getContentSize() {
        mTipsContent = getChildAt(0);
        if (mTipsContent != null) {
            // Re-measures the child EXACTLY at its last measured size, so a child not yet measured
            // yields 0 by 0; with no child the method returns null.
            mTipsContent.measure(MeasureSpec.makeMeasureSpec(mTipsContent.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mTipsContent.getMeasuredHeight(), MeasureSpec.EXACTLY));
            return new Size(mTipsContent.getMeasuredWidth(), mTipsContent.getMeasuredHeight());
        }
        return null;
    }

    /**
     * 获取箭头最上点坐标
     */
    protected PointF obtainArrowTopPoint() {

        // Falls back to (0, 0) when there is no child or the gravity is not listed below.
        PointF pf = new PointF(0, 0);
        View content = getChildAt(0);
        if (content == null) {
            return pf;
        }
        int contentWidth = content.getMeasuredWidth();
        int contentHeight = content.getMeasuredHeight();

        switch (mGravity) {
            // Side tips sit at half the content height; the RIGHT tip's x is the layout's full
            // measured width, which includes the arrow room.
            case Gravity.LEFT:
                pf.x = 0;
                pf.y = contentHeight / 2f;
                break;
            case Gravity.RIGHT:
                pf.x = getMeasuredWidth();
                pf.y = contentHeight / 2f;
                break;
            case Gravity.TOP:
                pf.x = contentWidth / 2f;
                pf.y = 0;
                break;
            // Bottom tips use the full measured height, the far edge of the arrow room.
            case Gravity.BOTTOM:
                pf.x = contentWidth / 2f;
                pf.y = getMeasuredHeight();
                break;
            case (Gravity.LEFT | Gravity.TOP):
                pf.x = DEF_ARROW_OFFSET;
                pf.y = 0;
                break;
            // Example: a 200-pixel-wide content with 28 dp worth 56 pixels puts the tip at x 144,
            // y 0.
            case (Gravity.RIGHT | Gravity.TOP):
                pf.x = contentWidth - DEF_ARROW_OFFSET;
                pf.y = 0;
                break;
            case (Gravity.LEFT | Gravity.BOTTOM):
                pf.x = DEF_ARROW_OFFSET;
                pf.y = getMeasuredHeight();
                break;
            case (Gravity.RIGHT | Gravity.BOTTOM):
                pf.x = contentWidth - DEF_ARROW_OFFSET;
                pf.y = getMeasuredHeight();
                break;
        }
        return pf;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View content = getChildAt(0);
        if (content == null) {
            return;
        }
        Logger.debug(TAG, "onLayout mGravity:" + mGravity);
        // The child starts at the padding; only LEFT and the top gravities shift it, since RIGHT
        // and bottom arrows use the room left after the child.
        int leftMargin = getPaddingLeft();
        int topMargin = getPaddingTop();
        int childRight = leftMargin + content.getMeasuredWidth();
        int childBottom = topMargin + content.getMeasuredHeight();
        switch (mGravity) {
            case Gravity.LEFT:
                leftMargin = leftMargin + mArrowHeight;
                childRight = leftMargin + content.getMeasuredWidth();
                break;
            case Gravity.TOP:
            case (Gravity.LEFT | Gravity.TOP):
            case (Gravity.RIGHT | Gravity.TOP):
                topMargin = topMargin + mArrowHeight;
                childBottom = topMargin + content.getMeasuredHeight();
                break;
            default:
                break;
        }
        content.layout(leftMargin, topMargin, childRight, childBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        if (content == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        // The child gets the parent's specs, less a side arrow's room; the arrow room is added on
        // top of the child's own size.
        int sideArrow = mGravity == Gravity.LEFT || mGravity == Gravity.RIGHT ? mArrowHeight : 0;
        measureChild(content, MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - sideArrow),
                MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        // Example: LEFT, arrow height 16 and an AT_MOST 300 width offer the child AT_MOST 284; a
        // 200 by 80 child with no padding makes this layout ask for 216 by 80. Math.max keeps the
        // offered size from going below 0.
        int contentWidth = content.getMeasuredWidth();
        int contentHeight = content.getMeasuredHeight();
        int measuredState = content.getMeasuredState();

        int measuredWidth, measuredHeight;
        // Combining with 0 keeps just the child's too-small bits, which resolveSizeAndState
        // carries into this layout's size.
        measuredState = View.combineMeasuredStates(0, measuredState);
        measuredWidth = contentWidth + getPaddingLeft() + getPaddingRight();
        measuredHeight = contentHeight + getPaddingTop() + getPaddingBottom();
        // The height spec reached the child unreduced, so for top and bottom arrows
        // resolveSizeAndState may cap the added height and set the too-small bit.
        switch (mGravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
                measuredWidth = measuredWidth + mArrowHeight;
                break;
            case Gravity.TOP:
            case Gravity.BOTTOM:
            case (Gravity.LEFT | Gravity.TOP):
            case (Gravity.RIGHT | Gravity.TOP):
            case (Gravity.LEFT | Gravity.BOTTOM):
            case (Gravity.RIGHT | Gravity.BOTTOM):
                measuredHeight = measuredHeight + mArrowHeight;
                break;
            default:
                break;
        }
        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, measuredState),
                resolveSizeAndState(measuredHeight, heightMeasureSpec, measuredState));
    }

    /**
     * @param gravity
     * @return void
     * @description: 设置箭头手势方向
     */
    public void setArrowGravity(int gravity) {
        // Gravity changes measuring and layout, hence requestLayout; a value not in the switch
        // statements gets no arrow room and no arrow path.
        mGravity = gravity;
        requestLayout();
    }

    /**
     * @param height
     * @return void
     * @description: 设置箭头高度
     */
    public void setArrowHeight(int height) {
        mArrowHeight = height;
        requestLayout();
    }

    /**
     * @param offset
     * @return void
     * @description: 设置箭头偏移值 左走为负, 右走为正
     */
    public void setArrowOffset(float offset) {
        mArrowTopOffset = offset;
        requestLayout();
    }

    /**
     * @param width
     * @return void
     * @description: 设置箭头宽度
     */
    public void setArrowWidth(int width) {
        mArrowWidth = width;
        requestLayout();
    }

    /**
     * @param color 背景颜色
     * @return void
     */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call the superclass, so this layout's own background is left alone; the color
        // goes to the arrow paint at draw time and to the content drawable.
        mBackgroundColor = color;
        setContentBackground();
        requestLayout();
    }

    public void setContentBackground() {
        // Acts only when a child exists, so a child added after the color setters needs this
        // called again to receive the drawable.
        mTipsContent = getChildAt(0);
        Logger.debug(TAG, "VTipsLayout mTipsContent: " + mTipsContent);
        if (mTipsContent != null && mContentBackground != null) {
            mContentBackground.setColors(mBackgroundColor, mStrokeColor);
            CanvasHelper.setViewNightMode(mTipsContent, 0);
            mTipsContent.setBackground(mContentBackground);
        }
    }

    public void setRadius(float radius) {
        // The radius shapes the content drawable's corners and the heightKeep threshold in
        // drawArrow; only the drawable invalidates itself here.
        this.radius = radius;
        mContentBackground.setRadius(radius);
    }

    public void setStrokeColor(int color) {
        // The arrow's outline paint reads this color on each draw, and setContentBackground pushes
        // it into the content drawable.
        mStrokeColor = color;
        setContentBackground();
        requestLayout();
    }

}

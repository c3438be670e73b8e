package com.torviria.widget.tipspopupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import utils.DensityHelper;

/**
 * The tips popup: a bubble of text with an arrow (VTipsLayout) and a close icon that dismisses it.
 */
public class TipsPopupWindow extends PopupWindow {
    private final VTipsLayout mTipsLayout;
    private final TextView mText;
    private final ImageView mClose;

    public TipsPopupWindow(Context context, int width) {
        super(context);
        mTipsLayout = (VTipsLayout) LayoutInflater.from(context).inflate(R.layout.torviria_tipspopupwindow_layout_rom13_5, null);
        mText = mTipsLayout.findViewById(R.id.tips_text);
        mClose = mTipsLayout.findViewById(R.id.tips_img);
        mClose.setOnClickListener(v -> dismiss());
        mTipsLayout.setStrokeColor(context.getColor(R.color.torviria_vtipspopupwindow_help_stroke_color_rom_14_0));
        mTipsLayout.setBackgroundColor(context.getColor(R.color.torviria_vtipspopupwindow_background_color_rom13_5));
        mTipsLayout.setRadius(DensityHelper.dp2px(12));
        setContentView(mTipsLayout);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Transparent, so that only the bubble and its arrow show.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Where the arrow points: one of VTipsLayout's eight gravities.
     */
    public void setArrowGravity(int gravity) {
        mTipsLayout.setArrowGravity(gravity);
    }

    /**
     * Sets the tip's text; the holder returned gives its close icon.
     */
    public TipsContent setText(String text) {
        mText.setText(text);
        return new TipsContent(mClose);
    }
}

/*
 * Supplies pages for an endlessly swipeable feature guide: the item count is Integer.MAX_VALUE,
 * and each position is reduced modulo five to pick one of five fixed pages. Each page shows an
 * image chosen by screen orientation, a title, a subtitle and text lines from string resources,
 * plus a footer that only the first page hides. The first page's first line carries a clickable
 * span, built by buildLinkText, that opens a settings screen. ItemViewHolder looks up its views
 * and applies spacing, image size and typefaces once when it is created, while onBindViewHolder
 * only fills in content.
 */
package com.vivo.videowidgetmix.adapter;

import app.common.DensityUtil;
import app.common.IntentUtils;
import app.common.TypefaceUtil;
import app.common.WidgetUtil;
import resources.ImageResources;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.videowidgetmix.R;

import java.util.Locale;

/**
 * ViewPager滑动功能广告页适配器
 */
public class FeaturesViewPagerAdapter extends RecyclerView.Adapter<FeaturesViewPagerAdapter.ItemViewHolder> {

    /**
     * Used for resources, inflation and launching the settings intent; the inner ItemViewHolder
     * reads it too.
     */
    private Context context;

    /**
     * Cycle length for the modulo below; onBindViewHolder sets it to 5 before every use, whatever
     * the constructor received.
     */
    private int featureCount;

    public FeaturesViewPagerAdapter(Context context, int featureCount) {
        super();
        this.featureCount = featureCount;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull FeaturesViewPagerAdapter.ItemViewHolder holder, int position) {
        // 2.加载图片
        featureCount = 5;
        // finalPosition runs from 0 to 4, so both image arrays need at least five entries; for
        // example, position 12 gives 12 % 5 = 2, the third image of the array that matches the
        // orientation.
        int imgResId;
        // 实现图片循环展示
        int finalPosition = position % featureCount;
        // 展示图片适配横竖屏
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imgResId = ImageResources.landscapeImages[finalPosition];
        } else {
            imgResId = ImageResources.portraitImages[finalPosition];
        }
        holder.imageView.setImageResource(imgResId);
        // Chinese-language and other-language name arrays; they are read on every bind, though
        // only page 4 uses them.
        String[] mProviderNames = context.getResources().getStringArray(R.array.provider_name_array_CN);
        String[] mProviderNamesOs = context.getResources().getStringArray(R.array.provider_name_array);
        // Stays empty if the array chosen for the language is null.
        String movieSource = "";
        // 3.加载上方文字标题/子标题/底部三行小字
        switch (finalPosition) {
            case 0:
                holder.titleView.setText(R.string.widget_guide_setting);
                holder.subtitleView.setText(context.getString(R.string.widget_guide_login));
                SpannableStringBuilder spannableStringBuilder = buildLinkText(context.getString(
                        R.string.widget_guide_sub_click, context.getString(R.string.dp_text)));
                holder.lineOneView.setText(spannableStringBuilder);
                // Without LinkMovementMethod the span would draw as a link but would not receive
                // taps.
                holder.lineOneView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.lineTwoView.setText(context.getString(R.string.widget_guide_sub_service, context.getString(R.string.app_name)));
                // The footer is hidden here and made visible in every other case, so a recycled
                // holder always gets the right footer state.
                WidgetUtil.setVisibilitySafely(holder.footerContainer, View.GONE);
                break;
            case 1:
                holder.titleView.setText(R.string.widget_guide_setting_turns);

                holder.subtitleView.setText(context.getString(R.string.widget_guide_provider_turns, context.getString(R.string.app_name)));

                holder.lineOneView.setText(context.getString(R.string.widget_guide_rule_recommend));
                holder.lineTwoView.setText(context.getString(R.string.widget_guide_sub_recent_turns, context.getString(R.string.app_name)));

                holder.lineThreeView.setText(context.getString(R.string.widget_guide_sub_more_turns));
                WidgetUtil.setVisibilitySafely(holder.footerContainer, View.VISIBLE);
                break;
            case 2:
                holder.titleView.setText(R.string.widget_guide_setting_next);
                holder.subtitleView.setText(context.getString(R.string.widget_guide_provider_next, context.getString(R.string.app_name)));
                holder.lineOneView.setText(context.getString(R.string.widget_guide_rule_episodes));
                holder.lineTwoView.setText(context.getString(R.string.widget_guide_sub_recent_next, context.getString(R.string.app_name)));
                holder.lineThreeView.setText(context.getString(R.string.widget_guide_sub_more_next));
                WidgetUtil.setVisibilitySafely(holder.footerContainer, View.VISIBLE);
                break;
            case 3:
                holder.titleView.setText(R.string.widget_guide_latest);
                holder.subtitleView.setText(context.getString(R.string.widget_guide_provider_latest, context.getString(R.string.app_name)));
                holder.lineOneView.setText(context.getString(R.string.widget_guide_rule_latest, context.getString(R.string.app_name)));
                holder.lineTwoView.setText(context.getString(R.string.widget_guide_sub_recent_latest));
                holder.lineThreeView.setText(context.getString(R.string.widget_guide_sub_more_latest));
                WidgetUtil.setVisibilitySafely(holder.footerContainer, View.VISIBLE);
                break;
            case 4:
                holder.titleView.setText(R.string.widget_guide_more);
                //判断当前系统语言类型
                String language = Locale.getDefault().getLanguage();
                // Only the language code is compared, so every Chinese locale counts, simplified
                // or traditional, whatever its country.
                boolean isChinese = TextUtils.equals(language, Locale.SIMPLIFIED_CHINESE.getLanguage()) || TextUtils.equals(language, Locale.CHINA.getLanguage()) || TextUtils.equals(language, Locale.CHINESE.getLanguage()) || TextUtils.equals(language, Locale.TRADITIONAL_CHINESE.getLanguage());
                holder.subtitleView.setText(
                        context.getString(R.string.widget_guide_sub_more_show));
                //根据系统语言选择影视来源名称
                if (isChinese && mProviderNames != null) {
                    // Joins entries 3 and 1 in that order with the ideographic comma, so the
                    // arrays need at least four entries.
                    movieSource = mProviderNames[3] + "、" + mProviderNames[1];
                } else if (!isChinese && mProviderNamesOs != null) {
                    movieSource = mProviderNamesOs[3] + "、" + mProviderNamesOs[1];
                }
                holder.lineOneView.setText(context.getString(R.string.widget_guide_rule_more, movieSource));
                holder.lineTwoView.setText(context.getString(R.string.widget_guide_sub_recent_more));
                holder.lineThreeView.setText(context.getString(R.string.widget_guide_sub_more_show_more));
                WidgetUtil.setVisibilitySafely(holder.footerContainer, View.VISIBLE);
                break;
        }
    }

    @NonNull
    @Override
    public FeaturesViewPagerAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 1.创建ViewHolder
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_pager_features_slave, parent, false);
        return new ItemViewHolder(itemView);
    }

    /**
     * Wraps str in a clickable span over the first occurrence of the dp_text string, so str must
     * contain that text; the caller guarantees this by formatting its string with dp_text.
     */
    public SpannableStringBuilder buildLinkText(String str) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Opens a settings screen by implicit action with a fragment argument extra;
                // startActivitySafely does the launch.
                Intent intent = new Intent("vivo.intent.action.ACTION_HANDOFF_SETTING");
                intent.putExtra(":settings:fragment_args_key", "providerSettingSetRawData_handoff_movie");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                IntentUtils.startActivitySafely(context, intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Applied whenever the span is drawn: link colour from resources, with no
                // underline.
                ds.setColor(context.getColor(R.color.dp_link_color));
                // 去除下划线
                ds.setUnderlineText(false);
            }
        };
        String openTextLink = context.getString(R.string.dp_text);
        builder.setSpan(clickableSpan, str.indexOf(openTextLink), str.indexOf(openTextLink) + openTextLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @Override
    public int getItemCount() {
        // A count of MAX_VALUE makes swiping practically endless, and onBindViewHolder maps each
        // position back into the five pages.
        return Integer.MAX_VALUE;
    }

    /**
     * pagerView置入的子view
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleView, subtitleView;
        private TextView lineOneView, lineTwoView, lineThreeView;
        private LinearLayout footerContainer;
        private TextView tipView, noteView, footerView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.pic);
            titleView = itemView.findViewById(R.id.text_title);
            subtitleView = itemView.findViewById(R.id.text_subtitle);
            // Adds 11 extra pixels between lines, with a multiplier of 1, to the subtitle and each
            // text line.
            subtitleView.setLineSpacing(11.0F, (float) 1);
            lineOneView = itemView.findViewById(R.id.line_one);
            lineOneView.setLineSpacing(11.0F, 1);
            lineTwoView = itemView.findViewById(R.id.line_two);
            lineTwoView.setLineSpacing(11.0F, 1);
            lineThreeView = itemView.findViewById(R.id.line_three);
            lineThreeView.setLineSpacing(11.0F, 1);
            footerContainer = itemView.findViewById(R.id.footer_container);
            tipView = itemView.findViewById(R.id.footer_tip);
            noteView = itemView.findViewById(R.id.footer_note);
            footerView = itemView.findViewById(R.id.footer_view);
            // In portrait only, the image is fixed at 360 by 240 dp; the orientation is checked
            // when the holder is created, so a holder keeps the size of the orientation it was
            // built in.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

                layoutParams.width = DensityUtil.dpToPx(360);
                layoutParams.height = DensityUtil.dpToPx(240);
                imageView.setLayoutParams(layoutParams);
            }
            // The title, the subtitle and the three text lines each get their own value passed to
            // TypefaceUtil.
            TypefaceUtil.applyTypeface(titleView, 85);
            TypefaceUtil.applyTypeface(subtitleView, 75);
            TypefaceUtil.applyTypeface(lineOneView, 65);
            TypefaceUtil.applyTypeface(lineTwoView, 65);
            TypefaceUtil.applyTypeface(lineThreeView, 65);
        }
    }
}

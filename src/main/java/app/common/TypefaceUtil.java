/*
 * Chooses a Typeface for text by OS version and by whether the system font link is active.
 * getSystemTypeface either asks a hidden Typeface method for a weighted face through reflection,
 * or builds a variable-font Typeface with 'wght'/'wdth' settings through getWeightedTypeface,
 * getFontByVariation and loadTypeface. Both paths cache results in static maps keyed by
 * concatenated strings; failures are not cached, so they are retried on the next call.
 */
package app.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 字体粗细变化适配vivo PD规范
 */
public class TypefaceUtil {
    private static final ConcurrentHashMap<String, Typeface> typefaceCache = new ConcurrentHashMap<>();
    public static String fallbackFontFamily = "DroidSansFallbackBBK";
    public static String vivoFontPath = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? "/data/vfonts/VivoFont.ttf" : "/data/fonts/VivoFont.ttf";
    /**
     * Read once at class load; only a property value of exactly "yes" counts, and in that case the
     * font link is never checked.
     */
    private static final boolean isOverseas =
            "yes".equals(ReflectionUnit.getSystemString("ro.vivo.product.overseas", "no"));
    /**
     * Reference size for scaling weights in getSystemTypeface; 550 when the property is missing or
     * unreadable.
     */
    public static final int defaultSize =
            ReflectionUnit.getSystemInt("persist.vivo.defaultsize", 550);
    private static float currentFontScale = 0f;

    private static HashMap<String, Typeface> reflectedTypefaceCache = new HashMap<>();

    public static Typeface getVivoTypeface(int weight, String fontName) {
        // fontName only separates cache entries, since the reflected call receives just the
        // weight; a key such as "default500" is checked before any reflection, and only Typeface
        // results are stored.
        String cacheKey = fontName + weight; // 使用字符串连接构建缓存键
        if (reflectedTypefaceCache.containsKey(cacheKey)) {
            return reflectedTypefaceCache.get(cacheKey);
        }

        try {
            Class<?> typefaceClass = Class.forName("android.graphics.Typeface");
            Method method = typefaceClass.getDeclaredMethod("getVivoTypeface", Integer.TYPE);
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(typefaceClass, weight);
                if (result instanceof Typeface) {
                    Typeface element = (Typeface) result;
                    reflectedTypefaceCache.put(cacheKey, element);
                    return element;
                }
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("TypefaceUtil", "getVivoTypeface error :" + e.getMessage());
        }

        return Typeface.DEFAULT;
    }

    /**
     * 设置字体粗细
     */
    public static void applyTypeface(View targetView, int typefaceWeight) {
        // Does nothing below OS version 13 or for views that are not TextViews; the typeface is
        // requested with width 0, hasFont true and no font-scale adjustment.
        if (!VersionUtil.isOsVersionAtLeast(13.0F)) return;

        if (targetView instanceof TextView) {
            // 获取适配PD文件规范的字体样式（可能是普通/细体/中黑/粗体）
            Typeface typeface = getSystemTypeface(targetView.getContext(),
                    typefaceWeight, 0, true, false);

            // 将获取的字体样式应用到TextView
            ((TextView) targetView).setTypeface(typeface);
        }
    }

    public static Typeface getWeightedTypeface(int typefaceWeight, int widthVariation) {

        // Weights are multiplied by 10 and widths by 100 into variation axes: weight 60 with width
        // 0 gives "'wght' 600", width 1 with weight 0 gives "'wdth' 100", and both zero give an
        // empty string, which getFontByVariation maps to a different font file.
        if (typefaceWeight == 0 && widthVariation == 0) {
            return getFontByVariation("");
        }
        if (widthVariation == 0) {
            return getFontByVariation("'wght' " + (typefaceWeight * 10));
        }
        if (typefaceWeight == 0) {
            return getFontByVariation("'wdth' " + (widthVariation * 100));
        }
        return getFontByVariation("'wght' " + (typefaceWeight * 10) + ",'wdth' " + (widthVariation * 100));
    }

    public static Typeface getSystemTypeface(Context context, int typefaceWeight, int typefaceWidthType, boolean hasFont, boolean applyFontScale) {
        // From OS version 14 on, width, hasFont and applyFontScale are ignored: an active font
        // link gives the reflected face, otherwise a global setting of 1 gives it under a separate
        // cache key and any other value gives Typeface.DEFAULT.
        if (VersionUtil.isOsVersionAtLeast(14.0F)) {
            if (isVivoFontActive()) {
                return getVivoTypeface(typefaceWeight, "default");
            } else {
                int value = Settings.Global.getInt(context.getContentResolver(), "cur_old_def_font_type", 0);
                if (value == 1) {
                    return getVivoTypeface(typefaceWeight, "vivoqihei");
                } else {
                    return Typeface.DEFAULT;
                }
            }
        }

        if (hasFont) {
            if (isVivoFontActive()) {
                // A property size of 660 against the default 550 gives a ratio of 1.2, so weight
                // 60 becomes 72 and the axis string reads "'wght' 720"; the ratio is also kept in
                // currentFontScale.
                if (applyFontScale) {
                    // 获取默认字号大小
                    int defSize = TypefaceUtil.defaultSize;
                    // 从系统属性中获取当前字号大小，若未设置则使用默认值
                    int chosenSize = ReflectionUnit.getSystemInt("persist.system.vivo.fontsize", defSize);
                    // 计算当前选择的字号与默认字号的比例
                    float currentRatio = (float) chosenSize * 1.0f / (float) defSize;
                    // 更新静态变量currentFontScale为当前字号比例
                    currentFontScale = currentRatio;
                    // 将字重乘以当前字号比例，以适应字号变化
                    typefaceWeight = (int) ((float) typefaceWeight * currentRatio);
                }
                return getWeightedTypeface(typefaceWeight, typefaceWidthType);
            } else {
                return Typeface.DEFAULT;
            }
        }
        // When hasFont is false the link is not checked and the variable font is built directly.
        return getWeightedTypeface(typefaceWeight, typefaceWidthType);
    }

    // 根据字号粗细值返回对应字体
    public static Typeface getFontByVariation(String fontVariationSettings) {
        if (fontVariationSettings.isEmpty()) { // 根据字重和字宽确定使用哪种字体样式
            return loadTypeface("system/fonts/HYLiLiangHeiJ.ttf", "");
        } else {
            // 加载DroidSansFallbackMonster字体
            return loadTypeface("system/fonts/DroidSansFallbackMonster.ttf", fontVariationSettings);
        }
    }

    // 加载指定路径的字体文件并返回Typeface对象
    public static Typeface loadTypeface(String fontPath, String fontSettings) {
        // Cached by path plus settings; if building throws, null is returned and nothing is
        // cached, so callers up to getSystemTypeface can return null.
        String cacheKey = fontPath + fontSettings;
        if (typefaceCache.containsKey(cacheKey))
            return typefaceCache.get(cacheKey);
        Typeface loadedFont;
        try {
            if (!fontSettings.isEmpty())
                loadedFont = new Typeface.Builder(fontPath).
                        setFontVariationSettings(fontSettings).build();
            else
                loadedFont = new Typeface.Builder(fontPath).build();
            typefaceCache.put(cacheKey, loadedFont);
        } catch (Exception e) {
            VideoWidgetLog.logDebug("TypefaceUtil", "getTypeface exception: " + e.getMessage());
            return null;
        }
        return loadedFont;
    }

    /**
     * 是否启用vivo字体
     */
    public static boolean isVivoFontActive() {
        boolean result = false;
        String symbolicLinkFile = "";
        // If readlink throws, the error is printed and the check reports false.
        if (!isOverseas) {
            try {
                symbolicLinkFile = Os.readlink(vivoFontPath);
            } catch (ErrnoException e) {
                e.printStackTrace();
            }
            if (symbolicLinkFile != null && symbolicLinkFile.contains(fallbackFontFamily)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}

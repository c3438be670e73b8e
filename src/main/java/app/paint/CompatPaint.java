/*
 * A Paint subclass whose constructors can preset a Porter-Duff transfer mode, whose setAlpha
 * writes alpha differently before Android R, and whose setTextLocales does nothing.
 */
package app.paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import app.anim.scroll.ScrollConfig;

public class CompatPaint extends Paint {

    public CompatPaint() {
        super();
    }

    public CompatPaint(int flags) {
        super(flags);
    }

    public CompatPaint(PorterDuff.Mode mode) {
        super();
        setXfermode(new PorterDuffXfermode(mode));
    }

    public CompatPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    @Override // android.graphics.Paint
    public void setAlpha(int alpha) {
        // Below Android R, alpha is written by rebuilding the color: the value from
        // ScrollConfig.clampValue(alpha, 0, 255) goes into the top byte and the low 24 RGB bits
        // are kept, so color 0x80112233 with result 0x40 becomes 0x40112233.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int colorNoGL = getColor();
            setColor(ScrollConfig.clampValue(alpha, 0, 255) << 24 | colorNoGL & 0xffffff);
        } else {
            super.setAlpha(ScrollConfig.clampValue(alpha, 0, 255));
        }
    }

    @Override // android.graphics.Paint
    public void setTextLocales(@NonNull LocaleList localeList) {
        // Text locales are intentionally ignored.
    }
}

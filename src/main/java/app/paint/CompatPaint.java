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

    public CompatPaint(int i10) {
        super(i10);
    }

    public CompatPaint(PorterDuff.Mode mode) {
        super();
        setXfermode(new PorterDuffXfermode(mode));
    }

    public CompatPaint(int i10, PorterDuff.Mode mode) {
        super(i10);
        setXfermode(new PorterDuffXfermode(mode));
    }

    @Override // android.graphics.Paint
    public void setAlpha(int i10) {
        // Below API 30 alpha is written through the color: the clamped value fills the top byte
        // and RGB is kept, so setAlpha(300) on 0x12345678 gives 0xFF345678.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int colorNoGL = getColor();
            setColor(ScrollConfig.clampValue(i10, 0, 255) << 24 | colorNoGL & 0xffffff);
        } else {
            super.setAlpha(ScrollConfig.clampValue(i10, 0, 255));
        }
    }

    @Override // android.graphics.Paint
    public void setTextLocales(@NonNull LocaleList localeList) {
        // Text locales are intentionally ignored.
    }
}

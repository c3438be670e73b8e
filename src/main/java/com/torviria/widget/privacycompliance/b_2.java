package com.torviria.widget.privacycompliance;

import android.content.DialogInterface;

/**
 * The privacy dialog's (a_2) listener: e on agree, c on disagree.
 */
public interface b_2 {
    void e(DialogInterface dialog, int which);

    void c(DialogInterface dialog, int which);
}

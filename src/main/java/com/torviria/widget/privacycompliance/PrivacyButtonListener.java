package com.torviria.widget.privacycompliance;

import android.content.DialogInterface;

/**
 * The listener for the agree and disagree buttons of the privacy dialog (PrivacyDialog).
 */
public interface PrivacyButtonListener {
    void onAgree(DialogInterface dialog, int which);

    void onDisagree(DialogInterface dialog, int which);
}

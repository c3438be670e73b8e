package com.torviria.widget.privacycompliance;

import android.view.View;

/**
 * Receives the clicks on a VPrivacyComplianceView's agree and disagree buttons.
 */
public interface PrivacyComplianceViewClickListener {
    void onPositiveClick(View view);

    void onNegativeClick(View view);
}

package com.torviria.widget.privacycompliance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The privacy dialog: a full-screen VPrivacyComplianceView whose agree and disagree buttons reach
 * the listener given to f. Built with a_2.i_2.
 */
public class a_2 extends Dialog {
    private final VPrivacyComplianceView mPrivacyView;
    private b_2 mListener;

    a_2(Context context) {
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        mPrivacyView = new VPrivacyComplianceView(getContext());
        mPrivacyView.registerPrivacyViewClickListener(new PrivacyComplianceViewClickListener() {
            @Override
            public void onPositiveClick(View view) {
                if (mListener != null) {
                    mListener.e(a_2.this, DialogInterface.BUTTON_POSITIVE);
                }
            }

            @Override
            public void onNegativeClick(View view) {
                if (mListener != null) {
                    mListener.c(a_2.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        setContentView(mPrivacyView);
    }

    public void f(b_2 listener) {
        mListener = listener;
    }

    public Dialog c() {
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The entrance animation measures the laid-out views, so it starts after layout.
        mPrivacyView.post(mPrivacyView::startAnimation);
    }

    public static class i_2 {
        private final Context mContext;
        private Drawable mIcon;
        private String mAppName;
        private String mPrivacyState;
        private String mPositiveText;
        private String mNegativeText;
        private boolean mCancelable = true;

        public i_2(Context context) {
            mContext = context;
        }

        public i_2 c(Drawable icon) {
            mIcon = icon;
            return this;
        }

        public i_2 d(String appName) {
            mAppName = appName;
            return this;
        }

        public i_2 g(String privacyState) {
            mPrivacyState = privacyState;
            return this;
        }

        public i_2 f(String positiveText) {
            mPositiveText = positiveText;
            return this;
        }

        public i_2 e(String negativeText) {
            mNegativeText = negativeText;
            return this;
        }

        public i_2 a(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public a_2 b() {
            a_2 dialog = new a_2(mContext);
            VPrivacyComplianceView view = dialog.mPrivacyView;
            view.setAppIcon(mIcon);
            view.setAppName(mAppName);
            if (mPrivacyState != null) {
                view.setPrivacyState(mPrivacyState);
            }
            view.setPositiveButtonText(mPositiveText);
            view.setNegativeButtonText(mNegativeText);
            dialog.setCancelable(mCancelable);
            return dialog;
        }
    }
}

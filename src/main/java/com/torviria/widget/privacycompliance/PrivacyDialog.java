/*
 * Wraps a VPrivacyComplianceView in a full-screen Dialog and forwards its two button clicks to a
 * PrivacyButtonListener as agree or disagree, with the matching DialogInterface button constant.
 * The Builder only stores values; create builds the dialog and copies them onto the view, so
 * setters called after create do not reach that dialog. The listener can be set or replaced at any
 * time, because each click reads it when it happens.
 */
package com.torviria.widget.privacycompliance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The privacy dialog: a full-screen VPrivacyComplianceView whose agree and disagree buttons reach
 * the listener given to setButtonListener. Built with PrivacyDialog.Builder.
 */
public class PrivacyDialog extends Dialog {
    private final VPrivacyComplianceView mPrivacyView;
    private PrivacyButtonListener mListener;

    /**
     * Package-private, so outside this package a dialog comes only from Builder.create.
     */
    PrivacyDialog(Context context) {
        // A light Material theme without an action bar, so the privacy view takes the whole
        // window.
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        mPrivacyView = new VPrivacyComplianceView(getContext());
        mPrivacyView.registerPrivacyViewClickListener(new PrivacyComplianceViewClickListener() {
            @Override
            public void onPositiveClick(View view) {
                // Clicks that come before setButtonListener, or after it was given null, are
                // ignored.
                if (mListener != null) {
                    mListener.onAgree(PrivacyDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }

            @Override
            public void onNegativeClick(View view) {
                if (mListener != null) {
                    mListener.onDisagree(PrivacyDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        setContentView(mPrivacyView);
    }

    public void setButtonListener(PrivacyButtonListener listener) {
        mListener = listener;
    }

    /**
     * Returns this dialog itself, for callers that want a plain Dialog.
     */
    public Dialog getDialog() {
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The entrance animation measures the laid-out views, so it starts after layout.
        mPrivacyView.post(mPrivacyView::startAnimation);
    }

    public static class Builder {
        private final Context mContext;
        private Drawable mIcon;
        private String mAppName;
        private String mPrivacyState;
        private String mPositiveText;
        private String mNegativeText;
        /**
         * Cancelable unless setCancelable(false) is called.
         */
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }

        public Builder setAppName(String appName) {
            mAppName = appName;
            return this;
        }

        public Builder setPrivacyState(String privacyState) {
            mPrivacyState = privacyState;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            mPositiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            mNegativeText = negativeText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public PrivacyDialog create() {
            PrivacyDialog dialog = new PrivacyDialog(mContext);
            VPrivacyComplianceView view = dialog.mPrivacyView;
            view.setAppIcon(mIcon);
            view.setAppName(mAppName);
            // A null privacy text leaves the view's own text in place; the icon, name and button
            // texts are passed on even when they are null.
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

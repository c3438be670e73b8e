/*
 * Shows a privacy statement dialog, records the user's answer and passes the button press on to
 * caller-supplied listeners. showPrivacyDialog first checks whether agreement was already given.
 * When it was not, showDialog builds either the privacy-compliance PrivacyDialog (OS version 13.0
 * and up) or a plain AlertDialog. On both paths, agreeing goes through onAgreeClick. On the
 * launcher, state is read and written through content provider calls on WidgetUris.BASE_URI; other
 * callers use WidgetPrefs.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.videowidget.WidgetUris;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.ui.RoundedBitmapDrawable;

public class PrivacyDialogUtil {

    private static final String TAG = "DialogUtil";

    /**
     * On the launcher, the agreed and shown flags come from the content provider. If the agreed
     * flag is set, the positive listener runs at once without a dialog.
     */
    public static void showPrivacyDialog(final Context context, final boolean isOnLauncher,
                                         final DialogInterface.OnClickListener positiveBtnListener,
                                         final DialogInterface.OnClickListener negativeBtnListener) {
        if (context == null) {
            return;
        }
        VideoWidgetLog.logDebug(TAG, "judgeToShowDialog: isOnLauncher = " + isOnLauncher);
        // On the launcher, the stored answer comes from provider calls. A null resolver returns
        // without calling any listener, and a null bundle counts as not agreed and not shown.
        if (isOnLauncher) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return;
            }

            Bundle bundleAgree = contentResolver.call(WidgetUris.BASE_URI, "getAgreePermission", null, null);
            boolean isAgree = false;
            if (bundleAgree != null) {
                isAgree = bundleAgree.getBoolean("is_Permission_agree");
            }

            Bundle bundleShow = contentResolver.call(WidgetUris.BASE_URI, "getPermissionShowed", null, null);
            boolean isShowed = false;
            if (bundleShow != null) {
                isShowed = bundleShow.getBoolean("is_Permission_showed");
            }
            VideoWidgetLog.logDebug(TAG, "judgeToShowDialog on Launcher: isAgree = " + isAgree + " isShowed = " + isShowed);

            // In this case the positive listener receives a null dialog and must not dereference
            // it. The shown flag is read but only logged.
            if (isAgree) {
                if (positiveBtnListener != null) {
                    positiveBtnListener.onClick(null, AlertDialog.BUTTON_POSITIVE);
                }
            } else {
                showDialog(context, true, positiveBtnListener, negativeBtnListener);
            }
        } else {
            // Off the launcher, an earlier agreement returns without calling either listener,
            // unlike the launcher path.
            if (WidgetPrefs.isPermissionStatementAgreed(context)) {
                return;
            }
            showDialog(context, false, positiveBtnListener, negativeBtnListener);
        }
    }

    private static void showDialog(final Context context, final boolean isOnLauncher,
                                   final DialogInterface.OnClickListener positiveBtnListener, final DialogInterface.OnClickListener negativeBtnListener) {
        if (context == null) {
            return;
        }
        VideoWidgetLog.logDebug(TAG, "showDialog: isOnLauncher = " + isOnLauncher);
        String ok = context.getString(R.string.ok_text);
        String cancel = context.getString(R.string.cancel_text);
        Dialog dialog;
        final LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater == null) {
            return;
        }
        FontSizeUtils.getFontSizeLevel(context);
        // On OS 13.0 and up, the privacy-compliance dialog builds its own layout from the icon,
        // app name and statement text. Older versions inflate privacy_text_layout.
        if (VersionUtil.isOsVersionAtLeast(13.0f)) {
            com.torviria.widget.privacycompliance.PrivacyDialog.Builder builder =
                    new com.torviria.widget.privacycompliance.PrivacyDialog.Builder(context);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            RoundedBitmapDrawable roundedBitmapDrawable = new RoundedBitmapDrawable(bitmap);
            builder.setIcon(roundedBitmapDrawable);
            builder.setAppName(context.getString(R.string.app_name));
            // The statement joins the part that names the app with the part that quotes the OK
            // button text.
            builder.setPrivacyState(context.getString(R.string.privacy_text_part_1, context.getString(R.string.app_name)) + context.getString(R.string.privacy_text_part_2, context.getString(R.string.ok_text)));
            builder.setPositiveText(ok);
            builder.setNegativeText(cancel);
            builder.setCancelable(false);
            final com.torviria.widget.privacycompliance.PrivacyDialog privacyDialog = builder.create();
            privacyDialog.setButtonListener(new com.torviria.widget.privacycompliance.PrivacyButtonListener() {
                @Override
                public void onAgree(DialogInterface dialog, int which) {
                    onAgreeClick(dialog, which, isOnLauncher, context, positiveBtnListener);
                }

                @Override
                public void onDisagree(DialogInterface dialog, int which) {
                    onDisagreeClick(dialog, which, negativeBtnListener);
                }
            });
            // Only the dialog shown on the launcher gets the system alert window type.
            if (isOnLauncher) {
                privacyDialog.getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            dialog = privacyDialog;
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.privacy_text_layout, null);
            TextView dialogTextView1 = layout.findViewById(R.id.dialog_label_one);
            TextView dialogTextView2 = layout.findViewById(R.id.dialog_label_two);
            dialogTextView1.setText(context.getString(R.string.privacy_text_part_1_legacy, context.getString(R.string.app_name)));
            dialogTextView2.setText(context.getString(R.string.privacy_text_part_2, context.getString(R.string.ok_text)));
            builder.setTitle(context.getString(R.string.app_name))
                    .setView(layout)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onAgreeClick(dialog, whichButton, isOnLauncher, context, positiveBtnListener);
                        }
                    })
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Does the same as onDisagreeClick: the listener runs first, then the
                            // dialog is dismissed.
                            if (negativeBtnListener != null) {
                                negativeBtnListener.onClick(dialog, whichButton);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false);
            AlertDialog alertDialog = builder.create();
            if (isOnLauncher) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            dialog = alertDialog;
        }
        // The dialog stays non-cancelable, so it closes only through one of its buttons and the
        // caller always gets a result.
        dialog.setCanceledOnTouchOutside(false);
        // create() runs before show() so that the window exists and its settings take effect
        // before the dialog appears.
        dialog.create();
        dialog.show();
        // The shown flag is written as soon as the dialog appears, before any answer. Only the
        // agreed flag decides whether later calls go straight to the positive listener.
        if (isOnLauncher) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                contentResolver.call(WidgetUris.BASE_URI, "setPermissionShowed", null, null);
            }
        } else {
            WidgetPrefs.setPermissionStatementShown(context);
        }
    }

    /**
     * Disagreeing records nothing, so the dialog appears again on the next call.
     */
    private static void onDisagreeClick(DialogInterface dialog, int whichButton, DialogInterface.OnClickListener negativeBtnListener) {
        if (negativeBtnListener != null) {
            negativeBtnListener.onClick(dialog, whichButton);
        }
        dialog.dismiss();
    }

    /**
     * Records agreement before notifying. Off the launcher, it saves the flag to prefs and starts
     * the application's tracker; on the launcher, it calls setAgreePermission on the provider. The
     * listener runs before dismiss, so it still sees an open dialog.
     */
    private static void onAgreeClick(DialogInterface dialog, int whichButton, boolean isOnLauncher, Context context, DialogInterface.OnClickListener positiveBtnListener) {
        if (!isOnLauncher) {
            WidgetPrefs.setPermissionStatementAgreed(context);
            VideoMixApplication.getInstance().initTracker();
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                contentResolver.call(WidgetUris.BASE_URI, "setAgreePermission", null, null);
            }
        }
        if (positiveBtnListener != null) {
            positiveBtnListener.onClick(dialog, whichButton);
        }
        dialog.dismiss();
    }
}

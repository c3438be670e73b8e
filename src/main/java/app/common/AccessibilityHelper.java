/*
 * Installs accessibility delegates on views so that screen readers get a chosen class name,
 * content description, role description or action label instead of what the view reports by
 * default. One process-wide instance, built from the application context, offers the setters. Each
 * setter calls ViewCompat.setAccessibilityDelegate, which replaces any delegate the view already
 * had, so the last setter called on a view decides its node info. isAccessibilityEnabled is
 * separate and reports whether accessibility and touch exploration are both switched on.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityHelper {

    /**
     * Guards the lazy creation in getInstance so that only one instance is built.
     */
    private static final Object lock = new Object();

    /**
     * Volatile so that a thread passing the first null check sees a fully constructed instance.
     */
    private volatile static AccessibilityHelper instance;

    private Context context;

    /**
     * The constructor sets this to true. Every setter returns early while it is false.
     */
    private boolean enabled = false;

    /**
     * Keeps the application context rather than the one passed in, so the singleton does not hold
     * an activity alive. A null argument throws here.
     */
    private AccessibilityHelper(Context applicationContext) {
        context = applicationContext.getApplicationContext();
        enabled = true;
    }

    /**
     * Double-checked creation. The first caller's context builds the instance, and contexts passed
     * on later calls are ignored.
     */
    public static AccessibilityHelper getInstance(Context context) {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new AccessibilityHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * After super fills in the default node info, the class name is overwritten. For example,
     * passing "android.widget.Button" makes a plain view announce itself as a button.
     */
    public void setClassNameDelegate(View view, final String className) {
        if (view == null || !enabled) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(className);
            }
        });
    }

    public boolean isAccessibilityEnabled() {
        boolean isOpen = false;
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Returns true only when accessibility is enabled and touch exploration is also on. An
        // enabled service without touch exploration gives false.
        if (accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
            isOpen = true;
        }
        VideoWidgetLog.logDebug("AccessibilityUtil", "isOpen = " + isOpen);
        return isOpen;
    }


    public void setContentDescriptionDelegate(View view, final String contentDescription) {
        if (view == null || !enabled) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (null != contentDescription) {
                    info.setContentDescription(contentDescription);
                }
                // Empty strings replace the role description and class name that super filled in.
                info.setRoleDescription("");
                info.setClassName("");
                // A click action with an empty label is added first. The node is then marked not
                // clickable, and the standard click action is removed. These steps run in this
                // order each time the node is initialized.
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId(), ""));
                info.setClickable(false);
                info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
            }
        });
    }


    /**
     * Sets the same description and empty role and class as setContentDescriptionDelegate but
     * leaves actions as they are. Unlike the other setters, it also returns when context is null.
     */
    public void setDescriptionWithoutAction(View view, final String contentDescription) {
        if (context == null || view == null || !enabled) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (null != contentDescription) {
                    info.setContentDescription(contentDescription);
                }
                info.setRoleDescription("");
                info.setClassName("");
            }
        });
    }

    public void replaceClickAction(View view, final String contentDescription, String oldAction, String newAction) {
        if (view == null || !enabled) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (null != contentDescription) {
                    info.setContentDescription(contentDescription);
                }
                info.setRoleDescription("");
                info.setClassName("");
            }
        });
        // Replaces the long-click action, not the click action, with one labelled newAction that
        // is announced in place of the oldAction label.
        ViewCompat.replaceAccessibilityAction(view, new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_LONG_CLICK, oldAction),
                newAction, (view1, arguments) -> {
                    // callOnClick only invokes the attached OnClickListener and skips the other
                    // clicking steps. Returning true reports the action as handled.
                    view1.callOnClick();
                    return true;
                });
    }

    /**
     * Announces contentDescription followed by extraDescription. For example, "Play" and ", 3 min"
     * give "Play, 3 min". A null extraDescription appends the text "null", while a null
     * contentDescription keeps the description from super.
     */
    public void setCombinedDescription(View view, String contentDescription, final String extraDescription, final String action, String className) {
        if (view == null || !enabled) {
            return;
        }
        final String description = contentDescription;
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (null != description) {
                    info.setContentDescription(description + extraDescription);
                }
                // The role description comes from action, and the class name is always
                // android.view.View. The click action is labelled with the className text and is
                // added only when that text is non-empty.
                info.setRoleDescription(action);
                info.setClassName(View.class.getName());
                info.setCheckable(false);
                if (!TextUtils.isEmpty(className)) {
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId(), className));
                }
            }
        });
    }

}

/*
 * Presents and edits a list of video apps split into three sections: favorites (at most four,
 * reordered by dragging), others and hidden. After the sections come fixed rows for a divider, a
 * feature switch, another divider and an update entry. Every row uses the same layout and view
 * type. getEditItem turns an adapter position into a row kind plus an item, and onBindViewHolder
 * shows or hides the parts of the layout for that kind. The three lists are shared by reference
 * with the caller through setItems and the getters, while onItemToggled, hideItem,
 * restoreHiddenItem and the drag callbacks move items between them, send targeted notify calls and
 * then inform the registered listeners.
 */
package com.vivo.videowidgetmix.adapter;

import app.common.AccessibilityHelper;
import app.common.DensityUtil;
import app.common.IntentUtils;
import app.common.TypefaceUtil;
import app.common.ToastUtils;
import app.common.VCodeReporter;
import app.common.VersionUtil;
import app.common.VideoWidgetLog;
import app.common.WidgetPrefs;
import app.common.WidgetUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviria.widget.button.VButton;
import com.torviria.widget.components.divider.VDivider;
import com.torviria.widget.components.switches.VMoveBoolButton;
import com.vivo.framework.themeicon.ThemeIconManager;
import com.vivo.upgradelibrary.UpgradeConfigure;
import com.vivo.upgradelibrary.UpgrageModleHelper;
import com.vivo.upgradelibrary.common.interfaces.OnUpgradeQueryListener;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.OtherAppHolder;
import com.vivo.videowidgetmix.data.OtherAppItemBean;
import com.vivo.widget.common.AnimLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import drag.DragHelperWrapper;

import anim.AnimUtil;

import resources.ImageResources;

import utils.CanvasHelper;

/**
 * Reports no per-row view types, so RecyclerView may hand any holder to any row; binding therefore
 * resets the visibility of each view a row kind relies on.
 */
public class WidgetAppEditAdapter extends RecyclerView.Adapter<WidgetAppEditAdapter.AppViewHolder> {
    private static final String TAG = "WidgetAppEditAdapter";
    /**
     * Delay used by the others title row before hiding its divider when the rebind follows
     * onItemToggled, which sets scrolling to true.
     */
    private static final long SCROLL_DELAY_MS = 260;
    /**
     * Minimum gap between accepted add or remove taps on the action icon; faster taps are dropped.
     */
    private static final int MIN_CLICK_INTERVAL_MS = 300;

    private final int flagO = 1;
    private final int flagP = 1;
    private final int flagQ = 1;
    private final int flagR = 1;
    private final int flagS = 1;
    private final int flagT = 1;

    /**
     * Row kinds produced by getEditItem and switched on in onBindViewHolder; they travel inside
     * OtherAppHolder and are not reported to RecyclerView as view types. typeOtherTitle marks a
     * hidden item and typeOtherHeader the hidden section header.
     */
    private final int typeFavorite = 0;
    private final int typeOther = 1;
    private final int typeOtherTitle = 2;
    private final int typeEmpty = 3;
    private final int typeOtherHeader = 4;
    private final int typeFavoriteFooter = 5;
    private final int typeUpdateFooter = 6;
    private final int typeSwitch = 7;
    private final int typeFooter = 8;

    /**
     * Replaced wholesale by setItems and edited in place by the move methods; their sizes drive
     * every row index computed in getEditItem.
     */
    private List<OtherAppItemBean> favoriteItems = new ArrayList<>();
    private List<OtherAppItemBean> otherItems = new ArrayList<>();
    private List<OtherAppItemBean> hiddenItems = new ArrayList<>();
    private OnStateListener stateListener;
    /**
     * Upper limit for the dragged row's top edge in onChildDraw; it stays 0, the top of the
     * favorites block.
     */
    private float topBound = 0;
    /**
     * Lower limit for the dragged row's bottom edge, recomputed on each drag frame as row height
     * times favorites count.
     */
    private float listBottom;
    private final ItemTouchHelper dragHelper;
    private final DragHelperWrapper dragCallbackWrapper;
    /**
     * Direction of the last toggle: true after an item joined favorites, false after it left;
     * binding uses it to pick the row that receives accessibility focus.
     */
    private boolean favoriteChanged;
    /**
     * Starts at construction time, so action icon taps in the first 300 ms after the adapter is
     * created are ignored.
     */
    private long lastClickTime = SystemClock.elapsedRealtime();
    private OnFavoriteChangeListener favoriteListener;
    private Context context;
    private ThemeIconManager themeIconManager;
    /**
     * Set by onItemToggled and cleared by the others title row's delayed task; while true that
     * task waits SCROLL_DELAY_MS instead of running at once.
     */
    private boolean scrolling = false;
    /**
     * Labels indexed like appIds; favoriteNames is used for any Chinese locale and otherNames for
     * every other language, whichever section the item is in.
     */
    private final String[] favoriteNames;
    private final String[] otherNames;
    /**
     * Searched with Arrays.binarySearch, so it must stay sorted ascending; an item's index here
     * also indexes both label arrays and ImageResources.IMAGE_RES_IDS.
     */
    private final int[] appIds;
    private AppUpdateInfo updateInfo;
    /**
     * Holds the value refreshAuthorizationState last wrote to WidgetPrefs.
     */
    private boolean hasAuthorized = false;
    private OnDismissListener dismissCallback;
    /**
     * clickPending and clickedCpId remember the last toggled item until its row is bound again in
     * its new section.
     */
    private boolean clickPending;
    private int clickedCpId;
    /**
     * Background for the update entry row; stays null when the named drawable cannot be found.
     */
    private Drawable backgroundDrawable;
    private boolean showEmptyHint;
    /**
     * Read from ThemeIconManager in setItems; applyBackground maps levels 0 to 3 to corner radii,
     * and the level is 0 until setItems runs.
     */
    private int filletLevel;

    /**
     * Caches every view of the shared row layout, since any holder can be bound as any row kind;
     * views that a row kind does not use are hidden during binding.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView appIcon;
        TextView appName;
        ImageView dragHandle;
        ImageView actionIcon;
        AnimLinearLayout animLayout;
        ImageView iconView;
        RelativeLayout contentLayout;
        VDivider divider;
        TextView sectionTitle;
        VButton actionButton;
        TextView descText;
        LinearLayout headerLayout;
        TextView versionText;
        View updateDot;
        RelativeLayout emptyLayout;
        TextView hintTop;
        ImageView switchIcon;
        TextView switchDesc;
        VMoveBoolButton switchButton;
        int titleTopMargin;

        AppViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            contentLayout = itemView.findViewById(R.id.survey_container);
            animLayout = itemView.findViewById(R.id.anim_layout);
            iconView = itemView.findViewById(R.id.authority_icon);
            actionIcon = itemView.findViewById(R.id.edit_img);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            dragHandle = itemView.findViewById(R.id.drag_handle);
            divider = itemView.findViewById(R.id.divider);
            sectionTitle = itemView.findViewById(R.id.switch_title);
            actionButton = itemView.findViewById(R.id.anim_button);
            descText = itemView.findViewById(R.id.authority_desc);
            versionText = itemView.findViewById(R.id.version_name);
            updateDot = itemView.findViewById(R.id.update_dot);
            emptyLayout = itemView.findViewById(R.id.empty_layout);
            headerLayout = itemView.findViewById(R.id.header_layout);
            hintTop = itemView.findViewById(R.id.switch_hint_top);
            switchDesc = itemView.findViewById(R.id.switch_desc);
            switchIcon = itemView.findViewById(R.id.switch_icon);
            switchButton = itemView.findViewById(R.id.anim_switch);
            // Saves the layout's own top margin so binding the others title row can zero it and
            // later restore it; the cast requires sectionTitle to sit in a LinearLayout.
            titleTopMargin = ((LinearLayout.LayoutParams) sectionTitle.getLayoutParams()).topMargin;
            TypefaceUtil.applyTypeface(sectionTitle, 65);
            TypefaceUtil.applyTypeface(descText, 75);
            // On OS 14 and later the switch and the install button follow the system accent colour
            // and corner style.
            boolean isOs14OrLater = VersionUtil.isOsVersionAtLeast(14.0f);
            switchButton.enableFollowSystemColor(isOs14OrLater);
            actionButton.setFollowColor(isOs14OrLater);
            actionButton.setFollowFillet(isOs14OrLater);
        }
    }

    public WidgetAppEditAdapter(Context context) {
        this.context = context;
        themeIconManager = ThemeIconManager.getInstance();
        // The two label arrays and the id array come from resources and are treated as parallel:
        // one index names, identifies and draws one app.
        favoriteNames = this.context.getResources().getStringArray(R.array.video_window_list);
        otherNames = this.context.getResources().getStringArray(R.array.video_window_list_2);
        appIds = this.context.getResources().getIntArray(R.array.video_window_appid);
        showEmptyHint = false;
        // getIdentifier returns 0 when no such drawable exists in that package, and then
        // backgroundDrawable stays null.
        int resId = context.getResources().getIdentifier("vigour_list_background_selector_light", "drawable", "vivo");
        if (resId > 0) {
            backgroundDrawable = context.getResources().getDrawable(resId, null);
        }

        // The drag callback only reorders favorites: movement is vertical, swiping is off, and
        // drops onto anything but another favorite row are refused.
        this.dragHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                // Drags begin only through startDrag, called from the drag handle's touch and
                // long-click listeners.
                return false;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                // Both the dragged row and the target must map to items currently in
                // favoriteItems; title rows, others, hidden items and footer rows all return false
                // here.
                OtherAppHolder currentItem = getEditItem(current.getAdapterPosition());
                if (currentItem == null) {
                    return false;
                }
                OtherAppItemBean appItem = currentItem.getAppItem();
                if (!favoriteItems.contains(appItem)) {
                    return false;
                }
                OtherAppHolder targetItem = getEditItem(target.getAdapterPosition());
                if (targetItem == null) {
                    return false;
                }
                appItem = targetItem.getAppItem();
                if (!favoriteItems.contains(appItem)) {
                    return false;
                }
                return super.canDropOver(recyclerView, current, target);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                dragCallbackWrapper.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                dragCallbackWrapper.onClearView(viewHolder.itemView);
                // Clears the marker that onMove set while the item was moving, so a reused view
                // does not carry it over.
                viewHolder.itemView.setTag(R.string.drag_sort_key, 0);
                if (stateListener != null) {
                    stateListener.onStateChanged(true);
                }
                // After the drop, the drag handle announces two values: the row's 1-based position
                // and the favorites count. For example, an item dropped at row 2 of four favorites
                // passes 3 and 4.
                final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    final View downloadButton = viewHolder.itemView;
                    if (downloadButton != null) {
                        ImageView dragHandle = downloadButton.findViewById(R.id.drag_handle);
                        dragHandle.announceForAccessibility(context.getString(
                                R.string.video_window_accessibility_action,
                                viewHolder.getAdapterPosition() + 1,
                                favoriteItems.size()));
                    }
                }
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                    @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                viewHolder.itemView.setTag(R.string.drag_sort_key, 100);
                // Adapter positions equal favorites indexes because favorites occupy rows 0 to
                // size-1 and canDropOver keeps both ends in that block; each swap follows one
                // single-row step reported by the helper.
                Collections.swap(favoriteItems, fromPosition, toPosition);
                WidgetAppEditAdapter.this.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // listBottom assumes every favorite row has the same height as the dragged row.
                updateItemHeight(viewHolder);
                float top = viewHolder.itemView.getTop() + dY;
                float bottom = viewHolder.itemView.getHeight() + top;
                // Clamps dY so the row stays inside the favorites block. With 100 px rows and
                // three favorites, listBottom is 300. A row with top 200 pulled down 80 would
                // reach 380, so dY becomes 300 - 300 = 0. A row with top 100 pulled up 150 would
                // reach -50, so dY becomes 0 - 100 = -100.
                if (top <= topBound) {
                    dY = topBound - viewHolder.itemView.getTop();
                } else if (bottom >= listBottom) {
                    dY = listBottom - viewHolder.itemView.getBottom();
                }
                dragCallbackWrapper.onChildDraw(c, recyclerView, viewHolder.itemView,
                        dX, dY, actionState, isCurrentlyActive);
            }
        });
        // Created after the ItemTouchHelper because it wraps it; the callback only uses it once a
        // drag starts, after the constructor has finished.
        dragCallbackWrapper = new DragHelperWrapper(dragHelper);
    }

    private void updateItemHeight(RecyclerView.ViewHolder holder) {
        listBottom = holder.itemView.getHeight() * favoriteItems.size();
    }

    private void applyBackground(AnimLinearLayout itemView) {
        // Below OS 14 the authorization prompt keeps the background from its layout.
        if (!VersionUtil.isOsVersionAtLeast(14.0f)) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(DensityUtil.dpToPx(1.0f), ContextCompat.getColor(context, com.vivo.videowidgetmix.R.color.video_window_anim_stroke));
        // Fillet levels 0, 1, 2 and 3 give corners of 1, 4, 6 and 8 dp; any other level keeps the
        // 1 dp stroke with GradientDrawable's default square corners.
        switch (filletLevel) {
            case 0:
                drawable.setCornerRadius(DensityUtil.dpToPx(1.0f));
                break;

            case 1:
                drawable.setCornerRadius(DensityUtil.dpToPx(4.0f));
                break;

            case 2:
                drawable.setCornerRadius(DensityUtil.dpToPx(6.0f));
                break;

            case 3:
                drawable.setCornerRadius(DensityUtil.dpToPx(8.0f));
                break;

        }
        itemView.setBackground(drawable);
    }

    private void refreshAuthorizationState() {
        // True when at least one favorite's package supports the feature checked by WidgetUtil;
        // the result is persisted so the switch row bound right after reads it from WidgetPrefs.
        if (containsAuthorized(favoriteItems)) {
            hasAuthorized = true;
        } else {
            hasAuthorized = false;
        }
        WidgetPrefs.setVideoBlindBoxSupported(context, hasAuthorized);
    }

    private boolean containsAuthorized(List<OtherAppItemBean> items) {
        for (OtherAppItemBean item : items) {
            // Stops at the first supporting package; an empty list yields false.
            if (WidgetUtil.isAppSupportVideoBlindBox(context, item.getPkgName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives whether favorites is non-empty; it fires on every bind of an app row as well as
     * after moves.
     */
    public interface OnFavoriteChangeListener {
        void onFavoriteChanged(boolean favoriteChanged);
    }

    /**
     * Called with true after list changes and drag drops, and with false after the user toggles
     * the switch; the adapter ignores the returned value.
     */
    public interface OnStateListener {
        boolean onStateChanged(boolean state);
    }

    /**
     * Called before taps are handled: toggles, install, authorization and the update entry.
     */
    public interface OnDismissListener {
        void dismissPopup();
    }

    // Rows: favorites, other-section header, others, hidden-section header, hidden items,
    // divider, switch, divider, update entry.
    private OtherAppHolder getEditItem(int position) {
        // With F favorites, O others and H hidden items there are F+O+H+6 rows, and the last four
        // sit at count-4 to count-1. For F=2, O=3, H=1 (12 rows): 0-1 favorites, 2 others title,
        // 3-5 others, 6 hidden header, 7 hidden item, 8 divider, 9 switch, 10 divider, 11 update.
        // With all lists empty there are 3 rows: others title, hidden header and update entry.
        VideoWidgetLog.logDebug(TAG, "getEditItem.position = " + position);
        if (position < favoriteItems.size()) {
            return new OtherAppHolder(typeFavorite, favoriteItems.get(position));
        } else if (position == favoriteItems.size()) {
            // Row F is the others section title, carried as typeEmpty with a placeholder item
            // whose cpId is -1.
            return new OtherAppHolder(typeEmpty, new OtherAppItemBean(-1, null, null, null, -1, false, false));
        } else if (position <= favoriteItems.size() + otherItems.size() && !otherItems.isEmpty()) {
            // Skipped when others is empty, so row F+1 then falls through to the hidden header
            // check below.
            return new OtherAppHolder(typeOther, otherItems.get(position - favoriteItems.size() - 1));
        } else if (position == favoriteItems.size() + otherItems.size() + 1) {
            return new OtherAppHolder(typeOtherHeader,
                    new OtherAppItemBean(-1, null, context.getString(R.string.video_window_hidden_list_title), null, -1, false, false));
        } else if (!hiddenItems.isEmpty() && position < getItemCount() - 1 - 1 - 1 - 1) {
            return new OtherAppHolder(typeOtherTitle, hiddenItems.get(position - favoriteItems.size() - otherItems.size() - 1 - 1));
        } else if (position == getItemCount() - 1 - 1 - 1 - 1) {
            return new OtherAppHolder(typeFavoriteFooter, new OtherAppItemBean(-1, null, null, null, -1, false, false));
        } else if (position == getItemCount() - 1 - 1 - 1) {
            return new OtherAppHolder(typeSwitch, new OtherAppItemBean(-1, null, null, null, -1, false, false));
        } else if (position == getItemCount() - 1 - 1) {
            return new OtherAppHolder(typeFooter, new OtherAppItemBean(-1, null, null, null, -1, false, false));
        } else if (position == getItemCount() - 1) {
            return new OtherAppHolder(typeUpdateFooter,
                    new OtherAppItemBean(-1, null, context.getString(R.string.update_version_title), null, -1, false, false));
        } else {
            return null;
        }
    }

    private int getInsertIndex(OtherAppItemBean appBean) {
        if (otherItems.isEmpty()) {
            return 0;
        }
        // binarySearch gives the item's index in the sorted appIds, or a negative value when its
        // cpId is absent.
        int indexToAdd = Arrays.binarySearch(appIds, appBean.getCpId());
        for (OtherAppItemBean itemBean : otherItems) {
            // Inserts before the first other whose appIds index is larger, which keeps others in
            // appIds order. Example: the new item is at index 2 and the others are at 0, 3 and 5,
            // so it goes to list index 1. For an item already in the list, this returns its own
            // index plus one.
            if (Arrays.binarySearch(appIds, itemBean.getCpId()) > indexToAdd) {
                return otherItems.indexOf(itemBean);
            }
        }
        // No larger entry was found, so the item goes at the end.
        return otherItems.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final AppViewHolder holder, final int position) {
        // Positions past the known rows yield null, and the holder is left as it was.
        OtherAppHolder curItem = getEditItem(position);
        if (curItem == null) {
            return;
        }
        final OtherAppItemBean item = curItem.getAppItem();
        if (item == null) {
            return;
        }
        VideoWidgetLog.logDebug(TAG, "onBindViewHolder.ItemType = " + curItem.getPosition() + " holder = " + holder.hashCode());
        // Holders are reused across row kinds and only the update entry sets a click listener on
        // contentLayout, so the listener is removed before the row kind is handled.
        if (holder.contentLayout != null) {
            holder.contentLayout.setOnClickListener(null);
            holder.contentLayout.setClickable(false);
        }
        // After a toggle, the moved item's row in its new section gets a hover-enter event 100 ms
        // later to pull accessibility focus. That section is favorites when the item was added and
        // others when it was removed. The pending flag is then cleared, so this happens once.
        if (clickedCpId == item.getCpId() && clickPending) {
            if ((curItem.getPosition() == typeFavorite && favoriteChanged) || (curItem.getPosition() == typeOther && !favoriteChanged)) {
                holder.itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }, 100);
                clickPending = false;
            }
        }
        // Only the update entry may show the dot, so every bind hides it first.
        WidgetUtil.setVisibilitySafely(holder.updateDot, View.INVISIBLE);
        switch (curItem.getPosition()) {
            case typeEmpty:
                holder.contentLayout.setVisibility(View.GONE);
                holder.versionText.setVisibility(View.GONE);
                holder.sectionTitle.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.animLayout.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.GONE);
                // The divider above the others title is hidden whenever either section is empty.
                // With showEmptyHint set, the hide is posted instead, delayed by SCROLL_DELAY_MS
                // right after a toggle, and the posted task also clears scrolling.
                if (favoriteItems.isEmpty() || otherItems.isEmpty()) {
                    if (showEmptyHint) {
                        holder.divider.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.divider.setVisibility(View.GONE);
                                scrolling = false;
                            }
                        }, scrolling ? SCROLL_DELAY_MS : 0);
                    } else {
                        holder.divider.setVisibility(View.GONE);
                    }
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
                if (!otherItems.isEmpty()) {
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                }
                // With no favorites the title is the first visible content and loses its top
                // margin; otherwise the margin saved in the holder is restored.
                if (favoriteItems.isEmpty()) {
                    ((LinearLayout.LayoutParams)holder.sectionTitle.getLayoutParams())
                        .topMargin = 0;
                } else {
                    ((LinearLayout.LayoutParams)holder.sectionTitle.getLayoutParams())
                        .topMargin = holder.titleTopMargin;
                }
                holder.sectionTitle.setText(context.getResources().getString(R.string.video_window_other_list_title));
                break;

            case typeFavorite:
            case typeOther:
            case typeOtherTitle:
                // One case serves favorites, others and hidden items; which section the item is in
                // is checked against the lists further down.
                if (favoriteListener != null) {
                    favoriteListener.onFavoriteChanged(favoriteItems.size() > 0);
                }
                VideoWidgetLog.logDebug(TAG, "item: " + item.toString() + " position = "
                        + position + " isAuthorized = " + item.isAuthorize());
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.versionText.setVisibility(View.GONE);
                holder.sectionTitle.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.GONE);
                if (appIds != null) {
                    // Name, icon and the row's spoken description are set only when the cpId is
                    // found in appIds.
                    int index = Arrays.binarySearch(appIds, item.getCpId());
                    if (index >= 0) {
                        String language = Locale.getDefault().getLanguage();
                        // All four locale constants share the language code "zh", so any Chinese
                        // locale selects favoriteNames.
                        boolean isChinese = TextUtils.equals(language, Locale.SIMPLIFIED_CHINESE.getLanguage())
                                || TextUtils.equals(language, Locale.CHINA.getLanguage())
                                || TextUtils.equals(language, Locale.CHINESE.getLanguage())
                                || TextUtils.equals(language, Locale.TRADITIONAL_CHINESE.getLanguage());
                        String[] names = isChinese ? favoriteNames : otherNames;
                        if (isChinese && favoriteNames != null) {
                            holder.appName.setText(favoriteNames[index]);
                        } else if (!isChinese && otherNames != null) {
                            holder.appName.setText(otherNames[index]);
                        }
                        if (names != null) {
                            // Favorite rows describe their place as position+1 out of the
                            // favorites count, which works because favorites start at row 0.
                            if (favoriteItems.contains(item)) {
                                AccessibilityHelper.getInstance(context)
                                        .setContentDescriptionDelegate(holder.actionIcon, context.getString(
                                                R.string.video_window_accessibility_item_list, names[index]));
                                AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.itemView,
                                        context.getString(R.string.video_window_accessibility_item_title, names[index], position + 1,
                                                favoriteItems.size()));
                            } else if (otherItems.contains(item)) {
                                AccessibilityHelper.getInstance(context)
                                        .setContentDescriptionDelegate(holder.actionIcon, context.getString(
                                                R.string.video_window_accessibility_item_add, names[index]));
                                // For an item already in others, getInsertIndex yields its own
                                // index plus one, which is its 1-based place when the list follows
                                // appIds order.
                                AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.itemView,
                                        context.getString(R.string.video_window_video_other_title, names[index],
                                                getInsertIndex(item), otherItems.size()));
                            } else {
                                // Hidden items describe their place as indexOf+1 out of the hidden
                                // count.
                                AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.itemView,
                                        context.getString(R.string.video_window_other_list_title_hint, names[index],
                                                hiddenItems.indexOf(item) + 1, hiddenItems.size()));
                            }
                        }
                        // IMAGE_RES_IDS must have at least as many entries as appIds.
                        holder.appIcon.setImageResource(ImageResources.IMAGE_RES_IDS[index]);
                    }
                }
                // Apps that are not yet authorized show the tappable authorization prompt with the
                // outline built by applyBackground.
                if (!item.isAuthorize()) {
                    holder.animLayout.setVisibility(View.VISIBLE);
                    applyBackground(holder.animLayout);
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.animLayout.setNightMode(0);
                } else {
                    holder.descText.setVisibility(View.GONE);
                    holder.animLayout.setVisibility(View.GONE);
                }
                // Favorites get a delete icon and the drag handle, others get an add icon, and
                // hidden items get the install button instead.
                if (favoriteItems.contains(item)) {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.dragHandle.setVisibility(View.VISIBLE);
                    holder.actionIcon.setVisibility(View.VISIBLE);
                    if (VersionUtil.isOsVersionAtLeast(14.0f)) {
                        holder.actionIcon.setImageResource(com.vivo.videowidgetmix.R.drawable.vigour_widget_delete_no_circle_icon);
                    } else {
                        holder.actionIcon.setImageResource(com.vivo.videowidgetmix.R.drawable.vigour_widget_delete_icon);
                    }
                    AnimUtil.startAnimation(holder.actionIcon);
                } else if (otherItems.contains(item)) {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.dragHandle.setVisibility(View.GONE);
                    holder.actionIcon.setVisibility(View.VISIBLE);
                    if (VersionUtil.isOsVersionAtLeast(14.0f)) {
                        holder.actionIcon.setImageResource(com.vivo.videowidgetmix.R.drawable.vigour_widget_add_no_circle_icon);
                    } else {
                        holder.actionIcon.setImageResource(com.vivo.videowidgetmix.R.drawable.vigour_widget_add_icon);
                    }
                    AnimUtil.startAnimation(holder.actionIcon);
                } else {
                    holder.actionIcon.setVisibility(View.GONE);
                    holder.descText.setVisibility(View.GONE);
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.dragHandle.setVisibility(View.GONE);
                    holder.animLayout.setVisibility(View.GONE);
                }
                if (VersionUtil.isOsVersionAtLeast(14.0f)) {
                    holder.dragHandle.setImageResource(com.vivo.videowidgetmix.R.drawable.vigour_widget_drag_handle_no_circle_icon);
                } else {
                    holder.dragHandle.setImageResource(com.vivo.videowidgetmix.R.drawable.vigour_widget_drag_handle_icon);
                }
                CanvasHelper.setViewNightMode(holder.dragHandle, 0);
                CanvasHelper.setViewNightMode(holder.actionIcon, 0);
                break;

            case typeOtherHeader:
                holder.contentLayout.setVisibility(View.GONE);
                holder.versionText.setVisibility(View.GONE);
                holder.animLayout.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.GONE);
                if (hiddenItems.isEmpty()) {
                    holder.divider.setVisibility(View.GONE);
                    holder.sectionTitle.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                    holder.sectionTitle.setText(context.getResources().getString(R.string.video_window_hidden_list_title));
                }
                AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.itemView,
                        context.getResources().getString(R.string.video_window_hidden_list_title));
                break;

            case typeFavoriteFooter:
            case typeFooter:
                holder.contentLayout.setVisibility(View.GONE);
                holder.sectionTitle.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.versionText.setVisibility(View.GONE);
                holder.animLayout.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.GONE);
                break;

            case typeUpdateFooter:
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.actionIcon.setVisibility(View.GONE);
                holder.appIcon.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);
                holder.appIcon.setImageDrawable(context.getDrawable(com.vivo.videowidgetmix.R.drawable.vigour_about_icon));
                CanvasHelper.setViewNightMode(holder.appIcon, 0);
                holder.appName.setText(context.getString(R.string.update_version_title));
                holder.versionText.setText(WidgetUtil.getVersionNameFromPkgName(context, context.getPackageName()));
                holder.versionText.setVisibility(View.VISIBLE);
                holder.animLayout.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.GONE);
                // The dot follows the last info passed to setUpdateInfo; the query started from
                // the click listener below can also turn it on.
                if (updateInfo != null && updateInfo.needUpdate) {
                    holder.updateDot.setVisibility(View.VISIBLE);
                }
                if (backgroundDrawable != null) {
                    holder.contentLayout.setBackground(backgroundDrawable);
                }
                // curItem is captured per bind, so the listener acts only when this bind was for
                // the update entry.
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (curItem.getPosition() != typeUpdateFooter) {
                            return;
                        }
                        if (dismissCallback != null) {
                            dismissCallback.dismissPopup();
                        }
                        // The update query runs only after the permission statement has been
                        // agreed, and ToastUtils.isRapidTap drops repeated taps.
                        if (context != null && WidgetPrefs.isPermissionStatementAgreed(context)) {
                            if (ToastUtils.isRapidTap()) {
                                return;
                            }
                            UpgrageModleHelper.getInstance().doQueryProgress(
                                    UpgradeConfigure.getConfigure(67108864),
                                    new OnUpgradeQueryListener() {
                                        @Override
                                        public void onUpgradeQueryResult(AppUpdateInfo appinfo) {
                                            if (appinfo != null && appinfo.needUpdate) {
                                                if (holder.updateDot.getVisibility() != View.VISIBLE) {
                                                    holder.updateDot.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            // The query result is passed on to the download step
                                            // whether or not an update was found.
                                            UpgrageModleHelper.getInstance().doDownloadProgress(appinfo);
                                        }
                                    }, null);
                        }
                    }
                });
                break;

            case typeSwitch:
                // Recomputed on each bind so the switch reflects the current favorites: with no
                // supporting favorite the switch is disabled and dimmed.
                refreshAuthorizationState();
                holder.contentLayout.setVisibility(View.GONE);
                holder.sectionTitle.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
                holder.versionText.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.VISIBLE);
                boolean isSupported = WidgetPrefs.isVideoBlindBoxSupported(context);
                boolean switchState = WidgetPrefs.isBoxSwitchOn(context);
                VideoWidgetLog.logDebug(TAG, "switchState = " + switchState);
                // Unsupported case: the stored switch state is still shown, but the control is
                // disabled and the hint and icon drop to 24% opacity.
                if (!isSupported) {
                    holder.switchButton.setChecked(switchState);
                    holder.hintTop.setAlpha(0.24f);
                    holder.switchIcon.setAlpha(0.24f);
                    holder.switchIcon.setAlpha(0.24f);
                    holder.switchButton.setEnabled(false);
                    String language = Locale.getDefault().getLanguage();
                    boolean isChinese = TextUtils.equals(language, Locale.SIMPLIFIED_CHINESE.getLanguage())
                            || TextUtils.equals(language, Locale.CHINA.getLanguage())
                            || TextUtils.equals(language, Locale.CHINESE.getLanguage())
                            || TextUtils.equals(language, Locale.TRADITIONAL_CHINESE.getLanguage());
                    String switchDescContent = "";
                    if (isChinese && favoriteNames != null) {
                        // Joins entries 3 and 1 of the label array for the active language, so
                        // each label array needs at least four entries.
                        switchDescContent = favoriteNames[3] + "、" + favoriteNames[1];
                    } else if (!isChinese && otherNames != null) {
                        switchDescContent = otherNames[3] + "、" + otherNames[1];
                    }
                    holder.switchDesc.setText(context.getString(R.string.video_window_close_under_title) + "\n"
                            + context.getString(R.string.video_window_close_under_content, switchDescContent));
                    AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.itemView,
                            context.getString(R.string.video_window_close_under_content_all, switchDescContent));
                } else {
                    // Supported case: the switch is enabled at full opacity and its spoken
                    // description follows the stored state.
                    holder.switchButton.setEnabled(true);
                    holder.switchButton.setChecked(switchState);
                    holder.switchIcon.setAlpha(1.0f);
                    holder.hintTop.setAlpha(1.0f);
                    holder.switchIcon.setAlpha(1.0f);
                    holder.switchDesc.setText(context.getString(R.string.video_window_close_under_content_1));
                    AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.itemView,
                            context.getString(R.string.video_window_accessibility_switch,
                                    holder.switchButton.isChecked()
                                            ? context.getString(R.string.video_window_theme_dark_on)
                                            : context.getString(R.string.video_window_theme_dark_off)));
                    AccessibilityHelper.getInstance(context).setCombinedDescription(holder.switchButton, "", switchState ?
                            context.getString(R.string.video_window_theme_dark_on) :
                            context.getString(R.string.video_window_theme_dark_off), context.getString(R.string.video_window_switch_desc_on),
                                context.getString(R.string.video_window_switch_desc_off));
                }
                break;

            default:
                break;
        }
        // Listeners are attached on every bind for all row kinds because the layout is shared;
        // they read the holder's position at tap time, since rows move after binding.
        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Taps within MIN_CLICK_INTERVAL_MS of the last accepted tap are ignored; the time
                // is stored only after a tap is accepted.
                if (elapsedRealtime - lastClickTime < MIN_CLICK_INTERVAL_MS) {
                    return;
                }
                // getAdapterPosition gives the row's current place, which can differ from the
                // bound position after earlier moves.
                int pos = holder.getAdapterPosition();
                VideoWidgetLog.logDebug(TAG, "editImgView onClick: cpId = " + item.getCpId() + " currentPosition = " + pos);
                clickPending = true;
                clickedCpId = item.getCpId();
                onItemToggled(pos, item);
                lastClickTime = SystemClock.elapsedRealtime();
                if (dismissCallback != null) {
                    dismissCallback.dismissPopup();
                }
            }
        });
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching down on the handle starts the drag at once, because long-press dragging
                // is disabled in the callback.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragHelper.startDrag(holder);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                // Returning false leaves the touch to the view, so clicks and long clicks still
                // arrive.
                return false;
            }
        });
        // Long click also starts a drag, so the long-click action set by replaceClickAction gives
        // accessibility services a way to start one.
        holder.dragHandle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dragHelper.startDrag(holder);
                return false;
            }
        });
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoWidgetLog.logDebug(TAG, "onClick: getPkgName = " + item.getPkgName());
                if (dismissCallback != null) {
                    dismissCallback.dismissPopup();
                }
                openAppStore(context, null, item.getPkgName(), null, null);
                VCodeReporter.getInstance(context).reportSettingsInstallClick(item.getCpId());
            }
        });
        holder.animLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissCallback != null) {
                    dismissCallback.dismissPopup();
                }
                Intent intent = new Intent("com.vivo.videopathway.Authorization");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(item.getPkgName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (WidgetUtil.isAppMetaDataSupport(context, item.getPkgName())) {
                    IntentUtils.startActivitySafely(context, intent);
                } else {
                    ToastUtils.showToast(context, context.getString(R.string.collapse_hint));
                }
            }
        });
        // Fires on user changes; it updates the descriptions and opacity, persists and reports the
        // new state, then tells the state listener with false.
        holder.switchButton.setOnBBKCheckedChangeListener(new VMoveBoolButton.OnUserCheckedChangeListener() {
            @Override
            public void onCheckedChanged(VMoveBoolButton compoundButton, boolean isChecked) {
                AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.itemView,
                        context.getString(R.string.video_window_accessibility_switch, holder.switchButton.isChecked()
                            ? context.getString(R.string.video_window_theme_dark_on)
                            : context.getString(R.string.video_window_theme_dark_off)));
                AccessibilityHelper.getInstance(context).setCombinedDescription(holder.switchButton, "", holder.switchButton.isChecked() ?
                                context.getString(R.string.video_window_theme_dark_on) : context.getString(R.string.video_window_theme_dark_off),
                                context.getString(R.string.video_window_switch_desc_on), context.getString(R.string.video_window_switch_desc_off));
                if (holder.switchButton.isChecked()) {
                    holder.hintTop.setAlpha(1.0f);
                    holder.switchIcon.setAlpha(1.0f);
                    holder.switchButton.setEnabled(true);
                } else {
                    // Turning the switch off dims it again only when no favorite supports the
                    // feature; the enabled state is left unchanged.
                    if (!WidgetPrefs.isVideoBlindBoxSupported(context)) {
                        holder.hintTop.setAlpha(0.24f);
                        holder.switchIcon.setAlpha(0.24f);
                    }
                }
                WidgetPrefs.setBoxSwitchState(context, isChecked);
                VCodeReporter.getInstance(context).reportSettingsInstallSwitch(isChecked);
                if (stateListener != null) {
                    stateListener.onStateChanged(false);
                }
            }
        });
        // With accessibility on, the switch row at count-3 is rebound so its descriptions match,
        // and the new state is announced.
        holder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean accessibilityEnabled = AccessibilityHelper.getInstance(context).isAccessibilityEnabled();
                if (accessibilityEnabled) {
                    notifyItemChanged(getItemCount() - 1 - 1 - 1);
                    boolean checked = holder.switchButton.isChecked();
                    holder.switchButton.announceForAccessibility(checked ? context.getString(R.string.video_window_accessibility_enable)
                                : context.getString(R.string.video_window_accessibility_unenable));
                }
            }
        });
        // The others title row is skipped by accessibility; every other row kind is marked
        // important.
        if (curItem.getPosition() == typeEmpty) {
            holder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            holder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.animLayout,
            context.getString(R.string.video_window_authority_desc, holder.descText.getText()));
        AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.actionButton, context.getString(R.string.install));
        AccessibilityHelper.getInstance(context).replaceClickAction(holder.dragHandle,
                context.getString(R.string.video_window_text_drag),
                context.getString(R.string.video_window_accessibility_click),
                context.getString(R.string.video_window_accessibility_longclick));
        AccessibilityHelper.getInstance(context).setContentDescriptionDelegate(holder.appName, null);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every row; viewType is always the default 0 from getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_widget_list_item, parent, false);
        AppViewHolder holder = new AppViewHolder(context, view);
        VideoWidgetLog.logDebug(TAG, "onCreateViewHolder: holder = " + holder.hashCode());
        return holder;
    }

    public void setUpdateInfo(AppUpdateInfo appInfo) {
        updateInfo = appInfo;
        // The last row is the update entry, so only it is rebound to show or hide the dot.
        notifyItemChanged(this.getItemCount() - 1);
    }

    public void setDismissCallback(OnDismissListener dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void notifyStateChanged(boolean isRefresh) {
        if (stateListener != null) {
            stateListener.onStateChanged(true);
        }
    }

    public void setFavoriteListener(OnFavoriteChangeListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setStateListener(OnStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void onItemToggled(int position, OtherAppItemBean item) {
        // An item moves to favorites only if it is in others and favorites has fewer than four.
        // Otherwise a favorite moves back to others, and an other tapped while favorites is full
        // stays where it is, though the refresh calls after this block still run.
        if (!otherItems.contains(item) || favoriteItems.size() >= 4) {
            if (favoriteItems.contains(item)) {
                item.setSort(-1);
                // The insert index is taken while the item is still a favorite; getInsertIndex
                // reads only others, so the order does not change the result.
                int itemAddToIndex = getInsertIndex(item);
                favoriteItems.remove(item);
                otherItems.add(itemAddToIndex, item);
                // The new row follows the remaining favorites and the title row. Example: three
                // favorites, item at row 1, insert index 2; favorites drop to two, so the item
                // moves to 2 + 2 + 1 = 5.
                this.notifyItemMoved(position, favoriteItems.size() + itemAddToIndex + 1);
                this.notifyItemChanged(position);
                this.notifyItemChanged(favoriteItems.size() + itemAddToIndex + 1);
                // Row F is the others title, whose divider and margin depend on the section sizes.
                this.notifyItemChanged(favoriteItems.size());
                VideoWidgetLog.logDebug(TAG, "==itemRemoved== position = " + position
                        + ", favorite = " + favoriteItems + ", other = " + otherItems + ", itemAddToIndex = " + itemAddToIndex);
                if (favoriteListener != null && favoriteItems.size() == 0) {
                    favoriteListener.onFavoriteChanged(false);
                }
                favoriteChanged = false;
            }
        } else {
            // The sort value becomes the item's index at the end of favorites; items leaving
            // favorites get -1.
            item.setSort(favoriteItems.size());
            otherItems.remove(item);
            favoriteItems.add(item);
            // Example: two favorites and the tapped other at row 4; favorites grow to three, the
            // item moves to row 2 and the title shifts to row 3.
            this.notifyItemMoved(position, favoriteItems.size() - 1);
            this.notifyItemChanged(position);
            this.notifyItemChanged(favoriteItems.size() - 1);
            this.notifyItemChanged(favoriteItems.size());
            VideoWidgetLog.logDebug(TAG, "==itemAdded== position = " + position
                    + ", favorite = " + favoriteItems + ", other = " + otherItems);
            if (favoriteListener != null && favoriteItems.size() > 0) {
                favoriteListener.onFavoriteChanged(true);
            }
            favoriteChanged = true;
        }
        // The switch row depends on which favorites support the feature, so it is rebound after
        // every toggle.
        notifyItemChanged(getItemCount() - 1 - 1 - 1);
        if (stateListener != null) {
            stateListener.onStateChanged(true);
        }
        // scrolling makes the title row's delayed divider hide wait for the move. The range
        // rebinds favorites, title and others so that spoken positions are recomputed.
        scrolling = true;
        notifyItemRangeChanged(0, favoriteItems.size() + otherItems.size() + 1);
    }

    public void restoreHiddenItem(OtherAppItemBean item) {
        // The old row is computed before removal: the hidden index plus the favorites, the others
        // and the two title rows.
        int position = hiddenItems.indexOf(item) + favoriteItems.size() + otherItems.size() + 1 + 1;
        hiddenItems.remove(item);
        int newItemIndex;
        // A restored item joins favorites while there are fewer than four; otherwise it is
        // appended to the end of others rather than placed by getInsertIndex.
        if (favoriteItems.size() < 4) {
            item.setSort(favoriteItems.size());
            favoriteItems.add(item);
            newItemIndex = favoriteItems.size();
        } else {
            item.setSort(-1);
            otherItems.add(item);
            // newItemIndex is one past the target row. Example: four favorites, two others,
            // restoring hidden index 1 from row 9; others grow to three, newItemIndex is 8 and the
            // item moves to row 7.
            newItemIndex = favoriteItems.size() + 1 + otherItems.size();
        }
        this.notifyItemMoved(position, newItemIndex - 1);
        this.notifyItemChanged(position);
        this.notifyItemChanged(newItemIndex - 1);
        this.notifyItemChanged(favoriteItems.size());
        // Rebinds the hidden section header, which hides itself when no hidden items remain.
        this.notifyItemChanged(favoriteItems.size() + otherItems.size() + 1);
        if (favoriteListener != null && favoriteItems.size() > 0) {
            favoriteListener.onFavoriteChanged(true);
        }
        notifyItemChanged(getItemCount() - 1 - 1 - 1);
        if (stateListener != null) {
            stateListener.onStateChanged(true);
        }
    }

    public void hideItem(OtherAppItemBean item) {
        item.setSort(-1);
        int position;
        if (favoriteItems.contains(item)) {
            position = favoriteItems.indexOf(item);
            favoriteItems.remove(item);
        } else {
            // Others start one row after the favorites, past the title row; the index is taken
            // before removal.
            position = favoriteItems.size() + otherItems.indexOf(item) + 1;
            otherItems.remove(item);
        }
        hiddenItems.add(item);
        // The hidden item goes last, at F+O+H+1 after the change. Example: two favorites, three
        // others, no hidden items; hiding the first other moves row 3 to 2 + 1 + 2 + 1 + 1 - 1 =
        // 6.
        int newItemIndex = favoriteItems.size() + 1 + otherItems.size() + 1 + hiddenItems.size() - 1;
        this.notifyItemMoved(position, newItemIndex);
        this.notifyItemChanged(position);
        this.notifyItemChanged(newItemIndex);
        // Rebinds the others title and the hidden header, whose visibility depends on the new
        // sizes.
        this.notifyItemChanged(favoriteItems.size());
        this.notifyItemChanged(favoriteItems.size() + otherItems.size() + 1);
        if (favoriteListener != null) {
            favoriteListener.onFavoriteChanged(favoriteItems.size() > 0);
        }
        notifyItemChanged(getItemCount() - 1 - 1 - 1);
        if (stateListener != null) {
            stateListener.onStateChanged(true);
        }
    }

    @Override
    public int getItemCount() {
        // With all lists empty, only the others title, the hidden header and the update entry rows
        // exist.
        if (favoriteItems.isEmpty() && otherItems.isEmpty() && hiddenItems.isEmpty()) {
            return 3;
        } else {
            // Six fixed rows: others title, hidden header, divider, switch, divider and update
            // entry.
            return favoriteItems.size() + otherItems.size() + hiddenItems.size() + 1 + 1 + 1 + 1 + 1 + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The same type for every row, so holders are shared across row kinds.
        return super.getItemViewType(position);
    }

    /**
     * The live lists are returned, not copies; callers that change them must notify the adapter
     * themselves.
     */
    public List<OtherAppItemBean> getFavoriteItems() {
        return favoriteItems;
    }

    public List<OtherAppItemBean> getOtherItems() {
        return otherItems;
    }

    public List<OtherAppItemBean> getHiddenItems() {
        return hiddenItems;
    }

    public ItemTouchHelper getItemTouchHelper() {
        return dragHelper;
    }

    /**
     * Opens the store page for pkgName through a market scheme URI that carries the package as its
     * id.
     */
    public void openAppStore(Context context, String cpName, String pkgName, String hybridUrl, String hsDeeplink) {
        Intent intent = new Intent();
        Uri uri = new Uri.Builder()
                .scheme("market")
                .authority("details")
                .appendQueryParameter("id", pkgName)
                .build();
        // The intent is pinned to one store package. FLAG_ACTIVITY_NEW_TASK below is needed
        // because context need not be an activity.
        intent.setPackage("com.bbk.appstore");
        intent.setData(uri);
        HashMap<String, String> extraMap = new HashMap<>();
        extraMap.put("is_auto_down", "false");
        extraMap.put("th_name", "com.vivo.videowidgetmix");
        extraMap.put("th_version", Integer.toString(2010));
        // The HashMap is passed as a Serializable extra named "param".
        intent.putExtra("param", extraMap);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentUtils.startActivitySafely(context, intent);
    }

    /**
     * Keeps the given lists by reference and reads the fillet level used for authorization
     * backgrounds. The lists are swapped and refreshed together on the UI thread, posted to the
     * main looper when called from another thread.
     */
    public void setItems(List<OtherAppItemBean> favoriteItems, List<OtherAppItemBean> otherItems, List<OtherAppItemBean> hiddenItems) {
        // Read on the calling thread; the lists themselves are swapped only on the main thread.
        filletLevel = themeIconManager.getSystemFilletLevel();
        Runnable apply = () -> {
            this.favoriteItems = favoriteItems;
            this.otherItems = otherItems;
            this.hiddenItems = hiddenItems;
            notifyDataSetChanged();
        };
        // On the main thread the change applies before setItems returns; from other threads it is
        // posted and applied later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            (new Handler(Looper.getMainLooper())).post(apply);
        }
    }
}

/*
 * Runs a settings screen with a looping pager of five feature pages and a reorderable list of
 * other apps, split into favorites, other installed apps and apps that are not installed. onCreate
 * builds the views. It then calls initData, which may query for an app update, starts the
 * app-status load that reports back through onDataUpdated, and parks the pager at a large middle
 * index so it can wrap in both directions. Widget-manager and adapter callbacks change items in
 * place and post refreshes to the list's queue. onPause writes the favorite order and the
 * pendingAdd flag back to the widget manager.
 */
package com.vivo.videowidgetmix.activity;

import app.common.AccessibilityHelper;
import app.common.DensityUtil;
import app.common.DensityUtils;
import app.common.FontSizeUtils;
import app.common.IntentUtils;
import app.common.PrivacyDialogUtil;
import app.common.TypefaceUtil;
import app.common.VCodeReporter;
import app.common.VersionUtil;
import app.common.VideoWidgetLog;
import app.common.WidgetPrefs;
import app.common.WidgetUtil;
import app.mystery.OtherAppStore;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.VivoPagerSnapHelper;
import androidx.viewpager2.widget.ViewPager2;

import com.torviria.widget.pageindicator.VPageIndicator;
import com.torviria.widget.tipspopupwindow.TipsContent;
import com.torviria.widget.tipspopupwindow.TipsPopupWindow;
import com.torviria.widget.toolbar.VToolbar;
import com.vivo.upgradelibrary.UpgrageModleHelper;
import com.vivo.upgradelibrary.common.interfaces.OnUpgradeQueryListener;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.VideoWidgetModel;
import com.vivo.videowidgetmix.adapter.FeaturesViewPagerAdapter;
import com.vivo.videowidgetmix.adapter.WidgetAppEditAdapter;
import com.vivo.videowidgetmix.data.OtherAppItemBean;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves as the store data listener, the widget model callback and both adapter
 * listeners, so every callback below reports to this activity. The widget listener registered in
 * onCreate is unregistered in onDestroy.
 */
public class VideoWidgetManageActivity extends FragmentActivity
        implements OtherAppStore.DataListener,
                VideoWidgetModel.VideoWidgetCallback,
                WidgetAppEditAdapter.OnDismissListener,
                WidgetAppEditAdapter.OnStateListener {
    /**
     * Created lazily by initData or onResume, with onDataUpdated as its listener. onDestroy
     * cancels its task.
     */
    private OtherAppStore queryHelper;
    private WidgetAppEditAdapter editAdapter;
    private ViewPager2 pager;
    private VPageIndicator pageIndicator;
    private RecyclerView recyclerView;
    private VToolbar toolbar;
    private TextView emptyText;
    private TextView titleText;
    private TextView tipView;
    /**
     * Null until showPopTip first builds a popup, and it is never reset afterwards. The tip can
     * therefore be built at most once per activity instance.
     */
    private PopupWindow popupWindow;
    private boolean skipResume;
    private boolean isChinese;
    /**
     * Starts at 4, but initViews sets it to 5 before initData uses it. Raw pager positions are
     * reduced modulo this value.
     */
    private int pageCount = 4;
    private int orientationType;
    /**
     * True only when the box switch is on and the adapter reported isShow false. onPause passes it
     * to the widget manager.
     */
    private boolean pendingAdd;
    private FeaturesViewPagerAdapter featureAdapter;

    /**
     * Portrait uses title margin 48 and every other orientation uses 55. It is called after
     * creation and on each configuration change.
     */
    private void updateTitleMargin() {
        if (toolbar != null) {
            int marginDimen = VideoWidgetManageActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 48 : 55;
            toolbar.setTitleMarginDimen(marginDimen);
        }
    }

    /**
     * A null view is ignored. After a 100 ms delay the view gets a one-space pane title, is sent
     * accessibility event type 128 and then requests focus.
     */
    public static void requestFocus(final View view) {
        if (view == null) {
            return;
        }
        view.postDelayed(() -> {
            view.setAccessibilityPaneTitle(" ");
            view.sendAccessibilityEvent(128);
            view.requestFocus();
        }, 100L);
    }

    /**
     * Reads the requested page from the current intent, defaulting to 0. It jumps only for 0 to
     * pageCount-1: with 5 pages an extra of 2 jumps, while 5 or -1 is ignored. The jump is posted
     * to the pager's queue.
     */
    private void chooseViewPage() {
        Intent intent = getIntent();
        if (intent != null) {
            int pageWhich = IntentUtils.getIntentExtra(intent, "setting_viewpage_position_extra", 0);
            VideoWidgetLog.d("VideoWidgetManageActivity", "chooseViewPage: position = " + pageWhich + " mPageCount " + pageCount);
            if (pager != null) {
                if (pageWhich < pageCount && pageWhich >= 0) {
                    pager.post(() -> jumpToPage(pageWhich));
                }
            }

        }
    }

    /**
     * ViewPager2 holds its pages in an inner RecyclerView at child 0, and the snap helper is
     * attached to that. Nothing happens if child 0 is some other kind of view.
     */
    private void attachSnapHelper() {
        View child = pager.getChildAt(0);
        if (child instanceof RecyclerView recyclerView) {
            new VivoPagerSnapHelper().attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Must run after initViews, because it dereferences toolbar, emptyText, titleText,
     * pageIndicator and pager. The update query only runs once the permission statement has been
     * agreed.
     */
    private void initData() {
        SharedPreferences preferences = getSharedPreferences("update_version", Context.MODE_PRIVATE);
        if (WidgetPrefs.isPermissionStatementAgreed(this)) {
            UpgrageModleHelper.getInstance().doQueryProgress(null, new OnUpgradeQueryListener() {
                @Override
                public void onUpgradeQueryResult(AppUpdateInfo appUpdateInfo) {
                    // Runs before the needUpdate check, so the adapter receives the result even
                    // when no update is needed.
                    editAdapter.setUpdateInfo(appUpdateInfo);
                    VideoWidgetLog.d("VideoWidgetManageActivity", "onUpgradeQueryResult ：" + appUpdateInfo.toString());
                    if (!appUpdateInfo.needUpdate) {
                        return;
                    }
                    // -1 means no prompt was ever recorded, and in that case the download step
                    // always runs.
                    long time = preferences.getLong("update_tip_time", -1L);
                    String versionName = preferences.getString("update_tip_version", null);
                    if (time != -1L) {
                        // The prompt is skipped only when one was recorded on the same calendar
                        // day and the stored version differs from the installed version name.
                        if (LocalDate.now().equals(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate())) {
                            if (!TextUtils.equals(versionName, WidgetUtil.getVersionNameFromPkgName(VideoWidgetManageActivity.this, VideoWidgetManageActivity.this.getPackageName()))) {
                                return;
                            }
                        }
                    }
                    // After the download step, stores the current time and the offered version
                    // name so the same-day check above can compare against them.
                    UpgrageModleHelper.getInstance().doDownloadProgress(appUpdateInfo);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("update_tip_time", System.currentTimeMillis());
                    editor.putString("update_tip_version", appUpdateInfo.vername);
                    editor.apply();
                }
            }, null);
        }

        toolbar.setTitle(getString(R.string.title_manage_settings, getString(R.string.page_name)));
        if (queryHelper == null) {
            queryHelper = new OtherAppStore(this.getApplicationContext());
            queryHelper.setListener(this::onDataUpdated);
        }
        // Results arrive through onDataUpdated. Until then the empty text shows the loading
        // message set below.
        queryHelper.loadOtherAppStatus();
        String emptyInfo = getString(R.string.getting_other_apps_info);
        emptyText.setText(emptyInfo);
        String videoBlindBoxDesc = this.getString(R.string.video_blind_box_title, getString(R.string.page_name));
        titleText.setText(videoBlindBoxDesc);

        pageIndicator.setCount(pageCount);
        featureAdapter = new FeaturesViewPagerAdapter(this, pageCount);
        pager.setAdapter(featureAdapter);
        // Keeps up to pageCount pages on each side of the current one, which covers all five
        // feature pages.
        pager.setOffscreenPageLimit(pageCount);
        ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            // Becomes true when the user starts a drag and false on idle or after a selection is
            // reported. Programmatic page changes therefore do not trigger the swipe report.
            boolean scrolling = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    scrolling = false;
                }
                pageIndicator.manualGetChangeListener().b(state != ViewPager2.SCROLL_STATE_IDLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll, including setCurrentItem jumps, closes a showing tip, and that also
                // stores the tip as seen.
                dismissPopup();
                // Raw positions sit near Integer.MAX_VALUE / 2, so they are reduced to
                // 0..pageCount-1 before they reach the indicator.
                position = position % pageCount;
                pageIndicator.manualGetChangeListener().a(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // With pageCount 5, raw position 1073741820 gives page 0 and 1073741822 gives page
                // 2.
                int pagePosition = (position % pageCount) + 0;
                // Rebinds every feature page on each selection.
                featureAdapter.notifyDataSetChanged();
                pageIndicator.setSelection(pagePosition);

                pageIndicator.manualGetChangeListener().onPageSelected(pagePosition);

                String subTitle = "";
                String desc = "";
                // Cases 0 to 4 cover the five pages. Any other value leaves the title and
                // description empty.
                switch (pagePosition) {
                    case 0 -> {
                        subTitle = getString(R.string.blind_box_usage_guide);
                        desc = getString(R.string.blind_box_usage_guide_desc);
                    }
                    case 1 -> {
                        subTitle = getString(R.string.blind_box_permission_explain);
                        desc = getString(R.string.blind_box_permission_explain_desc, getString(R.string.page_name));
                    }
                    case 2 -> {
                        subTitle = getString(R.string.blind_box_more_music_app);
                        desc = getString(R.string.blind_box_more_music_app_desc, getString(R.string.page_name));
                    }
                    case 3 -> {
                        subTitle = getString(R.string.blind_box_select_music_app_title);
                        desc = getString(R.string.blind_box_select_music_app_desc, getString(R.string.page_name));
                    }
                    case 4 -> {
                        subTitle = getString(R.string.blind_box_my_music_app_sort);
                        desc = getString(R.string.blind_box_my_music_app_sort_desc);
                    }
                    default -> {
                    }
                }
                // The swipe is reported once per drag, and the flag is cleared so later selections
                // without a new drag are not counted.
                if (scrolling) {
                    VCodeReporter.getInstance(VideoWidgetManageActivity.this).reportSettingsIntroductionMove();
                    scrolling = false;
                }
                // Copied into new locals because the Runnable needs effectively final values, and
                // subTitle and desc are reassigned above.
                String title = subTitle;
                String subDesc = desc;
                int currentPage = pagePosition + 1;
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView recyclerView = (RecyclerView) pager.getChildAt(0);
                        if (recyclerView == null) {
                            return;
                        }
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter == null) {
                            return;
                        }
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager == null) {
                            return;
                        }
                        // Uses the raw position, not pagePosition, because the inner
                        // RecyclerView's items are indexed by raw pager position. If that page has
                        // no view yet, nothing is focused or announced.
                        View view = layoutManager.findViewByPosition(position);
                        if (view != null) {
                            requestFocus(view);
                            // Example: pagePosition 2 reads as page 3 of 5, together with that
                            // page's title and description.
                            AccessibilityHelper.getInstance(getApplicationContext()).setDescriptionWithoutAction(view,
                                    getString(R.string.feature_view_page_desc, title, subDesc, currentPage, pageCount));
                        }
                    }

                });
            }

        };

        // start in the middle so the pager can loop in both directions
        int curve = Integer.MAX_VALUE / 2;
        // With pageCount 5: curve is 1073741823 and curve % 5 is 3, so start is 1073741820. That
        // is a multiple of 5 and maps to page 0.
        int start = curve - curve % pageCount;
        pager.setCurrentItem(start, false);
        // The callback is registered after the jump, so the jump itself is not reported. It is
        // then invoked by hand to set the indicator and accessibility text for the starting page.
        pager.registerOnPageChangeCallback(pageChangeCallback);
        pageChangeCallback.onPageSelected(pager.getCurrentItem());
        attachSnapHelper();
        announceTitles();
    }

    private void initViews() {
        orientationType = FontSizeUtils.getFontSizeLevel(this);
        recyclerView = findViewById(R.id.app_list_widget);
        toolbar = findViewById(R.id.toolbar);
        toolbar.showInCenter(false);
        toolbar.setHeadingLevel(1, false);
        titleText = findViewById(R.id.title_text);
        tipView = findViewById(R.id.info_tips);
        emptyText = findViewById(R.id.empty_text);
        TypefaceUtil.applyTypeface(emptyText, 75);
        emptyText.setTextColor(getColor(R.color.setting_title_color));
        TypefaceUtil.applyTypeface(tipView, 65);
        // Must be set before initData, which sizes the indicator, the adapter, the offscreen limit
        // and the start index from it.
        pageCount = 5;
        pager = findViewById(R.id.features_view_pager2);
        pageIndicator = findViewById(R.id.indicator);

        //设置RecylerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        editAdapter = new WidgetAppEditAdapter(getApplicationContext());
        recyclerView.setAdapter(editAdapter);

        // Touch gestures on the list rows are handled by the adapter's ItemTouchHelper.
        editAdapter.getItemTouchHelper().attachToRecyclerView(recyclerView);

        editAdapter.setDismissCallback(this);
        editAdapter.setStateListener(this);
        PrivacyDialogUtil.showPrivacyDialog(this, false, null, null);

        editAdapter.setFavoriteListener(new WidgetAppEditAdapter.OnFavoriteChangeListener() {
            @Override
            public void onFavoriteChanged(boolean isEmpty) {
                // The cast requires the list's parent to be a LinearLayout. An empty favorites
                // list shows the tip text and uses the selected top margin.
                LinearLayout.LayoutParams recyclerViewLayoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
                if (isEmpty) {
                    tipView.setVisibility(View.VISIBLE);
                    recyclerViewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.selected_recy_margin_top);
                } else {
                    tipView.setVisibility(View.GONE);
                    recyclerViewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.unselect_margin_top);
                }
            }
        });
    }

    /**
     * Maps a page index onto the same base used at startup. With pageCount 5, item 3 becomes
     * 1073741820 + 3 = 1073741823. Both moves are unanimated.
     */
    private void jumpToPage(int item) {
        int cur = pager.getCurrentItem();
        int curve = Integer.MAX_VALUE / 2;
        int next = curve - curve % pageCount + item;
        pager.setCurrentItem(cur, false);
        pager.setCurrentItem(next, false);
    }

    /**
     * Called from a post in onRestoreInstanceState. It moves unanimated to the base index and then
     * back to the item the pager reported.
     */
    private void restorePageIndex() {
        int cur = pager.getCurrentItem();
        int curve = Integer.MAX_VALUE / 2;
        int start = curve - curve % pageCount;
        pager.setCurrentItem(start, false);
        pager.setCurrentItem(cur, false);
    }

    /**
     * Gives the title a fixed spoken description and gives the list an accessibility class name
     * taken from resources.
     */
    private void announceTitles() {
        //设置标题说盲盒。无障碍
        String videoBlindBoxDesc = this.getString(R.string.video_blind_box_title, getString(R.string.page_name));
        AccessibilityHelper.getInstance(this).setDescriptionWithoutAction(titleText, videoBlindBoxDesc);
        AccessibilityHelper.getInstance(this).setClassNameDelegate(recyclerView, getString(R.string.rv_class_name));
    }

    /**
     * Returns early if a popup already exists in this activity or the shown flag is stored. OS
     * version 14 and above use the tips popup widget with its own close view; older versions
     * inflate a layout with a close icon.
     */
    private void showPopTip(View view, int firstApp, boolean skipBox) {
        VideoWidgetLog.d("VideoWidgetManageActivity", "showPop");
        if (popupWindow != null || WidgetPrefs.isBubblesTipsShown(getApplicationContext())) {
            return;
        }
        if (VersionUtil.isOsVersionAtLeast(14.0F)) {
            TipsPopupWindow originPopupWindow = new TipsPopupWindow(VideoWidgetManageActivity.this, DensityUtil.dpToPx(236.0F));
            popupWindow = originPopupWindow;
            originPopupWindow.setArrowGravity(Gravity.TOP | Gravity.LEFT);
            TipsContent popupContent = originPopupWindow.setText(getString(R.string.pop_tip_title));
            popupContent.showClose();
            View tagCloseIcon = popupContent.getCloseView();
            tagCloseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopup();
                }
            });
        } else {
            View popupView = getLayoutInflater().inflate(R.layout.vw_pop_tip, null);
            ImageView closeIcon = popupView.findViewById(R.id.tip_close_icon);
            AccessibilityHelper.getInstance(this).setContentDescriptionDelegate(closeIcon, getString(R.string.close_icon_desc));
            TextView popupContent = popupView.findViewById(R.id.tip_content);
            popupContent.setText(getString(R.string.pop_tip_title));
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopup();
                }
            });
        }
        // The popup is neither focusable nor closed by outside touches. It stays until its close
        // control, back, or a pager scroll dismisses it.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        // The offset is firstApp rows of pop_tip_line_height, plus one extra dimen when skipBox is
        // false. For example, with three unselected apps onDataUpdated passes 4 and false, giving
        // four line heights plus that dimen.
        int offsetY = firstApp * getResources().getDimensionPixelSize(R.dimen.pop_tip_line_height);
        if (!skipBox) {
            offsetY += getResources().getDimensionPixelSize(R.dimen.pop_icon_no_box_max_tip_pixel);
        }
        popupWindow.showAsDropDown(view, getResources().getDimensionPixelSize(R.dimen.pop_icon_max_tip_pixel), offsetY, Gravity.START);
    }

    @Override
    public void onAction(String pkgName) {
        // Only hidden items are searched. The loop stops at the first package match even if that
        // package is not installed, and the restore is posted to the list's queue.
        for (OtherAppItemBean item : editAdapter.getHiddenItems()) {
            if (TextUtils.equals(pkgName, item.getPkgName())) {
                if (WidgetUtil.isPackageInstalled(this, item.getPkgName())) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            editAdapter.restoreHiddenItem(item);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Density is applied right after the base context is attached and before onCreate inflates
        // any views.
        DensityUtils.applyDefaultDensity(this);
    }

    @Override
    public boolean onStateChanged(boolean isShow) {
        // Returns true only when the box switch preference is on and isShow is false. The value is
        // also kept for onPause.
        boolean switchState = WidgetPrefs.isBoxSwitchOn(this);
        VideoWidgetLog.d("VideoWidgetManageActivity", "isShow = " + isShow + " switchState = " + switchState);
        pendingAdd = switchState && !isShow;
        return pendingAdd;
    }

    @Override
    public void onStateChanged(String pkgName, boolean authorized, boolean usable) {
        // Searches favorites and then other items. Only the first item with a matching package is
        // updated in place, followed by a posted full refresh. Hidden items and unknown packages
        // are ignored.
        List<OtherAppItemBean> items = new ArrayList<>();
        items.addAll(editAdapter.getFavoriteItems());
        items.addAll(editAdapter.getOtherItems());
        for (OtherAppItemBean item : items) {
            if (TextUtils.equals(item.getPkgName(), pkgName)) {
                item.setAuthorize(authorized);
                item.setLogin(usable);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        editAdapter.notifyDataSetChanged();
                    }
                });

                break;
            }
        }
    }

    @Override
    public void dismissPopup() {
        if (popupWindow != null) {
            // Only a popup that is actually showing stores the shown flag, so closing it marks the
            // tip as seen for later launches.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                WidgetPrefs.setBubblesTipsShown(getApplicationContext());
            }
        }
    }

    @Override
    public void onDataUpdated(List<OtherAppItemBean> allOtherAppItemBeanList) throws RemoteException {
        List<OtherAppItemBean> selectSortItemList = new ArrayList<>();
        List<OtherAppItemBean> noSelectItemList = new ArrayList<>();
        List<OtherAppItemBean> noInstallItemList = new ArrayList<>();
        VideoWidgetLog.d("VideoWidgetManageActivity", "onQueryAllOtherAppItemBeanList = " + allOtherAppItemBeanList.toString());
        // Uninstalled items are reset to sort -1 with both flags false. Installed items with a
        // sort other than -1 become favorites, and the rest are unselected.
        for (OtherAppItemBean item : allOtherAppItemBeanList) {
            if (!WidgetUtil.isPackageInstalled(this, item.getPkgName())) {
                item.setSort(-1);
                item.setAuthorize(false);
                item.setLogin(false);
                noInstallItemList.add(item);
                continue;
            }
            if (item.getSort() != -1) {
                selectSortItemList.add(item);
            } else {
                noSelectItemList.add(item);
            }
        }

        // Sorts favorites by stored sort in ascending order, for example 2, 0, 1 becomes 0, 1, 2.
        selectSortItemList.sort(new Comparator<OtherAppItemBean>() {
            @Override
            public int compare(OtherAppItemBean o1, OtherAppItemBean o2) {
                return Integer.valueOf(o1.getSort()).compareTo(Integer.valueOf(o2.getSort()));
            }
        });

        VideoWidgetLog.d("VideoWidgetManageActivity", "onQuery: allOtherAppList.size = " + allOtherAppItemBeanList.size()
                + "\tselectSortItemList.size = " + selectSortItemList.size()
                + "noSelectItemList.size = " + noSelectItemList.size()
                + "noInstallItemList.size = " + noInstallItemList.size());

        editAdapter.setItems(selectSortItemList, noSelectItemList, noInstallItemList);
        // Posted to the list's queue after setItems. The tip is offered only when there are no
        // favorites.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (selectSortItemList.size() == 0) {
                    showPopTip(titleText, noSelectItemList.size() + 1, false);
                }
            }
        });
    }

    @Override
    public void onDataRefresh(String pkgName) {
        VideoWidgetLog.d("VideoWidgetManageActivity", "appDataCleared: " + pkgName);
        List<OtherAppItemBean> items = new ArrayList<>();
        items.addAll(editAdapter.getFavoriteItems());
        items.addAll(editAdapter.getOtherItems());
        // Only the first item with a matching package is handled. Its flags are cleared; if the
        // package is still installed the adapter is notified and refreshed, and otherwise the item
        // is hidden.
        for (OtherAppItemBean item : items) {
            if (!TextUtils.equals(item.getPkgName(), pkgName)) {
                continue;
            }
            item.setAuthorize(false);
            item.setLogin(false);
            if (WidgetUtil.isPackageInstalled(this, pkgName)) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        editAdapter.notifyStateChanged(true);
                        editAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        editAdapter.hideItem(item);
                    }
                });
            }

            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes a showing tip, and only a later press finishes the activity.
        if (popupWindow != null && popupWindow.isShowing()) {
            dismissPopup();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTitleMargin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_widget_manage);
        setTitle(",");

        String language = Locale.getDefault().getLanguage();
        isChinese = TextUtils.equals(language, Locale.SIMPLIFIED_CHINESE.getLanguage())
                || TextUtils.equals(language, Locale.CHINA.getLanguage())
                || TextUtils.equals(language, Locale.CHINESE.getLanguage())
                || TextUtils.equals(language, Locale.TRADITIONAL_CHINESE.getLanguage());
        // Registered before the views exist, and unregistered in onDestroy.
        VideoWidgetModel.getInstance(getApplicationContext()).getWidgetManager().registerWidgetListener(this);

        initViews();
        initData();
        // initData has already started the query, so the first onResume skips a second query.
        skipResume = true;
        updateTitleMargin();
        // A fresh start reads the page extra. After recreation, onRestoreInstanceState re-applies
        // the saved position instead.
        if (savedInstanceState == null) {
            chooseViewPage();
        }
        // Sets the label and icon this task shows among recent tasks.
        Bitmap taskIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_task_icon_black);
        setTaskDescription(new ActivityManager.TaskDescription(getResources().getString(R.string.page_name), taskIconBitmap));
    }

    @Override
    protected void onDestroy() {
        VideoWidgetModel.getInstance(getApplicationContext()).getWidgetManager().unregisterWidgetListener();
        if (queryHelper != null) {
            queryHelper.cancelTask();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        VideoWidgetLog.d("VideoWidgetManageActivity", "onNewIntent:");
        super.onNewIntent(intent);
        // setIntent makes chooseViewPage read the new intent's extra instead of the launch
        // intent's.
        setIntent(intent);
        chooseViewPage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        List<Integer> cpIdList = new ArrayList<>();
        // Each favorite's sort becomes its current index in the list, and its cpId is collected in
        // the same order. Favorites A, B, C get 0, 1, 2.
        for (OtherAppItemBean item : editAdapter.getFavoriteItems()) {
            item.setSort(editAdapter.getFavoriteItems().indexOf(item));
            cpIdList.add(item.getCpId());
        }
        if (WidgetPrefs.isVideoBlindBoxSupported(this) && WidgetPrefs.isBoxSwitchOn(this)) {
            // 10000 is appended after the favorites only when the box feature is supported and its
            // switch is on.
            cpIdList.add(10000);
        }
        // pendingAdd is the value last set by onStateChanged(boolean).
        VideoWidgetModel.getInstance(getApplicationContext()).getWidgetManager().updateSortItemList(cpIdList, pendingAdd);
        VCodeReporter.getInstance(this).reportSettingsSwitchState(WidgetPrefs.isBoxSwitchOn(this));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restore is posted to the pager's queue, so it runs after the current restore work.
        if (pager != null && pageCount != 0) {
            pager.post(() -> restorePageIndex());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate is skipped. Every later resume reloads app status,
        // creating the store if it is still null.
        if (skipResume) {
            skipResume = false;
            return;
        }
        if (queryHelper == null) {
            queryHelper = new OtherAppStore(this.getApplicationContext());
            queryHelper.setListener(this::onDataUpdated);

        }
        queryHelper.loadOtherAppStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports an exposure event each time the activity becomes visible.
        VCodeReporter.getInstance(this).reportSettingsExposure();
    }

}

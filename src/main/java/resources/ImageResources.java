package resources;

import com.vivo.videowidgetmix.R;

/**
 * The images of the partner video apps and the widget's placeholders. Each array runs parallel to
 * the id list named beside it (res/values/engine_arrays.xml), which describes the same apps.
 */
public final class ImageResources {
    /** Partner app ids, sorted ascending, with their packages at the same index. */
    public static final int[] CP_IDS = {10001, 10002, 10003, 10004};
    public static final String[] CP_PACKAGES = {"com.tencent.qqlive", "com.qiyi.video", "com.youku.phone",
            "com.android.VideoPlayer"};

    /** Icons by R.array.cpids (10000 is the blind box). */
    public static final int[] CP_DRAWABLE_IDS = {R.drawable.icon_mystery, R.drawable.icon_qqlive,
            R.drawable.icon_qiyi, R.drawable.icon_youku, R.drawable.icon_videoplayer};

    /** Icons by R.array.video_window_appid. */
    public static final int[] IMAGE_RES_IDS = {R.drawable.icon_qqlive, R.drawable.icon_qiyi,
            R.drawable.icon_youku, R.drawable.icon_videoplayer};

    /** The placeholder cards of an empty widget and their item types. */
    public static final int[] IMAGES = {R.drawable.empty_card_recent_play, R.drawable.empty_card_being_watch,
            R.drawable.empty_card_collect};
    public static final int[] ITEM_TYPES = {1, 2, 3};
    public static final int[] DEFAULT_PAGES = IMAGES;
    public static final int[] DEFAULT_ITEM_TYPES = ITEM_TYPES;

    /** The five pages of the settings screen's introduction, in page order. */
    public static final int[] landscapeImages = {R.drawable.settings_hand_off_land, R.drawable.settings_recent_play_land,
            R.drawable.settings_being_watch_land, R.drawable.settings_collect_land, R.drawable.settings_box_land};
    public static final int[] portraitImages = {R.drawable.settings_hand_off_port, R.drawable.settings_recent_play_port,
            R.drawable.settings_being_watch_port, R.drawable.settings_collect_port, R.drawable.settings_box_port};

    private ImageResources() {
    }
}

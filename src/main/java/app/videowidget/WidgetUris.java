/*
 * Holds content URIs for one provider authority, whose path segments show, detail, sort and
 * mystery are the same as the table names in VideoDbHelper.
 */
package app.videowidget;

import android.net.Uri;

public final class WidgetUris {

    // 轮播卡片查询的uri
    public static final Uri SHOW_URI = Uri.parse("content://com.vivo.videowidgetmix.provider/show");

    // 视频详情查询的uri
    public static final Uri DETAIL_URI = Uri.parse("content://com.vivo.videowidgetmix.provider/detail");

    // 视频排序查询的uri
    public static final Uri SORT_URI = Uri.parse("content://com.vivo.videowidgetmix.provider/sort");

    // 在看个性化查询的uri
    public static final Uri MYSTERY_URI = Uri.parse("content://com.vivo.videowidgetmix.provider/mystery");

    /**
     * Authority alone, with no table path.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.vivo.videowidgetmix.provider");

}

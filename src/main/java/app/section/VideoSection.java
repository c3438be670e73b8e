/*
 * Enumerates six video section constants; each carries only its name and ordinal.
 */
package app.section;

public enum VideoSection {
    HOME_PAGE,
    /**
     * 视频接续页
     */
    HAND_OFF,
    /**
     * 最近播放
     */
    RECENT_PLAY,
    /**
     * 正在观看
     */
    BEING_WATCH,
    /**
     * 视频收藏
     */
    COLLECT,
    MYSTERY
}

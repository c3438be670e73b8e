package com.vivo.vcode;

import android.util.Log;

import com.vivo.vcode.bean.SingleEvent;

/**
 * Stand-in for the tracker SDK's entry point (the maker's usage tracker, whose server can't be
 * had): each event is logged under the tag "Tracker" with its module, id and params. Events sent
 * before TrackerConfig.init are dropped, as the SDK does.
 */
public final class Tracker {
    private Tracker() {
    }

    public static boolean onSingleEvent(SingleEvent event) {
        if (!TrackerConfig.isInitialized() || event == null) {
            Log.w("Tracker", "event dropped: tracker not initialised");
            return false;
        }
        Log.i("Tracker", "module=" + event.getModuleId() + " id=" + event.getEventId()
                + " start=" + event.getStartTime() + " duration=" + event.getDuration()
                + " params=" + event.getParams());
        return true;
    }
}

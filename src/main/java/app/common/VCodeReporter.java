/*
 * Sends widget and settings-screen analytics events through Tracker.onSingleEvent, each under
 * group A663 with its own event id and a string map of parameters. Every report method first
 * checks WidgetPrefs.isPermissionStatementAgreed on the calling thread and drops the event if it
 * is false; otherwise it builds and sends the event on BackgroundExecutor. Five reports are
 * limited to one per calendar day: they store the send time in a DailyReport SharedPreferences
 * file and skip while DateUtils.isToday holds for it. clearCardRecords and the exposure-counter
 * reset remove stored values so later calls report again. Callers normally share the instance from
 * getInstance.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.OtherAppItemBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VCodeReporter {
    /**
     * Used for SharedPreferences and resources; getInstance passes the application context, while
     * direct construction keeps whatever context it is given.
     */
    private Context context;
    /**
     * Created lazily by getInstance and returned to all later callers.
     */
    private static VCodeReporter instance;
    public final String countKey;

    public VCodeReporter(@NonNull Context context) {
        countKey = "count";
        this.context = context;
    }

    /**
     * Builds the shared reporter on first call from the application context, so it does not keep
     * an Activity or other short-lived context alive; later calls return the same object and
     * ignore their argument.
     */
    public static VCodeReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (VCodeReporter.class) {
                instance = new VCodeReporter(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Deletes the per-card first-exposure timestamps that reportCardFirstExposure writes for this
     * card id, so each state of that card can be reported again the same day. The key prefixes
     * here must match the ones built there; a prefix missing from this list would not be cleared.
     */
    public void clearCardRecords(final int cardId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.vivo.videowidgetmix.DailyReport",
                Context.MODE_PRIVATE).edit();
        editor.remove("card_empty_" + cardId);
        editor.remove("card_authorization_" + cardId);
        editor.remove("card_login_" + cardId);
        editor.remove("card_hand_off_" + cardId);
        editor.remove("card_recent_play_" + cardId);
        editor.remove("card_bing_watch_" + cardId);
        editor.remove("card_collection_" + cardId);
        editor.remove("card_mystery_close_" + cardId);
        editor.remove("card_mystery_empty_" + cardId);
        editor.remove("card_mystery_tencent_" + cardId);
        editor.remove("card_mystery_qiyi_" + cardId);
        editor.remove("card_mystery_youku_" + cardId);
        editor.remove("card_mystery_ivideo_" + cardId);
        editor.remove("card_teen_" + cardId);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // later reads in this process already see the removals.
        editor.apply();
    }

    /**
     * Sends a click event (A663|10003) with card id, style and cp_id on every call, with no daily
     * limit. Style comes from code, and for cpId 10000 also from subCode: cpId 10000, code 2,
     * subCode 10003 gives "7_3", while cpId 10002 with code 2 gives "2". An unmatched code still
     * sends the event, with an empty style.
     */
    public void reportCardClick(final int id, final int code, final int cpId, final int subCode) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        // The permission check above runs on the caller's thread. Building and sending happen
        // later on the background executor, which is why every captured parameter is final.
        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(id));

                String style = "";
                // cpId 10000 is the mystery-message card
                if (cpId == 10000) {
                    switch (code) {
                        case -200:
                            style = "6";
                            break;
                        case -150:
                            style = "5";
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Codes 1 to 4 share this branch, so only subCode picks the style; any
                            // other subCode leaves style empty.
                            switch (subCode) {
                                case 10001:
                                    style = "7_1";
                                    break;
                                case 10002:
                                    style = "7_2";
                                    break;
                                case 10003:
                                    style = "7_3";
                                    break;
                                case 10004:
                                    style = "7_4";
                                    break;
                            }
                            break;
                    }
                } else {
                    // Cases are not in numeric order: 2 maps to "2" and 1 maps to "3".
                    // reportCardFirstExposure uses the same mapping.
                    switch (code) {
                        case -100:
                            style = "0_1";
                            break;
                        case -99:
                            style = "0_2";
                            break;
                        case -50:
                            style = "8";
                            break;
                        case 16:
                            style = "0_0";
                            break;
                        case 0:
                            style = "1";
                            break;
                        case 2:
                            style = "2";
                            break;
                        case 1:
                            style = "3";
                            break;
                        case 3:
                            style = "4";
                            break;
                    }
                }

                map.put("style", style);
                map.put("cp_id", String.valueOf(cpId));
                SingleEvent e =
                        new SingleEvent("A663", "A663|10003", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardClick submit");
            }
        });
    }

    /**
     * Sends the card count event (A663|10005) at most once per day for each cpId. The stamp key
     * vcode_card_count_<cpId> is written only after the event is sent.
     */
    public void reportCardCount(final int count, final int cpId) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".DailyReport",
                        Context.MODE_PRIVATE);
                long lastTime = sp.getLong("vcode_card_count_" + cpId, -1);
                // A value of -1 means no stamp was ever stored; a stamp from an earlier day lets
                // the event go out again.
                if (lastTime != -1 && DateUtils.isToday(lastTime)) {
                    VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardCount Today has been submitted");
                    return;
                }

                Map<String, String> map = new HashMap<>();
                map.put("count", String.valueOf(count));
                map.put("cp_id", String.valueOf(cpId));
                SingleEvent e = new SingleEvent("A663", "A663|10005", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                sp.edit().putLong("vcode_card_count_" + cpId, System.currentTimeMillis()).apply();
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardCount submit");
            }
        });
    }

    /**
     * Counts every exposure of a card. Once per day, across all cards together, it also sends the
     * totals for each configured cp as A663|10012 and then clears the counters, so the next report
     * covers the exposures since this one.
     */
    public void reportCardExposureTimes(final int cardId) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.vivo.videowidgetmix.DailyReport",
                        Context.MODE_PRIVATE);
                Map<String, String> map = new HashMap<>();
                String keyTotal = "card_exposure_times_" + cardId;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                long timesTotal = sharedPreferences.getLong(keyTotal, 0);
                // The counter is increased and saved before the daily check, so exposures after
                // today's report still build up for the next report. Prefix ++ stores the new
                // count; a stored 4 becomes 5.
                editor.putLong(keyTotal, ++timesTotal).apply();

                // A single stamp, card_exposure, gates the report for all card ids together, not
                // for each one.
                long lastTime = sharedPreferences.getLong("card_exposure", -1);
                if (lastTime != -1 && DateUtils.isToday(lastTime)) {
                    VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardExposureTimes Today has been submitted");
                    return;
                }
                // The stamp is saved before the event is built, so from here on today counts as
                // reported even if building the string below fails.
                editor.putLong("card_exposure", System.currentTimeMillis()).apply();

                // Format: cpId:times#cpId:times...
                String result = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    // The cp ids come from the card_add_cp integer array resource, and their order
                    // there sets the order of entries in cp_pv.
                    List<Integer> cpConfig = Arrays.stream(context.getResources().getIntArray(R.array.card_add_cp))
                            .boxed().collect(Collectors.toList());

                    for (int i = 0; i < cpConfig.size(); i++) {
                        sb.append(cpConfig.get(i));
                        sb.append(":");
                        // A cp with no stored counter shows -1. For example, ids 10001 and 10002
                        // with a count of 3 and no entry give "10001:3#10002:-1".
                        sb.append(sharedPreferences.getLong("card_exposure_times_" + cpConfig.get(i), -1));
                        sb.append("#");
                    }
                    // Drops the trailing separator. With an empty array, lastIndexOf returns -1
                    // and deleteCharAt throws; the catch logs this and result stays null.
                    sb.deleteCharAt(sb.lastIndexOf("#"));

                    result = sb.toString();
                    VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardExposureTimes result  = " + result);
                } catch (Exception e) {
                    VideoWidgetLog.logError("videoWidgetMix.VCodeHelper", "onVCodeCardExposureTimes exception = " + e.getMessage());
                }
                // When the try block failed, result is still null, and the event is sent with that
                // value.
                map.put("cp_pv", result);

                SingleEvent e = new SingleEvent("A663", "A663|10012", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardExposureTimes submit");

                // After sending, resets the counters for cp ids 10000 to 10004, so the next count
                // starts from zero. Counters stored under any other id are not removed here.
                SharedPreferences.Editor spEditor = context.getSharedPreferences("com.vivo.videowidgetmix.DailyReport",
                        Context.MODE_PRIVATE).edit();
                spEditor.remove("card_exposure_times_10001");
                spEditor.remove("card_exposure_times_10002");
                spEditor.remove("card_exposure_times_10003");
                spEditor.remove("card_exposure_times_10004");
                spEditor.remove("card_exposure_times_10000");
                spEditor.apply();
            }
        });
    }

    /**
     * Sends a first-exposure event (A663|10001) at most once per day for each card id and display
     * state. The state sets both the style (same mapping as reportCardClick) and the stamp key: id
     * 7 with code -99 uses key card_login_7 and style "0_2". clearCardRecords deletes these keys.
     */
    public void reportCardFirstExposure(final int id, final int code, final int cpId, final int subCode) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences("com.vivo.videowidgetmix.DailyReport",
                        Context.MODE_PRIVATE);
                Map<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(id));
                String key = "";
                String style = "";
                // cpId 10000 is the mystery-message card
                if (cpId == 10000) {
                    switch (code) {
                        case -200:
                            key = "card_mystery_empty_" + id;
                            style = "6";
                            break;
                        case -150:
                            key = "card_mystery_close_" + id;
                            style = "5";
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Codes 1 to 4 are handled alike; only subCode picks the key and
                            // style.
                            switch (subCode) {
                                case 10001:
                                    key = "card_mystery_tencent_" + id;
                                    style = "7_1";
                                    break;
                                case 10002:
                                    key = "card_mystery_qiyi_" + id;
                                    style = "7_2";
                                    break;
                                case 10003:
                                    key = "card_mystery_youku_" + id;
                                    style = "7_3";
                                    break;
                                case 10004:
                                    key = "card_mystery_ivideo_" + id;
                                    style = "7_4";
                                    break;
                            }
                            break;
                    }
                } else {
                    switch (code) {
                        case 16:
                            key = "card_empty_" + id;
                            style = "0_0";
                            break;
                        case -100:
                            key = "card_authorization_" + id;
                            style = "0_1";
                            break;
                        case -99:
                            key = "card_login_" + id;
                            style = "0_2";
                            break;
                        case -50:
                            key = "card_teen_" + id;
                            style = "8";
                            break;
                        case 0:
                            key = "card_hand_off_" + id;
                            style = "1";
                            break;
                        case 2:
                            key = "card_bing_watch_" + id;
                            style = "2";
                            break;
                        case 1:
                            key = "card_recent_play_" + id;
                            style = "3";
                            break;
                        case 3:
                            key = "card_collection_" + id;
                            style = "4";
                            break;
                    }
                }

                // An unmatched code or subCode leaves both key and style empty, so the method
                // stops here and nothing is stored or sent.
                if (TextUtils.isEmpty(style)) {
                    VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "Card style not recognized");
                    return;
                }

                long lastTime = sp.getLong(key, -1);
                if (lastTime != -1 && DateUtils.isToday(lastTime)) {
                    VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardFirstExposure Today has been submitted");
                    return;
                }

                // The stamp is saved before sending, so any later exposure of the same card state
                // today returns at the check above.
                sp.edit().putLong(key, System.currentTimeMillis()).apply();

                map.put("style", style);
                map.put("cp_id", String.valueOf(cpId));
                SingleEvent e = new SingleEvent("A663", "A663|10001", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardFirstExposure submit");
            }
        });
    }

    /**
     * Sends a slide event (A663|10004) with the caller's value on every call, with no daily limit.
     */
    public void reportCardMove(final String slide) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("slide", slide);
                SingleEvent e = new SingleEvent("A663", "A663|10004", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCardMove submit");
            }
        });
    }

    /**
     * Sends an interface timing event (A663|10009). The duration goes out exactly as the caller's
     * string, without parsing.
     */
    public void reportCpInterfaceTime(final int cpId, final String interfaceName, final String duration) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("cp_id", String.valueOf(cpId));
                map.put("interface", interfaceName);
                map.put("duration", duration);
                SingleEvent e = new SingleEvent("A663", "A663|10009", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeCpInterfaceTime: cpId = " + cpId
                        + " interfaceName = " + interfaceName + " time = " + duration);
            }
        });
    }

    /**
     * Sends A663|10010 on every call, with sw_ck set to "1" when isOpen is true and "0" otherwise.
     */
    public void reportSettingsInstallSwitch(final boolean isOpen) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("sw_ck", isOpen ? "1" : "0");
                SingleEvent e = new SingleEvent("A663", "A663|10010", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsInstallClick submit");
            }
        });
    }

    /**
     * Sends the switch state (A663|10011) at most once per day under the single key
     * vcode_settings_switch_state, so a change of state later the same day is not reported.
     */
    public void reportSettingsSwitchState(final boolean isOpen) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences("com.vivo.videowidgetmix.DailyReport",
                        Context.MODE_PRIVATE);
                long lastTime = sp.getLong("vcode_settings_switch_state", -1);
                if (lastTime != -1 && DateUtils.isToday(lastTime)) {
                    VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsBoxSwitchState Today has been submitted");
                    return;
                }

                Map<String, String> map = new HashMap<>();
                map.put("sw_st", isOpen ? "1" : "0");
                SingleEvent e = new SingleEvent("A663", "A663|10011", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                sp.edit().putLong("vcode_settings_switch_state", System.currentTimeMillis()).apply();
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsBoxSwitchState submit");
            }
        });
    }

    /**
     * Once per day, splits the cp list into added and not-added ids and sends each group as a
     * #-joined string in A663|10002. Items (cpId 10001, sort 0), (10002, -1) and (10003, 2) give
     * add "10001#10003" and not_add "10002". A group with no items is sent as an empty string.
     */
    public void reportSettingsCpList(final List<OtherAppItemBean> cpList) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".DailyReport",
                        Context.MODE_PRIVATE);
                long lastTime = sp.getLong("vcode_settings_cplist", -1);
                if (lastTime != -1 && DateUtils.isToday(lastTime)) {
                    VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsCpListChange Today has been submitted");
                    return;
                }

                String addCp = "";
                String notAddCp = "";
                // cpList is read here, on the background thread, not at the time of the call.
                for (OtherAppItemBean itemBean : cpList) {
                    // sort -1 means the cp has not been added
                    if (itemBean.getSort() != -1) {
                        // The first id is added without a separator; each later id gets a leading
                        // #.
                        if (TextUtils.isEmpty(addCp)) {
                            addCp += itemBean.getCpId();
                        } else {
                            addCp += "#" + itemBean.getCpId();
                        }
                    } else {
                        if (TextUtils.isEmpty(notAddCp)) {
                            notAddCp += itemBean.getCpId();
                        } else {
                            notAddCp += "#" + itemBean.getCpId();
                        }
                    }
                }

                Map<String, String> map = new HashMap<>();
                map.put("add", addCp);
                map.put("not_add", notAddCp);
                SingleEvent e = new SingleEvent("A663", "A663|10002", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                // The daily stamp is saved only after the event has been sent.
                sp.edit().putLong("vcode_settings_cplist", System.currentTimeMillis()).apply();
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsCpListChange submit");
            }
        });
    }

    /**
     * Sends a settings exposure event (A663|10006) with exposure "1" on every call.
     */
    public void reportSettingsExposure() {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("exposure", "1");
                SingleEvent e = new SingleEvent("A663", "A663|10006", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsExposure submit");
            }
        });
    }

    /**
     * Sends an install click event (A663|10007) with the cp id on every call.
     */
    public void reportSettingsInstallClick(final int cpId) {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("cp_id", String.valueOf(cpId));
                SingleEvent e = new SingleEvent("A663", "A663|10007", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsInstallClick submit");
            }
        });
    }

    /**
     * Sends an introduction slide event (A663|10008) with slide "1" on every call.
     */
    public void reportSettingsIntroductionMove() {
        if (!WidgetPrefs.isPermissionStatementAgreed(context)) {
            return;
        }

        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("slide", "1");
                SingleEvent e = new SingleEvent("A663", "A663|10008", System.currentTimeMillis(), 0, map);
                Tracker.onSingleEvent(e);
                VideoWidgetLog.logDebug("videoWidgetMix.VCodeHelper", "onVCodeSettingsIntroductionCardMove submit");
            }
        });
    }
}

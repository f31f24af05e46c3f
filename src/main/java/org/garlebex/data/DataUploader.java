/*
 * Records game start and stop, user registration, payment and ad events, and posts each one as a
 * JSON body with device identifiers to an upload endpoint on a background thread. init must run
 * first: it binds the host activity and a private SharedPreferences store, replays any event left
 * stored by the previous run, and then fills the shared DataInfo with fresh identifiers.
 * dataUpload updates DataInfo's play timing, persists the event and hands the values to send.
 * send's worker thread wipes the store once a non-empty reply arrives. All state is static and
 * shared across calls and threads.
 */
package org.garlebex.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.garlebex.util.DeviceUtils;
import org.garlebex.util.IOUtils;
import org.garlebex.util.NetUtils;

public class DataUploader {
    public static int EVT_GAME_START = 1;
    public static int EVT_GAME_STOP = 2;
    public static int EVT_USER_REG = 3;
    public static int EVT_PAY_ACT = 4;
    public static int EVT_AD_ACT = 5;

    public static int AD_TYPE_SPLASH = 0;
    public static int AD_TYPE_BANNER = 1;
    public static int AD_TYPE_BANNER_EXPRESS = 2;
    public static int AD_TYPE_BANNER_NATIVE = 3;
    public static int AD_TYPE_INTERSTITIAL = 4;
    public static int AD_TYPE_INTERSTITIAL_EXPRESS = 5;
    public static int AD_TYPE_INTERSTITIAL_NATIVE = 6;
    public static int AD_TYPE_REWARDED_VIDEO = 7;
    public static int AD_TYPE_SCREEN_VIDEO = 8;

    public static int AD_EVT_SHOW = 0;
    public static int AD_EVT_CLICK = 1;
    public static int AD_EVT_PLAYED = 2;
    public static int AD_EVT_CLOSED = -1;
    public static int AD_EVT_LOAD_FAIL = -2;

    private static final String SP_NAME = "DataUploader";
    private static final String LOG_TAG = SP_NAME;

    /**
     * The default endpoint can be replaced by setting the garlebex.upload.url system property
     * before this class loads.
     */
    private static String DATA_UPLOAD_URL = System.getProperty("garlebex.upload.url", "https://stats.example/data/v2/android/upload");
    /**
     * These keys serve both as SharedPreferences keys and as JSON field names, except in the
     * device block, which uses "mac" and "ip" for the MAC and IP values.
     */
    private static final String DU_APP_ID = "appId";
    private static final String DU_OAID = "oaid";
    private static final String DU_IMEI = "imei";
    private static final String DU_ANDROID_ID = "androidId";
    private static final String DU_MAC_ADDR = "macAddr";
    private static final String DU_UA = "ua";
    private static final String DU_IP_ADDR = "ipAddr";
    private static final String DU_EVENT = "event";
    private static final String DU_DURATION = "duration";

    /**
     * Set only by init, together with sSharedPref and sDataInfo. A null host makes every
     * dataUpload return early, which also keeps those two from being used before they exist.
     */
    private static Activity sHost = null;
    private static SharedPreferences sSharedPref = null;
    private static DataInfo sDataInfo = null;

    /**
     * No extra payload, and the call takes the normal path rather than the recovery path.
     */
    public static void dataUpload(int event) {
        Log.d(LOG_TAG, "DataUploader -> calling dataUpload(int)");
        dataUpload(event, null, false);
    }

    public static void dataUpload(int event, JSONObject extobj) {
        Log.d(LOG_TAG, "DataUploader -> calling dataUpload(int,JSONObject)");
        dataUpload(event, extobj, false);
    }

    /**
     * With isRecovery false, the event is recorded into sDataInfo, start and stop update the play
     * timing, and the state is saved before it is sent. With isRecovery true, the values already
     * loaded are sent without touching or saving any state.
     */
    public static void dataUpload(int event, JSONObject extobj, boolean isRecovery) {
        Log.d(LOG_TAG, "DataUploader -> calling dataUpload(int,JSONObject,boolean)");
        if (sHost == null) {
            Log.w(LOG_TAG, "DataUploader -> dataUpload(int,JSONObject,boolean): sHost is null.");
            return;
        }

        // Only a STOP on the normal path changes this value, so every other event and every replay
        // is sent with a duration of 0.
        int duration = 0;

        // A repeat of the last start or stop (START after START, STOP after STOP) wipes the store
        // and returns without sending anything. Only START and STOP set lastAppState, and init
        // sets it to -1, so other events never match here.
        if (sDataInfo.lastAppState == event) {
            sDataInfo.clear();
            return;
        }

        if (!isRecovery) {
            sDataInfo.event = event;
            if (event == EVT_GAME_START) {
                sDataInfo.timePlayStart = System.currentTimeMillis();
                sDataInfo.duration = 0;
                sDataInfo.lastAppState = event;
            } else if (event == EVT_GAME_STOP) {
                sDataInfo.timePlayStop = System.currentTimeMillis();
                // Milliseconds since the last start, or since init if no start came. For example,
                // a start at 1,000 and a stop at 61,500 give 60,500, which send reduces to 60
                // seconds. A gap over Integer.MAX_VALUE makes parseInt throw
                // NumberFormatException.
                sDataInfo.duration = Integer.parseInt(String.valueOf(sDataInfo.timePlayStop - sDataInfo.timePlayStart));
                sDataInfo.lastAppState = event;
                duration = sDataInfo.duration;
            }
            // The event is stored before sending, so if the process dies before a reply, the next
            // init finds it and replays it.
            sDataInfo.save();
        }

        send(event, extobj, sDataInfo.appId, duration, sDataInfo.oaid, sDataInfo.imei, sDataInfo.androidId, sDataInfo.macAddr, sDataInfo.ua, sDataInfo.ipAddr);
    }

    public static void dataUpload(int event, boolean isRecovery) {
        Log.d(LOG_TAG, "DataUploader -> calling dataUpload(int,boolean)");
        dataUpload(event, null, isRecovery);
    }

    /**
     * Must run before any dataUpload, on a thread that can build a WebView, because DataInfo.init
     * reads the user agent through one. The replay carries the identifiers loaded from the
     * previous run. clear() then wipes the store as soon as the replay's thread starts, without
     * waiting for its reply.
     */
    public static void init(Activity host, String appid, String oaid) {
        Log.d(LOG_TAG, "DataUploader -> calling init(Activity,String,String)");
        sHost = host;
        sSharedPref = sHost.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sDataInfo = new DataInfo();
        sDataInfo.load();
        Log.d(LOG_TAG, "DataUploader -> init: last sDataInfo.event=" + sDataInfo.event);
        // After load, lastAppState is still 0, so a stored event of 1 or more always passes the
        // repeat check in dataUpload.
        if (sDataInfo.event > 0) {
            dataUpload(sDataInfo.event, true);
            sDataInfo.clear();
        }
        // Runs after the replay so the replay still sends the old run's values. It resets event to
        // 0 and lastAppState to -1, and restarts the play clock.
        sDataInfo.init(appid, oaid);
    }

    /**
     * Calls whose appid is empty or "A" are dropped. Each accepted call starts its own thread, so
     * several uploads may be in flight and finish in any order. duration arrives in milliseconds
     * and is sent in whole seconds, truncated.
     */
    public static void send(int event, JSONObject extobj, String appid, int duration, String oaid, String imei, String androidid, String mac, String ua, String ip) {
        if (IOUtils.isEmpty(appid) || appid.equals("A")) {
            Log.w(LOG_TAG, "DataUploader -> calling send(), invalid appid");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> reqHeaders = new HashMap<>();
                    reqHeaders.put("Content-Type", "application/json;charset=UTF-8");
                    JSONObject reqJson = new JSONObject();
                    reqJson.put(DU_APP_ID, appid);
                    reqJson.put(DU_EVENT, event);
                    reqJson.put(DU_DURATION, duration / 1000);
                    JSONObject deviceJson = new JSONObject();
                    deviceJson.put(DU_OAID, oaid);
                    deviceJson.put(DU_IMEI, imei);
                    deviceJson.put(DU_ANDROID_ID, androidid);
                    deviceJson.put("mac", mac);
                    deviceJson.put(DU_UA, ua);
                    deviceJson.put("ip", ip);
                    reqJson.put("userDeviceInfo", deviceJson);
                    // extobj goes under "billing" only for payment events and under "adInfo" only
                    // for ad events. For any other event it is ignored even if given.
                    if (event == EVT_PAY_ACT) {
                        reqJson.put("billing", extobj);
                    } else if (event == EVT_AD_ACT) {
                        reqJson.put("adInfo", extobj);
                    }
                    Log.d(LOG_TAG, "DataUploader -> dataUpload req: " + reqJson.toString());

                    String response = NetUtils.post(DATA_UPLOAD_URL, reqHeaders, reqJson.toString());
                    Log.d(LOG_TAG, "DataUploader -> dataUpload resp: " + response);
                    // Any non-empty reply counts as delivered and wipes the stored event, so init
                    // will not replay it, unless a newer event has been stored since. An exception
                    // or an empty reply leaves it stored.
                    if (!IOUtils.isEmpty(response) && sSharedPref.getInt(DU_EVENT, 0) == event) {
                        sDataInfo.clear();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "DataUploader -> dataUpload error: ", e);
                }
            }
        }).start();
    }

    /**
     * In-memory copy of the upload state, written to sSharedPref by save() and read back by
     * load(). timePlayStart, timePlayStop and lastAppState are never stored, so they start fresh
     * on each launch.
     */
    private static class DataInfo {
        private String appId;
        private String oaid;
        private int event;
        private int duration;
        private String imei;
        private String androidId;
        private String macAddr;
        private String ua;
        private String ipAddr;

        private long timePlayStart;
        private long timePlayStop;

        private int lastAppState;

        /**
         * Removes every key in the store synchronously through commit(). The fields of this object
         * keep their values.
         */
        public void clear() {
            Log.d(LOG_TAG, "DataInfo -> calling clear()");
            DataUploader.sSharedPref.edit().clear().commit();
        }

        public void init(String appid, String oaid) {
            Log.d(LOG_TAG, "DataInfo -> calling init()");
            this.appId = appid;
            this.oaid = oaid;
            this.event = 0;
            this.duration = 0;
            this.imei = DeviceUtils.getImei(sHost);
            this.androidId = DeviceUtils.getAndroidId(sHost);
            this.macAddr = DeviceUtils.getMacAddr(sHost);
            this.ua = DeviceUtils.getUaInfo(sHost);
            this.ipAddr = DeviceUtils.getIpAddr(sHost);
            this.timePlayStart = System.currentTimeMillis();
            this.timePlayStop = 0;
            this.lastAppState = -1;
        }

        /**
         * Missing keys load as "" or 0, and an event of 0 tells init there is nothing to replay.
         */
        public void load() {
            Log.d(LOG_TAG, "DataInfo -> calling load()");
            this.appId = DataUploader.sSharedPref.getString(DU_APP_ID, "");
            this.oaid = DataUploader.sSharedPref.getString(DU_OAID, "");
            this.event = DataUploader.sSharedPref.getInt(DU_EVENT, 0);
            this.duration = DataUploader.sSharedPref.getInt(DU_DURATION, 0);
            this.imei = DataUploader.sSharedPref.getString(DU_IMEI, "");
            this.androidId = DataUploader.sSharedPref.getString(DU_ANDROID_ID, "");
            this.macAddr = DataUploader.sSharedPref.getString(DU_MAC_ADDR, "");
            this.ua = DataUploader.sSharedPref.getString(DU_UA, "");
            this.ipAddr = DataUploader.sSharedPref.getString(DU_IP_ADDR, "");
        }

        public void save() {
            Log.d(LOG_TAG, "DataInfo -> calling save()");
            SharedPreferences.Editor editor = DataUploader.sSharedPref.edit();
            editor.putString(DU_APP_ID, this.appId);
            editor.putInt(DU_EVENT, this.event);
            editor.putInt(DU_DURATION, this.duration);
            editor.putString(DU_OAID, this.oaid);
            editor.putString(DU_IMEI, this.imei);
            editor.putString(DU_ANDROID_ID, this.androidId);
            editor.putString(DU_MAC_ADDR, this.macAddr);
            editor.putString(DU_UA, this.ua);
            editor.putString(DU_IP_ADDR, this.ipAddr);
            editor.commit();
            Log.i(LOG_TAG, "DataInfo -> sp saved");
        }
    }
}

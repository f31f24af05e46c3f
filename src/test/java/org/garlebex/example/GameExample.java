/*
 * Runs a short play session against a running stats server. After init it sends start,
 * registration, payment, ad and stop events one at a time and prints whether each was delivered.
 * Delivery is judged only by the library's SharedPreferences record being emptied, so each report
 * waits for that before the next event is sent.
 */
package org.garlebex.example;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.garlebex.data.DataUploader;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a game's part against the stats server at garlebex.upload.url, with Robolectric for Android.
 * Not part of `mvn -B test`: the README's "Run" section starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * The library's own preferences file, watched to see whether each event is still stored.
     */
    private SharedPreferences record;

    @Test
    public void play() throws Exception {
        // Sends the library's log output to the console alongside the delivered or still-stored
        // lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The appId comes from the garlebex.appid property and defaults to demo-game; the oaid is
        // left empty.
        DataUploader.init(activity, System.getProperty("garlebex.appid", "demo-game"), "");
        record = activity.getSharedPreferences("DataUploader", Context.MODE_PRIVATE);

        report("game start", () -> DataUploader.dataUpload(DataUploader.EVT_GAME_START));
        report("user registration", () -> DataUploader.dataUpload(DataUploader.EVT_USER_REG));
        JSONObject billing = new JSONObject().put("orderId", "order-1001").put("amount", 600);
        report("payment", () -> DataUploader.dataUpload(DataUploader.EVT_PAY_ACT, billing));
        JSONObject adInfo = new JSONObject().put("adType", DataUploader.AD_TYPE_REWARDED_VIDEO)
                .put("adEvent", DataUploader.AD_EVT_PLAYED);
        report("ad event", () -> DataUploader.dataUpload(DataUploader.EVT_AD_ACT, adInfo));
        // Two seconds of play, so the stop event should carry a duration of about 2.
        Thread.sleep(2000);
        report("game stop", () -> DataUploader.dataUpload(DataUploader.EVT_GAME_STOP));
    }

    /** Sends one event and waits, at most 3 s, for the library to wipe its stored record. */
    private void report(String name, Runnable event) throws InterruptedException {
        event.run();
        for (int i = 0; i < 30 && !record.getAll().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Delivered means the record was emptied within the wait; otherwise the event stays stored
        // for a later init to replay.
        System.out.println("GameExample: " + name + (record.getAll().isEmpty() ? " delivered" : " still stored"));
    }
}

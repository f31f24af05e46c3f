/*
 * Drives DataUploader end to end against an in-process HTTP server. Each test calls init,
 * dataUpload or send, then reads the JSON bodies the server queued and checks the library's
 * SharedPreferences record. The status and reply set through answer decide whether the library
 * wipes or keeps its stored event, and a later init shows what was kept by replaying it. Bodies
 * arrive asynchronously, so every check of a sent body goes through next, which waits up to 5 s,
 * and a check of a wipe polls with awaitWiped.
 */
package org.garlebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A loopback HttpServer stands for the stats server; DATA_UPLOAD_URL is pointed at it. */
@RunWith(RobolectricTestRunner.class)
public class DataUploaderTest {
    /**
     * Static so one server, bound once, serves every test in the class.
     */
    private static HttpServer server;
    /**
     * Request bodies in arrival order, filled by the server thread and drained by next.
     */
    private static final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's handler thread reads what answer writes on the test thread.
     */
    private static volatile int replyStatus;
    private static volatile String reply;

    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Keeps the first server if this runs again, since the upload URL is fixed once set.
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port; the chosen one is read back from getAddress
        // below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/v2/android/upload", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which is how an empty reply is served.
            exchange.sendResponseHeaders(replyStatus, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Read once, when DataUploader is first loaded.
        System.setProperty("garlebex.upload.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/data/v2/android/upload");
    }

    @Before
    public void setUp() {
        // Bodies left over from an earlier test would otherwise be taken by next.
        bodies.clear();
        // The default is a success status with a non-empty reply, the case in which the library
        // wipes its stored event.
        answer(200, "{\"ok\":1}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The library reports this value as androidId in userDeviceInfo.
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "aid-1");
    }

    private static void answer(int status, String body) {
        replyStatus = status;
        reply = body;
    }

    private static JSONObject next() throws Exception {
        String body = bodies.poll(5, TimeUnit.SECONDS);
        assertNotNull("no upload reached the server", body);
        return new JSONObject(body);
    }

    /**
     * Reads the same preferences file in which the library keeps the event in flight.
     */
    private SharedPreferences stored() {
        return activity.getSharedPreferences("DataUploader", Context.MODE_PRIVATE);
    }

    private boolean awaitWiped() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, because the wipe follows the reply, not the
        // arrival of the body.
        for (int i = 0; i < 100 && !stored().getAll().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return stored().getAll().isEmpty();
    }

    @Test
    public void initReplaysStoredEventWithTheIdsStoredThen() throws Exception {
        // A 500 keeps each stored event, so the next init has one to replay.
        answer(500, "");
        DataUploader.init(activity, "app-1", "oaid-1");
        DataUploader.dataUpload(DataUploader.EVT_GAME_START);
        // 1.1 s between start and stop gives a duration of 1.
        Thread.sleep(1100);
        DataUploader.dataUpload(DataUploader.EVT_GAME_STOP);
        next();
        assertEquals(1, next().getInt("duration"));

        // Success again so the replay can be wiped; the new ANDROID_ID and ids show which values
        // the replay carries.
        answer(200, "{\"ok\":1}");
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "aid-2");
        DataUploader.init(activity, "app-2", "oaid-2");
        JSONObject replay = next();
        assertEquals("app-1", replay.getString("appId"));
        assertEquals(DataUploader.EVT_GAME_STOP, replay.getInt("event"));
        // The replay keeps the appId, event and androidId stored with it, while its duration comes
        // back as 0 rather than the 1 first sent.
        assertEquals(0, replay.getInt("duration"));
        assertEquals("aid-1", replay.getJSONObject("userDeviceInfo").getString("androidId"));

        DataUploader.dataUpload(DataUploader.EVT_USER_REG);
        // Events after the replay use the ids given at the latest init.
        assertEquals("aid-2", next().getJSONObject("userDeviceInfo").getString("androidId"));
    }

    @Test
    public void gameStartThenStopSendsPlaytimeInWholeSeconds() throws Exception {
        DataUploader.init(activity, "app-1", "oaid-1");
        DataUploader.dataUpload(DataUploader.EVT_GAME_START);
        assertEquals(DataUploader.EVT_GAME_START, next().getInt("event"));
        // 1.6 s of play is cut to whole seconds: 1600 ms gives 1, not 2.
        Thread.sleep(1600);
        DataUploader.dataUpload(DataUploader.EVT_GAME_STOP);
        JSONObject stop = next();
        assertEquals(DataUploader.EVT_GAME_STOP, stop.getInt("event"));
        assertEquals(1, stop.getInt("duration"));
    }

    @Test
    public void sameStartOrStopTwiceInARowWipesTheRecordAndSendsNothing() throws Exception {
        answer(500, "");
        DataUploader.init(activity, "app-1", "oaid-1");
        DataUploader.dataUpload(DataUploader.EVT_GAME_START);
        next();
        // The failed start stays stored.
        assertFalse(stored().getAll().isEmpty());
        // A second start right after a start wipes the record instead of uploading, so the next
        // body the server sees is the registration.
        DataUploader.dataUpload(DataUploader.EVT_GAME_START);
        assertTrue(stored().getAll().isEmpty());
        DataUploader.dataUpload(DataUploader.EVT_USER_REG);
        assertEquals(DataUploader.EVT_USER_REG, next().getInt("event"));

        DataUploader.dataUpload(DataUploader.EVT_GAME_STOP);
        next();
        // Two stops in a row behave the same: the second wipes the record, and the following start
        // is sent normally.
        DataUploader.dataUpload(DataUploader.EVT_GAME_STOP);
        assertTrue(stored().getAll().isEmpty());
        DataUploader.dataUpload(DataUploader.EVT_GAME_START);
        assertEquals(DataUploader.EVT_GAME_START, next().getInt("event"));
    }

    @Test
    public void userRegistrationSendsEvent3() throws Exception {
        DataUploader.init(activity, "app-1", "oaid-1");
        DataUploader.dataUpload(DataUploader.EVT_USER_REG);
        assertEquals(3, next().getInt("event"));
    }

    @Test
    public void paymentCarriesItsJsonUnderBilling() throws Exception {
        DataUploader.init(activity, "app-1", "oaid-1");
        DataUploader.dataUpload(DataUploader.EVT_PAY_ACT, new JSONObject().put("orderId", "o-7").put("amount", 600));
        JSONObject body = next();
        assertEquals(DataUploader.EVT_PAY_ACT, body.getInt("event"));
        assertEquals("o-7", body.getJSONObject("billing").getString("orderId"));
        assertEquals(600, body.getJSONObject("billing").getInt("amount"));
    }

    @Test
    public void adEventCarriesItsJsonUnderAdInfo() throws Exception {
        DataUploader.init(activity, "app-1", "oaid-1");
        JSONObject ad = new JSONObject().put("type", DataUploader.AD_TYPE_REWARDED_VIDEO).put("evt", DataUploader.AD_EVT_PLAYED);
        DataUploader.dataUpload(DataUploader.EVT_AD_ACT, ad);
        JSONObject body = next();
        assertEquals(DataUploader.EVT_AD_ACT, body.getInt("event"));
        // The ad JSON goes through unchanged, with the two constants sent as 7 and 2.
        assertEquals(7, body.getJSONObject("adInfo").getInt("type"));
        assertEquals(2, body.getJSONObject("adInfo").getInt("evt"));
    }

    @Test
    public void sendBuildsTheBodyFromItsArgumentsAndSkipsEmptyOrAAppId() throws Exception {
        // send needs no init; these two calls, with appId "" and "A", reach no server, so the
        // first body queued is the third call's.
        DataUploader.send(DataUploader.EVT_USER_REG, null, "", 0, "o", "i", "a", "m", "u", "p");
        DataUploader.send(DataUploader.EVT_USER_REG, null, "A", 0, "o", "i", "a", "m", "u", "p");
        // 90500 ms gives a duration of 90, milliseconds cut down to whole seconds.
        DataUploader.send(DataUploader.EVT_GAME_STOP, null, "app-9", 90500, "o", "i", "a", "m", "u", "p");
        JSONObject body = next();
        assertEquals("app-9", body.getString("appId"));
        assertEquals(DataUploader.EVT_GAME_STOP, body.getInt("event"));
        assertEquals(90, body.getInt("duration"));
        // The device fields come out in this order, taken from the last six arguments of send.
        assertEquals("{\"oaid\":\"o\",\"imei\":\"i\",\"androidId\":\"a\",\"mac\":\"m\",\"ua\":\"u\",\"ip\":\"p\"}",
                body.getJSONObject("userDeviceInfo").toString());
    }

    @Test
    public void nonEmptyReplyWipesTheStoredEventAndErrorOrEmptyReplyKeepsIt() throws Exception {
        DataUploader.init(activity, "app-1", "oaid-1");
        DataUploader.dataUpload(DataUploader.EVT_USER_REG);
        next();
        // A 200 with the default non-empty reply wipes the record.
        assertTrue(awaitWiped());

        // A 500, and a 200 with an empty body, both leave the event stored, so the second init
        // replays it as a fresh body.
        for (int status : new int[] {500, 200}) {
            answer(status, "");
            DataUploader.init(activity, "app-1", "oaid-1");
            DataUploader.dataUpload(DataUploader.EVT_USER_REG);
            next();
            DataUploader.init(activity, "app-1", "oaid-1");
            assertEquals(DataUploader.EVT_USER_REG, next().getInt("event"));
        }
    }
}

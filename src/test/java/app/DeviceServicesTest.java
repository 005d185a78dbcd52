/*
 * Checks the bridge's device and service calls through a freshly launched Host, whose server is
 * stopped after each test. Some values come back directly from host.call. Asynchronous results
 * arrive as script dispatches, read with Play.heard. Crashlytics and performance output is checked
 * through log lines collected by Play.logs. Several services answer only after host.agree has
 * started them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import script.Host;

/** Device queries, clipboard and browser, messaging and pushes, Crashlytics, performance traces. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * The application context, so the clipboard and notification manager read here are the ones
     * the game writes to.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void launch() throws Exception {
        host = Play.launch();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void advertisingIdTimeZoneAndDeviceInfoComeFromTheDevice() throws Exception {
        // Read from the same client the bridge uses, so no fixed id is needed. Two queries give
        // two dispatches, not one cached answer.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        host.call("jsbQueryAdvertisingId");
        host.call("jsbQueryAdvertisingId");
        assertEquals(Arrays.asList("jsbDispatchAdvertisingId(" + id + ")", "jsbDispatchAdvertisingId(" + id + ")"), Play.heard());

        TimeZone zone = TimeZone.getDefault();
        try {
            // Kolkata is UTC+5:30 with no daylight saving, so the offset is fixed: 5.5 × 3600000
            // ms = 19800000.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("Asia/Kolkata", host.call("jsbGetCurrentTimezoneId"));
            assertEquals(19800000, host.call("jsbGetCurrentTimezoneOffsetMs"));
        } finally {
            // The default time zone is JVM-wide; restoring it in finally keeps later tests on the
            // usual zone.
            TimeZone.setDefault(zone);
        }

        // Device info is a JSON string whose fields copy Build; sdk is a number and the rest are
        // strings.
        JSONObject info = new JSONObject((String) host.call("jsbGetDeviceInfo"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.VERSION.RELEASE, info.getString("os"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));
    }

    @Test
    public void textIsCopiedAndUrlsOpenInTheBrowser() throws Exception {
        host.call("jsbCopyToClipboard", "invite code 42");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        host.call("jsbBrowseUrl", "https://example.com/help");
        // The URL is opened by a VIEW intent started from the game's activity.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
    }

    @Test
    public void messagingTokenIsDispatched() throws Exception {
        host.call("jsbFirebaseQueryMessagingToken");
        // Read from the same instance the bridge queries, so the dispatched value must match
        // whatever it is.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(Collections.singletonList("jsbDispatchFirebaseMessagingToken(" + token + ")"), Play.heard());
    }

    @Test
    public void pushIsShownOnlyWhileTheGameIsNotVisibleAndComplete() throws Exception {
        Map<String, String> push = new HashMap<>();
        push.put("contentTitle", "Energy full");
        push.put("contentText", "Come back and play");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the game is resumed, a push is not shown at all.
        host.push(push);
        assertEquals(0, shadowOf(notifications).size());

        // Once paused, a push missing its title or its text is still dropped. Only the complete
        // one becomes a notification, with both copied into its extras.
        host.controller.pause();
        host.push(Collections.singletonMap("contentText", "Come back and play"));
        host.push(Collections.singletonMap("contentTitle", "Energy full"));
        assertEquals(0, shadowOf(notifications).size());
        host.push(push);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Energy full", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back and play", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void crashlyticsGetsTheUserIdScriptExceptionsAndTheCrash() throws Exception {
        // Agreement first, so the services are running.
        host.agree(false);
        host.call("jsbCrashlyticsSetUserId", "player-7");
        host.call("jsbCrashlyticsReportException", "main.js:10", "boom", "at a\nat b");
        // Every Crashlytics line in order: the user id, then the report split into location,
        // message and one line per stack frame, then the report itself.
        List<String> logged = Play.logs("Crashlytics", "");
        assertEquals(Arrays.asList("user id: player-7", "Location: main.js:10", "Message: boom", "Stack:", "at a", "at b",
                "exception reported"), logged);
        // The last line carries the reported throwable, whose message prefixes the script's
        // message.
        ShadowLog.LogItem reported = ShadowLog.getLogsForTag("Crashlytics").get(logged.size() - 1);
        assertEquals("Uncaught js exception: boom", reported.throwable.getMessage());

        // The forced crash throws out of the bridge call. Reflection wraps it, so the real message
        // is the cause's.
        try {
            host.call("jsbCrashlyticsCrash");
            throw new AssertionError("no crash");
        } catch (InvocationTargetException e) {
            assertEquals("Crashlytics: forced crash", e.getCause().getMessage());
        }
    }

    @Test
    public void tracesAndHttpMetricsGetIdsOnlyAfterTheStart() throws Exception {
        // Before agreement there is no performance service, and a start returns -1 instead of an
        // id.
        assertEquals(-1, host.call("jsbFirebasePerfTraceStart", "load"));
        assertEquals(-1, host.call("jsbFirebasePerfHttpMetricStart", "https://example.com/a", "GET", 64));

        host.agree(false);
        // Trace ids count from 1 in start order. HTTP metric ids count separately, also from 1.
        assertEquals(1, host.call("jsbFirebasePerfTraceStart", "load"));
        assertEquals(2, host.call("jsbFirebasePerfTraceStart", "level"));
        // Increments add up: 3 + 1 gives hits=4 in the logged trace.
        host.call("jsbFirebasePerfTraceIncrementMetric", 1, "hits", 3);
        host.call("jsbFirebasePerfTraceIncrementMetric", 1, "hits", 1);
        host.call("jsbFirebasePerfTraceStop", 1);
        // Stopping trace 1 a second time, or the unknown 7, logs nothing more, so only one trace
        // line appears.
        host.call("jsbFirebasePerfTraceStop", 1);
        host.call("jsbFirebasePerfTraceStop", 7);
        assertEquals(1, host.call("jsbFirebasePerfHttpMetricStart", "https://example.com/a", "GET", 64));
        host.call("jsbFirebasePerfHttpMetricStop", 1, 200, "application/json", 512);
        List<String> traces = Play.logs("FirebasePerformance", "trace ");
        assertEquals(1, traces.size());
        assertTrue(traces.get(0), traces.get(0).startsWith("trace load: ") && traces.get(0).endsWith(" ms {hits=4}"));
        List<String> metrics = Play.logs("FirebasePerformance", "http GET https://example.com/a: ");
        assertEquals(1, metrics.size());
        assertTrue(metrics.get(0), metrics.get(0).endsWith(" ms code=200 type=application/json sent=64 received=512"));

        // Clearing drops the still-open trace 2, so stopping it logs nothing. Ids keep counting,
        // so the next start gets 3.
        host.call("jsbFirebasePerfClearAllTracesAndHttpMetrics");
        host.call("jsbFirebasePerfTraceStop", 2);
        assertEquals(1, Play.logs("FirebasePerformance", "trace ").size());
        assertEquals(3, host.call("jsbFirebasePerfTraceStart", "load"));
    }
}

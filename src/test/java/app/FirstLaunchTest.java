/*
 * Checks, under Robolectric, how the game's script bridge behaves before and after the
 * first-launch agreement. host.call invokes a script-facing method by name, Play.heard returns and
 * then forgets the dispatches sent back to the script, and host.server records what reached the
 * API server. Each test launches a fresh host in launch and stops its server in stop, so requests
 * from one test never reach the next. Calls made before host.agree are expected to be held and
 * replayed once the agreement starts the SDKs, and repeated requests collapse into one.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import script.Host;

/** What the script asks before the agreement, and what the agreement starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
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
    public void agreementStartsTheSdksAndDispatchesGdprChecked() throws Exception {
        // Before the agreement the GDPR flag is false and nothing has been dispatched yet.
        assertEquals(false, host.call("jsbMrgsIsGdprChecked"));
        assertEquals(Collections.emptyList(), Play.heard());

        host.agree(false);
        assertTrue(Play.heard().contains("jsbDispatchMrgsGdprChecked()"));
        assertEquals(true, host.call("jsbMrgsIsGdprChecked"));
    }

    @Test
    public void newUserAndLoginAskedBeforeTheAgreementReachTheServerAfterIt() throws Exception {
        host.call("jsbMrgsTrackNewUser", "player-7");
        host.call("jsbMrgsTrackUserLogin", "player-7");
        host.settle(1000);
        // A full second of settling shows that the registration and login are held back, not
        // merely slow.
        assertTrue(host.server.requests().stream().noneMatch(r -> r.action.startsWith("user")));

        host.agree(false);
        // Once the SDK starts, the held calls are replayed with their argument, and each await
        // blocks until its action arrives.
        assertEquals("player-7", ((Map<?, ?>) host.await(host.server, "userRegister", 0).post.get("user")).get("userId"));
        assertEquals("player-7", ((Map<?, ?>) host.await(host.server, "userLogin", 0).post.get("user")).get("userId"));
    }

    @Test
    public void appLaunchAskedBeforeTheStartIsTrackedOnce() throws Exception {
        host.call("jsbAfTrackAppLaunch");
        host.call("jsbAfTrackAppLaunch");
        // Two requests before the start log nothing. With the one after it, three requests in all
        // still produce a single trackAppLaunch line.
        assertEquals(0, Play.logs("AppsFlyer", "trackAppLaunch").size());

        host.agree(false);
        host.call("jsbAfTrackAppLaunch");
        assertEquals(1, Play.logs("AppsFlyer", "trackAppLaunch").size());
    }

    @Test
    public void appLaunchAskedAfterTheStartIsTrackedOnce() throws Exception {
        host.agree(false);
        host.call("jsbAfTrackAppLaunch");
        host.call("jsbAfTrackAppLaunch");
        assertEquals(1, Play.logs("AppsFlyer", "trackAppLaunch").size());
    }

    @Test
    public void installDataAskedBeforeTheStartArrivesWithTheUidAndDataWinsOverTheError() throws Exception {
        host.call("jsbAfQueryData");
        assertEquals(Collections.emptyList(), Play.heard());

        host.agree(false);
        // The expected uid dispatch is built from the same AppsFlyer instance the game reads, so
        // it matches whatever uid was generated.
        String uid = "jsbDispatchAfUid(" + AppsFlyerLib.getInstance().getAppsFlyerUID(RuntimeEnvironment.getApplication()) + ")";
        List<String> heard = Play.heard();
        assertTrue(heard.toString(), heard.contains(uid));
        // With no conversion data yet, the held query is answered with the error.
        assertTrue(heard.toString(), heard.contains("jsbDispatchAfInstallConversionError(no attribution server)"));

        String data = "jsbDispatchAfInstallConversionData({\"af_status\":\"Organic\"})";
        AppsFlyerLib.getInstance().deliverConversionData(Collections.singletonMap("af_status", "Organic"));
        host.settle(100);
        // Play.heard already forgot the earlier dispatches, so only the newly delivered data
        // appears here.
        assertEquals(Collections.singletonList(data), Play.heard());
        host.call("jsbAfQueryData");
        // A later query replays the data, not the earlier error, followed by the uid.
        assertEquals(Arrays.asList(data, uid), Play.heard());
    }
}

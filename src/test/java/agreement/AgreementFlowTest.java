/*
 * Launches the game through Host and answers the agreement dialog with agree or back. It then
 * checks what the answer left behind: the mrgsgdpr preferences, the consent request seen by the
 * ApiServer, the script dispatches collected in ScriptSide.dispatches, and SDK fields read by
 * reflection. A failing consent request is also followed: it is saved, then sent again on the next
 * launch.
 */
package agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import example.api.ApiServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ru.pelraro.mrgservice.MRGService;
import script.Host;
import script.ScriptSide;

/** The agreement dialog's outcomes, from MainActivity's first launch as the user answers it. */
// By name, so agreeStartsSdks... runs first: the SDK's singletons outlive a test, and its session starts only with the process's first started activity.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AgreementFlowTest {

    /**
     * Dispatches are kept in a static list, so each test clears it. Otherwise a dispatch from an
     * earlier test could satisfy a contains check.
     */
    @Before
    public void clear() {
        ScriptSide.dispatches.clear();
    }

    /**
     * The file the agreement flow writes. version holds the agreed version, with -1 read back
     * meaning none. advertising mirrors agree's argument. agreementParams holds a consent still
     * waiting to be sent.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE);
    }

    @Test
    public void agreeStartsSdksAndLaterLaunchShowsNoDialog() throws Exception {
        // Captured before launch, so the later checks can show the start made a new game center
        // and added exactly one campaign. A missing campaign list counts as 0.
        Object gameCenter = sdk("gameCenterManager");
        int campaigns = sdk("advertCampaigns") == null ? 0 : ((List<?>) sdk("advertCampaigns")).size();
        Host host = Host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The page is loaded as data under the base URL, so its relative links resolve there. The
        // checkbox markup shows it is the agreement page.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(AgreementRulesTest.page(dialog)).getLastLoadDataWithBaseURL();
        assertEquals("https://mrgs.my.com/mrgsgdpr/", page.baseUrl);
        assertTrue(page.data.contains("checkboxAgree"));
        // Before any answer, the script must not yet hear that the agreement was checked.
        assertFalse(ScriptSide.dispatches.contains("jsbDispatchMrgsGdprChecked()"));

        // Agreeing without the contact box must close the dialog, store version 2 and store
        // advertising false.
        host.agree(false);
        assertFalse(dialog.isShowing());
        assertEquals(2, prefs().getInt("version", -1));
        assertFalse(prefs().getBoolean("advertising", true));
        // await blocks until the server receives a request on the mrgsgdpr path. sendEmail 0
        // matches the unchecked contact box.
        ApiServer.Request consent = host.await(host.server, "mrgsgdpr", 0);
        assertEquals("0", consent.get.get("sendEmail"));
        assertEquals("2", consent.get.get("agreementVersion"));
        assertEquals("1", consent.get.get("dialog"));
        assertEquals("monsterhustle-app", consent.get.get("appId"));
        assertTrue(ScriptSide.dispatches.contains("jsbDispatchMrgsGdprChecked()"));
        assertEquals(true, host.call("jsbMrgsIsGdprChecked"));
        // Agreement lets the SDK start, and its start reports applicationRun to the server.
        assertNotNull(host.await(host.server, "applicationRun", 0));
        // The SDK's start built an advert campaign and the game center.
        assertEquals(campaigns + 1, ((List<?>) sdk("advertCampaigns")).size());
        assertNotNull(sdk("gameCenterManager"));
        assertNotSame(gameCenter, sdk("gameCenterManager"));
        // Stopped before the second launch, which starts a server of its own.
        host.server.stop();

        ScriptSide.dispatches.clear();
        Host later = Host.launch();
        // The latest dialog is still the first one, so the second launch showed none because
        // version 2 is stored. The script is still told the agreement is checked.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ScriptSide.dispatches.contains("jsbDispatchMrgsGdprChecked()"));
        later.server.stop();
    }

    @Test
    public void agreeWithContactSendsEmailConsent() throws Exception {
        Host host = Host.launch();
        // Agreeing with the contact box sets both the stored advertising flag and the request's
        // sendEmail to 1.
        host.agree(true);
        assertTrue(prefs().getBoolean("advertising", false));
        assertEquals(2, prefs().getInt("version", -1));
        assertEquals("1", host.await(host.server, "mrgsgdpr", 0).get.get("sendEmail"));
        assertTrue(ScriptSide.dispatches.contains("jsbDispatchMrgsGdprChecked()"));
        host.server.stop();
    }

    @Test
    public void backFinishesActivityWithoutAgreement() throws Exception {
        Host host = Host.launch();
        // Back finishes the activity and leaves no version stored.
        host.back();
        assertTrue(host.activity.isFinishing());
        assertEquals(-1, prefs().getInt("version", -1));
        assertFalse(ScriptSide.dispatches.contains("jsbDispatchMrgsGdprChecked()"));
        host.server.stop();
    }

    @Test
    public void failedConsentIsSavedAndResentAtNextStart() throws Exception {
        Host host = Host.launch();
        // The address is kept and the server stopped. The property then points the SDK at that
        // dead address, so the consent request cannot connect.
        String url = host.server.url();
        host.server.stop();
        System.setProperty("mrgservice.server", url); // nothing listens there any more
        host.agree(true);
        // until polls the condition. The failed consent is stored as JSON under agreementParams,
        // so it survives to the next launch.
        assertTrue(host.until(() -> prefs().contains("agreementParams")));
        String saved = prefs().getString("agreementParams", null);
        assertTrue(saved, saved.contains("\"sendEmail\":1"));

        // The next launch starts the SDK again (MRGService.initialize), which re-sends the saved consent.
        Host later = Host.launch();
        ApiServer.Request resent = later.await(later.server, "mrgsgdpr", 0);
        // The resent request's hash is the one in the saved JSON, so this is the same consent, not
        // a new one.
        assertTrue(saved, saved.contains("\"hash\":\"" + resent.get.get("hash") + "\""));
        assertEquals("1", resent.get.get("sendEmail"));
        // After the resend succeeds, both saved keys are removed, leaving a later start nothing to
        // resend.
        assertTrue(later.until(() -> !prefs().contains("agreementParams") && !prefs().contains("agreementPostParams")));
        later.server.stop();
    }

    /** A field of the SDK's instance, null before the instance exists. */
    static Object sdk(String name) throws Exception {
        Field instance = MRGService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Returns null instead of failing when there is no instance yet, which the first test
        // meets before any launch.
        if (instance.get(null) == null) {
            return null;
        }
        Field f = MRGService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(instance.get(null));
    }
}

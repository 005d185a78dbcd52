/*
 * Drives ServiceApi's agreement flow directly on a bare Activity and records the listener's
 * callbacks as strings in heard. start passes the raw gdpr page (or null), the app id and version
 * 2, then drains the main looper so posted work such as showing the dialog is finished before any
 * assertion. The stored version decides whether the dialog appears. The WebView client decides
 * which links stay in the page. Every failure ends in onComplete.
 */
package agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.truepilots.monsterhustle.R;

import example.api.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.mrgservice.ServiceApi;

/** The rules the agreement flow rests on: when the dialog is due, the page's links, failures. */
@RunWith(RobolectricTestRunner.class)
public class AgreementRulesTest {
    /**
     * Callbacks in arrival order: "result <advertising>" from onResult and "complete" from
     * onComplete.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The locator's shared instance, so its state can carry across tests. setUp therefore resets
     * its enabled flag and listener every time.
     */
    private final ServiceApi gdpr = ServiceApi.ServiceLocator.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts disabled; only the locale test turns it on.
        gdpr.setEnabled(false);
        gdpr.setListener(new ServiceApi.Callback() {
            @Override
            public void onResult(boolean advertising) {
                heard.add("result " + advertising);
            }

            @Override
            public void onComplete() {
                heard.add("complete");
            }
        });
    }

    private void start(boolean withStream) {
        gdpr.start(activity, "monsterhustle-app", withStream ? activity.getResources().openRawResource(R.raw.gdpr) : null, 2);
        // The dialog and the callbacks are posted to the main looper; idling the looper runs them
        // before the test looks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * commit, not apply, so the write is finished before start reads the version.
     */
    private void saveVersion(int version) {
        activity.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit().putInt("version", version).commit();
    }

    @Test
    public void dialogShowsOnlyWhileSavedVersionIsOlder() {
        // A saved 2 equals the version passed to start. No dialog appears, and the listener hears
        // result false at once.
        saveVersion(2);
        start(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("result false"), heard);

        heard.clear();
        // A saved 1 is older than 2, so the dialog shows and nothing is reported until the user
        // answers.
        saveVersion(1);
        start(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void pageLinksStayOrOpenOutside() {
        start(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = page(dialog);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A link under the agreement base returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://mrgs.my.com/mrgsgdpr/policy.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other link is taken over and handed to a VIEW intent for an outside app.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/privacy"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/privacy"), view.getData());

        // a link that no installed app opens leaves the dialog as it was
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "unknown-scheme:open"));
        assertTrue(dialog.isShowing());

        // The contact box alone is no agreement.
        client.onPageStarted(page, "https://mrgs.my.com/mrgsgdpr/accept?checkboxContact=1", null);
        assertTrue(dialog.isShowing());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void euLocaleShowsDialogWithoutAskingTheServer() throws Exception {
        // The server would answer IE, but its request list must stay empty: the EU default locale
        // alone brings up the dialog.
        ApiServer server = ApiServer.start();
        server.setCountry("IE");
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("en", "IE"));
            gdpr.setEnabled(true);
            start(true);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(server.requests().isEmpty());
        } finally {
            // The default locale is JVM-wide, so it is restored even on failure.
            Locale.setDefault(locale);
            server.stop();
        }
    }

    @Test
    public void failuresAreReportedAsComplete() {
        // With no page stream nothing can be shown, and complete is reported.
        start(false);
        assertEquals(List.of("complete"), heard);

        // A finishing activity can't host the dialog, so the second start also reports complete
        // and no dialog exists.
        activity.finish();
        start(true);
        assertEquals(List.of("complete", "complete"), heard);
        assertNull(ShadowDialog.getLatestDialog());

        heard.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        start(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = page(dialog);
        // A load error on the page closes the dialog and reports complete once.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "https://mrgs.my.com/mrgsgdpr/");
        assertEquals(List.of("complete"), heard);
        assertFalse(dialog.isShowing());
    }

    /** The agreement page inside the dialog. */
    static WebView page(Dialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // For a view that is not a group the loop never runs, so a leaf other than a WebView
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

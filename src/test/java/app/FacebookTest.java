/*
 * Exercises the Facebook bridge. host.call starts an action, host.result delivers the activity
 * result that action waits for, and Play.heard collects the dispatches. start agrees to the terms
 * first, since a share is ignored before that.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import script.Host;

/**
 * Facebook log-in, log-out, token and share as the script asks for them. The SDK's trackers
 * outlive earlier tests' activities here, so token and profile changes are checked as a set.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private static final String TOKEN_CHANGED = "jsbDispatchFacebookAccessTokenChanged()";
    private static final String PROFILE_CHANGED = "jsbDispatchFacebookProfileChanged()";

    private Host host;

    @Before
    public void launch() throws Exception {
        host = Play.launch();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    private void start() {
        // Agreement starts the SDK. The heard call discards what the agreement dispatched, so
        // later checks see only Facebook's dispatches.
        host.agree(false);
        Play.heard();
    }

    private Set<String> logIn(int resultCode, Intent data, String... permissions) throws Exception {
        // The cast makes the array one argument. result reports whether an activity was waiting
        // for a result, which the log-in must have started.
        host.call("jsbFacebookLogIn", (Object) permissions);
        assertTrue(host.result(resultCode, data));
        return new HashSet<>(Play.heard());
    }

    private static Set<String> set(Object permissions) {
        return new HashSet<>(Arrays.asList((String[]) permissions));
    }

    @Test
    public void logInGivesTheTokenAndItsPermissions() throws Exception {
        start();
        // The result intent lists the permissions the user declined; the bridge reports them apart
        // from the granted ones.
        Intent declined = new Intent().putExtra("declined_permissions", new String[] {"user_friends"});
        assertEquals(new HashSet<>(Arrays.asList("jsbDispatchFacebookLogInSuccess()", TOKEN_CHANGED, PROFILE_CHANGED)),
                logIn(Activity.RESULT_OK, declined, "public_profile", "email", "user_friends"));

        // The bridge returns the SDK's current token, which a successful log-in must have set to a
        // non-empty value.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), host.call("jsbFacebookGetAccessToken"));
        assertFalse(AccessToken.getCurrentAccessToken().getToken().isEmpty());
        assertEquals("1234567890", host.call("jsbFacebookGetApplicationId"));
        // Of the three permissions requested, the declined user_friends is missing from the
        // granted set.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")), set(host.call("jsbFacebookGetPermissions")));
        assertEquals(Collections.singleton("user_friends"), set(host.call("jsbFacebookGetDeclinedPermissions")));
    }

    @Test
    public void bumpRefreshesTheTokenAndLogOutDropsIt() throws Exception {
        start();
        logIn(Activity.RESULT_OK, null, "public_profile");
        // Bump refreshes the token and reports only a token change, with no profile change.
        host.call("jsbFacebookBumpAccessToken");
        assertEquals(Collections.singleton(TOKEN_CHANGED), new HashSet<>(Play.heard()));

        // Log-out reports both changes and leaves an empty string, not null, plus empty permission
        // arrays.
        host.call("jsbFacebookLogOut");
        assertEquals(new HashSet<>(Arrays.asList(TOKEN_CHANGED, PROFILE_CHANGED)), new HashSet<>(Play.heard()));
        assertEquals("", host.call("jsbFacebookGetAccessToken"));
        assertEquals(0, ((String[]) host.call("jsbFacebookGetPermissions")).length);
        assertEquals(0, ((String[]) host.call("jsbFacebookGetDeclinedPermissions")).length);
    }

    @Test
    public void logInCancelledOrFailed() throws Exception {
        start();
        assertEquals(Collections.singleton("jsbDispatchFacebookLogInCancel()"), logIn(Activity.RESULT_CANCELED, null, "email"));
        // A cancelled result with an error extra counts as an error and passes its text on.
        // Without the extra it is a plain cancel.
        assertEquals(Collections.singleton("jsbDispatchFacebookLogInError(no network)"),
                logIn(Activity.RESULT_CANCELED, new Intent().putExtra("error", "no network"), "email"));
    }

    @Test
    public void shareIsDroppedBeforeTheStartAndThenSucceedsCancelsOrFails() throws Exception {
        // Before start no share screen opens, so no activity is waiting for a result.
        host.call("jsbFacebookShowShareDialog", "https://example.com/game");
        assertFalse(host.result(Activity.RESULT_OK, null));

        start();
        host.call("jsbFacebookShowShareDialog", "https://example.com/game");
        // The share starts an activity for result, with the link as the intent's data.
        assertEquals(Uri.parse("https://example.com/game"), shadowOf(host.activity).peekNextStartedActivityForResult().intent.getData());
        host.result(Activity.RESULT_OK, null);
        host.call("jsbFacebookShowShareDialog", "https://example.com/game");
        host.result(Activity.RESULT_CANCELED, null);
        host.call("jsbFacebookShowShareDialog", "https://example.com/game");
        host.result(Activity.RESULT_CANCELED, new Intent().putExtra("error", "no app"));
        // The result picks the outcome: OK is success, cancelled alone is cancel, and cancelled
        // with an error extra is an error carrying its text.
        assertEquals(Arrays.asList("jsbDispatchFacebookShareSuccess()", "jsbDispatchFacebookShareCancel()",
                "jsbDispatchFacebookShareError(no app)"), Play.heard());
    }
}

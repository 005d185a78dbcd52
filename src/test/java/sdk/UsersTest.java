/*
 * Tracks a new user through the script before the consent call agree(false), then reads the
 * userRegister and userLogin requests from the host's server. It checks the user map's id, its
 * slot and a login time other than "0", and checks that the login request also carries a top-level
 * userId. Each await blocks until the named request has arrived.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import example.api.ApiServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import script.Host;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    /** A new user tracked before Agree is replayed as userRegister; the login leaves as userLogin, both with slot 1. */
    @Test
    public void newUserAndLoginReachServerWithSlot() throws Exception {
        Host host = Host.launch();
        try {
            host.call("jsbMrgsTrackNewUser", "player-7");
            host.agree(false);
            Map<?, ?> user = (Map<?, ?>) host.await(host.server, "userRegister", 0).post.get("user");
            assertEquals("player-7", user.get("userId"));
            // The slot is compared with the string "1", so a slot sent as the number 1 would fail
            // this check.
            assertEquals("1", user.get("slot"));
            host.call("jsbMrgsTrackUserLogin", "player-7");
            ApiServer.Request login = host.await(host.server, "userLogin", 0);
            user = (Map<?, ?>) login.post.get("user");
            assertEquals("player-7", user.get("userId"));
            assertEquals("1", user.get("slot"));
            assertNotEquals("0", user.get("loginTime"));
            // from now on every request names the logged-in user
            assertEquals("player-7", login.post.get("userId"));
        } finally {
            host.server.stop();
        }
    }
}

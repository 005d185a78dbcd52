/*
 * Follows a request through a server outage. userRegister fails while the server is stopped, and
 * the activity's stop writes the pending queue to sendBuf.buf. After a new server starts and the
 * activity restarts, both queued requests are sent to it. The waits poll the log and the saved
 * file while keeping the looper running.
 */
package sdk;

import static org.junit.Assert.assertNotNull;

import example.api.ApiServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import script.Host;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * With the server gone, userRegister fails and stays queued; stopping the app queues
     * applicationExit and saves the queue; after a restart with the server back both leave.
     */
    @Test
    public void failedRequestIsSavedOnStopAndLeavesAfterRestart() throws Exception {
        Host host = Host.launch();
        ApiServer server = null;
        try {
            host.agree(false);
            host.await(host.server, "applicationRun", 0);
            String url = host.server.url();
            host.server.stop();
            System.setProperty("mrgservice.server", url);
            host.call("jsbMrgsTrackNewUser", "player-9");
            Await.until(host, "userRegister to fail", () -> Await.logged("MRGService", "action = userRegister uploadFailed"));
            // Pausing and stopping the activity is what adds applicationExit and saves the queue.
            host.controller.pause().stop();
            Await.until(host, "both requests in sendBuf.buf", () -> saved("userRegister") && saved("applicationExit"));
            server = ApiServer.start();
            server.setSecret("monsterhustle-secret");
            // The restart brings back the queue the stop saved, and its requests go to the new
            // server.
            host.controller.restart().resume();
            // userRegister still carries its user after the round trip through the file.
            assertNotNull(host.await(server, "userRegister", 0).post.get("user"));
            host.await(server, "applicationExit", 0);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static boolean saved(String action) {
        try {
            List<?> queue = Await.savedQueue();
            // The match uses the list's string form, where each entry shows its action as
            // action=name.
            return queue != null && queue.toString().contains("action=" + action);
        } catch (Exception e) {
            return false;
        }
    }
}

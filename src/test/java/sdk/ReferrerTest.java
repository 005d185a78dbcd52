/*
 * Checks that an install referrer reported to a running game reaches the server once, as a
 * Tracking request with its query parsed into a map. It also checks that a second launch, after
 * the server accepted the referrer, does not send it again.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import example.api.ApiServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import script.Host;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
    /** The store's install referrer is posted as Tracking on the next send pass; after the server's OK a later launch does not send it again. */
    @Test
    public void referrerIsTrackedOnce() throws Exception {
        Host host = Host.launch();
        Host later = null;
        try {
            host.agree(false);
            host.await(host.server, "applicationRun", 0);
            host.referrer("utm_source=news&utm_campaign=winter");
            ApiServer.Request tracking = host.await(host.server, "Tracking", 0);
            assertNotNull(tracking);
            Map<String, Object> expected = new LinkedHashMap<>();
            expected.put("utm_source", "news");
            expected.put("utm_campaign", "winter");
            // The referrer query arrives split into its key-value pairs.
            assertEquals(expected, tracking.post.get("tracking"));
            // This gives the server's OK time to be handled before the next launch.
            host.settle(1000);

            later = Host.launch();
            // Six seconds gives the second launch time for its send passes, and none of them may
            // carry Tracking.
            later.settle(6000);
            assertEquals(0, later.server.requests().stream().filter(r -> r.action.equals("Tracking")).count());
        } finally {
            host.server.stop();
            if (later != null) {
                later.server.stop();
            }
        }
    }
}

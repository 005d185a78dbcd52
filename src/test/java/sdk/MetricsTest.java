/*
 * Starts the game and waits for applicationRun, then adds five metrics. It waits for the server to
 * receive a multimetrics request containing the first of them, and checks that it holds a batch of
 * five.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Metrics;

import script.Host;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    /** Metrics wait until five are pending, then leave as one multimetrics request. */
    @Test
    public void fiveMetricsLeaveAsOneBatch() throws Exception {
        Host host = Host.launch();
        try {
            host.agree(false);
            host.await(host.server, "applicationRun", 0);
            for (int i = 1; i <= 5; i++) {
                // The metric ids run from 101 to 105, with the loop counter as the second
                // argument.
                Metrics.addMetric(100 + i, i, 0, 7);
            }
            Map<?, ?> batch = (Map<?, ?>) Await.request(host, host.server, "a batch with metric 101",
                    r -> "1".equals(r.get.get("multimetrics")) && ids(r.post.get("metrics")).contains("101")).post.get("metrics");
            // the session's own status metric may be pending too, so the fifth call or that one completes the batch
            assertEquals(5, batch.size());
            assertTrue(ids(batch).containsAll(Arrays.asList("101", "102", "103", "104")));
        } finally {
            host.server.stop();
        }
    }

    /**
     * Collects metricId from every entry of the posted metrics map, whatever its keys.
     */
    private static List<Object> ids(Object metrics) {
        List<Object> ids = new ArrayList<>();
        for (Object metric : ((Map<?, ?>) metrics).values()) {
            ids.add(((Map<?, ?>) metric).get("metricId"));
        }
        return ids;
    }
}

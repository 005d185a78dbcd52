package app;

import static org.junit.Assert.assertNotNull;

import example.api.ApiServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import script.Host;
import script.ScriptSide;

/** The tests' side of the script: launches the game and reads what the script and the server heard. */
final class Play {
    private Play() {
    }

    /** Launches MainActivity (first run: the agreement dialog shows) with no dispatch heard yet. */
    static Host launch() throws Exception {
        Host host = Host.launch();
        ScriptSide.dispatches.clear();
        return host;
    }

    /** The dispatches heard so far, which are then forgotten. */
    static List<String> heard() {
        List<String> heard = new ArrayList<>(ScriptSide.dispatches);
        ScriptSide.dispatches.clear();
        return heard;
    }

    /** The first request with this action, waited for while the main looper runs (at most 15 s). */
    static ApiServer.Request request(Host host, String action) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (ApiServer.Request request : host.server.requests()) {
                if (action.equals(request.action)) {
                    return request;
                }
            }
            host.settle(200);
        }
        assertNotNull(action + " never reached the server", null);
        return null;
    }

    /** The messages logged under this tag that start with prefix. */
    static List<String> logs(String tag, String prefix) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                logs.add(item.msg);
            }
        }
        return logs;
    }
}

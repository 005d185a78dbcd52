/*
 * Gives the tests one launch point and read-and-forget access to the script's dispatches and to
 * Robolectric's captured log, so each assertion sees only what happened since the last read.
 */
package app;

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
        // Dispatches made while the activity starts are dropped, so a test's first heard() holds
        // only what its own calls caused.
        ScriptSide.dispatches.clear();
        return host;
    }

    /** The dispatches heard so far, which are then forgotten. */
    static List<String> heard() {
        // The list is copied before the clear, so the list handed back keeps its contents.
        List<String> heard = new ArrayList<>(ScriptSide.dispatches);
        ScriptSide.dispatches.clear();
        return heard;
    }

    /** The messages logged under this tag that start with prefix. */
    static List<String> logs(String tag, String prefix) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // This is a prefix match, so a log line with arguments after the name still counts.
            if (item.msg.startsWith(prefix)) {
                logs.add(item.msg);
            }
        }
        return logs;
    }
}

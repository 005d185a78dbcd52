/*
 * Shared helpers for the sdk tests. until and request wrap host.until so a timeout fails the test
 * with a named cause, logged searches Robolectric's captured log, and savedQueue reads the SDK's
 * persisted send queue from the app's files dir. request polls the server's request list inside
 * the same wait, so the looper keeps running while it looks.
 */
package sdk;

import example.api.ApiServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.MrgUtils;

import script.Host;

/** Bounded waits that keep the main looper running, and the SDK's saved queue as the test reads it. */
final class Await {
    private Await() {
    }

    static void until(Host host, String what, BooleanSupplier done) {
        if (!host.until(done)) {
            // host.until returns false when the wait ran out.
            throw new AssertionError("waited 15 s for " + what);
        }
    }

    /** The first request the server has seen that matches. */
    static ApiServer.Request request(Host host, ApiServer server, String what, Predicate<ApiServer.Request> match) {
        // A one-element array lets the lambda hand the match out.
        ApiServer.Request[] found = new ApiServer.Request[1];
        until(host, what + " at the server", () -> {
            found[0] = server.requests().stream().filter(match).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /** sendBuf.buf decoded the way TransferManager restores it (key: the empty StringDecoder table). */
    static List<?> savedQueue() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sendBuf.buf");
        if (!file.isFile()) {
            // null means nothing has been saved yet, which callers treat as not saved.
            return null;
        }
        // The file holds the serialized list in encrypted form, so it is decrypted before
        // ObjectInputStream can read it back.
        byte[] clear = MrgUtils.decryptAes(Files.readAllBytes(file.toPath()), new byte[0]);
        return (List<?>) new ObjectInputStream(new ByteArrayInputStream(clear)).readObject();
    }
}

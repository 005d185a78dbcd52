/*
 * Drives the cocos2d-x downloader the way the engine's native side does, through createDownloader
 * and createTask, against a JDK HttpServer on the loopback address, and reads the outcomes from
 * Cocos2dxDownloader.reports. The server records every request in heard, serves only /game.bin
 * with byte-range support, and answers 404 to anything else. download runs the main looper and
 * polls reports until the task's nativeOnFinish shows up, and lastProgress picks the task's final
 * progress report. Each report array holds the callback name, the downloader id and the task id,
 * then callback-specific values such as the error code, the error text and the data.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxDownloader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import script.Host;

/** Downloads through the engine's downloader, as the engine's native side starts them, over real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * This is the served body. Every byte depends on its index, so data written at a wrong offset
     * fails the array comparison.
     */
    static final byte[] BODY = new byte[40000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            // The i / 251 term shifts the pattern every 251 bytes, so it does not repeat every
            // 256. For example, i = 251 gives 7782, which is stored as byte 102.
            BODY[i] = (byte) (i * 31 + i / 251);
        }
    }

    Host host;
    HttpServer web;
    /** What the web server heard: "METHOD path [Range]". */
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    Cocos2dxDownloader downloader;
    String base;
    File dir;

    @Before
    public void setUp() throws Exception {
        host = Host.launch();
        // Port 0 lets the system pick a free port, which is read back below for base. A backlog of
        // 0 means the system default.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            String method = exchange.getRequestMethod();
            // Handler threads add to heard concurrently, hence the synchronized list. The Range
            // header is recorded so resumed requests can be told apart.
            heard.add(method + " " + exchange.getRequestURI().getPath() + (range == null ? "" : " " + range));
            if (!exchange.getRequestURI().getPath().equals("/game.bin")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            // Only open-ended ranges are understood. "bytes=15000-" minus the six-character prefix
            // and the trailing dash leaves 15000.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0) {
                // For from = 15000 this sends "bytes 15000-39999/40000".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
            }
            if (method.equals("HEAD")) {
                // HEAD is the downloader's probe: it gets headers only, and -1 means no body.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // A resume from 15000 gets 206 with the remaining 25000 bytes. A fresh request
                // gets 200 with all 40000.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, BODY.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY, from, BODY.length - from);
                }
            }
            exchange.close();
        });
        web.start();
        // The URL uses the loopback host name, which the downloader later uses as its
        // resume-support key.
        base = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + web.getAddress().getPort();
        dir = new File(host.activity.getCacheDir(), "dl");
        // reports and the resume map are static, so they are cleared to keep entries from earlier
        // tests out.
        Cocos2dxDownloader.reports.clear();
        resumingSupport().clear();
        // The 7 comes back as element 1 of every report, and ".tmp" is the suffix of the partial
        // file kept next to the destination.
        downloader = Cocos2dxDownloader.createDownloader(7, 10, ".tmp", 4);
    }

    @After
    public void tearDown() {
        web.stop(0);
        host.server.stop();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Boolean> resumingSupport() throws Exception {
        // _resumingSupport is a private static map from host to the answer of its HEAD probe. It
        // is reached by reflection so tests can read and reset it.
        Field field = Cocos2dxDownloader.class.getDeclaredField("_resumingSupport");
        field.setAccessible(true);
        return (Map<String, Boolean>) field.get(null);
    }

    /** Starts a task as the engine's native side does and waits for its nativeOnFinish. */
    Object[] download(int taskId, String url, String path) {
        Cocos2dxDownloader.createTask(downloader, taskId, url, path, new String[0]);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The requests' threads get ahead of the main looper, which hears their messages late (as on a busy device)
            sleep(150);
            host.settle(0);
            // The loop iterates over a copy, so a report added during the scan cannot break it.
            for (Object[] report : new ArrayList<Object[]>(Cocos2dxDownloader.reports)) {
                if (report[0].equals("nativeOnFinish") && report[2].equals(taskId)) {
                    return report;
                }
            }
        }
        // After ten seconds without a finish, the failure message lists what the server heard, to
        // show how far the task got.
        throw new AssertionError("no nativeOnFinish for task " + taskId + ": " + heard);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The last nativeOnProgress of a task: {dlNow, dlTotal}. */
    static List<Object> lastProgress(int taskId) {
        List<Object> last = null;
        // Each match overwrites the last, so the result is the final matching report, or null when
        // the task reported no progress.
        for (Object[] report : Cocos2dxDownloader.reports) {
            if (report[0].equals("nativeOnProgress") && report[2].equals(taskId)) {
                last = Arrays.asList(report[4], report[5]);
            }
        }
        return last;
    }

    @Test
    public void toMemory() {
        // An empty path downloads into memory, which takes one GET and no HEAD probe.
        Object[] finish = download(1, base + "/game.bin", "");
        assertEquals(Arrays.asList("GET /game.bin"), heard);
        // The expected values are downloader 7, task 1, error code 0 and no error text.
        assertEquals(Arrays.asList(7, 1, 0, null), Arrays.asList(finish).subList(1, 5));
        // For an in-memory task, element 5 carries the downloaded bytes.
        assertArrayEquals(BODY, (byte[]) finish[5]);
        assertEquals(Arrays.asList((long) BODY.length, (long) BODY.length), lastProgress(1));
    }

    @Test
    public void toFile() throws Exception {
        File dest = new File(dir, "sub/game.bin");
        // The test never creates sub, so the downloader has to make the parent folders itself.
        Object[] finish = download(2, base + "/game.bin", dest.getPath());
        // The host is probed once (HEAD), then the file is fetched whole into the temporary file and moved
        assertEquals(Arrays.asList("HEAD /game.bin", "GET /game.bin"), heard);
        assertEquals(Arrays.asList(7, 2, 0, null, null), Arrays.asList(finish).subList(1, 6));
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
        // The partial file is renamed away, not left beside the result.
        assertFalse(new File(dest.getPath() + ".tmp").exists());
        assertEquals(Arrays.asList((long) BODY.length, (long) BODY.length), lastProgress(2));
    }

    @Test
    public void resumed() throws Exception {
        File dest = new File(dir, "game.bin");
        File temp = new File(dest.getPath() + ".tmp");
        dir.mkdirs();
        // What an interrupted earlier download left behind
        Files.write(temp.toPath(), Arrays.copyOf(BODY, 15000));
        Object[] finish = download(3, base + "/game.bin", dest.getPath());
        assertEquals(Arrays.asList("HEAD /game.bin", "GET /game.bin bytes=15000-"), heard);
        assertEquals(0, finish[3]);
        assertNull(finish[4]);
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
        // Progress counts the bytes already there
        assertEquals(Arrays.asList((long) BODY.length, (long) BODY.length), lastProgress(3));
    }

    @Test
    public void failed() {
        Object[] missing = download(4, base + "/missing.bin", "");
        // The HTTP status goes in the error-code slot and the reason phrase in the error text.
        assertEquals(404, missing[3]);
        assertTrue(String.valueOf(missing[4]).contains("Not Found"));
        assertNull(missing[5]);
        Object[] bad = download(5, "not a url", new File(dir, "x.bin").getPath());
        // An unparseable URL fails before any request is made, so it never appears in heard.
        assertEquals(Arrays.asList(7, 5, 0, "Can't create DownloadTask for not a url", null), Arrays.asList(bad).subList(1, 6));
        assertEquals(Arrays.asList("GET /missing.bin"), heard);
    }

    @Test
    public void hostWithoutWwwKeepsItsNameAsResumeKey() throws Exception {
        String name = InetAddress.getLoopbackAddress().getHostName();
        download(6, base + "/game.bin", new File(dir, "a.bin").getPath());
        // The first probe on a host stores the host name with true, because the server advertises
        // byte ranges.
        assertEquals(Collections.singletonMap(name, true), resumingSupport());
        // The second file on that host is not probed again
        heard.clear();
        download(8, base + "/game.bin", new File(dir, "b.bin").getPath());
        assertEquals(Arrays.asList("GET /game.bin"), heard);
    }
}

/*
 * Launches the game, accepts the agreement and waits for applicationRun so the SDK is running. It
 * then forces a crash through the script call and hands the thrown exception to the host's
 * uncaught-exception path. The test passes when the server receives a HandleException request
 * describing that crash.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import example.api.ApiServer;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import script.Host;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** A crash on the GL thread reaches the handler the SDK installed there, which queues HandleException for the server. */
    @Test
    public void crashIsReportedAsHandleException() throws Exception {
        Host host = Host.launch();
        try {
            host.agree(false);
            host.await(host.server, "applicationRun", 0);
            try {
                host.call("jsbCrashlyticsCrash");
                fail("jsbCrashlyticsCrash returned");
            } catch (InvocationTargetException e) {
                host.uncaught(e.getCause());
            }
            ApiServer.Request report = host.await(host.server, "HandleException", 0);
            assertNotNull(report);
            assertEquals("UncaughtException", report.post.get("Reason"));
            assertEquals("Crashlytics: forced crash", report.post.get("ExceptionReason"));
            // The report names the thread that threw, which here is the test's own thread, since
            // the call ran on it.
            assertEquals(Thread.currentThread().getName(), report.post.get("threadName"));
        } finally {
            host.server.stop();
        }
    }
}

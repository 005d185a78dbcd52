/*
 * Launches the scripted host under Robolectric and checks the SDK is not initialized before the
 * consent call agree(false). It then waits on the host's server for the applicationRun request and
 * checks its appId, its hash flag and a non-empty application map. Two log lines and the
 * ServerData request follow the rest of startup. The server is stopped in a finally block, so a
 * failed assertion does not leave it running.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.api.ApiServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.MRGService;

import script.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** First launch: Agree starts the SDK with MRGService.xml, the session runs and ServerData reaches the app's listener. */
    @Test
    public void agreeStartsSdkSessionAndServerData() throws Exception {
        Host host = Host.launch();
        try {
            assertFalse(MRGService.isInitialized());
            host.agree(false);
            ApiServer.Request run = host.await(host.server, "applicationRun", 0);
            assertEquals("monsterhustle-app", run.get.get("appId"));
            assertEquals(Boolean.TRUE, run.hashOk);
            assertTrue(((Map<?, ?>) run.post.get("application")).size() > 0);
            // the MyTracker element of MRGService.xml reached its module
            assertTrue(Await.logged("MyTracker", "createTracker monsterhustle-tracker"));
            host.await(host.server, "ServerData", 0);
            Await.until(host, "MrgsHelper's ServerData callback", () -> Await.logged("MrgsHelper", "loadServerDataDidFinished"));
        } finally {
            host.server.stop();
        }
    }
}

package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.UserManager;

/** The rules the SDK's jobs rest on, called on the SDK's classes directly (no transfer thread). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String SDK = "ru.pelraro.mrgservice.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MRGService.setAppContext(app);
        // once the device id is known, requests are filled and queued synchronously
        CountDownLatch known = new CountDownLatch(1);
        DeviceInfo.getInstance().getOpenUdid(id -> known.countDown());
        for (int i = 0; i < 250 && !known.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, known.getCount());
        queue().clear();
    }

    @Test
    public void sendNowGoesFirstAndReturnsFirstAfterFailure() throws Exception {
        TransferManager.send(request("a", false));
        TransferManager.send(request("b", true));
        TransferManager.send(request("c", false));
        assertEquals(Arrays.asList("b", "a", "c"), actions());
        field(TransferManager.class, "listener").set(null, MRGService.getInstance());
        Object callback = create("SendCallbackImpl");
        Method failed = method(callback.getClass(), "onException", MRGSMap.class, Exception.class);
        MRGSMap b = queue().remove(0);
        MRGSMap a = queue().remove(0);
        failed.invoke(callback, a, new Exception("down"));
        failed.invoke(callback, b, new Exception("down"));
        assertEquals(Arrays.asList("b", "c", "a"), actions());
    }

    @Test
    public void savedQueueIsRestoredAheadOfNewEntries() throws Exception {
        queue().add(entry("x"));
        queue().add(entry("y"));
        ((Runnable) create("BufferSaver")).run();
        queue().clear();
        queue().add(entry("z"));
        method(TransferManager.class, "restore").invoke(null);
        assertEquals(Arrays.asList("x", "y", "z"), actions());
    }

    @Test
    public void usersArePersistedAndReloadedBySlot() throws Exception {
        UserManager users = UserManager.getInstance();
        // the SDK fixes this path once per process; Robolectric gives each test its own files dir
        new File((String) field(UserManager.class, "usersFilePath").get(null)).getParentFile().mkdirs();
        assertEquals("ann", users.registerInFreeSlot("ann"));
        assertEquals("bob", users.registerInFreeSlot("bob"));
        assertNull(users.registerInFreeSlot("ann"));
        users.persistUsers();
        field(UserManager.class, "users").set(users, null);
        MRGSMap reloaded = users.getUsers();
        assertEquals("ann", ((MRGSMap) reloaded.get(1)).get("userId"));
        assertEquals("bob", ((MRGSMap) reloaded.get(2)).get("userId"));
        assertTrue(users.authorizeUser("bob"));
        assertEquals("bob", users.getCurrentUserId());
        assertFalse(users.authorizeUser("carl"));
    }

    @Test
    public void settingsFileFillsSettingsAndModules() throws Exception {
        MRGService service = MRGService.getInstance();
        Object parser = create("MrgServiceXmlParser");
        assertEquals(Boolean.TRUE, method(parser.getClass(), "load", android.content.Context.class).invoke(parser, app));
        Bundle settings = (Bundle) method(parser.getClass(), "toBundle").invoke(parser);
        assertEquals(Boolean.TRUE, settings.get("crashReports"));
        assertEquals(Boolean.FALSE, settings.get("debug"));
        assertEquals("google", settings.get("billing"));
        assertEquals(Boolean.TRUE, field(MRGService.class, "crashReports").get(service));
        // every element found its module; <MyTracker enable="true" appId=...> switched the tracker on
        assertFalse(Await.logged("MRGService", "MRGService.xml: unknown module"));
        assertEquals(Boolean.TRUE, method(service.getPushManager().getClass(), "isEnabled").invoke(service.getPushManager()));
        assertEquals("monsterhustle-tracker", field(service.getPushManager().getClass(), "appId").get(service.getPushManager()));
    }

    private static MRGSMap request(String action, boolean sendNow) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        if (sendNow) {
            request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        }
        return request;
    }

    private static MRGSMap entry(String action) {
        MRGSMap entry = new MRGSMap("status", 1);
        entry.put("params", new MRGSMap("GET", new MRGSMap("action", action)));
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static List<MRGSMap> queue() throws Exception {
        return (List<MRGSMap>) field(TransferManager.class, "sendQueue").get(null);
    }

    private static List<Object> actions() throws Exception {
        List<Object> actions = new ArrayList<>();
        for (MRGSMap entry : queue()) {
            actions.add(entry.getFromPath("params", "GET", "action"));
        }
        return actions;
    }

    private static Object create(String name) throws Exception {
        Constructor<?> constructor = Class.forName(SDK + name).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Method method(Class<?> owner, String name, Class<?>... types) throws Exception {
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

/*
 * Tests the SDK's internal rules by calling its classes directly on the test thread, with no
 * transfer thread running. It covers ordering in TransferManager's send queue, saving and
 * restoring that queue, user slots, session time across a day change, the time-zone string,
 * promo-code error handling and the settings file. Private fields, methods and classes are reached
 * through the reflection helpers at the end. setUp first waits for the device id, then empties the
 * shared static queue.
 */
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
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.ApplicationSession;
import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MrgUtils;
import ru.pelraro.mrgservice.PromoCodeManager;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.UserManager;

/** The rules the SDK rests on, called on the SDK's classes directly (no transfer thread). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Package prefix for create, which loads SDK classes by simple name.
     */
    private static final String SDK = "ru.pelraro.mrgservice.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MRGService.setAppContext(app);
        // once the device id is known, requests are filled and queued synchronously
        CountDownLatch known = new CountDownLatch(1);
        DeviceInfo.getInstance().getOpenUdid(id -> known.countDown());
        // Up to 250 waits of 20 ms, about five seconds, with the main looper idled between them so
        // the id callback can run.
        for (int i = 0; i < 250 && !known.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, known.getCount());
        // sendQueue is static, so entries from startup or earlier tests are dropped.
        queue().clear();
    }

    @Test
    public void sendNowGoesFirstAndReturnsFirstAfterFailure() throws Exception {
        TransferManager.send(request("a", false));
        TransferManager.send(request("b", true));
        TransferManager.send(request("c", false));
        // SEND_NOW puts b ahead of the ordinary entries, which keep their arrival order.
        assertEquals(Arrays.asList("b", "a", "c"), actions());
        // The callback reports through this static listener, so it is set before any failure is
        // fed in.
        field(TransferManager.class, "listener").set(null, MRGService.getInstance());
        Object callback = create("SendCallbackImpl");
        Method failed = method(callback.getClass(), "onException", MRGSMap.class, Exception.class);
        MRGSMap b = queue().remove(0);
        // Taking b and a off the queue stands for their being in flight, which leaves only c.
        MRGSMap a = queue().remove(0);
        failed.invoke(callback, a, new Exception("down"));
        failed.invoke(callback, b, new Exception("down"));
        // a failed first and went to the back, giving c, a. b, marked send-now, went back to the
        // front, giving b, c, a.
        assertEquals(Arrays.asList("b", "c", "a"), actions());
    }

    @Test
    public void savedQueueIsRestoredAheadOfNewEntries() throws Exception {
        queue().add(entry("x"));
        queue().add(entry("y"));
        ((Runnable) create("BufferSaver")).run();
        queue().clear();
        queue().add(entry("z"));
        // restore is private and static; it reads the file back into the queue.
        method(TransferManager.class, "restore").invoke(null);
        // The saved x and y come back in order, ahead of z, which was queued later.
        assertEquals(Arrays.asList("x", "y", "z"), actions());
    }

    @Test
    public void usersArePersistedAndReloadedBySlot() throws Exception {
        UserManager users = UserManager.getInstance();
        // the SDK fixes this path once per process; Robolectric gives each test its own files dir
        new File((String) field(UserManager.class, "usersFilePath").get(null)).getParentFile().mkdirs();
        assertEquals("ann", users.registerInFreeSlot("ann"));
        assertEquals("bob", users.registerInFreeSlot("bob"));
        // Registering the same id a second time returns null.
        assertNull(users.registerInFreeSlot("ann"));
        users.persistUsers();
        // Nulling the cached users forces getUsers to read the file that persistUsers wrote.
        field(UserManager.class, "users").set(users, null);
        MRGSMap reloaded = users.getUsers();
        // Users are keyed by slot number, in registration order.
        assertEquals("ann", ((MRGSMap) reloaded.get(1)).get("userId"));
        assertEquals("bob", ((MRGSMap) reloaded.get(2)).get("userId"));
        assertTrue(users.authorizeUser("bob"));
        assertEquals("bob", users.getCurrentUserId());
        // Only stored users can be authorized.
        assertFalse(users.authorizeUser("carl"));

        // with ten users stored, a busy slot is still refused
        for (int i = 3; i <= 10; i++) {
            assertEquals("user" + i, users.registerInFreeSlot("user" + i));
        }
        // registerUser into an occupied slot returns null and leaves slot 2's user in place.
        assertNull(users.registerUser("zed", 2));
        assertEquals("bob", ((MRGSMap) users.getUsers().get(2)).get("userId"));
    }

    @Test
    public void newDayAddsTheSessionSoFarToTheStoredTotalOnce() throws Exception {
        ApplicationSession session = ApplicationSession.getInstance();
        MrgUtils.putIntPref("allSessionKey", 3600);
        MrgUtils.putIntPref("currentDayKey", 0); // no day of the month: the day has changed
        // The session began 100 s ago.
        field(ApplicationSession.class, "sessionStartTime").set(session, MrgUtils.currentTimeSeconds() - 100);
        Method update = method(ApplicationSession.class, "updateSessionTime");
        update.invoke(session);
        // Running the update twice must not add the 100 s twice.
        update.invoke(session);
        method(ApplicationSession.class, "sendApplicationExit").invoke(session);
        int total = MrgUtils.getIntPref("allSessionKey", 0);
        // 3600 + 100 = 3700, with two seconds' slack for the clock moving during the test. A
        // double count would give at least 3800.
        assertTrue("total " + total, total >= 3700 && total <= 3702);
    }

    @Test
    public void timeZoneOffsetKeepsMinutesUnsigned() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            // The sign appears once, then two-digit hours and minutes, so -03:30 becomes -0330
            // with no second minus on the minutes.
            assertEquals("-0330", DeviceInfo.getInstance().getTimeZoneOffset());
        } finally {
            // The default zone is JVM-wide, so it is put back even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void promoCodeAnswerWithoutResponseIsReportedAsError() throws Exception {
        List<String> errors = new ArrayList<>();
        PromoCodeManager.getInstance().setListener(new PromoCodeManager.PromoCodeListener() {
            @Override
            public void onPromoCodes(MRGSList codes) {
            }

            @Override
            public void onPromoCode(MRGSMap code) {
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });
        // A createPromoCode answer that carries no response entry must reach onError exactly once.
        method(PromoCodeManager.class, "handleResponse", MRGSMap.class).invoke(PromoCodeManager.getInstance(), new MRGSMap("action", "createPromoCode"));
        assertEquals(1, errors.size());
    }

    @Test
    public void settingsFileFillsSettingsAndModules() throws Exception {
        MRGService service = MRGService.getInstance();
        Object parser = create("MrgServiceXmlParser");
        // load returns true when the settings file was read.
        assertEquals(Boolean.TRUE, method(parser.getClass(), "load", android.content.Context.class).invoke(parser, app));
        Bundle settings = (Bundle) method(parser.getClass(), "toBundle").invoke(parser);
        assertEquals(Boolean.TRUE, settings.get("crashReports"));
        assertEquals(Boolean.FALSE, settings.get("debug"));
        assertEquals("google", settings.get("billing"));
        // Loading also applies the settings to the MRGService instance, as its crashReports field
        // shows.
        assertEquals(Boolean.TRUE, field(MRGService.class, "crashReports").get(service));
        // every element found its module; <MyTracker enable="true" appId=...> switched the tracker on
        assertFalse(Await.logged("MRGService", "MRGService.xml: unknown module"));
        assertEquals(Boolean.TRUE, method(service.getMyTracker().getClass(), "isEnabled").invoke(service.getMyTracker()));
        assertEquals("monsterhustle-tracker", field(service.getMyTracker().getClass(), "appId").get(service.getMyTracker()));
    }

    private static MRGSMap request(String action, boolean sendNow) {
        // Shaped like a caller's request: the action under GET, plus SENDING_PARAMS with SEND_NOW
        // when asked.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        if (sendNow) {
            request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        }
        return request;
    }

    private static MRGSMap entry(String action) {
        // Shaped like an entry already in the queue, with the request under params, which is where
        // actions() reads the action.
        MRGSMap entry = new MRGSMap("status", 1);
        entry.put("params", new MRGSMap("GET", new MRGSMap("action", action)));
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static List<MRGSMap> queue() throws Exception {
        // This is the live static list, so changes made through it change the SDK's queue.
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
        // Loads the class by simple name under SDK and calls its no-argument constructor, private
        // or not.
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

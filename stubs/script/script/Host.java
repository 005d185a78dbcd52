/*
 * Plays the Android system and the user around MainActivity under Robolectric. The constructor
 * registers the store's billing service before building the activity, so the activity finds the
 * service when setup() binds to it. The other methods then feed input: the agreement page, results
 * for started screens, broadcasts, pushes, downloads and direct jsb* calls. Each of them ends in
 * settle(), which keeps idling the main looper in 10 ms steps so that posted work and background
 * threads get to run.
 */
package script;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStore;
import com.briravio.MainActivity;
import com.briravio.MyMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.lib.Cocos2dxDownloader;

import example.api.ApiServer;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for the start and the tests: the Android system around the app (the installed
 * store app, the server the SDK talks to, the activity's lifecycle, push delivery) and the user
 * (answering the agreement dialog and the screens started for a result).
 */
public final class Host {
    public static final String STORE_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public final ApiServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Screens started for a result that wait for `result`, oldest first. */
    private final Deque<ShadowActivity.IntentForResult> waiting = new ArrayDeque<>();
    private Cocos2dxDownloader downloader;
    private int lastTask;

    private Host(ApiServer server) {
        this.server = server;
        installStore();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(300);
    }

    /** Starts the server stand-in, installs the store app and launches MainActivity. */
    public static Host launch() throws Exception {
        ApiServer server = ApiServer.start();
        server.setSecret("monsterhustle-secret");
        return new Host(server);
    }

    /** The installed store app: answers the v3 billing bind and shows up in service queries. */
    static void installStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(STORE_BIND).setPackage("com.android.vending");
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, new InAppBillingStore());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = store.getPackageName();
        info.serviceInfo.name = store.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(STORE_BIND), info);
    }

    /** Lets posted work and the app's background threads run for about that long. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits at most 15 s, while the main looper runs, for the condition to hold; false if it never did. */
    public boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(200);
        }
        return true;
    }

    /** The index-th request with this action that the server has seen, waited for (see until); null if it never came. */
    public ApiServer.Request await(ApiServer server, String action, int index) {
        ApiServer.Request[] found = new ApiServer.Request[1];
        until(() -> (found[0] = server.requests().stream().filter(r -> r.action.equals(action)).skip(index).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Calls a jsb* method as the game script does (over JNI, so private ones too). */
    public Object call(String name, Object... args) throws Exception {
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(activity, args);
                settle(300);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Submits the agreement page as the user does: Agree, with or without the e-mail box. */
    public void agree(boolean contact) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = find(dialog.getWindow().getDecorView());
        String url = "https://mrgs.my.com/mrgsgdpr/accept?checkboxAgree=1" + (contact ? "&checkboxContact=1" : "");
        // The agreement is submitted by handing the accept URL straight to the WebView client's
        // onPageStarted. No page is loaded, since Robolectric's WebView renders nothing.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        settle(500);
    }

    /** The Back key on the agreement dialog. */
    public void back() {
        ShadowDialog.getLatestDialog().onBackPressed();
        settle(300);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Takes the activities started since the last look: screens started for a result wait for `result`, the others (a browser for a URL) are returned. */
    public List<Intent> started() {
        ShadowActivity screen = shadowOf((Activity) activity);
        List<Intent> others = new ArrayList<>();
        for (ShadowActivity.IntentForResult started; (started = screen.getNextStartedActivityForResult()) != null; ) {
            // Robolectric records a plain startActivity with request code -1, so a negative code
            // marks screens nobody waits on for a result.
            if (started.requestCode < 0) {
                others.add(started.intent);
            } else {
                waiting.add(started);
            }
        }
        return others;
    }

    /** Answers the screen last started for a result (the Facebook log-in or share screen). */
    public boolean result(int resultCode, Intent data) {
        started();
        ShadowActivity.IntentForResult started = waiting.poll();
        if (started == null) {
            return false;
        }
        shadowOf((Activity) activity).receiveResult(started.intent, resultCode, data);
        settle(300);
        return true;
    }

    /** Hands what a jsb* call threw to the calling thread's uncaught-exception handler, as Android's runtime does. */
    public void uncaught(Throwable thrown) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, thrown);
        settle(300);
    }

    /** Starts a download as the engine does for the game script's downloader: to memory without a path, else to that file. Returns the task id. */
    public int download(String url, String path) {
        if (downloader == null) {
            downloader = Cocos2dxDownloader.createDownloader(1, 30, ".tmp", 4);
        }
        Cocos2dxDownloader.createTask(downloader, ++lastTask, url, path == null ? "" : path, new String[0]);
        return lastTask;
    }

    /** The store's install-referrer broadcast, as the store sends it to the app after an install. */
    public void referrer(String referrer) {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()).putExtra("referrer", referrer));
        settle(300);
    }

    /** Hands a push message with this data to the messaging service. */
    public void push(Map<String, String> data) {
        MyMessagingService service = Robolectric.buildService(MyMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        settle(100);
    }
}

/*
 * Runs the app through JUnit under Robolectric and reads commands from standard input, one per
 * line, until the input ends. The first word picks a host action. Any other word is taken as the
 * name of a MainActivity jsb* method, and the remaining words are converted to that method's
 * parameter types. A failing command prints its cause and does not stop the loop.
 */
package script;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import com.briravio.MainActivity;

/**
 * The start: runs the app in Robolectric and reads script lines from standard input (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = Host.launch();
        System.out.println("[host] MainActivity started; server at " + host.server.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = split(line.trim());
            if (words.isEmpty()) {
                continue;
            }
            try {
                run(host, words.get(0), words.subList(1, words.size()));
                for (Intent started : host.started()) {
                    System.out.println("[host] activity started: " + started.getAction() + " " + started.getData());
                }
            } catch (Exception e) {
                System.out.println("[host] " + line + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        host.settle(500);
        host.server.stop();
    }

    private static void run(Host host, String command, List<String> args) throws Exception {
        switch (command) {
            case "agree": host.agree(args.contains("contact")); return;
            case "back":
                host.back();
                System.out.println("[host] MainActivity " + (host.activity.isFinishing() ? "finished" : "still running"));
                return;
            case "result": {
                String kind = args.isEmpty() ? "ok" : args.get(0);
                Intent data = new Intent();
                if (kind.equals("error")) {
                    data.putExtra("error", args.size() > 1 ? args.get(1) : "error");
                }
                int code = kind.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                System.out.println(host.result(code, data) ? "[host] result delivered" : "[host] no screen waits for a result");
                return;
            }
            case "push": {
                Map<String, String> data = new LinkedHashMap<>();
                for (String pair : args) {
                    int eq = pair.indexOf('=');
                    data.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                ShadowNotificationManager notifications = shadowOf(host.activity.getSystemService(NotificationManager.class));
                int before = notifications.size();
                host.push(data);
                List<Notification> shown = notifications.getAllNotifications();
                Notification last = shown.size() > before ? shown.get(shown.size() - 1) : null;
                System.out.println("[host] notifications shown: " + shown.size() + (last == null ? "" : "; new: "
                        + last.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + last.extras.getCharSequence(Notification.EXTRA_TEXT)));
                return;
            }
            case "pause": host.controller.pause(); break;
            case "resume": host.controller.resume(); break;
            case "stop": host.controller.pause().stop(); break;
            case "start": host.controller.restart().resume(); break;
            case "wait": host.settle(Long.parseLong(args.get(0))); return;
            case "download":
                System.out.println("[host] download task " + host.download(args.get(0), args.size() > 1 ? args.get(1) : null) + " started");
                break;
            case "referrer": host.referrer(args.get(0)); return;
            default: {
                Object[] values = arguments(command, args);
                Object result;
                try {
                    result = host.call(command, values);
                } catch (InvocationTargetException e) {
                    host.uncaught(e.getCause());
                    System.out.println("[host] " + command + " threw " + e.getCause() + "; handed to the thread's uncaught-exception handler");
                    return;
                }
                if (result != null) {
                    System.out.println("=> " + (result instanceof String[] ? Arrays.toString((String[]) result) : result));
                }
                if (command.equals("jsbCopyToClipboard")) {
                    ClipData clip = host.activity.getSystemService(ClipboardManager.class).getPrimaryClip();
                    System.out.println("[host] clipboard: " + (clip == null ? null : clip.getItemAt(0).getText()));
                }
                return;
            }
        }
        host.settle(300);
    }

    /** Converts the words to the parameter types of the jsb* method, as the script bridge does. */
    private static Object[] arguments(String name, List<String> words) throws NoSuchMethodException {
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != words.size()) {
                continue;
            }
            Object[] args = new Object[words.size()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                String word = words.get(i);
                if (types[i] == int.class) {
                    args[i] = Integer.parseInt(word);
                } else if (types[i] == String[].class) {
                    // Only int, String[] and String parameters are converted; for example, "[a,b]"
                    // gives {"a","b"}, "[]" gives an empty array, and the word null gives null.
                    String list = word.replaceAll("^\\[|\\]$", "");
                    args[i] = list.isEmpty() ? new String[0] : list.split(",");
                } else {
                    args[i] = word.equals("null") ? null : word;
                }
            }
            return args;
        }
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments");
    }

    /** Splits a line into words; "double quotes" keep spaces inside one word. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (c == ' ' && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                (word == null ? word = new StringBuilder() : word).append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}

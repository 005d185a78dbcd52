/*
 * Receives MainActivity's native jsbDispatch* calls under Robolectric and records each one as
 * "name(arg, ...)" in one shared list, in the order they were heard.
 */
package script;

import com.briravio.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game's script side (the Cocos2d-x JS code behind the native jsbDispatch* methods):
 * Robolectric routes each native dispatch of MainActivity here, where it is recorded and printed.
 */
@Implements(MainActivity.class)
public class ScriptSide extends ShadowActivity {
    /** Every dispatch heard, in order, as "name(arg, ...)". */
    public static final List<String> dispatches = new ArrayList<>();

    private static void record(String name, Object... args) {
        String line = name + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")";
        dispatches.add(line);
        System.out.println("[script] " + line);
    }

    /**
     * Each shadow only records and prints the call. No game script runs, so nothing that the game
     * would do on a dispatch follows.
     */
    @Implementation protected void jsbDispatchMrgsGdprChecked() { record("jsbDispatchMrgsGdprChecked"); }
    @Implementation protected void jsbDispatchIapSkuDetailsResult(String json) { record("jsbDispatchIapSkuDetailsResult", json); }
    @Implementation protected void jsbDispatchIapPurchasesUpdate() { record("jsbDispatchIapPurchasesUpdate"); }
    @Implementation protected void jsbDispatchIapPurchaseCancelled() { record("jsbDispatchIapPurchaseCancelled"); }
    @Implementation protected void jsbDispatchIapConsumeError(String err) { record("jsbDispatchIapConsumeError", err); }
    @Implementation protected void jsbDispatchIapSkuDetailsError(String err) { record("jsbDispatchIapSkuDetailsError", err); }
    @Implementation protected void jsbDispatchIapPurchaseError(String err) { record("jsbDispatchIapPurchaseError", err); }
    @Implementation protected void jsbDispatchFacebookAccessTokenChanged() { record("jsbDispatchFacebookAccessTokenChanged"); }
    @Implementation protected void jsbDispatchFacebookProfileChanged() { record("jsbDispatchFacebookProfileChanged"); }
    @Implementation protected void jsbDispatchFacebookLogInError(String message) { record("jsbDispatchFacebookLogInError", message); }
    @Implementation protected void jsbDispatchFacebookLogInCancel() { record("jsbDispatchFacebookLogInCancel"); }
    @Implementation protected void jsbDispatchFacebookLogInSuccess() { record("jsbDispatchFacebookLogInSuccess"); }
    @Implementation protected void jsbDispatchFacebookShareSuccess() { record("jsbDispatchFacebookShareSuccess"); }
    @Implementation protected void jsbDispatchFacebookShareError(String message) { record("jsbDispatchFacebookShareError", message); }
    @Implementation protected void jsbDispatchFacebookShareCancel() { record("jsbDispatchFacebookShareCancel"); }
    @Implementation protected void jsbDispatchAdvertisingId(String id) { record("jsbDispatchAdvertisingId", id); }
    @Implementation protected void jsbDispatchFirebaseMessagingToken(String token) { record("jsbDispatchFirebaseMessagingToken", token); }
    @Implementation protected void jsbDispatchAfInstallConversionData(String jsonMap) { record("jsbDispatchAfInstallConversionData", jsonMap); }
    @Implementation protected void jsbDispatchAfInstallConversionError(String message) { record("jsbDispatchAfInstallConversionError", message); }
    @Implementation protected void jsbDispatchAfUid(String uid) { record("jsbDispatchAfUid", uid); }
}

/*
 * Decides whether to show the agreement dialog, records the user's answer and reports it to the
 * app's listener. start moves to the main thread, and showAgreement compares the requested version
 * with the one saved in the "mrgsgdpr" preferences. When the requested version is newer, it checks
 * the country, first by locale and then, for non-EU locales, through CountryChecker. EU users see
 * AgreementDialog, whose result comes back through this object's Callback methods; other users are
 * accepted with defaultAccepted. acceptAgreement saves the choice and the version, and
 * sendAgreement then posts a record through ConsentChecker, keeping it for resendSavedParams if
 * the post fails.
 */
package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import ru.pelraro.mrgservice.ApplicationSession;
import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MrgUtils;
import ru.pelraro.mrgservice.MrgsJsonConverter;
import ru.pelraro.mrgservice.OpenUdidCache;
import ru.pelraro.mrgservice.ServiceApi;
import ru.pelraro.mrgservice.ThreadPoolManager;
import ru.pelraro.mrgservice.util.Pair;
import ru.pelraro.mrgservice.util.StreamUtils;
import ru.pelraro.mrgservice.util.optional.Optional;

public class GdprManager implements ServiceApi, ServiceApi.Callback {
    /**
     * Two-letter country codes, matched exactly and case-sensitively against Locale or server
     * values.
     */
    private static final String[] euCountryCodes = {"BE", "FR", "DE", "IT", "LU", "NL", "DK", "GB", "IE", "GR", "PT", "ES", "AT", "FI", "SE", "CY", "CZ", "EE", "HU", "LV", "LT", "MT", "PL", "SK", "SI", "BG", "RO", "HR"};
    private int agreementVersion;
    private Activity activity;
    String appId;
    String country;
    private boolean forceAccept;

    private ServiceApi.Callback listener;
    /**
     * Passed to the dialog as its container background colour.
     */
    private int dialogBackgroundColor = -1;
    /**
     * When false (see setEnabled), showAgreement skips the country test and always shows the
     * dialog.
     */
    private boolean checkCountry = true;
    /**
     * The advertising choice recorded for users found outside the EU, who never see the dialog.
     */
    boolean defaultAccepted = true;

    public GdprManager() {
        this.agreementVersion = 1;
    }

    @Override
    public void start(final Activity activity, final String appId, InputStream dialogHtmlStream, int version) {
        // Moves to the main thread because showAgreement may build and show a dialog. The stream
        // is read later, possibly after a country request, so the caller must keep it open.
        ThreadPoolManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GdprManager.this.showAgreement(activity, appId, dialogHtmlStream, version);
            }
        });
    }

    final void showAgreement(Activity activity, String appId, InputStream dialogHtmlStream, int version) {
        // Stored before any check, so getCode and later sends use the requested version even when
        // the method returns early.
        this.appId = appId;
        this.agreementVersion = version;
        if (activity == null) {
            Logger.error("showDefaultAgreementAtActivity activity is null");
            ServiceApi.Callback callback = this.listener;
            if (callback != null) {
                callback.onComplete();
                return;
            }
            return;
        }
        this.activity = activity;
        if (dialogHtmlStream == null) {
            Logger.error("showDefaultAgreementAtActivity input stream is null");
            ServiceApi.Callback callback = this.listener;
            if (callback != null) {
                callback.onComplete();
                return;
            }
            return;
        }
        // Example: with nothing saved the status is -1, so version 1 is outdated and the flow
        // continues; a saved 2 with version 1 ends here with onResult(forceAccept) and no dialog.
        if (!isVersionOutdated(activity, version)) {
            Logger.trace("showAgreementAtActivity no need to show agreement");
            ServiceApi.Callback callback = this.listener;
            if (callback != null) {
                callback.onResult(this.forceAccept);
                return;
            }
            return;
        }
        // The locale's country, for example "DE", or an empty string when the locale has none; an
        // empty string is not in the EU list and so triggers the server check.
        this.country = getCountryCode();
        // Outside the EU by locale: ask the server for the country before deciding.
        if (this.checkCountry && !isEuCountry(this.country)) {
            new CountryChecker(new CountryChecker.CountryListener() {
                @Override
                public void onCountryReceived(String country) {
                    // Example with a "US" locale: a server answer of "DE" shows the dialog, "US"
                    // accepts with defaultAccepted and dialog=0, and a null answer from a failed
                    // request falls back to showing the dialog.
                    if (country != null) {
                        GdprManager.this.country = country;
                        if (!GdprManager.this.isEuCountry(GdprManager.this.country)) {
                            GdprManager.this.acceptAgreement(GdprManager.this.defaultAccepted, false);
                            return;
                        }
                    }
                    GdprManager.this.showAgreementDialog(activity, dialogHtmlStream);
                }
            }).fetchCountry();
        } else {
            showAgreementDialog(activity, dialogHtmlStream);
        }
    }

    private String getCountryCode() {
        Locale current = Locale.getDefault();
        return current.getCountry();
    }

    private boolean isEuCountry(String country) {
        Logger.trace("MRGSGDPR isEU: " + country);
        // Builds a fresh set on each call; membership is an exact string match, so "de" would not
        // count.
        Set<String> euCountrySet = new TreeSet<>(Arrays.asList(euCountryCodes));
        return euCountrySet.contains(country);
    }

    private void showAgreementDialog(Activity activity, InputStream dialogHtmlStream) {
        // The activity may have started finishing while the country request ran, and in that case
        // only onComplete is reported.
        if (activity == null || activity.isFinishing()) {
            ServiceApi.Callback callback = this.listener;
            if (callback != null) {
                callback.onComplete();
                return;
            }
            return;
        }
        try {
            // The whole stream is read here; a read error, or a failure to build or show the
            // dialog, ends in onComplete instead.
            String html = StreamUtils.readToString(dialogHtmlStream);
            AgreementDialog dialog = new AgreementDialog(activity, html);
            dialog.setBackgroundColor(this.dialogBackgroundColor);
            dialog.setFullScreen(true);
            // This object receives the dialog's onResult and onComplete and forwards them.
            dialog.setCallback(this);
            dialog.show();
        } catch (Throwable th) {
            Logger.error("showDefaultAgreementAtActivity can not read input stream");
            ServiceApi.Callback callback = this.listener;
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    final String getLanguage() {
        Locale current = Locale.getDefault();
        return current.getLanguage();
    }

    @Override
    public void setListener(ServiceApi.Callback userHasAcceptedGDPR) {
        this.listener = userHasAcceptedGDPR;
    }

    @Override
    public void onResult(boolean advertising) {
        Logger.trace("MRGSGDPR userHasAcceptedGDPR advertising: " + advertising);
        // Reached from the dialog's agree path, so the send is marked as having shown the dialog.
        acceptAgreement(advertising, true);
    }

    private boolean isVersionOutdated(Context context, int version) {
        int currentVersion = getStatus(context);
        // Example: saved -1 (never saved) with version 1 gives true; saved 1 with version 1 gives
        // false, so each version is shown once.
        return currentVersion < version;
    }

    private void persistVersion(int version) {
        // Skipped when showAgreement has not yet stored an activity.
        if (this.activity != null) {
            saveVersion(this.activity, version);
        }
    }

    private void saveVersion(Context context, int version) {
        MRGService.setAppContext(context.getApplicationContext());
        SharedPreferences preferences = MRGService.getPreferences("mrgsgdpr");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("version", version);
        editor.apply();
    }

    private Pair<MRGSMap, MRGSMap> loadSavedParams(Context context) {
        if (context == null) {
            return null;
        }
        MRGService.setAppContext(context.getApplicationContext());
        SharedPreferences preferences = MRGService.getPreferences("mrgsgdpr");
        // Both entries are stored as JSON strings; an empty or missing entry becomes a null map.
        String paramsString = preferences.getString("agreementParams", "");
        String postParamsString = preferences.getString("agreementPostParams", "");
        MRGSMap params = TextUtils.isEmpty(paramsString) ? null : MrgsJsonConverter.parseMap(paramsString);
        MRGSMap postParams = TextUtils.isEmpty(postParamsString) ? null : MrgsJsonConverter.parseMap(postParamsString);
        return new Pair<>(params, postParams);
    }

    private void saveAdvertisingChoice(boolean advertising) {
        if (this.activity != null) {
            saveAdvertising(this.activity, advertising);
        }
    }

    private void saveAdvertising(Context context, boolean advertising) {
        MRGService.setAppContext(context.getApplicationContext());
        SharedPreferences preferences = MRGService.getPreferences("mrgsgdpr");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("advertising", advertising);
        editor.apply();
    }

    private void requestCountryAndSend(final Context context, final int version, final boolean advertising, final String country, final boolean showDialog) {
        // The open UDID is fetched asynchronously and the send starts from its callback, so the
        // record may go out after acceptAgreement has already notified the listener.
        DeviceInfo.getInstance().getOpenUdid(new DeviceInfo.StringCallback() {
            @Override
            public void onResult(String openUdid) {
                GdprManager.this.sendAgreement(context, version, advertising, country, showDialog, openUdid);
            }
        });
    }

    final void clearSavedParams(Context context) {
        if (context == null) {
            return;
        }
        MRGService.setAppContext(context.getApplicationContext());
        SharedPreferences preferences = MRGService.getPreferences("mrgsgdpr");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("agreementParams");
        editor.remove("agreementPostParams");
        editor.apply();
    }

    /**
     * Overwrites any earlier saved pair, so only the most recent failed send is kept; both maps
     * must be non-null.
     */
    final void saveParams(Context context, MRGSMap g, MRGSMap post) {
        if (context == null) {
            return;
        }
        MRGService.setAppContext(context.getApplicationContext());
        SharedPreferences preferences = MRGService.getPreferences("mrgsgdpr");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("agreementParams", g.asJsonString());
        editor.putString("agreementPostParams", post.asJsonString());
        editor.apply();
    }

    final void sendAgreement(final Context context, final int version, final boolean advertising, final String country, final boolean showDialog, final String openUdid) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                final MRGSMap g = new MRGSMap();
                final MRGSMap post = new MRGSMap();
                Optional<String> hash = OpenUdidCache.getGdprHashKey();
                // Uses the cached hash key when there is one, otherwise a newly generated session
                // key.
                String osHash = hash.isPresent() ? hash.get() : MrgUtils.generateSessionKey();
                String appVersion = ApplicationSession.getInstance().getAppVersion();
                String bundleName = ApplicationSession.getInstance().getBundleName();
                String idfa = DeviceInfo.getInstance().getAdvertisingId();
                String language = GdprManager.this.getLanguage();
                int time = MrgUtils.currentTimeSeconds();
                // The flags are sent as integers; for example, advertising true with showDialog
                // false gives sendEmail=1 and dialog=0.
                int sendEmail = advertising ? 1 : 0;
                int dialog = showDialog ? 1 : 0;
                g.addObject("action", "mrgsgdpr");
                g.addObject("agreementVersion", version);
                g.addObject("hash", osHash);
                g.addObject("appVersion", appVersion);
                g.addObject("appName", bundleName);
                // Device identifiers go in the POST body; the rest goes in the query string.
                post.addObject("openUDID", openUdid);
                post.addObject("idfa", idfa);
                g.addObject("appId", GdprManager.this.appId);
                g.addObject("language", language);
                g.addObject("country", country);
                g.addObject("time", time);
                g.addObject("sendEmail", sendEmail);
                g.addObject("dialog", dialog);
                Logger.trace("MRGSGDPR sendUserAcceptedAgreement: " + g);
                // Params that failed to send are kept so they can be resent later.
                new ConsentChecker(new ConsentChecker.ConsentListener() {
                    @Override
                    public void onConsent(boolean success) {
                        // A failed send is saved under fixed keys for resendSavedParams; a
                        // successful one leaves any stored pair alone.
                        if (!success) {
                            GdprManager.this.saveParams(context, g, post);
                        }
                    }
                }).checkConsent(g, post);
            }
        });
    }

    private void acceptAgreement(boolean advertising, boolean showDialog) {
        // forceAccept overrides the user's choice or the default, so the value saved and reported
        // is then true.
        if (this.forceAccept) {
            advertising = true;
        }
        saveAdvertisingChoice(advertising);
        // Saving the version makes isVersionOutdated false for it, so this agreement version is
        // not shown again.
        persistVersion(this.agreementVersion);
        // Falls back to the locale country when no country has been set.
        requestCountryAndSend(this.activity, this.agreementVersion, advertising, this.country != null ? this.country : getCountryCode(), showDialog);
        if (this.listener != null) {
            // The listener is told synchronously, before the background send finishes or fails.
            this.listener.onResult(advertising);
        } else {
            Logger.trace("MRGSGDPR userHasAcceptedGDPR delegate is null");
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.checkCountry = enabled;
    }

    @Override
    public int getStatus(Context context) {
        if (context != null) {
            MRGService.setAppContext(context.getApplicationContext());
            SharedPreferences preferences = MRGService.getPreferences("mrgsgdpr");
            // -1 means no agreement has been recorded, which is below any version of zero or more.
            return preferences.getInt("version", -1);
        }
        return -1;
    }

    @Override
    public void setStatus(int status) {
        // Sets the version that getCode returns; showAgreement overwrites it with its own
        // argument.
        this.agreementVersion = status;
    }

    @Override
    public int getCode() {
        return this.agreementVersion;
    }

    @Override
    public void onComplete() {
        // Reached from the dialog's back button as well as from its load failures; both are
        // forwarded to the listener as onComplete.
        Logger.error("MRGSGDPR Error showing dialog");
        ServiceApi.Callback callback = this.listener;
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void resendSavedParams(final Context context) {
        // Nothing is sent when no record was saved or its query map is missing; a missing POST map
        // is sent with no form fields.
        Pair<MRGSMap, MRGSMap> pair = loadSavedParams(context);
        if (pair == null) {
            return;
        }
        MRGSMap g = pair.first;
        MRGSMap post = pair.second;
        if (g == null) {
            return;
        }
        new ConsentChecker(new ConsentChecker.ConsentListener() {
            @Override
            public void onConsent(boolean success) {
                if (success) {
                    // The record is cleared only on success, so a failed resend keeps it for the
                    // next call.
                    clearSavedParams(context);
                }
            }
        }).checkConsent(g, post);
    }
}

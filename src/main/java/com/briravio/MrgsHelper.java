package com.briravio;

import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.truepilots.monsterhustle.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.GoogleBilling;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ServerDataSender;
import ru.pelraro.mrgservice.ServiceApi;
import ru.pelraro.mrgservice.UserManager;

/**
 * Holds new-user, login and purchase reports until initMrgs has run, then replays them. Calls
 * activity.initSdks once, from whichever of onStart or onResult(boolean) gets there first.
 */
public class MrgsHelper implements ServerDataSender.Listener, ServiceApi.Callback {

    private final MainActivity activity;

    // variables
    private String mrgsAppId;
    private String mrgsAppSecret;
    private ServiceApi gdprManager;

    // state
    private boolean initialized = false;
    /**
     * Keeps initSdks to a single call, since both onStart and onResult(boolean) reach notifyMainActivity.
     */
    private boolean mainActivityNotified = false;
    /**
     * These lists fill only while initialized is false, and flushQueues empties them. There is no
     * de-duplication, so an id queued twice is sent twice.
     */
    private List<String> pendingNewUsers = new ArrayList<>();
    private List<String> pendingLogins = new ArrayList<>();
    private List<Purchase> pendingPurchases = new ArrayList<>();
    private boolean started = false;

    // c-tor
    public MrgsHelper(MainActivity _activity)
    {
        activity = _activity;
    }

    // internal methods
    private void sendPurchase(Purchase purchase)
    {
        Log.d ("MrgsHelper", "doTrackPurchase");

        GoogleBilling billing = GoogleBilling.createForStore();
        billing.purchase(purchase.getOriginalJson(), purchase.getSignature());
    }
    private void sendNewUser(String userId)
    {
        Log.d ("MrgsHelper", "doRegisterNewUser");

        UserManager userManager = UserManager.getInstance();
        userManager.registerInFreeSlot(userId);
    }
    private void sendUserLogin(String userId)
    {
        Log.d ("MrgsHelper", "doTrackUserLogin");

        UserManager userManager = UserManager.getInstance();
        userManager.authorizeUser(userId);
    }
    /**
     * The flag is set before the call, so the second of onStart and onResult(boolean) returns here at
     * once.
     */
    private void initMrgs()
    {
        if (initialized)
            return;

        initialized = true;
        Log.d ("MrgsHelper", "initMrgs");
        MRGService.initialize(activity, this, mrgsAppId, mrgsAppSecret);
    }
    private void notifyMainActivity()
    {
        if (mainActivityNotified)
            return;

        mainActivityNotified = true;
        Log.d ("MrgsHelper", "notifyMainActivity");
        activity.initSdks();
    }
    /**
     * Replays in a fixed order: new users, then logins, then purchases, clearing each list
     * afterwards. Runs only after initMrgs, so the track methods no longer add to the lists.
     */
    private void flushQueues()
    {
        Log.d("MrgsHelper", "processQueues");

        for (String userId : pendingNewUsers)
            sendNewUser(userId);
        pendingNewUsers.clear();

        for (String userId : pendingLogins)
            sendUserLogin(userId);
        pendingLogins.clear();

        for (Purchase purchase : pendingPurchases)
            sendPurchase(purchase);
        pendingPurchases.clear();
    }

    // interface
    public void trackPurchase(Purchase purchase)
    {
        Log.d ("MrgsHelper", "trackPurchase");

        if (!initialized) {
            Log.d ("MrgsHelper", "trackPurchase: not inited -> queued");
            pendingPurchases.add(purchase);
            return;
        }

        sendPurchase(purchase);
    }

    public void trackNewUser(String userId)
    {
        Log.d ("MrgsHelper", "trackNewUser");

        if (!initialized) {
            Log.d ("MrgsHelper", "trackNewUser: not inited -> queued");
            pendingNewUsers.add(userId);
            return;
        }

        sendNewUser(userId);
    }

    public void trackUserLogin(String userId)
    {
        Log.d ("MrgsHelper", "trackUserLogin");

        if (!initialized) {
            Log.d ("MrgsHelper", "trackUserLogin: not inited -> queued");
            pendingLogins.add(userId);
            return;
        }

        sendUserLogin(userId);
    }

    /**
     * Must run before onStart and onStop, which both dereference gdprManager.
     */
    public void onCreate()
    {
        Log.d ("MrgsHelper", "onCreate");

        // init gdpr manager
        gdprManager = ServiceApi.ServiceLocator.getInstance();

        gdprManager.setListener(this);
        gdprManager.setEnabled(false);
        gdprManager.setStatus(2);

        // get mrgs app id & key
        try {
            // Line one is the app id and line two the secret. A read failure aborts with an
            // unchecked exception.
            Pair<String, String> info = AssetReader.readFirstTwoLines("MRGS.txt", activity);
            mrgsAppId = info.first;
            mrgsAppSecret = info.second;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to read app data from MRGS.txt");
        }

        // show gdpr agreement screen
        InputStream inputStream = activity.getResources().openRawResource(R.raw.gdpr);
        gdprManager.start(activity, mrgsAppId, inputStream, 2);
    }

    public void onStart()
    {
        Log.d ("MrgsHelper", "onStart");
        started = true;

        // Same comparison as in onStop. When it fails nothing is flushed here, and onResult(boolean) does
        // it later.
        if (gdprManager.getStatus(activity) == gdprManager.getCode()) {
            Log.d ("MrgsHelper", "onStart: has agreement -> invoke service");

            // we have user agreement
            // initialize and start
            initMrgs();
            MRGService.getInstance().onStart(activity);
            // process delayed actions (new users, logins, purchases)
            flushQueues();
            // notify the main activity
            notifyMainActivity();
        }
        else {
            Log.d ("MrgsHelper", "onStart: no agreement yet -> ignore");
        }
    }

    public void onStop()
    {
        Log.d ("MrgsHelper", "onStop");
        started = false;

        if (gdprManager.getStatus(activity) == gdprManager.getCode()) {
            Log.d ("MrgsHelper", "onStop: has agreement -> invoke service");
            MRGService.getInstance().onStop(activity);
        }
        else {
            Log.d ("MrgsHelper", "onStop: no agreement yet -> ignore");
        }
    }

    //
    // implementation of callbacks for MRGS Service API
    //
    @Override
    public void onServerDataReceived(MRGSMap serverData)
    {
        Log.d ("MrgsHelper", "loadServerDataDidFinished");
        // nothing to do
    }

    @Override
    public void onPromoBannersReceived(MRGSMap promoBanners)
    {
        Log.d ("MrgsHelper", "loadPromoBannersDidFinished");
        // nothing to do
    }

    /**
     * This can arrive while the activity is stopped, so MRGService.onStart is called only when
     * started is true. Otherwise onStart makes the call.
     */
    @Override
    public void onResult(boolean advertising)
    {
        Log.d ("MrgsHelper", "userHasAcceptedGDPR: withAdvertising = " + advertising);
        // user has agreed to the use of the library

        // initialize and start
        initMrgs();
        if (started) {
            MRGService.getInstance().onStart(activity);
        }
        // process delayed actions (new users, logins, purchases)
        flushQueues();
        // notify the main activity
        notifyMainActivity();
    }

    @Override
    public void onComplete()
    {
        // Closing the activity is the only reaction to this callback.
        Log.d ("MrgsHelper", "errorShowingAgreement");
        activity.finish();
    }
}

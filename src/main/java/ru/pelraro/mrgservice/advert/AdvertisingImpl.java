/*
 * Runs one advert session. A campaign or slider description arrives as a map and is decoded.
 * ContentManager then downloads its content into the app cache, and completion arrives later by
 * local broadcast through CallbackReceiver. The current campaign and slider are the shared state:
 * processCampaign and processSlider set them, completeCampaign and completeSlider delete their
 * cached files and clear them, and saveCrashState records the active id in preferences. Ready and
 * failed notifications are posted to the main thread through LoadedNotifier and FailedNotifier.
 */
package ru.pelraro.mrgservice.advert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ThreadPoolManager;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.campaign.ClickCampaignRequest;
import ru.pelraro.mrgservice.advertising.AdvertisingSlider;
import ru.pelraro.mrgservice.util.Pair;

public class AdvertisingImpl implements AdvertCallbacks, ContentManager.ContentCallback {
    /**
     * Bound to this instance; it calls trackClick and the complete methods, then unregisters
     * itself through unregisterReceiver.
     */
    private final BroadcastReceiver receiver;

    /**
     * Stays empty until UserAgentLoader has run on the main thread, so a click tracked before then
     * sends an empty user agent.
     */
    String userAgent = "";
    /**
     * Package-private so the notifier runnables can read it; when null, ready and failed
     * notifications are dropped.
     */
    SliderListener sliderListener;

    private AdvertisingSlider slider;
    private Campaign campaign;

    private int advertId;

    private ContentManager contentManager;

    /**
     * Weak so this object does not keep the Context alive; every use checks for null and skips
     * cache work when the Context is gone.
     */
    private WeakReference<Context> contextRef;

    private CompletionListener completionListener;
    private boolean sliderEnabled;
    private boolean videoEnabled;

    public AdvertisingImpl(Context context, boolean withSlider, boolean withVideo, int advert) {
        Logger.trace("MRGSAdvertImpl " + withSlider + "id: " + advert + "has context: " + ((context != null) ? "yes" : "no"));
        receiver = new CallbackReceiver(this);
        contentManager = new ContentManager(this);
        contextRef = new WeakReference<>(context);

        sliderEnabled = withSlider;
        advertId = advert;
        videoEnabled = withVideo;

        // A WebView has to be created on the main thread, so the user agent is filled in
        // asynchronously rather than here.
        ThreadPoolManager.runOnMainThread(new UserAgentLoader(this, context));
    }

    void trackClick(String id) {
        Logger.trace("MRGSAdvertising advertisingClicked id: " + id);
        TransferManager.send(ClickCampaignRequest.build(id, userAgent));
    }

    /**
     * Deletes the cached files of every campaign in the current slider and clears it, then reports
     * completion as not skipped. The listener is told even when no slider was active.
     */
    void completeSlider(boolean fromCrash) {
        Logger.logCallSite();
        if (slider != null) {
            Logger.trace("MRGSAdvertising sliderComplete id: " + slider.getId());
            removeSlider(slider);
            slider = null;
        }
        if (completionListener != null) {
            completionListener.onCompleted(false);
        }
    }

    /**
     * The crash marker is cleared only on a normal finish; a completion flagged as from a crash
     * leaves it in preferences. The listener is notified whether or not a campaign is active, and
     * the campaign is cleared only after its files are removed and the listener has been told.
     */
    final void completeCampaign(boolean skipped, String payload, boolean fromCrash) {
        if (campaign != null) {
            if (!fromCrash) {
                clearCrashState();
            }

            Logger.trace("MRGSAdvertising campaignComplete id: " + campaign.getCampaignId() + " skipped: " + skipped);
            removeCampaignFiles(campaign);
            if (completionListener != null) {
                completionListener.onCompleted(skipped);
            }
            campaign = null;
        } else {
            if (completionListener != null) {
                completionListener.onCompleted(skipped);
            }
        }
    }

    private void removeSlider(AdvertisingSlider slider) {
        List<Campaign> campaigns = slider.getCampaigns();
        for (Campaign campaign : campaigns) {
            removeCampaignFiles(campaign);
        }
    }

    /**
     * Needs the cache directory, so it does nothing when the Context has been collected, and the
     * files then stay on disk.
     */
    private void removeCampaignFiles(Campaign campaign) {
        Context context = contextRef.get();
        if (context != null) {
            File cacheDir = context.getCacheDir();
            contentManager.deleteCampaign(campaign, cacheDir);
        }
    }

    /**
     * Removes the id written by saveCrashState; apply makes the write asynchronous.
     */
    private void clearCrashState() {
        SharedPreferences preferences = MRGService.getPreferences("MRGSAdvertising");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    /**
     * Called by CallbackReceiver after every broadcast, so the receiver handles at most one
     * delivery.
     */
    final void unregisterReceiver() {
        Context context = contextRef.get();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * ContentManager calls this once per finished campaign, but the listener is posted only when
     * no download task is still pending. For example, with two slider campaigns downloading, the
     * first finish is ignored and the second notifies.
     */
    @Override
    public void onReady() {
        Logger.trace("MRGSAdvertising content loaded");
        if (contentManager.isLoaded()) {
            ThreadPoolManager.runOnMainThread(new LoadedNotifier(this));
        }
    }

    /**
     * A failed decode yields null, which processCampaign and processSlider only log.
     */
    public void processMap(MRGSMap map, boolean isSlider) {
        if (!isSlider) {
            processCampaign(Campaign.fromMap(map));
        } else {
            processSlider(AdvertisingSlider.fromMap(map));
        }
    }

    /**
     * A null slider leaves the previously stored slider untouched.
     */
    public void processSlider(AdvertisingSlider newSlider) {
        if (newSlider != null) {
            slider = newSlider;
            Logger.trace("MRGSAdvertising processContent for slider id: " + slider.getId());
            Context context = contextRef.get();
            if (context != null) {
                File cacheDir = context.getCacheDir();
                contentManager.prepareSlider(slider, cacheDir);
            }
        } else {
            Logger.trace("MRGSAdvertising processContent for slider: empty or incorrect");
        }
    }

    @Override
    public void onFailed(LoadResult reason) {
        Logger.error("MRGSAdvertising can not load content " + reason);
        // The reason is only logged; the listener receives no detail.
        ThreadPoolManager.runOnMainThread(new FailedNotifier(this));
    }

    /**
     * A null campaign leaves the previous campaign in place. The image selection below serves only
     * the log line; ContentManager repeats it to pick the file.
     */
    public void processCampaign(Campaign newCampaign) {
        if (newCampaign != null) {
            campaign = newCampaign;

            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            Pair<String, String> image = ContentUtils.selectImage(campaign, deviceInfo.getWidthPixels(), deviceInfo.getHeightPixels());

            Logger.trace("MRGSAdvertising processContent for campaign: " + image.second + ", id: " + campaign.getCampaignId() + ", url: " + image.first);
            Context context = contextRef.get();
            if (context != null) {
                File cacheDir = context.getCacheDir();
                contentManager.redownloadCampaign(campaign, cacheDir);
            }
        } else {
            Logger.trace("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    /**
     * Stores the campaign id, or the slider id when no campaign is active, under the key
     * clearCrashState removes; nothing is written when neither is set.
     */
    public void saveCrashState() {
        String id = null;

        if (campaign != null) {
            id = campaign.getCampaignId();
        } else if (this.slider != null) {
            id = this.slider.getId();
        }

        if (id != null) {
            SharedPreferences preferences = MRGService.getPreferences("MRGSAdvertising");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("MRGSAdvertisingCampaignCrash", id);
            editor.apply();
        }
    }
}

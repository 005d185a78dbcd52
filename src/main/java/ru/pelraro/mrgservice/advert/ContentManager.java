/*
 * Tracks downloads of campaign content into a cache directory and tells its ContentCallback when
 * content is ready or failed. downloadCampaign checks the cache first; otherwise it starts a
 * ContentDownloader registered in tasks under the campaign id. The downloader reports back through
 * onLoaded or onFailed, which drop the task. isLoaded combines the loaded flag with an empty task
 * map, and deleteCampaign removes the cached files again.
 */
package ru.pelraro.mrgservice.advert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MrgUtils;
import ru.pelraro.mrgservice.ThreadPoolManager;
import ru.pelraro.mrgservice.advertising.AdvertisingSlider;
import ru.pelraro.mrgservice.util.Pair;

public class ContentManager implements LoadCallback {

    /**
     * Pending downloads keyed by campaign id; a second download for the same id replaces the
     * entry.
     */
    private TreeMap<String, ContentDownloader> tasks = new TreeMap<>();

    /**
     * Cleared when a download starts or content is deleted; set when a download completes or
     * content is found cached.
     */
    private boolean loaded;
    private ContentCallback callback;

    ContentManager(ContentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoaded(String id) {
        loaded = true;
        tasks.remove(id);
        callback.onReady();
    }

    @Override
    public void onFailed(String id, LoadResult reason) {
        tasks.remove(id);
        callback.onFailed(reason);
    }

    void prepareSlider(AdvertisingSlider slider, File baseDir) {
        for (Campaign campaign : slider.getCampaigns()) {
            downloadCampaign(campaign, baseDir);
        }
    }

    /**
     * True only when the last event set loaded and no download is pending. For example, with two
     * slider campaigns downloading, the first finish leaves one task, so this stays false.
     */
    boolean isLoaded() {
        return loaded && tasks.size() == 0;
    }

    /**
     * Requires the campaign directory to exist and the selected image to match its expected MD5;
     * when a video is set, it must exist and match too.
     */
    public boolean isCached(Campaign campaign, File baseDir) {
        File campaignDir = new File(baseDir, campaign.getCampaignId());
        if (campaignDir.exists()) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            Pair<String, String> image = ContentUtils.selectImage(campaign, deviceInfo.getWidthPixels(), deviceInfo.getHeightPixels());
            String image_file = ContentUtils.getContentFileName(campaign, deviceInfo);
            String video_file = ContentUtils.getVideoFileName(campaign, deviceInfo);

            boolean result = false;

            // With no image file name the result stays false even if the video matches.
            if (image_file != null) {
                File file = new File(campaignDir, image_file);
                result = file.exists() && image.second.equals(MrgUtils.md5OfFileSafe(file.getAbsolutePath()));
            }

            if (video_file != null) {
                File file = new File(campaignDir, video_file);
                // The &= keeps a failed image check false regardless of the video.
                result &= file.exists() && campaign.getVideoFileHash().equals(MrgUtils.md5OfFileSafe(file.getAbsolutePath()));
            }

            return result;

        } else {
            return false;
        }
    }

    /**
     * Null arguments return with no callback. Otherwise exactly one outcome follows: an immediate
     * onReady when cached, an immediate onFailed with INVALID_REQUEST when no image name can be
     * derived, or an asynchronous result from the downloader.
     */
    void downloadCampaign(Campaign campaign, File baseDir) {
        if (campaign == null || baseDir == null) {
            return;
        }

        loaded = false;

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        Pair<String, String> image = ContentUtils.selectImage(campaign, deviceInfo.getWidthPixels(), deviceInfo.getHeightPixels());
        String image_file = ContentUtils.getContentFileName(campaign, deviceInfo);
        String video_file = ContentUtils.getVideoFileName(campaign, deviceInfo);

        if (image_file != null) {

            if (!isCached(campaign, baseDir)) {
                File campaignBaseDir = new File(baseDir, campaign.getCampaignId());
                campaignBaseDir.mkdirs();

                List<ContentItem> items = new ArrayList<>();
                items.add(new ContentItem(image.first, new File(campaignBaseDir, image_file), image.second));

                if (video_file != null) {
                    items.add(new ContentItem(campaign.getVideoFile(), new File(campaignBaseDir, video_file), campaign.getVideoFileHash()));
                }

                ContentDownloader task = new ContentDownloader(campaign.getCampaignId(), items, this);
                tasks.put(campaign.getCampaignId(), task);
                // A single-thread executor, so downloads for several campaigns run one after
                // another.
                task.executeOnExecutor(ThreadPoolManager.getSingleThreadExecutor());
            } else {
                loaded = true;
                callback.onReady();
            }
        } else {
            loaded = false;
            callback.onFailed(LoadResult.INVALID_REQUEST);
        }
    }

    /**
     * Behaves exactly like downloadCampaign, so content that passes the cache check is not fetched
     * again.
     */
    void redownloadCampaign(Campaign campaign, File baseDir) {
        downloadCampaign(campaign, baseDir);
    }

    /**
     * Deletes the image, then the video, then the campaign directory; File.delete on a directory
     * succeeds only when it is empty. If the image file is missing, nothing is deleted, including
     * the video.
     */
    void deleteCampaign(Campaign campaign, File baseDir) {
        String path = ContentUtils.getImagePath(campaign, baseDir);
        String video = ContentUtils.getVideoPath(campaign, baseDir);

        if (path != null) {
            File file = new File(path);
            // Cleared as soon as an image path can be derived, even when no file is found to
            // delete.
            loaded = false;

            if (file.exists()) {
                file.delete();
                Logger.trace("MRGSAdvertising content removed at path " + path);

                if (video != null) {
                    File videoFile = new File(video);
                    if (videoFile.exists()) {
                        videoFile.delete();
                        Logger.trace("MRGSAdvertising content removed at path " + video);
                    }
                }

                new File(ContentUtils.getContentPath(campaign, baseDir)).delete();
            } else {
                Logger.error("MRGSAdvertising Can not delete content. No file at path " + path);
            }
        }
    }

    interface ContentCallback {

        /**
         * Called on ready to content display
         */
        void onReady();

        /**
         * Called on finish with error
         *
         * @param reason error
         */
        void onFailed(LoadResult reason);
    }
}

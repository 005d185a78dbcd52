/*
 * Static helpers that choose a campaign's image variant for the screen and turn remote paths into
 * cache file names and absolute paths under baseDir/<campaignId>. File names are the last segment
 * of the remote path.
 */
package ru.pelraro.mrgservice.advert;

import java.io.File;

import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.util.Pair;
import ru.pelraro.mrgservice.util.TextUtils;

public class ContentUtils {

    public static String getContentPath(Campaign campaign, File baseDir) {
        File campaignDir = new File(baseDir, campaign.getCampaignId());
        return campaignDir.getAbsolutePath();
    }

    /**
     * Example: a selected path a/b/img.png gives img.png; an empty or null path gives null.
     */
    public static String getContentFileName(Campaign campaign, DeviceInfo deviceInfo) {
        Pair<String, String> itemPair = ContentUtils.selectImage(campaign, deviceInfo.getWidthPixels(), deviceInfo.getHeightPixels());
        if (!TextUtils.isEmpty(itemPair.first)) {
            String[] parts = itemPair.first.split("/");
            return parts[parts.length - 1];
        }
        return null;
    }

    /**
     * Later checks overwrite earlier ones, so the largest variant whose threshold is met and whose
     * file is set wins.
     */
    public static Pair<String, String> selectImage(Campaign campaign, int width, int height) {
        // Holds the larger of width and height; for 1080x2340 it is 2340, which selects the 1920
        // variant if present but not the 2400 one.
        int screenShorter = width > height ? width : height;

        Pair<String, String> result = null;

        // The 800 variant is taken whenever present, with no size threshold.
        if (!TextUtils.isEmpty(campaign.getCreativeFile800())) {
            result = new Pair<>(campaign.getCreativeFile800(), campaign.getCreativeFileHash800());
        }

        if (screenShorter >= 1200 && !TextUtils.isEmpty(campaign.getCreativeFile1200())) {
            result = new Pair<>(campaign.getCreativeFile1200(), campaign.getCreativeFileHash1200());
        }

        if (screenShorter >= 1920 && !TextUtils.isEmpty(campaign.getCreativeFile1920())) {
            result = new Pair<>(campaign.getCreativeFile1920(), campaign.getCreativeFileHash1920());
        }

        if (screenShorter >= 2400 && !TextUtils.isEmpty(campaign.getCreativeFile2400())) {
            result = new Pair<>(campaign.getCreativeFile2400(), campaign.getCreativeFileHash2400());
        }

        // default image
        if (result == null) {
            // Used only when no variant matched; its values may be null, which getContentFileName
            // turns into a null name.
            result = new Pair<>(campaign.getCreativeFile(), campaign.getCreativeFileHash());
        }

        Logger.trace("MRGSAdvertisingUtils.getSuitableImagePath for width: " + screenShorter + " file: " + result.first + " hash: " + result.second);

        return result;
    }

    public static String getImagePath(Campaign campaign, File baseDir) {
        File campaignBaseDir = new File(baseDir, campaign.getCampaignId());
        // Uses the current device's screen, so it resolves the same file name that
        // downloadCampaign chose.
        String image_file = getContentFileName(campaign, DeviceInfo.getInstance());
        return image_file == null ? null : new File(campaignBaseDir, image_file).getAbsolutePath();
    }

    /**
     * Returns the last segment of the video path, or null when no video is set.
     */
    public static String getVideoFileName(Campaign campaign, DeviceInfo deviceInfo) {
        if (!TextUtils.isEmpty(campaign.getVideoFile())) {
            String[] parts = campaign.getVideoFile().split("/");
            return parts[parts.length - 1];
        }
        return null;
    }

    public static String getVideoPath(Campaign campaign, File baseDir) {
        File campaignBaseDir = new File(baseDir, campaign.getCampaignId());
        String video_file = getVideoFileName(campaign, DeviceInfo.getInstance());
        return video_file == null ? null : new File(campaignBaseDir, video_file).getAbsolutePath();
    }
}

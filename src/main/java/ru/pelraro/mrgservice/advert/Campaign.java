/*
 * Holds one advertising campaign decoded from a server map. It has an id, a default creative image
 * with optional size-specific variants, an optional video, each with an expected MD5 hash, a link,
 * and timing values. fromMap builds it. ContentUtils picks the image variant, and ContentManager
 * and ContentDownloader download the files and compare their hashes with the stored ones.
 */
package ru.pelraro.mrgservice.advert;

import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGSMap;

public class Campaign {
    /**
     * Also names the campaign's cache directory, and StatusReporter parses it as an integer.
     */
    private String campaignId;
    /**
     * Expected MD5 of the default creative, compared with the downloaded or cached file.
     */
    private String creativeFileHash;
    private String creativeFile;

    /**
     * Optional size variants chosen by ContentUtils.selectImage from the larger screen dimension;
     * each hash belongs to the file of the same size.
     */
    private String creativeFileHash800;
    private String creativeFile800;
    private String creativeFileHash1200;
    private String creativeFile1200;
    private String creativeFileHash1920;
    private String creativeFile1920;
    private String creativeFileHash2400;
    private String creativeFile2400;

    /**
     * Relative path of the optional video; null when absent or empty, which makes the campaign
     * STATIC.
     */
    private String videoFile;
    private String videoFileHash;

    private String link;

    private CreativeType type;

    /**
     * Parsed from string values in fromMap; 0 when not supplied.
     */
    private int clickTime;
    private int skipTime;

    /**
     * Any failure while decoding yields null, so callers must treat null as an undecodable
     * campaign. Examples are a value that is not a String (ClassCastException) or a time that is
     * not an integer (NumberFormatException).
     */
    public static Campaign fromMap(MRGSMap map) {
        try {
            final Campaign campaign = new Campaign();

            // The base keys are read without a containsKey check, unlike the optional variants
            // below.
            campaign.setCampaignId((String) map.get("id"));
            campaign.setCreativeFile((String) map.get("creative_file"));
            campaign.setCreativeFileHash((String) map.get("creative_file_hash"));

            // File and hash keys are checked independently, so a variant file can be stored
            // without its hash; selectImage then pairs it with a null hash.
            if (map.containsKey("creative_file_800")) {
                campaign.setCreativeFile800((String) map.get("creative_file_800"));
            }
            if (map.containsKey("creative_file_hash_800")) {
                campaign.setCreativeFileHash800((String) map.get("creative_file_hash_800"));
            }

            if (map.containsKey("creative_file_1200")) {
                campaign.setCreativeFile1200((String) map.get("creative_file_1200"));
            }
            if (map.containsKey("creative_file_hash_1200")) {
                campaign.setCreativeFileHash1200((String) map.get("creative_file_hash_1200"));
            }

            if (map.containsKey("creative_file_1920")) {
                campaign.setCreativeFile1920((String) map.get("creative_file_1920"));
            }
            if (map.containsKey("creative_file_hash_1920")) {
                campaign.setCreativeFileHash1920((String) map.get("creative_file_hash_1920"));
            }

            if (map.containsKey("creative_file_2400")) {
                campaign.setCreativeFile2400((String) map.get("creative_file_2400"));
            }
            if (map.containsKey("creative_file_hash_2400")) {
                campaign.setCreativeFileHash2400((String) map.get("creative_file_hash_2400"));
            }

            // The video hash is read only when the video key is present.
            if (map.containsKey("creative_video_file")) {
                campaign.setVideoFile((String) map.get("creative_video_file"));
                campaign.setVideoFileHash((String) map.get("creative_video_file_hash"));

                // An empty video path becomes null so the type check below treats the campaign as
                // static.
                if (campaign.getVideoFile().isEmpty()) {
                    campaign.setVideoFile(null);
                }
            }

            campaign.setLink((String) map.get("link"));

            // Times arrive as strings, for example "5" becomes 5; when absent or null the field
            // keeps its default of 0.
            if (map.containsKey("skip_time")) {
                String skipTime = (String) map.get("skip_time");
                if (skipTime != null) {
                    campaign.skipTime = Integer.valueOf(skipTime);
                }
            }
            if (map.containsKey("click_time")) {
                String clickTime = (String) map.get("click_time");
                if (clickTime != null) {
                    campaign.clickTime = Integer.valueOf(clickTime);
                }
            }

            // The type is derived rather than read: any non-null video path makes the campaign
            // VIDEO.
            campaign.setType(campaign.getVideoFile() != null ? CreativeType.VIDEO : CreativeType.STATIC);

            return campaign;
        } catch (Throwable e) {
            Logger.logErrorMessage("MRGSAdvertising error decoding campaign", e);
            return null;
        }
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Set by fromMap from whether a video path is present.
     */
    enum CreativeType {
        VIDEO,
        STATIC
    }

    public void setType(CreativeType type) {
        this.type = type;
    }

    public String getCreativeFileHash1200() {
        return creativeFileHash1200;
    }

    public void setCreativeFileHash1200(String creativeFileHash1200) {
        this.creativeFileHash1200 = creativeFileHash1200;
    }

    public String getCreativeFileHash1920() {
        return creativeFileHash1920;
    }

    public void setCreativeFileHash1920(String creativeFileHash1920) {
        this.creativeFileHash1920 = creativeFileHash1920;
    }

    public String getCreativeFileHash2400() {
        return creativeFileHash2400;
    }

    public void setCreativeFileHash2400(String creativeFileHash2400) {
        this.creativeFileHash2400 = creativeFileHash2400;
    }

    public String getCreativeFileHash800() {
        return creativeFileHash800;
    }

    public void setCreativeFileHash800(String creativeFileHash800) {
        this.creativeFileHash800 = creativeFileHash800;
    }

    public String getCreativeFileHash() {
        return creativeFileHash;
    }

    void setCreativeFileHash(String creativeFileHash) {
        this.creativeFileHash = creativeFileHash;
    }

    public String getCreativeFile() {
        return creativeFile;
    }

    public void setCreativeFile(String creativeFile) {
        this.creativeFile = creativeFile;
    }

    public String getCreativeFile1200() {
        return creativeFile1200;
    }

    public void setCreativeFile1200(String creativeFile1200) {
        this.creativeFile1200 = creativeFile1200;
    }

    public String getCreativeFile1920() {
        return creativeFile1920;
    }

    public void setCreativeFile1920(String creativeFile1920) {
        this.creativeFile1920 = creativeFile1920;
    }

    public String getCreativeFile2400() {
        return creativeFile2400;
    }

    public void setCreativeFile2400(String creativeFile2400) {
        this.creativeFile2400 = creativeFile2400;
    }

    public String getCreativeFile800() {
        return creativeFile800;
    }

    public void setCreativeFile800(String creativeFile800) {
        this.creativeFile800 = creativeFile800;
    }

    public String getVideoFileHash() {
        return videoFileHash;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getVideoFile() {
        return videoFile;
    }

    void setVideoFileHash(String videoFileHash) {
        this.videoFileHash = videoFileHash;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }
}

/*
 * Holds one game-center campaign entry read from a map, covering app and user details, display
 * text, a rating and creative files in several sizes with their hashes. parse copies each key into
 * a field, gives "" or 0 defaults to most optional keys, and rejects only a null map. Only the
 * item id and bonus title are exposed, for the change check in GCCampaignsProvider, while the full
 * field set appears in toString for trace logging.
 */
package ru.pelraro.mrgservice.gamecenter.campaigns;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.BillingCallback;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.util.TextUtils;
import ru.pelraro.mrgservice.util.optional.Optional;

public class GCDataItem implements BillingCallback {
  private String itemId;
  private String appIdRecipient;
  private String title;
  private String icon;
  private String iconHash;
  private float rating;
  private String description;
  private String bonusTitle;
  private boolean installed;
  private String deviceId;
  private String userId;
  private int registerTime;
  private int lastActiveTime;
  private String language;
  private String creativeFile;
  private String creativeFile2400;
  private String creativeFile1920;
  private String creativeFile1200;
  private String creativeFile800;
  private String creativeFileHash;
  private String creativeFileHash2400;
  private String creativeFileHash1920;
  private String creativeFileHash1200;
  private String creativeFileHash800;
  private int clickTime;
  private int skipTime;
  private String link;
  private boolean enabled = true;

  public static Optional<GCDataItem> parse(@Nullable MRGSMap hash) {
    if (hash != null) {
      GCDataItem item = new GCDataItem();
      // The id, title, creative_file, creative_file_hash and link keys are read without defaults,
      // so a missing key leaves null.
      item.itemId = (String) hash.get("id");
      // app_id_recipient must be present and an Integer. A missing key makes toString throw
      // NullPointerException, and a string value throws ClassCastException.
      item.appIdRecipient = ((Integer) hash.get("app_id_recipient")).toString();
      item.title = (String) hash.get("title");
      item.icon = (String) hash.get("icon", "");
      item.iconHash = (String) hash.get("icon_hash", "");
      String ratingStr = (String) hash.get("rating", "");   // если пустое поле пришло - оно не цепляется
      // The rating arrives as a string, so "4.5" becomes 4.5f. An empty or missing value keeps 0,
      // and non-numeric text makes Float.valueOf throw NumberFormatException.
      if (!TextUtils.isEmpty(ratingStr)) {
        item.rating = Float.valueOf(ratingStr);
      }
      item.description = (String) hash.get("description", "");
      item.bonusTitle = (String) hash.get("bonus_title", "");
      // Only the value 1 means installed, while 0, a missing key or any other integer means not
      // installed. The cast needs an Integer, so a value of another type throws
      // ClassCastException.
      item.installed = ((int) hash.get("install", 0)) == 1;
      item.deviceId = (String) hash.get("deviceId", "");
      item.userId = (String) hash.get("userId", "");
      item.registerTime = (int) hash.get("registerTime", 0);
      item.lastActiveTime = (int) hash.get("lastActiveTime", 0);
      item.language = (String) hash.get("language", "");

      item.creativeFile = (String) hash.get("creative_file");
      item.creativeFileHash = (String) hash.get("creative_file_hash");

      // Size-specific creatives and hashes are set only when their key exists and otherwise stay
      // null. The same pattern repeats for 1200, 1920 and 2400.
      if (hash.containsKey("creative_file_800")) {
        item.creativeFile800 = (String) hash.get("creative_file_800");
      }
      if (hash.containsKey("creative_file_hash_800")) {
        item.creativeFileHash800 = (String) hash.get("creative_file_hash_800");
      }

      if (hash.containsKey("creative_file_1200")) {
        item.creativeFile1200 = (String) hash.get("creative_file_1200");
      }
      if (hash.containsKey("creative_file_hash_1200")) {
        item.creativeFileHash1200 = (String) hash.get("creative_file_hash_1200");
      }

      if (hash.containsKey("creative_file_1920")) {
        item.creativeFile1920 = (String) hash.get("creative_file_1920");
      }
      if (hash.containsKey("creative_file_hash_1920")) {
        item.creativeFileHash1920 = (String) hash.get("creative_file_hash_1920");
      }

      if (hash.containsKey("creative_file_2400")) {
        item.creativeFile2400 = (String) hash.get("creative_file_2400");
      }
      if (hash.containsKey("creative_file_hash_2400")) {
        item.creativeFileHash2400 = (String) hash.get("creative_file_hash_2400");
      }

      item.link = (String) hash.get("link");
      return Optional.of(item);
    }
    return Optional.empty();
  }

  /**
   * Returns "" when the map had no bonus_title, which the change check treats as no bonus.
   */
  public String getBonusTitle() {
    return bonusTitle;
  }

  public String getItemId() {
    return itemId;
  }

  public void log() {
    Logger.trace(toString());
  }

  @Override
  public String toString() {
    // Used by log for tracing. The skipTime field appears here under the label skip_time.
    return "GCDataItem{" +
      "itemId='" + itemId + '\'' +
      ", appIdRecipient='" + appIdRecipient + '\'' +
      ", title='" + title + '\'' +
      ", icon='" + icon + '\'' +
      ", iconHash='" + iconHash + '\'' +
      ", rating=" + rating +
      ", description='" + description + '\'' +
      ", bonusTitle='" + bonusTitle + '\'' +
      ", installed=" + installed +
      ", deviceId='" + deviceId + '\'' +
      ", userId='" + userId + '\'' +
      ", registerTime=" + registerTime +
      ", lastActiveTime=" + lastActiveTime +
      ", language='" + language + '\'' +
      ", creativeFile='" + creativeFile + '\'' +
      ", creativeFile2400='" + creativeFile2400 + '\'' +
      ", creativeFile1920='" + creativeFile1920 + '\'' +
      ", creativeFile1200='" + creativeFile1200 + '\'' +
      ", creativeFile800='" + creativeFile800 + '\'' +
      ", creativeFileHash='" + creativeFileHash + '\'' +
      ", creativeFileHash2400='" + creativeFileHash2400 + '\'' +
      ", creativeFileHash1920='" + creativeFileHash1920 + '\'' +
      ", creativeFileHash1200='" + creativeFileHash1200 + '\'' +
      ", creativeFileHash800='" + creativeFileHash800 + '\'' +
      ", clickTime=" + clickTime +
      ", skip_time=" + skipTime +
      ", link='" + link + '\'' +
      '}';
  }
}

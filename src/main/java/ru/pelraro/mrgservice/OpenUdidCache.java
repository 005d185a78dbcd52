/*
 * Stores the OpenUDID in the open_udid_cache preferences under the openUdid key, and reads a GDPR
 * hash key from separate preferences.
 */
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.util.optional.Optional;

public class OpenUdidCache {

  final static String OPEN_UDID_CACHE = "open_udid_cache";

  static String getCachedOpenUdid(String fileName) {
    SharedPreferences preferences = MRGService.getPreferences(OPEN_UDID_CACHE);
    String mOpenUdid = preferences.getString("openUdid", null);
    if (mOpenUdid == null) {
      // try to get filename instead
      mOpenUdid = preferences.getString(fileName, null);
      // A value found under the file name is copied to the openUdid key, so later reads find it
      // directly.
      if (mOpenUdid != null) {
        saveOpenUdid(fileName, mOpenUdid);
      }
    }
    return mOpenUdid;
  }

  /**
   * Empty when no gdpr_hash_key is stored.
   */
  public static Optional<String> getGdprHashKey() {
    return Optional.ofNullable(
        MRGService.getPreferences("mrgsgdpr")
            .getString("gdpr_hash_key", null)
    );
  }

  static void saveOpenUdid(String fileName, String openUdid) {
    MRGService.getPreferences(OPEN_UDID_CACHE)
        .edit()
        .putString("openUdid", openUdid)
        .apply();
  }
}

/*
 * Parses the game-center map into an id, a money file with its hash, and a list of GCDataItem
 * entries, and can trace them to the log. parse returns empty for a null or empty map and also
 * when the campaigns key is missing. An empty campaigns list still yields data, but with no items.
 */
package ru.pelraro.mrgservice.gamecenter.campaigns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.BillingCallback;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.util.optional.Optional;

public class GCData implements BillingCallback {
  private ArrayList<GCDataItem> items = new ArrayList<>();

  private String id = "";
  private String moneyFile = "";
  private String moneyFileHash = "";

  public static Optional<GCData> parse(@Nullable MRGSMap hash) {
    Logger.trace("GCData input data: " + hash);
    if (hash == null || hash.size() <= 0) {
      return Optional.empty();
    }

    GCData data = new GCData();
    // The id has no default, so a missing key leaves it null, unlike the two money file fields
    // which fall back to "".
    data.id = (String) hash.get("id");
    data.moneyFile = (String) hash.get("money_file", "");
    data.moneyFileHash = (String) hash.get("money_file_hash", "");

    Optional<ArrayList> campaignsData = Optional.ofNullable((MRGSList) hash.get("campaigns"));
    if (campaignsData.isPresent()) {
      int campaignsCount = campaignsData.get().size();

      data.items = new ArrayList<>(campaignsCount);

      if (campaignsCount > 0) {
        for (Object obj : campaignsData.get()) {
          // Each campaign entry is cast to MRGSMap, and entries that GCDataItem.parse rejects are
          // dropped.
          Optional<GCDataItem> gcItem = GCDataItem.parse((MRGSMap) obj);
          if (gcItem.isPresent()) {
            data.items.add(gcItem.get());
          }
        }
      }
      return Optional.of(data);
    }
    return Optional.empty();
  }

  @NonNull
  public List<GCDataItem> getItems() {
    // Never returns null, so callers such as the change check can iterate without a guard.
    return items != null ? items : new ArrayList<GCDataItem>();
  }

  public void showItems() {
    Logger.trace("GCData id " + id);
    if (items.size() == 0) {
      Logger.trace("GCData is empty");
      return;
    }
    for (GCDataItem item : items) {
      item.log();
    }
  }
}

/*
 * Parses a game-center map into GCData, compares it with the data from the previous update, caches
 * the raw map with a timestamp and device language in gc.json, and posts the change result to
 * listeners on the main thread. Social credentials found in the same map are passed to the
 * CredentialsSink and saved. update is synchronized so applies do not interleave, while the
 * listener set has its own lock because ListenersNotifier reads it from the main thread.
 */
package ru.pelraro.mrgservice.gamecenter.campaigns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MrgUtils;
import ru.pelraro.mrgservice.MrgsJsonConverter;
import ru.pelraro.mrgservice.ThreadPoolManager;
import ru.pelraro.mrgservice.gamecenter.credentials.CredentialsSink;
import ru.pelraro.mrgservice.util.TextUtils;
import ru.pelraro.mrgservice.util.optional.Optional;

public class GCCampaignsProvider implements CampaignsProvider {
  @NonNull private StorageProvider storage;
  @NonNull private CredentialsSink credentials;
  private int lastUpdateTime;
  private boolean pending;
  boolean muted;
  @NonNull private Optional<GCData> data = Optional.empty();
  final Set<UpdateListener> listeners = new HashSet<>();

  public GCCampaignsProvider(@NonNull StorageProvider storageProvider, @NonNull CredentialsSink credentialsSink) {
    storage = storageProvider;
    credentials = credentialsSink;
  }

  /**
   * A map that GCData.parse rejects (null, empty or lacking a campaigns list) leaves the data,
   * timestamp and file untouched and notifies no listener.
   */
  private void apply(@Nullable MRGSMap hash, int currentTime, boolean muted) {
    boolean dataChanged = false;

    Optional<GCData> dataOpt = GCData.parse(hash);

    pending = false;
    if (dataOpt.isPresent()) {
      dataOpt.get().showItems();

      updateCredentials(hash);

      lastUpdateTime = currentTime;

      Optional<GCData> oldDataOpt = data;
      // With muted set, the comparison and file write are skipped and listeners receive false.
      if (oldDataOpt != null && !muted) {
        dataChanged = hasChanges(dataOpt, oldDataOpt);
      }

      data = dataOpt;

      if (!muted) {
        saveToFile(hash);
      }

      notifyListeners(dataChanged);
    } else {
      Logger.trace("GCCampaignsProvider no data to proceed");
    }
  }

  private void writeMap(MRGSMap data, OutputStream stream) {
    try {
      // The JSON is written as UTF-8, and the finally block closes the stream whether or not the
      // write fails.
      stream.write(MrgsJsonConverter.toJsonString(data).getBytes(Charset.forName("utf-8")));
      stream.flush();
    } catch (IOException e) {
      Logger.logException(e);
    } finally {
      try {
        stream.close();
      } catch (IOException e) {
        Logger.logException(e);
      }
    }
  }

  private void notifyListeners(boolean changed) {
    // Listeners run through ThreadPoolManager.runOnMainThread, not on the thread that called
    // update.
    ThreadPoolManager.runOnMainThread(new ListenersNotifier(this, changed));
  }

  /**
   * Reports a change when there was no previous data, or when an item's bonus title was added or changed.
   */
  private boolean hasChanges(Optional<GCData> newData, Optional<GCData> oldData) {
    if (!oldData.isPresent()) {
      return true;
    }

    if (!newData.isPresent()) {
      return false;
    }

    // Old items are indexed by id, and a later duplicate id replaces the earlier one. Example: old
    // a with "x" and new a with "y" returns true. A new item b with an empty bonus title is not a
    // change, and neither is an item dropped from the new data.
    Map<String, GCDataItem> oldMap = new TreeMap<>();
    for (GCDataItem item : oldData.get().getItems()) {
      oldMap.put(item.getItemId(), item);
    }

    for (GCDataItem item : newData.get().getItems()) {
      GCDataItem oldItem = oldMap.get(item.getItemId());
      if (oldItem == null) {
        if (!TextUtils.isEmpty(item.getBonusTitle())) {
          return true;
        }
        continue;
      }

      if (!oldItem.getBonusTitle().equals(item.getBonusTitle())) {
        return true;
      }
    }

    return false;
  }

  private void saveToFile(@NonNull MRGSMap hash) {
    // FileOutputStream overwrites gc.json each time. If the file cannot be opened, nothing is
    // saved and the caller sees no error.
    Optional<OutputStream> output = storage.openOutputStream(new File(storage.getDirectory(), "gc.json"));
    if (output.isPresent()) {
      MRGSMap map = new MRGSMap();
      map.put("gc_data", hash);
      map.put("last_update_time", lastUpdateTime);
      map.put("locale", DeviceInfo.getInstance().getLanguage());
      writeMap(map, output.get());
    }
  }

  private void updateCredentials(@Nullable MRGSMap hash) {
    if (hash == null) {
      return;
    }
    String social = (String) hash.get("social");
    if (social == null) {
      return;
    }
    Object socialUserId = hash.get("socialUserId");
    if (socialUserId == null) {
      return;
    }

    // socialUserId may be an Integer or a String. Any other type leaves the user id as it was,
    // while the social value is still set and saved.
    if (socialUserId instanceof Integer) {
      credentials.setUserId(String.valueOf(socialUserId));
    } else if (socialUserId instanceof String) {
      credentials.setUserId((String) socialUserId);
    }
    credentials.setSocial(social);
    credentials.save();
  }

  @Override
  public void clearChanged() {
    pending = false;
  }

  @Override
  public synchronized void update(MRGSMap gcData) {
    apply(gcData, MrgUtils.currentTimeSeconds(), false);
  }

  @Override
  public void addListener(@NonNull UpdateListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }
}

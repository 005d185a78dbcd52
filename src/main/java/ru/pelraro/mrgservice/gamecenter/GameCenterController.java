/*
 * Wires the game-center parts together: one StorageManager backs both the encrypted credentials
 * file and the campaigns provider, and the controller listens to that provider. A change that
 * arrives while no Callback is set is kept in one flag and delivered once when a callback is later
 * set, so it is not lost between construction and setCallback. Credentials are read from disk in
 * the constructor and written only when save is called.
 */
package ru.pelraro.mrgservice.gamecenter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MrgUtils;
import ru.pelraro.mrgservice.MrgsJsonConverter;
import ru.pelraro.mrgservice.gamecenter.campaigns.CampaignsProvider;
import ru.pelraro.mrgservice.gamecenter.campaigns.GCCampaignsProvider;
import ru.pelraro.mrgservice.gamecenter.campaigns.StorageManager;
import ru.pelraro.mrgservice.gamecenter.credentials.CredentialsSink;
import ru.pelraro.mrgservice.util.TextUtils;
import ru.pelraro.mrgservice.util.optional.Optional;

public class GameCenterController implements CampaignsProvider.UpdateListener {
  @Nullable private Callback callback;
  /**
   * Several changes that arrive with no callback collapse into one later onUpdated call.
   */
  private boolean pendingUpdate;

  @NonNull CampaignsProvider campaigns;

  @NonNull CredentialsStorage credentials;

  public GameCenterController(@NonNull Context ctx) {
    StorageManager storageProvider = new StorageManager(ctx);
    credentials = new CredentialsStorage(storageProvider);
    campaigns = new GCCampaignsProvider(storageProvider, credentials);
    campaigns.addListener(this);
  }

  @NonNull
  public CampaignsProvider getCampaigns() {
    return campaigns;
  }

  @Override
  public void onChanged(boolean hasChanges) {
    if (hasChanges) {
      if (callback != null) {
        callback.onUpdated();
      } else {
        pendingUpdate = true;
      }
    }
  }

  public void setCallback(@Nullable Callback callback) {
    this.callback = callback;
    if (callback != null && pendingUpdate) {
      // Clearing the flag before calling out stops a re-entrant setCallback from delivering the
      // same update twice.
      pendingUpdate = false;
      callback.onUpdated();
    }
  }

  public interface Callback {
    void onUpdated();
  }

  static class CredentialsStorage implements CredentialsSink {
    @NonNull private StorageManager storage;
    @Nullable private String userId, token, social;

    CredentialsStorage(@NonNull StorageManager storage) {
      this.storage = storage;
      load();
    }

    @NonNull
    private File credentialsFile() {
      return new File(storage.getDirectory(), "cred.data");
    }

    @Override
    public void save() {
      MRGSMap map = new MRGSMap();
      // Empty or null values are left out of the JSON, so load reads them back as "" through its
      // defaults.
      if (!TextUtils.isEmpty(userId)) {
        map.put("userId", userId);
      }
      if (!TextUtils.isEmpty(token)) {
        map.put("token", token);
      }
      if (!TextUtils.isEmpty(social)) {
        map.put("social", social);
      }
      // load applies decryptString before parsing, which undoes this step.
      storage.writeFile(MrgUtils.encryptString(map.asJsonString()), credentialsFile());
    }

    @Override
    public void setUserId(@NonNull String userId) {
      this.userId = userId;
    }

    public void load() {
      Optional<String> text = storage.readFile(credentialsFile());
      // When the file is absent or parses to null, the fields keep their previous values, which
      // are null on first construction.
      if (text.isPresent()) {
        MRGSMap map = MrgsJsonConverter.parseMap(MrgUtils.decryptString(text.get()));
        if (map != null) {
          userId = (String) map.get("userId", "");
          token = (String) map.get("token", "");
          social = (String) map.get("social", "");
        }
      }
    }

    @Override
    public void setSocial(@Nullable String social) {
      this.social = social;
    }
  }
}

/*
 * Contract for a source of campaign data: update feeds in a new server map, and registered
 * listeners learn whether the content changed.
 */
package ru.pelraro.mrgservice.gamecenter.campaigns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSMap;

public interface CampaignsProvider {
  // Clears the pending-changes flag.
  void clearChanged();

  void update(@Nullable MRGSMap gcData);

  void addListener(@NonNull UpdateListener listener);

  public interface UpdateListener {
    void onChanged(boolean hasChanges);
  }
}

/*
 * Target for a user id and a social value, with save to store what was set.
 */
package ru.pelraro.mrgservice.gamecenter.credentials;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CredentialsSink {
  void save();

  void setUserId(@NonNull String userId);

  void setSocial(@Nullable String social);
}

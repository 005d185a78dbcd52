/*
 * Storage contract for the campaigns provider, made of a base directory and an optional output
 * stream.
 */
package ru.pelraro.mrgservice.gamecenter.campaigns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.OutputStream;

import ru.pelraro.mrgservice.util.optional.Optional;

public interface StorageProvider {
  @NonNull
  File getDirectory();

  @NonNull
  Optional<OutputStream> openOutputStream(@Nullable File file);
}

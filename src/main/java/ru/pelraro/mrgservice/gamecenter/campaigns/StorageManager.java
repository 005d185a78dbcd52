/*
 * Android-backed file storage for game-center data. Files live in a GameCenter folder under the
 * app cache directory, with streams for writing and whole-file string read and write through
 * FileUtils.
 */
package ru.pelraro.mrgservice.gamecenter.campaigns;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.pelraro.mrgservice.FileUtils;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.util.optional.Optional;

public class StorageManager implements StorageProvider {
  @NonNull private final AssetManager assets;
  @NonNull private final File cacheDir;

  public StorageManager(@NonNull Context context) {
    assets = context.getAssets();
    cacheDir = context.getCacheDir();
  }

  @Override
  @NonNull
  public File getDirectory() {
    // The directory is only named here, not created.
    return new File(getCacheDir(), "GameCenter");
  }

  @Override
  @NonNull
  public Optional<OutputStream> openOutputStream(File file) {
    if (file != null) {
      try {
        // A file that cannot be opened is logged and reported as an empty Optional.
        return Optional.of((OutputStream) new FileOutputStream(file));
      } catch (FileNotFoundException e) {
        Logger.logErrorMessage("StorageManager getFileInputStream " + file.getAbsolutePath(), e);
      }
    }

    return Optional.empty();
  }

  public boolean writeFile(String text, File file) {
    // getBytes here and new String in readFile both use the platform default charset, so the two
    // match on the same device.
    return FileUtils.writeBytes(text.getBytes(), file.getAbsolutePath());
  }

  @NonNull
  public File getCacheDir() {
    return cacheDir;
  }

  public Optional<String> readFile(@NonNull File file) {
    byte[] bArray = FileUtils.readBytes(file.getAbsolutePath());
    // A null result from FileUtils.readBytes becomes an empty Optional.
    return bArray == null ? Optional.empty() : Optional.of(new String(bArray));
  }
}

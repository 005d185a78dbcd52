package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelraro.mrgservice.util.StreamUtils;

/**
 * Whole-file reads and writes. The directory getters end with a separator, so file names are
 * appended directly; all three are the app's files directory.
 */
public class FileUtils {

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static byte[] readBytes(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(Logger.tag, e.getMessage(), e);
            return null;
        }
    }

    public static boolean writeBytes(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            Log.e(Logger.tag, "Fail to write " + path, e);
            return false;
        }
    }

    static String getBasePath() {
        return getWritableAppPath(MRGService.getContext());
    }

    static String getAppDataPath() {
        return getWritableAppPath(MRGService.getContext());
    }

    static String getWritableAppPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }
}

/*
 * Keeps three maps keyed by Integer, holding lists of message strings, integer ids and payload
 * maps for push grouping, and persists each map to its own file in the app's writable directory.
 * Each map is stored as Java serialization of the whole map, then AES-encrypted with a key
 * obtained from StringDecoder; loading reverses these steps. The singleton loads all three files
 * the first time getInstance runs. clearAll empties the maps, rewrites the files and cancels the
 * app's notifications.
 */
package ru.pelraro.mrgservice;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class PushGroupingStorage {

    /**
     * Hashtable synchronizes each call and rejects null keys and values.
     */
    private final Map<Integer, List<String>> groupMessages = new Hashtable<>();
    private final Map<Integer, List<Integer>> groupIds = new Hashtable<>();
    private final Map<Integer, List<MRGSMap>> groupPayloads = new Hashtable<>();

    private static PushGroupingStorage instance = null;
    private String storageDir = null;

    private PushGroupingStorage() {
    }

    private static Map readMap(String path) {
        Map result = null;
        boolean hasError = true;
        byte[] msgs = FileUtils.readBytes(path);
        if (msgs != null) {
            byte[] decrypted = MrgUtils.decryptAes(msgs, StringDecoder.decode(StringDecoder.table2).getBytes());
            if (decrypted != null) {
                ByteArrayInputStream bArrInput = new ByteArrayInputStream(decrypted);
                ObjectInputStream inputStream = null;
                try {
                    inputStream = new ObjectInputStream(bArrInput);
                    result = (Map) inputStream.readObject();
                    inputStream.close();
                    hasError = false;
                } catch (Throwable e) {
                    Log.e(Logger.tag, e.getMessage(), e);
                }
            }
        }
        // Any failure along the way, whether a missing file, a failed decryption or a bad stream,
        // yields null rather than a partial map.
        return hasError ? null : result;
    }

    private void load() {
        Map msgs = readMap(storageDir + "push_groups_msgs.dat");
        // Each map is cleared before it is filled, so a file that cannot be read leaves its map
        // empty instead of keeping older contents.
        groupMessages.clear();
        if (msgs != null) {
            groupMessages.putAll(msgs);
        }

        Map ids = readMap(storageDir + "push_groups_ids.dat");
        groupIds.clear();
        if (ids != null) {
            groupIds.putAll(ids);
        }

        Map payloads = readMap(storageDir + "push_group_payloads.dat");
        groupPayloads.clear();
        if (payloads != null) {
            groupPayloads.putAll(payloads);
        }
    }

    private static void writeMap(Map map, String path) {
        ByteArrayOutputStream bArrOutput = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(bArrOutput);
        } catch (IOException e) {
            Log.e(Logger.tag, e.getMessage(), e);
        }
        if (outputStream != null) {
            try {
                outputStream.writeObject(map);
                outputStream.close();
            } catch (IOException e) {
                Log.e(Logger.tag, e.getMessage(), e);
            }
        }
        // Serialization errors are only logged; whatever bytes the stream holds are still
        // encrypted and written.
        byte[] data = MrgUtils.encryptAes(bArrOutput.toByteArray(), StringDecoder.decode(StringDecoder.table2).getBytes());
        FileUtils.writeBytes(data, path);
    }

    static synchronized PushGroupingStorage getInstance(Context context) {
        if (instance == null) {
            Logger.verbose("MRGSPushNotificationGrouping instance has been created");
            instance = new PushGroupingStorage();
            // storageDir must be set before load, because every file path is built by appending a
            // file name to it.
            instance.storageDir = FileUtils.getWritableAppPath(context);
            instance.load();
        }

        return instance;
    }

    private void save() {
        writeMap(groupMessages, storageDir + "push_groups_msgs.dat");
        writeMap(groupIds, storageDir + "push_groups_ids.dat");
        writeMap(groupPayloads, storageDir + "push_group_payloads.dat");
    }

    void clearAll(Context context) {
        Logger.verbose("MRGSPushNotificationGrouping clear all");
        groupMessages.clear();
        groupIds.clear();
        groupPayloads.clear();
        save();

        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes all of this app's notifications, not only grouped ones. A failure
            // here is logged and does not undo the files already rewritten.
            notificationManager.cancelAll();
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }
}

/*
 * Serializes the shared send queue with Java object serialization, encrypts the bytes with AES
 * under a key from StringDecoder.table2, and writes them to sendBuf.buf in the base path, where
 * TransferManager.loadSavedQueue reads them back. Any error is only logged.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

final class BufferSaver implements Runnable {
    @Override
    public void run() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // Holding the queue's lock keeps other threads from changing the list while it is
            // written.
            synchronized (TransferManager.sendQueue) {
                objectOutputStream.writeObject(TransferManager.sendQueue);
            }
            FileUtils.writeBytes(MrgUtils.encryptAes(byteArrayOutputStream.toByteArray(), StringDecoder.decode(StringDecoder.table2).getBytes()), FileUtils.getBasePath() + "sendBuf.buf");
        } catch (Throwable th) {
            Log.e(Logger.tag, th.getMessage(), th);
        }
    }
}

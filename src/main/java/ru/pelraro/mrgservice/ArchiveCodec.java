package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of a value, so MRGSMap keeps its Integer keys across a round trip.
 */
final class ArchiveCodec {
    private final Object value;

    private ArchiveCodec(Object value) {
        this.value = value;
    }

    static ArchiveCodec createEncoder(Object value) {
        return new ArchiveCodec(value);
    }

    /**
     * Returns null when the value cannot be serialized.
     */
    byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.e(Logger.tag, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Null or unreadable data gives null.
     */
    static Object decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            Log.e(Logger.tag, e.getMessage(), e);
            return null;
        }
    }
}

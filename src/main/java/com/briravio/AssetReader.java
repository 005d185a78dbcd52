/*
 * Reads the opening lines of a text file bundled in the app's assets, decoding it as UTF-8. Both
 * methods close the reader in a finally block, whether reading succeeds or throws.
 */
package com.briravio;

import android.content.Context;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class AssetReader {
    static String readFirstLine(String assetName, Context applicationContext) throws IOException {
        BufferedReader reader = null;
        try {
            InputStream inputStream = applicationContext.getAssets().open(assetName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(inputStreamReader);
            // Returns null for an empty asset, since readLine yields null at end of stream.
            return reader.readLine();
        } finally {
            // reader is still null if opening the asset throws, so this guard avoids a
            // NullPointerException; closing the BufferedReader also closes the streams it wraps.
            if (reader != null) {
                reader.close();
            }
        }
    }

    static Pair<String, String> readFirstTwoLines(String assetName, Context applicationContext) throws IOException {
        BufferedReader reader = null;
        try {
            InputStream inputStream = applicationContext.getAssets().open(assetName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(inputStreamReader);
            String first = reader.readLine();
            String second = reader.readLine();
            // Unlike readFirstLine, a short file is an error here: a one-line asset throws
            // IOException instead of returning a pair with a null half.
            if (first == null || second == null) {
                throw new IOException("File '" + assetName + "' does not have two lines");
            }
            return new Pair<>(first, second);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}

/*
 * Background task that downloads a campaign's content items one after another into their cache
 * files and checks each file's MD5 against the expected hash. The first failure stops the run. The
 * outcome reaches a LoadCallback, keyed by campaign id, on the main thread through onPostExecute.
 */
package ru.pelraro.mrgservice.advert;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MrgUtils;
import ru.pelraro.mrgservice.util.StreamUtils;

public class ContentDownloader extends AsyncTask<Void, Void, LoadResult> {

    private final List<ContentItem> items;
    private final LoadCallback callback;
    private final String campaignId;

    public ContentDownloader(String id, List<ContentItem> items, LoadCallback callback) {
        this.items = items;
        this.campaignId = id;
        this.callback = callback;
    }

    /**
     * Maps failures to results: a non-200 response gives INVALID_REQUEST, a file that cannot be
     * opened for writing gives STORAGE_ERROR, and any other I/O error gives NO_CONNECTION.
     */
    private LoadResult downloadFile(String url, File file) {
        try {
            Logger.trace("MRGSAdvertising saving content from url: " + url + " at path " + file.getAbsolutePath());
            // Creates the campaign directory if needed before the output stream opens the file.
            file.getParentFile().mkdirs();
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // The item url is relative and is appended to a fixed base address.
            URL contentUrl = new URL("https://content.example/" + url);
            // The connection is wrapped for Firebase performance monitoring before the request is
            // made.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(contentUrl.openConnection());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream connectionInputStream = connection.getInputStream();
                StreamUtils.copy(connectionInputStream, outputStream);
                outputStream.flush();
                outputStream.close();
                connectionInputStream.close();
                Logger.trace("MRGSAdvertising saved content from url: " + contentUrl + " at path " + file.getAbsolutePath());
                return LoadResult.OK;
            }
            outputStream.close();
            connection.disconnect();
            return LoadResult.INVALID_REQUEST;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return LoadResult.STORAGE_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return LoadResult.NO_CONNECTION;
        }
    }

    @Override
    protected LoadResult doInBackground(Void... voids) {
        // Starting at OK means an empty item list reports success.
        LoadResult result = LoadResult.OK;
        for (ContentItem item : items) {
            result = downloadFile(item.url, item.file);
            if (result == LoadResult.OK) {
                // A hash mismatch is reported through StatusReporter and ends the run as
                // BROKEN_FILE; the remaining items are not downloaded.
                if (!MrgUtils.md5OfFileSafe(item.file.getAbsolutePath()).equals(item.hash)) {
                    StatusReporter.report(campaignId);
                    result = LoadResult.BROKEN_FILE;
                    break;
                }
            } else {
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult loadResult) {
        // With no callback the result is discarded.
        if (callback != null) {
            if (loadResult == LoadResult.OK) {
                callback.onLoaded(campaignId);
            } else {
                callback.onFailed(campaignId, loadResult);
            }
        }
    }
}

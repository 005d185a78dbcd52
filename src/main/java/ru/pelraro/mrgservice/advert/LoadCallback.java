/*
 * Download outcome interface that ContentDownloader invokes and ContentManager implements; each
 * result carries the campaign id it belongs to.
 */
package ru.pelraro.mrgservice.advert;

public interface LoadCallback {

    /**
     * Called on download is finished
     *
     * @param id content id
     */
    void onLoaded(String id);

    /**
     * Called on error
     *
     * @param id     content id
     * @param result error's description
     */
    void onFailed(String id, LoadResult result);
}

/*
 * Immutable triple of a relative download url, the destination file and its expected MD5 hash,
 * consumed by ContentDownloader.
 */
package ru.pelraro.mrgservice.advert;

import java.io.File;

public class ContentItem {

    final String url;
    final File file;
    final String hash;

    public ContentItem(String url, File file, String hash) {
        this.url = url;
        this.file = file;
        this.hash = hash;
    }
}

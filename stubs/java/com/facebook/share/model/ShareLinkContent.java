// Stand-in for the Facebook SDK's ShareLinkContent and its Builder (obfuscated name a_2): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri contentUrl;

    private ShareLinkContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static class a_2 {
        private Uri contentUrl;

        /** setContentUrl */
        public a_2 a(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        /** build */
        public ShareLinkContent a() {
            return new ShareLinkContent(contentUrl);
        }
    }
}

/*
 * Builder collects the share settings with defaults: any content type, a single file and no
 * request code. build() copies them into a Share2 whose fields are final. shareBySystem() turns
 * them into one send intent, wraps it in a chooser and starts it from the stored activity.
 */
package com.torrelin.baselib.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shares a file through the system chooser. Built with Share2.Builder.
 */
public class Share2 {
    private final Activity activity;
    private final String contentType;
    private final String title;
    private final boolean isSingle;
    private final int requestCode;
    private final Uri shareFileUri;

    private Share2(Builder builder) {
        activity = builder.activity;
        contentType = builder.contentType;
        title = builder.title;
        isSingle = builder.isSingle;
        requestCode = builder.requestCode;
        shareFileUri = builder.shareFileUri;
    }

    /**
     * Opens the chooser with ACTION_SEND (or ACTION_SEND_MULTIPLE when not single) and read
     * permission on the uri. With a request code the chooser is started for a result.
     */
    public void shareBySystem() {
        Intent intent;
        if (isSingle) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        } else {
            // Multiple mode still sends only the one uri, as a list with one item.
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(shareFileUri);
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(contentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        // -1 is the marker for no result wanted, so a real request code must not be -1.
        if (requestCode != -1) {
            activity.startActivityForResult(chooser, requestCode);
        } else {
            activity.startActivity(chooser);
        }
    }

    /**
     * Setters return the builder so calls can chain, and each build() takes the values as they are
     * at that moment.
     */
    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        /**
         * There is no title unless one is set; it is passed to the chooser as it is.
         */
        private String title;
        private boolean isSingle = true;
        private int requestCode = -1;
        /**
         * Only one uri is held; setting it again replaces it.
         */
        private Uri shareFileUri;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIsSingle(boolean isSingle) {
            this.isSingle = isSingle;
            return this;
        }

        /**
         * Request code the chooser is started with; -1 (the default) starts it without a result.
         */
        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}

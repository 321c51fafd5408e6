/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument: an opened PDF as PdfiumCore
 * (stand-in) read it, its page sizes in points and the file it came from.
 */
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.util.List;

public class PdfDocument {

    // Width and height of each page, in points
    final List<float[]> pageSizes;
    final ParcelFileDescriptor parcelFileDescriptor;
    // The title in the document information, or null
    final String title;

    PdfDocument(List<float[]> pageSizes, ParcelFileDescriptor parcelFileDescriptor, String title) {
        this.pageSizes = pageSizes;
        this.parcelFileDescriptor = parcelFileDescriptor;
        this.title = title;
    }

    /**
     * Document information: its title.
     */
    public static class Meta {
        String title;

        public String getTitle() {
            return title;
        }
    }

    /**
     * An outline entry; the viewer only passes them on.
     */
    public static class Bookmark {
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}

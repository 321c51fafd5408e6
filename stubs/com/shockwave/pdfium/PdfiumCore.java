/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore, the native renderer of the PDF
 * viewer library, whose native code can't load on this host. It reads the page count, page sizes
 * and title from the PDF file itself (page tree with uncompressed objects) and renders each page as
 * a plain white page. Outlines and links are not read.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the file as ISO-8859-1 text with regular expressions into objects keyed "number
 * generation", then takes page sizes and the title from them. An object packed in a compressed
 * object stream is not found, so a page tree kept there fails with an IOException, while
 * pdfium-android opens such files.
 */
public class PdfiumCore {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+(\\d+)\\s+R");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+(\\d+)\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R");
    private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern INFO = Pattern.compile("/Info\\s+(\\d+)\\s+(\\d+)\\s+R");
    private static final Pattern TITLE = Pattern.compile("/Title\\s*\\(");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Reads the whole file; the descriptor stays open until closeDocument.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return open(out.toByteArray(), fd);
    }

    /**
     * The password is ignored here, as in the descriptor overload, while pdfium-android uses it to
     * open encrypted files.
     */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return open(data, null);
    }

    private static PdfDocument open(byte[] data, ParcelFileDescriptor fd) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        Matcher matcher = OBJECT.matcher(text);
        while (matcher.find()) {
            objects.put(matcher.group(1) + " " + matcher.group(2), matcher.group(3));
        }
        return new PdfDocument(readPageSizes(text, objects), fd, readTitle(text, objects));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.size();
    }

    /**
     * The page size in pixels at the screen's density, from its size in points (1/72 inch).
     */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] size = doc.pageSizes.get(index);
        return new Size((int) (size[0] * mCurrentDpi / 72), (int) (size[1] * mCurrentDpi / 72));
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        // Returns the page index where pdfium-android returns a native page pointer; no page is
        // loaded.
        return pageIndex;
    }

    /**
     * Paints the page's area of the bitmap white.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Draws no page content, only white, where pdfium-android renders the page's text and
        // images into the bitmap.
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
    }

    /**
     * Maps a rectangle in page points (origin bottom left) to the drawn page's pixels.
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX,
                                 int sizeY, int rotate, RectF coords) {
        // The rotate argument is ignored here; pdfium-android applies it when mapping.
        float[] size = doc.pageSizes.get(pageIndex);
        float scaleX = sizeX / size[0];
        float scaleY = sizeY / size[1];
        return new RectF(startX + coords.left * scaleX, startY + (size[1] - coords.top) * scaleY,
                startX + coords.right * scaleX, startY + (size[1] - coords.bottom) * scaleY);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.title = doc.title;
        return meta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        // Always empty here, where pdfium-android returns the document's outline.
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        // Always empty here, where pdfium-android returns the page's links.
        return new ArrayList<>();
    }

    public void closeDocument(PdfDocument doc) {
        if (doc.parcelFileDescriptor != null) {
            try {
                doc.parcelFileDescriptor.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Walks the page tree from the catalog; a page without a MediaBox inherits its parent's.
     */
    private static List<float[]> readPageSizes(String text, Map<String, String> objects) throws IOException {
        // The last trailer names the current catalog
        String root = null;
        Matcher matcher = ROOT.matcher(text);
        while (matcher.find()) {
            root = matcher.group(1) + " " + matcher.group(2);
        }
        String catalog = root == null ? null : objects.get(root);
        Matcher pages = catalog == null ? null : PAGES.matcher(catalog);
        if (pages == null || !pages.find()) {
            throw new IOException("No page tree found");
        }
        List<float[]> sizes = new ArrayList<>();
        addPages(objects, pages.group(1) + " " + pages.group(2), null, sizes, new HashSet<String>());
        if (sizes.isEmpty()) {
            throw new IOException("No pages found");
        }
        return sizes;
    }

    /**
     * The literal string /Title in the trailer's /Info dictionary: balanced parentheses, with
     * backslash escapes.
     */
    private static String readTitle(String text, Map<String, String> objects) {
        String info = null;
        Matcher matcher = INFO.matcher(text);
        while (matcher.find()) {
            info = objects.get(matcher.group(1) + " " + matcher.group(2));
        }
        Matcher title = info == null ? null : TITLE.matcher(info);
        if (title == null || !title.find()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int depth = 1;
        for (int i = title.end(); i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '\\' && i + 1 < info.length()) {
                out.append(info.charAt(++i));
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                break;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static void addPages(Map<String, String> objects, String ref, float[] inheritedSize,
                                 List<float[]> sizes, Set<String> visited) throws IOException {
        String node = objects.get(ref);
        if (node == null || !visited.add(ref)) {
            throw new IOException("Broken page tree at " + ref);
        }
        float[] size = inheritedSize;
        Matcher box = MEDIA_BOX.matcher(node);
        if (box.find()) {
            size = new float[]{Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
        }
        if (TYPE_PAGES.matcher(node).find()) {
            Matcher kids = KIDS.matcher(node);
            if (kids.find()) {
                Matcher kid = REF.matcher(kids.group(1));
                while (kid.find()) {
                    addPages(objects, kid.group(1) + " " + kid.group(2), size, sizes, visited);
                }
            }
        } else {
            if (size == null) {
                throw new IOException("Page without MediaBox");
            }
            sizes.add(size);
        }
    }
}

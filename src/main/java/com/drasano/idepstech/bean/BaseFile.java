package com.drasano.idepstech.bean;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One picture or video of the media folder, as FileManager scans it. Serializable so the players
 * can receive it in the "file" extra.
 */
public class BaseFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 1 = video, 2 = picture
     */
    private int mediaType;
    private String filePath;
    /**
     * File name without its extension
     */
    private String fileName;
    /**
     * lastModified of the file, in ms
     */
    private long createTime;
    /**
     * Size in MB
     */
    private double size;
    /**
     * Raw millisecond string from MediaMetadataRetriever; null for pictures
     */
    private String duration;
    private int width;
    private int height;
    private String thumbPath;
    /**
     * Selected in the list's select mode
     */
    private boolean select;

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Average bit rate in kbps: bytes * 8 / ms is kbit/s. 0 when the duration is unknown.
     */
    public int getBitRate() {
        long ms = durationMs();
        if (ms <= 0) {
            return 0;
        }
        return (int) (new File(filePath).length() * 8 / ms);
    }

    /**
     * Folder of the file under external storage, e.g. "DCIM/ACME_Media"; the full folder when the
     * file lies elsewhere.
     */
    public String getRelativePath() {
        if (filePath == null) {
            return null;
        }
        String parent = new File(filePath).getParent();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        if (parent != null && parent.startsWith(root)) {
            return parent.substring(root.length());
        }
        return parent;
    }

    /**
     * e.g. "2024-05-01 14:03:22"
     */
    public String getCreateTimeFormatStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(createTime));
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on; null when the duration is unknown.
     */
    public String getDurationFormatStr() {
        long ms = durationMs();
        if (ms < 0) {
            return null;
        }
        long seconds = (ms + 500) / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * "12.34MB", or "512.00KB" below 1 MB
     */
    public String getSizeFormatStr() {
        if (size >= 1) {
            return String.format(Locale.US, "%.2fMB", size);
        }
        return String.format(Locale.US, "%.2fKB", size * 1024);
    }

    private long durationMs() {
        try {
            return Long.parseLong(duration);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "BaseFile{mediaType=" + mediaType + ", filePath=" + filePath + ", size=" + size
                + "MB, duration=" + duration + ", " + width + "x" + height + "}";
    }
}

/*
 * Keeps one shared registry of the app's photos and videos and of the folders around them. The
 * constructor picks where the thumbnail, log and header folders live. init creates the folders and
 * starts a background thread that scans the media folder into two newest-first lists, then starts
 * log saving. Later captures go to the front of those lists through addPicture and addVideo and
 * are registered with the system gallery. The scan and add methods are synchronized on the
 * instance, so they never interleave, while the getters hand out the live lists.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.torrelin.baselib.LogSaveManager;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FileUtil;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.BaseForResultActivity;
import com.drasano.idepstech.MyApplication;
import com.drasano.idepstech.bean.BaseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileManager {
    /**
     * Volatile together with the double check in getInstance, so another thread never sees a
     * half-built instance.
     */
    private static volatile FileManager instance;
    /**
     * Both lists are ordered newest first by file modification time: scans rebuild them, and the
     * add methods insert at index 0 to keep that order. mediaType 1 marks a video entry and 2 a
     * picture entry.
     */
    private volatile ArrayList<BaseFile> videoList;
    private volatile ArrayList<BaseFile> pictureList;

    public static String videoPath = null;
    public static String picturePath = null;

    private final String ROOT_DIR = "ACME_Media";
    /**
     * Default locations under the external storage root; from Android 11 (API 30) on, the
     * constructor moves all four below the app cache folder.
     */
    private String ROOT_PATH_DIR = Environment.getExternalStorageDirectory() + File.separator + ROOT_DIR;
    private String THUMBNAIL_DIR = ROOT_PATH_DIR + File.separator + "Thumbnail";
    private String LOG_DIR = ROOT_PATH_DIR + File.separator + "Logs";
    private String HEADER_DIR = ROOT_PATH_DIR + File.separator + "Header";
    private String HEADER_IMAGE_PATH = HEADER_DIR + File.separator + "Header.jpg";

    /**
     * Unlike the folders above, the media folder stays under DCIM on external storage on every
     * Android version; RELATIVE_MEDIA_PATH is the same path without the storage root.
     */
    private final String RELATIVE_MEDIA_PATH = Environment.DIRECTORY_DCIM + File.separator + ROOT_DIR;
    private final String MEDIA_PATH = Environment.getExternalStorageDirectory() + File.separator + RELATIVE_MEDIA_PATH;
    private final String CRASH_LOG_NAME_PREFIX = "crashLog-";

    /**
     * On Android 11 and later this reads the cache folder through MyApplication.globalContext, so
     * that context must be set before the first getInstance call.
     */
    private FileManager() {
        videoList = new ArrayList<>();
        pictureList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ROOT_PATH_DIR = MyApplication.globalContext.getCacheDir().toString();
            // The field initializers already built these paths from the old root, so each one has
            // to be rebuilt from the new root here.
            THUMBNAIL_DIR = ROOT_PATH_DIR + File.separator + "Thumbnail";
            LOG_DIR = ROOT_PATH_DIR + File.separator + "Logs";
            HEADER_DIR = ROOT_PATH_DIR + File.separator + "Header";
            HEADER_IMAGE_PATH = HEADER_DIR + File.separator + "Header.jpg";
        }
    }

    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }
        return instance;
    }

    /**
     * mkdir makes one level only, so each parent (root, DCIM) is created before its child. A media
     * folder that could not be made leaves both scans with nothing to read, and the lists stay
     * empty.
     */
    public void init() {
        DDLog.e("初始化文件夹");
        File rootDir = new File(ROOT_PATH_DIR);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        //获取DCIM 文件夹
        File dcim = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM);
        if (!dcim.exists()) {
            dcim.mkdir();
        }
        // DCIM 下的媒体文件夹
        File movieDir = new File(MEDIA_PATH);
        if (!movieDir.exists()) {
            movieDir.mkdir();
        }
        // 缩略图文件夹
        File thumbnailDir = new File(THUMBNAIL_DIR);
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdir();
        }
        // 头参数文件夹
        File headerDir = new File(HEADER_DIR);
        if (!headerDir.exists()) {
            headerDir.mkdir();
        }
        // log文件夹
        File logDir = new File(LOG_DIR);
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        // 启动线程扫描视频和照片
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanPictures();
                scanVideos();
                if (!LogSaveManager.getInstance().isRunning()) {
                    LogSaveManager.getInstance().setLogPath(LOG_DIR);
                    LogSaveManager.getInstance().start();
                }
            }
        }).start();
    }

    public String getLOG_DIR() {
        return LOG_DIR;
    }

    public String getRELATIVE_MEDIA_PATH() {
        return RELATIVE_MEDIA_PATH;
    }

    public String getMEDIA_PATH() {
        return MEDIA_PATH;
    }

    public ArrayList<BaseFile> getVideoList() {
        return videoList;
    }

    public ArrayList<BaseFile> getPictureList() {
        return pictureList;
    }

    public String getCRASH_LOG_NAME_PREFIX() {
        return CRASH_LOG_NAME_PREFIX;
    }

    /**
     * Returns the absolute paths of log files whose names start with the crash prefix. Null means
     * the log folder is missing, unreadable or empty; an empty list means files exist but none is
     * a crash log.
     */
    public ArrayList<String> getCrashFiles() {
        File logDir = new File(LOG_DIR);
        if (logDir.isDirectory()) {
            File[] logFiles = logDir.listFiles();
            if (logFiles != null && logFiles.length > 0) {
                ArrayList<String> crashLogArrays = new ArrayList<>();
                for (File file : logFiles) {
                    String fileName = file.getName();
                    if (fileName.startsWith(CRASH_LOG_NAME_PREFIX)) {
                        crashLogArrays.add(file.getAbsolutePath());
                    }
                }
                return crashLogArrays;
            }
        }
        return null;
    }

    /**
     * Picks every regular file in the log folder modified after now minus 12 hours, crash logs
     * included, and skips subfolders. Null and an empty list mean the same as in getCrashFiles.
     */
    public ArrayList<String> get12HoursLogs() {
        long endTime = System.currentTimeMillis();
        //12小时之内的日志
        long startTime = endTime - 12 * 3600000;
        File logDir = new File(LOG_DIR);
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            if (files != null && files.length > 0) {
                ArrayList<String> logFiles = new ArrayList<>();
                for (File file : files) {
                    //是普通文件且满足时间要求
                    if (file.isFile() && file.lastModified() > startTime) {
                        logFiles.add(file.getAbsolutePath());
                    }
                }
                return logFiles;
            }
        }
        return null;
    }

    /**
     * 扫描视频文件
     */
    public synchronized void scanVideos() {
        // Rebuilds videoList from scratch. If the media folder is missing, the old list is kept
        // because the return comes before clear; if listing fails, the list ends up empty.
        File mediaDir = new File(MEDIA_PATH);
        if (!mediaDir.exists() || !mediaDir.isDirectory()) {
            return;
        }
        File[] fileArray = mediaDir.listFiles();
        videoList.clear();
        if (fileArray == null) {
            return;
        }
        for (File file : fileArray) {
            String fileName = file.getName();
            // The match ignores case, so CLIP.MP4 counts. The stored name drops only the last
            // extension, so a.b.mp4 gives a.b.
            if (fileName.toLowerCase().endsWith(".mp4")) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                BaseFile item = new BaseFile();
                // Any exception while these fields are filled is swallowed, so an item may be only
                // partly filled; readVideoInfo below still decides whether it is kept.
                try {
                    item.setMediaType(1);
                    item.setCreateTime(file.lastModified());
                    item.setFilePath(file.getAbsolutePath());
                    item.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
                    item.setFileName(fileName);
                } catch (Exception ignored) {
                }
                boolean getInfo = readVideoInfo(file.getAbsolutePath(), item);

                // A video whose duration, width or height can't be read is deleted from disk, not
                // just left out of the list.
                if (!getInfo) {
                    DDLog.e("删除:" + file.getAbsolutePath());
                    file.delete();
                } else {
                    DDLog.e("add video:" + item.getFilePath());
                    videoList.add(item);
                }
            }
        }
        // Sorts by createTime descending, so times 100, 300 and 200 become 300, 200, 100. Equal
        // times compare as 0, and the stable sort keeps their listing order.
        Collections.sort(videoList, new Comparator<BaseFile>() {
            @Override
            public int compare(BaseFile object1, BaseFile object2) {
                if (object1.getCreateTime() == object2.getCreateTime()) {
                    return 0;
                } else
                    return object1.getCreateTime() <= object2.getCreateTime() ? 1 : -1;
            }
        });
    }

    /**
     * 扫描文件夹中的图片
     */
    public synchronized void scanPictures() {
        // Same flow as scanVideos, but only .jpg names are taken (not .jpeg), no metadata is read
        // and nothing is deleted.
        File mediaDir = new File(MEDIA_PATH);
        if (!mediaDir.exists() || !mediaDir.isDirectory()) {
            return;
        }
        File[] fileArray = mediaDir.listFiles();
        pictureList.clear();
        if (fileArray == null) {
            return;
        }
        for (File file : fileArray) {
            String fileName = file.getName();
            if (fileName.toLowerCase().endsWith(".jpg")) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                BaseFile item = new BaseFile();
                item.setMediaType(2);
                item.setCreateTime(file.lastModified());
                item.setFileName(fileName);
                item.setFilePath(file.getAbsolutePath());
                item.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
                pictureList.add(item);
            }
        }
        Collections.sort(pictureList, new Comparator<BaseFile>() {
            @Override
            public int compare(BaseFile object1, BaseFile object2) {
                if (object1.getCreateTime() == object2.getCreateTime()) {
                    return 0;
                } else
                    return object1.getCreateTime() <= object2.getCreateTime() ? 1 : -1;
            }
        });
    }

    /**
     * Adds one picture at the front, so the newest-first order holds without a re-sort. Null,
     * missing or non-.jpg paths are ignored. There is no duplicate check, so adding the same path
     * twice lists it twice.
     */
    public synchronized void addPicture(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        String fileName = file.getName();
        if (fileName.toLowerCase().endsWith(".jpg")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            BaseFile item = new BaseFile();
            item.setMediaType(2);
            item.setCreateTime(file.lastModified());
            item.setFileName(fileName);
            item.setFilePath(file.getAbsolutePath());
            item.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
            pictureList.add(0, item);
            DDLog.i("添加图片：" + path);
        }
    }

    /**
     * Video counterpart of addPicture, reached through saveVideoToGallery. A file whose metadata
     * can't be read is logged and left out of the list, but unlike in scanVideos it stays on disk.
     */
    private synchronized void addVideo(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        String fileName = file.getName();
        if (fileName.toLowerCase().endsWith(".mp4")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            BaseFile item = new BaseFile();
            item.setMediaType(1);
            item.setCreateTime(file.lastModified());
            item.setFilePath(file.getAbsolutePath());
            item.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
            item.setFileName(fileName);
            boolean getInfo = readVideoInfo(file.getAbsolutePath(), item);
            if (!getInfo) {
                DDLog.e("删除:" + file.getAbsolutePath());
            } else {
                videoList.add(0, item);
                DDLog.i("添加视频：" + path);
            }
        }
    }

    /**
     * 判断录像存储空间是否足够
     */
    public boolean isMemoryEnoughToRecording(Context context) {
        // Threshold is 100,000,000 bytes (decimal), about 95 MiB.
        return getAvailableSize(context) >= 100000000L;
    }

    /**
     * 判断拍照存储空间是否足够
     */
    public boolean isMemoryEnoughToTakePicture(Context context) {
        // Threshold is 10,000,000 bytes, a tenth of the recording threshold.
        return getAvailableSize(context) >= 10000000L;

    }

    /**
     * 获取磁盘存储空间剩余空间
     */
    public long getAvailableSize(Context context) {
        // Measures the external storage root, not the app cache folder used for logs on Android 11
        // and later. The context is used only to format the logged size.
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().toString());
        long blockSize = 0;
        long blockCount = 0;
        long availableBlocks = 0;
        long availableSize = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17
            blockSize = sf.getBlockSizeLong(); // 块大小,单位字节
            blockCount = sf.getBlockCountLong(); // 块总数
            availableBlocks = sf.getAvailableBlocksLong(); // 可用块数
        } else {
            blockSize = sf.getBlockSize();
            blockCount = sf.getBlockCount();
            availableBlocks = sf.getAvailableBlocks();
        }
        // Free bytes are block size times the blocks available to the app. For example, 4096 ×
        // 25,000 = 102,400,000 bytes, which passes the 100,000,000 recording threshold.
        availableSize = blockSize * availableBlocks;
        String availableSizeString = Formatter.formatFileSize(context, availableSize);
        DDLog.i("可用的内存: " + availableSizeString);
        return availableSize;
    }


    /**
     * 删除文件
     */
    public boolean deleteFile(BaseFile baseFile) {
        // A file that is already gone counts as deleted, and its thumbnail is left alone.
        File file = new File(baseFile.getFilePath());
        if (!file.exists()) {
            // 文件不存在
            return true;
        }
        // The result reports only the media file; the thumbnail is removed on a best-effort basis
        // and its outcome is not returned.
        boolean result = file.delete();
        // 同时删除缩略图文件
        if (baseFile.getThumbPath() != null) {
            File thumbFile = new File(baseFile.getThumbPath());
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
        }
        return result;
    }

    /**
     * 删除
     */
    public void deleteFiles(BaseForResultActivity resultActivity, ArrayList<BaseFile> localFiles, MediaFileUtils.OnDeleteResultListener deleteResultListener) {
        // Acts only on Android 11 and later; on older versions it returns without calling
        // deleteResultListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<String> filePaths = new ArrayList<>();
            int mediaType = 2;
            // The mediaType of the last item picks the delete call, so a mixed list goes through
            // one call, and an empty list leaves mediaType at 2. Paths that no longer exist are
            // dropped.
            for (BaseFile localFile : localFiles) {
                mediaType = localFile.getMediaType();
                if (new File(localFile.getFilePath()).exists()) {
                    filePaths.add(localFile.getFilePath());
                }
            }
            // Landscape is forced to portrait while the delete runs. The flag records that change,
            // so the callback restores landscape only when this method made it.
            AtomicBoolean isOrientationChanged = new AtomicBoolean(false);
            if (resultActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                resultActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isOrientationChanged.set(true);
            }
            MediaFileUtils.OnDeleteResultListener onDeleteResultListener = new MediaFileUtils.OnDeleteResultListener() {
                @Override
                public void onResult(boolean isDeleted) {
                    if (isOrientationChanged.get() && resultActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        resultActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    deleteResultListener.onResult(isDeleted);
                }
            };
            // The wrapped listener is stored on the activity and also passed to the delete call,
            // together with the activity's launcher. A mediaType other than 1 or 2 calls neither,
            // and no listener is invoked.
            if (mediaType == 2) {
                resultActivity.deleteResultListener = onDeleteResultListener;
                MediaFileUtils.deleteImageForAndroid11(resultActivity, resultActivity.launcher, filePaths, onDeleteResultListener);
            } else if (mediaType == 1) {
                resultActivity.deleteResultListener = onDeleteResultListener;
                MediaFileUtils.deleteVideoForAndroid11(resultActivity, resultActivity.launcher, filePaths, onDeleteResultListener);
            }
        }
    }

    /**
     * 添加一副bitmap到相册中
     *
     * @param context : 上下文，可传 activity、application 等等
     * @param bmp     : 要保存的图片bitmap
     * @param picPath : 图片保存路径
     */
    public boolean saveBmp2Gallery(final Context context, final Bitmap bmp, final String picPath) {
        // Writing runs on a background thread, so the true returned at once says nothing about
        // success. A failed write is neither listed nor registered with the gallery.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    //文件
                    file = new File(picPath);
                    FileOutputStream fos = new FileOutputStream(file);
                    DDLog.e("add file");
                    // JPEG at quality 100; any file already at picPath is overwritten.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    DDLog.e("add file1");
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    DDLog.e("存储图片错误:" + e.getMessage());
                    return;
                }

                //其次把文件插入到系统图库
                addPicture(picPath);
                // 通知系统刷新
                notifySystemImageUpdate(context, file);
            }
        }).start();
        return true;
    }

    /**
     * 保存设备返回的头参数图片
     */
    public String saveHeaderBitmap(Bitmap bitmap) {
        // Always writes the same file, so each call replaces the previous header image. Returns
        // its absolute path, or null if any step throws.
        try {
            File headDir = new File(HEADER_DIR);
            if (!headDir.exists()) {
                headDir.mkdir();
            }
            File file = new File(HEADER_IMAGE_PATH);
            //文件
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取头参数bitmap
     */
    public Bitmap getHeaderBitmap() {
        File file = new File(HEADER_IMAGE_PATH);
        if (!file.exists()) {
            return null;
        } else {
            // decodeFile returns null when the file can't be decoded, so a null result can mean
            // either an absent file or an undecodable one.
            return BitmapFactory.decodeFile(HEADER_IMAGE_PATH);
        }
    }

    public void clearHeadImage() {
        File file = new File(HEADER_IMAGE_PATH);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Lists an existing image file and registers it with the gallery. Returns false only when the
     * file is missing, and true whatever the registration does.
     */
    public boolean save2Gallery(final Context context, final String picPath) {
        File file = new File(picPath);
        if (!file.exists()) {
            // 保存的文件不存在
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
        addPicture(picPath);
        //其次把文件插入到系统图库
        // 通知系统刷新
        notifySystemImageUpdate(context, file);
        return true;
    }

    /**
     * 保存录制视频到系统相册
     */
    public void saveVideoToGallery(final Context context, String videoPath) {
        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            addVideo(videoPath);
            // 发送广播通知MediaScanner扫描视频文件
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoFile)));
        }
    }

    /**
     * 通知相册更新
     */
    public void notifySystemImageUpdate(Context context, File file) {
        // Registers the image with the media store, stamped with the current time rather than the
        // file's modification time.
        AlbumNotifyHelper.insertImageToMediaStore(context, file.getAbsolutePath(), System.currentTimeMillis());
    }

    /*
    获取视频时长和宽高
     */
    public boolean readVideoInfo(String path, BaseFile item) {
        // Fills duration, width and height into item in that order and stops with false at the
        // first one that is missing or not positive; fields set before the stop stay on item. A
        // missing width or height makes parseInt throw, which also ends in false.
        boolean result = true;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return false;
            }
            item.setDuration(duration);
            String videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int width = Integer.parseInt(videoWidth);
            if (width <= 0) {
                return false;
            }
            item.setWidth(width);
            String videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int height = Integer.parseInt(videoHeight);
            if (height <= 0) {
                return false;
            }
            item.setHeight(height);
        } catch (Exception ex) {
            result = false;
            DDLog.e("获取视频信息出错：" + ex.getMessage());
        } finally {
            try {
                // Runs on every path, the early returns included, so the retriever is always
                // released.
                mmr.release();
            } catch (Exception ignore) {
            }
        }
        return result;
    }

}

package com.torrelin.baselib.config;

import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UsbDeviceConfig {

    private static volatile UsbDeviceConfig instance = null;

    private UsbDeviceConfig() {
    }

    public static UsbDeviceConfig get() {
        if (instance == null) {
            synchronized(UsbDeviceConfig.class) {
                if (instance == null) {
                    instance = new UsbDeviceConfig();
                    return instance;
                }
            }
        }
        return instance;
    }

    private List<Size> supportSizes;
    private Size curSize;

    /**
     * Sorts and prunes the caller's list in place and keeps it, not a copy. The list must be
     * non-null and must support removal. Sorting must come before removeRepeat, which compares
     * only neighbouring entries.
     */
    public void setSupportSizes(List<Size> size){
        this.supportSizes = size;
        sort(supportSizes);
        removeRepeat(supportSizes);
        removeYuvIfHasMjpeg(supportSizes);
        print();
    }
    /**
     * The list is ascending by width, so this picks the narrowest width in 640..1280 inclusive.
     * For widths 320, 800, 1920 it picks 800. For 320, 1920 it falls back to 320. On a null or
     * empty list it returns null and leaves curSize unchanged.
     */
    public Size getFirstSize(){
        if(supportSizes!=null && supportSizes.size()>0){
            for(Size size :supportSizes){
                if((640<=size.width)&&(size.width<=1280) ){
                    this.curSize = size;
                    return curSize;
                }
            }
            this.curSize = supportSizes.get(0);
            return supportSizes.get(0);
        }
        return null;
    }

    public Size getCurSize() {
        return curSize;
    }

    public void setCurSize(Size curSize) {
        this.curSize = curSize;
    }

    public List<Size> getSupportSizes() {
        return supportSizes;
    }

    /**
     * Of equal widths the MJPEG entries come first, so removeRepeat keeps the MJPEG one of a size
     * given in both types. Collections.sort is stable, so other entries of equal width keep their
     * incoming order.
     */
    private void sort(List<Size> supportSizes) {
        Collections.sort(supportSizes, new Comparator<Size>() {
            @Override
            public int compare(Size o1, Size o2) {
                int byWidth = Integer.compare(o1.width, o2.width);
                return byWidth != 0 ? byWidth : Boolean.compare(o2.type == GlobalState.FORMAT_MJPEG, o1.type == GlobalState.FORMAT_MJPEG);
            }
        });
    }

    /**
     * An entry is dropped when its width and height equal the previous entry's, whatever its type.
     * For example, 640x480 MJPEG then 640x480 YUV keeps only the first. The 0/0 start means the
     * first entry is kept unless it is 0x0.
     */
    private void removeRepeat(List<Size> supportSizes) {
        Size size;
        int lastWidth = 0;
        int lastHeight = 0;
        Iterator<Size> iter = supportSizes.iterator();
        while (iter.hasNext()) {
            size = iter.next();
            if (lastWidth == size.width && lastHeight == size.height) {
                iter.remove();
            }
            lastWidth = size.width;
            lastHeight = size.height;
        }
    }


    /**
     * YUV entries are removed only when at least one MJPEG entry exists. Entries of any other type
     * are never touched.
     */
    private void removeYuvIfHasMjpeg(List<Size> supportSizes) {
        boolean hasMjpeg = false;
        for (Size size : supportSizes) {
            if (size.type == GlobalState.FORMAT_MJPEG) {
                hasMjpeg = true;
                break;
            }
        }
        if (hasMjpeg) {
            Iterator<Size> iterator = supportSizes.iterator();
            while (iterator.hasNext()) {
                Size size = iterator.next();
                if (size.type == GlobalState.FORMAT_YUV) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Needs setSupportSizes to have run first, because a null list throws here.
     */
    public void print() {
        for (int i = 0; i < supportSizes.size(); i++) {
            DDLog.i("Size:" + supportSizes.get(i).width + "x" + supportSizes.get(i).height);
        }
        DDLog.w("==============================");
    }
}

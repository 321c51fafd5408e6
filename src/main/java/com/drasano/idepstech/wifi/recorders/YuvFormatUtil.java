/*
 * Chooses the YUV layout to record in from the color formats of the first H.264 encoder the
 * platform lists. init picks the search rule by manufacturer. One manufacturer gets a fixed
 * priority of planar, packed semi-planar, semi-planar, then packed planar. All others get
 * whichever of those four appears first in the codec's own list. Both searches return null when
 * the codec lists none of the four.
 */
package com.drasano.idepstech.wifi.recorders;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

public class YuvFormatUtil {
    public static int[] getColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        String FORMAT = "video/avc";
        // Stops at the first encoder whose supported types include video/avc, and that encoder's
        // capability list is the one returned.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (type.equals(FORMAT)) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                continue;
            }

            codecInfo = info;
        }

        /**
         * Find a color profile that the codec supports
         */
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                .getCapabilitiesForType(FORMAT);
        return capabilities.colorFormats;

    }

    public static GlobalState.YUV_FORMAT init() {
        String manufacturer = Build.MANUFACTURER;
        DDLog.e("手机厂商:"+manufacturer);
        // HUAWEI, in any letter case, uses the fixed priority; every other maker the codec's order.
        if (manufacturer !=null && manufacturer.equalsIgnoreCase("HUAWEI")){
            return initInFixedOrder();
        }else {
            return initInCodecOrder();
        }

    }

    /**
     * Takes whichever known format the codec lists first. With colors [21, 19] this returns NV12,
     * while initInFixedOrder returns YUV420 for the same list.
     */
    public static GlobalState.YUV_FORMAT initInCodecOrder() {
        int[] colors = getColorFormats();
        for (int color : colors) {
            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return GlobalState.YUV_FORMAT.YUV420;
            } else if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                // The format-to-layout mapping here must stay the same as in initInFixedOrder.
                return GlobalState.YUV_FORMAT.NV21;
            } else if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return GlobalState.YUV_FORMAT.NV12;
            } else if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                return GlobalState.YUV_FORMAT.YV12;
            }

        }
        return null;
    }

    /**
     * 初始化手机编码解码器格式
     */
    public static GlobalState.YUV_FORMAT initInFixedOrder() {

        // One pass per format makes priority depend on the format rather than its position in the
        // list, so a planar entry anywhere wins over every other format.
        int[] colors = getColorFormats();
        //先判断 19    COLOR_FormatYUV420Planar
        for (int color : colors) {
            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return GlobalState.YUV_FORMAT.YUV420;
            }
        }

        // 判断 39 COLOR_FormatYUV420PackedSemiPlanar
        for (int color : colors) {
            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                return GlobalState.YUV_FORMAT.NV21;
            }
        }


        // 判断 21 COLOR_FormatYUV420SemiPlanar
        for (int color : colors) {
            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return GlobalState.YUV_FORMAT.NV12;
            }
        }


        // 判断 20 COLOR_FormatYUV420PackedPlanar
        for (int color : colors) {
            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                return GlobalState.YUV_FORMAT.YV12;
            }
        }
        // Reached only when none of the four formats appears, for example when a codec lists only
        // surface input.
        return null;
    }
}

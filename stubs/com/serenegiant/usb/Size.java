// Stand-in for the UVC camera library's Size: one video mode of a USB camera.
package com.serenegiant.usb;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable {
    // Format of the mode as the camera describes it: 6 = MJPEG, 4 = YUYV (uncompressed).
    public static final int TYPE_MJPEG = 6;
    public static final int TYPE_YUYV = 4;

    public int type;
    public int width;
    public int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    // The frame format that UVCCamera.setPreviewSize takes for this mode.
    public int getStreamType() {
        return type == TYPE_MJPEG ? UVCCamera.FRAME_FORMAT_MJPEG : UVCCamera.FRAME_FORMAT_YUYV;
    }

    public boolean equal(Size other) {
        return other != null && other.type == type && other.width == width && other.height == height;
    }

    @Override
    public String toString() {
        return width + "x" + height + (type == TYPE_MJPEG ? " MJPEG" : " YUYV");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}

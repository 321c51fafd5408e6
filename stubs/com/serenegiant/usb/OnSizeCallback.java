// Stand-in for the UVC camera library's size callback: the modes of the camera just opened.
package com.serenegiant.usb;

import java.util.List;

public interface OnSizeCallback {
    void onSupportSizes(List<Size> sizes);
}

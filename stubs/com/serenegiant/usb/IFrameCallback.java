// Stand-in for the UVC camera library's frame callback: one frame per call, on the camera's thread.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    // The buffer holds exactly one frame, from position 0 to its capacity.
    void onFrame(ByteBuffer frame);
}

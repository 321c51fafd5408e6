package com.torrelin.baselib.listeners;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide events: USB camera attach/detach (to every registered listener) and the Wi-Fi
 * preview state (to the one preview listener).
 */
public class GlobalListener {

    /**
     * True from the first preview frame until the preview stops.
     */
    public static volatile boolean isPreviewing = false;

    private static final CopyOnWriteArrayList<OnUsbAttachListener> usbAttachListeners = new CopyOnWriteArrayList<>();
    private static OnPreviewListener previewListener;

    public static void addUsbAttachListener(OnUsbAttachListener listener) {
        if (!usbAttachListeners.contains(listener)) {
            usbAttachListeners.add(listener);
        }
    }

    public static void removeUsbAttachListener(OnUsbAttachListener listener) {
        usbAttachListeners.remove(listener);
    }

    public static void onUsbAttach() {
        for (OnUsbAttachListener listener : usbAttachListeners) {
            listener.onUsbAttached();
        }
    }

    public static void onUsbDetach() {
        for (OnUsbAttachListener listener : usbAttachListeners) {
            listener.onUsbDetached();
        }
    }

    /**
     * Replaces the previous preview listener.
     */
    public static void setPreviewListener(OnPreviewListener listener) {
        previewListener = listener;
    }

    /**
     * The stream is being requested; no frame yet.
     */
    public static void previewStart() {
        isPreviewing = false;
        OnPreviewListener listener = previewListener;
        if (listener != null) {
            listener.onStartRequestPreview();
        }
    }

    /**
     * Called for every frame shown.
     */
    public static void previewing() {
        isPreviewing = true;
        OnPreviewListener listener = previewListener;
        if (listener != null) {
            listener.onPreviewing();
        }
    }

    public static void previewStop() {
        isPreviewing = false;
        OnPreviewListener listener = previewListener;
        if (listener != null) {
            listener.onStopPreview();
        }
    }

    public interface OnPreviewListener {
        void onStartRequestPreview();

        void onPreviewing();

        void onStopPreview();
    }

    public interface OnUsbAttachListener {
        void onUsbAttached();

        void onUsbDetached();
    }
}

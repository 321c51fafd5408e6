package com.drasano.idepstech.wifi;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.utils.DDLog;
import com.wifiview.nativelibs.NativeLibs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Control side of a MoLink box through its vendor library: resolutions, Wi-Fi name and password,
 * reboot, and the box's keys. Requests run one at a time on a worker thread and answer on it.
 */
public class MoLinkController {

    private static final long KEY_POLL_INTERVAL = 100;

    private static final NativeLibs moLinkLibs = new NativeLibs();
    private static final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
    private static volatile KeyButtonListener keyButtonListener;
    private static Thread keyButtonThread;
    // Read the box's config again / hand it to the listener again on the key thread's next pass
    private static volatile boolean isConfigRead = false;
    private static volatile boolean isConfigSent = false;

    public interface GetResolutionListener {
        void onGetResolutions(ArrayList<String> resolutions);

        void onRequestFailed();
    }

    public interface SetParamsListener {
        void onSuccess();

        void onFailed();
    }

    /**
     * The box's keys, reported on the key thread.
     */
    public interface KeyButtonListener {
        void onKeyPhoto();

        void onKeyVideo();

        void onKeyZoomIn();

        void onKeyZoomOut();

        default void onGetConfig(MoLinkWifiDeviceConfig config) {
        }
    }

    /**
     * The new listener also gets the box's config on the key thread's next pass.
     */
    public static void setKeyButtonListener(KeyButtonListener listener) {
        keyButtonListener = listener;
        isConfigSent = false;
    }

    /**
     * Polls the box's keys while a MoLink box stays connected. One thread at most; a new connection
     * makes it read the config again.
     */
    public static synchronized void startKeyButtonStateThread() {
        isConfigRead = false;
        if (keyButtonThread != null) {
            return;
        }
        keyButtonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DDLog.w("MoLink key thread start");
                while (isBoxConnected()) {
                    try {
                        if (!isConfigRead) {
                            isConfigRead = true;
                            isConfigSent = false;
                            readConfig();
                        }
                        KeyButtonListener listener = keyButtonListener;
                        if (!isConfigSent && listener != null) {
                            isConfigSent = true;
                            listener.onGetConfig(MoLinkWifiDeviceConfig.get());
                        }
                        int key = moLinkLibs.getKeyState();
                        if (listener != null) {
                            if (key == NativeLibs.KEY_PHOTO) {
                                listener.onKeyPhoto();
                            } else if (key == NativeLibs.KEY_VIDEO) {
                                listener.onKeyVideo();
                            } else if (key == NativeLibs.KEY_ZOOM_IN) {
                                listener.onKeyZoomIn();
                            } else if (key == NativeLibs.KEY_ZOOM_OUT) {
                                listener.onKeyZoomOut();
                            }
                        }
                        Thread.sleep(KEY_POLL_INTERVAL);
                    } catch (Exception e) {
                        DDLog.e("MoLink key thread:" + e.getMessage());
                    }
                }
                DDLog.w("MoLink key thread end");
            }
        });
        keyButtonThread.start();
    }

    /**
     * Checked under the class lock, so a thread that ends here never misses a new connection.
     */
    private static synchronized boolean isBoxConnected() {
        if (GlobalState.isWifiDeviceConnected && GlobalState.isMoLinkDevice) {
            return true;
        }
        keyButtonThread = null;
        return false;
    }

    public static void getResolution(final GetResolutionListener listener) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String[] resolutions = moLinkLibs.getResolutions();
                if (resolutions != null && resolutions.length > 0) {
                    listener.onGetResolutions(new ArrayList<>(Arrays.asList(resolutions)));
                } else {
                    listener.onRequestFailed();
                }
            }
        });
    }

    /**
     * Switches to the box's next resolution (the other camera on a dual box), after the last back
     * to the first.
     */
    public static void nextResolution(final SetParamsListener listener) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int count = moLinkLibs.getResolutions().length;
                answer(count > 0 && setResolution((moLinkLibs.getResolution() + 1) % count), listener);
            }
        });
    }

    /**
     * Sets the resolution shown as label: its place in the fake list when there is one, else in
     * the box's own list.
     */
    public static void setFakeResolution(final String resolution, final SetParamsListener listener) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MoLinkWifiDeviceConfig config = MoLinkWifiDeviceConfig.get();
                ArrayList<String> list = config.fakeResolutions != null ? config.fakeResolutions : config.resolutions;
                int index = list != null ? list.indexOf(resolution) : -1;
                answer(index >= 0 && setResolution(index), listener);
            }
        });
    }

    public static void setWifiName(final String name, final SetParamsListener listener) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                answer(moLinkLibs.setWifiName(name), listener);
            }
        });
    }

    public static void setWifiPassword(final String password, final SetParamsListener listener) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                answer(moLinkLibs.setWifiPassword(password), listener);
            }
        });
    }

    public static void resetPassword(final SetParamsListener listener) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                answer(moLinkLibs.resetPassword(), listener);
            }
        });
    }

    public static void rebootDevice(final SetParamsListener listener) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                answer(moLinkLibs.reboot(), listener);
            }
        });
    }

    private static void answer(boolean isSuccess, SetParamsListener listener) {
        if (isSuccess) {
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }

    /**
     * Sets the box's resolution and takes its size as the stream size.
     */
    private static boolean setResolution(int index) {
        if (!moLinkLibs.setResolution(index)) {
            return false;
        }
        applyStreamSize(moLinkLibs.getResolutions()[index]);
        return true;
    }

    private static void readConfig() {
        MoLinkWifiDeviceConfig config = MoLinkWifiDeviceConfig.get();
        String[] resolutions = moLinkLibs.getResolutions();
        config.isDual = moLinkLibs.isDualCamera();
        if (resolutions.length > 0) {
            config.resolutions = new ArrayList<>(Arrays.asList(resolutions));
            applyStreamSize(resolutions[Math.min(moLinkLibs.getResolution(), resolutions.length - 1)]);
        }
        DDLog.w("MoLink config dual:" + config.isDual + " " + config.streamWidth + "*" + config.streamHeight);
    }

    /**
     * resolution is "width*height", e.g. 1280*720.
     */
    private static void applyStreamSize(String resolution) {
        String[] size = resolution.split("\\*");
        MoLinkWifiDeviceConfig.get().streamWidth = Integer.parseInt(size[0].trim());
        MoLinkWifiDeviceConfig.get().streamHeight = Integer.parseInt(size[1].trim());
    }
}

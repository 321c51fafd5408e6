package com.torrelin.baselib.listeners;

/**
 * Recording lifecycle as the recorders report it.
 */
public interface OnRecordingStateListener {
    void OnRecordStart();

    /**
     * @param time whole seconds recorded so far
     */
    void OnRecordProgress(int time);

    void OnRecordEnd();

    void onError(String errorMsg);

    /**
     * The recorded size differs from the preview size, because the encoder does not take it.
     */
    void onRecordResolutionChanged();
}

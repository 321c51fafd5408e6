package com.drasano.idepstech.interfaces;

/**
 * Told by MultiLanguageUtil when the app language has been changed.
 */
public interface OnLanguageChangedListener {
    void onLanguageChanged();
}

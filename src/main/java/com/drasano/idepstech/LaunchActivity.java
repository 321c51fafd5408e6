/*
 * Starts SplashActivity in fullscreen and finishes itself immediately, so it does not stay on the
 * back stack.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;

public class LaunchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}

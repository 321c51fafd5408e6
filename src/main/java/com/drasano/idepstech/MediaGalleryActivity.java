/*
 * Hub screen that opens the media list for either pictures or videos and closes when the user goes
 * back. Both choices start ListActivity with the same "MediaGalleryToList" extra, and only its
 * value tells the list which media to show.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.drasano.idepstech.utils.UnitUtil;

public class MediaGalleryActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery);
        ImageButton btnReturn = findViewById(R.id.btn_return);
        // Left padding is 40dp, and top, right and bottom are 20dp each, which enlarges the return
        // button's touch area.
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20.0F), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(this);
        findViewById(R.id.btn_media_picture).setOnClickListener(this);
        findViewById(R.id.btn_media_video).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_return:
                returnToCameraActivity();
                break;
            case R.id.btn_media_picture:
                // Value 2 asks the list for pictures; the video button sends 1.
                Intent intent = new Intent(this, ListActivity.class);
                intent.putExtra("MediaGalleryToList", 2);
                startActivity(intent);
                break;
            case R.id.btn_media_video:
                Intent intent1 = new Intent(this, ListActivity.class);
                intent1.putExtra("MediaGalleryToList", 1);
                startActivity(intent1);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same path as the return button, so both just finish this
        // activity.
        returnToCameraActivity();
    }

    private void returnToCameraActivity() {
        finish();
    }

}

/*
 * Plays one video file full screen, taken from the launching intent under the key "file", and
 * offers return, info, share and delete actions for it. onCreate sets the window flags, reads the
 * file, then builds the views before the player, because initPlayer relies on layoutTop and
 * videoPlayer found by initView. The controller's bottom bar visibility is copied onto the top
 * bar, and completed playback forces the top bar visible. Lifecycle callbacks pause, resume and
 * release the player, and delete removes both the file and its FileManager video list entry before
 * finishing.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.MediaInfoDialog;

import java.io.File;
import java.util.ArrayList;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.CompleteView;
import xyz.doikki.videocontroller.component.ErrorView;
import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videocontroller.component.PrepareView;
import com.drasano.idepstech.view.VodControlView;
import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * Expects a BaseFile extra under "file"; without it videoFile stays null and initView fails when
 * it reads the creation time for the title.
 */
public class VideoPlayerLandActivity extends BaseForResultActivity implements View.OnClickListener {

    /**
     * Set once in initView and kept current by onConfigurationChanged.
     */
    private boolean isLandscape;

    private boolean userPause;

    private int margin;

    private ConstraintLayout layoutTop;
    private VideoView videoPlayer;
    private BaseFile videoFile;

    //是否开始播放
    private boolean hasStart;
    /**
     * Passed to the share builder so that onActivityResult can recognise the return from sharing.
     */
    private final int REQUEST_CODE_SHARE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before initView and initPlayer, since both read videoFile.
        videoFile  = (BaseFile) getIntent().getSerializableExtra("file");
        initView();
        initPlayer();
    }

    private void initView() {
        layoutTop = findViewById(R.id.layout_main_top);
        videoPlayer = findViewById(R.id.player);

        margin = UnitUtil.dip2px(this, 0);

        //记录当前是否横屏
        isLandscape = isLandscape();
        findViewById(R.id.btn_return).setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));

        findViewById(R.id.btn_return).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        // Concatenating with "" turns a null result into the text "null" instead of passing null
        // to setText.
        tvTitle.setText("" + videoFile.getCreateTimeFormatStr());

        findViewById(R.id.btn_video_info).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    private void initPlayer() {
        StandardVideoController controller = new StandardVideoController(this);
        // The controller does not rotate the screen itself; the only orientation change here is
        // the one made after sharing.
        controller.setEnableOrientation(false);

        PrepareView prepareView = new PrepareView(this);

        prepareView.setClickStart();//设置点击播放效果
        controller.addControlComponent(prepareView);
        controller.addControlComponent(new CompleteView(this));
        controller.addControlComponent(new ErrorView(this));
        GestureView gestureControlView = new GestureView(this);
        controller.addControlComponent(gestureControlView);

        VodControlView vodControlView = new VodControlView(this);
        //底部控制栏显示或隐藏时同步顶部栏
        vodControlView.setViewChangeListener(new VodControlView.OnVodControllerViewChangeListener() {
            @Override
            public void onBottomViewVisible(int visibility) {
                layoutTop.setVisibility(visibility);
            }
        });

        controller.addControlComponent(vodControlView);
        controller.setGestureEnabled(true);

        videoPlayer.setVideoController(controller);

        // The local file path is handed to the player directly as its URL.
        videoPlayer.setUrl(videoFile.getFilePath());

        videoPlayer.addOnStateChangeListener(playerStateChangeListener);
        // The player factory is set before start() so that the playback start() begins uses the
        // AndroidMediaPlayer factory.
        videoPlayer.setPlayerFactory(AndroidMediaPlayerFactory.create());

        videoPlayer.start();
    }

    /**
     * 播放状态监听
     */
    private VideoView.OnStateChangeListener playerStateChangeListener = new VideoView.SimpleOnStateChangeListener() {
        @Override
        public void onPlayerStateChanged(int playerState) {

        }

        @Override
        public void onPlayStateChanged(int playState) {
            // Only the playing and completed states are acted on, and playing only logs the file
            // and its duration; every other state is ignored.
            switch (playState) {
                case VideoView.STATE_PLAYING:
                    DDLog.e("videofile:" + videoFile.toString());
                    long duration = videoPlayer.getDuration();
                    DDLog.d("视频时长：" + duration);
                    break;
                case VideoView.STATE_PLAYBACK_COMPLETED:
                    // Shows the top bar again at the end so its buttons stay reachable even if the
                    // bottom bar had hidden it.
                    layoutTop.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_video_info:
                showVideoInfo();
                break;
            case R.id.btn_share:
                // 分享
                try {
                    // Builds a shareable URI from the file path; a missing file or URI failure
                    // throws into the catch below.
                    Uri uri = FileUtil.getFileUri(this, "*/*", new File(videoFile.getFilePath()));
                    DDLog.w("uri:" + uri.toString());
                    // Single-file share of video content, started with REQUEST_CODE_SHARE so the
                    // result comes back to onActivityResult.
                    Share2.Builder builder = new Share2.Builder(this)
                            //分享视频
                            .setContentType("video/*")
                            .setTitle("SHARE WITH FRIENDS")
                            .setIsSingle(true)
                            .setOnActivityResult(REQUEST_CODE_SHARE)
                            .setShareFileUri(uri);

                    builder.build().shareBySystem();

                } catch (Exception e) {
                    DDLog.e("分享出错:" + e.getMessage());
                }
                break;
            case R.id.btn_delete:
                // Confirmation dialog: the left button cancels and the right button confirms
                // deletion.
                CommonDialog dialog = new CommonDialog(this,
                        getResources().getString(R.string.txt_tips),
                        getResources().getString(R.string.txt_sure_to_delete),
                        getResources().getString(R.string.txt_cancel),
                        getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Finds the video list entry whose path equals this file's path; its index
                        // i is what gets removed from the list.
                        for (int i = 0; i < FileManager.getInstance().getVideoList().size(); i++) {
                            if (FileManager.getInstance().getVideoList().get(i).getFilePath().equals(videoFile.getFilePath())) {
                                //删除文件
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    ArrayList<BaseFile> baseFiles = new ArrayList<>();
                                    baseFiles.add(videoFile);
                                    // Copies i into a local that the anonymous listener can
                                    // capture.
                                    int index = i;
                                    FileManager.getInstance().deleteFiles(VideoPlayerLandActivity.this, baseFiles, new MediaFileUtils.OnDeleteResultListener() {
                                        @Override
                                        public void onResult(boolean isDeleted) {
                                            if (isDeleted) {
                                                FileManager.getInstance().getVideoList().remove(index);
                                                finish();
                                            }
                                        }
                                    });
                                } else {
                                    FileManager.getInstance().deleteFile(videoFile);
                                    FileManager.getInstance().getVideoList().remove(i);
                                    finish();
                                }

                                // Stops at the first matching path; if no entry matches, nothing
                                // is deleted and the dialog simply closes.
                                break;
                            }
                        }
                        // Runs whether or not a match was found.
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning from the share flow, forces landscape again if the screen is now in
        // portrait.
        if (requestCode == REQUEST_CODE_SHARE) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void showVideoInfo() {
        MediaInfoDialog dialog = new MediaInfoDialog(this, videoFile);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks guard the lifecycle calls in case onCreate did not reach initView.
        if (videoPlayer != null)
            videoPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance to handle back; the activity closes only when the
        // player does not consume it.
        if (videoPlayer == null || !videoPlayer.onBackPressed()) {
            super.onBackPressed();
        }
    }


}

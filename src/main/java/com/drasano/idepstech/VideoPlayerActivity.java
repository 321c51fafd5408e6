/*
 * Plays one video file, passed as the serializable extra "file", in a BaseVideoView with a top bar
 * holding return, info, share and delete buttons. updateVideo lays the player out full screen in
 * landscape, or as a 4:3 box under an 80dp top bar in portrait, and is called from onCreate and
 * onConfigurationChanged. The isLandscape field is shared by the back handling, the tap listener
 * and the controller event handler. Playback is set up on the first onResume through initPlay;
 * onPause pauses or stops it, and later resumes continue it unless the user paused. Delete removes
 * the file through FileManager and closes the screen, and share hands a file Uri to the system
 * share sheet.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.kk.taurus.exoplayer.PUtil;
import com.kk.taurus.exoplayer.ReceiverGroupManager;
import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.BaseVideoView;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.MediaInfoDialog;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity implements OnPlayerEventListener, View.OnClickListener {
    /**
     * Makes sure initPlay sets the data source and starts playback only once, however many times
     * onResume runs.
     */
    private boolean hasStart;
    private BaseVideoView mVideoView;

    private BaseFile videoFile;
    /**
     * Holds the current orientation. It is set in onCreate and onConfigurationChanged, and it
     * decides whether back, return and the controller's exit event rotate the screen or finish the
     * activity.
     */
    private boolean isLandscape;

    private ReceiverGroup mReceiverGroup;
    private ConstraintLayout layoutTop;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_video_view);
        // Keeps the screen on during playback and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The extra must be a BaseFile; the title, the playback path, delete and share all read
        // from it.
        videoFile = (BaseFile) getIntent().getSerializableExtra("file");
        layoutTop = findViewById(R.id.layout_main_top);
        mVideoView = findViewById(R.id.baseVideoView);

        // 0dp converts to 0px, so in portrait the player takes the full screen width.
        margin = PUtil.dip2px(this, 0);

        isLandscape = isLandscape();
        updateVideo(isLandscape);

        mReceiverGroup = ReceiverGroupManager.get().getReceiverGroup(this);
        // Sets a flag in the receiver group's shared values, which the attached covers can read.
        mReceiverGroup.getGroupValue().putBoolean("controller_top_enable", true);
        mVideoView.setReceiverGroup(mReceiverGroup);
        mVideoView.setEventHandler(onVideoViewEventHandler);
        mVideoView.setOnPlayerEventListener(this);

        // The cast relies on the group holding a ControllerCover under "controller_cover".
        ControllerCover controllerCover = (ControllerCover) mReceiverGroup.getReceiver("controller_cover");
        controllerCover.setOnVideoViewTapListener(new ControllerCover.onVideoViewTapListener() {
            @Override
            public void onVideoViewTap(boolean isShowing) {
                // In landscape the top bar appears and hides together with the controller; in
                // portrait its visibility is left unchanged.
                if (isLandscape) {
                    layoutTop.setVisibility(isShowing ? View.VISIBLE : View.GONE);
                }
                // state 6: playback complete
                if (mVideoView.getState() == 6) {
                    layoutTop.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.btn_return).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("" + videoFile.getCreateTimeFormatStr());
        findViewById(R.id.btn_video_info).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    private void initPlay() {
        // hasStart is set after start(), so later calls do nothing even if playback ended or
        // stopped.
        if (!hasStart) {
            DataSource dataSource = new DataSource(videoFile.getFilePath());
            dataSource.setTitle("title");
            mVideoView.setDataSource(dataSource);
            mVideoView.start();
            hasStart = true;
        }
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        switch (eventCode) {
            case PLAYER_EVENT_ON_PLAY_COMPLETE:
                // Keeps the top bar visible once the video has finished, including in landscape.
                layoutTop.setVisibility(View.VISIBLE);
                break;
        }
    }

    private int margin;

    /**
     * Resizes the player and the top bar for the given orientation. For example, in portrait with
     * a 1080px-wide screen and a margin of 0, the player becomes 1080 wide and 1080*3/4 = 810
     * high.
     */
    private void updateVideo(boolean isLandscape) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsTop = (RelativeLayout.LayoutParams) layoutTop.getLayoutParams();
        if (isLandscape) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParamsTop.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParamsTop.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            DDLog.e("setlayouttop");
        } else {
            layoutParams.width = PUtil.getScreenW(this) - margin * 2;
            layoutParams.height = (layoutParams.width * 3) / 4;
            layoutParams.setMargins(margin, margin, margin, margin);
            layoutParamsTop.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParamsTop.height = PUtil.dip2px(this, 80);
        }
        mVideoView.setLayoutParams(layoutParams);
        layoutTop.setLayoutParams(layoutParamsTop);
    }

    /**
     * Set by the controller's pause request (-66001) in the handler below and cleared by its resume
     * request (-66003), so later resumes stay paused only after a pause by the user.
     */
    private boolean userPause;


    @Override
    public void onBackPressed() {
        if (isLandscape) {
            // In landscape, back first rotates to portrait; only a back press in portrait leaves
            // the screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            updateVideo(true);
        } else {
            isLandscape = false;
            updateVideo(false);
        }
        // Publishes the orientation in the group's shared values so the covers can read
        // "isLandscape".
        mReceiverGroup.getGroupValue().putBoolean("isLandscape", isLandscape);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finished video is left alone, so it is neither paused nor stopped.
        if (mVideoView.getState() == 6) return;
        if (mVideoView.isInPlaybackState()) {
            mVideoView.pause();
        } else {
            // A player that is not in a playback state is stopped rather than paused; onResume
            // then restarts it from 0.
            mVideoView.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView.getState() == 6) return;
        if (mVideoView.isInPlaybackState()) {//paused
            // A pause the user chose is kept across a trip to the background.
            if (!userPause)
                mVideoView.resume();
        } else {//stopped or error
            mVideoView.rePlay(0);
        }
        // On the first resume this sets the data source and starts playback; later resumes skip it
        // because hasStart is already true.
        initPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity is destroyed.
        mVideoView.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                final CommonDialog dialog = new CommonDialog(this,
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
                        // Looks for the entry in FileManager's video list whose path matches this
                        // file's path. On a match it deletes the file, removes the entry and
                        // finishes the activity.
                        for (int i = 0; i < FileManager.getInstance().getVideoList().size(); i++) {
                            if (FileManager.getInstance().getVideoList().get(i).getFilePath().equals(videoFile.getFilePath())) {
                                FileManager.getInstance().deleteFile(videoFile);
                                FileManager.getInstance().getVideoList().remove(i);
                                finish();
                            }
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.btn_return:
                // Same rule as back: in landscape the button rotates to portrait instead of
                // closing.
                if (isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
                finish();
                break;
            case R.id.btn_share:
                // Any failure while building the Uri or sharing is only logged, so the user just
                // sees no share sheet.
                try {
                    Uri uri = FileUtil.getFileUri(this, "*/*", new File(videoFile.getFilePath()));
                    DDLog.w("uri:" + uri.toString());
                    final Share2.Builder builder = new Share2.Builder(this)
                            .setContentType("video/*")
                            .setTitle("SHARE WITH FRIENDS")
                            .setIsSingle(true)
                            .setOnActivityResult(REQUEST_CODE_SHARE)
                            .setShareFileUri(uri);
                    builder.build()
                            .shareBySystem();
                } catch (Exception e) {
                    DDLog.e("分享出错:" + e.getMessage());
                }
                break;
            case R.id.btn_video_info:
                showVideoInfo();
                break;
        }
    }

    private final int REQUEST_CODE_SHARE = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE) {
            // After returning from sharing, a portrait screen is switched to landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void showVideoInfo() {
        new MediaInfoDialog(this, videoFile).show();
    }


    /**
     * Turns the controller's numeric event codes into orientation changes, finishing, stopping, or
     * updates to userPause.
     */
    private OnVideoViewEventHandler onVideoViewEventHandler = new OnVideoViewEventHandler() {

        @Override
        public void onAssistHandle(BaseVideoView baseVideoView, int eventCode, Bundle bundle) {
            super.onAssistHandle(baseVideoView, eventCode, bundle);
            switch (eventCode) {
                case -100:
                    // Code -100 follows the back rule: it rotates to portrait from landscape and
                    // finishes in portrait.
                    if (isLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        VideoPlayerActivity.this.finish();
                    }
                    break;
                case -104:
                    // Code -104 switches to the other orientation, based on isLandscape.
                    setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case -66001:
                    userPause = true;
                    break;
                case -66003:
                    userPause = false;
                    break;
                case -111:
                    mVideoView.stop();
                    break;
            }

        }

        @Override
        public void requestRetry(BaseVideoView baseVideoView, Bundle bundle) {
            // A retry is ignored unless this activity is currently the top activity.
            if (!PUtil.isTopActivity(VideoPlayerActivity.this)) {
                return;
            }
            super.requestRetry(baseVideoView, bundle);
        }
    };
}

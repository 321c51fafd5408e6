/*
 * Shows the pictures from FileManager's picture list in a swipeable pager, opening at the
 * "position" intent extra. A tap on a photo toggles between a white layout with the top bar and a
 * black layout without it. Buttons open a detail dialog, delete the current picture, share it
 * through the system sheet, or close the screen. After a delete, the screen finishes and
 * relaunches itself one index earlier while pictures remain. curPosition ties the pager, the index
 * label and every button action to the same file.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.LooperViewPager;
import com.drasano.idepstech.view.MediaInfoDialog;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoViewerLandscapeActivity extends BaseForResultActivity implements View.OnClickListener{
    /**
     * Replaced in onCreate by FileManager's picture list; the adapter, labels and buttons all
     * index into it with curPosition.
     */
    private List<BaseFile> localFiles = new ArrayList<>();
    private CyclePagerAdapter cycleAdapter;
    private LooperViewPager mCycleViewPager;
    /**
     * Zero-based index of the shown picture, taken from the intent and then updated on every page
     * selection.
     */
    private int curPosition;
    private TextView tvIndex,tvTitle;
    private RelativeLayout layoutMain;
    protected RelativeLayout layoutTop;
    /**
     * True means black background and hidden top bar; each photo tap flips it.
     */
    private boolean isFullscreen =false;
    /**
     * Passed to the share builder and checked in onActivityResult to recognise the return from
     * sharing.
     */
    private final int REQUEST_CODE_SHARE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        tvIndex=findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);
        findViewById(R.id.btn_detail).setOnClickListener(this);
        ImageButton btnReturn = findViewById(R.id.btn_return);
        // Left padding is 40dp and the other three sides are 20dp, which enlarges the return
        // button's touch area.
        btnReturn.setPadding(
                UnitUtil.dp2px(40),
                UnitUtil.dip2px(20),
                UnitUtil.dp2px(20),
                UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        isFullscreen = false;

        // Falls back to the first picture when the caller passes no position.
        curPosition = getIntent().getIntExtra("position", 0);
        localFiles = FileManager.getInstance().getPictureList();
        mCycleViewPager = findViewById(R.id.loop_viewpager);
        mCycleViewPager.setAdapter(cycleAdapter = new CyclePagerAdapter());
        // The page-change listener is attached only after this jump, so the label is set by the
        // explicit setIndex call at the end of onCreate.
        mCycleViewPager.setCurrentItem(curPosition);
        mCycleViewPager.setOnPageChangeListener(new LooperViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                curPosition=position;
                setIndex();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setIndex();

    }
    private void changeBg(){

        // Starting from false, the first tap gives a black background, white index text and a top
        // bar sliding out; the next tap reverses all three.
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen?R.color.color_full_black:R.color.color_full_white);
        tvIndex.setTextColor(getResources().getColor(isFullscreen?R.color.color_full_white:R.color.color_full_black));
        if (!isFullscreen) {
            AnimationUtil.transInTop(layoutTop);
        } else {
            AnimationUtil.transOutTop(layoutTop);
        }
    }

    private void setIndex(){
        try {
            // For example, curPosition 2 in a list of 5 shows "3/5". An empty list or a stale
            // index throws out of get(), and the empty catch leaves the labels as they were.
            tvIndex.setText((curPosition + 1) + "/" + localFiles.size());
            tvTitle.setText(localFiles.get(curPosition).getCreateTimeFormatStr());
        }catch (Exception e){

        }
    }


    /**
     * Recycles PhotoView instances: pages removed by the pager go into a cache, and new pages take
     * from it before creating any view.
     */
    private class CyclePagerAdapter extends PagerAdapter {

        /**
         * Holds views detached in destroyItem so that instantiateItem can reuse them.
         */
        private LinkedList<View> mViewCache = new LinkedList<View>();
        private int mChildCount;

        public CyclePagerAdapter() {
        }

        @Override
        public void notifyDataSetChanged() {
            // 记录当前子条目数量,在getItemPosition时进行判断，如果子条目数量大于0
            // 则让当前的子条目数量減1
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return localFiles.size();
        }

        /**
         * 当调用notifyDataSetChanged的时候系统会去遍历每个跟adapter相关的view使用这个方法来确定它的lifecycle
         * POSITION_NONE 表示需要销毁并重新创建该page
         * POSITION_UNCHANGED表示items没有改变
         */
        @Override
        public int getItemPosition(Object object) {
            // For example, after a notify with 4 items, the next 4 calls return POSITION_NONE so
            // every page is rebuilt. Later calls fall through to the default result.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View contentView;
            // A new PhotoView is created only when no detached view is waiting in the cache.
            if (mViewCache.size() == 0) {
                contentView = new PhotoView(PhotoViewerLandscapeActivity.this);
            } else {
                contentView = mViewCache.removeFirst();
            }
            PhotoView photoView = (PhotoView)contentView;
            // The tap listener is set again on each bind because a reused view may come from any
            // page.
            photoView.setOnViewTapListener(viewTapListener);
            // The stored path is treated as an absolute filesystem path and loaded as a file Uri.
            Uri uri = Uri.parse("file://"+localFiles.get(position).getFilePath());
            Glide.with(PhotoViewerLandscapeActivity.this).load(uri).into(photoView);
            container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Objects that are not views were never produced by instantiateItem, so they are
            // ignored.
            if (!(object instanceof View)) {
                return;
            }
            View contentView = (View) object;
            container.removeView(contentView);
            // The removed view is kept for the next instantiateItem instead of being discarded.
            mViewCache.add(contentView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }
    }

    private OnViewTapListener viewTapListener=new OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            changeBg();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_detail:
                // Shows the metadata dialog for the file at curPosition.
                MediaInfoDialog dialog=new MediaInfoDialog(PhotoViewerLandscapeActivity.this,localFiles.get(curPosition));
                dialog.show();
                break;
            case R.id.btn_delete:
                //删除图片
                CommonDialog deleteDialog = new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_sure_to_delete), getResources().getString(R.string.txt_cancel), getResources().getString(R.string.txt_sure));
                deleteDialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        deleteDialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Guards against an index that no longer fits the list, in which case the
                        // dialog is left open.
                        if (curPosition>=localFiles.size()){
                            return;
                        }
                        // Deletion goes ahead only while the file is still in FileManager's list.
                        if (FileManager.getInstance().getPictureList().contains(localFiles.get(curPosition))) {
                            // From Android 11 (API 30) on, deletion goes through
                            // FileManager.deleteFiles with a result callback, and the list is
                            // updated only when the callback reports success.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ArrayList<BaseFile> needDeleteFiles = new ArrayList<>();
                                needDeleteFiles.add(localFiles.get(curPosition));
                                FileManager.getInstance().deleteFiles(PhotoViewerLandscapeActivity.this, needDeleteFiles, new MediaFileUtils.OnDeleteResultListener() {
                                    @Override
                                    public void onResult(boolean isDeleted) {
                                        if (isDeleted) {
                                            FileManager.getInstance().getPictureList().remove(localFiles.get(curPosition));
                                            finish();
                                            // The screen is relaunched one index earlier so it
                                            // shows a neighbour of the deleted picture. Deleting
                                            // index 2 reopens at 1, deleting index 0 stays at 0,
                                            // and when no pictures remain the screen simply
                                            // closes.
                                            if (FileManager.getInstance().getPictureList().size() != 0) {
                                                if (curPosition - 1 >= 0)
                                                    curPosition--;
                                                Intent intent = new Intent(PhotoViewerLandscapeActivity.this, PhotoViewerLandscapeActivity.class);
                                                intent.putExtra("position", curPosition);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                });

                            } else {
                                // Below API 30 the file is deleted directly, and the list is
                                // updated without checking the result.
                                FileManager.getInstance().deleteFile(localFiles.get(curPosition));
                                FileManager.getInstance().getPictureList().remove(localFiles.get(curPosition));
                                finish();
                                if (FileManager.getInstance().getPictureList().size() != 0) {
                                    if (curPosition - 1 >= 0)
                                        curPosition--;
                                    Intent intent = new Intent(PhotoViewerLandscapeActivity.this, PhotoViewerLandscapeActivity.class);
                                    intent.putExtra("position", curPosition);
                                    startActivity(intent);
                                }
                            }
                        }
                        // Closes the dialog once deletion has been requested; on the API 30 path
                        // this can happen before the result callback runs.
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.show();
                break;
            case R.id.btn_share:
                //分享图片
                DDLog.w("分享图片:"+localFiles.get(curPosition).getFilePath());
                try {
                    // FileUtil turns the local file into a Uri other apps can open; any failure
                    // here or in sharing is only logged.
                    Uri fileUri = FileUtil.getFileUri(PhotoViewerLandscapeActivity.this, "*/*", new File(localFiles.get(curPosition).getFilePath()));
                    DDLog.e("file uri :" + fileUri.toString());
                    // Opens the system share sheet for a single image, asking for an activity
                    // result under REQUEST_CODE_SHARE.
                    new Share2.Builder(PhotoViewerLandscapeActivity.this)
                            .setContentType("image/*")
                            .setIsSingle(true)
                            .setTitle("SHARE WITH FRIENDS")
                            .setOnActivityResult(REQUEST_CODE_SHARE)
                            .setShareFileUri(fileUri)
                            .build()
                            .shareBySystem();
                }catch (Exception e){
                    DDLog.w("分享出错:"+e.getMessage());
                }
                break;
            case R.id.btn_return:
                finish();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the screen returns from sharing in portrait, landscape is requested again.
        if (requestCode == REQUEST_CODE_SHARE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}

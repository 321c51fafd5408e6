/*
 * Shows a five-column grid of pictures or videos taken from FileManager. The mediaType extra
 * decides which list is loaded and which layouts and thumbnails are used. Outside select mode,
 * tapping a cell opens a viewer for results, and on return the screen is recreated if the file
 * count has changed. In select mode, taps toggle each file's selected flag, and the detail button
 * asks for confirmation before deleting the selected files. The activity and its adapter share the
 * same list field, so every removal is followed by an adapter notification with the index the item
 * had just before it was removed.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 展示图片、视频列表
 */
public class ListActivity extends BaseForResultActivity implements View.OnClickListener {
    /**
     * The adapter reads the list and mediaType fields directly, so a change to either must be
     * followed by an adapter notification.
     */
    private RecyclerView recyclerView;
    private BaseAdapter adapter;
    private ArrayList<BaseFile> list;
    /**
     * A value of 2 (the default when the extra is missing) loads pictures, and any other value
     * loads videos. The title, item layout and thumbnail logic treat 1 as the video value.
     */
    private int mediaType;
    private boolean isSelectMode = false;
    private Button btnSelect;
    private RelativeLayout layoutBottom;
    private ImageView imgNone;
    private final int REQUEST_CODE_TO_DETAIL = 102;
    /**
     * The size of the list recorded just before a viewer opens. onActivityResult compares it with
     * FileManager's current count to detect deletions made in the viewer.
     */
    private int fileListLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_base);
        // The file paths are logged once, purely for diagnostics.
        mediaType = getIntent().getIntExtra("MediaGalleryToList", 2);
        if (mediaType == 2) {
            list = FileManager.getInstance().getPictureList();
        } else {
            list = FileManager.getInstance().getVideoList();
        }
        for (int i = 0; i < list.size(); i++) {
            DDLog.i("file:" + list.get(i).getFilePath());
        }
        initView();
    }

    private void initView() {
        imgNone = findViewById(R.id.img_none);
        // An empty list shows the placeholder image straight away, but the grid and its buttons
        // are still set up.
        if (list.size() == 0) {
            setEmptyUi();
        }
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(mediaType == 1 ? R.string.txt_video_gallery : R.string.txt_picture_gallery));
        ImageButton btnReturn = findViewById(R.id.btn_return);
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(this);
        findViewById(R.id.btn_detail).setOnClickListener(this);
        btnSelect = findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(this);
        layoutBottom = findViewById(R.id.layout_bottom);
        // The grid has five cells per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new BaseAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(BaseFile file) {
                // Clicks on a file that is no longer in the list are ignored. The position is
                // looked up in the list rather than taken from the view holder.
                if (!list.contains(file)) return;
                int position = list.indexOf(file);
                // In select mode, only the tapped cell's selected flag flips and only that cell is
                // redrawn.
                if (isSelectMode) {
                    list.get(position).setSelect(!list.get(position).isSelect());
                    adapter.notifyItemChanged(position);
                } else {
                    try {
                        // The count is captured before leaving so that a deletion inside the
                        // viewer can be detected on return.
                        fileListLength = list.size();
                        // The video player receives the file itself, while the photo viewer
                        // receives only an index. The photo viewer therefore depends on
                        // FileManager's picture list having the same order as this list.
                        if (mediaType == 1) {
                            Intent intent = new Intent(ListActivity.this, VideoPlayerLandActivity.class);
                            intent.putExtra("file", file);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        } else {
                            Intent intent = new Intent(ListActivity.this, PhotoViewerLandscapeActivity.class);
                            intent.putExtra("position", position);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the counts are compared. A changed count recreates the activity, which reloads the
        // list from FileManager in onCreate.
        if ((mediaType == 1 && fileListLength != FileManager.getInstance().getVideoList().size())
                || (mediaType == 2 && fileListLength != FileManager.getInstance().getPictureList().size())) {
            this.recreate();
        }
    }

    private interface OnItemClickListener {
        void onItemClicked(BaseFile baseFile);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            // The detail button acts as delete. It shows a confirmation only in select mode with
            // at least one file selected, and does nothing otherwise.
            case R.id.btn_detail:
                // 删除模式
                if (isSelectMode && hasFileSelected()) {
                    CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips),
                            getResources().getString(R.string.txt_sure_to_delete),
                            getResources().getString(R.string.txt_cancel),
                            getResources().getString(R.string.txt_sure));
                    // The left (cancel) button only closes the dialog. The right (confirm) button
                    // deletes the selected files, then closes it.
                    dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                        @Override
                        public void onLeftButtonClicked() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onRightButtonClicked() {
                            deleteFiles();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.btn_select:
                isSelectMode = !isSelectMode;
                setSelectUi();
                break;
            default:
                break;
        }
    }

    private void deleteFiles() {
        // On Android 11 and above, the selected files are handed to FileManager as one batch. The
        // list changes only when the callback reports success, and then every selected entry is
        // removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<BaseFile> needDeleteFiles = new ArrayList<>();
            for (BaseFile file : list) {
                if (file.isSelect()) {
                    needDeleteFiles.add(file);
                }
            }
            FileManager.getInstance().deleteFiles(this, needDeleteFiles, new MediaFileUtils.OnDeleteResultListener() {
                @Override
                public void onResult(boolean isDeleted) {
                    if (isDeleted) {
                        Iterator<BaseFile> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            BaseFile file = iterator.next();
                            if (file.isSelect()) {
                                // The index is read before iterator.remove, so notifyItemRemoved
                                // gets the item's position as the adapter last saw it. Earlier
                                // removals have already shifted the indices.
                                int position = list.indexOf(file);
                                iterator.remove();
                                adapter.notifyItemRemoved(position);
                            }
                        }
                        // After a successful delete, the placeholder appears if nothing is left,
                        // and select mode is exited.
                        if (list.size() == 0) {
                            setEmptyUi();
                        }
                        if (isSelectMode) {
                            isSelectMode = false;
                            setSelectUi();
                        }
                    }
                }
            });
        } else {
            // On older versions, each selected file is deleted one by one. A file whose deletion
            // fails stays in the list, and its selected flag is cleared when select mode ends
            // below.
            Iterator<BaseFile> iterator = list.iterator();
            while (iterator.hasNext()) {
                BaseFile file = iterator.next();
                if (file.isSelect()) {
                    boolean result = FileManager.getInstance().deleteFile(file);
                    if (result) {
                        DDLog.w("删除:" + file.getFilePath());
                        int position = list.indexOf(file);
                        iterator.remove();
                        adapter.notifyItemRemoved(position);
                    } else {
                        DDLog.e("删除失败");
                    }
                }
            }
            if (list.size() == 0) {
                setEmptyUi();
            }
            if (isSelectMode) {
                isSelectMode = false;
                setSelectUi();
            }
        }
    }

    /**
     * Returns false both for a null list and for an empty one.
     */
    private boolean hasFileSelected() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isSelect()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the bottom bar, the selected flags and the button label in step with isSelectMode.
     */
    private void setSelectUi() {
        if (!isSelectMode) {
            // Leaving select mode slides the bottom bar out and hides it only when the animation
            // ends.
            AnimationUtil.transOutBottom(layoutBottom, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // All selected flags are cleared. The grid is refreshed in full only if at least one
            // file was actually selected.
            boolean hasDataSelected = false;
            for (BaseFile file : list) {
                if (file.isSelect()) {
                    hasDataSelected = true;
                    file.setSelect(false);
                }
            }
            if (hasDataSelected) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Entering select mode slides the bottom bar in.
            AnimationUtil.transInBottom(layoutBottom);
        }
        // The button reads Cancel while in select mode and Select otherwise.
        btnSelect.setText(getString(isSelectMode ? R.string.txt_cancel : R.string.txt_select));
    }

    private void setEmptyUi() {
        imgNone.setVisibility(View.VISIBLE);
        // mediaType 2 shows the empty-pictures image, and any other value the empty-videos image.
        imgNone.setImageResource(mediaType == 2 ? R.mipmap.img_bg_empty_picture : R.mipmap.img_bg_empty_video);
    }

    @Override
    protected void onDestroy() {
        // Select mode is forced off so that any selected flags left in the list are cleared before
        // the screen goes away.
        isSelectMode = false;
        setSelectUi();
        super.onDestroy();
    }

    /**
     * Holds the views of one grid cell. The item layouts for both media types must contain all
     * four ids.
     */
    protected class BaseViewHolder extends RecyclerView.ViewHolder {
        ImageView imgThumbnail;
        ImageView imgSelect;
        TextView tvInfo;
        RelativeLayout layoutMain;

        public BaseViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tv_info);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            imgSelect = itemView.findViewById(R.id.img_select);
            layoutMain = itemView.findViewById(R.id.layout_main);
        }
    }

    /**
     * Binds the cells from the outer list. Each cell's click target carries its BaseFile as a tag,
     * and onClick passes that file, not a position, to the listener.
     */
    protected class BaseAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {
        private OnItemClickListener listener;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Videos and pictures use different landscape cell layouts.
            View itemView = LayoutInflater.from(ListActivity.this).inflate(mediaType == 1 ? R.layout.view_item_video_land : R.layout.view_item_picture_land, parent, false);
            return new BaseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            BaseFile file = list.get(position);
            holder.imgThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Video cells show a duration and load a thumbnail at 0.2 of full size. Picture cells
            // show a creation time and use 0.02.
            if (mediaType == 1) {
                if (file.getDurationFormatStr() != null) {
                    holder.tvInfo.setText(file.getDurationFormatStr());
                }
                Glide.with(ListActivity.this).load(file.getFilePath()).thumbnail(0.2f).into(holder.imgThumbnail);
            } else {
                if (file.getCreateTimeFormatStr() != null) {
                    holder.tvInfo.setText(file.getCreateTimeFormatStr());
                }
                Glide.with(ListActivity.this).load(file.getFilePath()).thumbnail(0.02f).into(holder.imgThumbnail);
            }
            // The selection state is shown by a visible check mark and a half-transparent
            // thumbnail. Both are set on every bind because cells are reused.
            holder.imgSelect.setVisibility(file.isSelect() ? View.VISIBLE : View.INVISIBLE);
            holder.imgThumbnail.setAlpha(file.isSelect() ? 0.5f : 1f);
            holder.layoutMain.setOnClickListener(this);
            // The tag is the file object. The click handler uses it to find the item again, which
            // still works after other items have been removed.
            holder.layoutMain.setTag(file);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_main:
                    // With no listener set, taps on cells are ignored.
                    if (this.listener != null) {
                        listener.onItemClicked((BaseFile) v.getTag());
                    }
                    break;
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}

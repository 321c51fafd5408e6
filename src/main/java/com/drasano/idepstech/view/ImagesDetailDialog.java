/*
 * Shows a list of files as swipeable, zoomable full-screen images, with a top bar giving the page
 * counter and the selected file's date string. The constructor fixes the size and the starting
 * page, and initData builds one PhotoView per file in the same order as items. It hands those
 * views to ShowImagesAdapter and loads only the current page and its neighbours through Glide.
 * Tapping an image toggles fullscreen, the detail button opens MediaInfoDialog for the current
 * file, and dismiss frees every PhotoView and Glide's memory cache.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;
import com.drasano.idepstech.view.photoview.ShowImagesViewPager;

import java.util.ArrayList;
import java.util.List;

import notchtools.geek.com.notchtools.NotchTools;

public class ImagesDetailDialog extends AbsDialog implements View.OnClickListener{

    /**
     * Pager whose adapter pages are the PhotoViews in mViews, so page index, view index and items
     * index all match.
     */
    private ShowImagesViewPager mViewPager;
    private List<String> mTitles = new ArrayList<>();
    /**
     * The adapter keeps this same list object, so clearing it here also empties the adapter.
     */
    private List<PhotoView> mViews = new ArrayList<>();
    private TextView mIndexText;
    private ShowImagesAdapter mAdapter;
    private ImageButton btnDetail;
    private ArrayList<BaseFile> items;
    private Context mContext;
    private RelativeLayout layoutTop;
    private FrameLayout layoutMain;
    /**
     * False means the white background, dark counter text and visible top bar; changeUi flips it
     * on each tap.
     */
    private boolean isFullscreen = false;
    public interface OnImageDetailDialogListener{
        void onItemDeleted(int position);
    }
    private OnImageDetailDialogListener listener;
    private TextView tvTitle;
    /**
     * Index of the selected file; onPageSelected and setCurPosition keep it current, and the
     * detail button reads it.
     */
    private int curPosition;
    /**
     * Fields are set before initData because it reads items, curPosition and mContext; position
     * must be a valid index into items, since its title is read directly.
     */
    public ImagesDetailDialog(Context context, ArrayList<BaseFile> items,int position,OnImageDetailDialogListener listener) {
        super(context, R.layout.view_dialog_image_detail,R.style.ImageDetailDialog);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mContext = context;
        this.items = items;
        curPosition = position;
        this.listener = listener;
        // initData uses the pager, counter and title views, so initView must already have assigned
        // them by this point.
        initData();
    }

    @Override
    protected void initView(Context context) {
        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        findViewById(R.id.btn_return).setOnClickListener(this);
        btnDetail = findViewById(R.id.btn_detail);
        btnDetail.setOnClickListener(this);
        mViewPager = findViewById(R.id.vp_images);
        mIndexText = findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);
        configScreen();
    }

    /**
     * Only portrait adds top padding equal to the status bar height, which keeps the top bar's
     * contents below the status bar while the dialog draws under it; landscape leaves the padding
     * as it is.
     */
    private void configScreen(){
        boolean isPortrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if(isPortrait) {
            int height = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
            layoutTop.setPadding(0, height, 0, 0);
        }
    }

    /**
     * btnDetail is null until initView runs, so calls made before that do nothing.
     */
    public void setDetailButtonVisible(int visible){
        if(btnDetail != null){
            btnDetail.setVisibility(visible);
        }
    }
    /**
     * Builds every PhotoView up front but loads no images here; loading is left to loadImage for
     * the visible page and its neighbours.
     */
    private void initData(){
        for(int i = 0; i<items.size(); i++)
        {
            PhotoView photoView = new PhotoView(mContext);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            photoView.setLayoutParams(layoutParams);
            photoView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    DDLog.i("onViewTap");
                    changeUi();
                }
            });
            mViews.add(photoView);
            // Titles are just the index as text, for example "0", "1", "2".
            mTitles.add(i + "");
        }
        mAdapter = new ShowImagesAdapter(mViews, mTitles);
        mViewPager.setAdapter(mAdapter);
        // Starting counter text; onPageSelected rewrites it as "position+1/size" each time the
        // selection changes.
        mIndexText.setText(1 + "/" + items.size());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Preloads the selected page and whichever neighbours exist. With 5 files, selecting 0
            // loads 0 and 1, selecting 4 loads 4 and 3, and selecting 2 loads 2, 3 and 1.
            @Override
            public void onPageSelected(int position) {
                if(position == 0){
                    loadImage(0);
                    loadImage(1);
                }else if(position == items.size()-1){
                    loadImage(position);
                    loadImage(position-1);
                }else {
                    loadImage(position);
                    loadImage(position+1);
                    loadImage(position-1);
                }
                mIndexText.setText(position+1+"/"+items.size());
                DDLog.i("title1:" + items.get(curPosition).getCreateTimeFormatStr());
                tvTitle.setText(items.get(position).getCreateTimeFormatStr());
                // Updated after the log line, so the log shows the date of the page being left.
                curPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Jumps to the requested start page, and the block below preloads it and its neighbours
        // with the same rules as onPageSelected.
        mViewPager.setCurrentItem(curPosition);

        if(curPosition == 0){
            loadImage(0);
            loadImage(1);
        }else if(curPosition == items.size()-1){
            loadImage(curPosition);
            loadImage(curPosition - 1);
        }else {
            loadImage(curPosition);
            loadImage(curPosition + 1);
            loadImage(curPosition - 1);
        }
        tvTitle.setText(items.get(curPosition).getCreateTimeFormatStr());
    }

    /**
     * Does nothing for indexes outside mViews or for views that already report a loaded image, so
     * repeated neighbour loads on each page change start at most one Glide request per view. The
     * file path is loaded into the PhotoView, with the default picture shown if loading fails.
     */
    public void loadImage(int position){
        // neighbours may lie outside the list, e.g. with a single image
        if(position < 0 || position >= mViews.size()){
            return;
        }
        PhotoView view = mViews.get(position);
        if(view.isImageLoaded()){
            return;
        }
        DDLog.i("load start");
        Glide.with(mContext)
                .load(items.get(position).getFilePath())
                .error(R.mipmap.img_picture_default)
                .skipMemoryCache(true) //禁止glide做缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE) //禁止glide做缓存
                .into(view);
    }

    /**
     * Serves the prebuilt PhotoViews by position rather than creating views, so instantiateItem
     * and destroyItem only attach and detach them.
     */
    public class ShowImagesAdapter extends PagerAdapter {
        private List<PhotoView> views;
        private List<String> titles;
        public ShowImagesAdapter(List<PhotoView> views, List<String> titles){
            this.views = views;
            this.titles = titles;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Looks the view up by position, so the list must still hold it when the pager removes the
         * page.
         */
        @Override
        public void destroyItem(ViewGroup container,int position,Object object){
            container.removeView(views.get(position));
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(titles==null){
                return "";
            }
            else {
                return titles.get(position);
            }
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged drop and re-add every page, so any change to
         * the shared lists shows up in the pager.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Rebuilds all pages from the current contents of mViews.
     */
    public void notifyDataChanged(){
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Also moves the pager, which runs onPageSelected if the page changes and so updates the
     * counter, title and preloading.
     */
    public void setCurPosition(int position){
        curPosition = position;
        mViewPager.setCurrentItem(curPosition);
    }

    /**
     * Fullscreen turns the background black, the counter text white and slides the top bar out;
     * the next tap reverses all three.
     */
    private void changeUi(){
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen?R.color.color_full_black:R.color.color_full_white);
        mIndexText.setTextColor(getContext().getResources().getColor(isFullscreen?R.color.color_full_white:R.color.color_full_black));
        if(!isFullscreen) {
            AnimationUtil.transInTop(layoutTop);

        }
        else {
            AnimationUtil.transOutTop(layoutTop);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_detail:
                // Opens the info sheet for the file on the current page, which is why curPosition
                // is kept in step with the pager.
                MediaInfoDialog dialog = new MediaInfoDialog(getContext(),items.get(curPosition));
                dialog.show();
                break;
            case R.id.btn_return:
                dismiss();
                break;
        }
    }

    /**
     * The dialog is closed first, then its image views and cached bitmaps are released.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        destroy();
    }


    /**
     * Calls destroy on each PhotoView, then empties the shared list and clears Glide's memory
     * cache.
     */
    private void destroy(){
        for(View view:mViews){
            if(view instanceof PhotoView){
                ((PhotoView)view).destroy();
            }
        }
        // Runs before mViews.clear(), so destroyItem can still find each view by position while
        // the pager drops it.
        mAdapter.notifyDataSetChanged();
        mViews.clear();
        Glide.get(getContext()).clearMemory();
    }
}

/*
 * Fills a bottom sheet with one file's name, date, relative path and size, plus either video
 * fields or photo fields chosen by the file's media type. Its size depends on orientation: 3/5 of
 * the screen width and full height in landscape, full width and content height in portrait. The
 * cancel button set up in initView only dismisses it.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;

import notchtools.geek.com.notchtools.NotchTools;

public class MediaInfoDialog extends AbsDialog{

    public MediaInfoDialog(Context context, BaseFile file) {
        super(context, R.layout.view_dialog_media_info);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isLandscape){
            // For example, a stored screen width of 1920 px gives a 1152 px wide sheet.
            setSize(GlobalState.screenWidth * 3 / 5,ViewGroup.LayoutParams.MATCH_PARENT);
        }else {
            setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        getWindow().setGravity(Gravity.BOTTOM);
        int type = file.getMediaType();
        TextView tvName = findViewById(R.id.tv_name);
        tvName.setText(file.getFileName());
        TextView tvDate = findViewById(R.id.tv_date);
        tvDate.setText(file.getCreateTimeFormatStr());
        TextView tvPath = findViewById(R.id.tv_path);
        // A null relative path is shown as an empty field.
        tvPath.setText(file.getRelativePath()!=null?file.getRelativePath():"");
        TextView tvSize = findViewById(R.id.tv_size);
        tvSize.setText(file.getSizeFormatStr());
        TextView tvResolution = findViewById(R.id.tv_resolution);
        TextView tvInfo = findViewById(R.id.tv_info);
        // Media types other than 1 and 2 take neither branch, so the info label, resolution,
        // duration and bitrate keep their layout values.
        if(type == 1) { // video
            tvInfo.setText(context.getResources().getString(R.string.txt_video_info));
            tvResolution.setText(file.getWidth() + "x" + file.getHeight());
            TextView tvDuration = findViewById(R.id.tv_duration);
            TextView tvRate = findViewById(R.id.tv_bitrate);
            tvDuration.setText(file.getDurationFormatStr());
            // Bitrate is shown as a whole figure with a kbps suffix, for example "4000kbps".
            tvRate.setText(file.getBitRate()+"kbps");
        }else if(type == 2){
            tvInfo.setText(context.getResources().getString(R.string.txt_photo_info));
            String filePath = file.getFilePath();
            // Decodes the whole image just to read its pixel size; if the file can't be decoded
            // the result is null and the resolution field stays as laid out.
            Bitmap bm = BitmapFactory.decodeFile(filePath);
            if(bm != null) {
                tvResolution.setText(bm.getWidth()+"x"+bm.getHeight());
            }
            LinearLayout layoutDuration = findViewById(R.id.layout_duration);
            LinearLayout layoutBitrate = findViewById(R.id.layout_bit_rate);
            // Photos have no duration or bitrate, so both rows are removed from the layout.
            layoutDuration.setVisibility(View.GONE);
            layoutBitrate.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}

/*
 * Horizontal input row with an EditText on the left and a clickable image on the right, drawn over
 * a fixed background. Taps on the image are only forwarded to the OnEditChangeListener. The view
 * changes nothing by itself, so a caller that wants a different image must set it with
 * setEndImgResource.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drasano.idepstech.R;
import com.drasano.idepstech.utils.UnitUtil;

public class CustomEditView extends LinearLayout {
    private EditText editText;
    private ImageView endImg;
    /**
     * Field initializers run after super() and before initView in each constructor, so these
     * paddings are ready when initView uses them.
     */
    private final int END_IMG_PADDING = UnitUtil.dp2px(12);
    private final int EDIT_LEFT_PADDING = UnitUtil.dp2px(20);
    private OnEditChangeListener changeListener;

    /**
     * Returns the current input, which is an empty string when nothing has been typed.
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Ignored while the image view does not exist; both constructors create it, so after
     * construction the call always applies.
     */
    public void setEndImgResource(int resId) {
        if (endImg != null) {
            endImg.setImageResource(resId);
        }
    }

    public CustomEditView(Context context) {
        super(context);
        initView(context);
    }

    public CustomEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setBackgroundResource(R.mipmap.img_bg_edit);
        setOrientation(LinearLayout.HORIZONTAL);
        editText = new EditText(context);
        // Removing the EditText's own background leaves only the row background visible.
        editText.setBackground(null);
        editText.setPadding(EDIT_LEFT_PADDING, 0, 0, 0);
        // A width of 0 with weights 4 and 1 splits the row width 4:1; in a 500-pixel row, the
        // field gets 400 pixels and the image 100.
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4);
        addView(editText, editParams);

        endImg = new ImageView(context);
        endImg.setPadding(END_IMG_PADDING, END_IMG_PADDING, END_IMG_PADDING, END_IMG_PADDING);
        endImg.setImageResource(R.mipmap.img_edit_password_visible);
        endImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams endImgParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        addView(endImg, endImgParams);

        endImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeListener != null) {
                    changeListener.onEndImgClicked();
                }
            }
        });
    }

    public interface OnEditChangeListener {
        void onEndImgClicked();
    }

    public void setOnEditChangeListener(OnEditChangeListener listener) {
        this.changeListener = listener;
    }
}

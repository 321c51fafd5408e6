/*
 * Asks the user to agree or disagree with the terms and reports the choice through
 * onDialogCallback after dismissing. Touches outside the dialog don't close it, so the user must
 * press one of the two buttons. The dialog's size depends on orientation. When
 * GlobalState.isYingYongBao is set, the tips text ends in a blue clickable link that opens
 * HelpActivity and the first rule line is hidden; otherwise a plain tips string is shown.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.HelpActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class PermissionDialog extends AbsDialog {

    public interface onDialogCallback{
        void onAgree();
        void onDisAgree();
    }
    private onDialogCallback callback;
    public PermissionDialog(Context context, onDialogCallback callback) {
        super(context, R.layout.view_dialog_permission);
        this.callback = callback;
        // Blocking outside touches keeps the dialog open until one of the buttons reports a
        // choice.
        setCanceledOnTouchOutside(false);
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isLandscape){
            // Landscape takes half the screen width at full height, for example 960 px of 1920;
            // portrait takes 3/5 of the width at content height.
            setSize(GlobalState.screenWidth / 2,ViewGroup.LayoutParams.MATCH_PARENT);
            DDLog.i("setsize2");
        }else {
            setSize(GlobalState.screenWidth * 3 / 5,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void initView(Context context) {
        TextView tvTips4 = findViewById(R.id.tv_tips4);
        if(GlobalState.isYingYongBao){
            String text1 = getContext().getResources().getString(R.string.user_agreement_tips4);
            String text2 = getContext().getResources().getString(R.string.user_agreement_tips5);
            // LinkMovementMethod is what passes taps on to the ClickableSpan; without it the link
            // text would not respond.
            tvTips4.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder style=new SpannableStringBuilder(text1 + text2);
            int textColor = getContext().getResources().getColor(R.color.DODGERBLUE);
            //设置部分文字可点击
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(getContext(), HelpActivity.class);
                    // HelpActivity gets the extra type set to 1.
                    intent.putExtra("type",1);
                    getContext().startActivity(intent);
                }
            },style.length()-text2.length(),style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(textColor), style.length()-text2.length(),style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTips4.setText(style);
            // An alpha of 00 makes the highlight transparent, so tapping the link shows no
            // coloured box.
            tvTips4.setHighlightColor(Color.parseColor("#00ffffff"));
        }else {
            tvTips4.setText(context.getResources().getString(R.string.user_agreement_tips41));
        }
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons dismiss first and then call the callback, which may be null.
                dismiss();
                if(callback != null){
                    callback.onAgree();
                }
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(callback != null){
                    callback.onDisAgree();
                }
            }
        });
        if(GlobalState.isYingYongBao){
            findViewById(R.id.tv_rule1).setVisibility(View.GONE);
        }
    }
}

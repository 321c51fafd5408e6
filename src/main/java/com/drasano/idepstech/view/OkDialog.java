/*
 * Shows a message dialog with a title, body text and one button that dismisses it and then calls
 * an optional listener. The four-argument constructor also shows an underlined address line that
 * tries to open an email app addressed to that address when tapped.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class OkDialog extends AbsDialog {
    private TextView tvTitle,tvContent,tvContent2;

    public interface onOkButtonClickListener{
        void onButtonClicked();
    }
    private onOkButtonClickListener okButtonClickListener;

    /**
     * The second content line is looked up but left as laid out; only the email constructor shows
     * and fills it.
     */
    public OkDialog(Context context, String title, String content) {
        super(context, R.layout.view_dialog_no_connect);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent2 = findViewById(R.id.tv_content2);
    }
    /**
     * tvContent is assigned in the constructors, so the null check only matters if the layout has
     * no such view.
     */
    public void setContent(String content){
        if(tvContent != null) {
            tvContent.setText(content);
        }
    }
    public OkDialog(Context context, String title, String content, final String emailAddress) {
        super(context, R.layout.view_dialog_no_connect);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent2 = findViewById(R.id.tv_content2);
        // The address line is made visible and underlined here, and tapping it calls sendEmailTo
        // with the same address.
        tvContent2.setVisibility(View.VISIBLE);
        tvContent2.setText(emailAddress);
        tvContent2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvContent2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailTo(emailAddress);
            }
        });
    }

    @Override
    protected void initView(Context context) {
        // The dialog is dismissed before the listener runs, so the listener is free to open
        // another dialog.
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(okButtonClickListener != null)
                    okButtonClickListener.onButtonClicked();
            }
        });
    }

    /**
     * Tries three email intents in turn, each one only if starting the previous one throws. The
     * first is ACTION_SENDTO with a mailto URI, the second a chooser for ACTION_SEND typed
     * message/rfc822, and the third ACTION_SEND started directly with the address in to, cc and
     * bcc. If all three fail the error is swallowed and the tap has no effect.
     */
    private void sendEmailTo(String sendTo) {
        try {
            // [ Method 1 ] //
            Intent send= new Intent(Intent.ACTION_SENDTO);
            // For an address a@b the URI is "mailto:a@b".
            String uriText= "mailto:"+sendTo;
            Uri uri= Uri.parse(uriText);
            send.setData(uri);
            send.putExtra(Intent.EXTRA_SUBJECT,"");
            send.putExtra(Intent.EXTRA_TEXT,"");
            getContext().startActivity(send); }
        catch (Exception e1) {
            // [ Method 2 ] //

            Intent i=new Intent(Intent.ACTION_SEND );
            // The message/rfc822 type limits the handlers offered to apps that accept email
            // messages.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL , new String[]{sendTo});
            i.putExtra(Intent.EXTRA_SUBJECT , "");
            i.putExtra(Intent.EXTRA_TEXT , "");
            try {
                getContext().startActivity(Intent.createChooser(i, "Select email application."));
            }
            catch (Exception e2) {
                // [ Method 3 ] //

                try {
                    Intent i2 = new Intent(Intent.ACTION_SEND);
                    String to[] ={ sendTo};
                    String cc[] ={ sendTo};
                    String bcc[]={ sendTo};
                    i2.putExtra(Intent.EXTRA_EMAIL,to) ;
                    i2.putExtra(Intent.EXTRA_CC,cc) ;
                    i2.putExtra(Intent.EXTRA_BCC,bcc) ;
                    i2.putExtra(Intent.EXTRA_TEXT,"") ;
                    i2.putExtra(Intent.EXTRA_SUBJECT,"") ;
                    i2.setType("message/rfc822");
                    Intent.createChooser(i2,"Choose Email Client");
                    getContext().startActivity(i2); }
                catch (Exception e3) { } }
        }
    }

    /**
     * Optional; with none set, the button only dismisses the dialog.
     */
    public void setOkButtonClickListener(onOkButtonClickListener okButtonClickListener) {
        this.okButtonClickListener = okButtonClickListener;
    }
}

/*
 * Email sign-up screen shown before the main screen. As the user types, the trimmed text is
 * checked as an email, and the result swaps the field icon, underline, logo and Enter button
 * images. Enter stores the email and opens MainActivity, or shows a hint if the email is not
 * valid. Skip stores a skip flag and opens MainActivity, and the underlined agreement link opens
 * HelpActivity.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.utils.FormatUtil;
import com.torrelin.baselib.utils.ViewUtils;
import com.drasano.idepstech.utils.UnitUtil;

public class RegisterActivity extends BaseActivity {
    private ImageView imgLogo;
    private EditText edtEmail;
    private TextView tvAgreement;
    private TextView btnEnter;
    private TextView tvEmailTip;
    private LinearLayout layoutAgreement;
    private TextView btnSkip;
    /**
     * Result of the latest email check; it gates the Enter button and picks every valid or invalid
     * image.
     */
    private boolean isEmailValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        imgLogo = findViewById(R.id.img_logo);
        edtEmail = findViewById(R.id.edit_email);
        edtEmail.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);//禁用全屏模式
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        btnEnter = findViewById(R.id.btn_enter);
        tvEmailTip = findViewById(R.id.tv_email_tip);
        layoutAgreement = findViewById(R.id.layout_agreement);
        btnSkip = findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save state
                SPHelper.getInstance().setSkipRegister(true);
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
            }
        });
        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, HelpActivity.class);
                // HelpActivity reads which content to show from the "type" extra; this screen
                // always sends 3.
                intent.putExtra("type", 3);
                startActivity(intent);
            }
        });
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed so spaces around the address do not fail the check; the same trim is
                // applied when saving.
                String inPut = editable.toString().trim();
                isEmailValid = FormatUtil.isEmail(inPut);
                ViewUtils.setDrawableLeft(edtEmail, isEmailValid ? R.mipmap.img_icon_register_email_enable : R.mipmap.img_icon_register_email_disable);
                edtEmail.setCompoundDrawablePadding(UnitUtil.dp2px(10));
                edtEmail.setBackgroundResource(isEmailValid ? R.drawable.et_underline_selected : R.drawable.et_underline_unselected);
                // The hint is only hidden here; it is shown only when Enter is pressed with an
                // invalid email.
                if (isEmailValid) {
                    tvEmailTip.setVisibility(View.INVISIBLE);
                }
                checkContent();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid email never reaches storage or the main screen.
                if (!isEmailValid) {
                    tvEmailTip.setVisibility(View.VISIBLE);
                    return;
                }
                String email = edtEmail.getText().toString().trim();
                //存储email
                SPHelper.getInstance().setEmail(email);
                //跳转主页
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
            }
        });
    }

    /**
     * 校验内容
     */
    private void checkContent() {
        // The logo and Enter button images follow the validity flag, so they must be refreshed
        // after each change to it.
        imgLogo.setImageResource(isEmailValid ? R.mipmap.img_bg_register_enable : R.mipmap.img_bg_register_disable);
        btnEnter.setBackgroundResource(isEmailValid ? R.mipmap.img_btn_main_enter_device : R.mipmap.img_btn_main_enter_device_disable);
    }
}

package com.drasano.idepstech.interfaces;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.StyleRes;

import com.drasano.idepstech.R;

/**
 * Base of the app's dialogs: sets the layout as content and then calls initView, so a subclass
 * constructor can use its views right after super(...).
 */
public abstract class AbsDialog extends Dialog {

    public AbsDialog(Context context, @LayoutRes int layoutResId) {
        this(context, layoutResId, R.style.BaseDialogStyle);
    }

    public AbsDialog(Context context, @LayoutRes int layoutResId, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(layoutResId);
        initView(context);
    }

    protected abstract void initView(Context context);

    /**
     * Window size in px, or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT.
     */
    public void setSize(int width, int height) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = height;
        window.setAttributes(params);
    }
}

/*
 * Image button with 10 dp padding on each side that handles its own clicks, driven by two XML
 * attributes: the kind of parent it sits in and the action to take. Only the default pair, an
 * Activity parent with the finish action, does anything: it finishes the hosting Activity. Any
 * other combination leaves the click with no effect.
 */
package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.drasano.idepstech.R;
import com.drasano.idepstech.utils.UnitUtil;

public class ReturnButton extends AppCompatImageButton implements View.OnClickListener{
    /**
     * Converted from dp once for each button, when it is built.
     */
    private final int PADDING = UnitUtil.dp2px(10);
    private int parentsContext;
    private final int CONTEXT_ACTIVITY = 0;
    private final int CONTEXT_DIALOG = 1;
    private final int CONTEXT_FRAGMENT = 2;
    private final int CONTEXT_CUSTOM_VIEW = 3;
    private int action;
    private final int ACTION_FINISH = 0;
    private final int ACTION_DISMISS = 1;
    private final int ACTION_CUSTOM = 2;
    public ReturnButton(Context context, AttributeSet attrs) {
        // Falls back to the theme's image button style, so the button looks like a standard
        // ImageButton unless the XML overrides it.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public ReturnButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ReturnButton,defStyleAttr,0);
        // Both default to 0, which means an Activity parent with the finish action.
        parentsContext = typedArray.getInteger(R.styleable.ReturnButton_parentsContext,CONTEXT_ACTIVITY);
        action = typedArray.getInteger(R.styleable.ReturnButton_action,ACTION_FINISH);
        // The typed array is recycled once both values have been read.
        typedArray.recycle();
        setPadding(PADDING,PADDING,PADDING,PADDING);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Casts the context to Activity, so the button must be inflated with an Activity as its
        // context when using the default attributes.
        if(parentsContext == CONTEXT_ACTIVITY && action == ACTION_FINISH) {
            ((Activity) getContext()).finish();
        }
    }
}

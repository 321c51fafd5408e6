/*
 * A string picker built on a ScrollView that holds one vertical LinearLayout of TextView rows,
 * with OFFSET blank rows at each end. setItems builds the rows, and the first row it creates fixes
 * itemHeight; onMeasure then makes the view exactly DISPLAY_COUNT rows tall. Scrolling item i to y
 * = i * itemHeight puts it in the middle row. Lifting a finger starts scrollerTask, which polls
 * until the scroll stops, then snaps to a row and reports it to the listener. onScrollChanged
 * recolours the rows so the middle one stands out.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drasano.idepstech.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scroll-wheel picker of strings: three rows, the middle one is the selection. A scroll snaps to
 * the nearest row once it stops, which then becomes the selection.
 */
public class WheelView extends ScrollView {

    // Rows shown above and below the selected one
    private static final int OFFSET = 1;
    /**
     * With OFFSET 1 this is 3 rows, which onMeasure uses for the view's height.
     */
    private static final int DISPLAY_COUNT = OFFSET * 2 + 1;
    /**
     * Milliseconds between two scroll-position checks in scrollerTask.
     */
    private static final int SCROLL_CHECK_DELAY = 50;

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private LinearLayout views;
    private List<String> items = new ArrayList<>();
    private int selectedIndex = 0;
    /**
     * Stays 0 until setItems creates a row; scrollerTask, refreshItems and onMeasure skip their
     * work while it is 0.
     */
    private int itemHeight = 0;
    /**
     * Scroll Y seen on the previous check; an unchanged value means the fling has ended.
     */
    private int initialY;
    private OnWheelViewListener onWheelViewListener;

    /**
     * Runs until the scroll position stops changing, then snaps to the nearest row.
     */
    private Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            int newY = getScrollY();
            // Still moving, so check again later and do not snap yet.
            if (initialY != newY) {
                initialY = newY;
                postDelayed(scrollerTask, SCROLL_CHECK_DELAY);
                return;
            }
            if (itemHeight == 0 || items.isEmpty()) {
                return;
            }
            // Rounds to the nearest row and clamps it to the items, e.g. itemHeight 60 and newY
            // 100 give round(1.67) = 2.
            selectedIndex = Math.max(0, Math.min(items.size() - 1, Math.round((float) newY / itemHeight)));
            // Scrolls only when not already aligned; the listener is called even if the index did
            // not change.
            if (newY != selectedIndex * itemHeight) {
                smoothScrollTo(0, selectedIndex * itemHeight);
            }
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    /**
     * Fills the wheel with empty rows around the items, so the first and last can reach the middle.
     */
    public void setItems(List<String> list) {
        // Copies the list, so later changes to the caller's list do not reach the wheel.
        items = new ArrayList<>(list);
        views.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            views.addView(createView(""));
        }
        for (String item : items) {
            views.addView(createView(item));
        }
        for (int i = 0; i < OFFSET; i++) {
            views.addView(createView(""));
        }
        // Keeps the earlier selection, clamped to the new list, e.g. index 5 with 3 items becomes
        // 2.
        setSelection(selectedIndex);
        requestLayout();
    }

    /**
     * Selects position (clamped to the items) and scrolls it to the middle.
     */
    public void setSelection(int position) {
        // With no items the index is stored unclamped and nothing scrolls.
        selectedIndex = position;
        if (items.isEmpty()) {
            return;
        }
        selectedIndex = Math.max(0, Math.min(items.size() - 1, position));
        // Recolours the rows at once, before the posted scroll runs.
        refreshItems(selectedIndex * itemHeight);
        // Deferred until after the pending layout, because ScrollView clamps scrollTo to the
        // content height it has already laid out.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, selectedIndex * itemHeight);
            }
        });
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        if (items.isEmpty()) {
            return null;
        }
        return items.get(selectedIndex);
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    private TextView createView(String item) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setText(item);
        tv.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        tv.setPadding(padding, padding, padding, padding);
        // Measures only the first row (20sp text plus 12dp padding on each side) and uses that
        // height for every row.
        if (itemHeight == 0) {
            tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = tv.getMeasuredHeight();
        }
        return tv;
    }

    /**
     * The row in the middle at scroll position y is drawn dark, the others grey.
     */
    private void refreshItems(int y) {
        if (itemHeight == 0) {
            return;
        }
        // Adds OFFSET to skip the top blank row, e.g. y 130 and itemHeight 60 give child 3, which
        // holds item 2.
        int middle = Math.round((float) y / itemHeight) + OFFSET;
        for (int i = 0; i < views.getChildCount(); i++) {
            TextView tv = (TextView) views.getChildAt(i);
            tv.setTextColor(ContextCompat.getColor(getContext(), i == middle ? R.color.color_text : R.color.gray));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for DISPLAY_COUNT rows
        if (itemHeight > 0) {
            // E.g. a row height of 60 px makes the view exactly 180 px tall.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * DISPLAY_COUNT, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        refreshItems(t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The snap check starts only when the finger lifts; a fling may keep scrolling, which
        // scrollerTask waits out.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            initialY = getScrollY();
            postDelayed(scrollerTask, SCROLL_CHECK_DELAY);
        }
        return super.onTouchEvent(ev);
    }
}

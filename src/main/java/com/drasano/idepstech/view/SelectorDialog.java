/*
 * Wraps a WheelView picker in a dialog: the constructor loads the list and the starting index, and
 * callers read the chosen index or text through the getters. Changing the selection only writes a
 * log line.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.util.Log;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

import java.util.List;

public class SelectorDialog extends AbsDialog {
    private WheelView wheelView;
    private List<String> list;
    private int curId;

    public SelectorDialog(Context context,List<String> list,int curId) {
        super(context, R.layout.view_dialog_setting);
        this.list = list;
        this.curId = curId;
        // initData uses wheelView, so initView must have assigned it before this call.
        initData();
    }

    @Override
    protected void initView(Context context) {
        wheelView = findViewById(R.id.selector);
    }

    private void initData(){
        wheelView.setSelection(curId);
        wheelView.setItems(list);

        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                Log.d("ddlog", "selectedIndex: " + selectedIndex + ", item: " + item);
            }
        });
    }

    /**
     * Both getters query the wheel directly, so they give the current selection even while the
     * dialog is still open.
     */
    public int getSelectId(){
        return wheelView.getSelectedIndex();
    }

    public String getItemName(){
        return wheelView.getSelectedItem();
    }
}

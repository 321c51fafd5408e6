/*
 * Request body for the UID lookup: fastjson writes brandcode, 1 unless changed by the setter, and
 * packetname, taken from GlobalState.appName at construction.
 */
package com.torrelin.baselib.http.bean;

import android.content.Context;

import com.torrelin.baselib.config.GlobalState;

import java.io.Serializable;

public class GetUidBean implements Serializable {
    private int brandcode=1;
    private String packetname="";
    public GetUidBean(Context context) {
        packetname=GlobalState.appName;
    }

    public String getPacketname() {
        return packetname;
    }

    public void setPacketname(String packetname) {
        this.packetname = packetname;
    }

    public int getBrandcode() {
        return brandcode;
    }

    public void setBrandcode(int brandcode) {
        this.brandcode = brandcode;
    }
}

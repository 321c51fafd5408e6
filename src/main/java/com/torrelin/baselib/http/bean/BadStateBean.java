/*
 * Carries one error report for the statistics endpoint, filled at construction from stored
 * preferences, Build fields and GlobalState. fastjson serializes it through its getters, so the
 * JSON keys follow the getter names such as uid, brandcode and dev_class.
 */
package com.torrelin.baselib.http.bean;

import android.content.Context;
import android.os.Build;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.http.ErrorCode;

import java.io.Serializable;

public class BadStateBean implements Serializable {
    /**
     * Field initializers run before the constructor body, so the UID stored at construction time
     * is the one sent; a UID saved later is not picked up by an existing bean.
     */
    private String uid=SPHelper.getInstance().getUID();
    /**
     * Fixed at 1 for every report, the same value the other request beans use.
     */
    private int brandcode=1;
    private String dev_class;
    /**
     * Starts as an empty string so a failed Build read below leaves "" rather than null; devicever
     * has no such default and stays null in that case.
     */
    private String brand="";
    private String devicever;
    private String appname;
    private String appver;
    private int comment_type;
    private String comment;
    /**
     * Not set by the constructor, so it stays null unless setLocation is called.
     */
    private String location;
    public BadStateBean(Context context, ErrorCode errorCode,String logName){
        int connectType=SPHelper.getInstance().getConnectType();
        // Any connect type other than the WiFi and USB constants, including an unset one, maps to
        // UnKnown.
        if (connectType==GlobalState.TYPE_WIFI){
            dev_class="WiFi";
        }else if (connectType==GlobalState.TYPE_USB){
            dev_class="USB";
        }else {
            dev_class="UnKnown";
        }
        try {
            // Example: brand acme and model X1 give acme--X1.
            brand=android.os.Build.BRAND+"--"+android.os.Build.MODEL;
        }catch (Exception e){
        }
        try {
            devicever="Android "+android.os.Build.VERSION.RELEASE;
        }catch (Exception e){
        }
        appname= GlobalState.appName;
        appver= GlobalState.appVersion;
        comment_type=errorCode.getCode();
        // Example: detail timeout and logName crash.log give timeout(crash.log); a null logName
        // appears as the text null.
        comment=errorCode.getDetail()+"("+logName+")";
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getBrandcode() {
        return brandcode;
    }

    public void setBrandcode(int brandcode) {
        this.brandcode = brandcode;
    }

    public String getDev_class() {
        return dev_class;
    }

    public void setDev_class(String dev_class) {
        this.dev_class = dev_class;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getDevicever() {
        return devicever;
    }

    public void setDevicever(String devicever) {
        this.devicever = devicever;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public int getComment_type() {
        return comment_type;
    }

    public void setComment_type(int comment_type) {
        this.comment_type = comment_type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}

/*
 * Collects the metadata sent alongside a dump file upload: the file's MD5, a log class built from
 * the stored connection type, and the app name and version from GlobalState. The constructor fills
 * the fields once, and getMap copies them into the string map used for the upload.
 */
package com.torrelin.baselib.http.bean;

import android.content.Context;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.Md5Util;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class DumpLogBean implements Serializable {
    private int brandcode=1;
    private String logmd5;
    private String logclass;
    private String appname;
    private String appver;

    public DumpLogBean(Context context,String dumpFilePath){


        // The hash is taken when the bean is built, so the file must already be complete at that
        // point.
        logmd5= Md5Util.getFileMd5(new File(dumpFilePath));
        int connectType= SPHelper.getInstance().getConnectType();
        if (connectType==GlobalState.TYPE_WIFI){
            logclass="SampleView WiFi";
        }else if (connectType==GlobalState.TYPE_USB){
            logclass="SampleView USB";
        }else {
            logclass="SampleView UnKnown";
        }
        appname= GlobalState.appName;
        appver= GlobalState.appVersion;

    }

    public HashMap<String,String> getMap(){
        HashMap<String,String>map=new HashMap<>();
        // brandcode is turned into text, so the map holds "1" for it; the other values go in as
        // stored, null included.
        map.put("brandcode",""+brandcode);
        map.put("logmd5",logmd5);
        map.put("logclass",logclass);
        map.put("appver",appver);
        map.put("appname",appname);
        return map;
    }
}

/*
 * Turns request exceptions into warning toasts. Only two cases show anything: a DefaultException
 * with the network error code, and a RequestException whose request code and result code form one
 * of the four pairs listed below. Every other exception is ignored without any message.
 */
package com.drasano.idepstech.view;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.exceptions.DefaultException;
import com.torrelin.baselib.exceptions.RequestException;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;

public class ExceptionUI {

    public static void showException(BaseActivity context, Exception e) {
        if (e instanceof DefaultException) {
            DefaultException exception = (DefaultException) e;
            int errorCode = exception.getErrorCode();
            // Other DefaultException codes fall through and show nothing.
            if (errorCode == CallBackUtil.ERROR_CODE_NETWORK) {//网络问题
                MyToast.showWarn(context, context.getResources().getString(R.string.txt_network_error));
                return;
            }
        } else if (e instanceof RequestException) {//API异常，非崩溃
            int rc = ((RequestException) e).getRequestCode();
            int resultCode = ((RequestException) e).getResultCode();
            // Requests 1003 and 1005 count as an invalid login on result code 0; requests 1006 and
            // 1007 count as one on result code 2. For example, request 1006 with result 0 shows
            // nothing.
            switch (rc) {
                case 1003:
                    if (resultCode == 0) {
                        showInvalidLoginInfo(context);
                    }
                    break;
                case 1005:
                    if (resultCode == 0) {
                        showInvalidLoginInfo(context);
                    }
                    break;
                case 1006:
                    if (resultCode == 2) {
                        showInvalidLoginInfo(context);
                    }
                    break;
                case 1007:
                    if (resultCode == 2) {
                        showInvalidLoginInfo(context);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private static void showInvalidLoginInfo(BaseActivity activity) {
        MyToast.showWarn(activity, activity.getResources().getString(R.string.txt_invalid_login_info));
    }
}

/*
 * Gives JavaScript running in a WebView access to native app version checks, updates and
 * download-and-install. Each @JavascriptInterface method receives the names of JS functions and
 * creates an UpdateImpl from the inherited context. It passes UpdateImpl a callback that turns
 * each native event into a script string such as "name();" and sends it back to the same WebView
 * through JsBridgeUtils. The plat methods take a platform URL and an app ID, while the custom
 * methods take a single URL. Version results are sent as two single-quoted string arguments, with
 * the version text escaped first.
 */
package com.ralreno.appdev.appupdate;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralreno.appdev.appupdate.callback.ResultCallback;
import com.ralreno.appdev.appupdate.callback.StatusCallback;
import com.ralreno.appdev.appupdate.callback.UpdateCallback;
import com.ralreno.appdev.common.utils.JsBridgeUtils;
import com.ralreno.appdev.common.utils.JsObject;

/**
 * 描述： 提供与H5交互的桥接接口实现类，webview中加载的h5通过该类中定义的方法访问原生的应用更新功能<br>
 * 功能： 应用版本更新功能<br>
 */

public class Update extends JsObject {

    public static final String VERSION_URL_SUFFIX = "/AppManagerPlat/appMgrInterface/appUpdateVersion.action";


    /**
     * The webView passed here is handed to JsObject; the webView and context fields used by every
     * method below are inherited from it.
     */
    public Update(WebView webView) {
        super(webView);
    }

    /**
     * 软件管理平台软件更新功能
     */
    @JavascriptInterface
    public void platUpdateApp(String startFunc, String successFunc) {
        // Fills the platform URL and app ID from the "updateUrl" and "appID" config entries, then
        // hands off to the four-argument overload.
        platUpdateApp(ConfigReader.getConfig("updateUrl"), ConfigReader.getConfig("appID"), startFunc, successFunc);
    }

    /**
     * 软件管理平台软件更新功能
     */
    @JavascriptInterface
    public void platUpdateApp(String platUrl, String appID, final String startFunc, final String successFunc) {
        // A fresh UpdateImpl is built for each call, so this class keeps no update state between
        // calls from the page.
        UpdateImpl updateImpl = new UpdateImpl(context);
        updateImpl.platUpdateApp(platUrl, appID, new UpdateCallback() {
            @Override
            public final void onStart() {
                // TextUtils.isEmpty is true for both null and "", so an omitted callback name
                // means no script is sent.
                if (!TextUtils.isEmpty(startFunc)) {
                    // For example, a startFunc of "onBegin" becomes the script "onBegin();", which
                    // calls a page-level function with no arguments.
                    String startFuncStr = startFunc + "();";
                    JsBridgeUtils.send(webView, startFuncStr);
                }
            }

            @Override
            public final void onSuccess() {
                if (!TextUtils.isEmpty(successFunc)) {
                    String successFuncStr = successFunc + "();";
                    JsBridgeUtils.send(webView, successFuncStr);
                }
            }

            @Override
            public final void onError() {
                if (!TextUtils.isEmpty(successFunc)) {
                    String successFuncStr = successFunc + "();";
                    JsBridgeUtils.send(webView, successFuncStr);
                }
            }
        });
    }

    /**
     * 软件管理平台检查版本
     */
    @JavascriptInterface
    public void platCheckVersion(String platUrl, String appID, final String checkResultFunc, final String checkCompleteFunc) {
        UpdateImpl updateImpl = new UpdateImpl(context);
        updateImpl.platCheckVersion(platUrl, appID, new ResultCallback() {
            @Override
            public final void onResult(boolean isNewest, String versionStr) {
                // The flag is sent as the text 'true' or 'false' rather than a JS boolean, so the
                // page receives a string.
                String versionBooleanStr = isNewest ? "true" : "false";
                // With isNewest false and versionStr "2.1", the script is checkFn('false','2.1');.
                // A null versionStr stays null after escaping, and Java concatenation writes it as
                // 'null'.
                String checkResultFuncStr = checkResultFunc + "('" + versionBooleanStr + "','" + escapeJsString(versionStr) + "');";
                JsBridgeUtils.send(webView, checkResultFuncStr);
            }

            @Override
            public final void onComplete() {
                // Unlike the update callbacks, this name is not checked for emptiness, so the page
                // must supply it.
                String checkCompleteFuncStr = checkCompleteFunc + "();";
                JsBridgeUtils.send(webView, checkCompleteFuncStr);
            }
        });
    }

    /**
     * 自定义更新版本
     */
    @JavascriptInterface
    public void customUpdateApp(String customUrl, final String startFunc, final String successFunc) {
        UpdateImpl updateImpl = new UpdateImpl(context);
        updateImpl.customUpdateApp(customUrl, new UpdateCallback() {
            @Override
            public final void onStart() {
                if (!TextUtils.isEmpty(startFunc)) {
                    String startFuncStr = startFunc + "();";
                    JsBridgeUtils.send(webView, startFuncStr);
                }
            }

            @Override
            public final void onSuccess() {
                if (!TextUtils.isEmpty(successFunc)) {
                    String successFuncStr = successFunc + "();";
                    JsBridgeUtils.send(webView, successFuncStr);
                }
            }

            @Override
            public final void onError() {
                if (!TextUtils.isEmpty(successFunc)) {
                    String successFuncStr = successFunc + "();";
                    JsBridgeUtils.send(webView, successFuncStr);
                }
            }
        });
    }

    /**
     * 自定义检查版本
     */
    @JavascriptInterface
    public void customCheckVersion(String customUrl, final String checkResultFunc, final String checkCompleteFunc) {
        UpdateImpl updateImpl = new UpdateImpl(context);
        updateImpl.customCheckVersion(customUrl, new ResultCallback() {
            @Override
            public final void onResult(boolean isNewest, String versionStr) {
                String versionBooleanStr = isNewest ? "true" : "false";
                String checkResultFuncStr = checkResultFunc + "('" + versionBooleanStr + "','" + escapeJsString(versionStr) + "');";
                JsBridgeUtils.send(webView, checkResultFuncStr);
            }

            @Override
            public final void onComplete() {
                String checkCompleteFuncStr = checkCompleteFunc + "();";
                JsBridgeUtils.send(webView, checkCompleteFuncStr);
            }
        });
    }

    /**
     * 自定义下载并安装
     */
    @JavascriptInterface
    public void downloadInstall(String customUrl, final String completeFunc) {
        UpdateImpl updateImpl = new UpdateImpl(context);
        // Only onCancel is handled here, and it calls completeFunc with no arguments.
        updateImpl.downloadInstall(customUrl, new StatusCallback() {
            @Override
            public final void onCancel() {
                String checkCompleteFuncStr = completeFunc + "();";
                JsBridgeUtils.send(webView, checkCompleteFuncStr);
            }
        });
    }

    /**
     * 转义放入JS单引号字符串中的文本，防止服务端返回内容注入脚本
     */
    private static String escapeJsString(String value) {
        // Null is returned unchanged so callers can concatenate it, which yields the text "null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again. For example, a'b becomes a\'b, which keeps the quote inside the
        // single-quoted JS string.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}

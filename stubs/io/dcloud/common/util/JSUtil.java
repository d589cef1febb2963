// Stand-in for the 5+ runtime's JSUtil, with only the members this plug-in calls: it hands each
// callback to the page through IWebview.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

public class JSUtil {

    public static final int OK = 1;

    /** The value a synchronous method returns to the page. */
    public static String wrapJsVar(boolean value) {
        return String.valueOf(value);
    }

    /** message is a String, a JSONObject or null. */
    public static void execCallback(IWebview webview, String callbackId, Object message, int status, boolean keepCallback) {
        webview.onCallback(callbackId, message, status, keepCallback);
    }
}

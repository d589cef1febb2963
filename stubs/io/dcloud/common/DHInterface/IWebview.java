// Stand-in for the 5+ runtime's IWebview (the host program's page), with only the members this
// plug-in calls. The host is not rebuilt; the stand-in host under src/test implements this.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IWebview {

    Context getContext();

    /**
     * Hands a callback to the page: the callback id, its message (a String, a JSONObject or null),
     * its status and whether the page keeps the callback for more calls.
     */
    void onCallback(String callbackId, Object message, int status, boolean keepCallback);
}

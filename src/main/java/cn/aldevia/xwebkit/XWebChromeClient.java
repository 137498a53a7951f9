/*
 * Logs each page console message through XLog at debug level and returns true, which tells the
 * WebView the message was handled.
 */
package cn.aldevia.xwebkit;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import cn.aldevia.tools.XLog;

/**
 * Sends the page's console lines to the app log.
 */
public class XWebChromeClient extends WebChromeClient {
    private final XWebKit mView;

    public XWebChromeClient(XWebKit view) {
        mView = view;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        XLog.debug("console:%s", consoleMessage.message());
        return true;
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): the registry of custom handlers
// (by name; "infinite_scroll" is built in), the captcha solver, the cookie manager, the browser
// settings and the program's handlers.
package org.telnevo.lib.linkfetcher.customhandlers;

import java.net.CookieHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telnevo.lib.linkfetcher.customhandlers.impl.InfiniteScrollHandler;

public class CustomHandlerRegistry {

    private static final CustomHandlerRegistry INSTANCE = new CustomHandlerRegistry();

    private final Map<String, CustomHandler> handlers = new ConcurrentHashMap<>();
    private final BrowserHandler browserHandler = new BrowserHandler();
    private volatile CaptchaSolver captchaSolver;
    private volatile CookieHandler cookieManager;
    private volatile LinkFetchHandler linkFetchHandler;
    private volatile CustomHandler currentHandler;

    private CustomHandlerRegistry() {
        InfiniteScrollHandler scroller = new InfiniteScrollHandler();
        handlers.put("infinite_scroll", scroller);
        // the name the link-fetch code uses for the same browser scroller
        handlers.put("infinite_scroll_browser", scroller);
    }

    public static CustomHandlerRegistry getInstance() {
        return INSTANCE;
    }

    public CustomHandler getHandler(String name) {
        return handlers.get(name);
    }

    public void registerHandler(String name, CustomHandler handler) {
        handlers.put(name, handler);
    }

    /** The handler that ran last (or the program's custom handler), whose session reset clears. */
    public CustomHandler getCurrentHandler() {
        return currentHandler;
    }

    public void setCurrentHandler(CustomHandler handler) {
        this.currentHandler = handler;
    }

    public BrowserHandler getBrowserHandler() {
        return browserHandler;
    }

    public CaptchaHandler getCaptchaHandler() {
        return captchaSolver;
    }

    public void setCaptchaDisplayer(CaptchaSolver solver) {
        this.captchaSolver = solver;
    }

    /** A cookie store besides java.net's default handler, whose cookies go with every page request. */
    public CookieHandler getCookieManager() {
        return cookieManager;
    }

    public void setCookieManager(CookieHandler cookieManager) {
        this.cookieManager = cookieManager;
    }

    public void setLinkFetchHandler(LinkFetchHandler handler) {
        this.linkFetchHandler = handler;
    }
}

package com.nordaren.ws.security;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;

/**
 * A CookieHandler that
 * allows callers to provide cookies dynamically by registering
 * CookieRetrievalCallback implementations.
 * The SRCookieHandler should not be used directly by callers,
 * instead handling of HTTP cookies has been incorporated into
 * the NordaRenWebservicesHelper. However, it must be possible
 * for callers to add application-specific cookies by providing
 * additional CookieRetrievalCallback implementations.
 *
 */
public class SRCookieHandler extends CookieHandler {

    private static final String className = SRCookieHandler.class.getName();
    private static final Logger logger = Logger.getLogger(className);

    /**
     * Single instance, so setAsDefault can detect by identity that it is already installed.
     */
    private static final CookieHandler INSTANCE = new SRCookieHandler();
    /**
     * Shared by all callers. Guarded by synchronizing on the list itself in get and
     * addCookieRetrievalCallback.
     */
    private static final List<CookieRetrievalCallback> cookieRetrievalCallbacks = new Vector<CookieRetrievalCallback>();

    private static final String LTPA_COOKIE_NAME = "LtpaToken2";
    private static final int LTPA_COOKIE_NAME_LENGTH = LTPA_COOKIE_NAME.length();
    private static final int LTPA_COOKIE_PRINT_LENGTH = 32;

    private SRCookieHandler() { }

    /**
     * Makes this SRCookieHandler the default CookieHandler. Since there
     * is only a single instance of this class, and its behavior can be
     * modified by adding different CookieRetrievalCallback implementations,
     * it is sufficient to set the instance as default once per JVM.
     */
    public static void setAsDefault() {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        // Replacing another handler is logged as a warning; that handler's cookies are no longer
        // sent.
        if (INSTANCE != cookieHandler) {
            CookieHandler.setDefault(INSTANCE);
            if (cookieHandler == null) {
                logger.fine("Setting default CookieHandler " + className);
            } else {
                logger.warning("Replacing CookieHandler " + cookieHandler.getClass().getName() + " with " + className);
            }
        } else {
            logger.fine("CookieHandler " + className + " already set.");
        }
    }

    /**
     * The get method determines whether any cookies that are registered with
     * this class match the URI for which the HTTP request is being sent. If
     * that is the case, these cookies are added to the request header sent. 
     * 
     * The cookies for the get method shall be retrieved from dynamic callback 
     * implementations.
     * 
     * (non-Javadoc)
     *
     * @see java.net.CookieHandler#get(java.net.URI, java.util.Map)
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();
        StringBuffer cookieBuffer = new StringBuffer();
        // Callbacks run while the lock is held, so a registration waits until a running get
        // finishes.
        synchronized (cookieRetrievalCallbacks) {
            for (CookieRetrievalCallback cookieRetrievalCallback : cookieRetrievalCallbacks) {
                List<Cookie> cookies = cookieRetrievalCallback.getCookies(uri);
                for (Cookie cookie : cookies) {
                    // Each cookie becomes "name=value;". Cookies a=1 and b=2 give "a=1;b=2;", and
                    // the trailing semicolon is dropped below, leaving "a=1;b=2" with no space.
                    cookieBuffer.append(cookie.getName())
                                .append("=")
                                .append(cookie.getValue())
                                .append(";");
                }
            }
        }
        if (cookieBuffer.length() > 0) {
            String cookieString = cookieBuffer.deleteCharAt(cookieBuffer.length() - 1).toString();
            cookieMap.put("Cookie", Collections.singletonList(cookieString));
            if (logger.isLoggable(Level.FINE)) {
                // Extract the LTPA cookie from the cookies passed along
                // for logging purposes.
                int i = cookieString.indexOf(LTPA_COOKIE_NAME);
                if (i >= 0) {
                    // Skips the name and the '=' so that i points at the token value.
                    i += LTPA_COOKIE_NAME_LENGTH + 1;
                    int j;
                    // Find the start of the next cookie.
                    String afterLtpa;
                    j = cookieString.indexOf(';', i);
                    if (j >= 0) {
                        afterLtpa = cookieString.substring(j);
                    } else {
                        afterLtpa = "";
                        j = cookieString.length();
                    }
                    // Values longer than 32 characters are logged as their first 32 plus "...",
                    // followed by any later cookies. A 100-character token logs only 32.
                    if (j - i > LTPA_COOKIE_PRINT_LENGTH) {
                        cookieString = cookieString.substring(0, i + LTPA_COOKIE_PRINT_LENGTH) + "..." + afterLtpa;
                    }
                }
                logger.fine("Adding cookies '" + cookieString + "' to HTTP request for " + uri.toString());
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("No cookies matching URI " + uri.toString());
            }
        }
        // Holds only a "Cookie" header, or is empty when nothing matched.
        return Collections.unmodifiableMap(cookieMap);
    }

    /**
     * Implements the put method required by the super class. Response
     * cookies are not stored, so the put method implementation is empty.
     *
     * @param uri the URI for the http request
     * @param responseHeaders the HTTP response headers.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException { /* NO-OP */ }


    /**
     * The list is private and nothing here removes from it, so registrations last as long as the
     * class is loaded.
     */
    public static void addCookieRetrievalCallback(CookieRetrievalCallback cookieRetrievalCallback)
    {
    	// Callbacks already registered (by equals) are not added again
    	synchronized (cookieRetrievalCallbacks) {
    		// contains uses equals, so equal callbacks are registered only once.
    		if (cookieRetrievalCallbacks.contains(cookieRetrievalCallback)) return;
    		else cookieRetrievalCallbacks.add(cookieRetrievalCallback);
    	}

    }


}

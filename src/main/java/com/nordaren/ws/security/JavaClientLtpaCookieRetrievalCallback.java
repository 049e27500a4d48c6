package com.nordaren.ws.security;

import com.nordaren.sje.security.authent.TokenFactory;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;

/**
 * JavaClient specific LTPA cookie retrieval. The LTPA token is obtained
 * from the TokenFactory, either with SSO or, if both are given, with the
 * user ID and password passed to the constructor.
 *
 */
public class JavaClientLtpaCookieRetrievalCallback extends LtpaCookieRetrievalCallback {

    protected final static Logger logger =
        Logger.getLogger(JavaClientLtpaCookieRetrievalCallback.class.getName());

    /*
     * Guards against re-entrant cookie retrieval while a token is being fetched.
     */
    private static Boolean bSkipCH = false;

    private String userName = null;
    private String password = null;

    public JavaClientLtpaCookieRetrievalCallback() {
        super();
    }

    public JavaClientLtpaCookieRetrievalCallback(String userName, String password) {
        super();
        this.userName = userName;
        this.password = password;
    }

    /**
     * Returns the LTPA token cookie retrieved from the TokenFactory.
     */
    @Override
    protected final List<Cookie> retrieveCookies() {
        List<Cookie> cookies = new Vector<Cookie>();
        // A retrieval started while another is in progress returns an empty list instead of
        // fetching again. The flag is static, so this applies across all instances.
        if (!bSkipCH)
            try {
                bSkipCH = true;
                String ltpaTokenBase64;
                // SSO is used unless both the user name and the password are set.
                if ((userName == null) || (password == null)) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Retrieving LTPA cookie from TokenFactory with SSO.");
                    ltpaTokenBase64 = TokenFactory.getLTPATokenBase64();
                } else {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Retrieving LTPA cookie from TokenFactory with user ID '" + userName +
                                    "' and password.");
                    ltpaTokenBase64 = TokenFactory.getLTPATokenBase64(userName, password);
                }
                if (logger.isLoggable(Level.FINE)) {
                    String loggableToken = WASSecurity.truncateToLoggableToken(ltpaTokenBase64);
                    logger.fine("Returning LTPA cookie retrieved from TokenFactory '" + loggableToken + "'.");
                }
                // The name must stay equal to LTPA_COOKIE_NAME in SRCookieHandler, or its log
                // truncation will not find the token.
                Cookie ltpaTokenCookie = new Cookie("LtpaToken2", ltpaTokenBase64);
                cookies.add(ltpaTokenCookie);
            } catch (Exception exception) {
                // On failure the empty list is returned, and the request goes out without an LTPA
                // cookie.
                logger.warning("Could not retrieve LTPA cookie: " + exception);
            } finally {
                // Reset in finally so that a failed fetch does not block later retrievals.
                bSkipCH = false;
            }
        return cookies;
    }


    /**
     * Provides a safe way to compare if two authentication contexts are the same (e.g. userName/Pwd)
     */
    @Override
    public boolean equals(Object obj) {
        // Callbacks with the same user name and password are equal, and all SSO instances are
        // equal to each other. SRCookieHandler therefore registers only one of each.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JavaClientLtpaCookieRetrievalCallback other = (JavaClientLtpaCookieRetrievalCallback)obj;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (userName == null) {
            if (other.userName != null)
                return false;
        } else if (!userName.equals(other.userName))
            return false;
        return true;
    }


}

package com.nordaren.ws.security;

import java.util.List;

import javax.servlet.http.Cookie;

/**
 * The NordaRenWebservicesHelper automatically adds the
 * LTPA cookies to outgoing requests. Sometimes, however, additional
 * cookies are required to access supporting resources. That is
 * the purpose of this class and its base class.
 * Cookies can be attached to outgoing requests to specific URLs under
 * a certain domain and an [optional] path. Exlusion of certain paths
 * is also possible.
 *
 */
public class GenericCookieRetrievalCallback extends CookieRetrievalCallback {

    private List<Cookie> cookies = null;

    public GenericCookieRetrievalCallback() { }

    /**
     * The list is held by reference: changes the caller makes later show up in later requests.
     * Cookies are sent only for URIs that pass the base-class domain and path checks.
     */
    public GenericCookieRetrievalCallback(List<Cookie> cookies)
    {
        this.cookies = cookies;
    }

    /**
     * Sets the cookies to add to the HTTP request header.
     *
     * @param cookies a List of Cookie objects.
     */
    public void setCookies(List<Cookie> cookies) { this.cookies = cookies; }

    /**
     * Implements the abstract retrieveCookies method of the
     * CookieRetrievalCallback base class. Returns the cookies set
     * via this class' setCookies method.
     *
     * @see com.nordaren.ws.security.CookieRetrievalCallback#retrieveCookies()
     */
    @Override
    public List<Cookie> retrieveCookies(){ return cookies; }

}

package com.nordaren.ws.security;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;

/**
 * An abstract class for classes that provide cookies dynamically to the
 * SRCookieHandler. Derived classes override the retrieveCookies() method to
 * provide concrete cookies such as LTPA cookies.
 *
 */
public abstract class CookieRetrievalCallback {

    private static final Logger logger = Logger.getLogger(CookieRetrievalCallback.class.getName());

    private List<String> cookieDomains = null;
    private List<String> cookiePaths = null;
    private List<String> exclusionPaths = null;

    /*
     * List of domains for the LTPA namespace of the trust-domain
     */
    protected static List<String> NORDAREN_DOMAINS;

    /*
     * List of paths for the LTPA namespace that should be excluded for LTPA
     */
    protected static List<String> LTPA_EXCLUSION_PATHS;

    /*
     * Nobody can add or remove elements
     */
    public final static List<String> ALL_DOMAINS;


    /*
     * Class initialisation
     */

    static
    {
        // Empty list compared by identity in checkDomains. Only this instance means "every
        // domain"; any other empty list matches no host.
        ALL_DOMAINS = Collections.unmodifiableList(new Vector<String>());

        Vector<String> aList = new Vector<String>();
        aList.add("corp.example");
        aList.add("gateway.example");
        aList.add("apps.example");
        aList.add("apps-np.example");
        aList.add("apps-ee.example");
        // Unmodifiable and shared by every LTPA callback through its constructor.
        NORDAREN_DOMAINS = Collections.unmodifiableList(aList);

        aList = new Vector<String>();
        aList.add("/IBMJMXConnectorREST");
        LTPA_EXCLUSION_PATHS = Collections.unmodifiableList(aList);
    }


    /**
     * Returns a list of cookies to add to the HTTP request header for the given
     * URI. If the given URI does not match the specified cookie path, the empty
     * list is returned.
     *
     * @param uri the destination URI of the HTTP request.
     *
     * @return the cookies to add; an empty list if the URI does not match.
     */
    protected List<Cookie> getCookies(URI uri) {
        // Returns an empty list rather than null when the URI does not match.
        List<Cookie> cookies = null;
        if (matchesDestinationURI(uri)) {
            cookies = retrieveCookies();
        } else {
            cookies = new Vector<Cookie>();
        }
        return cookies;
    }

    /**
     * Must be implemented by derived classes to return the cookies to be added
     * to the HTTP request header.
     *
     * @return a List of Cookie objects.
     */
    protected abstract List<Cookie> retrieveCookies();

    /**
     * Checks if the given URI matches the specified cookie domains and paths.
     *
     * @param uri the URI to match.
     *
     * @return true if the URI matches the specified cookie domains and paths;
     *         else false.
     */
    protected boolean matchesDestinationURI(URI uri) {
        // All three checks must pass. A matching exclusion path vetoes an otherwise matching
        // domain and path.
        return (checkDomains(uri) && checkCookiePaths(uri) && checkExclusionPaths(uri));
    }

    /**
     * Checks if the given URI matches the specified domain(s).
     *
     * @param uri the URI to match.
     *
     * @return true if the URI matches one of the specified cookie domains;
     *         else false.
     */
    private boolean checkDomains(URI uri)
    {
    	// cookies are added for all domains:
    	if (cookieDomains == ALL_DOMAINS) return true;

    	// no domains set: no cookie matches
        if (cookieDomains == null) {
            // With no domains set no URI ever matches, and this warning is logged on every
            // request.
            logger.warning("No cookie domains to match -> no cookies added");
        } else {
            // retrieve URI domain from URI.
            String uriDomain = uri.getHost();
            for (String cookieDomain : cookieDomains) {
                if (hostMatchesDomain(uriDomain, cookieDomain)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the given host is the given domain or lies below it.
     *
     * @param host the host of the destination URI.
     * @param domain the cookie domain.
     *
     * @return true if the host equals the domain or is a subdomain of it;
     *         else false.
     */
    private static boolean hostMatchesDomain(String host, String domain) {
        // With a leading dot only subdomains match: ".corp.example" matches "a.corp.example" but
        // not "corp.example". Without the dot, "corp.example" matches itself and "a.corp.example"
        // but not "xcorp.example".
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Checks if the given URI matches the specified cookie paths.
     *
     * @param uri the URI to match.
     *
     * @return true if no cookie paths specified or if the URI matches the
     *         specified cookie paths; else false.
     */
    private boolean checkCookiePaths(URI uri) {
        // If no cookie paths specified, cookie matches all paths.
        if (cookiePaths == null) {
            return true;
        }
        //
        // Retrieve URI path from URI.
        //
        String uriPath = uri.getPath();
        for (String cookiePath : cookiePaths) {
            // Plain string prefix: "/app" also matches "/application".
            if (uriPath.startsWith(cookiePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the given URI matches none of the specified exclusion paths.
     *
     * @param uri the URI to match.
     *
     * @return true if no exclusion paths specified or if the URI matches none
     *          of the specified exclusion paths; else false.
     */
    private boolean checkExclusionPaths(URI uri) {
        // If no exclusion paths specified, no path is excluded.
        if (exclusionPaths == null) {
            return true;
        }
        //
        // Retrieve URI path from URI.
        //
        String uriPath = uri.getPath();
        for (String exclusionPath : exclusionPaths) {
            // Any matching prefix excludes the URI: "/IBMJMXConnectorREST/x" gets no cookies from
            // this callback.
            if (uriPath.startsWith(exclusionPath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the cookie domains. A null list matches no domain: no cookie
     * is ever added.
     *
     * To allow the cookie for any domain, pass ALL_DOMAINS.
     *
     * @param cookieDomains the domains the destination host must end with.
     */
    public void setCookieDomains(List<String> cookieDomains) {
        // The list is kept by reference. To match every host, pass ALL_DOMAINS itself, since a
        // copy is not recognised.
        this.cookieDomains = cookieDomains;
    }

    /**
     * Sets the cookie paths for which the cookies provided by this class
     * will be returned by the SRCookieHandler. If no paths are set, all
     * paths match.
     *
     * @param cookiePaths the path prefixes the destination path must start with.
     */
    public void setCookiePaths(List<String> cookiePaths) {
        this.cookiePaths = cookiePaths;
    }

    /**
     * Sets the exlusion paths.
     *
     * @param exclusionPaths the path prefixes for which no cookies are added.
     */
    public void setExclusionPaths(List<String> exclusionPaths)
    {
        this.exclusionPaths = exclusionPaths;
    }

}

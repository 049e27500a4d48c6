/*
 * Checks which Cookie header SRCookieHandler, installed as the JVM's default CookieHandler, builds
 * for a URL from the callbacks registered with it. Most checks ask the handler directly through
 * cookieHeader. One sends a real request to a local HttpServer to see the header that the JDK's
 * HttpURLConnection actually sends.
 */
package com.nordaren.ws.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Cookies that the JDK's HTTP requests get from the SRCookieHandler. The
 * registered callbacks are kept per JVM, so each test uses hosts or paths
 * of its own.
 */
public class SRCookieHandlerTest {

    @BeforeClass
    public static void setCookieHandler() {
        SRCookieHandler.setAsDefault();
    }

    /** The Cookie header that the default CookieHandler gives a request to the URL, or null. */
    private static String cookieHeader(String url) throws Exception {
        // The request header map is empty, so the result comes only from the callbacks. Only the
        // first Cookie value is returned, and it is expected to hold all cookies joined.
        List<String> header =
            CookieHandler.getDefault().get(URI.create(url), Collections.<String, List<String>>emptyMap()).get("Cookie");
        return (header == null) ? null : header.get(0);
    }

    private static GenericCookieRetrievalCallback genericCallback(String name, String value) {
        return new GenericCookieRetrievalCallback(Collections.singletonList(new Cookie(name, value)));
    }

    @Test
    public void genericCookiesFollowDomainsPathsAndExclusions() throws Exception {
        GenericCookieRetrievalCallback partner = genericCallback("SESSION", "abc");
        partner.setCookieDomains(Arrays.asList("partner.example"));
        partner.setCookiePaths(Arrays.asList("/app"));
        partner.setExclusionPaths(Arrays.asList("/app/admin"));
        SRCookieHandler.addCookieRetrievalCallback(partner);
        GenericCookieRetrievalCallback anyHost = genericCallback("ANY", "1");
        // ALL_DOMAINS lifts only the host check. ANY is still sent only under /everywhere, which
        // is why /app/list gets SESSION alone.
        anyHost.setCookieDomains(CookieRetrievalCallback.ALL_DOMAINS);
        anyHost.setCookiePaths(Arrays.asList("/everywhere"));
        SRCookieHandler.addCookieRetrievalCallback(anyHost);

        assertEquals("SESSION=abc", cookieHeader("http://www.partner.example/app/list"));
        assertNull(cookieHeader("http://www.notpartner.example/app/list"));
        assertNull(cookieHeader("http://www.partner.example/other"));
        assertNull(cookieHeader("http://www.partner.example/app/admin/users"));
        assertEquals("ANY=1", cookieHeader("http://any.host.test/everywhere"));
    }

    @Test
    public void ltpaCookieArrivesJoinedWithOtherCookies() throws Exception {
        SRCookieHandler.addCookieRetrievalCallback(new JavaClientLtpaCookieRetrievalCallback("j123456", "wrong"));
        // A callback whose password login fails throws nothing from add or get; it just adds no
        // cookie.
        assertNull(cookieHeader("http://service.corp.example/app"));

        SRCookieHandler.addCookieRetrievalCallback(new JavaClientLtpaCookieRetrievalCallback("j123456", "Secret123"));
        // The same user is registered twice, and the failing callback was added too, yet the
        // expected header holds a single LtpaToken2.
        SRCookieHandler.addCookieRetrievalCallback(new JavaClientLtpaCookieRetrievalCallback("j123456", "Secret123"));
        GenericCookieRetrievalCallback language = genericCallback("LANG", "en");
        language.setCookieDomains(Arrays.asList("corp.example"));
        SRCookieHandler.addCookieRetrievalCallback(language);

        String[] received = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress. The
        // one-element array lets the handler thread hand the header back to the test.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://service.corp.example:" + server.getAddress().getPort() + "/app");
            // The JDK's HttpURLConnection asks CookieHandler.getDefault for cookies before
            // sending, so this call is what reaches the callbacks.
            assertEquals(204, ((HttpURLConnection)url.openConnection()).getResponseCode());
        } finally {
            server.stop(0);
        }
        String token = Base64.getEncoder().encodeToString("j123456".getBytes());
        // The expected header has the LTPA token, Base64 of the user ID, first and then LANG,
        // joined by ';' with no space.
        assertEquals("LtpaToken2=" + token + ";LANG=en", received[0]);
        // LANG has no path list and reaches any path of corp.example, but the LTPA cookie is
        // expected to be withheld from /IBMJMXConnectorREST.
        assertEquals("LANG=en", cookieHeader("http://service.corp.example/IBMJMXConnectorREST/mbeans"));
        assertNull(cookieHeader("http://service.other.example/app"));
    }

    @Test
    public void ltpaCallbackUsesSsoAndKeepsItsDomainsAndPaths() {
        JavaClientLtpaCookieRetrievalCallback sso = new JavaClientLtpaCookieRetrievalCallback();
        List<Cookie> cookies = sso.getCookies(URI.create("https://apps.example/portal"));
        // The no-argument callback signs on as the operating system user, so its cookie value is
        // expected to be Base64 of user.name.
        assertEquals(Base64.getEncoder().encodeToString(System.getProperty("user.name").getBytes()),
                     cookies.get(0).getValue());
        try {
            sso.setCookieDomains(CookieRetrievalCallback.ALL_DOMAINS);
            fail("LTPA cookie domains overridden");
        } catch (SecurityException expected) {
            // the LTPA cookie stays within the corp domains
        }
        try {
            sso.setCookiePaths(Arrays.asList("/"));
            fail("LTPA cookie paths overridden");
        } catch (SecurityException expected) {
            // and on their paths
        }
    }
}

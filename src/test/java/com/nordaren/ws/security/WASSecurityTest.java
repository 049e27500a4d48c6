/*
 * Checks WASSecurity's login, its identity getters, and the LTPA cookie and BASIC credentials it
 * puts on HttpGet, URLConnection and Dispatch calls. A login fills the thread's run-as subject,
 * the getters read from it and give null when it is empty, and endSession empties it after each
 * test. connectionTo, dispatchTo and header are package-level so that KerberosTest can build and
 * inspect the same kinds of call.
 */
package com.nordaren.ws.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;

import com.ibm.websphere.security.auth.WSSubject;

/**
 * Login, identity, LTPA cookie and BASIC jobs of WASSecurity, against the
 * WebSphere stand-ins and the user registry in stubs/.
 */
public class WASSecurityTest {

    static final String SERVICE_URL = "http://service.corp.example/ws";

    /** A URLConnection whose request headers can be read back, Authorization included. */
    static URLConnection connectionTo(String url) throws Exception {
        // The JDK's HttpURLConnection withholds Authorization from getRequestProperty, but a bare
        // URLConnection keeps it readable. The empty connect means nothing is ever sent.
        return new URLConnection(new URL(url)) {
            @Override
            public void connect() { }
        };
    }

    /** A JAX-WS Dispatch, the BindingProvider of a web service client, for the given endpoint. */
    static Dispatch<Source> dispatchTo(String endpointAddress) {
        QName port = new QName("urn:test", "port");
        Service service = Service.create(new QName("urn:test", "service"));
        // The endpoint address may be null, which KerberosTest uses for a call with no address. No
        // WSDL is needed, and nothing is sent.
        service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, endpointAddress);
        return service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
    }

    @SuppressWarnings("unchecked")
    static String header(BindingProvider bindingProvider, String name) {
        Map<String, List<String>> headers =
            (Map<String, List<String>>)bindingProvider.getRequestContext().get(MessageContext.HTTP_REQUEST_HEADERS);
        // This throws NullPointerException if the request context has no header map or the map
        // lacks the name, so callers only ask for headers they expect to be present.
        return headers.get(name).get(0);
    }

    @After
    public void endSession() {
        WSSubject.setRunAsSubject(null);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void basicLoginGivesIdentityInBothNameForms() {
        WASSecurity.basicLogin("j123456", "Secret123");
        // Worked case: j123456 has the name CN=j123456,o=corp and k654321 the realm form
        // corpRealm/k654321. In both cases the domainless name is the bare ID.
        assertEquals("CN=j123456,o=corp", WASSecurity.getSecurityName());
        assertEquals("j123456", WASSecurity.getDomainlessSecurityName());
        assertEquals(Arrays.asList("group:corpRealm/CN=admins,o=corp", "group:corpRealm/CN=users,o=corp"),
                     WASSecurity.getUserGroups());
        assertEquals(WASSecurity.getUserGroups(), WASSecurity.getRoles());
        // Domainless groups drop the group:corpRealm/ prefix, the CN= and the ,o=corp suffix, so
        // group:corpRealm/CN=admins,o=corp becomes admins. The deprecated getRoles gives the same
        // list as getUserGroups.
        assertEquals(Arrays.asList("admins", "users"), WASSecurity.getDomainlessUserGroups());

        // A second login on the same thread replaces the first without any logout.
        WASSecurity.basicLogin("k654321", "Passw0rd");
        assertEquals("corpRealm/k654321", WASSecurity.getSecurityName());
        assertEquals("k654321", WASSecurity.getDomainlessSecurityName());
        assertEquals(Collections.singletonList("users"), WASSecurity.getDomainlessUserGroups());
    }

    @Test
    public void ltpaLoginWithTheSessionTokenGivesTheSameUser() {
        WASSecurity.basicLogin("k654321", "Passw0rd");
        String token = WASSecurity.getSecurityToken();
        assertEquals("LtpaToken2", WASSecurity.getLTPACookie().getName());
        // Clearing the run-as subject ends the session, so the token is null until ltpaLogin
        // brings the same user back from the saved token.
        WSSubject.setRunAsSubject(null);
        assertNull(WASSecurity.getSecurityToken());

        WASSecurity.ltpaLogin(token);
        assertEquals("corpRealm/k654321", WASSecurity.getSecurityName());
    }

    @Test
    public void loginFailuresThrowSecurityException() {
        try {
            WASSecurity.basicLogin("j123456", "wrong");
            fail("wrong password accepted");
        } catch (SecurityException expected) {
            // A failed login leaves no subject behind, so no identity can be read.
            assertNull(WASSecurity.getSecurityName());
        }
        try {
            WASSecurity.ltpaLogin(Base64.getEncoder().encodeToString("nobody".getBytes()));
            fail("token of no registered user accepted");
        } catch (SecurityException expected) {
            assertNull(WASSecurity.getSecurityName());
        }
    }

    @Test
    public void noSessionGivesNoIdentityAndNoCookieToForward() throws Exception {
        assertNull(WASSecurity.getSecurityName());
        assertNull(WASSecurity.getDomainlessSecurityName());
        assertNull(WASSecurity.getUserGroups());
        // Without a session the identity getters return null, whereas forwarding a cookie throws
        // SecurityException.
        assertNull(WASSecurity.getDomainlessUserGroups());
        try {
            WASSecurity.preauthenticateWithLTPACookie(new HttpGet(SERVICE_URL));
            fail("no session, but a cookie was forwarded");
        } catch (SecurityException expected) {
            // no LTPA cookie without a login
        }
    }

    @Test
    public void ltpaCookieIsForwardedOnEachKindOfCall() throws Exception {
        WASSecurity.basicLogin("j123456", "Secret123");
        // The expected Cookie value is the session token itself, under the LtpaToken2 name.
        String cookie = "LtpaToken2=" + WASSecurity.getSecurityToken();

        // A real HttpURLConnection works here, since only Authorization, not Cookie, is withheld
        // from getRequestProperty.
        URLConnection urlConnection = new URL(SERVICE_URL).openConnection();
        WASSecurity.preauthenticateWithLTPACookie(urlConnection);
        assertEquals(cookie, urlConnection.getRequestProperty("Cookie"));

        HttpGet httpGet = new HttpGet(SERVICE_URL);
        WASSecurity.preauthenticateWithLTPACookie(httpGet);
        assertEquals(cookie, httpGet.getFirstHeader("Cookie").getValue());

        Dispatch<Source> dispatch = dispatchTo(SERVICE_URL);
        // The existing headers sit in an immutable singletonMap, and putting into it would throw
        // UnsupportedOperationException. Finding both Cookie and Accept afterwards shows the
        // headers are carried into another map.
        dispatch.getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS,
                                         Collections.singletonMap("Accept", Collections.singletonList("text/xml")));
        WASSecurity.preauthenticateWithLTPACookie(dispatch);
        assertEquals(cookie, header(dispatch, "Cookie"));
        assertEquals("text/xml", header(dispatch, "Accept"));
    }

    @Test
    public void basicCredentialsGoOnEachKindOfCall() throws Exception {
        // Worked value: "Basic " plus Base64 of "j123456:Secret123", that is, the user ID and
        // password joined by a colon.
        String basic = "Basic " + Base64.getEncoder().encodeToString("j123456:Secret123".getBytes());

        URLConnection urlConnection = connectionTo(SERVICE_URL);
        WASSecurity.preauthenticateBASIC(urlConnection, "j123456", "Secret123");
        assertEquals(basic, urlConnection.getRequestProperty("Authorization"));

        HttpGet httpGet = new HttpGet(SERVICE_URL);
        WASSecurity.preauthenticateBASIC(httpGet, "j123456", "Secret123");
        assertEquals(basic, httpGet.getFirstHeader("Authorization").getValue());

        Dispatch<Source> dispatch = dispatchTo(SERVICE_URL);
        WASSecurity.preauthenticateBASIC(dispatch, "j123456", "Secret123");
        // On a Dispatch no Authorization header is checked. The credentials go into the JAX-WS
        // USERNAME and PASSWORD request context properties instead.
        assertEquals("j123456", dispatch.getRequestContext().get(BindingProvider.USERNAME_PROPERTY));
        assertEquals("Secret123", dispatch.getRequestContext().get(BindingProvider.PASSWORD_PROPERTY));
    }

    @Test
    public void basicCredentialsNeedUserIdAndPassword() {
        try {
            WASSecurity.preauthenticateBASIC(new HttpGet(SERVICE_URL), "j123456", "");
            fail("empty password accepted");
        } catch (SecurityException expected) {
            // user ID and password are both needed
        }
        try {
            WASSecurity.preauthenticateBASIC(dispatchTo(SERVICE_URL), null, "Secret123");
            fail("missing user ID accepted");
        } catch (SecurityException expected) {
            // user ID and password are both needed
        }
    }
}

package com.nordaren.ws.security;

import static com.nordaren.ws.security.KerberosTest.negotiated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import stubs.CentralDirectory;
import stubs.SecurityTokenService;

/**
 * The environment system properties choose which STS the CD names. The chosen
 * environment is kept per JVM, so this class runs in a JVM of its own.
 */
public class KerberosDevelopmentTest {

    /**
     * The long-name environment property must reject "dev"; the security-domain property alone
     * must then pick the /sts/dev/ stem of the STS.
     */
    @Test
    public void environmentPropertyPicksTheStsStem() throws Exception {
        CentralDirectory.start();
        WASSecurity.basicLogin("j123456", "Secret123");

        // The WAS property takes the long names, so "dev" is illegal there:
        System.setProperty("com.nordaren.environment.name", "dev");
        try {
            WASSecurity.getSpnegoToken("HTTP/service.corp.example");
            fail("illegal environment value accepted");
        } catch (SecurityException expected) {
            // Cleared here so the next step, whose /sts/dev/ path is checked, runs with only the
            // security-domain property set.
            System.clearProperty("com.nordaren.environment.name");
        }

        System.setProperty("com.nordaren.env.security.domain", "dev");
        assertEquals("j123456:HTTP/service.corp.example@CORP.EXAMPLE",
                     negotiated(WASSecurity.getSpnegoToken("HTTP/service.corp.example")));
        // The STS path is the stem followed by the SPN with the realm appended.
        assertEquals("/sts/dev/HTTP/service.corp.example@CORP.EXAMPLE", SecurityTokenService.lastRequestPath());
    }
}

package stubs;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

/**
 * Stand-in for the central directory (CD): an in-memory LDAP server on
 * 127.0.0.1:3890 holding the entries of cd.ldif beside this class, which
 * accepts the read-only bind of CDHelper. Starting it also starts the STS
 * stand-in at the endpoints that the directory names.
 */
public final class CentralDirectory {

    private static final Logger logger = Logger.getLogger(CentralDirectory.class.getName());

    private static final String BASE_DN = "dc=corp,dc=example";
    private static final String READONLY_BIND_DN = "cn=readonly-user,ou=AdminGroups,l=CDMaint,dc=corp,dc=example";
    private static final String READONLY_PASSWORD = "CHANGE_ME";
    private static final int PORT = 3890;
    private static final String STS_ENDPOINT_FILTER = "(pname=com.nordaren.env.security.sts.endpoint)";

    private static InMemoryDirectoryServer server = null;

    private CentralDirectory() { }

    /**
     * Starts the CD and the STS stand-ins, once per JVM.
     *
     * @throws Exception if a server cannot be started.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.addAdditionalBindCredentials(READONLY_BIND_DN, READONLY_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("CD", InetAddress.getByName("127.0.0.1"),
                                                                          PORT, null));
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        try (InputStream in = CentralDirectory.class.getResourceAsStream("cd.ldif")) {
            server.importFromLDIF(true, new LDIFReader(in));
        }
        server.startListening();
        logger.info("CD stand-in listening on 127.0.0.1:" + PORT);

        List<URL> stems = new ArrayList<URL>();
        for (SearchResultEntry entry : server.search(BASE_DN, SearchScope.SUB, STS_ENDPOINT_FILTER, "pvalue")
                                             .getSearchEntries()) {
            stems.add(new URL(entry.getAttributeValue("pvalue")));
        }
        SecurityTokenService.start(stems);
    }
}

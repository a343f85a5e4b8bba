/*
 * Tests LdapIDTool by starting a fresh in-memory LDAP directory on a free loopback port before
 * each test, writing a YAML settings file that points at it, and checking what the tool prints.
 * Most tests call main in the same JVM and capture System.out, then keep only the "Found: " lines,
 * one per DN. The debug and console tests start a separate JVM so that the exit code, stderr and
 * an exception escaping main can be observed.
 */
package com.talromex.productsupport.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Runs LdapIDTool against UnboundID's in-memory directory server, loaded from stubs/users.ldif.
 */
class LdapIDToolTest {

    /**
     * Search base written into every settings file; expected DNs are built by appending it to a
     * uid RDN.
     */
    private static final String PEOPLE = "ou=people,dc=example,dc=com";

    @TempDir
    Path tmp;

    private InMemoryDirectoryServer server;

    @BeforeEach
    void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener pick any free port, so tests must read the real one back
        // through getListenPort.
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // The true flag clears the directory before loading, so each test starts from the same
        // entries even though a new server is built anyway.
        server.importFromLDIF(true, new File("stubs/users.ldif"));
        server.startListening();
    }

    @AfterEach
    void stopServer() {
        server.shutDown(true);
    }

    /**
     * Each call overwrites the same uaa.yml in the temp directory, so the most recent call decides
     * what the next run reads. Password and filter are written inside double quotes, so an empty
     * value is still a present, empty string.
     */
    private String config(int port, String password, String filter) throws Exception {
        Path file = tmp.resolve("uaa.yml");
        Files.writeString(file, "ldap:\n  base:\n    url: ldap://localhost:" + port + "\n"
                + "    userDn: cn=admin,dc=example,dc=com\n    password: \"" + password + "\"\n"
                + "    searchBase: " + PEOPLE + "\n    searchFilter: \"" + filter + "\"\n"
                + "  groups:\n    searchBase: ou=groups,dc=example,dc=com\n    groupSearchFilter: member={0}\n");
        return file.toString();
    }

    private String config(String password, String filter) throws Exception {
        return config(server.getListenPort(), password, filter);
    }

    /**
     * Only stdout is captured; stderr still goes to the console.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            LdapIDTool.main(args);
        } finally {
            // Restoring in finally keeps System.out from staying redirected when main throws.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static List<String> found(String output) {
        return output.lines().filter(l -> l.startsWith("Found: ")).collect(Collectors.toList());
    }

    @Test
    void printsTheDnOfTheUserAskedFor() throws Exception {
        String output = run("alice", config("secret", "uid={0}"));
        assertTrue(output.contains("Host is reachable"), output);
        assertTrue(output.contains("successfully connected to ldap://localhost:" + server.getListenPort()), output);
        assertEquals(List.of("Found: uid=alice," + PEOPLE), found(output));
    }

    @Test
    void fetchesEveryPageOfResults() throws Exception {
        // 1100 new entries plus the two existing uid matches in the LDIF give the 1102 expected
        // lines.
        for (int i = 0; i < 1100; i++) {
            server.add("dn: uid=user" + i + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: user" + i,
                    "cn: User " + i, "sn: " + i);
        }
        List<String> lines = found(run("alice", config("secret", "uid=*")));
        assertEquals(1102, lines.size());
        // Equal sizes of the list and the set show that no DN was printed twice.
        assertEquals(1102, new HashSet<>(lines).size());
        assertTrue(lines.contains("Found: uid=user1099," + PEOPLE));
    }

    @Test
    void emptyFilterSearchesOnlyTheBaseObject() throws Exception {
        // An empty filter should return just the search base entry itself, not any user below it.
        assertEquals(List.of("Found: " + PEOPLE), found(run("alice", config("secret", ""))));
    }

    @Test
    void printsErrorsInsteadOfThrowing() throws Exception {
        String output = run("alice", config("wrong", "uid={0}"));
        assertTrue(output.contains("class javax.naming.AuthenticationException: "), output);
        assertTrue(found(output).isEmpty(), output);

        int closedPort;
        // The socket is bound to get a free port and then closed by try-with-resources, so nothing
        // listens there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        output = run("alice", config(closedPort, "secret", "uid={0}"));
        // The refusal should print as the naming exception followed on the next line by its
        // ConnectException cause.
        assertTrue(Pattern.compile("class javax.naming.CommunicationException: .*\\Rclass java.net.ConnectException: ")
                .matcher(output).find(), output);
    }

    private static Process child(String debug, String... args) throws Exception {
        // Uses the same Java runtime and classpath as the test, so the child sees the same
        // LdapIDTool build.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(List.of(java, "-Ddebug=" + debug,
                "-cp", System.getProperty("java.class.path"), LdapIDTool.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets the test read the uncaught exception trace in the same
        // stream.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void debugModeShowsSettingsAndThrows() throws Exception {
        Process process = child("true", "alice", config("wrong", "uid={0}"));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // In debug mode the wrong password is expected to end the process with a non-zero exit
        // code instead of being printed and swallowed.
        assertNotEquals(0, process.waitFor(), output);
        assertTrue(output.contains("Debug enabled - passwords will be visible!"), output);
        assertTrue(output.contains("searchBaseUser=" + PEOPLE), output);
        assertTrue(output.contains("searchFilterUser=uid=alice"), output);
        assertTrue(output.contains("Exception in thread \"main\" javax.naming.AuthenticationException"), output);
    }

    @Test
    void emptyPasswordWithoutConsoleStops() throws Exception {
        Process process = child("false", "alice", config("", "uid={0}"));
        // Closing stdin gives the child end-of-input, so it cannot wait for typed input. Its
        // streams are pipes, not a terminal.
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 shows the tool stops quietly without running a search.
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("Failed to get Console instance"), output);
        assertTrue(found(output).isEmpty(), output);
    }
}

/*
 * Reads LDAP connection settings from a YAML config file and checks whether the LDAP host answers
 * a reachability probe. It then binds with the configured or prompted credentials and prints the
 * DN of every entry that matches the user search filter for a given username. execute drives the
 * flow: it parses the config, substitutes {0} in the bind DN and filter, and builds a JNDI
 * environment with createEnvironmentFromProperties. It then connects with connectToServer and lets
 * executeQuery page through the results, using parseControls to pull the server's paging cookie.
 * The static DEBUG_MODE flag prints extra values and makes the error helpers rethrow.
 */
package com.talromex.productsupport.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.text.StrSubstitutor;

public class LdapIDTool {

    /**
     * Read once at class load from -Ddebug; when true, close and showErrorMessage rethrow
     * exceptions instead of swallowing them, and TLS tracing is requested.
     */
    private static final boolean DEBUG_MODE = Boolean.parseBoolean(System.getProperty("debug", "false"));
    /**
     * Page size sent in every PagedResultsControl request; the server returns at most this many
     * entries per page before handing back a cookie.
     */
    private static int pageSize = 1000;

    public static void main(String[] args) throws NamingException, IOException {
        execute(args);
    }

    /**
     * The first argument is the username and an optional second is the config path; with no
     * arguments it returns silently, and with three or more the default path is kept because the
     * override needs exactly two.
     */
    public static void execute(String[] args) throws NamingException, IOException {

        String pathname = "/usr/local/uaa-config/uaa.yml";

        if (args.length < 1) {
            return;
        }

        if (DEBUG_MODE) {
            System.out.println("Debug enabled - passwords will be visible!");
        }

        String username = args[0];
        if (args.length == 2) {
            // Override the default config path
            pathname = args[1];
        }

        System.out.println("Using " + pathname);
        ObjectMapper om = new ObjectMapper(new YAMLFactory());
        // Create a Map of the YAML content
        HashMap<String, Object> jsonMap = (HashMap<String, Object>) om.readValue(new File(pathname), Map.class);

        // The YAML must have an ldap section holding base and groups maps; a missing section
        // yields null and the next get throws NullPointerException.
        HashMap<String, Object> ldap = (HashMap<String, Object>) jsonMap.get("ldap");
        HashMap<String, Object> base = (HashMap<String, Object>) ldap.get("base");
        HashMap<String, Object> groups = (HashMap<String, Object>) ldap.get("groups");

        String uri = (String) base.get("url");
        String bindUsername = (String) base.get("userDn");
        String bindPassword = (String) base.get("password");
        String searchBaseUser = (String) base.get("searchBase");
        String searchFilterUser = (String) base.get("searchFilter");
        String searchBaseGroup = (String) groups.get("searchBase");
        String searchFilterGroup = (String) groups.get("groupSearchFilter");

        // Ping Host to see if it is reachable
        URL url = new URL(uri.replaceFirst("^ldap", "http"));
        String hostname = url.getHost();
        InetAddress inet = InetAddress.getByName(hostname);
        System.out.println("Sending Ping Request to " + inet);
        // isReachable waits up to 5000 ms; the result is only printed, and execution continues
        // whether or not the host answered.
        System.out.println(inet.isReachable(5000) ? "Host is reachable" : "Host is NOT reachable");

        // An empty configured password triggers an interactive prompt; a missing password entry
        // would be null and throw NullPointerException here.
        if (bindPassword.contentEquals("")) {
            // Password is empty, prompt for it
            Console console = System.console();
            if (console == null) {
                System.out.println("Failed to get Console instance");
                // Without an attached terminal there is no Console, so the process exits with
                // status 0 before any LDAP work.
                System.exit(0);
            }

            char[] passwordArray = console.readPassword("Password: ");
            bindPassword = new String(passwordArray);
            // Overwriting the char array shortens how long the typed password sits in memory
            // outside the String copy.
            Arrays.fill(passwordArray, ' ');
        }

        if (DEBUG_MODE) {
            System.out.println(searchBaseUser);
            System.out.println(searchFilterUser);
            System.out.println(searchBaseGroup);
            System.out.println(searchFilterGroup);
        }

        // Replace the {0} placeholder with the given username
        Map<String, String> replacementStrings = Map.of("0", username);
        // With "{" and "}" as delimiters, {0} in the bind DN and user filter becomes the username;
        // for example the filter uid={0} with user alice becomes uid=alice, while other
        // placeholders are left untouched.
        StrSubstitutor sub = new StrSubstitutor(replacementStrings, "{", "}");

        bindUsername = sub.replace(bindUsername);
        searchFilterUser = sub.replace(searchFilterUser);

        // The base environment is built first so the URL and credentials from the YAML are layered
        // on top of it.
        Hashtable<String, String> env = createEnvironmentFromProperties();
        env.put(Context.PROVIDER_URL, uri);
        env.put(Context.SECURITY_PRINCIPAL, bindUsername);
        env.put(Context.SECURITY_CREDENTIALS, bindPassword);

        if (DEBUG_MODE) {
            // avoid logging password directly
            System.out.println("searchBaseUser=" + searchBaseUser);
            System.out.println("searchFilterUser=" + searchFilterUser);
        }

        InitialLdapContext context = null;
        try {
            // Any NamingException from connecting or searching is reported by showErrorMessage,
            // and the finally block still runs close, which tolerates the null left by a failed
            // connect.
            context = connectToServer(env);
            executeQuery(context, searchFilterUser, searchBaseUser, username);
        } catch (NamingException ex) {
            showErrorMessage(ex);
        } finally {
            close(context);
        }
    }

    /**
     * Close failures are printed and swallowed unless DEBUG_MODE is on, in which case they
     * propagate out of execute.
     */
    private static void close(DirContext context) throws NamingException {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException ex) {
                System.out.println(ex.getMessage());
                if (DEBUG_MODE) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Prints the exception and its root cause, which often carries the underlying network or TLS
     * error; in debug mode it rethrows so the stack trace surfaces.
     */
    private static void showErrorMessage(NamingException ex)
            throws NamingException {

        System.out.println(ex.getClass() + ": " + ex.getMessage());

        // get the original cause, if there is one
        Throwable cause = ex.getRootCause();
        if (cause != null) {
            System.out.println(cause.getClass() + ": " + cause.getMessage());
        }

        if (DEBUG_MODE) {
            throw ex;
        }
    }

    private static InitialLdapContext connectToServer(Hashtable<String, String> env)
            throws NamingException {
        String uri = env.get(Context.PROVIDER_URL);

        // avoid printing password to console log
        // print each property indivually
        for (String key : env.keySet()) {
            String value = env.get(key);

            // print the value unless the key is Context.SECURITY_CREDENTIALS
            if (key.equals(Context.SECURITY_CREDENTIALS)) {
                System.out.println(key + "=<redacted>");
            } else {
                System.out.println(key + "=" + value);
            }
        }

        System.out.println("connecting to " + uri + "...");
        // Constructing the context opens the connection and performs the bind, so bad credentials
        // or an unreachable server fail here.
        InitialLdapContext context = new InitialLdapContext(env, null);
        System.out.println("successfully connected to " + uri);

        return context;
    }

    /**
     * Executes a search request and loops through all items returned.
     * <p>
     * This will request additional pages from the server to fetch additional
     * items if the full search result cannot be returned in a single page.
     * </p>
     */
    private static void executeQuery(InitialLdapContext context, String filter, String baseDN, String username)
            throws NamingException, IOException {
        // Get the number milliseconds since 1970 so we can compute elapsed time.
        long start = System.currentTimeMillis();

        // option controls and flags
        SearchControls ctls = new SearchControls();

        // An empty filter switches to an object-scope search of the base DN alone with a match-all
        // filter, so at most that one entry is printed.
        if (filter.length() > 0) {
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            if (DEBUG_MODE) {
                System.out.println("filter = " + filter);
            }
        } else {
            // search only the base object
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            filter = "objectClass=*";
        }

        byte[] cookie = null;
        // The first request carries no cookie; marking the control critical asks the server to
        // reject the search rather than ignore paging.
        Control[] pageCntl = new Control[] { new PagedResultsControl(pageSize, Control.CRITICAL) };
        context.setRequestControls(pageCntl);

        try {
            // Create a name parser for the root context.
            NameParser parser = context.getNameParser("");

            // Converting the string path into a compount name.
            Name compound = parser.parse(baseDN);

            // Each iteration fetches one page, and the loop stops when the cookie is empty;
            // parseControls also returns an empty array when no paged response arrives, so an
            // unpaged server ends the loop after one pass.
            do {
                // Search for the objects.
                NamingEnumeration<?> answer = context.search(compound, filter, ctls);

                try {
                    while (answer.hasMore()) {
                        SearchResult result = (SearchResult) answer.next();

                        // Results are normally named relative to the search base, so the base is
                        // appended to form the full DN; an empty name means the match is the base
                        // entry itself, as in the object-scope case.
                        String dn = "";
                        String name = result.getName();
                        if (name.length() > 0) {
                            // append the baseDN if the result is relative to it
                            if (result.isRelative()) {
                                dn = name + "," + baseDN;
                            } else {
                                dn = name;
                            }
                        } else {
                            dn = baseDN;
                        }

                        System.out.println("Found: " + dn);
                    } // while (answer.hasMore())
                } // try
                catch (PartialResultException ex) {
                }

                // Examine the paged results control response
                cookie = parseControls(context.getResponseControls());
                // The next request carries the cookie from the last response so the server resumes
                // where it stopped; the request is set even after the final page.
                context.setRequestControls(
                        new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });

            } while (cookie != null && cookie.length != 0);
        } // try
        catch (SizeLimitExceededException ex) {
            // Size or time limits end the whole paging loop, but entries already printed remain
            // and the elapsed time is still reported.
            System.out.println("Exception caught: Size limit reached for query");
        } catch (TimeLimitExceededException ex) {
            System.out.println("Exception caught: Time limit reached for query");
        }

        // Get the number milliseconds since 1970 so we can compute elapsed time.
        long end = System.currentTimeMillis();
        System.out.println("Took: " + (end - start) + "ms");
    }

    /*
     * Examine the set of controls returned from the server
     */
    static byte[] parseControls(Control[] controls) {
        byte[] cookie = null;
        // All controls are scanned, so if several paged responses appear the last cookie wins;
        // null controls or no paged response yield an empty array rather than null.
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl pagedResponse = (PagedResultsResponseControl) controls[i];
                    cookie = pagedResponse.getCookie();
                }
            }
        }
        return (cookie == null) ? new byte[0] : cookie;
    }

    private static Hashtable<String, String> createEnvironmentFromProperties() {
        // The factory class and authentication type can be overridden with -Dfactory and
        // -DauthType.
        String factory = System.getProperty("factory", "com.sun.jndi.ldap.LdapCtxFactory");
        String authType = System.getProperty("authType", "simple");

        if (DEBUG_MODE) {
            // Requests full JSSE TLS tracing when debug mode is on.
            System.setProperty("javax.net.debug", "all");
        }

        // Set up the environment for creating the initial context
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put(Context.SECURITY_AUTHENTICATION, authType);
        // Referrals returned by the server are chased automatically instead of surfacing as
        // exceptions.
        env.put(Context.REFERRAL, "follow");
        env.put("java.naming.ldap.version", "3");

        // Both the read and connect timeouts are 5000 ms, so a silent server fails a connect or
        // search after about five seconds.
        env.put("com.sun.jndi.ldap.read.timeout", "5000");
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");

        return env;
    }
}

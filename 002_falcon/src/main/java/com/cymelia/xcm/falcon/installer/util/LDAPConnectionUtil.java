/*
 * Checks LDAP settings collected by an installer and reads values from the directory, turning
 * every failure into a FalconInstallException that carries a message key. Each public method
 * builds its own JNDI environment from an LDAPConfig: an ldap or ldaps URL, a connect timeout, and
 * a simple bind. testLDAPConnection binds as the agent, confirms that the site admin DN,
 * coordinator DN and root DIT exist and that both DNs sit under the root DIT, and only then binds
 * as the coordinator. getUserNameValue reads one attribute of a user entry, and
 * getROOTDSEAttributes reads chosen attributes of the server's root DSE. Instances share only the
 * injected logger.
 */
package com.cymelia.xcm.falcon.installer.util;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Has no connection state: every call opens its own context, so calls can be made in any order.
 */
public class LDAPConnectionUtil {

    /**
     * Names the JDK's built-in LDAP service provider, used as the initial context factory by all
     * three connection builders.
     */
    public static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Provider property that limits how long opening the TCP connection may take; its value is a
     * millisecond count passed as a string.
     */
    public static final String LDAP_PROPERTY_KEY_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";

    /**
     * Value for Context.SECURITY_AUTHENTICATION, so each bind sends the configured DN and password
     * as a simple bind.
     */
    public static final String LDAP_AUTHENTICATION_SIMPLE = "Simple";

    @Inject
    private Logger logger;

    /**
     * Private, so instances come from the Guice injector, which also sets the logger field after
     * construction.
     */
    @Inject
    private LDAPConnectionUtil() {
    }

    /**
     * Throws on the first problem it finds, so the message key reports only the earliest failing
     * check; returning normally means the agent bind, all three lookups, both containment checks
     * and the coordinator bind succeeded.
     */
    public void testLDAPConnection(LDAPConfig ldapConfig) throws FalconInstallException {
        // create url from host name port no
        String ldapProtocol = (ldapConfig.isEnableSSLForLDAPServer()) ? "ldaps" : "ldap";
        String providerURL = ldapProtocol + "://" + ldapConfig.getLdapHost() + ":" + ldapConfig.getLdapPort();

        // connection timeout in msec: 30 sec
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(LDAP_PROPERTY_KEY_CONNECT_TIMEOUT, "30000");

        // contact ldap server
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
        env.put(Context.SECURITY_AUTHENTICATION, LDAP_AUTHENTICATION_SIMPLE);
        env.put(Context.SECURITY_PRINCIPAL, ldapConfig.getAgentDN());
        env.put(Context.SECURITY_CREDENTIALS, ldapConfig.getAgentPassword());
        env.put(Context.PROVIDER_URL, providerURL);
        if (ldapConfig.isEnableSSLForLDAPServer()) {
            // Set only when SSL is enabled, alongside the ldaps scheme already chosen for the URL.
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        try {
            // Creating the context performs the bind as the agent DN, so bad credentials surface
            // here as AuthenticationException and network trouble as CommunicationException, both
            // handled by the outer catches.
            LdapContext ldapContext = new InitialLdapContext(env, null);

            if (ldapContext != null) {
                String coordinatorDN = ldapConfig.getCoordinatorDN();
                String siteAdminDN = ldapConfig.getSiteAdminDN();
                String rootDIT = ldapConfig.getRootDIT();

                try {
                    // Lookup runs with the agent's bind, so it proves the entry both exists and is
                    // visible to the agent; NameNotFoundException gets its own key, while any
                    // other naming error counts as an invalid DN.
                    ldapContext.lookup(siteAdminDN);
                } catch (NameNotFoundException nnfe) {
                    logger.log(Level.WARNING, "Site Admin DN not found in the LDAP: " + siteAdminDN, nnfe);
                    throw new FalconInstallException("error.ldap.site.adminDN.notfound", nnfe);
                } catch (NamingException ne) {
                    logger.log(Level.WARNING, "LDAP connection failed. NamingException.", ne);
                    throw new FalconInstallException("error.ldap.site.adminDN.invalid", ne);
                }

                try {
                    // Same check for the coordinator DN, made after the site admin DN, so a
                    // missing site admin is reported first.
                    ldapContext.lookup(coordinatorDN);
                } catch (NameNotFoundException nnfe) {
                    logger.log(Level.WARNING, "Coordinator DN not found in the LDAP: " + coordinatorDN, nnfe);
                    throw new FalconInstallException("error.ldap.coordinatorDN.notfound", nnfe);
                } catch (NamingException ne) {
                    logger.log(Level.WARNING, "LDAP connection failed. NamingException.", ne);
                    throw new FalconInstallException("error.ldap.coordinatorDN.invalid", ne);
                }

                try {
                    // The root DIT must exist as an entry itself, not just be a suffix of the
                    // other two DNs.
                    ldapContext.lookup(rootDIT);
                } catch (NameNotFoundException nnfe) {
                    logger.log(Level.WARNING, "Root DIT not found: " + ldapConfig.getRootDIT(), nnfe);
                    throw new FalconInstallException("error.ldap.root.DIT.not.found", nnfe);
                } catch (NamingException ne) {
                    logger.log(Level.WARNING, "LDAP connection failed. NamingException.", ne);
                    throw new FalconInstallException("error.ldap.root.invalid", ne);
                }

                // DNs are parsed only after the lookups succeed; a parse failure raises
                // InvalidNameException, which the outer catch maps to error.ldap.dn.invalid.
                LdapName siteAdminDNLdap = new LdapName(siteAdminDN);
                LdapName rootDITLdap = new LdapName(rootDIT);
                // getRdns lists RDNs from the rightmost one, so startsWith checks that the DN ends
                // with the root DIT. Example: root "dc=corp,dc=local" and site admin
                // "cn=admin,ou=people,dc=corp,dc=local" give [dc=local, dc=corp, ...] against
                // [dc=local, dc=corp], which passes; "cn=admin,dc=other,dc=local" fails.
                if (!siteAdminDNLdap.startsWith(rootDITLdap.getRdns())) {
                    throw new FalconInstallException("error.ldap.site.adminDN.not.in.rootdit");
                }
                LdapName coordinatorDNLdap = new LdapName(coordinatorDN);
                // Same containment rule for the coordinator DN, checked after the site admin DN.
                if (!coordinatorDNLdap.startsWith(rootDITLdap.getRdns())) {
                    throw new FalconInstallException("error.ldap.coordinatorDN.not.in.rootdit");
                }

            }

        } catch (FalconInstallException fie) {
            // Rethrows unchanged so the keys raised inside the try are not rewrapped by the
            // NamingException or Exception catches below.
            throw fie;
        } catch (InvalidNameException ine) {
            logger.log(Level.WARNING, "InvalidNameException: " + ine.getMessage(), ine);
            // The unparsed remainder of the bad name is passed as the message argument.
            throw new FalconInstallException("error.ldap.dn.invalid", ine, new Object[]{ine.getRemainingName()});
        } catch (AuthenticationException ae) {
            logger.log(Level.WARNING, "Cannot authenticate Agent DN", ae);
            // Reached from the agent bind, so the key blames the agent credentials.
            throw new FalconInstallException("error.ldap.agent.credentials.invalid", ae);
        } catch (CommunicationException ce) {
            logger.log(Level.WARNING, "LDAP connection failed.", ce);
            try {
                // Rethrowing the cause lets the catch blocks below pick a key by the underlying
                // network or TLS exception type. If the cause is null, throwing it raises
                // NullPointerException, which falls to the Throwable catch.
                throw ce.getCause();
            } catch (SSLHandshakeException sslhe) { //if the Trusted keystore is not custom certificate for LDAP
                logger.log(Level.WARNING, "LDAP connection failed. SSLHandshakeException.");
                // Handshake failures point the user at the trusted keystore named in
                // InstallerConstants; caught before the broader SSLException branch because it is
                // a subclass.
                throw new FalconInstallException("error.ldap.ssl.cert", ce, new Object[]{InstallerConstants.TRUSTED_KEYSTORE});
            } catch (java.net.ConnectException cone) { // server not reachable
                logger.log(Level.WARNING, "ConnectException: Unable to connect to LDAP server");
                // ConnectException is a SocketException, so it must stay above the combined
                // SSLException and SocketException catch to keep its own key.
                throw new FalconInstallException("error.ldap.connect", ce);
            } catch (SSLException | SocketException se) { // if certificate is invalid?
                // When isCause reports InvalidAlgorithmParameterException for se, the failure is
                // reported as a certificate problem with the keystore argument rather than a
                // general SSL connect failure.
                if (FalconInstallerUtil.isCause(InvalidAlgorithmParameterException.class, se)) {
                    logger.log(Level.WARNING, "Cause: InvalidAlgorithmParameterException: Unable to connect to server with ssl");
                    throw new FalconInstallException("error.ldap.ssl.cert", ce, new Object[]{InstallerConstants.TRUSTED_KEYSTORE});
                } else {
                    logger.log(Level.WARNING, "SSLException: Unable to connect to server with ssl");
                    throw new FalconInstallException("error.ldap.ssl.connect", ce);
                }
            } catch (java.net.SocketTimeoutException ste) { // connection timed out
                logger.log(Level.WARNING, "Connection timed out while connecting to LDAP server."
                        + " Please check the following:\n" + "1.Check whether the service is running\n"
                        + "2.Check the LDAP host and port number\n" + "3.Check your firewall settings\n", ce);
                // SocketTimeoutException is not a SocketException, so this branch is reachable
                // below the combined catch; the connect timeout set above is what triggers it.
                throw new FalconInstallException("error.ldap.connection.timedout", ce);
            } catch (Throwable t) {
                // Any other cause, including a missing one, is reported as a plain connect failure
                // wrapping the original CommunicationException.
                throw new FalconInstallException("error.ldap.connect", ce);
            }
        } catch (NamingException ne) {
            // Catches the remaining naming errors; it must follow the three NamingException
            // subclasses above or they would never be reached.
            logger.log(Level.WARNING, "LDAP connection failed. NamingException.", ne);
            throw new FalconInstallException("error.ldap.connect", ne);
        } catch (Exception e) {
            logger.log(Level.WARNING, "LDAP connection failed. Unknown error.", e);
            // Last resort for non-naming exceptions, given its own unknown-error key.
            throw new FalconInstallException("error.ldap.connect.unknown.error", e);
        }
        // Runs only after every agent-side check passed, so coordinator credential errors are
        // reported last.
        testLDAPCoordinatorConnection(ldapConfig);
    }

    /**
     * Binds with the coordinator DN and password and does nothing else; a successful bind is the
     * whole test.
     */
    private void testLDAPCoordinatorConnection(LDAPConfig ldapConfig) throws FalconInstallException {
        // create url from host name port no
        String ldapProtocol = (ldapConfig.isEnableSSLForLDAPServer()) ? "ldaps" : "ldap";
        String providerURL = ldapProtocol + "://" + ldapConfig.getLdapHost() + ":" + ldapConfig.getLdapPort();

        // connection timeout in msec: 30 sec
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(LDAP_PROPERTY_KEY_CONNECT_TIMEOUT, "30000");

        // contact ldap server
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
        env.put(Context.SECURITY_AUTHENTICATION, LDAP_AUTHENTICATION_SIMPLE);
        env.put(Context.SECURITY_PRINCIPAL, ldapConfig.getCoordinatorDN());
        env.put(Context.SECURITY_CREDENTIALS, ldapConfig.getCoordinatorPassword());
        env.put(Context.PROVIDER_URL, providerURL);
        if (ldapConfig.isEnableSSLForLDAPServer()) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        try {
            // Opening the context is the bind itself; the context is not used afterwards.
            new InitialLdapContext(env, null);
        } catch (InvalidNameException ine) {
            logger.log(Level.WARNING, "InvalidNameException: " + ine.getMessage(), ine);
            throw new FalconInstallException("error.ldap.dn.invalid", ine, new Object[]{ine.getRemainingName()});
        } catch (AuthenticationException ae) {
            logger.log(Level.WARNING, "Cannot authenticate Agent DN", ae);
            // Uses the coordinator credentials key, unlike the agent key used by
            // testLDAPConnection for the same exception.
            throw new FalconInstallException("error.ldap.coordinator.credentials.invalid", ae);
        } catch (CommunicationException ce) {
            logger.log(Level.WARNING, "LDAP connection failed.", ce);
            try {
                // Same cause dispatch as in testLDAPConnection, so the two methods give the same
                // keys for network and TLS failures.
                throw ce.getCause();
            } catch (SSLHandshakeException sslhe) { //if the Trusted keystore is not custom certificate for LDAP
                logger.log(Level.WARNING, "LDAP connection failed. SSLHandshakeException.");
                throw new FalconInstallException("error.ldap.ssl.cert", ce, new Object[]{InstallerConstants.TRUSTED_KEYSTORE});
            } catch (java.net.ConnectException cone) { // server not reachable
                logger.log(Level.WARNING, "ConnectException: Unable to connect to LDAP server");
                throw new FalconInstallException("error.ldap.connect", ce);
            } catch (SSLException | SocketException se) { // if certificate is invalid?
                if (FalconInstallerUtil.isCause(InvalidAlgorithmParameterException.class, se)) {
                    logger.log(Level.WARNING, "Cause: InvalidAlgorithmParameterException: Unable to connect to server with ssl");
                    throw new FalconInstallException("error.ldap.ssl.cert", ce, new Object[]{InstallerConstants.TRUSTED_KEYSTORE});
                } else {
                    logger.log(Level.WARNING, "SSLException: Unable to connect to server with ssl");
                    throw new FalconInstallException("error.ldap.ssl.connect", ce);
                }
            } catch (java.net.SocketTimeoutException ste) { // connection timed out
                logger.log(Level.WARNING, "Connection timed out while connecting to LDAP server."
                        + " Please check the following:\n" + "1.Check whether the service is running\n"
                        + "2.Check the LDAP host and port number\n" + "3.Check your firewall settings\n", ce);
                throw new FalconInstallException("error.ldap.connection.timedout", ce);
            } catch (Throwable t) {
                throw new FalconInstallException("error.ldap.connect", ce);
            }
        } catch (NamingException ne) {
            logger.log(Level.WARNING, "LDAP connection failed. NamingException.", ne);
            throw new FalconInstallException("error.ldap.connect", ne);
        } catch (Exception e) {
            logger.log(Level.WARNING, "LDAP connection failed. Unknown error.", e);
            throw new FalconInstallException("error.ldap.connect.unknown.error", e);
        }
    }

    /**
     * Binds as the agent, looks up userDN and returns the string form of the first value of the
     * attribute named userNameProperty.
     */
    public String getUserNameValue(LDAPConfig ldapConfig, String userNameProperty,
                                   String userDN) throws FalconInstallException {
        String userNameValue = "";
        logger.log(Level.INFO, "################## getUserNameValue start: userNameProperty " + userNameProperty);
        try {
            String ldapProtocol = (ldapConfig.isEnableSSLForLDAPServer()) ? "ldaps" : "ldap";
            String providerURL = ldapProtocol + "://" + ldapConfig.getLdapHost() + ":" + ldapConfig.getLdapPort();

            // connection timeout in msec: 20 sec
            Hashtable<String, String> env = new Hashtable<String, String>();
            // Uses a 20 second connect timeout, shorter than the 30 seconds used by the connection
            // tests.
            env.put(LDAP_PROPERTY_KEY_CONNECT_TIMEOUT, "20000");

            // contact ldap server
            env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
            env.put(Context.SECURITY_AUTHENTICATION, LDAP_AUTHENTICATION_SIMPLE);
            env.put(Context.SECURITY_PRINCIPAL, ldapConfig.getAgentDN());
            env.put(Context.SECURITY_CREDENTIALS, ldapConfig.getAgentPassword());
            env.put(Context.PROVIDER_URL, providerURL);
            LdapContext ldapContext = new InitialLdapContext(env, null);

            if (ldapConfig.isEnableSSLForLDAPServer()) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            if (ldapContext != null) {
                // Lookup of an LDAP entry yields a context positioned at that entry, which is why
                // the cast to LdapContext is made.
                LdapContext resultLdapContext = (LdapContext) ldapContext.lookup(userDN);
                // The empty name means the attributes of the entry at userDN itself.
                Attributes attributes = resultLdapContext.getAttributes("");
                // Returns null when the entry has no such attribute; the following get then throws
                // NullPointerException, which the catch turns into error.ldap.username.not.found.
                Attribute userNameValueAttribute = attributes.get(userNameProperty);
                logger.log(Level.INFO, "################## getUserNameValue Lookup returns userNamePropertyValue --> " + userNameValueAttribute.get());
                // Attribute.get() returns only the first value, so any further values of a
                // multi-valued attribute are ignored.
                userNameValue = userNameValueAttribute.get().toString();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting getUserNameValue ", e);
            // Every failure, from bind to a missing attribute, gets this one key with the property
            // name as argument.
            throw new FalconInstallException("error.ldap.username.not.found", e, new Object[]{userNameProperty});
        }
        logger.log(Level.INFO, "################## getUserNameValue Returning userNamePropertyValue --> " + userNameValue);
        return userNameValue;
    }

    /**
     * Reads the requested attributes of the server's root DSE while bound as the agent.
     */
    public Attributes getROOTDSEAttributes(LDAPConfig ldapConfig, String[] attributes) throws FalconInstallException {
        try {
            String ldapProtocol = (ldapConfig.isEnableSSLForLDAPServer()) ? "ldaps" : "ldap";
            String providerURL = ldapProtocol + "://" + ldapConfig.getLdapHost() + ":" + ldapConfig.getLdapPort();

            // connection timeout in msec: 20 sec
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(LDAP_PROPERTY_KEY_CONNECT_TIMEOUT, "20000");

            // contact ldap server
            env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
            env.put(Context.SECURITY_AUTHENTICATION, LDAP_AUTHENTICATION_SIMPLE);
            env.put(Context.SECURITY_PRINCIPAL, ldapConfig.getAgentDN());
            env.put(Context.SECURITY_CREDENTIALS, ldapConfig.getAgentPassword());
            env.put(Context.PROVIDER_URL, providerURL);
            if (ldapConfig.isEnableSSLForLDAPServer()) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            DirContext ctx = new InitialDirContext(env);
            // An empty base with object scope and an objectclass=* filter selects exactly the root
            // DSE entry.
            String searchBase = "";
            String searchFilter = "(objectclass=*)";
            SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
            // Limits the returned attributes to the names passed by the caller.
            searchCtls.setReturningAttributes(attributes);
            NamingEnumeration<SearchResult> searchResults = ctx.search(searchBase, searchFilter, searchCtls);

            // An object-scope search returns at most one result, so only the first is read.
            if (searchResults.hasMore()) {
                SearchResult searchResult = (SearchResult) searchResults.next();
                logger.log(Level.INFO, "################## Root DSE Attributes: " + searchResult.getAttributes());
                return searchResult.getAttributes();
            } else {
                // Thrown inside the try, so the catch below wraps it again under the same key.
                throw new FalconInstallException("error.ldap.rootdse.attributes.find");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting attributes of RootDSE: ", e);
            // Any bind, search or empty-result failure ends up under
            // error.ldap.rootdse.attributes.find.
            throw new FalconInstallException("error.ldap.rootdse.attributes.find", e);
        }
    }
}

/*
 * Each bean and the ResourceManager come from one Guice injector built on InstallerModule, and a
 * test sets fields and compares a result's getMessagesText() with the text that messages() builds
 * from keys through the same ResourceManager. validate() is expected to give one message,
 * validateAll() several joined by newlines, so the order of keys in each expected list is the
 * order in which the bean checks its fields. goodLDAPConfig supplies LDAP settings whose field
 * checks all pass, and tests then break fields one by one from that base.
 */
package com.cymelia.xcm.falcon.installer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.falcon.installer.config.LDAPConfig.WebServerType;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig.WebServerVersion;
import com.cymelia.xcm.falcon.installer.ui.InstallerModule;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Field rules of the settings beans: the GUI reports the first error, the silent installer every
 * one. Only good settings go on to a server: a closed loopback port, or PostgreSQL at 127.0.0.1:5432.
 */
public class ConfigValidationTest {

	/**
	 * One folder for the whole class; newFolder() with no name gives a new folder on each call, so
	 * the folders made by every goodLDAPConfig call don't collide and stay until the class ends.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built once when the class loads, so every test and the expected texts share it.
	 */
	private static final Injector injector = Guice.createInjector(new InstallerModule());

	private static final ResourceManager rm = injector.getInstance(ResourceManager.class);

	@Test
	public void ldapReportsTheFirstMissingFieldOnThePageAndEveryOneInTheAnswerFile() {
		// Nothing is set yet, so validate() stops at the first field it checks, the LDAP host.
		LDAPConfig ldap = injector.getInstance(LDAPConfig.class);
		assertEquals(messages("ldap.host.required"), ldap.validate().getMessagesText());
		// Only the web server port is given, so no message for it appears among the ten that
		// validateAll() lists.
		ldap.setWebServerPort("80");
		assertEquals(messages("silent.ldap.host.required", "silent.ldap.port.required", "silent.ldap.root.dit.required",
				"silent.ldap.agent.dn.required", "silent.ldap.agent.password.required", "silent.ldap.coordinator.dn.required",
				"silent.ldap.coordinator.password.required", "silent.ldap.site.admin.dn.required",
				"silent.ldap.web.server.host.required", "silent.ldap.web.server.home.required"), ldap.validateAll().getMessagesText());
	}

	@Test
	public void ldapRefusesBadValuesBeforeConnecting() throws Exception {
		// Each step breaks one more field while the earlier ones stay broken, and validate() still
		// reports one message, so the checking order is port, site admin DN, web server host, web
		// server home.
		LDAPConfig ldap = goodLDAPConfig();
		// An empty new folder lacks the bin and conf entries that goodLDAPConfig creates, and is
		// refused as the home.
		ldap.setWebServerHome(tmp.newFolder().getPath());
		assertEquals(messages("ldap.web.server.home.invalid"), ldap.validate().getMessagesText());
		// The host is checked before the home, so its message now replaces the home's although the
		// home is still bad.
		ldap.setWebServerHost("localhost");
		assertEquals(messages("ldap.web.server.host.invalid"), ldap.validate().getMessagesText());
		// A bare name without the cn=...,dc=... form used in goodLDAPConfig is refused.
		ldap.setSiteAdminDN("admin");
		assertEquals(messages("ldap.site.admin.dn.invalid"), ldap.validate().getMessagesText());
		// 70000 is above the 65535 TCP limit; validateAll() then lists all four broken fields,
		// each with its silent. key.
		ldap.setLdapPort("70000");
		assertEquals(messages("silent.ldap.port.invalid", "silent.ldap.site.admin.dn.invalid",
				"silent.ldap.web.server.host.invalid", "silent.ldap.web.server.home.invalid"), ldap.validateAll().getMessagesText());
	}

	@Test
	public void ldapWithGoodFieldsGoesOnToTheServerAndOnlyApacheNeedsAHome() throws Exception {
		LDAPConfig ldap = goodLDAPConfig();
		// Every field passes, so validation tries to connect to the port goodLDAPConfig took from
		// a socket it closed again, and fails with error.ldap.connect.
		assertEquals(messages("error.ldap.connect"), ldap.validate().getMessagesText());
		ldap.setWebServerType(WebServerType.IIS);
		// With IIS an empty home adds no message, and the run again ends at the connect error.
		ldap.setWebServerHome("");
		assertEquals(messages("error.ldap.connect"), ldap.validateAll().getMessagesText());
	}

	@Test
	public void apacheVersionsAreKnownByTheirNumber() {
		// The version text maps to its constant; an unlisted text such as 2.0 gives null.
		assertEquals(WebServerVersion.APACHE_2_2, WebServerVersion.valueByVersion("2.2"));
		assertEquals(WebServerVersion.APACHE_2_4, WebServerVersion.valueByVersion("2.4"));
		assertNull(WebServerVersion.valueByVersion("2.0"));
		assertEquals("2.2, 2.4", WebServerVersion.getSupportedApacheVersionsAsString());
	}

	@Test
	public void prizmDocNeedsTheAddressesOfServerAndClient() {
		PrizmConfig prizm = injector.getInstance(PrizmConfig.class);
		// On a new bean validate() stops at the server host, while validateAll() lists all four
		// required fields.
		assertEquals(messages("prizm.server.host.required"), prizm.validate().getMessagesText());
		assertEquals(messages("silent.prizm.server.host.required", "silent.prizm.server.port.required",
				"silent.prizm.client.host.required", "silent.prizm.client.port.required"), prizm.validateAll().getMessagesText());
		prizm.setServerHost("localhost");
		prizm.setServerPort("18681");
		prizm.setClientHost("localhost");
		// 99999 is above the TCP port limit; the other three fields are good, so the client port
		// is the only message.
		prizm.setClientPort("99999");
		assertEquals(messages("prizm.client.port.invalid"), prizm.validate().getMessagesText());
		prizm.setClientPort("3000");
		assertTrue(prizm.validate().isEmpty());
	}

	@Test
	public void postgreSQLChecksItsFieldsThenTheDatabase() {
		PostgreSQLConfig pg = injector.getInstance(PostgreSQLConfig.class);
		// A new bean reports five required fields; the confirm password is not among them.
		assertEquals(messages("silent.db.username.required", "silent.db.password.required", "silent.db.port.required",
				"silent.db.name.required", "silent.db.host.name.required"), pg.validateAll().getMessagesText());
		pg.setDbUserName("postgres");
		pg.setDbPassword("secret");
		pg.setDbConfPassword("other");
		// Port, name and host are still empty, yet the mismatch is reported, so it is checked
		// before those fields.
		assertEquals(messages("db.confirm.password.unmatched"), pg.validate().getMessagesText());
		pg.setDbConfPassword("secret");
		pg.setDbPort("5432");
		pg.setDbName("falcon_config_test_new");
		pg.setDbHostName("127.0.0.1");
		// With every field set and matching, validate() returns no message, and the connection URL
		// and JDBC driver can then be read.
		pg.setCreateDatabase(true);
		assertTrue(pg.validate().isEmpty());
		assertNotNull(pg.getConnectionURL());
		assertNotNull(pg.getJDBCDriver());
	}

	@Test
	public void oracleNeedsASidOrServiceNameAndItsTablespaces() {
		OracleConfig oracle = injector.getInstance(OracleConfig.class);
		oracle.setDbUserName("falcon");
		oracle.setDbPassword("secret");
		oracle.setDbConfPassword("secret");
		oracle.setDbHostName("127.0.0.1");
		oracle.setDbPort("1521");
		oracle.setDbSID(null);
		// No SID gives db.sid.required; setting only a service name next clears that check.
		assertEquals(messages("db.sid.required"), oracle.validate().getMessagesText());
		oracle.setDbServiceName("ORCL");
		// validateAll() reaches the two tablespace fields while the bean is still on its first
		// page.
		assertEquals(messages("silent.db.index.tablespace.required", "silent.db.overflow.tablespace.required"),
				oracle.validateAll().getMessagesText());
		oracle.setPage(OracleConfig.Page.PAGE2);
		oracle.setIndexTablespace("FALCON_IDX");
		oracle.setDbAdminUsername("system");
		oracle.setDbAdminPassword("manager");
		oracle.setDbAdminConfPassword("other");
		// On page two the mismatched admin confirm password is the first message.
		assertEquals(messages("db.admin.confirm.password.unmatched"), oracle.validate().getMessagesText());
		oracle.setDbAdminConfPassword("manager");
		// This message takes the tablespace name as an argument, so it is built with
		// getMessage(key, arg) instead of messages().
		assertEquals(rm.getMessage("db.tablespace.datafile.required", "FALCON_IDX"), oracle.validate().getMessagesText());
	}

	@Test
	public void sqlExpressIsNotInstalledWithoutItsSettings() {
		SQLExpressConfig sqle = injector.getInstance(SQLExpressConfig.class);
		sqle.setInstallSQLExpress(true);
		sqle.setDbUserName("sa");
		// With installSQLExpress set and only the user name given, the password is the one missing
		// field in both validate() and validateAll().
		assertEquals(messages("db.password.required"), sqle.validate().getMessagesText());
		assertEquals(messages("silent.db.password.required"), sqle.validateAll().getMessagesText());
	}

	/**
	 * LDAP and Apache settings that pass every field check; the LDAP port is closed.
	 */
	private static LDAPConfig goodLDAPConfig() throws Exception {
		LDAPConfig ldap = injector.getInstance(LDAPConfig.class);
		// Port 0 gives a free port, and the socket closes at the end of the try, so nothing
		// listens there when validation later connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			ldap.setLdapPort(String.valueOf(socket.getLocalPort()));
		}
		ldap.setLdapHost("127.0.0.1");
		ldap.setRootDIT("dc=example,dc=com");
		ldap.setAgentDN("cn=agent,dc=example,dc=com");
		ldap.setAgentPassword("secret");
		ldap.setCoordinatorDN("cn=coordinator,dc=example,dc=com");
		ldap.setCoordinatorPassword("secret");
		ldap.setSiteAdminDN("cn=admin,dc=example,dc=com");
		ldap.setWebServerHost("falcon.example.com");
		ldap.setWebServerPort("80");
		// A new folder holding empty bin/httpd.exe and conf/httpd.conf files passes the home check
		// that an empty folder fails.
		File apacheHome = tmp.newFolder();
		new File(apacheHome, "bin").mkdir();
		new File(apacheHome, "conf").mkdir();
		new File(apacheHome, "bin/httpd.exe").createNewFile();
		new File(apacheHome, "conf/httpd.conf").createNewFile();
		ldap.setWebServerHome(apacheHome.getPath());
		return ldap;
	}

	private static String messages(String... keys) {
		// Joins each key's text with newlines, the form getMessagesText() gives; a single key
		// yields its text alone.
		return Arrays.stream(keys).map(rm::getMessage).collect(Collectors.joining("\n"));
	}
}

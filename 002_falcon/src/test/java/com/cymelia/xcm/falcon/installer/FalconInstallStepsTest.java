/*
 * Runs the install steps in sequence against a copied install image in a temporary folder. The
 * class setup fills the Guice-made configuration beans and attaches them to one
 * FalconInstallerConfig. Test a writes and checks the configuration files, b runs the Ant targets
 * and waits until the server listens, c runs the ingest up to the rejected licence, and d calls
 * the steps after the licence reflectively. The tests share static state and the server that b
 * starts, so they rely on the name order fixed by the a_ to d_ prefixes and cannot be run alone.
 */
package com.cymelia.xcm.falcon.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.config.ConfigurationManager;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.LicenseConfig;
import com.cymelia.xcm.falcon.installer.config.OSSpecificPropertyHelper;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.SearchServer;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.ui.InstallerModule;
import com.cymelia.xcm.falcon.installer.util.DatabaseConnectionUtil;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;
import com.cymelia.xcm.falcon.installer.util.FalconInstallHelper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jdom.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The install steps behind the licence check, in the order the installer runs them, on a copy of
 * the stand-in install image (stubs/falcon-home) whose startFalcon starts the stand-in Falcon server.
 * INSTALL_DIR is user.dir, read once by the installer classes, so this class needs a JVM of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FalconInstallStepsTest {

	/**
	 * A class rule, so every test works on the same copied image and posts log.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Path home;
	private static String port;
	private static FalconInstallerConfig fiConfig;
	private static FalconInstallHelper installHelper;
	/**
	 * Assigned only in test b, and stopFalcon checks for null so a run that never reached b still
	 * finishes cleanly.
	 */
	private static AntFalconBuilder afb;

	@BeforeClass
	public static void installImage() throws Exception {
		home = InstallerTestSupport.installImage(tmp);
		// Binding to port 0 lets the system pick a free port, and the socket is closed at once so
		// the server can bind that port later.
		try (ServerSocket s = new ServerSocket(0)) {
			port = String.valueOf(s.getLocalPort());
		}
		File licence = tmp.newFile("licence.xml");
		// A minimal licence that the server is expected to refuse, and test c checks that it is
		// the last body posted.
		Files.write(licence.toPath(), "<license/>".getBytes("UTF-8"));

		Injector injector = Guice.createInjector(new InstallerModule());
		fiConfig = injector.getInstance(FalconInstallerConfig.class);
		installHelper = injector.getInstance(FalconInstallHelper.class);
		LicenseConfig licenseConfig = injector.getInstance(LicenseConfig.class);
		licenseConfig.setLicenseFilePath(licence.getPath());
		PostgreSQLConfig db = injector.getInstance(PostgreSQLConfig.class);
		db.setDbUserName("postgres");
		db.setDbPassword("secret");
		db.setDbHostName("127.0.0.1");
		db.setDbPort("5432");
		db.setDbName("falcon");
		DatabaseConnectionUtil dbUtil = injector.getInstance(DatabaseConnectionUtil.class);
		// Derived from the values set just above, so it must come after them.
		db.setConnectionURL(dbUtil.getDBConnectionURL(db));
		db.setJDBCDriver(dbUtil.getJDBCDriver(db.getDatabaseType()));
		TomcatConfig tomcat = injector.getInstance(TomcatConfig.class);
		tomcat.setScheme(URIScheme.HTTP);
		tomcat.setHostName("127.0.0.1");
		// The Tomcat and web server ports are the same, so posts routed through the web server
		// reach the server started on the Tomcat port.
		tomcat.setPort(port);
		tomcat.setFalconContextRoot("xcm");
		tomcat.setConnectkeyContextRoot("ScanServices");
		tomcat.setContentRoot(tmp.newFolder("content").getPath());
		LDAPConfig ldap = injector.getInstance(LDAPConfig.class);
		// This server type is expected to produce ServerType 1 and the inetOrgPerson filter in
		// DirectoryService.xml.
		ldap.setLdapServerType(LDAPConfig.LDAPServerType.APACHE_DIRECTORY);
		ldap.setLdapHost("ldap.example.test");
		ldap.setLdapPort("10389");
		ldap.setRootDIT("dc=example,dc=test");
		ldap.setAgentDN("uid=agent,dc=example,dc=test");
		ldap.setAgentPassword("agentpw");
		ldap.setCoordinatorDN("uid=coord,dc=example,dc=test");
		ldap.setCoordinatorUserName("coord");
		ldap.setCoordinatorPassword("coordpw");
		ldap.setSiteAdminDN("uid=admin,dc=example,dc=test");
		ldap.setWebServerType(LDAPConfig.WebServerType.APACHE);
		// Expected to produce the version attribute "2.4" on ApacheLDAPConfigFilePath.
		ldap.setWebServerVersion(LDAPConfig.WebServerVersion.APACHE_2_4);
		ldap.setWebServerHome("/etc/httpd");
		ldap.setWebServerHost("127.0.0.1");
		ldap.setWebServerPort(port);
		LDAPPropertyMappingConfig mapping = injector.getInstance(LDAPPropertyMappingConfig.class);
		mapping.setUserName("uid");
		mapping.setFirstName("givenName");
		mapping.setLastName("sn");
		mapping.setEmail("mail");
		mapping.setTitle("cn");
		PrizmConfig prizm = injector.getInstance(PrizmConfig.class);
		// These values are checked in the pasConfig block posted in test d.
		prizm.setClientScheme(URIScheme.HTTPS);
		prizm.setClientHost("pas.example.test");
		prizm.setClientPort("3000");
		prizm.setSecretKey("pas-secret");
		fiConfig.setLicenseConfig(licenseConfig);
		fiConfig.setDatabaseConfig(db);
		fiConfig.setTomcatConfig(tomcat);
		fiConfig.setLDAPConfig(ldap);
		fiConfig.setLDAPPropertyMappingConfig(mapping);
		fiConfig.setPrizmDocConfig(prizm);
	}

	@AfterClass
	public static void stopFalcon() {
		// Stops the server started by test b, if b got that far.
		if (afb != null) {
			afb.stopFalcon();
		}
	}

	@Test
	public void a_updateAllWritesTheConfigurationFilesFromTheConfig() throws Exception {
		// Writes every configuration file from fiConfig, using SOLR as the search server.
		installHelper.initConfigurationManager(ConfigurationManager.getInstance(), SearchServer.SOLR).updateAll();

		String setup = read("bin/" + OSSpecificPropertyHelper.getProperty("linux.setup.docushare.file"));
		// The path key must be followed by the image path and a newline, i.e. the whole line is
		// rewritten to point at this copy.
		assertTrue(setup, setup.contains(OSSpecificPropertyHelper.getProperty("linux.setup.docushare.pathkey") + home + "\n"));
		String service = read("tomcat/bin/" + OSSpecificPropertyHelper.getProperty("linux.falcon.service.file"));
		assertTrue(service, service.contains(OSSpecificPropertyHelper.getProperty("linux.falcon.service.pathkey") + home + "\n"));

		Properties localhost = new Properties();
		localhost.load(new StringReader(read("localhost.properties")));
		assertEquals(port, localhost.getProperty("target.tomcat.port"));
		assertEquals("PostgreSQL", localhost.getProperty("target.database.type"));
		// Built from the scheme, host, port and "xcm" context root set in the setup.
		assertEquals("http://127.0.0.1:" + port + "/xcm/spyglass/falcon/install", localhost.getProperty("falcon.install.url"));
		assertEquals("logs", localhost.getProperty("falcon.log.dir"));

		String dir = "config/DirectoryService.xml";
		assertEquals("ldap.example.test", text(dir, "//BasicConfig/Hosts"));
		assertEquals("1", text(dir, "//ServerTypeConfig/ServerType"));
		assertEquals("(objectClass=inetOrgPerson)", text(dir, "//ServerTypeConfig/ObjectDataUser"));
		// The XPath predicate picks the mapping row of the username property.
		assertEquals("uid", text(dir, "//GlobalPropertyMapRow[DSProperty='com.cymelia.xcm.elf.User/username']/LDAPAttribute"));
		assertEquals("uid=admin,dc=example,dc=test", text(dir, "//UserLevelGroupRow/DITRoot"));
		assertEquals("2.4", JDOMUtil.selectElement(parse(dir), "/*/ApacheLDAPConfigFilePath").getAttributeValue("version"));
		assertEquals(port, text("config/amber.xml", "/amber/port"));
		assertEquals(fiConfig.getTomcatConfig().getContentRoot(), text("config/contentStoreProperties.xml", "//rootDirectory/path"));
		String password = text("config/DatabaseProperties.xml", "//properties/password");
		// The stored password must be hex text and not the plain password.
		assertNotEquals("secret", password);
		assertTrue(password.matches("[0-9a-fA-F]+"));
	}

	@Test
	public void b_antTargetsRunInOrderAndStartFalconStartsTheServerOnTheTomcatPort() throws Exception {
		// The port must still be free here, so the final assertion proves that startFalcon bound
		// it.
		assertFalse(installHelper.isPortInUse("127.0.0.1", port));
		afb = new AntFalconBuilder();
		afb.parseConfig();
		afb.loadDatabase(true, false);
		afb.configureServer();
		afb.installSolr();
		afb.installFalcon();
		afb.startSolr();
		afb.configureSolr();
		afb.startFalcon();
		// Polls at most 100 times with 200 ms between, i.e. waits up to about 20 seconds for the
		// server.
		for (int i = 0; i < 100 && !installHelper.isPortInUse("127.0.0.1", port); i++) {
			Thread.sleep(200);
		}
		assertTrue(installHelper.isPortInUse("127.0.0.1", port));
	}

	@Test
	public void c_doIngestStartsTheServicesThenFailsWhenTheServerRefusesTheLicence() throws Exception {
		try {
			new FalconInstallerIngest(fiConfig, true).doIngest();
			fail("licence accepted");
		} catch (FalconInstallException e) {
			assertEquals("error.falcon.licensing.failed", e.getMessageKey());
		}
		List<String> paths = postedPaths();
		// 16 posts in all: the alarm service config first, the index server start at 13, the class
		// install at 14 and the licence last at 15, so nothing is posted after the refusal.
		assertEquals(paths.toString(), 16, paths.size());
		assertEquals("/xcm/v1/shadow/elf/service/com.cymelia.docushare.avalon.elfbase.alarm.AlarmService/config", paths.get(0));
		assertEquals("/xcm/v1/shadow/elf/service/com.cymelia.docushare.elf.index.server.IndexServerImpl/start", paths.get(13));
		assertEquals("/xcm/v1/shadow/falcon/install/classes", paths.get(14));
		assertEquals("/xcm/v1/shadow/elf/license/falcon", paths.get(15));
		String posts = posts();
		assertTrue(posts, posts.contains("<path>" + fiConfig.getTomcatConfig().getContentRoot() + "</path>"));
		assertTrue(posts, posts.contains("<Hosts>ldap.example.test</Hosts>"));
		// posts() strips whitespace, so the licence body appears exactly as written.
		assertTrue(posts, posts.endsWith("<license/>"));
	}

	@Test
	public void d_stepsAfterTheLicencePostWhatTheyBuildThroughTheWebServer() throws Exception {
		FalconInstallerIngest ingest = new FalconInstallerIngest(fiConfig, true);
		// doIngest reaches createFalconObjects only with an accepted licence, so it is started directly
		Method users = FalconInstallerIngest.class.getDeclaredMethod("getAddFalconUsersDocument");
		Method post = FalconInstallerIngest.class.getDeclaredMethod("doPostViaWebServer", String.class, Document.class);
		users.setAccessible(true);
		post.setAccessible(true);
		// The log still holds the posts from test c, so only the entries after this count are
		// compared.
		int before = postedPaths().size();
		// The path is passed without the context root, and the log shows it prefixed with /xcm/.
		post.invoke(ingest, "v1/shadow/falcon/populator/createFalconObjects", users.invoke(ingest));
		ingest.installScanServices();
		ingest.installFalcon2();

		assertEquals(List.of("/xcm/v1/shadow/falcon/populator/createFalconObjects", "/xcm/v1/shadow/falcon/scanServices/install",
				"/xcm/v1/shadow/falcon2/install"), postedPaths().subList(before, before + 3));
		String posts = posts();
		// The site admin and coordinator DNs from the LDAP config are posted with their roles.
		assertTrue(posts, posts.contains("<rdn>uid=admin,dc=example,dc=test</rdn><userRole>administrators</userRole>"));
		assertTrue(posts, posts.contains("<rdn>uid=coord,dc=example,dc=test</rdn><userRole>coordinators</userRole>"));
		// Built from the Tomcat scheme, host and port plus the ScanServices context root.
		assertTrue(posts, posts.contains("<redirectURI>http://127.0.0.1:" + port + "/ScanServices/EIPAdmin</redirectURI>"));
		assertTrue(posts, posts.contains("<pasConfig><scheme>https</scheme><host>pas.example.test</host>"
				+ "<port>3000</port><secretKey>pas-secret</secretKey></pasConfig><ldap><serverName>DefaultDS</serverName></ldap>"));
	}

	private static List<String> postedPaths() throws Exception {
		// Request paths are the log lines starting with "/", and the remaining lines are bodies.
		return Files.readAllLines(home.resolve("logs/posts.log")).stream().filter(l -> l.startsWith("/")).collect(Collectors.toList());
	}

	/** The bodies the server received, without white space. */
	private static String posts() throws Exception {
		// Removing all whitespace lets the contains checks ignore how the bodies were formatted.
		return read("logs/posts.log").replaceAll("\\s", "");
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(home.resolve(file)), "UTF-8");
	}

	private static Document parse(String file) throws Exception {
		return JDOMUtil.jdomParse(home.resolve(file).toFile());
	}

	/**
	 * Reads the text of the element the XPath selects in the given file of the image.
	 */
	private static String text(String file, String xpath) throws Exception {
		return JDOMUtil.selectElement(parse(file), xpath).getText();
	}
}

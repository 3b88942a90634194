/*
 * Opens the installer wizard once for the whole class and exercises its navigation and page checks
 * through the shared InstallerWizardController and FalconInstallerConfig. The tests share one
 * wizard and JUnit fixes no order, so each test first repositions the controller with goTo or
 * walk. alert runs validateCurrentStep while a Timer records and closes any dialog. An in-memory
 * LDAP server serves the LDAP test and also gives the Tomcat test a port known to be in use.
 */
package com.cymelia.xcm.falcon.installer.ui;

import static com.cymelia.xcm.falcon.installer.InstallerTestSupport.ROOT;
import static com.cymelia.xcm.falcon.installer.InstallerTestSupport.ldapServer;
import static com.cymelia.xcm.falcon.installer.ui.FalconInstallerStep.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.patchengine.ui.FalconInstallerLocale;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer wizard as FalconInstaller opens it. Pages are validated as Next does; the alert a
 * page shows is closed by a timer and its text checked. INSTALL_DIR is user.dir, read once by the
 * installer classes, so this class needs a JVM of its own.
 */
public class InstallerWizardTest {

	/**
	 * There is one folder for the whole class, so each newFolder or newFile name can be requested
	 * only once across all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static InMemoryDirectoryServer ldapServer;
	private static InstallerWizardController controller;
	private static FalconInstallerConfig fiConfig;
	private static ResourceManager rm;

	@BeforeClass
	public static void launch() throws Exception {
		File home = tmp.newFolder("falcon");
		new File(home, "solr").mkdir();
		System.setProperty("user.dir", home.getPath());
		ldapServer = ldapServer();
		EventQueue.invokeAndWait(() -> FalconGUIInstallManager.getFalconGUIInstaller().launchInstaller());
		controller = FalconGUIInstallManager.getInstance(InstallerWizardController.class);
		fiConfig = FalconGUIInstallManager.getFalconInstallerConfig();
		rm = FalconGUIInstallManager.getInstance(ResourceManager.class);
	}

	@AfterClass
	public static void stopLdap() {
		// Shut down only after all tests, because both the LDAP and Tomcat tests rely on its
		// listener.
		ldapServer.shutDown(true);
	}

	@Test
	public void theWizardOpensOnTheLanguagePageWhoseChoiceReachesTheResourceManager() throws Exception {
		walk(false);
		SelectLocalePage localePage = (SelectLocalePage) FalconGUIInstallManager.getFalconInstallerPage(SELECT_LOCALE_PAGE);
		assertTrue(localePage.getPagePanel().isShowing());
		// Selects in the first combo box on the page; saving the step applies the locale without
		// leaving the page.
		comboOf(localePage.getPagePanel()).setSelectedItem(FalconInstallerLocale.FRENCH);
		EventQueue.invokeAndWait(controller::saveCurrentStep);
		assertEquals(Locale.FRENCH, rm.getLocale());
		assertTrue(localePage.getPagePanel().isShowing());
	}

	@Test
	public void theLicencePageRefusesAnEmptyPathAMissingFileAndAFileThatIsNoLicence() throws Exception {
		goTo(FALCON_LICENSE);
		File notALicence = tmp.newFile("licence.xml");
		Files.write(notALicence.toPath(), "<license><owner>x</owner></license>".getBytes("UTF-8"));
		// Each pair is a licence path and the message key it must produce: an empty path, a
		// temp-folder path never created, and a real file whose content the check refuses.
		String[][] cases = {{"", "error.falcon.license.file.required"},
				{new File(tmp.getRoot(), "missing.xml").getPath(), "error.falcon.license.file.not.found"},
				{notALicence.getPath(), "error.falcon.license.invalid"}};
		for (String[] c : cases) {
			fiConfig.getLicenseConfig().setLicenseFilePath(c[0]);
			assertEquals(rm.getMessage(c[1]), alert());
		}
	}

	@Test
	public void eachDatabaseHasItsPageBetweenTheDatabaseChoiceAndLDAP() {
		// Indexed by ordinal, so the pages must be listed in DatabaseType's declaration order.
		FalconInstallerStep[] steps = {CONFIGURE_SQL_SERVER, CONFIGURE_SQL_EXPRESS, CONFIGURE_POSTGRE_SQL, CONFIGURE_ORACLE};
		for (DatabaseType type : DatabaseType.values()) {
			chooseDatabase(type);
			assertEquals(type, fiConfig.getDatabaseConfig().getDatabaseType());
			// Forward from SELECT_DBMS, the path is the chosen database's page followed by the
			// fixed tail.
			assertEquals(order(SELECT_DBMS, steps[type.ordinal()]), walk(true));
			// Walking back from INSTALL_FALCON lists the pages last first; reversed, the list must
			// equal the whole path from the language page onward.
			List<FalconInstallerStep> back = walk(false);
			Collections.reverse(back);
			assertEquals(order(SELECT_LOCALE_PAGE, WELCOME_PAGE, FALCON_LICENSE, ACCEPT_TERMS_AND_CONDITIONS, SELECT_DBMS,
					steps[type.ordinal()]), back);
		}
		// Relies on the loop above having chosen Oracle last, as the last entry of steps shows,
		// because goTo only reaches pages on the current path. With createTablespace on,
		// CREATE_TABLESPACES sits after the Oracle page in both directions.
		for (boolean createTablespaces : new boolean[] {true, false}) {
			goTo(CONFIGURE_ORACLE);
			((OracleConfig) fiConfig.getDatabaseConfig()).setCreateTablespace(createTablespaces);
			controller.saveCurrentStep();
			assertEquals(createTablespaces ? order(CONFIGURE_ORACLE, CREATE_TABLESPACES) : order(CONFIGURE_ORACLE), walk(true));
			goTo(CONFIGURE_LDAP);
			controller.goToPreviousStep();
			assertEquals(createTablespaces ? CREATE_TABLESPACES : CONFIGURE_ORACLE, controller.getCurrentStep());
		}
	}

	@Test
	public void theDatabasePagesCheckTheirFieldsAndThePostgreSQLServer() throws Exception {
		// For each of these three types, a fresh database page with no user name fails on that
		// field. PostgreSQL is chosen last and stays chosen for the rest of the test.
		for (DatabaseType type : new DatabaseType[] {DatabaseType.SQLSERVER, DatabaseType.ORACLE, DatabaseType.POSTGRESQL}) {
			chooseDatabase(type);
			controller.goToNextStep();
			controller.initPage();
			assertEquals(rm.getMessage("db.username.required"), alert());
		}
		PostgreSQLConfig db = (PostgreSQLConfig) fiConfig.getDatabaseConfig();
		db.setDbUserName("postgres");
		db.setDbPassword("secret");
		db.setDbConfPassword("secret");
		db.setDbHostName("127.0.0.1");
		db.setDbName("falcon_wizard_test");
		db.setCreateDatabase(true);
		// Passes only if the port the page already holds leads to a PostgreSQL server that accepts
		// these credentials. The free port set next has no listener, so it gives the connect
		// error.
		assertNull(alert());
		db.setDbPort(String.valueOf(freePort()));
		assertEquals(rm.getMessage("error.db.connect"), alert());
	}

	@Test
	public void theLDAPPagesPassTheLocalServerAndRefuseAWrongAgentPasswordOrAnEmptyHost() throws Exception {
		goTo(CONFIGURE_LDAP);
		LDAPConfig ldap = fiConfig.getLdapConfig();
		ldap.setLdapServerType(LDAPConfig.LDAPServerType.APACHE_DIRECTORY);
		ldap.setLdapHost("127.0.0.1");
		ldap.setLdapPort(String.valueOf(ldapServer.getListenPort()));
		ldap.setRootDIT(ROOT);
		ldap.setAgentDN("uid=agent," + ROOT);
		ldap.setAgentPassword("agentpw");
		ldap.setCoordinatorDN("uid=coord," + ROOT);
		ldap.setCoordinatorPassword("coordpw");
		ldap.setSiteAdminDN("uid=admin," + ROOT);
		ldap.setWebServerHost("127.0.0.1");
		ldap.setWebServerPort("80");
		// The web server home given is the parent of a conf folder holding an empty httpd.conf.
		File apache = tmp.newFolder("httpd", "conf");
		new File(apache, "httpd.conf").createNewFile();
		ldap.setWebServerHome(apache.getParent());
		assertNull(alert());
		controller.goToNextStep();
		controller.initPage();
		// The coordinator user name is never set here; after the move to the next page it matches
		// the uid in the coordinator DN.
		assertNull(alert());
		assertEquals("coord", ldap.getCoordinatorUserName());

		// Back on the LDAP page, the password is broken first and the host second, so the last
		// check runs with both wrong.
		controller.goToPreviousStep();
		ldap.setAgentPassword("wrong");
		assertEquals(rm.getMessage("error.ldap.agent.credentials.invalid"), alert());
		ldap.setLdapHost("");
		assertEquals(rm.getMessage("ldap.host.required"), alert());
	}

	@Test
	public void theTomcatAndPrizmDocPagesCheckTheirSettings() throws Exception {
		goTo(CONFIGURE_TOMCAT);
		TomcatConfig tomcat = fiConfig.getTomcatConfig();
		tomcat.setHostName("localhost");
		tomcat.setPort(String.valueOf(freePort()));
		tomcat.setFalconContextRoot("xcm");
		tomcat.setConnectkeyContextRoot("ScanServices");
		tomcat.setContentRoot(tmp.newFolder("content").getPath());
		assertNull(alert());
		// The LDAP server's listen port is certainly bound, so it serves as a port in use; the
		// message takes the port as its argument.
		tomcat.setPort(String.valueOf(ldapServer.getListenPort()));
		assertEquals(rm.getMessage("tomcat.port.in.use", tomcat.getPort()), alert());
		tomcat.setHostName("");
		assertEquals(rm.getMessage("tomcat.host.required"), alert());

		controller.goToNextStep();
		PrizmConfig prizm = fiConfig.getPrizmDocConfig();
		prizm.setServerHost("127.0.0.1");
		prizm.setServerPort("18681");
		prizm.setClientHost("localhost");
		prizm.setClientPort("3000");
		assertNull(alert());
		// 70000 is above 65535, the highest TCP port, so the client port is refused.
		prizm.setClientPort("70000");
		assertEquals(rm.getMessage("prizm.client.port.invalid"), alert());
		prizm.setServerHost("");
		assertEquals(rm.getMessage("prizm.server.host.required"), alert());
	}

	private static void chooseDatabase(DatabaseType type) {
		goTo(SELECT_DBMS);
		controller.setDatabaseType(type);
		controller.saveCurrentStep();
	}

	/** @return the steps from the given ones on to the install */
	private static List<FalconInstallerStep> order(FalconInstallerStep... first) {
		List<FalconInstallerStep> steps = new ArrayList<>(Arrays.asList(first));
		steps.addAll(Arrays.asList(CONFIGURE_LDAP, CONFIGURE_LDAP_PROPERTY, CONFIGURE_TOMCAT, CONFIGURE_PRIZMDOC, INSTALL_FALCON));
		return steps;
	}

	/** Moves with Next (or Previous) as far as it goes; @return the steps passed, the current one first */
	private static List<FalconInstallerStep> walk(boolean forward) {
		List<FalconInstallerStep> steps = new ArrayList<>(List.of(controller.getCurrentStep()));
		// Stops when hasNext or hasPrevious turns false, so walk(false) from any page ends on the
		// first page.
		while (forward ? controller.hasNext() : controller.hasPrevious()) {
			if (forward) {
				controller.goToNextStep();
			} else {
				controller.goToPreviousStep();
			}
			steps.add(controller.getCurrentStep());
		}
		return steps;
	}

	private static void goTo(FalconInstallerStep step) {
		walk(false);
		// The step must lie on the path set by the current choices; otherwise the current step
		// never equals it and the loop does not end.
		while (controller.getCurrentStep() != step) {
			controller.goToNextStep();
		}
	}

	/** Validates the current page as Next does; @return the text of the alert it showed, null if it passed */
	private static String alert() {
		String[] text = new String[1];
		// Fires every 100 ms on the event thread while validateCurrentStep waits on a modal
		// dialog. It records the message through String.valueOf and disposes the dialog so
		// validation can return; if several dialogs show, the last one's text is kept.
		Timer closer = new Timer(100, e -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.forEach(w -> {
					text[0] = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
					w.dispose();
				}));
		closer.start();
		boolean valid = controller.validateCurrentStep();
		closer.stop();
		// Ties the result to the dialog: a passing page must show none, and a failing page must
		// show one.
		assertEquals(valid, text[0] == null);
		return text[0];
	}

	private static JComboBox<?> comboOf(Container container) {
		for (Component c : container.getComponents()) {
			// Searches depth-first in child order and returns the first JComboBox, or null.
			JComboBox<?> combo = (c instanceof JComboBox) ? (JComboBox<?>) c : comboOf((Container) c);
			if (combo != null) {
				return combo;
			}
		}
		return null;
	}

	private static int freePort() throws Exception {
		// Returns the port the OS assigned, closing the socket first so nothing listens there
		// afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

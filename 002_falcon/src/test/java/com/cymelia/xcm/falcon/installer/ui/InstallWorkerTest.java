/*
 * Drives the installer wizard from launch to its Install page with every configuration bean filled
 * in code, then waits for the install worker to end. The worker writes localhost.properties,
 * deploys the web application and posts to the Falcon server, which here refuses the licence. A
 * Swing timer closes each message dialog with OK and keeps the last string message, while the test
 * thread polls the install page's text pane for a final message. When that message appears or five
 * minutes pass, the test stops the timer and the server and checks the last alert, the page text,
 * the written properties, the deployed directories and the last request logged by the server.
 */
package com.cymelia.xcm.falcon.installer.ui;

import static com.cymelia.xcm.falcon.installer.InstallerTestSupport.installImage;
import static com.cymelia.xcm.falcon.installer.ui.FalconInstallerStep.SELECT_DBMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.falcon.installer.AntFalconBuilder;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.FileReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wizard's Install page, reached behind the licence check with the pages' beans filled, in a copy of the
 * stand-in install image: its worker writes the configuration, starts the stand-in Falcon server and posts to it
 * until it refuses the licence. The alerts the worker shows are answered OK by a timer.
 */
public class InstallWorkerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theInstallPageRunsTheInstallUntilTheServerRefusesTheLicence() throws Exception {
		// Copies the install image into the temporary folder, so the install writes only there.
		Path home = installImage(tmp);
		Path licence = Files.writeString(tmp.newFile("licence.xml").toPath(), "<license/>");
		int tomcatPort;
		// Opening a socket on port 0 finds a free port, and closing it lets the Tomcat started by
		// the install bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			tomcatPort = s.getLocalPort();
		}
		ResourceManager rm = FalconGUIInstallManager.getInstance(ResourceManager.class);
		// One-element arrays let the timer and EDT lambdas hand values back to the test thread.
		String[] alert = new String[1], shown = new String[1];
		// This socket stays open through the whole install, so the web server port given to the
		// LDAP bean has a listener.
		try (ServerSocket apache = new ServerSocket(0)) {
			// The wizard is built on the event dispatch thread, and invokeAndWait makes the
			// controller exist before the next line reads it.
			EventQueue.invokeAndWait(() -> FalconGUIInstallManager.getFalconGUIInstaller().launchInstaller());
			InstallerWizardController controller = FalconGUIInstallManager.getInstance(InstallerWizardController.class);
			FalconInstallerConfig fiConfig = FalconGUIInstallManager.getFalconInstallerConfig();
			fiConfig.getLicenseConfig().setLicenseFilePath(licence.toString());
			while (controller.getCurrentStep() != SELECT_DBMS) controller.goToNextStep();
			controller.setDatabaseType(DatabaseType.POSTGRESQL);
			// Saving the DBMS step makes the config hold a database bean for the chosen type,
			// which the cast below relies on.
			controller.saveCurrentStep();
			PostgreSQLConfig db = (PostgreSQLConfig) fiConfig.getDatabaseConfig();
			db.setDbHostName("127.0.0.1");
			db.setDbPort("5432");
			db.setDbUserName("postgres");
			db.setDbPassword("secret");
			db.setDbName("falcon");
			LDAPConfig ldap = fiConfig.getLdapConfig();
			ldap.setLdapServerType(LDAPConfig.LDAPServerType.APACHE_DIRECTORY);
			ldap.setLdapHost("ldap.example.test");
			ldap.setLdapPort("389");
			ldap.setRootDIT("dc=example,dc=test");
			ldap.setAgentDN("uid=agent,dc=example,dc=test");
			ldap.setAgentPassword("agentpw");
			ldap.setCoordinatorDN("uid=coord,dc=example,dc=test");
			ldap.setCoordinatorUserName("coord");
			ldap.setCoordinatorPassword("coordpw");
			ldap.setSiteAdminDN("uid=admin,dc=example,dc=test");
			ldap.setWebServerHost("127.0.0.1");
			ldap.setWebServerPort(String.valueOf(apache.getLocalPort()));
			ldap.setWebServerHome("/etc/httpd");
			ldap.setEnableAutoCfgForWebServer(false);
			LDAPPropertyMappingConfig mapping = fiConfig.getLDAPPropertyMappingConfig();
			mapping.setUserName("uid");
			mapping.setFirstName("givenName");
			mapping.setLastName("sn");
			mapping.setTitle("cn");
			TomcatConfig tomcat = fiConfig.getTomcatConfig();
			tomcat.setHostName("127.0.0.1");
			tomcat.setPort(String.valueOf(tomcatPort));
			tomcat.setFalconContextRoot("falcon");
			tomcat.setConnectkeyContextRoot("ScanServices");
			tomcat.setContentRoot(tmp.newFolder("content").getPath());
			PrizmConfig prizm = fiConfig.getPrizmDocConfig();
			prizm.setClientHost("127.0.0.1");
			prizm.setClientPort("3000");
			prizm.setSecretKey("secret");

			// A Swing Timer fires on the event dispatch thread, so the dialogs are read and
			// answered there every 200 ms.
			Timer answerer = new Timer(200, e -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
					.forEach(w -> {
						// Assumes each showing dialog is a JOptionPane dialog whose first child is
						// the pane.
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						// Later alerts overwrite earlier ones, so only the last string message is
						// checked.
						if (pane.getMessage() instanceof String) alert[0] = (String) pane.getMessage();
						// queued after the dialog's componentShown, which resets the value it is given
						EventQueue.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
					}));
			answerer.start();
			JTextPane display = find(FalconGUIInstallManager.getFalconInstallerPage(FalconInstallerStep.INSTALL_FALCON).getPagePanel());
			try {
				// Moving to the last page and calling initPage starts the install worker, and this
				// runs on the event dispatch thread as Swing requires.
				EventQueue.invokeAndWait(() -> {
					while (controller.hasNext()) controller.goToNextStep();
					controller.initPage();
				});
				// Polls every 500 ms for up to 300000 ms, reading the pane's text on the event
				// dispatch thread.
				for (long end = System.currentTimeMillis() + 300000; System.currentTimeMillis() < end; Thread.sleep(500)) {
					EventQueue.invokeAndWait(() -> shown[0] = display.getText());
					if (shown[0].contains(rm.getMessage("error.falcon.install"))
							|| shown[0].contains(rm.getMessage("message.falcon.installed"))) break;
				}
			} finally {
				answerer.stop();
				// Stops the Falcon server even when polling times out, so no server outlives the
				// test.
				new AntFalconBuilder().stopFalcon();
			}
		}
		assertEquals(rm.getMessage("error.falcon.licensing.failed"), alert[0]);
		assertTrue(shown[0], shown[0].contains(rm.getMessage("error.falcon.install")));
		assertFalse(shown[0], shown[0].contains(rm.getMessage("message.falcon.installed")));
		Properties localhost = new Properties();
		localhost.load(new FileReader(home.resolve("localhost.properties").toFile()));
		assertEquals(String.valueOf(tomcatPort), localhost.getProperty("target.tomcat.port"));
		// The deployed directory is named after the Falcon context root set above, "falcon", and
		// not "xcm".
		assertTrue(Files.isDirectory(home.resolve("tomcat/webapps/falcon")));
		assertFalse(Files.exists(home.resolve("tomcat/webapps/xcm")));
		// Only lines starting with "/" are request paths, and the last one must be the licence
		// request the server refused.
		List<String> posts = Files.readAllLines(home.resolve("logs/posts.log")).stream().filter(l -> l.startsWith("/"))
				.collect(Collectors.toList());
		assertEquals("/falcon/v1/shadow/elf/license/falcon", posts.get(posts.size() - 1));
	}

	/**
	 * Searches the component tree depth first and returns the first JTextPane, or null when there
	 * is none.
	 */
	private static JTextPane find(Container container) {
		for (Component c : container.getComponents()) {
			// Every child that is not a text pane is searched as a Container, which holds for
			// Swing components.
			JTextPane pane = (c instanceof JTextPane) ? (JTextPane) c : find((Container) c);
			if (pane != null) return pane;
		}
		return null;
	}
}

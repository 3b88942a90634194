/*
 * FalconSilentInstaller runs in this JVM on a temporary copy of the install image: loadAnswerFile,
 * initFalconInstallerConfig and startFalconInstallation are called in that order while System.out
 * goes to a buffer. The licence file holds only <license/>, and the run must print
 * error.falcon.licensing.failed and not message.falcon.install.success. The files left in the copy
 * then show how far it got: localhost.properties holds the chosen port, the falcon web app folder
 * exists, and the last path in logs/posts.log is the licence post.
 */
package com.cymelia.xcm.falcon.installer.silent;

import static com.cymelia.xcm.falcon.installer.InstallerTestSupport.installImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.falcon.installer.AntFalconBuilder;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The silent install's steps behind the licence check, started directly from a loaded answer file, in a copy of
 * the stand-in install image: they write the configuration, run the Ant targets, start the stand-in Falcon server
 * and post to it until it refuses the licence.
 */
public class SilentInstallBehindLicenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installRunsUntilTheServerRefusesTheLicence() throws Exception {
		// installImage sets user.dir to the copy, which the installer classes read once, so it
		// must run before they load.
		Path home = installImage(tmp);
		File licence = tmp.newFile("licence.xml");
		Files.write(licence.toPath(), "<license/>".getBytes(StandardCharsets.UTF_8));
		int tomcatPort;
		// Binds port 0 and closes the socket again, leaving a port that was free a moment ago for
		// the answers' Tomcat port.
		try (ServerSocket s = new ServerSocket(0)) {
			tomcatPort = s.getLocalPort();
		}
		File answers = tmp.newFile("answers.properties");
		// This socket stays open until after the checks on the printed output, so the web server
		// port in the answers accepts connections during the whole run.
		try (ServerSocket apache = new ServerSocket(0)) {
			// Written as key=value lines in list order; contextRoot falcon is the name the checks
			// below look for in tomcat/webapps and in the last posted path.
			Files.write(answers.toPath(), List.of("falcon.licenseFilePath=" + licence, "databaseConfig.database=POSTGRESQL",
					"postgresConfig.host=127.0.0.1", "postgresConfig.port=5432", "postgresConfig.user=postgres",
					"postgresConfig.password=secret", "postgresConfig.database.name=falcon", "tomcatConfig.scheme=http",
					"tomcatConfig.host=127.0.0.1", "tomcatConfig.port=" + tomcatPort,
					"tomcatConfig.contentStore=" + tmp.newFolder("content"), "tomcatConfig.falcon.contextRoot=falcon",
					"ldapConfig.webServer.type=APACHE", "ldapConfig.webServer.apache.version=2.4", "ldapConfig.webServer.host=127.0.0.1",
					"ldapConfig.webServer.port=" + apache.getLocalPort(), "ldapConfig.webServer.home=/etc/httpd",
					"ldapConfig.webServer.autoConfig.enable=false",
					"ldapConfig.server.type=APACHE_DIRECTORY", "ldapConfig.host=ldap.example.test", "ldapConfig.port=389",
					"ldapConfig.rootDIT=dc=example,dc=test", "ldapConfig.agentDN=uid=agent,dc=example,dc=test",
					"ldapConfig.agent.password=agentpw", "ldapConfig.coordinatorDN=uid=coord,dc=example,dc=test",
					"ldapConfig.coordinator.password=coordpw", "ldapConfig.site.adminDN=uid=admin,dc=example,dc=test",
					"ldapPropertyMappingConfig.user.name=uid", "ldapPropertyMappingConfig.first.name=givenName",
					"ldapPropertyMappingConfig.last.name=sn", "ldapPropertyMappingConfig.title=cn", "prizm.client.scheme=http",
					"prizm.client.host=127.0.0.1", "prizm.client.port=3000", "prizm.client.secretKey=secret"));

			FalconSilentInstaller installer = FalconSilentInstallManager.getFalconSilentInstaller();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream console = System.out;
			// Autoflush with UTF-8, read back with the same charset; the finally restores the
			// console even if a step throws.
			System.setOut(new PrintStream(out, true, "UTF-8"));
			try {
				// assertTrue stops the test if the answer file fails to load, before the other two
				// steps run.
				assertTrue(installer.loadAnswerFile(answers.getPath()));
				installer.initFalconInstallerConfig();
				installer.startFalconInstallation();
			} finally {
				System.setOut(console);
				// stopFalcon runs whether or not a step threw, so a server started by the install
				// is stopped in every case.
				new AntFalconBuilder().stopFalcon();
			}

			String printed = out.toString("UTF-8");
			ResourceManager rm = FalconSilentInstallManager.getResourceManager();
			// The printed text is the assertion message, so a failure shows what the installer
			// said.
			assertTrue(printed, printed.contains(rm.getMessage("error.falcon.licensing.failed")));
			assertFalse(printed, printed.contains(rm.getMessage("message.falcon.install.success")));
		}
		Properties localhost = new Properties();
		// The port written here equals the one from the answers, which shows the configuration
		// step ran.
		localhost.load(new FileReader(home.resolve("localhost.properties").toFile()));
		assertEquals(String.valueOf(tomcatPort), localhost.getProperty("target.tomcat.port"));
		// The web app is under the contextRoot name, and no folder named xcm exists beside it.
		assertTrue(Files.isDirectory(home.resolve("tomcat/webapps/falcon")));
		assertFalse(Files.exists(home.resolve("tomcat/webapps/xcm")));
		// Only lines starting with / are kept; the last must be the licence post, so nothing was
		// posted after it.
		List<String> posts = Files.readAllLines(home.resolve("logs/posts.log")).stream().filter(l -> l.startsWith("/"))
				.collect(Collectors.toList());
		assertEquals("/falcon/v1/shadow/elf/license/falcon", posts.get(posts.size() - 1));
	}
}

/*
 * setUp starts one in-memory LDAP server, copies the install image once and records every file's
 * contents, then builds a base answers map for the class. Each test copies answers, changes or
 * removes keys, and install() runs FalconInstaller -f in a child JVM whose working folder is the
 * copy, typing the given input and returning what it printed. The printed text is checked for
 * messages looked up by key in a ResourceManager, and one test also compares the folder with the
 * recorded snapshot.
 */
package com.cymelia.xcm.falcon.installer.silent;

import static com.cymelia.xcm.falcon.installer.InstallerTestSupport.ROOT;
import static com.cymelia.xcm.falcon.installer.InstallerTestSupport.installImage;
import static com.cymelia.xcm.falcon.installer.InstallerTestSupport.ldapServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The silent install as a user runs it: FalconInstaller -f &lt;answer file&gt; in a JVM of its own, working in a copy
 * of the stand-in install image, against the local PostgreSQL and an in-memory LDAP server.
 */
public class SilentInstallTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built directly rather than through Guice; the answers set locale en for the child whose
	 * output is searched for these texts.
	 */
	private static final ResourceManager rm = new ResourceManager();
	private static InMemoryDirectoryServer ldapServer;
	private static Map<String, String> image;
	private static Path home;
	/**
	 * LinkedHashMap keeps the order of the lines, so every answer file lists its keys in that
	 * order; tests change a copy and leave this base intact.
	 */
	private static final Map<String, String> answers = new LinkedHashMap<>();

	@BeforeClass
	public static void setUp() throws Exception {
		// The server must listen before the answers are built, since its port goes into
		// ldapConfig.port.
		ldapServer = ldapServer();

		home = installImage(tmp);
		// Taken before any run, for comparison after the licence test.
		image = files(home);
		// Makes httpd/conf; the answers use its parent httpd as the web server home, which then
		// contains conf/httpd.conf.
		File apache = tmp.newFolder("httpd", "conf");
		new File(apache, "httpd.conf").createNewFile();
		// A well-formed file the install must refuse as an invalid licence.
		File notALicence = tmp.newFile("licence.xml");
		Files.write(notALicence.toPath(), "<license><owner>x</owner></license>".getBytes(StandardCharsets.UTF_8));

		String[] lines = {"answer.file.locale=en", "falcon.licenseFilePath=" + notALicence,
				"databaseConfig.database=POSTGRESQL", "postgresConfig.host=127.0.0.1", "postgresConfig.port=5432",
				"postgresConfig.user=postgres", "postgresConfig.password=postgres",
				"postgresConfig.database.name=falcon_silent_test", "postgresConfig.database.create=true",
				"tomcatConfig.scheme=http", "tomcatConfig.host=localhost", "tomcatConfig.port=" + freePort(),
				"tomcatConfig.contentStore=" + tmp.newFolder("content"), "tomcatConfig.falcon.contextRoot=xcm",
				"ldapConfig.webServer.type=APACHE", "ldapConfig.webServer.apache.version=2.4",
				"ldapConfig.webServer.host=127.0.0.1", "ldapConfig.webServer.port=80", "ldapConfig.webServer.home=" + apache.getParent(),
				"ldapConfig.webServer.autoConfig.enable=false", "ldapConfig.server.type=APACHE_DIRECTORY",
				"ldapConfig.host=127.0.0.1", "ldapConfig.port=" + ldapServer.getListenPort(), "ldapConfig.rootDIT=" + ROOT,
				"ldapConfig.agentDN=uid=agent," + ROOT, "ldapConfig.agent.password=agentpw",
				"ldapConfig.coordinatorDN=uid=coord," + ROOT, "ldapConfig.coordinator.password=coordpw",
				"ldapConfig.site.adminDN=uid=admin," + ROOT, "ldapPropertyMappingConfig.user.name=uid",
				"ldapPropertyMappingConfig.first.name=givenName", "ldapPropertyMappingConfig.last.name=sn",
				"ldapPropertyMappingConfig.title=cn", "prizm.scheme=http", "prizm.server.host=127.0.0.1",
				"prizm.server.port=18681", "prizm.client.scheme=http", "prizm.client.host=127.0.0.1",
				"prizm.client.port=3000", "prizm.client.secretKey=secret"};
		// Splits at the first =, so a value with = keeps it: ldapConfig.rootDIT=dc=example,dc=test
		// gives key ldapConfig.rootDIT and value dc=example,dc=test.
		for (String line : lines) {
			answers.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
	}

	@AfterClass
	public static void stopLdap() {
		// true also closes connections still open.
		ldapServer.shutDown(true);
	}

	@Test
	public void everySectionButTheLicencePassesThenTheLicenceStopsTheInstallWithNothingInstalled() throws Exception {
		// One line, y, is typed on the child's console.
		String out = install(answers, "y\n");

		assertTrue(out, out.contains(rm.getMessage("apache.manual.config.silent.check")));
		assertTrue(out, out.contains(rm.getMessage("error.falcon.license.invalid")));
		// No section's validation message appears, so each section passed and the licence alone
		// stops the install.
		for (String section : new String[] {"database", "tomcat", "ldap", "prizmdoc"}) {
			assertFalse(out, out.contains(rm.getMessage("silent.installer.validation." + section + ".config.message")));
		}
		assertTrue(out, out.contains(rm.getMessage("silent.installer.installation.cannot.proceed.message")));
		// Every file, content for content, equals the snapshot from setUp, so the run wrote
		// nothing into the folder.
		assertEquals(image, files(home));
	}

	@Test
	public void everyWrongSectionIsReportedWithItsMessage() throws Exception {
		// Each change breaks one section: a licence path that doesn't exist, a database port that
		// was free a moment ago, the LDAP server's port as Tomcat's so it is in use, a wrong agent
		// password, and a client port above 65535.
		Map<String, String> wrong = new LinkedHashMap<>(answers);
		wrong.put("falcon.licenseFilePath", new File(tmp.getRoot(), "missing.xml").getPath());
		wrong.put("postgresConfig.port", String.valueOf(freePort()));
		wrong.put("tomcatConfig.port", String.valueOf(ldapServer.getListenPort()));
		wrong.put("ldapConfig.agent.password", "wrong");
		wrong.put("prizm.client.port", "70000");
		// Nothing is typed; the child's stdin closes at once.
		String out = install(wrong, "");

		// tomcat.port.in.use takes the port as its argument; all five section errors must appear
		// in the one run, so a failed section does not stop the checks of the sections after it.
		for (String message : new String[] {rm.getMessage("error.falcon.license.file.not.found"),
				rm.getMessage("error.db.connect"), rm.getMessage("tomcat.port.in.use", wrong.get("tomcatConfig.port")),
				rm.getMessage("error.ldap.agent.credentials.invalid"), rm.getMessage("silent.prizm.client.port.invalid"),
				rm.getMessage("silent.installer.installation.cannot.proceed.message")}) {
			assertTrue(out, out.contains(message));
		}
	}

	@Test
	public void aMissingRequiredKeyIsRefusedBeforeValidation() throws Exception {
		String[][] cases = {{"databaseConfig.database", "silent.db.type.required"},
				{"tomcatConfig.scheme", "silent.tomcat.scheme.required"}};
		for (String[] c : cases) {
			Map<String, String> missing = new LinkedHashMap<>(answers);
			missing.remove(c[0]);
			String out = install(missing, "");

			// The missing-key message is followed by a blank line and the cannot-proceed message,
			// and the validating message never appears, so this check ends the run before
			// validation starts.
			assertTrue(out, out.contains(rm.getMessage(c[1]) + "\n\n" + rm.getMessage("silent.installer.installation.cannot.proceed.message")));
			assertFalse(out, out.contains(rm.getMessage("silent.installer.validating.answer.file.message")));
		}
	}

	/**
	 * Runs FalconInstaller -f with the answers in the install image, typing the given input.
	 * @return what it printed
	 */
	private static String install(Map<String, String> answers, String input) throws Exception {
		// A new file for each run, one key=value line per entry in map order.
		File answerFile = tmp.newFile();
		Files.write(answerFile.toPath(), answers.entrySet().stream().map(a -> a.getKey() + "=" + a.getValue())
				.collect(Collectors.toList()));
		File out = tmp.newFile();
		// The child uses this JVM's java binary and classpath and runs in the install copy; stdout
		// goes to a file and stderr is dropped.
		Process installer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "com.cymelia.xcm.falcon.installer.FalconInstaller", "-f",
				answerFile.getPath()).directory(home.toFile()).redirectOutput(out)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Closing the stream after writing ends the child's stdin, so a read past the typed input
		// sees end of stream instead of blocking.
		try (OutputStream in = installer.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Waits up to two minutes, and destroyForcibly then ends a child that is still running;
		// the output is read before the assertion so a hang shows what was printed.
		boolean ended = installer.waitFor(2, TimeUnit.MINUTES);
		installer.destroyForcibly();
		String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue("hangs: " + printed, ended);
		return printed;
	}

	/** @return the contents of the files under dir, by path relative to dir */
	private static Map<String, String> files(Path dir) throws Exception {
		// TreeMap sorts by relative path, so two snapshots compare equal whatever order the walk
		// gives; only regular files count, so folders themselves are not compared.
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
				files.put(dir.relativize(f).toString(), new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
			}
		}
		return files;
	}

	private static int freePort() throws Exception {
		// Returns a port free when checked, with the socket closed again, so nothing holds it for
		// the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

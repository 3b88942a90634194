/*
 * A temporary install folder built with PatchTestSupport holds two patch jars in patches: TP1
 * extracts a file and TP2 posts to a loopback HttpServer that answers 204 only to the
 * coordinator's Basic credentials. The patch installer is launched twice in this JVM with an empty
 * stdin. The first launch runs while a socket holds the port named in config.properties and must
 * install nothing. The second runs after that socket closes and must apply both jars, send the
 * credentials and record both ids in DSCommon.properties.
 */
package com.cymelia.xcm.falcon.installer.silent;

import static com.cymelia.xcm.patchengine.PatchTestSupport.control;
import static com.cymelia.xcm.patchengine.PatchTestSupport.home;
import static com.cymelia.xcm.patchengine.PatchTestSupport.jar;
import static com.cymelia.xcm.patchengine.PatchTestSupport.props;
import static com.cymelia.xcm.patchengine.PatchTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installers' last step: the jars in &lt;installDir&gt;/patches go in through the patch engine, with no console input.
 */
public class PatchStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One launch per JVM, as in the installers: the patch installer keeps the jars it listed.
	 */
	@Test
	public void jarsGoInAndPostAuthenticatesAsTheCoordinator() throws Exception {
		// Basic followed by the Base64 of user:password, here coordinator:secret.
		String expected = "Basic " + Base64.getEncoder().encodeToString("coordinator:secret".getBytes(StandardCharsets.UTF_8));
		// Holds the last Authorization header the handler saw, read later on the test thread.
		AtomicReference<String> sent = new AtomicReference<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/falcon/v1/x", exchange -> {
			sent.set(exchange.getRequestHeaders().getFirst("Authorization"));
			// A length of -1 sends no body; any other header gets 401.
			exchange.sendResponseHeaders(expected.equals(sent.get()) ? 204 : 401, -1);
			exchange.close();
		});
		server.start();
		try {
			File home = home(tmp, "1.0.0.C1");
			// amber.xml gives scheme, host, the server's port and the root falcon, and the
			// handler's context is /falcon/v1/x, the post path of TP2.
			write(home, "config/amber.xml", "<amber><scheme>http</scheme><host>127.0.0.1</host><port>" + server.getAddress().getPort()
					+ "</port><root>falcon</root></amber>");
			new File(home, "patches").mkdir();
			// The jar is built in tmp and moved into patches; its one command extracts f.txt, and
			// the test later looks for tp1.txt in the install folder.
			jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL", "cmd=extract:ALL:ALL:errorquit:f.txt:+DSH+/tp1.txt"), "f.txt", "TP1")
					.renameTo(new File(home, "patches/TP1.jar"));
			jar(tmp, control("TP2", "1.0.0.C1", "display_order=2", "authentication=required", "dsVersion=ALL",
					"cmd=post:ALL:ALL:errorquit:/v1/x:<doc/>")).renameTo(new File(home, "patches/TP2.jar"));
			// The installers run from the install folder and never answer on the console.
			System.setProperty("user.dir", home.getPath());
			// An empty stdin makes any console read see end of input at once, so no prompt can
			// wait for an answer.
			System.setIn(new ByteArrayInputStream(new byte[0]));
			LDAPConfig ldapConfig = FalconSilentInstallManager.getLDAPConfig();
			// These credentials are what the handler must receive; they match the text encoded in
			// expected.
			ldapConfig.setCoordinatorUserName("coordinator");
			ldapConfig.setCoordinatorPassword("secret");

			// While Falcon still runs, nothing goes in.
			try (ServerSocket running = new ServerSocket(0)) {
				// While this socket is open the port in config.properties is in use, and the
				// launch must return false with tp1.txt not written.
				write(home, "config.properties", "com.cymelia.docushare.config.tomcat.port=" + running.getLocalPort() + "\n");
				assertFalse(FalconSilentInstallManager.getFalconPatchSilentInstaller().launchSilentInstaller(home.getPath(), ldapConfig));
				assertFalse(new File(home, "tp1.txt").exists());
			}
			assertTrue(FalconSilentInstallManager.getFalconPatchSilentInstaller().launchSilentInstaller(home.getPath(), ldapConfig));
			assertTrue(new File(home, "tp1.txt").exists());
			assertEquals(expected, sent.get());
			// Both ids, comma-joined in the order TP1,TP2.
			assertEquals("TP1,TP2", props(home, "config/DSCommon.properties").getProperty("patchesInstalled"));
		} finally {
			server.stop(0);
		}
	}
}

package com.cymelia.xcm.falcon.installer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/**
 * What the installer tests share: a copy of the stand-in install image, and an LDAP server on this machine.
 */
public final class InstallerTestSupport {

	/** The LDAP server's root; it holds uid=agent, uid=coord and uid=admin, with the passwords agentpw, coordpw and adminpw. */
	public static final String ROOT = "dc=example,dc=test";

	/**
	 * Holds static helpers only.
	 */
	private InstallerTestSupport() {
	}

	/**
	 * Copies stubs/falcon-home into a new folder of tmp and makes it the installer's folder (user.dir), which the
	 * installer classes read once: call it before they load.
	 */
	public static Path installImage(TemporaryFolder tmp) throws IOException {
		// Resolved against the folder the tests start in, before user.dir is changed below.
		Path image = Paths.get("stubs", "falcon-home").toAbsolutePath();
		Path home = tmp.newFolder("falcon").toPath();
		// Files.walk lists a folder before its contents, so each target folder exists before files
		// are copied into it. Files.copy refuses existing targets, which cannot occur in the new
		// folder.
		try (Stream<Path> files = Files.walk(image)) {
			for (Path f : files.collect(Collectors.toList())) {
				Path to = home.resolve(image.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
			}
		}
		// Set only after the copy, so user.dir always names a complete image.
		System.setProperty("user.dir", home.toString());
		return home;
	}

	/**
	 * Starts an in-memory LDAP server, seen as an Apache Directory server, on a free loopback port.
	 */
	public static InMemoryDirectoryServer ldapServer() throws LDAPException, LDIFException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT);
		// Port 0 lets the server pick a free loopback port. The null socket factory gives plain
		// LDAP.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// This vendor name makes the server appear as Apache Directory.
		config.setVendorName("Apache Software Foundation");
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The root entry must exist before the user entries below it are added.
		server.add("dn: " + ROOT, "objectClass: domain", "dc: example");
		for (String uid : List.of("agent", "coord", "admin")) {
			// Each password is the uid plus "pw", e.g. agent gets agentpw.
			server.add("dn: uid=" + uid + "," + ROOT, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid,
					"sn: " + uid, "userPassword: " + uid + "pw");
		}
		server.startListening();
		return server;
	}
}

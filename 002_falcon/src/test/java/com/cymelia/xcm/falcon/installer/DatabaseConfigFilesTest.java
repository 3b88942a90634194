/*
 * Checks the two writers of config/DatabaseProperties.xml by letting each one write into a
 * temporary install directory and reading the properties element back. One test drives
 * CreateDatabaseConfig.main with a response file, and the other drives DBConfigUpdater with a
 * template from the test resources. Both tests require the stored password to differ from the
 * plain text and to decrypt back to it.
 */
package com.cymelia.xcm.falcon.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cymelia.docushare.crypto.Crypto;
import com.cymelia.docushare.crypto.CryptoUtils;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.xcm.falcon.installer.config.CreateDatabaseConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two writers of config/DatabaseProperties.xml. CreateDatabaseConfig fixes INSTALL_DIR for
 * the JVM, so this class needs a JVM of its own.
 */
public class DatabaseConfigFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createDatabaseConfigWritesTheTemplateWithTheEncryptedPassword() throws Exception {
		File installDir = tmp.newFolder("falcon");
		File response = tmp.newFile("response.properties");
		// The database type in the response file decides the driver class that is asserted below.
		Files.write(response.toPath(), List.of("target.database.type=PostgreSQL", "target.database.user=falcon",
				"target.database.password=Secret1", "target.database.name=falcondb", "target.database.port=5432",
				"target.database.schema.url=jdbc:postgresql://127.0.0.1:5432/falcondb"));
		// Creates the directory that config/DatabaseProperties.xml is written into.
		new File(installDir, "config").mkdir();

		// The arguments are, in order, the install directory and the response file.
		CreateDatabaseConfig.main(new String[] { installDir.getPath(), response.getPath() });

		Element properties = properties(installDir);
		assertEquals("org.postgresql.Driver", properties.getChildText("driver"));
		assertEquals("falcon", properties.getChildText("user"));
		assertEquals("jdbc:postgresql://127.0.0.1:5432/falcondb", properties.getChildText("url"));
		assertEquals("falcondb", properties.getChildText("database"));
		assertEncrypted("Secret1", properties.getChildText("password"));
	}

	@Test
	public void dbConfigUpdaterWritesTheTemplateWithTheEncodedPassword() throws Exception {
		File installDir = tmp.newFolder("falcon");
		new File(installDir, "config").mkdir();
		DBConfigUpdater updater = new DBConfigUpdater("SQLServer", "dbhost", 1433, "", "falcondb", "sa", "Secret1");
		File template = new File(getClass().getResource("/templates/" + updater.getTemplateFileName()).toURI());
		String userDir = System.getProperty("user.dir");
		// Points the updater at the temporary folder through user.dir, and the finally block
		// restores the old value even when the write fails.
		System.setProperty("user.dir", installDir.getPath());
		try {
			updater.createConfigFile(template);
		} finally {
			System.setProperty("user.dir", userDir);
		}

		Element properties = properties(installDir);
		assertEquals("sa", properties.getChildText("user"));
		assertEquals("jdbc:sqlserver://dbhost:1433", properties.getChildText("url"));
		assertEquals("falcondb", properties.getChildText("database"));
		// startupDatabaseCommands is a sibling of properties, so it is reached through the parent
		// element.
		assertEquals("USE [falcondb]", properties.getParentElement().getChild("startupDatabaseCommands").getChildText("command"));
		assertEncrypted("Secret1", properties.getChildText("password"));
	}

	private static Element properties(File installDir) throws Exception {
		return JDOMUtil.jdomParse(new File(installDir, "config/DatabaseProperties.xml")).getRootElement().getChild("properties");
	}

	private static void assertEncrypted(String password, String stored) throws Exception {
		// The stored value is the assertion message, the plain password must not occur in it, and
		// the hex text must decrypt to the password as UTF-8.
		assertFalse(stored, stored.contains(password));
		assertEquals(password, new String(new Crypto().decrypt(CryptoUtils.fromHexString(stored)), StandardCharsets.UTF_8));
	}
}

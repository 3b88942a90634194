/*
 * Checks how validateFalconData sorts PostgreSQL cases: a database that exists or is missing
 * against the create flag, a database holding tables, and two kinds of connect failure. The class
 * creates its own database before the tests and drops it after them. Each case builds a config
 * from the Guice injector and gets back the joined messages, empty when the config is valid. Setup
 * connects as postgres with an empty password while validation passes secret, so the server must
 * accept both.
 */
package com.cymelia.xcm.falcon.installer.util;

import static org.junit.Assert.assertEquals;

import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.ui.InstallerModule;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jgoodies.validation.ValidationResult;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ValidationUtil.validateFalconData on the PostgreSQL server at 127.0.0.1:5432 (trust), with a
 * database of its own.
 */
public class DatabaseValidationTest {

	private static final String DB = "falcon_validation_test";

	private static final Injector injector = Guice.createInjector(new InstallerModule());

	private static final ResourceManager rm = injector.getInstance(ResourceManager.class);

	@BeforeClass
	public static void createDatabase() throws Exception {
		// Runs while connected to the postgres database, because PostgreSQL cannot drop the
		// database a session is connected to. Dropping first clears a database left behind by an
		// earlier run.
		execute("postgres", "DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		execute("postgres", "DROP DATABASE IF EXISTS " + DB);
	}

	@Test
	public void anEmptyDatabasePassesUnlessItIsToBeCreatedOrHoldsTables() throws Exception {
		assertEquals("", validate(5432, "postgres", DB, false));
		assertEquals(rm.getMessage("error.db.exists"), validate(5432, "postgres", DB, true));
		// A single table is enough to count as Falcon data; it stays until the database is dropped
		// after the class.
		execute(DB, "CREATE TABLE falcon_object (id int)");
		assertEquals(rm.getMessage("error.db.has.falcon.data"), validate(5432, "postgres", DB, false));
	}

	@Test
	public void aMissingDatabaseIsRefusedUnlessItIsToBeCreated() {
		assertEquals(rm.getMessage("error.db.does.not.exist"), validate(5432, "postgres", "falcon_no_such_db", false));
		assertEquals("", validate(5432, "postgres", "falcon_no_such_db", true));
	}

	@Test
	public void aClosedPortAndAnUnknownUserAreToldApart() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(rm.getMessage("error.db.connect"), validate(closedPort, "postgres", DB, false));
		// The same live server with an unknown user must give a message different from the closed
		// port's.
		assertEquals(rm.getMessage("error.db.connect.unknown"), validate(5432, "falcon_no_such_user", DB, false));
	}

	/** @return the messages of validateFalconData, empty when it passes */
	private static String validate(int port, String user, String db, boolean create) {
		PostgreSQLConfig config = injector.getInstance(PostgreSQLConfig.class);
		config.setDbHostName("127.0.0.1");
		config.setDbPort(String.valueOf(port));
		config.setDbUserName(user);
		config.setDbPassword("secret");
		config.setDbName(db);
		config.setCreateDatabase(create);
		ValidationResult result = injector.getInstance(ValidationUtil.class).validateFalconData(config);
		// getMessagesText joins all messages, so a case that raised two would not equal a single
		// expected text.
		return result.hasMessages() ? result.getMessagesText() : "";
	}

	private static void execute(String db, String... sql) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
				Statement statement = connection.createStatement()) {
			for (String s : sql) {
				statement.execute(s);
			}
		}
	}
}

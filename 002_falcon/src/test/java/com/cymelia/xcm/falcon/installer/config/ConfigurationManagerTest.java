/*
 * ConfigurationManager, got through getInstance(), runs the added configurations in the order
 * added when updateAll() is called, and an IOException from one of them reaches the caller.
 */
package com.cymelia.xcm.falcon.installer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConfigurationManagerTest {

	@Test
	public void filesAreUpdatedOnceInTheOrderAddedUntilOneFails() throws Exception {
		List<String> updated = new ArrayList<>();
		ConfigurationManager manager = ConfigurationManager.getInstance();
		manager.addConfiguration(() -> updated.add("first"));
		manager.addConfiguration(() -> updated.add("second"));
		manager.updateAll();
		assertEquals(Arrays.asList("first", "second"), updated);

		manager.addConfiguration(() -> {
			throw new IOException("disk full");
		});
		manager.addConfiguration(() -> updated.add("third"));
		try {
			manager.updateAll();
			fail();
		} catch (IOException e) {
			// The list is unchanged: the second call did not run first and second again, and
			// third, added after the failing entry, never ran.
			assertEquals(Arrays.asList("first", "second"), updated);
		}
	}
}

/*
 * Runs MarketInfo's main in a separate JVM whose working folder holds market/Market.xml. It then
 * checks that the printed output names the active market and that market's default database for
 * the platform the test is running on.
 */
package com.cymelia.xcm.patchengine.impl;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MarketInfo.main, run as a user runs it: from a working folder that holds market/Market.xml.
 */
public class MarketInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheActiveMarketAndItsDefaultDatabaseForThisOS() throws Exception {
		File dir = tmp.newFolder();
		File market = new File(dir, "market");
		market.mkdir();
		// Any host that is not Windows is written as Linux, so the file always has an entry for
		// the running platform.
		String platform = System.getProperty("os.name").startsWith("Windows") ? "Windows" : "Linux";
		// OTHER has the same platform with Oracle, and XRX lists Solaris first. The expected
		// PostgreSQL therefore comes out only if both the active market and the platform entry are
		// matched.
		String xml = "<Markets><Config><Active>XRX</Active></Config>"
				+ "<Market><Name>OTHER</Name><Platforms><Platform><Name>" + platform + "</Name>"
				+ "<DefaultDatabase>Oracle</DefaultDatabase></Platform></Platforms></Market>"
				+ "<Market><Name>XRX</Name><Platforms>"
				+ "<Platform><Name>Solaris</Name><DefaultDatabase>Oracle</DefaultDatabase></Platform>"
				+ "<Platform><Name>" + platform + "</Name><DefaultDatabase>PostgreSQL</DefaultDatabase>"
				+ "<Databases><Database>PostgreSQL</Database></Databases></Platform>"
				+ "</Platforms></Market></Markets>";
		Files.write(new File(market, "Market.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));

		// A child process on the test's classpath is used because main reads market/ relative to
		// its working directory, which directory() sets here; stderr is merged so that errors
		// appear in the assertion message.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MarketInfo.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe while the
		// test waits for it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();

		assertTrue(out, out.contains("Market = >XRX<"));
		assertTrue(out, out.contains("Default database = >PostgreSQL<"));
	}
}

/*
 * Starts the installer in console mode in a separate headless JVM whose working folder has two
 * patch jars in patches/. It then checks what gets installed when the user picks a jar by number,
 * or when -y is passed. Each jar extracts its own marker file into the home, so the marker files
 * show which jars ran.
 */
package com.cymelia.xcm.patchengine.silent;

import static com.cymelia.xcm.patchengine.PatchTestSupport.control;
import static com.cymelia.xcm.patchengine.PatchTestSupport.home;
import static com.cymelia.xcm.patchengine.PatchTestSupport.jar;
import static com.cymelia.xcm.patchengine.PatchTestSupport.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.patchengine.ui.FalconPatchInstaller;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The patch installer's console mode, started as a user starts it: FalconPatchInstaller -s [-y] home,
 * from a working folder whose patches/ holds two jars.
 */
public class ConsoleModeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void userPicksOneJarByNumber() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		// The user answers 1 and then 0. The assertions require both jars to be listed, but only
		// TP1 to be installed and recorded.
		String out = run(home, "1\n0\n", "-s");
		assertTrue(out, out.contains("1 - Test patch TP1") && out.contains("2 - Test patch TP2"));
		assertTrue(new File(home, "tp1.txt").exists());
		assertFalse(new File(home, "tp2.txt").exists());
		assertEquals("TP1", props(home, "config/DSCommon.properties").getProperty("patchesInstalled"));
	}

	@Test
	public void yesInstallsEveryJar() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		// With -y no input is sent, and both jars are still installed.
		run(home, "", "-s", "-y");
		assertTrue(new File(home, "tp1.txt").exists());
		assertTrue(new File(home, "tp2.txt").exists());
	}

	private String run(File home, String input, String... options) throws Exception {
		File workDir = tmp.newFolder();
		File patches = new File(workDir, "patches");
		patches.mkdir();
		for (String tag : new String[] {"TP1", "TP2"}) {
			// display_order takes the digit of the tag, so TP1 is listed as 1 and TP2 as 2.
			// renameTo moves each jar from the temporary root into patches/ under a fixed name.
			jar(tmp, control(tag, "1.0.0.C1", "display_order=" + tag.charAt(2), "dsVersion=ALL",
					"cmd=extract:ALL:ALL:errorquit:f.txt:+DSH+/" + tag.toLowerCase() + ".txt"), "f.txt", tag)
					.renameTo(new File(patches, tag + ".jar"));
		}
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), FalconPatchInstaller.class.getName()));
		command.addAll(Arrays.asList(options));
		command.add(home.getPath());
		Process p = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		// Closing stdin after writing the answers gives the child end of input, so a prompt that
		// reads again sees end of stream instead of waiting.
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Output is read to end of stream first; waitFor with a 60-second limit then fails the
		// test if the process has still not exited.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}
}

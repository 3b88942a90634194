/*
 * Checks that the patch engine applies a jar's control-file commands to an installation home in
 * the order they are written, records the patch tags it installs, and sorts a set of jars by their
 * requirements. Each test builds a fresh home at version 1.0.0.C1 with the shared helpers, writes
 * a control text into a jar, then runs it through install or the worker's ordering and readyPatch
 * calls. The assertions read the changed files and config/DSCommon.properties afterwards.
 */
package com.cymelia.xcm.patchengine.impl;

import static com.cymelia.xcm.patchengine.PatchTestSupport.control;
import static com.cymelia.xcm.patchengine.PatchTestSupport.home;
import static com.cymelia.xcm.patchengine.PatchTestSupport.install;
import static com.cymelia.xcm.patchengine.PatchTestSupport.jar;
import static com.cymelia.xcm.patchengine.PatchTestSupport.props;
import static com.cymelia.xcm.patchengine.PatchTestSupport.worker;
import static com.cymelia.xcm.patchengine.PatchTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine's rules that the installers rest on: what each instruction does, and the order requirements put jars in.
 */
public class PatchEngineRulesTest {

	/**
	 * Gives each test its own empty folder, so homes and jars never carry over from one test to
	 * the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void instructionsChangeTheHomeAsWritten() throws Exception {
		// The home's version must match the control's worksWith value of 1.0.0.C1, or no command
		// would run.
		File home = home(tmp, "1.0.0.C1");
		write(home, "a.txt", "one\ntwo\nthree\n");
		write(home, "old.txt", "x");
		write(home, "gone/b.txt", "x");
		write(home, "conf.properties", "k1=v1\n");
		// The doubled backslash in the Java literal becomes an escaped backslash in the file, so
		// the property value loads back as C:\falcon.
		write(home, "src.properties", "k1=new\nk2=v2\nk4=C:\\\\falcon\n");
		assertTrue(install(home, null, jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL",
				"cmd=mkdir:ALL:ALL:errorquit:+DSH+/made",
				"cmd=copy:ALL:ALL:errorquit:+DSH+/a.txt:+DSH+/made/a.txt:true",
				"cmd=move:ALL:ALL:errorquit:+DSH+/old.txt:+DSH+/made/moved.txt:true",
				"cmd=delete:ALL:ALL:errorquit:+DSH+/gone",
				"cmd=addLineToFile:ALL:ALL:errorquit:+DSH+/a.txt:two:two-and-a-half:exact:after",
				"cmd=removeLineFromFile:ALL:ALL:errorquit:+DSH+/a.txt:one:exact",
				"cmd=replaceLineToFile:ALL:ALL:errorquit:+DSH+/a.txt:two-and-a-half:three:3:exact:before",
				"cmd=updatePropertyFile:ALL:ALL:errorquit:TP1:+DSH+/conf.properties:+DSH+/src.properties",
				"$$MACRO=note(KEY,VALUE)$$",
				"editPropertyFile:ALL:ALL:errorquit:+DSH+/conf.properties:KEY:VALUE",
				"$$MACRO_END$$",
				"cmd=useMacro:note(k3,v3)",
				"cmd=extract:Linux:SQLServer:errorquit:f.txt:+DSH+/other-db.txt"), "f.txt", "f")));

		// The copy runs before the line edits, so made/a.txt still holds the three original lines.
		assertEquals(Arrays.asList("one", "two", "three"), Files.readAllLines(new File(home, "made/a.txt").toPath()));
		assertTrue(new File(home, "made/moved.txt").exists() && !new File(home, "old.txt").exists());
		assertFalse(new File(home, "gone").exists());
		// Traced in order: the add gives one, two, two-and-a-half, three; the remove drops "one";
		// the replace leaves two, two-and-a-half, 3.
		assertEquals(Arrays.asList("two", "two-and-a-half", "3"), Files.readAllLines(new File(home, "a.txt").toPath()));
		// updatePropertyFile keeps the existing k1=v1 even though the source file has k1=new, and
		// adds only the keys that are missing.
		assertEquals("v1", props(home, "conf.properties").getProperty("k1"));
		assertEquals("v2", props(home, "conf.properties").getProperty("k2"));
		// k3 can only come from the macro body, with KEY and VALUE replaced by the useMacro
		// arguments.
		assertEquals("v3", props(home, "conf.properties").getProperty("k3"));
		assertEquals("C:\\falcon", props(home, "conf.properties").getProperty("k4"));
		assertFalse("a command for another database is skipped", new File(home, "other-db.txt").exists());
	}

	@Test
	public void errorquitStopsThePatchAndErrorcontinueGoesOn() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		// With errorcontinue, the failed copy of a missing file still lets the install return true
		// and run the next command.
		assertTrue(install(home, null, jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL",
				"cmd=copy:ALL:ALL:errorcontinue:+DSH+/missing.txt:+DSH+/x.txt:true",
				"cmd=mkdir:ALL:ALL:errorquit:+DSH+/reached"))));
		assertTrue(new File(home, "reached").isDirectory());

		File other = home(tmp, "1.0.0.C1");
		// With errorquit, the extract of an entry the jar lacks makes install return false and
		// skips the mkdir after it.
		assertFalse(install(other, null, jar(tmp, control("TP2", "1.0.0.C1", "dsVersion=ALL",
				"cmd=extract:ALL:ALL:errorquit:missing.txt:+DSH+/x.txt",
				"cmd=mkdir:ALL:ALL:errorquit:+DSH+/reached"))));
		assertFalse(new File(other, "reached").exists());
		// A failed patch leaves patchesInstalled empty, so it is not recorded as installed.
		assertEquals("", props(other, "config/DSCommon.properties").getProperty("patchesInstalled"));

		File unrecorded = home(tmp, "1.0.0.C1");
		assertFalse("a patch whose version can't be recorded fails", install(unrecorded, null, jar(tmp, control("TP3", "1.0.0.C1",
				"patchVersionString=1.0.0.C1.200", "dsVersion=ALL", "cmd=delete:ALL:ALL:errorquit:+DSH+/config/amber.properties"))));
	}

	@Test
	public void requirementsOrderTheJarsAndDropThoseThatCanNeverBeMet() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		// TP2 is added first and asks for display_order 0, but it requires TP1, so it must still
		// come after TP1.
		File tp2 = jar(tmp, control("TP2", "1.0.0.C1", "display_order=0", "requires=TP1", "dsVersion=ALL"));
		File tp1 = jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL"));
		File tp3 = jar(tmp, control("TP3", "1.0.0.C1", "requires=NEVER", "dsVersion=ALL"));
		// TP4 is counted as never met even though TP1 is in the set, so the NONE1|NONE2 part alone
		// decides it.
		File tp4 = jar(tmp, control("TP4", "1.0.0.C1", "requires=NONE1|NONE2;TP1", "dsVersion=ALL"));
		FalconInstallWorkerUtil util = worker();
		LinkedHashMap<File, String> jars = new LinkedHashMap<File, String>();
		for (File jar : new File[] {tp2, tp1, tp3, tp4}) {
			jars.put(jar, jar.getName());
		}
		// The LinkedHashMap keeps the order tp2, tp1, tp3, tp4, so the expected lists below show
		// the reordering that orderJarList does.
		util.orderJarList(home.getPath(), jars, util.getFalconEnvironment(home.getPath()));
		assertEquals(Arrays.asList(tp1.getPath(), tp2.getPath()), util.getInstallationPatchListOrdered());
		assertEquals(Arrays.asList(tp3.getPath(), tp4.getPath()), util.getCanNeverMeetRequirements());

		// readyPatch is called in the computed order, so TP1 is installed before TP2 checks its
		// requirement.
		for (String jar : util.getInstallationPatchListOrdered()) {
			assertTrue(util.readyPatch(jar, home.getPath()));
		}
		String installed = props(home, "config/DSCommon.properties").getProperty("patchesInstalled");
		assertTrue(installed, installed.contains("TP1") && installed.contains("TP2"));
		assertNull(props(home, "config/DSCommon.properties").getProperty("TP3"));
	}

	@Test
	public void aJarWithoutVariablesInstallsAndIsRecordedAsTheFirstPatch() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		// The control text below has no +DSH+ style variables beyond the command path, and the
		// home records no earlier patch.
		write(home, "config/DSCommon.properties", "version=1.0.0.C1.100\nmarket=XRX\nmarketName=XRX\n");
		assertTrue(install(home, null, jar(tmp, "version=1.0.0.C1\ntype=fc_patch\nlicense=no\ndisplay=Test patch TP1\npatchTag=TP1"
				+ "\nworksWith=1.0.0.C1\ndsVersion=ALL\ncmd=mkdir:ALL:ALL:errorquit:+DSH+/made\n")));
		assertTrue(new File(home, "made").isDirectory());
		// A first install also creates the backup directory.
		assertTrue(new File(home, "backup").isDirectory());
		// The value is exactly "TP1", with no separator in front, because the list was empty
		// before.
		assertEquals("TP1", props(home, "config/DSCommon.properties").getProperty("patchesInstalled"));
	}
}

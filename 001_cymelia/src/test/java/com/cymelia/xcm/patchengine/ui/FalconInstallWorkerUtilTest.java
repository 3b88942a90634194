/*
 * Installs single patch jars through the worker the installer uses. The tests check the version
 * gate, commands chosen by detected architecture, the backup setting taken from the environment
 * object, and the run instruction with its working and log folders. Each test builds its own home
 * with PatchTestSupport.
 */
package com.cymelia.xcm.patchengine.ui;

import static com.cymelia.xcm.patchengine.PatchTestSupport.control;
import static com.cymelia.xcm.patchengine.PatchTestSupport.home;
import static com.cymelia.xcm.patchengine.PatchTestSupport.install;
import static com.cymelia.xcm.patchengine.PatchTestSupport.jar;
import static com.cymelia.xcm.patchengine.PatchTestSupport.props;
import static com.cymelia.xcm.patchengine.PatchTestSupport.worker;
import static com.cymelia.xcm.patchengine.PatchTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installs patch jars through FalconInstallWorkerUtil as the installer does.
 */
public class FalconInstallWorkerUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void versionBlockAppliesOnlyOnItsVersion() throws Exception {
		// dsVersion names the product version the commands apply to, so the same jar behaves
		// differently on the second home below.
		File jar = jar(tmp, control("TP1", "1.0.0.C1", "locales=C;POSIX", "dsVersion=1.0.0.C1",
				"cmd=extract:ALL:ALL:errorquit:files/hello.txt:+DSH+/hello.txt"), "files/hello.txt", "hello");
		File home = home(tmp, "1.0.0.C1");
		assertTrue(install(home, null, jar));
		assertTrue(new File(home, "hello.txt").exists());
		assertEquals("TP1", props(home, "config/DSCommon.properties").getProperty("patchesInstalled"));
		// A non-empty performPatch.log shows that the install writes its log under the home's logs
		// folder, which the home helper creates.
		assertTrue(new File(home, "logs/performPatch.log").length() > 0);

		// On a home that reports 2.0.0.C1 the install fails, nothing is extracted and
		// patchesInstalled stays empty.
		File other = home(tmp, "2.0.0.C1");
		assertFalse(install(other, null, jar));
		assertFalse(new File(other, "hello.txt").exists());
		assertEquals("", props(other, "config/DSCommon.properties").getProperty("patchesInstalled"));
	}

	@Test
	public void commandsFollowTheDetectedArchitecture() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		FalconEnv env = worker().getFalconEnvironment(home.getPath());
		// The test is skipped unless the detected environment is 64-bit Linux with a 64-bit JRE,
		// because the expected files depend on that.
		assumeTrue(env.isLinux() && "64".equals(env.getsOsArchitecture()) && "64".equals(env.getsJREArchitecture()));
		// On such a host the Linux64Only and Linux64JDK commands run and the Linux32Only command
		// is skipped.
		assertTrue(install(home, env, jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL",
				"cmd=extract:Linux64Only:ALL:errorquit:a.txt:+DSH+/os64.txt",
				"cmd=extract:Linux64JDK:ALL:errorquit:a.txt:+DSH+/jdk64.txt",
				"cmd=extract:Linux32Only:ALL:errorquit:a.txt:+DSH+/os32.txt"), "a.txt", "a")));
		assertTrue(new File(home, "os64.txt").exists());
		assertTrue(new File(home, "jdk64.txt").exists());
		assertFalse(new File(home, "os32.txt").exists());
	}

	@Test
	public void backupSettingDecidesTheBackup() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		write(home, "a.txt", "old");
		File jar = jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL",
				"cmd=extract:ALL:ALL:errorquit:a.txt:+DSH+/new.txt",
				"cmd=copy:ALL:ALL:errorquit:+DSH+/new.txt:+DSH+/a.txt:true"), "a.txt", "new");
		FalconEnv env = worker().getFalconEnvironment(home.getPath());
		// The backup flag is read from the env passed to each install, so installing the same jar
		// twice shows a.txt.bak appearing only once the flag is true.
		env.setBackup("false");
		assertTrue(install(home, env, jar));
		assertFalse(new File(home, "a.txt.bak").exists());
		env.setBackup("true");
		assertTrue(install(home, env, jar));
		assertTrue(new File(home, "a.txt.bak").exists());
	}

	@Test
	public void runCommandRunsInItsWorkingFolder() throws Exception {
		File home = home(tmp, "1.0.0.C1");
		assertTrue(install(home, null, jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL",
				"cmd=mkdir:ALL:ALL:errorquit:+DSH+/work", "cmd=run:ALL:ALL:errorquit:touch ran.txt:+DSH+/work:+DSH+/logs"))));
		assertTrue(new File(home, "work/ran.txt").exists());
		assertTrue(new File(home, "logs/PatchEngine.stdOut").exists());
	}
}

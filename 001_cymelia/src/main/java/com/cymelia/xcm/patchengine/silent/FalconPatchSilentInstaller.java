/*
 * Drives a console install of patch jars into a Falcon directory through two entry points: an
 * interactive one that prompts on System.in and may end the JVM, and an unattended one that takes
 * LDAP settings and reports success as a boolean. Both set logging and the root directory from
 * installDir, require Falcon to be stopped, and fetch the sorted jar list. That list goes to the
 * worker's orderJarList, and patches are then installed in the worker's order, stopping at the
 * first failure. The class also serves as an uncaught-exception handler that keeps the latest
 * exception in a static reference.
 */
package com.cymelia.xcm.patchengine.silent;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.patchengine.ui.FalconEnv;
import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;
import com.cymelia.xcm.patchengine.ui.RootDirectoryConfig;
import com.cymelia.xcm.patchengine.ui.gui.FalconInstallManagerGUI;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FalconPatchSilentInstaller implements Thread.UncaughtExceptionHandler {

	private Logger logger = Logger.getLogger("falconPatchEngine.logs");
	/**
	 * Jars picked for installation, keyed by file with their display names; insertion order
	 * follows the order the user picked them, and picking the same jar again adds no second entry.
	 */
	LinkedHashMap<File, String> selectedJars = new LinkedHashMap<File, String>();
	/**
	 * Shared by every instance and thread; each uncaught exception overwrites the previous one, so
	 * it holds only the latest.
	 */
	public static AtomicReference<Exception> exception = new AtomicReference<Exception>();

	@Inject
	private RootDirectoryConfig rootDirectoryConfig;

	@Inject
	private InstallerGUIUtil guiUtil;

	@Inject
	private ResourceManager rm;

	public void launchSilentInstaller(boolean isAllJars, String installDir) throws Exception {

		guiUtil.setLogger(installDir);
		logger.setUseParentHandlers(false);
		rootDirectoryConfig.setFalconRootDirectory(installDir);

		boolean installAll = false;
		Scanner keyboard = new Scanner(System.in);

		logger.log(Level.INFO, "=============BEGINNING OF INSTALLATION=========" + guiUtil.getBuildVersion()
				+ "========");

		// Verify Falcon Status
		if (!guiUtil.isFalconStoppedViaPort(installDir)) {
			System.out.println("Please stop falcon.");
			// Ends the whole JVM with status 0 instead of returning, so the caller cannot
			// continue; the other System.exit calls in this method behave the same way.
			System.exit(0);
		}

		FalconInstallWorkerUtil falconInstallWorkerUtil = FalconInstallManagerGUI.getFalconInstallWorkerUtil();
		FalconEnv fe = falconInstallWorkerUtil.getFalconEnvironment(installDir);

		// Collect the jars available for installation.
		LinkedHashMap<File, String> availableJars = guiUtil.getJarListDisplayNamesSorted();

		// Three cases: a non-empty list with prompting, a non-empty list taking everything, or an
		// empty list that ends the program.
		if (!availableJars.isEmpty() && !isAllJars) {
			int index = 0;
			int selectedJar = 0;

			System.out.println("Available jars:");
			for (Map.Entry<File, String> entry : availableJars.entrySet()) {
				logger.log(Level.INFO, "Jars found: " + entry.getKey());
				System.out.println((index + 1) + " - " + entry.getValue());
				index++;
			}
			System.out.println("To select an item enter its number, or 0 when you are finished:");

			// Reads numbers until 0 is entered. For example, with three jars, entering 2 walks the
			// entries with i at 1 then 2 and stores the second; entering 4 prints the range hint
			// instead.
			while ((selectedJar = keyboard.nextInt()) != 0) {

				if (selectedJar <= availableJars.size()) {
					int i = 1;
					for (Map.Entry<File, String> entry : availableJars.entrySet()) {
						if (selectedJar == i) {
							selectedJars.put(entry.getKey(), entry.getValue());
							System.out.println(entry.getValue() + " has been selected.");
							break;
						}
						i++;
					}
					// Stops early once every jar is chosen; choosing a number already picked
					// leaves the size unchanged, so it does not count toward this.
					if (selectedJars.size() == availableJars.size()) {
						System.out.println("All jars have been selected.");
						break;
					}
				} else {
					System.out.println("Please enter a number between 1 and " + availableJars.size());
				}
			}
			logger.log(Level.INFO, "Selected Jars: " + selectedJars.toString());
		} else if (!availableJars.isEmpty() && isAllJars) {
			// The field now refers to the same map as the available list, not a copy.
			selectedJars = availableJars;
		} else {
			System.out.println(rm.getMessage("falcon.no.update.avalable"));
			System.exit(0);
		}

		falconInstallWorkerUtil.orderJarList(installDir, selectedJars, fe);
		ArrayList<String> installPatchList = falconInstallWorkerUtil.getInstallationPatchListOrdered();
		ArrayList<String> cantMeetRequirements = falconInstallWorkerUtil.getCanNeverMeetRequirements();
		boolean readyToInstall = true;

		// A null list means no jar was rejected; otherwise the user sees both lists, and only an
		// answer of n, in any letter case, cancels.
		if (cantMeetRequirements != null) {
			System.out.println("Certain jar(s) file did not meet the requirements.");
			System.out.println(rm.getMessage("falcon.patches.will.be.installed") + installPatchList);
			System.out.println(rm.getMessage("falcon.patches.will.not.be.installed") + cantMeetRequirements);
			System.out.println(rm.getMessage("falcon.continue.installation") + "[y/n]:");
			String userAnswer = keyboard.next();
			if (userAnswer.equalsIgnoreCase("n")) {
				readyToInstall = false;
			}
		}
		if (readyToInstall) {
			for (String readyPatch : installPatchList) {
				installAll = falconInstallWorkerUtil.readyPatch(readyPatch, installDir);
				// Waits two seconds after each patch before checking its result.
				Thread.sleep(2 * 1000);
				if (!installAll) {
					System.out.println(rm.getMessage("error.installing.patch"));
					break;
				}
				System.out.println(rm.getMessage("message.success"));
			}
		} else {
			System.out.println("User ended installation.");
			System.exit(0);
		}
		// Closing the Scanner also closes System.in; this line is only reached when none of the
		// exits above ran.
		keyboard.close();

	}

	/**
	 * Installs every jar found into installDir without asking anything, for the Falcon installer;
	 * a jar that needs authentication posts with the LDAP coordinator's credentials.
	 * Returns false as soon as a jar fails to install.
	 */
	public boolean launchSilentInstaller(String installDir, LDAPConfig ldapConfig) throws Exception {

		guiUtil.setLogger(installDir);
		rootDirectoryConfig.setFalconRootDirectory(installDir);
		logger.log(Level.INFO, "=============BEGINNING OF INSTALLATION=========" + guiUtil.getBuildVersion()
				+ "========");
		if (!guiUtil.isFalconStoppedViaPort(installDir)) {
			System.out.println("Please stop falcon.");
			return false;
		}

		FalconInstallWorkerUtil falconInstallWorkerUtil = FalconPatchSilentInstallManager.getFalconInstallWorkerUtil();
		LinkedHashMap<File, String> availableJars = guiUtil.getJarListDisplayNamesSorted();
		// Unlike the interactive path, an empty list only prints a message and the run goes on.
		if (availableJars.isEmpty()) {
			System.out.println(rm.getMessage("falcon.no.update.avalable"));
		}
		falconInstallWorkerUtil.orderJarList(installDir, availableJars, falconInstallWorkerUtil.getFalconEnvironment(installDir));
		if (falconInstallWorkerUtil.getCanNeverMeetRequirements() != null) {
			System.out.println(rm.getMessage("falcon.patches.will.not.be.installed") + falconInstallWorkerUtil.getCanNeverMeetRequirements());
		}
		// Patches are installed in the worker's order; the first failure returns false and later
		// patches are skipped.
		for (String readyPatch : falconInstallWorkerUtil.getInstallationPatchListOrdered()) {
			if (!falconInstallWorkerUtil.readyPatch(readyPatch, installDir, ldapConfig)) {
				System.out.println(rm.getMessage("error.installing.patch"));
				return false;
			}
			System.out.println(rm.getMessage("message.success"));
		}
		return true;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Only Exception subclasses are recorded; Errors and other Throwables are dropped.
		if (e instanceof Exception) {
			handleException(t, (Exception) e);
		}
	}

	private void handleException(Thread t, Exception e) {
		exception.set(e);
	}
}

/*
 * Runs a non-interactive patch installation against a Falcon home directory. It records the root
 * directory and stops unless the port check reports Falcon as stopped. It then collects the sorted
 * jar list and has the worker utility order it, setting aside any jars that cannot meet their
 * requirements. The ordered patches are installed one at a time with the LDAP settings, and the
 * first failure ends the run with false. As an uncaught-exception handler, the class also keeps
 * the last thread Exception in a static reference that other code can read afterwards.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>FalconPatchSilentInstaller</code> is responsible for initiating the
 * Falcon upgrade installation.
 */

public class FalconPatchSilentInstaller implements Thread.UncaughtExceptionHandler{
	@Inject private RootDirectoryConfig rootDirectoryConfig;
	@Inject private PatchUtil patchUtil;
	@Inject private ResourceManager rm;

	private Logger logger=Logger.getLogger(FalconPatchSilentInstaller.class.getName());
	/**
	 * Keeps its empty initial map when no update jars are found, so orderJarList is then handed an
	 * empty, non-null map.
	 */
	LinkedHashMap< File, String> selectedJars = new LinkedHashMap< File, String>();

	/**
	 * Static, so one value is shared by every instance and thread.
	 */
	public static AtomicReference<Exception> exception = new AtomicReference<Exception>();

	public FalconPatchSilentInstaller() {
	}

	/**
	 * Silent-mode FalconPatch Installation entry point
	 */
	public boolean launchSilentInstaller(final String falconHome, LDAPConfig ldapConfig) throws Exception {
		// Stays false until a patch succeeds, so a running Falcon or an empty ordered list both
		// return false.
		boolean patchInstallResult = false;
		logger.log(Level.INFO, "=============BEGINNING OF INSTALLATION========="+patchUtil.getBuildVersion(falconHome)+"========");
		rootDirectoryConfig.setFalconRootDirectory(falconHome);
		if(!patchUtil.isFalconStoppedViaPort(falconHome)){
			System.out.println("Please stop falcon.");
			logger.log(Level.INFO, "Please stop falcon.");
			return patchInstallResult;
		}
		FalconInstallWorkerUtil falconInstallWorkerUtil=SilentPatchManager.getFalconInstallWorkerUtil();
		FalconEnv falconEnv=falconInstallWorkerUtil.getFalconEnvironment(falconHome);
		LinkedHashMap<File, String> jarDisplayNames=patchUtil.getJarListDisplayNamesSorted();
		if(!jarDisplayNames.isEmpty()){
			selectedJars=jarDisplayNames;
		} else{
			System.out.println(rm.getMessage("falcon.no.update.avalable"));
			logger.log(Level.INFO, rm.getMessage("falcon.no.update.avalable"));
		}
		falconInstallWorkerUtil.orderJarList(falconHome, selectedJars, falconEnv);
		ArrayList<String> installationPatchListOrdered= falconInstallWorkerUtil.getInstallationPatchListOrdered();
		ArrayList<String> canNeverMeetRequirements=falconInstallWorkerUtil.getCanNeverMeetRequirements();
		boolean result=true;
		// Only a non-null list triggers the report; an empty but non-null list still prints it.
		if(canNeverMeetRequirements!=null){
			System.out.println("Certain jar(s) file did not meet the requirements.");
			System.out.println(rm.getMessage("falcon.patches.will.be.installed")+installationPatchListOrdered);
			System.out.println(rm.getMessage("falcon.patches.will.not.be.installed")+ canNeverMeetRequirements);
		}
		if(result){
			// Patches are installed in the order the worker utility produced.
			for(final String currentInstallationPatch:  installationPatchListOrdered){
				patchInstallResult=falconInstallWorkerUtil.readyPatch(currentInstallationPatch, falconHome, ldapConfig);
				// The two-second pause follows every patch, including the last, before its result
				// is checked.
				Thread.sleep(2000);
				// The first failing patch stops the loop, and later patches are never attempted.
				if(!patchInstallResult){
					System.out.println(rm.getMessage("error.installing.patch"));
					return patchInstallResult;
				} else{
					System.out.println(rm.getMessage("falcon.patch.installation.status.success"));
				}
			}
		} else{
			System.out.println("User ended installation.");
			return patchInstallResult;
		}
		// This is the result of the last patch, which is true only when every patch in the list
		// succeeded.
		return patchInstallResult;
	}

	/**
	 * Captures uncaught exceptions for the silent installer.
	 * @param thread
	 * @param throwable
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Errors and other non-Exception throwables are dropped, and a later exception overwrites
		// an earlier one.
		if(throwable instanceof Exception){
			exception.set((Exception)throwable);
		}
	}
}

package com.cymelia.xcm.patchengine.ui;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.cymelia.xcm.patchengine.silent.FalconPatchSilentInstallManager;
import com.cymelia.xcm.patchengine.ui.gui.FalconInstallManagerGUI;
import com.cymelia.xcm.patchengine.ui.gui.InstallerWizardController;

import java.awt.EventQueue;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Entry point to the Falcon Patch installer.
 */
public class FalconPatchInstaller {
	@Inject private InstallerWizardController wizardController;
	@Inject private JFrame installerFrame;
	@Inject private ResourceManager rm;
	
	@Inject @Named("cardPanel") JPanel cardPanel;
	JButton exitBtn, nextBtn, previousBtn, finishBtn;
	JPanel buttonPanel;
	@Inject private RootDirectoryConfig rootDirectoryConfig;
	@Inject private static InstallerGUIUtil guiUtil;
	private static Logger logger = Logger.getLogger("falconPatchEngine.logs");	
	
	// using the apache commons to manage command line options
	private static Options options;
	
	/**
	 * Constructor - use Guice injection
	 */
	@Inject private FalconPatchInstaller(){}

	/**
	 * Running the main starts the event triggers
	 * 
	 * @param args
	 */
	public static void main(final String args[]) {
		// Parsing and launching run on the Swing event thread. Any exception, including bad
		// options, is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// create command line options
					buildOptions();
					CommandLine line;
					line = new BasicParser().parse(options, args);
			    	// if we don't have -s launch the gui
					if (! line.hasOption("s")){
						// Without -s, the first argument, if any, is passed to the GUI as given.
						FalconInstallManagerGUI.getFalconPatchInstallerGUI().launchInstaller(args.length > 0 ? args[0] : null);
			    	}
			    	else{
						if (line.hasOption("y")){
							// The jar path is read by position in args, not from the parsed
							// options. It must come right after the flags, as in "-s path"
							// (args[1]) or "-s -y path" (args[2]).
							FalconPatchSilentInstallManager.getFalconPatchSilentInstaller().launchSilentInstaller(true, args[2]);
						}
						else{
							FalconPatchSilentInstallManager.getFalconPatchSilentInstaller().launchSilentInstaller(false, args[1]);
						}
					}  
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the command line options of this installer. </br>
	 * See resource file for option descriptions.
	 */
	private static void buildOptions() {
		// The options are rebuilt on every launch. getOptions returns null until this has run.
		options = new Options();
		@SuppressWarnings("static-access")
		Option opt = OptionBuilder.withDescription(FalconPatchSilentInstallManager.getResourceManager().getMessage("silent.install.option.desc")).isRequired(false).hasArg(false).create("s");
		@SuppressWarnings("static-access")
		Option optAll = OptionBuilder.withDescription(FalconPatchSilentInstallManager.getResourceManager().getMessage("include.all.option.desc")).isRequired(false).hasArg(false).create("y");
		options.addOption(opt);
		options.addOption(optAll);
	}
	/**
	 * getter for the command line options
	 * @return the options
	 */
	public static Options getOptions(){
		return options ;
	}

}

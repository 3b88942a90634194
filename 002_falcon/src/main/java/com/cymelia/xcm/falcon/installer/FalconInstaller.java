/*
 * Entry point that picks the installer mode on the Swing event thread. With no arguments it
 * launches the graphical installer. With any arguments it parses a required -f option and hands
 * its value, an answer file path, to the silent installer.
 */
package com.cymelia.xcm.falcon.installer;

import com.cymelia.xcm.falcon.installer.silent.FalconSilentInstallManager;
import com.cymelia.xcm.falcon.installer.ui.FalconGUIInstallManager;

import java.awt.EventQueue;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class FalconInstaller {
	private static Options options;
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					if (args.length == 0) {
						FalconGUIInstallManager.getFalconGUIInstaller().launchInstaller();
					} else {
						// Must run before getOptions, which otherwise returns null.
						buildOptions();
						CommandLineParser parser = new BasicParser();
			      	try {
			      		CommandLine cmdline = parser.parse( getOptions(), args );
			      		String answerFilePath = cmdline.getOptionValue("f");
			      		FalconSilentInstallManager.getFalconSilentInstaller().launchSilentInstaller(answerFilePath);
			      	} catch(ParseException e) {
			    		// A missing -f or any other parse failure prints the message and ends
			    		// without installing.
			    		System.out.println("Missing Option: " + e.getMessage());
			      	}
			      }	
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});
	}
	
	private static void buildOptions() {
		options = new Options();
		// OptionBuilder keeps these settings in static state until create consumes and resets
		// them, so all of these calls must come before create.
		OptionBuilder.withDescription(FalconSilentInstallManager.getResourceManager().getMessage("silent.install.option.file.desc"));
		OptionBuilder.isRequired();
		OptionBuilder.hasArg();
		Option answerFileOption = OptionBuilder.create( "f" );
		options.addOption(answerFileOption);	
	}

	public static Options getOptions() {
		return options;
	}

}

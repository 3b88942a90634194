/*
 * Rewrites a setup script in the install's bin directory so that lines starting with a platform
 * key point at INSTALL_DIR. The file name and key come from OSSpecificPropertyHelper; Windows
 * entries load at class init and update swaps in the Linux entries when running on Linux.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.jgoodies.common.base.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SetupDocushare implements ConfigurationFile {
	private static final Logger logger = Logger.getLogger(SetupDocushare.class.getName());
	
	private static String NAME = OSSpecificPropertyHelper.getInstance().getValue("windows.setup.docushare.file");
	/**
	 * INSTALL_DIR is inherited from ConfigurationFile.
	 */
	private static String FULL_PATH = INSTALL_DIR + File.separator + "bin" + File.separator + NAME;
	private static String pathKey = OSSpecificPropertyHelper.getInstance().getValue("windows.setup.docushare.pathkey");
	
	@Override
	public void update() throws Exception {
		if(SystemUtils.IS_OS_LINUX) {
			// These are static fields, so once reassigned they keep the Linux values for the whole
			// class.
			NAME = OSSpecificPropertyHelper.getInstance().getValue("linux.setup.docushare.file");
			FULL_PATH = INSTALL_DIR + File.separator + "bin" + File.separator + NAME;
			pathKey = OSSpecificPropertyHelper.getInstance().getValue("linux.setup.docushare.pathkey");
		}
		logger.log(Level.INFO,"Updating file..." + FULL_PATH);
		String currentLine;
		File file = new File(FULL_PATH);
		BufferedReader input =  new BufferedReader(new FileReader(file));
		// The whole file is read into memory first, because the FileWriter opened below truncates
		// it.
		List<String> list = new ArrayList<String>();
		while ((currentLine = input.readLine()) != null) {
			if(currentLine.startsWith(pathKey)) {
				logger.log(Level.INFO,"Editing line that starts with " + currentLine);
				// The whole line becomes key plus INSTALL_DIR, so anything after the key is
				// dropped; every line with the key is replaced.
				currentLine = pathKey + INSTALL_DIR;
			}
			// Each line is written back with a "\n" ending, whatever ending it had before.
			list.add(currentLine+"\n");
		}
		FileWriter out = new FileWriter(file.getAbsolutePath());
		String[] lines = list.toArray(new String[0]);
		for(int i=0; i<lines.length; i++) {
			out.write(lines[i]);
		}
		out.close();
		input.close();
	}
}

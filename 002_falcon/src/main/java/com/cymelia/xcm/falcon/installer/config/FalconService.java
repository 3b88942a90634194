/*
 * Rewrites a service script in the Tomcat bin folder under INSTALL_DIR, replacing each line that
 * starts with a path key with the key followed by INSTALL_DIR. The file name and key come from
 * OSSpecificPropertyHelper: the windows keys are loaded when the class loads and swapped for the
 * linux keys on Linux when update runs.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.jgoodies.common.base.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FalconService  implements ConfigurationFile{

    private static final Logger logger = Logger.getLogger(FalconService.class.getName());
    /**
     * These statics are set from the windows keys at class load and reassigned by update on Linux,
     * so every instance shares whichever values were set last.
     */
    private static String FILE_NAME = OSSpecificPropertyHelper.getInstance().getValue("windows.falcon.service.file");
    private static String CONFIG_FILE_PATH = INSTALL_DIR + File.separator + "tomcat" + File.separator + "bin" + File.separator + FILE_NAME;
    private static String pathKey = OSSpecificPropertyHelper.getInstance().getValue("windows.falcon.service.pathkey");

    @Override
    public void update() throws IOException {

        if(SystemUtils.IS_OS_LINUX) {
            FILE_NAME = OSSpecificPropertyHelper.getInstance().getValue("linux.falcon.service.file");
            CONFIG_FILE_PATH = INSTALL_DIR + File.separator + "tomcat" + File.separator + "bin" + File.separator + FILE_NAME;
            pathKey = OSSpecificPropertyHelper.getInstance().getValue("linux.falcon.service.pathkey");
        }

        logger.log(Level.INFO, "Updating file..." + CONFIG_FILE_PATH);
        String line;

        File file = new File(CONFIG_FILE_PATH);

        BufferedReader input =  new BufferedReader(new FileReader(file));
        List<String> list = new ArrayList<String>();
        line = input.readLine();
        while(line != null) {
            // The whole line is replaced, not just its value; for example key "K=" with
            // INSTALL_DIR "/opt/x" gives "K=/opt/x", for each matching line.
            if (line.startsWith(pathKey)) {
                line = pathKey + INSTALL_DIR;
            }
            // readLine strips the line ending, so every line is written back ending in "\n": CRLF
            // endings become LF and the file always ends in a newline.
            list.add(line + "\n");
            line = input.readLine();
        }
        // The full file is already held in the list, which matters because this FileWriter
        // truncates the same file on opening.
        FileWriter out = new FileWriter(file.getAbsolutePath());

        String[] lines = list.toArray(new String[0]);
        for(int i=0 ; i < lines.length; i++) {
            out.write(lines[i]);
        }
        out.close();
        input.close();

    }

}

/*
 * Shared path constants, computed from user.dir once at initialization, plus the single update
 * method that each configuration file class implements to rewrite its file.
 */
package com.cymelia.xcm.falcon.installer.config;

import java.io.File;

public interface ConfigurationFile{

    public static final String INSTALL_DIR = System.getProperty("user.dir");
    public static final String CONFIG_DIR = INSTALL_DIR + File.separator
            + "config";
    public static final String TOMCAT_HOME = INSTALL_DIR + File.separator
            + "tomcat";
    public static final String FALCON_INSTALL_URL = "/spyglass/falcon/install";

    public abstract void update() throws Exception;
}

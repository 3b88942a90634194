/*
 * Generates the IIS web.config file from a classpath template, filling its placeholders with the
 * Falcon context path and the connect key context root, and overwrites any existing file.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.InstallerConstants;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IISWebConfig implements ConfigurationFile {

    private static final Logger logger = Logger.getLogger(IISWebConfig.class.getName());
    private static final String IIS_WEB_CONFIG_FILE = InstallerConstants.IIS_WEB_CONFIG;
    private static final String IIS_WEB_CONFIG_FILE_TEMPLATE = "/templates/webConfig.ftl";

    private String falconContextRoot;
    private String connectKeyContextRoot;

    public IISWebConfig(String falconContextRoot, String connectKeyContextRoot) {
        this.falconContextRoot = falconContextRoot;
        this.connectKeyContextRoot = connectKeyContextRoot;
    }

    @Override
    public void update() throws Exception {

        Path webConfigFilePath = Paths.get(IIS_WEB_CONFIG_FILE);
        logger.log(Level.INFO, "Updating file..." + webConfigFilePath);

        // A null or empty root gives "", and any other root is trimmed and given a trailing slash,
        // e.g. " falcon " becomes "falcon/"; a root of only spaces becomes "/".
        final String falconCtxPath = (falconContextRoot == null || (falconContextRoot != null && falconContextRoot.isEmpty())) ? "" : falconContextRoot.trim() + "/";
        final Object[] args = {falconCtxPath, connectKeyContextRoot};
        // MessageFormat puts falconCtxPath into {0} and connectKeyContextRoot into {1}; it treats
        // single quotes in the template as quoting, so a literal apostrophe there must be doubled.
        String formattedLine = MessageFormat.format(FalconInstallerUtil.readResourceFile(IIS_WEB_CONFIG_FILE_TEMPLATE), args);
        // getBytes uses the platform default charset, and REPLACE_EXISTING lets the copy overwrite
        // an existing web.config rather than fail.
        Files.copy(new ByteArrayInputStream(formattedLine.getBytes()), webConfigFilePath, StandardCopyOption.REPLACE_EXISTING);
        logger.log(Level.INFO, "############# web.config file updated for IIS #############");
    }
}

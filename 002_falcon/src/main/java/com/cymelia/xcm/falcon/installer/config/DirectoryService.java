/*
 * Rewrites the LDAP directory settings XML in the config directory from the LDAPConfig and
 * LDAPPropertyMappingConfig given at construction. update parses the existing file with JDOM,
 * edits it in place and writes it back to the same path, so the file must already exist with the
 * element structure it walks. Along the way it sets or clears the Apache LDAP config path by web
 * server type, copies the default ObjectDataUser and ObjectDataGroup blocks for the chosen server
 * type into the active server config, and rewrites the user and group attribute mappings,
 * connection settings and user-level group row. getServerType supplies the numeric code used both
 * to pick those defaults and as the ServerType text.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.jgoodies.common.base.SystemUtils;
import com.cymelia.docushare.util.JDOMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class DirectoryService implements ConfigurationFile {

    private static final Logger logger = Logger.getLogger(DirectoryService.class.getName());
    private static final String NAME = "DirectoryService.xml";
    /**
     * CONFIG_DIR is not declared here, so it is reached through the ConfigurationFile interface
     * this class implements.
     */
    private static final String CONFIG_FILE_PATH = CONFIG_DIR + File.separator + NAME;
    private LDAPConfig ldapConfig;
    private LDAPPropertyMappingConfig ldapPropertyMappingConfig;

    public DirectoryService(LDAPConfig ldapConfig, LDAPPropertyMappingConfig ldapPropertyMappingConfig) {
        this.ldapConfig = ldapConfig;
        this.ldapPropertyMappingConfig=ldapPropertyMappingConfig;
    }

    @Override
    public void update() throws Exception {
        logger.log(Level.INFO, "Updating file..." + CONFIG_FILE_PATH);
        // A GlobalPropertyMapRow is rewritten only when its DSProperty text equals one of these
        // keys exactly; rows with any other key keep their LDAPAttribute.
        String usernameProperty = "com.cymelia.xcm.elf.User/username";
        String givennameProperty = "com.cymelia.xcm.elf.User/givenName";
        String familynameProperty = "com.cymelia.xcm.elf.User/familyName";
        String titleProperty = "com.cymelia.xcm.elf.Displayable/title";
        String summaryProperty = "com.cymelia.xcm.elf.Displayable/summary";
        String descriptionProperty = "com.cymelia.xcm.elf.Displayable/description";
        String emailProperty = "com.cymelia.xcm.elf.User/emailAddress";
        String keywordsProperty = "com.cymelia.xcm.elf.Displayable/keywords";

        LDAPConfig.LDAPServerType serverType = ldapConfig.getLdapServerType();
        File propertyFile = new File(CONFIG_FILE_PATH);
        Document document = JDOMUtil.jdomParse(propertyFile);
        Element rootEle = document.getRootElement();

        String ldapConfigFilePath;
        String ldapConfigFile;
        // On Linux, a web server home containing "apache2" selects the ubuntu property keys and
        // any other home selects the centos keys; every other OS uses the windows keys. Both
        // values are looked up whatever the web server type, though only the Apache branch below
        // uses them.
        if (SystemUtils.IS_OS_LINUX) {
            if (ldapConfig.getWebServerHome().contains("apache2")) {
                ldapConfigFilePath = OSSpecificPropertyHelper.getInstance().getValue("ubuntu.apache.ldap.conf.file.available.dir");
                ldapConfigFile = OSSpecificPropertyHelper.getInstance().getValue("ubuntu.apache.ldap.conf.file");
            } else {
                ldapConfigFilePath = OSSpecificPropertyHelper.getInstance().getValue("centos.apache.conf.d.path");
                ldapConfigFile = OSSpecificPropertyHelper.getInstance().getValue("centos.apache.ldap.conf.file");
            }
        } else {
            ldapConfigFilePath = OSSpecificPropertyHelper.getInstance().getValue("windows.apache.ldap.conf.file.dir");
            ldapConfigFile = OSSpecificPropertyHelper.getInstance().getValue("windows.apache.ldap.conf.file");
        }

        if (LDAPConfig.WebServerType.APACHE.equals(ldapConfig.getWebServerType())) {
            logger.log(Level.INFO, "Adding ApacheLDAPConfigFilePath to " + NAME);
            Element apacheLDAPConfigFilePathElement;
            // Reusing an existing element keeps repeated runs from adding a second one; a new
            // element goes in at content index 2 of the root, and JDOM counts every content node
            // there, text nodes included.
            if (rootEle.getChild("ApacheLDAPConfigFilePath") == null) {
                apacheLDAPConfigFilePathElement = new Element("ApacheLDAPConfigFilePath");
                rootEle.addContent(2, apacheLDAPConfigFilePathElement);
            } else {
                apacheLDAPConfigFilePathElement = rootEle.getChild("ApacheLDAPConfigFilePath");
            }
            // The path is home, directory and file joined by the platform separator; for example
            // home H, directory D and file F on Linux give "H/D/F".
            apacheLDAPConfigFilePathElement.setText(ldapConfig.getWebServerHome() + File.separator + ldapConfigFilePath + File.separator + ldapConfigFile);
            apacheLDAPConfigFilePathElement.setAttribute(new Attribute("version", ldapConfig.getWebServerVersion().getVersion()));
        } else if (LDAPConfig.WebServerType.IIS.equals(ldapConfig.getWebServerType())) {
            logger.log(Level.INFO, "Server is IIS, ApacheLDAPConfigFilePath not needed");
            // For IIS the element is kept but emptied and its version attribute dropped; web
            // server types other than Apache and IIS leave it untouched.
            if (rootEle.getChild("ApacheLDAPConfigFilePath") != null) {
                logger.log(Level.INFO, "Removing content of ApacheLDAPConfigFilePath to " + NAME);
                Element apacheLDAPConfigFilePathElement = rootEle.getChild("ApacheLDAPConfigFilePath");
                apacheLDAPConfigFilePathElement.setText("");
                apacheLDAPConfigFilePathElement.removeAttribute("version");
            }
        }

        // Each getChild in these chains assumes the element exists; a missing one throws
        // NullPointerException before anything is written back.
        Element configEle = rootEle.getChild("DirConfigLDAPServers").getChild("DirConfigLDAP").getChild("Config");
        Element serverTypeEle = configEle.getChild("ServerTypeConfig").getChild("ServerType");
        Element userRdnKeyEle = configEle.getChild("ServerTypeConfig").getChild("UserRdnKey");
        Element groupRdnKeyEle = configEle.getChild("ServerTypeConfig").getChild("GroupRdnKey");
        // The XPath picks the default DirServer whose ServerType equals the code, e.g.
        // ACTIVE_DIRECTORY gives "0" and so DirServer[Config/ServerType='0']. The clone is needed
        // because JDOM will not add an element that still has a parent.
        Element objectDataUser = (Element) JDOMUtil.selectElement(document,
                "/DirectoryServiceConfig/DirServersDefaultConfig"
                + "/DirServer[Config/ServerType='" + getServerType(serverType) + "']"
                + "/Config/ObjectDataUser").clone();
        Element objectDataGroup = (Element) JDOMUtil.selectElement(document,
                "/DirectoryServiceConfig/DirServersDefaultConfig"
                + "/DirServer[Config/ServerType='" + getServerType(serverType) + "']"
                + "/Config/ObjectDataGroup").clone();
        // Active Directory gets "CN" for both RDN keys; any other server type gets "uid" for users
        // and "cn" for groups.
        serverTypeEle.setText(this.getServerType(serverType));
        userRdnKeyEle.setText(LDAPConfig.LDAPServerType.ACTIVE_DIRECTORY.equals(serverType) ? "CN" : "uid");
        groupRdnKeyEle.setText(LDAPConfig.LDAPServerType.ACTIVE_DIRECTORY.equals(serverType) ? "CN" : "cn");
        // removeChild drops only the first child with that name; the fresh clones are then
        // appended at the end of ServerTypeConfig, so a rerun replaces the blocks instead of
        // piling them up.
        configEle.getChild("ServerTypeConfig").removeChild("ObjectDataUser");
        configEle.getChild("ServerTypeConfig").removeChild("ObjectDataGroup");
        configEle.getChild("ServerTypeConfig").addContent(objectDataUser);
        configEle.getChild("ServerTypeConfig").addContent(objectDataGroup);

        final Element globalPropMapEle = configEle.getChild("GlobalPropertyMapUsers")
                .getChild("GlobalPropertyMap");
        for (Element childNode : JDOMUtil.getElementChildren(globalPropMapEle)) {
            if (childNode.getName().equals("GlobalPropertyMapRow")) {
                Element dsPropEle = childNode.getChild("DSProperty");
                if (dsPropEle.getText().equals(usernameProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getUserName());
                } else if (dsPropEle.getText().equals(givennameProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getFirstName());
                } else if (dsPropEle.getText().equals(familynameProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getLastName());
                } else if (dsPropEle.getText().equals(emailProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getEmail());
                }
            }
        }
        final Element globalPropMapGroupEle = configEle.getChild("GlobalPropertyMapGroups")
                .getChild("GlobalPropertyMap");
        // Group rows are matched against the Displayable keys only; user keys such as username are
        // not looked for here.
        for (Element childNode : JDOMUtil.getElementChildren(globalPropMapGroupEle)) {
            if (childNode.getName().equals("GlobalPropertyMapRow")) {
                Element dsPropEle = childNode.getChild("DSProperty");
                if (dsPropEle.getText().equals(titleProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getTitle());
                } else if (dsPropEle.getText().equals(summaryProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getSummary());
                } else if (dsPropEle.getText().equals(descriptionProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getDescription());
                } else if (dsPropEle.getText().equals(keywordsProperty)) {
                    childNode.getChild("LDAPAttribute").setText(ldapPropertyMappingConfig.getKeywords());
                }
            }
        }

        Element basicConfigEle = configEle.getChild("BasicConfig");
        Element hostsEle = basicConfigEle.getChild("Hosts");
        Element enableSSLEle = basicConfigEle.getChild("EnableSSL");
        Element nameSpaceRootEle = basicConfigEle.getChild("NamespaceRoot");
        Element agentDNEle = basicConfigEle.getChild("AgentDN");
        Element agentPwdEle = basicConfigEle.getChild("AgentPassword");
        Element portEle = basicConfigEle.getChild("Port");
        hostsEle.setText(ldapConfig.getLdapHost());
        // The flag is written as the text "true" or "false".
        enableSSLEle.setText(new Boolean(ldapConfig.isEnableSSLForLDAPServer()).toString());
        nameSpaceRootEle.setText(ldapConfig.getRootDIT());
        agentDNEle.setText(ldapConfig.getAgentDN());
        agentPwdEle.setText(ldapConfig.getAgentPassword());
        portEle.setText(ldapConfig.getLdapPort());

        // Only the first UserLevelGroupRow is updated; any further rows keep their values.
        Element userLevelGrpRowEle = configEle.getChild("UserLevelGroup").getChild("UserLevelGroupRows")
                .getChild("UserLevelGroupRow");
        Element DITRootEle = userLevelGrpRowEle.getChild("DITRoot");
        Element userLevelGrpsAssignedEle = userLevelGrpRowEle.getChild("UserLevelGroupAssigned");
        DITRootEle.setText(ldapConfig.getSiteAdminDN());
        // The same fixed value is written on every run, whatever the LDAP settings are.
        userLevelGrpsAssignedEle.setText("44");

        JDOMUtil.jdomToFile(document, propertyFile.getPath(), true);
    }

    /**
     * Maps ACTIVE_DIRECTORY to "0" and APACHE_DIRECTORY to "1"; any other type gives "-1", and
     * update then builds its default-block XPath with ServerType '-1'. A null argument throws
     * NullPointerException in the switch.
     */
    private String getServerType(LDAPConfig.LDAPServerType serverType) {
        switch (serverType) {
            case ACTIVE_DIRECTORY:
                return "0";
            case APACHE_DIRECTORY:
                return "1";
            default:
                return "-1";
        }
    }
}

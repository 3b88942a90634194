/*
 * Builds the form for the LDAP server and the web server, and checks what was entered. Each field
 * is bound through the injected BeanAdapter to a property of one LDAPConfig bean, so edits reach
 * the bean at once and the page needs no save step. InstallerGUIUtil lays out the rows and wraps
 * them beside the banner. createPagePanel has to run before getPagePanel, which returns null until
 * then. validate hands the bean's own checks to an alert.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The page where the LDAP server Falcon authenticates against and the web server in front of
 * Falcon are entered.
 */
public class ConfigureLDAPPage implements FalconInstallerPage {

	@Inject private InstallerGUIUtil guiUtil;
	@Inject private BeanAdapter<LDAPConfig> ldapConfigAdapter;

	private JPanel pagePanel;

	/**
	 * The constructor is private but marked for injection, so Guice creates the page through
	 * reflection and fills the fields above; the page is meant to come from the injector, not from
	 * new.
	 */
	@Inject
	private ConfigureLDAPPage() {
	}

	/**
	 * Lays out a label and a field bound to LDAPConfig for each setting.
	 */
	@Override
	public JPanel createPagePanel() {
		// Labels and fields are matched by index: getFormPagePanel puts labelKeys[i] beside
		// fields[i] and loops over fields.length. Both arrays must keep the same order, because an
		// extra label is ignored and a missing one throws ArrayIndexOutOfBoundsException.
		String[] labelKeys = {"label.ldap.server.type", "label.ldap.host", "label.ldap.port", "label.ldap.ssl",
				"label.ldap.root.dit", "label.ldap.agent.dn", "label.ldap.agent.password",
				"label.ldap.coordinator.dn", "label.ldap.coordinator.password", "label.ldap.site.admin.dn",
				"label.web.server.type", "label.web.server.version", "label.web.server.host",
				"label.web.server.port", "label.web.server.home", "label.web.server.ssl",
				"label.web.server.autoconfig"};
		// Each string must name a property of LDAPConfig. Passing false to createTextField commits
		// on every keystroke rather than on focus loss. The combo boxes list every enum constant
		// and store the choice in the bean. Check boxes get no text of their own because their
		// label sits in the left column.
		JComponent[] fields = {
				BasicComponentFactory.createComboBox(new SelectionInList<>(LDAPConfig.LDAPServerType.values(),
						ldapConfigAdapter.getValueModel("ldapServerType"))),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("ldapHost"), false),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("ldapPort"), false),
				BasicComponentFactory.createCheckBox(ldapConfigAdapter.getValueModel("enableSSLForLDAPServer"), null),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("rootDIT"), false),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("agentDN"), false),
				BasicComponentFactory.createPasswordField(ldapConfigAdapter.getValueModel("agentPassword"), false),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("coordinatorDN"), false),
				BasicComponentFactory.createPasswordField(ldapConfigAdapter.getValueModel("coordinatorPassword"), false),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("siteAdminDN"), false),
				BasicComponentFactory.createComboBox(new SelectionInList<>(LDAPConfig.WebServerType.values(),
						ldapConfigAdapter.getValueModel("webServerType"))),
				BasicComponentFactory.createComboBox(new SelectionInList<>(LDAPConfig.WebServerVersion.values(),
						ldapConfigAdapter.getValueModel("webServerVersion"))),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("webServerHost"), false),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("webServerPort"), false),
				BasicComponentFactory.createTextField(ldapConfigAdapter.getValueModel("webServerHome"), false),
				BasicComponentFactory.createCheckBox(ldapConfigAdapter.getValueModel("enableSSLForWebServer"), null),
				BasicComponentFactory.createCheckBox(ldapConfigAdapter.getValueModel("enableAutoCfgForWebServer"), null)};

		// Kept so getPagePanel can hand back the same panel later.
		pagePanel = guiUtil.getFormPagePanel("page.title.ldap", labelKeys, fields);
		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	/**
	 * Validates the settings, the LDAP server and, if it is to be configured, the web server
	 * through LDAPConfig, showing what is wrong.
	 */
	@Override
	public boolean validate() {
		// Returns true only when the bean's ValidationResult is empty; otherwise an alert lists
		// the messages and false is returned.
		return guiUtil.showValidationResult(ldapConfigAdapter.getBean().validate());
	}
}

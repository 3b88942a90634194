package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The page where the connection to the Oracle database of Falcon is entered. If the user or the
 * tablespaces are to be created, the tablespaces page follows.
 */
public class ConfigureOraclePage implements FalconInstallerPage {

	@Inject private InstallerWizardController wizardController;
	@Inject private InstallerGUIUtil guiUtil;
	@Inject private BeanAdapter<OracleConfig> oracleConfigAdapter;

	private JPanel pagePanel;

	@Inject
	private ConfigureOraclePage() {
	}

	/**
	 * Lays out a label and a field bound to OracleConfig for each setting; the port defaults to 1521.
	 */
	@Override
	public JPanel createPagePanel() {
		oracleConfigAdapter.getBean().setDbPort("1521");
		String[] labelKeys = {"label.db.user", "label.db.password", "label.db.confirm.password", "label.db.host.name",
				"label.db.port", "label.db.sid", "label.db.service.name", "label.db.index.tablespace",
				"label.db.overflow.tablespace", "label.db.create.user", "label.db.create.tablespaces"};
		JComponent[] fields = {
				BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("dbUserName"), false),
				BasicComponentFactory.createPasswordField(oracleConfigAdapter.getValueModel("dbPassword"), false),
				BasicComponentFactory.createPasswordField(oracleConfigAdapter.getValueModel("dbConfPassword"), false),
				BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("dbHostName"), false),
				BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("dbPort"), false),
				BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("dbSID"), false),
				BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("dbServiceName"), false),
				BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("indexTablespace"), false),
				BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("overflowTablespace"), false),
				BasicComponentFactory.createCheckBox(oracleConfigAdapter.getValueModel("createUser"), null),
				BasicComponentFactory.createCheckBox(oracleConfigAdapter.getValueModel("createTablespace"), null)};

		pagePanel = guiUtil.getFormPagePanel("page.title.oracle.connection", labelKeys, fields);
		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	/**
	 * Validates the connection, the database and the existing tablespaces through OracleConfig,
	 * showing what is wrong.
	 */
	@Override
	public boolean validate() {
		return guiUtil.showValidationResult(oracleConfigAdapter.getBean().validate());
	}

	/**
	 * The connection is validated as the first of the two Oracle pages.
	 */
	@Override
	public void init() {
		oracleConfigAdapter.getBean().setPage(OracleConfig.Page.PAGE1);
	}

	/**
	 * Shows the tablespaces page next if the user or the tablespaces are to be created.
	 */
	@Override
	public void save() {
		OracleConfig oracleConfig = oracleConfigAdapter.getBean();
		if (oracleConfig.isCreateUser() || oracleConfig.isCreateTablespace()) {
			wizardController.includeCreateTablespacesPage();
		} else {
			wizardController.excludeCreateTablespacesPage();
		}
	}
}

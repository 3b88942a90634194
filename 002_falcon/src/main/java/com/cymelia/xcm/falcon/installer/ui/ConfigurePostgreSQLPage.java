package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The page where the connection to the PostgreSQL database of Falcon is entered.
 */
public class ConfigurePostgreSQLPage implements FalconInstallerPage {

	@Inject private InstallerGUIUtil guiUtil;
	@Inject private BeanAdapter<PostgreSQLConfig> psqlConfigAdapter;

	private JPanel pagePanel;

	@Inject
	private ConfigurePostgreSQLPage() {
	}

	/**
	 * Lays out a label and a field bound to PostgreSQLConfig for each setting; the port defaults to 5432.
	 */
	@Override
	public JPanel createPagePanel() {
		psqlConfigAdapter.getBean().setDbPort("5432");
		String[] labelKeys = {"label.db.user", "label.db.password", "label.db.confirm.password", "label.db.port",
				"label.db.name", "label.db.host.name", "label.db.create"};
		JComponent[] fields = {
				BasicComponentFactory.createTextField(psqlConfigAdapter.getValueModel("dbUserName"), false),
				BasicComponentFactory.createPasswordField(psqlConfigAdapter.getValueModel("dbPassword"), false),
				BasicComponentFactory.createPasswordField(psqlConfigAdapter.getValueModel("dbConfPassword"), false),
				BasicComponentFactory.createTextField(psqlConfigAdapter.getValueModel("dbPort"), false),
				BasicComponentFactory.createTextField(psqlConfigAdapter.getValueModel("dbName"), false),
				BasicComponentFactory.createTextField(psqlConfigAdapter.getValueModel("dbHostName"), false),
				BasicComponentFactory.createCheckBox(psqlConfigAdapter.getValueModel("createDatabase"), null)};

		pagePanel = guiUtil.getFormPagePanel("page.title.postgresql", labelKeys, fields);
		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	/**
	 * Validates the settings and the database through PostgreSQLConfig, showing what is wrong.
	 */
	@Override
	public boolean validate() {
		return guiUtil.showValidationResult(psqlConfigAdapter.getBean().validate());
	}
}

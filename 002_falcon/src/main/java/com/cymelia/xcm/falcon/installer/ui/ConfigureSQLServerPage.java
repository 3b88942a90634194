/*
 * Builds the SQL Server form. Each field is bound through the injected BeanAdapter to a property
 * of one SQLServerConfig bean, InstallerGUIUtil lays the rows out beside the banner, and the panel
 * is kept for getPagePanel. Two radio buttons share one boolean property to pick a default or a
 * named instance. validate reports the bean's checks in an alert.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.falcon.installer.config.SQLServerConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The page where the connection to the SQL Server database of Falcon is entered.
 */
public class ConfigureSQLServerPage implements FalconInstallerPage {

	/**
	 * Supplies the texts of the two radio buttons.
	 */
	@Inject private ResourceManager rm;
	@Inject private InstallerGUIUtil guiUtil;
	@Inject private BeanAdapter<SQLServerConfig> sqlsConfigAdapter;

	private JPanel pagePanel;

	@Inject
	private ConfigureSQLServerPage() {
	}

	/**
	 * Lays out a label and a field bound to SQLServerConfig for each setting; the port defaults to 1433.
	 */
	@Override
	public JPanel createPagePanel() {
		// Set before the fields are bound so the port field shows it; every call to
		// createPagePanel resets the bean's port to this value.
		sqlsConfigAdapter.getBean().setDbPort("1433");
		// Ten labels for ten fields, matched by index, with one label for each radio button.
		String[] labelKeys = {"label.db.user", "label.db.password", "label.db.confirm.password", "label.db.port",
				"label.db.name", "label.db.host.name", "label.db.instance.name", "label.db.default.instance",
				"label.db.named.instance", "label.db.create"};
		// Both radio buttons are bound to useNamedInstance. Each one is selected when the property
		// equals its choice value, false for the default instance and true for a named one, so
		// picking one clears the other.
		JComponent[] fields = {
				BasicComponentFactory.createTextField(sqlsConfigAdapter.getValueModel("dbUserName"), false),
				BasicComponentFactory.createPasswordField(sqlsConfigAdapter.getValueModel("dbPassword"), false),
				BasicComponentFactory.createPasswordField(sqlsConfigAdapter.getValueModel("dbConfPassword"), false),
				BasicComponentFactory.createTextField(sqlsConfigAdapter.getValueModel("dbPort"), false),
				BasicComponentFactory.createTextField(sqlsConfigAdapter.getValueModel("dbName"), false),
				BasicComponentFactory.createTextField(sqlsConfigAdapter.getValueModel("dbHostName"), false),
				BasicComponentFactory.createTextField(sqlsConfigAdapter.getValueModel("dbInstanceName"), false),
				BasicComponentFactory.createRadioButton(sqlsConfigAdapter.getValueModel("useNamedInstance"), false,
						rm.getMessage("rdbtn.default.instance")),
				BasicComponentFactory.createRadioButton(sqlsConfigAdapter.getValueModel("useNamedInstance"), true,
						rm.getMessage("rdbtn.named.instance")),
				BasicComponentFactory.createCheckBox(sqlsConfigAdapter.getValueModel("createDatabase"), null)};

		// Kept so getPagePanel can hand back the same panel later.
		pagePanel = guiUtil.getFormPagePanel("page.title.sqlserver", labelKeys, fields);
		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	/**
	 * Validates the settings and the database through SQLServerConfig, showing what is wrong.
	 */
	@Override
	public boolean validate() {
		// True only when the validation result is empty; otherwise an alert lists the messages.
		return guiUtil.showValidationResult(sqlsConfigAdapter.getBean().validate());
	}
}

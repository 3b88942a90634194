package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The page where the connection to the PostgreSQL database of Falcon is entered.
 */
public class ConfigurePostgreSQLPage implements FalconInstallerPage {

	@Inject private ResourceManager rm;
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

		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		rightPanel.add(new JLabel(rm.getMessage("page.title.postgresql")), gbc);
		gbc.gridwidth = 1;
		for (int i = 0; i < fields.length; i++) {
			gbc.gridy = i + 1;
			gbc.gridx = 0;
			gbc.weightx = 0;
			rightPanel.add(new JLabel(rm.getMessage(labelKeys[i])), gbc);
			gbc.gridx = 1;
			gbc.weightx = 1;
			if (fields[i] instanceof AbstractButton) {
				fields[i].setOpaque(false);
			}
			rightPanel.add(fields[i], gbc);
		}

		pagePanel = new JPanel(null);
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);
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
		ValidationResult vr = psqlConfigAdapter.getBean().validate();
		if (!vr.isEmpty()) {
			JOptionPane.showMessageDialog(null, vr.getMessagesText(), rm.getMessage("title.alert"),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
}

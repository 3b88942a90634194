package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The page where the PrizmDoc server, the PrizmDoc client Falcon calls and, on Windows, the
 * client's service account and folder are entered.
 */
public class ConfigurePrizmDocPage implements FalconInstallerPage {

	@Inject private ResourceManager rm;
	@Inject private InstallerGUIUtil guiUtil;
	@Inject private BeanAdapter<PrizmConfig> prizmConfigAdapter;

	private JPanel pagePanel;

	@Inject
	private ConfigurePrizmDocPage() {
	}

	/**
	 * Lays out a label and a field bound to PrizmConfig for each setting.
	 */
	@Override
	public JPanel createPagePanel() {
		String[] labelKeys = {"label.prizm.server.scheme", "label.prizm.server.host", "label.prizm.server.port",
				"label.prizm.client.scheme", "label.prizm.client.host", "label.prizm.client.port",
				"label.prizm.secret.key", "label.prizm.service.user", "label.prizm.service.password",
				"label.prizm.install.folder"};
		JComponent[] fields = {
				BasicComponentFactory.createComboBox(new SelectionInList<>(URIScheme.values(),
						prizmConfigAdapter.getValueModel("serverScheme"))),
				BasicComponentFactory.createTextField(prizmConfigAdapter.getValueModel("serverHost"), false),
				BasicComponentFactory.createTextField(prizmConfigAdapter.getValueModel("serverPort"), false),
				BasicComponentFactory.createComboBox(new SelectionInList<>(URIScheme.values(),
						prizmConfigAdapter.getValueModel("clientScheme"))),
				BasicComponentFactory.createTextField(prizmConfigAdapter.getValueModel("clientHost"), false),
				BasicComponentFactory.createTextField(prizmConfigAdapter.getValueModel("clientPort"), false),
				BasicComponentFactory.createPasswordField(prizmConfigAdapter.getValueModel("secretKey"), false),
				BasicComponentFactory.createTextField(prizmConfigAdapter.getValueModel("serviceUser"), false),
				BasicComponentFactory.createPasswordField(prizmConfigAdapter.getValueModel("servicePassword"), false),
				BasicComponentFactory.createTextField(prizmConfigAdapter.getValueModel("installFolder"), false)};

		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		rightPanel.add(new JLabel(rm.getMessage("page.title.prizmdoc")), gbc);
		gbc.gridwidth = 1;
		for (int i = 0; i < fields.length; i++) {
			gbc.gridy = i + 1;
			gbc.gridx = 0;
			gbc.weightx = 0;
			rightPanel.add(new JLabel(rm.getMessage(labelKeys[i])), gbc);
			gbc.gridx = 1;
			gbc.weightx = 1;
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
	 * Validates the settings through PrizmConfig, showing what is wrong.
	 */
	@Override
	public boolean validate() {
		ValidationResult vr = prizmConfigAdapter.getBean().validate();
		if (!vr.isEmpty()) {
			JOptionPane.showMessageDialog(null, vr.getMessagesText(), rm.getMessage("title.alert"),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
}

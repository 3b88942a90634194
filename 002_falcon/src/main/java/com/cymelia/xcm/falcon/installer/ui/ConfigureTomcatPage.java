package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The page where the Falcon server (Tomcat) is set up: its address, context roots, content
 * store folder, default language and time zone.
 */
public class ConfigureTomcatPage implements FalconInstallerPage {

	@Inject private ResourceManager rm;
	@Inject private InstallerGUIUtil guiUtil;
	@Inject private BeanAdapter<TomcatConfig> tomcatConfigAdapter;

	private JPanel pagePanel;

	@Inject
	private ConfigureTomcatPage() {
	}

	/**
	 * Lays out a label and a field bound to TomcatConfig for each setting, with a Browse button
	 * for the content store folder.
	 */
	@Override
	public JPanel createPagePanel() {
		JTextField contentRootTxt = BasicComponentFactory.createTextField(
				tomcatConfigAdapter.getValueModel("contentRoot"), false);
		String[] labelKeys = {"label.tomcat.scheme", "label.tomcat.host", "label.tomcat.port",
				"label.tomcat.falcon.context.root", "label.tomcat.connectkey.context.root", "label.tomcat.content.root",
				"label.tomcat.default.locale", "label.tomcat.default.timezone"};
		JComponent[] fields = {
				BasicComponentFactory.createComboBox(new SelectionInList<>(URIScheme.values(),
						tomcatConfigAdapter.getValueModel("scheme"))),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("hostName"), false),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("port"), false),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("falconContextRoot"), false),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("connectkeyContextRoot"), false),
				contentRootTxt,
				BasicComponentFactory.createComboBox(new SelectionInList<>(TomcatConfig.FalconLocale.values(),
						tomcatConfigAdapter.getValueModel("defaultLocale"))),
				BasicComponentFactory.createComboBox(new SelectionInList<>(TomcatConfig.getFalconTimeZones(),
						tomcatConfigAdapter.getValueModel("defaultTimeZone")))};

		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		rightPanel.add(new JLabel(rm.getMessage("page.title.tomcat")), gbc);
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
		// the Browse button on the content root's row
		gbc.gridy = 6;
		gbc.gridx = 2;
		gbc.weightx = 0;
		rightPanel.add(getBrowseButton(contentRootTxt), gbc);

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
	 * Validates the settings, the folders and this machine through TomcatConfig, showing what is wrong.
	 */
	@Override
	public boolean validate() {
		ValidationResult vr = tomcatConfigAdapter.getBean().validate();
		if (!vr.isEmpty()) {
			JOptionPane.showMessageDialog(null, vr.getMessagesText(), rm.getMessage("title.alert"),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	private JButton getBrowseButton(JTextField txtField) {
		JButton browseBtn = new JButton(rm.getMessage("button.browse"));
		browseBtn.addActionListener(ae -> {
			JFileChooser jfChooser = new JFileChooser(txtField.getText());
			jfChooser.setDialogTitle(rm.getMessage("filechooser.title.content.root"));
			jfChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (jfChooser.showOpenDialog(pagePanel) == JFileChooser.APPROVE_OPTION) {
				txtField.setText(jfChooser.getSelectedFile().getAbsolutePath());
			}
		});
		return browseBtn;
	}
}

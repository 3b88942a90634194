/*
 * Builds the Tomcat form and checks it. Each field is bound through the injected BeanAdapter to a
 * property of one TomcatConfig bean. The content store field is wrapped with a Browse button whose
 * folder chooser writes back into that field, and from there into the bean. InstallerGUIUtil lays
 * the rows out beside the banner, and the panel is kept for getPagePanel and as the chooser's
 * parent.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The page where the Falcon server (Tomcat) is set up: its address, context roots, content
 * store folder, default language and time zone.
 */
public class ConfigureTomcatPage implements FalconInstallerPage {

	/**
	 * Supplies the Browse button text and the chooser title.
	 */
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
		// Created ahead of the form so the Browse button can fill it. Passing false commits every
		// change to contentRoot at once.
		JTextField contentRootTxt = BasicComponentFactory.createTextField(
				tomcatConfigAdapter.getValueModel("contentRoot"), false);
		// The text field is added with no constraint and so goes to CENTER, where it stretches;
		// the button keeps its own width on the east.
		JPanel contentRootPanel = new JPanel(new BorderLayout());
		contentRootPanel.add(contentRootTxt);
		contentRootPanel.add(getBrowseButton(contentRootTxt), BorderLayout.EAST);
		String[] labelKeys = {"label.tomcat.scheme", "label.tomcat.host", "label.tomcat.port",
				"label.tomcat.falcon.context.root", "label.tomcat.connectkey.context.root", "label.tomcat.content.root",
				"label.tomcat.default.locale", "label.tomcat.default.timezone"};
		// The panel, not the bare text field, sits at the content store row, matching
		// label.tomcat.content.root by index. The time zone list comes from
		// TomcatConfig.getFalconTimeZones.
		JComponent[] fields = {
				BasicComponentFactory.createComboBox(new SelectionInList<>(URIScheme.values(),
						tomcatConfigAdapter.getValueModel("scheme"))),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("hostName"), false),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("port"), false),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("falconContextRoot"), false),
				BasicComponentFactory.createTextField(tomcatConfigAdapter.getValueModel("connectkeyContextRoot"), false),
				contentRootPanel,
				BasicComponentFactory.createComboBox(new SelectionInList<>(TomcatConfig.FalconLocale.values(),
						tomcatConfigAdapter.getValueModel("defaultLocale"))),
				BasicComponentFactory.createComboBox(new SelectionInList<>(TomcatConfig.getFalconTimeZones(),
						tomcatConfigAdapter.getValueModel("defaultTimeZone")))};

		pagePanel = guiUtil.getFormPagePanel("page.title.tomcat", labelKeys, fields);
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
		return guiUtil.showValidationResult(tomcatConfigAdapter.getBean().validate());
	}

	/**
	 * Opens the chooser at the path typed so far and lets only folders be picked.
	 */
	private JButton getBrowseButton(JTextField txtField) {
		JButton browseBtn = new JButton(rm.getMessage("button.browse"));
		browseBtn.addActionListener(ae -> {
			JFileChooser jfChooser = new JFileChooser(txtField.getText());
			jfChooser.setDialogTitle(rm.getMessage("filechooser.title.content.root"));
			jfChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// The listener reads pagePanel when the button is clicked, and by then createPagePanel
			// has set it, so the dialog is centred on the page.
			if (jfChooser.showOpenDialog(pagePanel) == JFileChooser.APPROVE_OPTION) {
				// Writing into the bound field updates contentRoot in the bean, as typing would; a
				// cancelled dialog leaves both untouched.
				txtField.setText(jfChooser.getSelectedFile().getAbsolutePath());
			}
		});
		return browseBtn;
	}
}

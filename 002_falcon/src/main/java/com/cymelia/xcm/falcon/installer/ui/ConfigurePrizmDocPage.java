/*
 * Builds the PrizmDoc form. It binds each field through the injected BeanAdapter to a property of
 * one PrizmConfig bean, has InstallerGUIUtil lay out the rows beside the banner, and keeps the
 * panel for getPagePanel, which returns null until createPagePanel runs. validate passes the
 * bean's checks to an alert.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.URIScheme;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The page where the PrizmDoc server, the PrizmDoc client Falcon calls and, on Windows, the
 * client's service account and folder are entered.
 */
public class ConfigurePrizmDocPage implements FalconInstallerPage {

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
		// Matched to fields by index: each label key must keep the position of its field below,
		// since getFormPagePanel loops over the fields and reads labelKeys[i].
		String[] labelKeys = {"label.prizm.server.scheme", "label.prizm.server.host", "label.prizm.server.port",
				"label.prizm.client.scheme", "label.prizm.client.host", "label.prizm.client.port",
				"label.prizm.secret.key", "label.prizm.service.user", "label.prizm.service.password",
				"label.prizm.install.folder"};
		// Both scheme combo boxes offer every URIScheme constant, each bound to its own property.
		// The secret key and the service password use password fields. Passing false to
		// createTextField commits on every keystroke.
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

		// Kept so getPagePanel can hand back the same panel later.
		pagePanel = guiUtil.getFormPagePanel("page.title.prizmdoc", labelKeys, fields);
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
		// True only when the validation result is empty; otherwise an alert lists the messages.
		return guiUtil.showValidationResult(prizmConfigAdapter.getBean().validate());
	}
}

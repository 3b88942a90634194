/*
 * Builds the wizard's welcome page, a banner next to four read-only wrapped text areas. Their text
 * comes from ResourceManager messages, and the third one also shows the build version. The page
 * always passes validation. save() asks the wizard controller to rebuild every page card, and
 * reset() does nothing.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.Inject;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;

import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WelcomePage implements FalconInstallerPage {

	@Inject
	InstallerWizardController wizardController;

	@Inject
	private InstallerGUIUtil guiUtil;

	@Inject
	private ResourceManager rm;

	/** The page panel. */
	private JPanel pagePanel;

	@Override
	public JPanel createPagePanel() {
		JPanel rightpanel = guiUtil.getRightPanel();
		JTextArea txtAh = new JTextArea();
		txtAh.setDisabledTextColor(SystemColor.activeCaptionBorder);
		txtAh.setFont(new Font("Verdana", Font.PLAIN, 12));
		txtAh.setBackground(SystemColor.window);
		txtAh.setMargin(new Insets(5, 5, 5, 5));
		txtAh.setText(rm.getMessage("page.falcon.welcome1"));
		txtAh.setEditable(false);
		txtAh.setColumns(33);
		txtAh.setLineWrap(true);
		txtAh.setWrapStyleWord(true);
		rightpanel.add(txtAh);

		// Bold 15-point text with 23 columns makes this message stand out from the 12-point,
		// 33-column text areas around it.
		JTextArea foundOnThisKeyArea = new JTextArea();
		foundOnThisKeyArea.setBackground(SystemColor.window);
		foundOnThisKeyArea.setMargin(new Insets(5, 5, 5, 5));
		foundOnThisKeyArea.setFont(new Font("Verdana", Font.BOLD, 15));
		foundOnThisKeyArea.setEditable(false);
		foundOnThisKeyArea.setColumns(23);
		foundOnThisKeyArea.setLineWrap(true);
		foundOnThisKeyArea.setWrapStyleWord(true);
		foundOnThisKeyArea.setText(rm.getMessage("page.falcon.welcome2"));
		rightpanel.add(foundOnThisKeyArea);

		JTextArea passwordRequiredArea = new JTextArea();
		passwordRequiredArea.setBackground(SystemColor.window);
		passwordRequiredArea.setMargin(new Insets(5, 5, 5, 5));
		passwordRequiredArea.setFont(new Font("Verdana", Font.PLAIN, 12));
		passwordRequiredArea.setEditable(false);
		passwordRequiredArea.setColumns(33);
		passwordRequiredArea.setLineWrap(true);
		passwordRequiredArea.setWrapStyleWord(true);
		// The build version from guiUtil follows the message after a single space.
		passwordRequiredArea.setText(rm.getMessage("page.falcon.welcome3") + " " + guiUtil.getBuildVersion());
		rightpanel.add(passwordRequiredArea);
		
		JTextArea txtAreaC = new JTextArea();
		txtAreaC.setBackground(SystemColor.window);
		txtAreaC.setMargin(new Insets(5, 5, 5, 5));
		txtAreaC.setFont(new Font("Verdana", Font.PLAIN, 12));
		txtAreaC.setEditable(false);
		txtAreaC.setColumns(33);
		txtAreaC.setLineWrap(true);
		txtAreaC.setWrapStyleWord(true);
		txtAreaC.setText(rm.getMessage("page.falcon.welcome4") );
		rightpanel.add(txtAreaC);

		pagePanel = new JPanel();
		// With a null layout, the banner and the right panel keep whatever bounds guiUtil gave
		// them.
		pagePanel.setLayout(null);

		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightpanel);

		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public void save() {
		// Saving this page rebuilds all page cards through the controller, so each page panel is
		// created again from the current messages.
		wizardController.updateGUIAfterWelcome();
	}

	@Override
	public void reset() {
		// Nothing to perform as on the page 
	}

}

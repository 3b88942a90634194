/*
 * Final step page: shows a read-only, word-wrapped finish message beside the banner. On load it
 * asks the installer window to replace the navigation bar with a single Finish button that exits
 * the program.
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

/**
 * class variables: guiUtil, rm(Resourcemanager),
 * pagepanel(Jpanel of current step)and their getters
 *
 */

public class InstallationFinishPage implements FalconInstallerPage {

	@Inject
	private InstallerGUIUtil guiUtil;
	@Inject
	private ResourceManager rm;
	/**
	 * Set by createPagePanel and null until then.
	 */
	private JPanel pagePanel;

	/**
	 * creates a panel for this step/page and shows the installation finished
	 * message.
	 * 
	 * @return pagePanel
	 */

	@Override
	public JPanel createPagePanel() {

		final JPanel mainPanel = guiUtil.getRightPanel();

		JTextArea textArea = new JTextArea();
		textArea.setDisabledTextColor(SystemColor.activeCaptionBorder);
		textArea.setFont(new Font("Verdana", Font.PLAIN, 12));
		textArea.setBackground(SystemColor.window);
		textArea.setMargin(new Insets(5, 5, 5, 5));
		textArea.setText(rm.getMessage("falcon.installer.finish"));
		textArea.setEditable(false);
		textArea.setColumns(33);
		// Line and word wrapping break the message at word boundaries instead of leaving it on one
		// long line.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		mainPanel.add(textArea);

		pagePanel = new JPanel();

		pagePanel.setLayout(null);

		pagePanel.add(guiUtil.getFalconBannerPanel());
		
		pagePanel.add(mainPanel);

		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {

		return pagePanel;
	}

	/**
	 * Method calls getFinishButtonPanel() in Controller
	 */

	@Override
	public void onLoad() {

		FalconPatchInstallerGUI patchInstallerGUI = FalconInstallManagerGUI
				.getFalconPatchInstallerGUI();
		// Swaps the whole button bar, so no Previous or Exit button remains on this page.
		patchInstallerGUI.getFinishButtonPanel();

	}

}

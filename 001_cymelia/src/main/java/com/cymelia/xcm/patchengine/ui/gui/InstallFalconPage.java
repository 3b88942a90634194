/*
 * Install step page: builds a status label, a progress bar and a read-only text area, and on load
 * disables all navigation and starts a background installation worker that writes into that text
 * area. The worker finds this page again through the injector to move the progress bar, which
 * works because the page is bound as a singleton. createPagePanel must run before onLoad, since
 * the worker uses the components it creates.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;
import com.cymelia.xcm.patchengine.ui.RootDirectoryConfig;
import com.cymelia.xcm.patchengine.ui.UpdatesConfig;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * class variables: rm(resourcemanager), guiUtil,
 * wizardController, pagePanel(Jpanel for this particular step), displayTxtArea,
 * progressBar and their getters, setters
 *
 */

public class InstallFalconPage implements FalconInstallerPage {

	@Inject
	private ResourceManager rm;
	@Inject
	private InstallerGUIUtil guiUtil;
	@Inject
	private InstallerWizardController wizardController;
	@Inject
	@Named("cardPanel")
	JPanel cardPanel;
	@Inject
	private RootDirectoryConfig rootDirectoryConfig;
	@Inject
	private UpdatesConfig updatesConfig;

	private JPanel pagePanel;
	private JTextArea displayTxtArea;
	private JProgressBar progressBar;

	@Inject
	private InstallFalconPage() {
	}

	/**
	 * creates a panel for this step/page and creates
	 * JLabels, Jscrollpane, Jtextarea, JProgressbar to show to user. out those,
	 * will show installation status to user.
	 * 
	 * @return pagePanel
	 */

	@Override
	public JPanel createPagePanel() {
		final JPanel formPanel = guiUtil.getRightPanel();
		final JLabel installingLabel = new JLabel(
				rm.getMessage("label.installer.installing"));
		installingLabel.setBounds(10, 12, 74, 14);
		formPanel.add(installingLabel);

		
		final JLabel waitStatusLabel = new JLabel(
				rm.getMessage("label.installer.wait"));
		waitStatusLabel.setBounds(31, 51, 200, 14);
		formPanel.add(waitStatusLabel);

	
		// Range is 0 to 90; the worker sets absolute values on it, accumulated from its jump size.
		progressBar = new JProgressBar(0, 90);
		progressBar.setBounds(52, 150, 341, 24);
		formPanel.add(progressBar);

	final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(52, 200, 335, 300);
		formPanel.add(scrollPane);

		displayTxtArea = new JTextArea(15, 30);
		displayTxtArea.setEditable(false);
		scrollPane.setViewportView(displayTxtArea);
	
		pagePanel = new JPanel();

		// With a null layout, children are placed only by their own bounds.
		pagePanel.setLayout(null);
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(formPanel);

		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {

		return pagePanel;
	}

	@Override
	public void onLoad() {

		FalconPatchInstallerGUI patchInstallerGUI = FalconInstallManagerGUI
				.getFalconPatchInstallerGUI();
		patchInstallerGUI.disableAllNavigationButtons();
		installFalcon();
		
	}

	public void installFalcon() {
		 // A new worker each time, because a SwingWorker runs only once; the text area must be set
		 // before execute so process has somewhere to append.
		 FalconInstallWorkerGUI task = new FalconInstallWorkerGUI(
				rm, guiUtil, cardPanel, wizardController,rootDirectoryConfig, updatesConfig);
		task.setDisplayComponent(displayTxtArea);
		task.execute();
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}

}

/*
 * Final wizard page that runs the installation in an injected background worker and shows its
 * progress. createPagePanel builds the widgets with absolute bounds and must run before init. init
 * passes the text pane to the worker and registers this page as the worker's property listener, so
 * the worker's "progress" events drive the bar.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class InstallFalconPage implements FalconInstallerPage, PropertyChangeListener {
	@Inject private ResourceManager rm;
	@Inject private InstallerGUIUtil guiUtil;
	@Inject private FalconInstallWorker fiWorker;
	private JPanel pagePanel;
	private JTextPane displayPane;
	private JProgressBar progressBar;
	
	@Inject
	private InstallFalconPage() {
	}

	public JPanel createPagePanel() {
		JPanel rightPanel = guiUtil.getRightPanel();
		
		JLabel lblDatabaseConfiguration = new JLabel(rm.getMessage("label.installer.installing"));
		lblDatabaseConfiguration.setBounds(10, 12, 74, 14);
		rightPanel.add(lblDatabaseConfiguration);

		JLabel lblPleaseWaitWhile = new JLabel(rm.getMessage("label.installer.wait"));
		lblPleaseWaitWhile.setBounds(31, 51, 200, 14);
		rightPanel.add(lblPleaseWaitWhile);
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setBounds(52, 150, 341, 24);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		rightPanel.add(progressBar);

		displayPane = new JTextPane();
		displayPane.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(displayPane);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// These bounds put the log pane below the progress bar inside the right panel.
		scrollPane.setBounds(52, 400, 335, 400);
		scrollPane.setPreferredSize(new Dimension(350, 500));
		scrollPane.setMinimumSize(new Dimension(350, 500));
		rightPanel.add(scrollPane);
		
		pagePanel = new JPanel();
		// A null layout means the children keep the absolute bounds set on them.
		pagePanel.setLayout(null);
		
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);
		return pagePanel;
	}
	
	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}
	
	@Override
	public void init() {
		installFalcon();		
	}
	
	public void installFalcon() {
		// The listener is registered before execute so that early progress events still reach the
		// bar.
		fiWorker.addPropertyChangeListener(this);
		fiWorker.setDisplayComponent(displayPane);
		fiWorker.execute();		
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Other property names are ignored, and the new value is cast to Integer within the bar's
		// range of 0 to 100.
		if ("progress".equals(evt.getPropertyName())) {
			progressBar.setValue((Integer) evt.getNewValue());
		}
	}
}

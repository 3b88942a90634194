/*
 * Shows the installer's opening page and decides, from the install directory, whether the wizard
 * may leave it. createPagePanel stacks three text panes from the GUI utility in one column and
 * places them, together with the banner, on a panel of its own. validate asks ValidationUtil about
 * the install directory. A valid directory passes, and an invalid one leads to a dialog whose only
 * button ends the program. A FalconInstallException leads to a warning dialog that lets the user
 * either continue or quit.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Welcome/Introduction page of the XCM Installer
 * 
 */
public class WelcomePage implements FalconInstallerPage {
	
	// Registered Injectables
	@Inject
	private InstallerGUIUtil guiUtil;
	@Inject
	private ValidationUtil validationUtil;
	@Inject
	private ResourceManager rm;
	
	// Private GUI variables
	private JPanel pagePanel;

	@Inject
	private WelcomePage() {

	}

	@Override
	public JPanel createPagePanel() {

		// Right Panel Content
		GridBagLayout rightPanelGBL = new GridBagLayout();
		// One column and five rows at minimum height zero; the panes sit in rows 0, 1 and 3.
		rightPanelGBL.rowHeights = new int[] { 0, 0, 0, 0, 0 };
		rightPanelGBL.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };

		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(rightPanelGBL);

		GridBagConstraints gbcWlcTxt = new GridBagConstraints();
		gbcWlcTxt.anchor = GridBagConstraints.CENTER;
		gbcWlcTxt.gridx = 0;
		gbcWlcTxt.gridy = 0;
		rightPanel.add(guiUtil.getWelcomeTextPane1(), gbcWlcTxt);

		gbcWlcTxt.gridy++;
		rightPanel.add(guiUtil.getWelcomeTextPane2(), gbcWlcTxt);

		// Skips row 2, leaving it empty, so the warning goes in row 3.
		gbcWlcTxt.gridy += 2;
		rightPanel.add(guiUtil.getWarningMsgTextPane(), gbcWlcTxt);

		pagePanel = new JPanel();
		// With a null layout, the banner and right panel keep the bounds they already carry.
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
	public boolean validate() {
		
		try{		
			// A thrown FalconInstallException skips both branches and goes to the softer warning
			// dialog, where the user may still continue.
			boolean validInstallDir = validationUtil.isValidInstallDirectory();
			if(validInstallDir){
				return true;
			}else{
				return showInvalidInstallDirOptionDialog();
			}
			
		} catch (FalconInstallException fie) {
			return showInstallDirWarningOptionDialog(fie);
		}
	}
	

	private boolean showInvalidInstallDirOptionDialog() {
		
		// The HTML table puts each message on its own left-aligned row inside a fixed 425 by 70
		// label.
		String message = String
				.format("<html><table><tr><td align='left'>%s</td></tr><tr><td align='left'>%s</td></tr></table></html>",
				rm.getMessage("error.falcon.install.dir1"),rm.getMessage("error.falcon.install.dir2"));
		JLabel messageLbl = guiUtil.getFixedSizeLabel(message,
				JLabel.LEFT, 425, 70);
		
		Object[] options = { rm.getMessage("button.ok") };
		int result = JOptionPane.showOptionDialog(null, messageLbl,
				rm.getMessage("title.alert"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		
		// The only option, OK at index 0, ends the JVM. Closing the dialog gives -1
		// (CLOSED_OPTION) and returns false, so the wizard stays on this page.
		if (result == 0) {
			System.exit(0);
		}
		return false;
	}

	/**
	 * Desktop or Falcon Generic Warning Exception
	 */
	private boolean showInstallDirWarningOptionDialog(FalconInstallException fie) {
		
		// The exception's text comes first, then two fixed warning lines, each on its own row in a
		// 500 by 95 label.
		String message = String
				.format("<html><table><tr><td align='left'>%s</td></tr><tr><td align='left'>%s</td></tr><tr><td align='left'>%s</td></tr></table></html>",
				rm.getErrorMessage(fie), rm.getMessage("error.falcon.install.dir.desktop.warning1"), rm.getMessage("error.falcon.install.dir.desktop.warning2"));
		JLabel messageLbl = guiUtil.getFixedSizeLabel(message,
				JLabel.LEFT, 500, 95);
		
		Object[] options = { rm.getMessage("button.continue"),
				rm.getMessage("button.exit.installation") };

		// options[1], the exit button, is the initially selected choice.
		int result = JOptionPane.showOptionDialog(null, messageLbl,
				rm.getMessage("title.alert"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
		
		// A result of 0 lets the wizard continue and 1 ends the JVM. Closing the dialog gives -1,
		// which returns false and keeps the user here.
		if (result == 0) {
			return true;
		} else if (result == 1) {
			System.exit(0);
		}
		return false;
	}
}

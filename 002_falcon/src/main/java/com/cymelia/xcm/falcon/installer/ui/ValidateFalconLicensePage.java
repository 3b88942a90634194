/*
 * Builds the installer page where the user picks a license file, and checks that license before
 * the wizard moves on. The path text field is bound through the injected BeanAdapter to the
 * licenseFilePath property of a LicenseConfig bean. Typing, the Browse dialog and the development
 * preset all reach that bean through this binding. createPagePanel must run first, because it
 * creates the field that the Browse listener, initValues and getPagePanel rely on. validate then
 * asks the bean itself for a ValidationResult and keeps the user on the page while that result
 * holds any message.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.config.LicenseConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerConstants;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.StyleConstants;

/**
 * Allows the user to select and validates an XCM Falcon license.
 * 
 */
public class ValidateFalconLicensePage implements FalconInstallerPage {

	// Registered Injectables	
	@Inject
	private InstallerGUIUtil guiUtil;
	@Inject
	private ResourceManager rm;
	@Inject
	private BeanAdapter<LicenseConfig> licenseConfigAdapter;
	
	// Private GUI variables
	private JPanel pagePanel;
	/**
	 * Set only in createPagePanel and null until then, so initValues and the Browse listener must
	 * not run earlier.
	 */
	private JTextField licenseFilePathTxt;
	
	@Inject
	private ValidateFalconLicensePage() {

	}

	@Override
	public JPanel createPagePanel() {

		GridBagLayout gbl = new GridBagLayout();
		// Seven columns and fifteen rows. Column 3 has weight 1.0, so it takes the spare width and
		// holds the title, field and button. All other row weights are zero, so the tiny weight on
		// the last row gives that row the spare height, which keeps the content toward the top.
		gbl.columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		gbl.rowHeights = new int[] { 10, 30, 30, 0, 0, 0, 0, 0, 30, 30, 0, 0, 
				0, 0, 0 };
		gbl.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 
				Double.MIN_VALUE };
		gbl.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 
				0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };

		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(gbl);

		// Page Title
		GridBagConstraints gbcTitle = new GridBagConstraints();
		gbcTitle.anchor = GridBagConstraints.CENTER;
		gbcTitle.insets = new Insets(0, 0, 0, 0);
		gbcTitle.gridx = 3;
		gbcTitle.gridy = 1;
		JLabel pageTitleLbl = new JLabel(rm.getMessage("page.title.validate.license"));
		rightPanel.add(pageTitleLbl, gbcTitle);

		// Labels for columns
		GridBagConstraints gbcLbl = new GridBagConstraints();
		gbcLbl.anchor = GridBagConstraints.PAGE_START;
		gbcLbl.insets = new Insets(5, 5, 5, 5);
		gbcLbl.gridx = 0;
		// gridy starts at 10 and is incremented before the add, so the label lands in row 11,
		// beside the text field.
		gbcLbl.gridy = 10;

		// Column 1
		GridBagConstraints gbcCol1 = new GridBagConstraints();
		gbcCol1.anchor = GridBagConstraints.PAGE_START;
		gbcCol1.insets = new Insets(0, 0, 5, 0);
		gbcCol1.fill = GridBagConstraints.HORIZONTAL;
		gbcCol1.gridx = 3;
		gbcCol1.gridy = 10;
		gbcCol1.gridwidth = 3;

		// License file path and location of license file on file system
		JLabel falconLicensePathLbl = new JLabel("Falcon License Path:");
		falconLicensePathLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gbcLbl.gridy++;
		rightPanel.add(falconLicensePathLbl, gbcLbl);

		// The false argument makes the field commit to the value model on each edit rather than on
		// focus loss. As a result, setText writes to LicenseConfig at once and validate sees the
		// new path.
		licenseFilePathTxt = BasicComponentFactory
				.createTextField(
						licenseConfigAdapter
								.getValueModel("licenseFilePath"),
						false);
		licenseFilePathTxt.setColumns(20);
		gbcCol1.gridy++;
		gbcCol1.gridwidth = 3;
		rightPanel.add(licenseFilePathTxt, gbcCol1); // Add Text Field

		// The field spans columns 3 to 5 in row 11, and the button moves one column right and one
		// row down to column 4, row 12.
		gbcCol1.gridx++;
		gbcCol1.gridwidth = 1;
		gbcCol1.gridy++;
		rightPanel.add(getBrowseButton(rightPanel), gbcCol1);

		pagePanel = new JPanel();
		// With a null layout, the banner and right panel keep whatever bounds they already carry;
		// nothing here sizes them.
		pagePanel.setLayout(null);

		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);
		
		// Must come after licenseFilePathTxt is created, because initValues writes to it.
		initValues();
		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	/**
	 * Builds a read-only, centered title pane with fixed bounds: at (28, 7), 204 by 41 pixels.
	 */
	public JTextPane getCardTitlePane() {
		JTextPane welcomeTxtPane = new JTextPane();

		guiUtil.alignText(welcomeTxtPane, StyleConstants.ALIGN_CENTER);

		welcomeTxtPane.setDisabledTextColor(SystemColor.activeCaptionBorder);
		welcomeTxtPane.setFont(new Font("Verdana", Font.BOLD, 12));
		welcomeTxtPane.setBackground(SystemColor.window);
		welcomeTxtPane.setText(rm.getMessage("page.title.licence"));
		welcomeTxtPane.setBounds(28, 7, 204, 41);
		welcomeTxtPane.setEditable(false);
		return welcomeTxtPane;
	}

	@Override
	public boolean validate() {
		// Delegated to the bound bean, so it checks whatever path the field last committed.
		ValidationResult vr = licenseConfigAdapter.getBean().validate();
		// Any message, not only an error, blocks the page. All messages are joined into one plain
		// dialog, centered on the screen because the parent is null.
		if(!vr.isEmpty()){
			JOptionPane.showMessageDialog(null, vr.getMessagesText(),
					rm.getMessage("title.alert"), JOptionPane.PLAIN_MESSAGE);
			return false;
		}
		return true;
	}
	
	private JButton getBrowseButton(final JPanel panel) {
		
		JButton browseBtn = new JButton(rm.getMessage("button.browse"));
		browseBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				
				JFileChooser jfChooser = new JFileChooser();
				jfChooser.setDialogTitle(rm.getMessage("filechooser.title.falcon.license"));
				
				jfChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfChooser.setAcceptAllFileFilterUsed(false);
				guiUtil.removeFilesOfTypeFromJFileChooser(jfChooser);		
				
				String filePath = licenseFilePathTxt.getText().trim();
				// A blank or nonexistent path leaves the chooser at its default directory. For an
				// existing file, JFileChooser opens in that file's parent folder.
				if (!filePath.isEmpty() && Files.exists(Paths.get(filePath))) {
					jfChooser.setCurrentDirectory(new File(filePath));
				}
				
				// Modal until the user approves or cancels; cancelling leaves the field unchanged.
				int returnVal = jfChooser.showOpenDialog(panel);

				if (returnVal == JFileChooser.APPROVE_OPTION) {

					String licenseFilePath = jfChooser.getSelectedFile().getAbsolutePath();
					// Written through the field so the binding pushes the absolute path into
					// LicenseConfig.
					licenseFilePathTxt.setText(licenseFilePath);
				}
			}
		});
		return browseBtn;
	}
	
	// Presets the license file path in development mode
	public void initValues(){
		// Only when this constant is set does the field get a fixed path. Otherwise it keeps the
		// value the bean already holds.
		if(InstallerConstants.DEVELOPMENT_MODE){
			licenseFilePathTxt.setText("D:\\TRUNK\\DocuShare3\\dist\\config\\falconLicense.xml");
		}
	}
}

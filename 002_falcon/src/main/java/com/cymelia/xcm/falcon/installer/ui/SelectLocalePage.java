/*
 * Builds the wizard page where the user picks the installer language from the
 * FalconInstallerLocale entries in a combo box. The box starts on the entry matching
 * ResourceManager's current locale, and each pick stores its Locale in selectedLocale. save
 * applies that locale to ResourceManager and asks the wizard controller to refresh the GUI, only
 * when it differs from the current one.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.FalconInstallerLocale;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SelectLocalePage implements FalconInstallerPage {

	@Inject private InstallerWizardController wizardController;
	@Inject private InstallerGUIUtil guiUtil;
	@Inject private ResourceManager rm;
	
	private Locale selectedLocale;
	
	private JPanel pagePanel;
	
	@Inject
	private SelectLocalePage() {}

	@Override
	public JPanel createPagePanel() {
		GridBagLayout gbl = new GridBagLayout();
		// Column 1 is a 25-pixel gap between the label in column 0 and the combo box in column 2.
		// Both sit in row 2.
		gbl.columnWidths = new int[]{0, 25, 0};
		gbl.rowHeights = new int[]{0, 0, 0, 10, 10};
		gbl.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
		
		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(gbl);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 0;
		gbc.gridy = 2;
		
		JLabel selectLanguageLbl = new JLabel(rm.getMessage("page.title.select.language")); //$NON-NLS-1$
		selectLanguageLbl.setFont(new Font("Verdana", Font.BOLD, 12)); //$NON-NLS-1$
		rightPanel.add(selectLanguageLbl, gbc);
		
		final JComboBox<FalconInstallerLocale> langComboBox = new JComboBox<>();
		
		langComboBox.setModel(new DefaultComboBoxModel<FalconInstallerLocale>(FalconInstallerLocale.values()));
		// Index 0 is selected first, then replaced by the current locale's entry. The listener is
		// added only afterwards, so these calls leave selectedLocale as getSelectedLocale set it.
		langComboBox.setSelectedIndex(0);
		langComboBox.setSelectedItem(getSelectedLocale());
		langComboBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				selectedLocale = ((FalconInstallerLocale) langComboBox.getSelectedItem()).getLocale();
			}
		});
		
		gbc.gridx += 2;
		rightPanel.add(langComboBox, gbc);
		
		pagePanel = new JPanel();
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);
		pagePanel.setLayout(null);
		
		return pagePanel;
	}
	
	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}
	
	private FalconInstallerLocale getSelectedLocale() {
		// This resets selectedLocale to the current locale each time the panel is built, dropping
		// any unsaved earlier pick. It returns null when no entry's locale matches.
		selectedLocale = rm.getLocale();
		for(FalconInstallerLocale fiLocale : FalconInstallerLocale.values()) {
			if(fiLocale.getLocale().equals(selectedLocale)) 
				return fiLocale;
		}
		
		return null;
	}
	
	@Override
	public void save() {
		// A null or unchanged locale leaves everything as is, so no bundle reload or GUI refresh
		// happens.
		if(selectedLocale != null && !selectedLocale.equals(rm.getLocale())) {
			rm.setLocale(selectedLocale);
			wizardController.updateGUIForLocale();
		}
	}
}

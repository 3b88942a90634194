/*
 * Builds the wizard's language page and stores the chosen language. A combo box lists every
 * FalconInstallerLocale, with the ResourceManager's current locale selected first. Its listener
 * keeps selectedLocale up to date, and save() later reads that field. save() writes the locale
 * back to the ResourceManager and asks the wizard controller to rebuild every page card.
 * createPagePanel must run before getPagePanel returns anything other than null.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.Inject;
import com.cymelia.xcm.patchengine.ui.FalconInstallerLocale;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SelectLocalePage implements FalconInstallerPage {
	@Inject
	private InstallerWizardController wizardController;
	
	@Inject
	private InstallerGUIUtil guiUtil;

	@Inject
	private ResourceManager rm;
	
	/** The selected locale. */
	private Locale selectedLocale;
	
	/** The page panel. */
	private JPanel pagePanel;

	/**
	 * Instantiates a new select locale page.
	 */
	@Inject
	private SelectLocalePage() {
	}

	@Override
	public JPanel createPagePanel() {
		JPanel rightpanel=guiUtil.getRightPanel();
		GridBagLayout gbl_rightpanel = new GridBagLayout();
		gbl_rightpanel.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		// Row 4 has no minimum height, so it takes the combo box's own height. Column 3 is the
		// only column with weight 1.0, so it takes all the extra width, and the centered label and
		// combo box, both in column 3, stay horizontally centered.
		gbl_rightpanel.rowHeights = new int[]{30, 30, 30, 30, 0,30, 30, 30, 30,30, 30, 30, 30,30};
		gbl_rightpanel.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_rightpanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		rightpanel.setLayout(gbl_rightpanel);
			
		JLabel label = null;
		
		
		
		GridBagConstraints gbc_lblSelectLanguage = new GridBagConstraints();
		gbc_lblSelectLanguage.fill = GridBagConstraints.NONE;
		gbc_lblSelectLanguage.anchor = GridBagConstraints.CENTER;
		gbc_lblSelectLanguage.insets = new Insets(5, 5, 5, 5);
		gbc_lblSelectLanguage.gridx = 3;
		gbc_lblSelectLanguage.gridy = 3;
		
		GridBagConstraints gbc_combobox = new GridBagConstraints();
		gbc_combobox.fill = GridBagConstraints.NONE;
		gbc_combobox.anchor = GridBagConstraints.CENTER;
		gbc_combobox.insets = new Insets(5, 5, 5, 5);
		gbc_combobox.gridx = 3;
		gbc_combobox.gridy = 4;
		
		label=new JLabel("Select Language");
		label.setFont(new Font("Verdana", Font.BOLD, 12));
		label.setBounds(27, 45, 119, 22);
		rightpanel.add(label,gbc_lblSelectLanguage);

		JComboBox langComboBox=new JComboBox();
		langComboBox.setModel(new DefaultComboBoxModel(FalconInstallerLocale.values()));
		langComboBox.setBounds(173, 46, 72, 21);
		// Index 0 is selected first as a fallback, then setSelectedItem moves to the entry
		// matching the current locale. Both calls run before the listener is attached, so neither
		// of them changes selectedLocale.
		langComboBox.setSelectedIndex(0);
		langComboBox.setSelectedItem(getSelectedLocale());
		langComboBox.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				selectedLocale = ((FalconInstallerLocale)langComboBox.getSelectedItem()).getLocale();				
			}
		});
		rightpanel.add(langComboBox,gbc_combobox);
		
		pagePanel = new JPanel();
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightpanel);
			
		pagePanel.setLayout(null);
		
		return pagePanel;
	}
	/**
	 * To get page panel
	 */
	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}
	/**
	 * Gets initial selected  locale for the locale dropdown
	 *
	 * @return the selected locale
	 */
	private FalconInstallerLocale getSelectedLocale() {
		// Also sets selectedLocale to the current locale, so saving without touching the combo box
		// writes the same locale back. Returns null when no FalconInstallerLocale has an equal
		// Locale.
		selectedLocale = rm.getLocale();
		FalconInstallerLocale[] values=FalconInstallerLocale.values();
		for(FalconInstallerLocale falconInstallerLocale:values){
			if(falconInstallerLocale.getLocale().equals(selectedLocale)){
				return falconInstallerLocale;
			}
		}
		return null;
	}

	/**
	 * Validate the details
	 */
	@Override
	public boolean validate() {		
		//no validation needed..by default its true
		return true;
	}

	/**
	 * Saves the selected locale to resource manager.
	 */
	@Override
	public void save() {		
		rm.setLocale(selectedLocale);
		// Called only after the new locale is stored, so the rebuilt pages, this one included,
		// read their messages and their preselection from the new locale.
		wizardController.updateGUIForLocale();
		
	}

	/**
	 * Nothing to perform as on the page 
	 */
	@Override
	public void reset() {
	
	}

}

/*
 * Builds the wizard page for choosing a database: one radio button for each offered DatabaseType
 * (SQLSERVER and POSTGRESQL) and a read-only description text. Each choice goes straight to the
 * shared InstallerWizardController, which also supplies the preselected type. save calls the
 * controller's setDBConfigStep.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public class SelectDBMSPage implements FalconInstallerPage {

	@Inject private ResourceManager rm;
	@Inject private InstallerWizardController wizardController;
	@Inject private InstallerGUIUtil guiUtil;
	
	private JPanel pagePanel;
	
	@Inject
	private SelectDBMSPage() {}
	
	@Override
	public JPanel createPagePanel() {
		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(null);
		
		JLabel selectDBMSLbl = new JLabel(rm.getMessage("page.title.select.dbms")); //$NON-NLS-1$
		selectDBMSLbl.setBounds(10, 11, 250, 30);
		rightPanel.add(selectDBMSLbl);
		
		JLabel label = new JLabel(""); //$NON-NLS-1$
		label.setBounds(179, 69, 46, 14);
		rightPanel.add(label);
		
		addDBRadioButtons(rightPanel);
		
		JTextArea descTxtArea = new JTextArea();
		descTxtArea.setRows(3);
		descTxtArea.setWrapStyleWord(true);
		descTxtArea.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.BLACK, null, null, null));
		descTxtArea.setText(rm.getMessage("supported.dbms")); //$NON-NLS-1$
		descTxtArea.setBounds(10, 190, 300, 75);
		descTxtArea.setEditable(false);
		rightPanel.add(descTxtArea);
		
		pagePanel = new JPanel();
		pagePanel.setLayout(null);
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);
		
		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}
	
	private void addDBRadioButtons(JPanel panel) {
		ButtonGroup bg = new ButtonGroup();
		// Buttons stack 30 pixels apart from y = 69, so the two offered types sit at 69 and 99.
		int y = 69;
		
		for(final DatabaseType dbType : DatabaseType.values()) {
			
			if(DatabaseType.SQLSERVER.equals(dbType) || DatabaseType.POSTGRESQL.equals(dbType)) {
				// The label key comes from the lowercased enum name, so POSTGRESQL gives
				// label.dbtype.postgresql.
				final JRadioButton dbTypeRadioBtn = new JRadioButton(rm.getMessage("label.dbtype." + dbType.name().toLowerCase())); //$NON-NLS-1$
				dbTypeRadioBtn.setBackground(Color.WHITE);
				dbTypeRadioBtn.setBounds(76, y, 200, 23);
				y += 30;
				
				dbTypeRadioBtn.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent ie) {
						// Only SELECTED events update the controller. The DESELECTED event the
						// group fires for the previously chosen button is ignored.
						if (ie.getStateChange() == ItemEvent.SELECTED) {
							wizardController.setDatabaseType(dbType);
						}
					}
				});
				
				// Preselection runs after the listener is attached, so it also fires the listener,
				// which writes the same type back to the controller.
				if(dbType.equals(wizardController.getDatabaseType()))
					dbTypeRadioBtn.setSelected(true);

				bg.add(dbTypeRadioBtn);
				panel.add(dbTypeRadioBtn);
			}
		}
	}

	@Override
	public void save() {
		wizardController.setDBConfigStep();
	}
}

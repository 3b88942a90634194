/*
 * Builds the page where the user picks which update jars to install. setRightPanel fills a
 * GridBagLayout panel with a description, one checkbox per jar from guiUtil, and a browse row for
 * adding another jar. Checkbox listeners write each file and its display name straight into
 * updatesConfig's selected-jar map. The add button stores a validated jar on the adapter's bean
 * and then rebuilds the right panel in place. The constraint fields hold running row numbers that
 * place later components below earlier ones.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;
import com.cymelia.xcm.patchengine.ui.UpdatesConfig;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SelectPatchesPage implements FalconInstallerPage {

	@Inject
	private InstallerGUIUtil guiUtil;

	@Inject
	private ResourceManager rm;

	private JPanel pagePanel;

	@Inject
	@Named("cardPanel")
	JPanel cardPanel;

	@Inject
	private UpdatesConfig updatesConfig;

	@Inject
	private BeanAdapter<UpdatesConfig> updatesConfigAdapter;
	
	/**
	 * These constraint objects are shared by setRightPanel, getCheckBoxesFromJarList and
	 * getNewBrowseJarComponents, which chain their gridy values. setRightPanel recreates them each
	 * time, so every rebuild restarts row counting from the same values.
	 */
	GridBagConstraints gbc_lblJarFile;
	GridBagConstraints gbc_txtjParthfile;
	GridBagConstraints gbc_chk_file;
	GridBagConstraints gbc_button;
	JPanel rightPanel;
	
	private JTextField jarFileTxt;
	
	private JLabel selectjarLbl;
	private JButton browseBtn;
	private JButton addUpdateBtn;

	JTextPane noUpdateAvailablePane;
		
	@Override
	public JPanel createPagePanel() {
		setRightPanel();

		pagePanel = new JPanel();
		pagePanel.setLayout(null);

		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);

		return pagePanel;
	}
	private void setRightPanel(){
		rightPanel = guiUtil.getRightPanel();
		GridBagLayout gbl_rightpanel = new GridBagLayout();
		gbl_rightpanel.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_rightpanel.rowHeights = new int[]{30, 30, 30, 30, 0,30, 30, 30, 30,30, 30, 30, 30,30};
		gbl_rightpanel.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_rightpanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		rightPanel.setLayout(gbl_rightpanel);

		gbc_lblJarFile=new GridBagConstraints();
		gbc_lblJarFile.anchor = GridBagConstraints.WEST;
		gbc_lblJarFile.insets = new Insets(5, 5, 5, 5);
		gbc_lblJarFile.gridx = 0;
		gbc_lblJarFile.gridy = 1;
		
		gbc_txtjParthfile= new GridBagConstraints();
		gbc_txtjParthfile.insets = new Insets(0, 0, 5, 0);
		gbc_txtjParthfile.fill = GridBagConstraints.WEST;
		gbc_txtjParthfile.anchor = GridBagConstraints.WEST;
		gbc_txtjParthfile.gridx = 0;
		// The description goes in row 0 and the label in row 1. Checkboxes start at row 3, because
		// gbc_chk_file.gridy starts at 2 and is increased before each add.
		gbc_txtjParthfile.gridy = 0;
		
		gbc_chk_file=new GridBagConstraints();
		gbc_chk_file.insets = new Insets(5, 5, 5, 5);
		gbc_chk_file.fill = GridBagConstraints.LINE_START;
		gbc_chk_file.anchor = GridBagConstraints.WEST;
		gbc_chk_file.gridx = 0;
		gbc_chk_file.gridy = 2;
		
		gbc_button = new GridBagConstraints();
		gbc_button.insets =new Insets(5, 5, 5, 5);
		
		JTextArea txtjParatheDesc = new JTextArea();
		txtjParatheDesc.setDisabledTextColor(SystemColor.activeCaptionBorder);
		txtjParatheDesc.setFont(new Font("Verdana", Font.PLAIN, 12));
		txtjParatheDesc.setBackground(SystemColor.window);
		txtjParatheDesc.setMargin(new Insets(5, 5, 5, 5));
		txtjParatheDesc.setText(rm.getMessage("falcon.select.update"));
		txtjParatheDesc.setEditable(false);
		txtjParatheDesc.setColumns(33);
		txtjParatheDesc.setLineWrap(true);
		txtjParatheDesc.setWrapStyleWord(true);
		rightPanel.add(txtjParatheDesc,gbc_txtjParthfile);
		
		JLabel lblJarFile = new JLabel(rm.getMessage("label.falcon.select.update"));
		lblJarFile.setHorizontalAlignment(SwingConstants.CENTER);
		rightPanel.add(lblJarFile,gbc_lblJarFile);

		getCheckBoxesFromJarList();
		getNewBrowseJarComponents();
	}

	private JButton getBrowseButton(final JPanel container) {
		browseBtn = new JButton(rm.getMessage("button.browse"));

		browseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new java.io.File("."));
				chooser.setDialogTitle(rm.getMessage("falcon.filechooser.title.jar"));
				FileNameExtensionFilter filter = new FileNameExtensionFilter("JAR FILES", "jar");
				chooser.setFileFilter(filter);
				
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// The file chooser offers only the jar extension filter and only plain files,
				// because the accept-all filter is turned off.
				chooser.setAcceptAllFileFilterUsed(false);
				guiUtil.removeFilesOfTypeFromJFileChooser(chooser);

				if (chooser.showOpenDialog(container) == JFileChooser.APPROVE_OPTION) {
					String absolutePath = chooser.getSelectedFile().getAbsolutePath();
					// The text field is read-only, so this is the only way it gets a path. The add
					// button reads the path from it.
					jarFileTxt.setText(absolutePath);
				}
			}
		});
		return browseBtn;
	}

	private JButton getAddUpdateButton(final JPanel container) {
		addUpdateBtn = new JButton(rm.getMessage("button.add.update"));
		addUpdateBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File jarFile = new File(jarFileTxt.getText());

				// A valid jar removes the "no update" notice, is stored as the added file on the
				// adapter's bean, and makes the right panel rebuild so the jar list is read again.
				// An invalid jar only shows a message, and the page stays as it is.
				if (guiUtil.validateJar(jarFile)) {
					if (noUpdateAvailablePane != null) {
						rightPanel.remove(noUpdateAvailablePane);
					}
					updatesConfigAdapter.getBean().setAddedFile(jarFile);
					resetPage();
				} else {
					JOptionPane.showMessageDialog(null, rm.getMessage("falcon.invalid.jar.file"));
				}
			}
		});
		return addUpdateBtn;
	}	

	private JCheckBox getCheckBoxFromJarFile(final File jarFile, final String displayName) {
		JCheckBox chkFile = new JCheckBox(displayName);		
		chkFile.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int stateChange=e.getStateChange();
				// Selecting a checkbox puts its file and display name into the map; deselecting it
				// removes the entry by its file key.
				if(stateChange==ItemEvent.SELECTED){
					updatesConfig.getSelectedJarFiles().put(jarFile, displayName);
				}else{
					updatesConfig.getSelectedJarFiles().remove(jarFile);
				}
			}
		});
		return chkFile;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	private void getCheckBoxesFromJarList() {
		JCheckBox checkBox=null;
		LinkedHashMap<File, String> jarFileDisplayNames=guiUtil.getJarListDisplayNamesSorted();
		if(!jarFileDisplayNames.isEmpty()){
			for (Map.Entry<File, String> jarFileEntry : jarFileDisplayNames.entrySet()) {
				System.out.println("File = " + jarFileEntry.getKey() + ", Display Name = " + jarFileEntry.getValue());
				checkBox = getCheckBoxFromJarFile(jarFileEntry.getKey(), jarFileEntry.getValue());
				// The listener is already attached, so selecting the box fires SELECTED and adds
				// the jar to the selected map. Every listed jar therefore starts out selected, and
				// each rebuild puts the jars in again.
				checkBox.setSelected(true);
				// With two jars, the checkboxes go in rows 3 and 4, the browse label in row 5, the
				// path field in row 6, the browse button in row 7 and the add button in row 8.
				gbc_chk_file.gridy =gbc_chk_file.gridy+1;
				rightPanel.add(checkBox,gbc_chk_file);
			}			
		}else{
			noUpdateAvailablePane=new JTextPane();
			noUpdateAvailablePane.setDisabledTextColor(SystemColor.activeCaptionBorder);
			noUpdateAvailablePane .setFont(new Font("Verdana", Font.BOLD, 12));
			noUpdateAvailablePane .setBackground(SystemColor.window);
			noUpdateAvailablePane .setText(rm.getMessage("falcon.no.update.avalable"));
			noUpdateAvailablePane .setEditable(false);
			// With no jars, the notice reuses the description's constraints at row 2 and
			// gbc_chk_file.gridy stays at 2. The browse label, field and buttons then take rows 3
			// to 6.
			gbc_txtjParthfile.gridy = 2;
			rightPanel.add(noUpdateAvailablePane ,gbc_txtjParthfile);
		}
	}

	private void getNewBrowseJarComponents() {
		// A non-null label means an earlier build created these four components, so they are taken
		// out of rightPanel before new ones are made.
		if(selectjarLbl!=null){
			rightPanel.remove(selectjarLbl);
			rightPanel.remove(jarFileTxt);
			rightPanel.remove(browseBtn);
			rightPanel.remove(addUpdateBtn);
		}
		
		selectjarLbl=new JLabel(rm.getMessage("falcon.select.jar.title"));
		selectjarLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gbc_lblJarFile.gridy=gbc_chk_file.gridy+1;
		rightPanel.add(selectjarLbl, gbc_lblJarFile);
		
		jarFileTxt = new JTextField();
		jarFileTxt.setColumns(35);
		jarFileTxt.setEditable(false);
		gbc_txtjParthfile.gridy=gbc_lblJarFile.gridy+1;
		rightPanel.add(jarFileTxt,gbc_txtjParthfile);
		
		gbc_button.gridy = gbc_txtjParthfile.gridy+1;
		gbc_button.fill=GridBagConstraints.NONE;
		gbc_button.anchor=GridBagConstraints.LINE_END;
		rightPanel.add(getBrowseButton(rightPanel),gbc_button);
		
		// GridBagLayout copies the constraints when a component is added, so the same gbc_button
		// can be moved down a row and reused for the add button.
		gbc_button.gridy = gbc_button.gridy+1;
		gbc_button.anchor=GridBagConstraints.CENTER;
		rightPanel.add(getAddUpdateButton(rightPanel),gbc_button);
	}

	@Override
	public boolean validate() {		
		ValidationResult updatesConfigValidationResult = updatesConfig.validate();
		// A null or empty result passes. Otherwise the messages are shown and false is returned,
		// and validateCurrentStep in the wizard controller returns that value.
		if (updatesConfigValidationResult!= null && !updatesConfigValidationResult.isEmpty()) {
			JOptionPane.showMessageDialog(null,updatesConfigValidationResult.getMessagesText(),
					rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Empty, because the checkbox listeners already write every selection change into
	 * updatesConfig as it happens.
	 */
	@Override
	public void save() {
		
	}

	private void resetPage() {
		FalconInstallerPage falconInstallerPage = FalconInstallManagerGUI.getFalconInstallerPage(FalconInstallerStep.SELECT_UPDATES_PAGE);
		if(falconInstallerPage.getPagePanel()!= null) {
			System.out.println("Reseting");
			// The old right panel must be removed before setRightPanel replaces the field, because
			// after that the old panel can no longer be reached to remove it.
			falconInstallerPage.getPagePanel().remove(rightPanel);//This is used to clean up the entire right panel
			setRightPanel();        			
        	falconInstallerPage.getPagePanel().setLayout(null);
        	falconInstallerPage.getPagePanel().add(guiUtil.getFalconBannerPanel());
        	falconInstallerPage.getPagePanel().add(rightPanel);
        			
        	// The page is already showing, so the card panel is revalidated and repainted to lay
        	// out and draw the rebuilt components.
        	cardPanel.revalidate();
        	cardPanel.repaint();
        }
	}
}

/*
 * Builds the installer page that collects database connection settings and binds each input to one
 * shared SQLExpressConfig bean through a JGoodies BeanAdapter. createPagePanel lays out label and
 * control pairs on a grid and attaches listeners that keep the bean, the instance-name field and
 * the fixed install values in step. It then places the grid and a banner on a page panel and
 * writes default values into the bean with initValues. validate later runs the bean's own checks
 * and blocks the step with an alert when any message comes back.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerConstants;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This is the Details page where you provide the configuration which can be used to connect to
 * SQL Express DB. It also has an option to install SQLE.
 * 
 * It has the following elements.
 * Labels, Text fields, Radio Buttons & Check Boxes.
 * 
 */
public class ConfigureSQLExpressPage implements FalconInstallerPage {

	/**
	 * Supplies the localized text for every label, radio button, checkbox and the alert title by
	 * message key.
	 */
	@Inject private ResourceManager rm;
	@Inject private InstallerGUIUtil guiUtil;
	/**
	 * Exposes the properties of a single SQLExpressConfig bean as value models; bound fields,
	 * radio listeners, initValues and validate all read or write this same bean, so it is the
	 * page's shared state.
	 */
	@Inject private BeanAdapter<SQLExpressConfig> sqleConfigAdapter;

	
	/**
	 * Kept as fields rather than locals so the item listeners created later in createPagePanel can
	 * reach them.
	 */
	private JTextField dbUserNameTxt;
	private JPasswordField dbPasswordTxt;	
	private JPasswordField dbConfPasswordTxt;
	private JTextField dbPortTxt;
	private JTextField dbNameTxt;
	private JTextField dbHostNameTxt;
	private JTextField dbInstanceNameTxt;
	/**
	 * Stays null until createPagePanel runs, so getPagePanel returns null if called first.
	 */
	private JPanel pagePanel;

	/**
	 * It lays out the components in the panel.
	 * Button Actions are added to handle the UI interactions.
	 */
	@Override
	public JPanel createPagePanel() {
		
		//Initialization to GridBagLayout
		GridBagLayout gbl = new GridBagLayout();
		// Labels go in column 1 and controls in column 3; column 3 is the only one with weight
		// 1.0, so it takes any extra width and the horizontally filled controls stretch with it.
		gbl.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl.rowHeights = new int[]{30, 30, 30, 30, 0, 30, 30, 30, 30, 30, 30, 30, 30, 30};
		gbl.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,  Double.MIN_VALUE};

		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(gbl);

		GridBagConstraints gbcTitle = new GridBagConstraints();
		gbcTitle.insets = new Insets(0, 0, 5, 0);
		gbcTitle.gridx = 1;
		gbcTitle.gridy = 0;
		JLabel pageTitleLbl = new JLabel(rm.getMessage("page.title.sqlexpress"));
		rightPanel.add(pageTitleLbl, gbcTitle);

		// Both counters start at 2 and are increased together before each pair, so every label
		// shares a row with its control: user 2, password 3, confirmation 4, port 5, name 6, host
		// 7, instance 8, default radio 9, named radio 10, create checkbox 11, install checkbox 12.
		int gridyLbl=2, gridyTxt=2;
		
		GridBagConstraints gbcLbl = new GridBagConstraints();
		gbcLbl.anchor = GridBagConstraints.WEST;
		gbcLbl.insets = new Insets(5, 5, 5, 5);
		gbcLbl.gridx = 1;
		gbcLbl.gridy = gridyLbl;

		GridBagConstraints gbcTxt = new GridBagConstraints();
		gbcTxt.insets = new Insets(0, 0, 5, 0);
		gbcTxt.fill = GridBagConstraints.HORIZONTAL;
		gbcTxt.gridx = 3;
		gbcTxt.gridy = gridyTxt;
		
		// Database User text field
		
		JLabel dbUserLbl = new JLabel(rm.getMessage("label.db.user"));
		dbUserLbl.setHorizontalAlignment(SwingConstants.LEFT);
		rightPanel.add(dbUserLbl, gbcLbl);

		// Passing false means the text commits to the bean on every keystroke rather than on focus
		// loss, so text set later by the install listener also reaches the bean.
		dbUserNameTxt = BasicComponentFactory.createTextField(
				this.sqleConfigAdapter.getValueModel("dbUserName"), false);
		dbUserNameTxt.setColumns(10);
		rightPanel.add(dbUserNameTxt, gbcTxt);

		// Database Password text field
		JLabel dbPasswordLbl = new JLabel(rm.getMessage("label.db.password"));
		dbPasswordLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(dbPasswordLbl, gbcLbl);

		dbPasswordTxt = BasicComponentFactory.createPasswordField(
				this.sqleConfigAdapter.getValueModel("dbPassword"), false);
		dbPasswordTxt.setColumns(10);
		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(dbPasswordTxt, gbcTxt);

		// Database Confirmation Password text field
		JLabel dbConfPasswordLbl = new JLabel(rm.getMessage("label.db.confirm.password"));
		dbConfPasswordLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(dbConfPasswordLbl, gbcLbl);

		dbConfPasswordTxt = BasicComponentFactory.createPasswordField(
				this.sqleConfigAdapter.getValueModel("dbConfPassword"), false);
		dbConfPasswordTxt.setColumns(10);
		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(dbConfPasswordTxt, gbcTxt);

		// Database Port text field
		JLabel dbPortLbl = new JLabel(rm.getMessage("label.db.port"));
		dbPortLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(dbPortLbl, gbcLbl);

		dbPortTxt = BasicComponentFactory.createTextField(
				this.sqleConfigAdapter.getValueModel("dbPort"), false);
		dbPortTxt.setColumns(10);
		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(dbPortTxt, gbcTxt);

		// Database Name text field
		JLabel dbNameLbl = new JLabel(rm.getMessage("label.db.name"));
		dbNameLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(dbNameLbl, gbcLbl);

		dbNameTxt = BasicComponentFactory.createTextField(
				this.sqleConfigAdapter.getValueModel("dbName"), false);
		dbNameTxt.setColumns(10);
		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(dbNameTxt, gbcTxt);

		// Database Host Name text field
		JLabel dbHostNameLbl = new JLabel(rm.getMessage("label.db.host.name"));
		dbHostNameLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(dbHostNameLbl, gbcLbl);

		dbHostNameTxt = BasicComponentFactory.createTextField(
				this.sqleConfigAdapter.getValueModel("dbHostName"), false);
		dbHostNameTxt.setColumns(10);
		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(dbHostNameTxt, gbcTxt);

		// Database Instance Name text field
		JLabel dbInstanceNameLbl = new JLabel(rm.getMessage("label.db.instance.name"));
		dbInstanceNameLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(dbInstanceNameLbl, gbcLbl);

		dbInstanceNameTxt = BasicComponentFactory.createTextField(
				this.sqleConfigAdapter.getValueModel("dbInstanceName"), false);
		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(dbInstanceNameTxt, gbcTxt);
		dbInstanceNameTxt.setColumns(10);

		// Database Use Default Instance Radio Button
		JLabel lblUseDatabaseDefault = new JLabel(rm.getMessage("label.db.default.instance"));
		lblUseDatabaseDefault.setHorizontalAlignment(SwingConstants.LEFT);

		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(lblUseDatabaseDefault, gbcLbl);

		// The initial selection is read once from the bean here; later bean changes do not move
		// the radio button.
		JRadioButton defaultInstanceRadioBtn = new JRadioButton(rm
				.getMessage("rdbtn.default.instance"), this.sqleConfigAdapter.getBean().isUseDefaultInstance());
		defaultInstanceRadioBtn.setBackground(Color.WHITE);
		defaultInstanceRadioBtn.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				// 1 is the value of ItemEvent.SELECTED, so deselection events, which fire when the
				// other radio in the group is picked, are ignored. Clearing the instance name in
				// both the bean and the field keeps them in step while the field is disabled.
				if (ie.getStateChange() == 1) {
					ConfigureSQLExpressPage.this.sqleConfigAdapter.getBean().setUseDefaultInstance(true);
					ConfigureSQLExpressPage.this.sqleConfigAdapter.getBean().setUseNamedInstance(false);
					ConfigureSQLExpressPage.this.sqleConfigAdapter.getBean().setDbInstanceName("");
					ConfigureSQLExpressPage.this.dbInstanceNameTxt.setEnabled(false);
					ConfigureSQLExpressPage.this.dbInstanceNameTxt.setText("");
				}
			}
		});

		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(defaultInstanceRadioBtn, gbcTxt);

		// Database Use Named Instance Radio Button
		JLabel lblUseDatabaseNamed = new JLabel(rm.getMessage("label.db.named.instance"));
		lblUseDatabaseNamed.setHorizontalAlignment(SwingConstants.LEFT);

		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(lblUseDatabaseNamed, gbcLbl);

		JRadioButton namedInstanceRadioBtn = new JRadioButton(rm
				.getMessage("rdbtn.named.instance"), this.sqleConfigAdapter.getBean().isUseNamedInstance());
		namedInstanceRadioBtn.setBackground(Color.WHITE);

		namedInstanceRadioBtn.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				// Only flips the two flags and re-enables the field; the instance name stays empty
				// until the user types one.
				if (ie.getStateChange() == 1) {
					ConfigureSQLExpressPage.this.sqleConfigAdapter.getBean().setUseNamedInstance(true);
					ConfigureSQLExpressPage.this.sqleConfigAdapter.getBean().setUseDefaultInstance(false);
					ConfigureSQLExpressPage.this.dbInstanceNameTxt.setEnabled(true);
				}
			}
		});

		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(namedInstanceRadioBtn, gbcTxt);

		// Grouping makes the two choices exclusive, which is what lets each listener handle only
		// the SELECTED case and still leave exactly one flag true after a user click.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(defaultInstanceRadioBtn);
		buttonGroup.add(namedInstanceRadioBtn);

		JLabel createdBLbl = new JLabel(rm.getMessage("label.db.create"));
		createdBLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(createdBLbl, gbcLbl);

		// Bound to createDatabase, so checking or unchecking the box, including the setSelected
		// call in the install listener, updates the bean.
		JCheckBox createDBChkBox = BasicComponentFactory.createCheckBox(
				this.sqleConfigAdapter.getValueModel("createDatabase"), rm.getMessage("label.db.create"));
		createDBChkBox.setBackground(Color.WHITE);

		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(createDBChkBox, gbcTxt);

		// Install SQL Express
		JLabel installSQLELbl = new JLabel(rm.getMessage("label.db.install.sqlexpress"));
		installSQLELbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(installSQLELbl, gbcLbl);

		JCheckBox installSQLEChkBox = BasicComponentFactory.createCheckBox(
				this.sqleConfigAdapter.getValueModel("installSQLExpress"), rm.getMessage("label.db.install.sqlexpress"));
		installSQLEChkBox.setBackground(Color.WHITE);
		gridyTxt++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(installSQLEChkBox, gbcTxt);
		// Toggling the install option switches the user, host and port fields between fixed values
		// and free entry and controls whether the create-database choice can be changed.
		installSQLEChkBox.addItemListener(e ->{
						
			// if SQLExpress install is selected, user, server and port are fixed to sa, localhost and 1433 and can't be edited
			if (ItemEvent.SELECTED == e.getStateChange()) {
				
				// Because these fields commit on each change, setting the text here also stores
				// "sa", "localhost" and "1433" in the bean before the fields are locked.
				dbUserNameTxt.setText("sa");
				dbUserNameTxt.setEnabled(false);
				
				dbHostNameTxt.setText("localhost");
				dbHostNameTxt.setEditable(false);
				
				dbPortTxt.setText("1433");
				dbPortTxt.setEnabled(false);
				
				// We create database during this installation.				
				createDBChkBox.setSelected(true);
				createDBChkBox.setEnabled(false);
				} else if (ItemEvent.DESELECTED == e.getStateChange()) {
					
					// On deselection the fields are emptied, not restored to earlier values, and
					// the create-database box is unlocked but keeps its checked state.
					dbUserNameTxt.setText("");
					dbUserNameTxt.setEnabled(true);
					
					dbHostNameTxt.setText("");
					dbHostNameTxt.setEditable(true);
					
					dbPortTxt.setText("");
					dbPortTxt.setEnabled(true);
					
					createDBChkBox.setEnabled(true);
				}
		});

		// With no layout manager the panel does not arrange the banner and the grid panel; their
		// positions come from their own bounds.
		pagePanel = new JPanel();
		pagePanel.setLayout(null);
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);
		
		// Runs after every control is bound, so the defaults are written into the same bean the
		// fields edit.
		initValues();

		return pagePanel;
	}
	
	/**
	 * Returns the panel attribute of this page.
	 */
	@Override
	public JPanel getPagePanel() {
		// Returns the panel built by the last createPagePanel call without rebuilding it.
		return pagePanel;
	}
	

	/**
	 * This validates the entered configuration details.
	 */
	@Override
	public boolean validate() {

		// The rules live in the bean; a null or empty result passes, and any messages are joined
		// into one alert and keep the installer on this page by returning false.
		ValidationResult vr = this.sqleConfigAdapter.getBean().validate();
		if (vr != null && !vr.isEmpty()) {
			JOptionPane.showMessageDialog(null, vr.getMessagesText(), rm.getMessage("title.alert"),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 * Initializes default values like port and username; in development mode also
	 * password, database name, instance name and host name.
	 */
	private void initValues(){
		
		SQLExpressConfig seConfig = sqleConfigAdapter.getBean();
		// Port and user name are set on every build, matching the values the install checkbox
		// forces.
		seConfig.setDbPort("1433");
		seConfig.setDbUserName("sa");
		
		// In development mode the password, confirmation, database name, instance name and host
		// are also prefilled and the named-instance flag is set, so the form can be submitted
		// without typing.
		if (InstallerConstants.DEVELOPMENT_MODE) {
			seConfig.setDbPassword("CHANGE_ME");
			seConfig.setDbConfPassword("CHANGE_ME");
			seConfig.setDbName("falcondb");
			seConfig.setDbInstanceName("FALCON");
			seConfig.setDbHostName("203.0.113.10");
			seConfig.setUseNamedInstance(true);
		}
	}
}

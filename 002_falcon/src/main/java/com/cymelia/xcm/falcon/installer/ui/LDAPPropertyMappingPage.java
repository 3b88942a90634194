/*
 * Builds a wizard page where the user maps user and group properties to LDAP attribute names,
 * binding each text field to a property of the injected LDAPPropertyMappingConfig bean.
 * createPagePanel places labels in column 1 and fields in column 3 of a GridBagLayout, then seeds
 * default attribute names. init then sets the username attribute from the server type held in the
 * LDAPConfig bean. validate runs the bean's own validation, then asks for confirmation when the
 * username attribute differs from the one expected for that server type.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class LDAPPropertyMappingPage implements FalconInstallerPage {

	@Inject private ResourceManager rm;
	@Inject private InstallerGUIUtil guiUtil;
	/**
	 * The text fields write into this adapter's bean, and validate reads the same bean back.
	 */
	@Inject private BeanAdapter<LDAPPropertyMappingConfig> ldapPropMapConfigAdapter;
	/**
	 * Only its server type is read; it picks the expected username attribute in both init and
	 * validate.
	 */
	@Inject private BeanAdapter<LDAPConfig> ldapConfig;
	
	/**
	 * Kept as fields because init and validate read userNameTxt after the panel is built, and
	 * initValues writes several of the others.
	 */
	private JTextField userNameTxt;
	private JTextField emailTxt;
	private JTextField firstNameTxt;
	private JTextField lastNameTxt;
	private JTextField descriptionTxt;
	private JTextField summaryTxt;
	private JTextField titleTxt;
	private JTextField keywordsTxt;
	
	private JPanel pagePanel;

	@Override
	public JPanel createPagePanel() {
		
		// Column 3 alone has weight 1.0, so the horizontally filled text fields take any spare
		// width. Row 4 has a zero minimum height while the other rows are 30 pixels.
		GridBagLayout gbl = new GridBagLayout();
		gbl.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl.rowHeights = new int[]{30, 30, 30, 30, 0, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
		gbl.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		
		JPanel rightPanel = guiUtil.getRightPanel();
		rightPanel.setLayout(gbl);
		
		GridBagConstraints gbcTitle = new GridBagConstraints();
		gbcTitle.anchor = GridBagConstraints.EAST;
		gbcTitle.insets = new Insets(0, 5, 5, 0);
		gbcTitle.gridx = 1;
		gbcTitle.gridy = 0;
		
		JLabel pageTitleLbl = new JLabel(rm.getMessage("page.title.ldap.property"));
		
		rightPanel.add(pageTitleLbl, gbcTitle);
		
		// Two row counters advance separately, labels in column 1 and fields or column captions in
		// column 3, so each row pairs a label with its field. Trace: header row 2, captions row 3,
		// username 4, first name 5, last name 6, email 7, group header 8, captions 9, then title
		// 10 through keywords 13.
		int gridyLbl = 2;
		int gridyTxt = 2;
		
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
		
		JLabel userPropertiesLbl = new JLabel(rm.getMessage("label.ldap.user.properties"));
		userPropertiesLbl.setHorizontalAlignment(SwingConstants.LEFT);
		userPropertiesLbl.setIconTextGap(3);
		userPropertiesLbl.setBackground(Color.WHITE);
		userPropertiesLbl.setFont(new Font("Tahoma", Font.BOLD, 14));
		gbcLbl.gridy = gbcLbl.gridy;
		rightPanel.add(userPropertiesLbl, gbcLbl);
		
		JLabel falconUserPropertyLbl = new JLabel(rm.getMessage("label.ldap.falcon.property"));
		falconUserPropertyLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(falconUserPropertyLbl, gbcLbl);
		
		JLabel ldapUserPropertyLbl = new JLabel(rm.getMessage("label.ldap.ldap.property"));
		ldapUserPropertyLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(ldapUserPropertyLbl, gbcTxt);
		
		JLabel userNameLbl = new JLabel(rm.getMessage("label.ldap.property.username"));
		userNameLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(userNameLbl, gbcLbl);
		
		// With false, the field commits to the bound bean property on every typed character rather
		// than on focus loss, so the bean follows the text as it is typed.
		userNameTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("userName"), false);
		userNameTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(userNameTxt, gbcTxt);
		
		JLabel firstNameLbl = new JLabel(rm.getMessage("label.ldap.property.firstname"));
		firstNameLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(firstNameLbl, gbcLbl);
		
		firstNameTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("firstName"), false);
		firstNameTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(firstNameTxt, gbcTxt);
		
		JLabel lastNameLbl = new JLabel(rm.getMessage("label.ldap.property.lastname"));
		lastNameLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(lastNameLbl, gbcLbl);
		
		lastNameTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("lastName"), false);
		lastNameTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(lastNameTxt, gbcTxt);
		
		JLabel emailLbl = new JLabel(rm.getMessage("label.ldap.property.email"));
		emailLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(emailLbl, gbcLbl);
		
		emailTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("email"), false);
		emailTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(emailTxt, gbcTxt);
		
		JLabel groupPropertiesLbl = new JLabel(rm.getMessage("label.ldap.group.properties"));
		groupPropertiesLbl.setHorizontalAlignment(SwingConstants.LEFT);
		groupPropertiesLbl.setIconTextGap(3);
		groupPropertiesLbl.setBackground(Color.WHITE);
		groupPropertiesLbl.setFont(new Font("Tahoma", Font.BOLD, 14));
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		
		// The text counter advances with the label counter even though nothing goes in column 3 of
		// the group header row. This keeps both at row 8 so the later label and field pairs stay
		// aligned.
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(groupPropertiesLbl, gbcLbl);
		
		JLabel falconGroupPropertyLbl = new JLabel(rm.getMessage("label.ldap.falcon.property"));
		falconGroupPropertyLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(falconGroupPropertyLbl, gbcLbl);
		
		JLabel ldapGroupPropertyLbl = new JLabel(rm.getMessage("label.ldap.ldap.property"));
		ldapGroupPropertyLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(ldapGroupPropertyLbl, gbcTxt);
		
		JLabel titleLbl = new JLabel(rm.getMessage("label.ldap.property.title"));
		titleLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(titleLbl, gbcLbl);
		
		titleTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("title"), false);
		titleTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(titleTxt, gbcTxt);
		
		JLabel summaryLbl = new JLabel(rm.getMessage("label.ldap.property.summary"));
		summaryLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(summaryLbl, gbcLbl);
		
		summaryTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("summary"), false);
		summaryTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(summaryTxt, gbcTxt);
		
		JLabel descriptionLbl = new JLabel(rm.getMessage("label.ldap.property.description"));
		descriptionLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(descriptionLbl, gbcLbl);
		
		descriptionTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("description"), false);
		descriptionTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(descriptionTxt, gbcTxt);
		
		JLabel keywordsLbl = new JLabel(rm.getMessage("label.ldap.property.keywords"));
		keywordsLbl.setHorizontalAlignment(SwingConstants.LEFT);
		gridyLbl ++;
		gbcLbl.gridy = gridyLbl;
		rightPanel.add(keywordsLbl, gbcLbl);
		
		keywordsTxt = BasicComponentFactory.createTextField(ldapPropMapConfigAdapter.getValueModel("keywords"), false);
		keywordsTxt.setColumns(10);
		gridyTxt ++;
		gbcTxt.gridy = gridyTxt;
		rightPanel.add(keywordsTxt, gbcTxt);
		// With a null layout, the banner and right panel are placed only by their own bounds,
		// which this class does not set.
		pagePanel = new JPanel();
		pagePanel.setLayout(null);
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);
		
		// Runs once every field exists. Because the fields are bound, these defaults also land in
		// the bean.
		initValues();
		
		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	@Override
	public boolean validate() {
		
		// Bean validation comes first. Any message in the result stops the page and is listed in
		// an information dialog.
		ValidationResult vr = ldapPropMapConfigAdapter.getBean().validate();
		
		if(!vr.isEmpty()) {
			JOptionPane.showMessageDialog(null, vr.getMessagesText(), rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		// Calling equals on the constant means a null server type does not throw. It falls to the
		// else branch, which expects uid.
		if(LDAPConfig.LDAPServerType.ACTIVE_DIRECTORY.equals(ldapConfig.getBean().getLdapServerType())) {
			//Active Directory
			if(!userNameTxt.getText().trim().equalsIgnoreCase("sAMAccountName")) { //$NON-NLS-1$
				// The typed text is trimmed and compared ignoring case, so " SAMACCOUNTNAME "
				// passes without a prompt. options[1], No, is the default button.
				Object[] options = { rm.getMessage("button.yes"), rm.getMessage("button.no")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				int result = JOptionPane.showOptionDialog(null, 
						rm.getMessage("ldap.active.property.map.username.confirm"), //$NON-NLS-1$
						rm.getMessage("title.alert"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]); //$NON-NLS-1$
				
				// showOptionDialog returns the chosen option's index, so No (index 1) equals
				// NO_OPTION. Choosing Yes, or closing the dialog (CLOSED_OPTION), lets the page
				// pass.
				if (result == JOptionPane.NO_OPTION)
					return false;
			}
		} else {
			//Apache DS
			if(!userNameTxt.getText().trim().equalsIgnoreCase("uid")) { //$NON-NLS-1$
				Object[] options = {rm.getMessage("button.yes"), rm.getMessage("button.no")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				int result = JOptionPane.showOptionDialog(null, 
						rm.getMessage("ldap.apache.property.map.username.confirm"), //$NON-NLS-1$
						rm.getMessage("title.alert"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]); //$NON-NLS-1$
				
				if (result == JOptionPane.NO_OPTION)
					return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void init() {
		
		// Reads userNameTxt, which is assigned only in createPagePanel, so that call must come
		// first. Setting the text also writes the bound userName property, replacing any earlier
		// value each time init runs.
		if(LDAPConfig.LDAPServerType.ACTIVE_DIRECTORY.equals(ldapConfig.getBean().getLdapServerType()))
			userNameTxt.setText("sAMAccountName"); //$NON-NLS-1$
		else
			userNameTxt.setText("uid"); //$NON-NLS-1$
	}
	
	private void initValues() {
		// Email, summary, description and keywords get no default here and keep the value the
		// binding shows from the bean.
		firstNameTxt.setText("givenName"); //$NON-NLS-1$
		lastNameTxt.setText("sn"); //$NON-NLS-1$
		titleTxt.setText("cn"); //$NON-NLS-1$
	}
}

/*
 * Builds the licence agreement page of the GUI installer and keeps the installer's Next button
 * enabled only while the accept option is selected. createPagePanel lays out a title, text from
 * the GUI utility and two grouped radio buttons, and stores the panel and buttons in fields. init
 * must run after createPagePanel, because it uses the stored decline button to reset the choice
 * and disable Next.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.StyleConstants;

public class AcceptTermsConditionsPage implements FalconInstallerPage {

	@Inject
	private FalconGUIInstaller falconInstaller;

	@Inject
	private InstallerGUIUtil guiUtil;

	@Inject
	private ResourceManager rm;

	private JRadioButton acceptRadioBtn;
	private JRadioButton doNotAcceptRadioBtn;

	private JPanel pagePanel;

	/**
	 * Constructor
	 */
	@Inject
	private AcceptTermsConditionsPage() {

	}

	/**
	 * Create AcceptTermsConditionsPage page components.
	 * 
	 * @return page panel.
	 */
	@Override
	public JPanel createPagePanel() {
		JPanel rightPanel = guiUtil.getRightPanel();
		// GridBagLayout places the components by their constraints and ignores the setBounds calls
		// made on the title and buttons.
		rightPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.PAGE_START;

		// Title
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 0;
		rightPanel.add(getCardTitlePane(), gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		// With weights 0.1 here and 0.5 on row 3, row 1 gets one sixth of any spare height and row
		// 3 five sixths; PAGE_START keeps each component at the top of its cell.
		gbc.weighty = 0.1;
		rightPanel.add(guiUtil.getWelcomeTextPane2(), gbc);

		JRadioButton acceptRadioBtn = getAcceptRadioButton();
		JRadioButton doNotAcceptRadioBtn = getDoNotAcceptRadioButton();

		// Grouping makes the two choices exclusive, so selecting decline deselects accept and
		// fires its listener.
		ButtonGroup bg = new ButtonGroup();
		bg.add(acceptRadioBtn);
		bg.add(doNotAcceptRadioBtn);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weighty = 0;
		rightPanel.add(acceptRadioBtn, gbc);

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.weighty = 0.5;
		rightPanel.add(doNotAcceptRadioBtn, gbc);

		pagePanel = new JPanel();
		// With a null layout the banner and right panel are placed only by their own bounds.
		pagePanel.setLayout(null);
		pagePanel.add(guiUtil.getFalconBannerPanel());
		pagePanel.add(rightPanel);

		return pagePanel;
	}

	@Override
	public JPanel getPagePanel() {
		return pagePanel;
	}

	public JTextPane getCardTitlePane() {

		JTextPane welcomeTxtPane = new JTextPane();
		guiUtil.alignText(welcomeTxtPane, StyleConstants.ALIGN_CENTER);
		welcomeTxtPane.setDisabledTextColor(SystemColor.activeCaptionBorder);
		welcomeTxtPane.setFont(new Font("Verdana", Font.BOLD, 12)); // NOI18N
		welcomeTxtPane.setBackground(SystemColor.window);
		welcomeTxtPane.setText(rm.getMessage("page.title.licence"));
		welcomeTxtPane.setBounds(28, 7, 204, 41);
		welcomeTxtPane.setEditable(false);
		return welcomeTxtPane;
	}

	private JRadioButton getAcceptRadioButton() {
		// Replaces the field on each call, so the buttons of the latest panel are the ones init
		// uses.
		acceptRadioBtn = new JRadioButton(rm.getMessage("rdbtn.accept.tnc"));
		acceptRadioBtn.setBackground(SystemColor.window);
		acceptRadioBtn.setBounds(17, 192, 215, 23);
		acceptRadioBtn.setHorizontalAlignment(SwingConstants.LEFT);
		// ItemListener fires on both selection and deselection, so Next is enabled exactly while
		// accept is selected.
		acceptRadioBtn.addItemListener((e) -> falconInstaller.enableNextButton(acceptRadioBtn.isSelected()));
		return acceptRadioBtn;
	}

	private JRadioButton getDoNotAcceptRadioButton() {
		doNotAcceptRadioBtn = new JRadioButton(rm.getMessage("rdbtn.dont.accept.tnc"));
		doNotAcceptRadioBtn.setBackground(SystemColor.window);
		doNotAcceptRadioBtn.setBounds(20, 225, 185, 23);
		doNotAcceptRadioBtn.setHorizontalAlignment(SwingConstants.LEFT);
		return doNotAcceptRadioBtn;
	}

	@Override
	public void init() {
		// doNotAcceptRadioBtn is null until createPagePanel has run. If accept was selected, the
		// group deselects it and the listener disables Next; if not, no event fires, hence the
		// explicit disable next.
		doNotAcceptRadioBtn.setSelected(true);
		falconInstaller.enableNextButton(false);
	}
}

package com.cymelia.xcm.falcon.installer.util;

import com.google.inject.Inject;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Swing pieces shared by the installer pages. Every call returns a new component, since a
 * component can be shown in one page only.
 */
public class InstallerGUIUtil {

	private static final String BANNER_IMAGE = "/images/dslogo.png";
	private static final int PANEL_HEIGHT = 600;
	private static final int BANNER_WIDTH = 188;
	private static final int RIGHT_PANEL_WIDTH = 485;
	private static final int TEXT_WIDTH = RIGHT_PANEL_WIDTH - 40;

	@Inject
	private ResourceManager rm;

	/**
	 * @return the left panel of a page, with the product logo
	 */
	public JPanel getFalconBannerPanel() {
		JPanel panel = new JPanel();
		panel.setBackground(new Color(100, 149, 237));
		panel.setBounds(0, 0, BANNER_WIDTH, PANEL_HEIGHT);
		panel.setLayout(null);
		JLabel logoLbl = new JLabel(new ImageIcon(InstallerGUIUtil.class.getResource(BANNER_IMAGE)));
		logoLbl.setBounds(0, 20, BANNER_WIDTH, 200);
		logoLbl.setVerticalAlignment(SwingConstants.TOP);
		panel.add(logoLbl);
		return panel;
	}

	/**
	 * @return the right panel of a page, which holds its content
	 */
	public JPanel getRightPanel() {
		JPanel rightPanel = new JPanel();
		rightPanel.setBounds(BANNER_WIDTH + 1, 0, RIGHT_PANEL_WIDTH, PANEL_HEIGHT);
		rightPanel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		rightPanel.setBackground(SystemColor.window);
		rightPanel.setVisible(true);
		return rightPanel;
	}

	/**
	 * @return the welcome heading of the installer
	 */
	public JTextPane getWelcomeTextPane1() {
		return getTextPane(rm.getMessage("page.welcome.title"), new Font("Verdana", Font.BOLD, 15));
	}

	/**
	 * @return the text on the terms and conditions of Falcon, shown on the welcome and the licence page
	 */
	public JTextPane getWelcomeTextPane2() {
		return getTextPane(rm.getMessage("page.welcome.terms"), new Font("Verdana", Font.PLAIN, 12));
	}

	/**
	 * @return the copyright warning of the welcome page
	 */
	public JTextPane getWarningMsgTextPane() {
		return getTextPane(rm.getMessage("page.welcome.warning"), new Font("Verdana", Font.PLAIN, 11));
	}

	/**
	 * @return a label of the given size for a message, e.g. HTML text in a dialog
	 */
	public JLabel getFixedSizeLabel(String text, int horizontalAlignment, int width, int height) {
		JLabel label = new JLabel(text, horizontalAlignment);
		label.setPreferredSize(new Dimension(width, height));
		return label;
	}

	/**
	 * Aligns the paragraphs of a text pane.
	 *
	 * @param alignment one of StyleConstants.ALIGN_*
	 */
	public void alignText(JTextPane textPane, int alignment) {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setAlignment(attributes, alignment);
		StyledDocument document = textPane.getStyledDocument();
		document.setParagraphAttributes(0, document.getLength(), attributes, false);
	}

	private void hideFilesOfTypeComponents(Component[] comps) {
		for (Component c : comps) {
			if (c instanceof JLabel && "Files of Type:".equals(((JLabel) c).getText())) {
				c.getParent().getParent().remove(c.getParent());
			}
			if (c instanceof Container) {
				hideFilesOfTypeComponents(((Container) c).getComponents());
			}
		}
	}

	/**
	 * Removes the "Files of Type" row of a file chooser.
	 */
	public void removeFilesOfTypeFromJFileChooser(JFileChooser dialog) {
		hideFilesOfTypeComponents(dialog.getComponents());
	}

	/**
	 * A read-only, wrapped text as wide as the right panel allows.
	 */
	private JTextPane getTextPane(String text, Font font) {
		JTextPane textPane = new JTextPane();
		textPane.setFont(font);
		textPane.setBackground(SystemColor.window);
		textPane.setMargin(new Insets(5, 5, 5, 5));
		textPane.setEditable(false);
		textPane.setText(text);
		textPane.setSize(new Dimension(TEXT_WIDTH, Short.MAX_VALUE));
		textPane.setPreferredSize(new Dimension(TEXT_WIDTH, textPane.getPreferredSize().height));
		return textPane;
	}

	/**
	 * @param titleKey key of the page's title
	 * @param labelKeys keys of the labels, one for each field
	 * @param fields the fields, bound to the page's bean
	 * @return a page of the banner beside a form: the title, then a label and its field on each row
	 */
	public JPanel getFormPagePanel(String titleKey, String[] labelKeys, JComponent[] fields) {
		JPanel rightPanel = getRightPanel();
		rightPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 5, 3, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		rightPanel.add(new JLabel(rm.getMessage(titleKey)), gbc);
		gbc.gridwidth = 1;
		for (int i = 0; i < fields.length; i++) {
			gbc.gridy = i + 1;
			gbc.gridx = 0;
			gbc.weightx = 0;
			rightPanel.add(new JLabel(rm.getMessage(labelKeys[i])), gbc);
			gbc.gridx = 1;
			gbc.weightx = 1;
			if (fields[i] instanceof AbstractButton) {
				fields[i].setOpaque(false);
			}
			rightPanel.add(fields[i], gbc);
		}
		JPanel pagePanel = new JPanel(null);
		pagePanel.add(getFalconBannerPanel());
		pagePanel.add(rightPanel);
		return pagePanel;
	}

	/**
	 * Shows the messages of a page's validation result in an alert, if it holds any.
	 *
	 * @param vr the result of the page's bean
	 * @return true when the result holds no message
	 */
	public boolean showValidationResult(ValidationResult vr) {
		if (!vr.isEmpty()) {
			JOptionPane.showMessageDialog(null, vr.getMessagesText(), rm.getMessage("title.alert"),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
}

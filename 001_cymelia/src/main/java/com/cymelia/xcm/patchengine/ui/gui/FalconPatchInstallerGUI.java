/*
 * Builds the installer window and its bottom button bar, and wires the buttons to the wizard
 * controller. launchInstaller must run first: it sets up logging and the root directory, creates
 * the frame, and puts the shared card panel in the centre and the navigation bar in the south.
 * Next, Previous and Exit move between cards by step name, and pages and the worker call the
 * enable and disable helpers as the wizard moves. The button fields point at the buttons of the
 * most recently built bar, which updateNavigationPanel rebuilds after a locale change and
 * getFinishButtonPanel replaces with a lone Finish button.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;
import com.cymelia.xcm.patchengine.ui.RootDirectoryConfig;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Controller class to setup and initialize all the layouts, panels and buttons
 * of Installer Wizard.
 *
 */
public class FalconPatchInstallerGUI {

	@Inject
	private InstallerWizardController wizardController;
	@Inject
	private JFrame installerFrame;
	@Inject
	private ResourceManager rm;
	@Inject
	@Named("cardPanel")
	JPanel cardPanel;
	JButton exitBtn, nextBtn, previousBtn, finishBtn;
	JPanel buttonPanel;
	@Inject
	private String falconHome;
	@Inject
	private RootDirectoryConfig rootDirectoryConfig;
	@Inject
	private InstallerGUIUtil guiUtil;
        private Logger logger = Logger.getLogger( "falconPatchEngine.logs" );

	/**
	 * Private but annotated, so only Guice creates it; the module binds it as a singleton.
	 */
	@Inject
	private FalconPatchInstallerGUI() {

	}

	/**
	 * Method initializes all the JFrame parts and assigns layouts, structure
	 * and panels
	 */
	public void launchInstaller(String falconHome) {
                //build file logger
                guiUtil.setLogger(falconHome);
                logger.log(Level.INFO, "=============BEGINNING OF INSTALLATION========="+ guiUtil.getBuildVersion() +"========");
		rootDirectoryConfig.setFalconRootDirectory(falconHome); 
		// Replaces the injected frame with a new one; updateNavigationPanel later works on this
		// field.
		installerFrame = new JFrame();
                logger.log(Level.INFO, "Falcon Home Directory set is -->"+ rootDirectoryConfig.getFalconRootDirectory());
		setFalconHome(falconHome);
		installerFrame.setTitle(rm.getMessage("falcon.patch.installer"));
		installerFrame.setSize(600, 506);
		installerFrame.setResizable(false);
		installerFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/icon.jpg")));
		installerFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		installerFrame.setLocationRelativeTo(null);

		wizardController.addWelcomePage();
		// Added without a constraint, so the card panel fills the content pane's centre region.
		installerFrame.getContentPane().add(cardPanel);

		

		installerFrame.getContentPane().add(getInitialNavigationPanel(),
				BorderLayout.SOUTH);

		installerFrame.setVisible(true);
	}

	/**
	 * get bottom button(Exit, Previous, Next) panel
	 * 
	 * @return button panel
	 */
	public JPanel getNavigationPanel() {
		// Each call builds fresh buttons and reassigns the button fields, so their labels come
		// from the resource manager's current locale.
		buttonPanel = new JPanel();
		buttonPanel.setFocusable(false);
		buttonPanel.setDoubleBuffered(false);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(getExitButton());
		buttonPanel.add(getPreviousButton());
		buttonPanel.add(getNextButton());

		return buttonPanel;
	}

	/**
	 * get initial bottom button panel with only the Next button visible
	 * 
	 * @return button panel
	 */

	public JPanel getInitialNavigationPanel() {
		buttonPanel = getNavigationPanel();
		// Exit and Previous are hidden, not disabled, so the enable helpers alone do not make them
		// appear.
		exitBtn.setVisible(false);
		previousBtn.setVisible(false);
		return buttonPanel;
	}

	/**
	 * creates exit button
	 * 
	 * @return exit button
	 */
	private JButton getExitButton() {
		exitBtn = new JButton(rm.getMessage("falcon.button.exit"));

		exitBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				if (JOptionPane.showConfirmDialog(null,
						"Do you want to exit?", "Confirm",
						JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION) {
					System.exit(0);
				}
			}
		});

		return exitBtn;
	}

	/**
	 * creates next Button
	 * 
	 * @return next button
	 */

	private JButton getNextButton() {
		nextBtn = new JButton(rm.getMessage("falcon.button.next"));
		nextBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Nothing changes unless the current page validates, and save runs before leaving
				// it.
				if (wizardController.validateCurrentStep()) {
					wizardController.saveCurrentStep();
					((CardLayout) cardPanel.getLayout()).show(cardPanel,
							wizardController.getNextStep().name());

					// The card is shown from getNextStep, which is read before the controller
					// advances.
					wizardController.goToNextStep();
					FalconInstallerPage currentPanel = FalconInstallManagerGUI.getFalconInstallerPage(wizardController
							.getCurrentStep());
					// onLoad runs for the page just entered; the install page starts the
					// background worker here.
					currentPanel.onLoad();
					disableNextPrevNavigationButtons();
				}

			}
		});

		return nextBtn;
	}

	/**
	 * creates Previous button
	 * 
	 * @return previous button
	 */

	private JButton getPreviousButton() {
		previousBtn = new JButton(rm.getMessage("falcon.button.previous"));
		previousBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				((CardLayout) cardPanel.getLayout()).show(cardPanel,
						wizardController.getPreviousStep().name());

				// Going back skips validate, save and onLoad.
				wizardController.goToPreviousStep();
				disableNextPrevNavigationButtons();
			}
		});

		return previousBtn;
	}

	/**
	 * Enables Prev and Next buttons when such a step exists, and disables both
	 * on the install page
	 */
	private void disableNextPrevNavigationButtons() {
		// Both buttons stay disabled on the install page, so leaving it is left to the worker's
		// done handler.
		if (wizardController.getPreviousStep() != null
				&& wizardController.getCurrentStep() != FalconInstallerStep.INSTALL_FALCON_PAGE) {
			previousBtn.setEnabled(true);
		} else {
			previousBtn.setEnabled(false);
		}

		if (wizardController.getNextStep() != null
				&& wizardController.getCurrentStep() != FalconInstallerStep.INSTALL_FALCON_PAGE) {
			nextBtn.setEnabled(true);
		} else {
			nextBtn.setEnabled(false);
		}

	}

	/**
	 * disable all navigation buttons for the install page
	 */

	public void disableAllNavigationButtons() {
		// Used when installation starts; it needs the buttons from getNavigationPanel, so the bar
		// must already be built.
		previousBtn.setEnabled(false);
		exitBtn.setEnabled(false);
		nextBtn.setEnabled(false);
	}

	/**
	 * enable exit and previous navigation buttons if installation fails
	 */

	public void enableExitPrevNavigationButtons() {
		previousBtn.setEnabled(true);
		exitBtn.setEnabled(true);
	}

	/**
	 * creates Finish Button
	 * 
	 * @return finish button
	 */

	private JButton getFinishButton() {
		finishBtn = new JButton(rm.getMessage("falcon.button.finish"));
		finishBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				System.exit(0);
			}
		});

		return finishBtn;
	}

	/**
	 * creates Finish Panel
	 * 
	 */
	public void getFinishButtonPanel() {
		// Relies on buttonPanel and the card panel sharing one parent, the content pane; the
		// Finish panel takes the south region the old bar left.
		cardPanel.getParent().remove(buttonPanel);
		final JPanel panel = new JPanel();
		panel.setFocusable(false);
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panel.setDoubleBuffered(false);
		panel.add(getFinishButton());
		cardPanel.getParent().add(panel, BorderLayout.SOUTH);
	}

	/**
	 * removes previous navigation panel and updates that with new panel with
	 * locale on change in locale
	 */

	public void updateNavigationPanel() {

		// The old bar is removed before a new one is added in the south region; the rebuilt bar
		// comes from getNavigationPanel, so Exit and Previous are visible in it.
		installerFrame.getContentPane().remove(buttonPanel);
                logger.log(Level.INFO, "Selected Locale is -->"+ rm.getLocale());

		installerFrame.getContentPane().add(getNavigationPanel(),
				BorderLayout.SOUTH);

	}

	public String getFalconHome() {
		return falconHome;
	}

	public void setFalconHome(String falconHome) {
		this.falconHome = falconHome;
	}

}

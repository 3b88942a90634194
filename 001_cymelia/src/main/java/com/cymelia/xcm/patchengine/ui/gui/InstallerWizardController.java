package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.cymelia.xcm.patchengine.ui.ResourceManager;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Drives the wizard. It holds the current step and forwards validate, save and reset to the page
 * registered for that step.
 */
public class InstallerWizardController {
	@Inject
	private ResourceManager rm;

	@Inject
	@Named("cardPanel")
	JPanel cardPanel;

	private FalconInstallerStep currentStep = FalconInstallerStep.SELECT_LOCALE_PAGE;

	/**
	 * Instantiates a new installer wizard controller and configure the steps
	 */
	@Inject
	private InstallerWizardController() {
		// The step enum constants are linked here, so building a controller rewires the order
		// shared by every user of FalconInstallerStep.
		configureInstallerSteps();

	}

	/**
	 * The order is locale, welcome, updates, install, finish, with null at both ends.
	 */
	private void configureInstallerSteps() {
		FalconInstallerStep.SELECT_LOCALE_PAGE.setPrevious(null);
		FalconInstallerStep.SELECT_LOCALE_PAGE.setNext(FalconInstallerStep.WELCOME_PAGE);

		FalconInstallerStep.WELCOME_PAGE.setPrevious(FalconInstallerStep.SELECT_LOCALE_PAGE);
		FalconInstallerStep.WELCOME_PAGE.setNext(FalconInstallerStep.SELECT_UPDATES_PAGE);

		FalconInstallerStep.SELECT_UPDATES_PAGE.setPrevious(FalconInstallerStep.WELCOME_PAGE);
		FalconInstallerStep.SELECT_UPDATES_PAGE.setNext(FalconInstallerStep.INSTALL_FALCON_PAGE);
		
		FalconInstallerStep.INSTALL_FALCON_PAGE.setPrevious(FalconInstallerStep.SELECT_UPDATES_PAGE);
		FalconInstallerStep.INSTALL_FALCON_PAGE.setNext(FalconInstallerStep.INSTALLATION_FINISH_PAGE);
		
		FalconInstallerStep.INSTALLATION_FINISH_PAGE.setPrevious(FalconInstallerStep.INSTALL_FALCON_PAGE);
		FalconInstallerStep.INSTALLATION_FINISH_PAGE.setNext(null);

	}

	/**
	 * Adds the first page, where the language is chosen.
	 */
	public void addWelcomePage() {
		// Only the locale page is added here. The other pages are added when every page is rebuilt
		// after a save.
		JPanel pagePanel = FalconInstallManagerGUI.getFalconInstallerPage(FalconInstallerStep.SELECT_LOCALE_PAGE)
				.createPagePanel();
		cardPanel.add(pagePanel, FalconInstallerStep.SELECT_LOCALE_PAGE.name());
	}

	/**
	 * Updates the wizard GUI for given locale
	 */
	public void updateGUIForLocale() {
		// Every page is rebuilt so its texts are read again from rm in the new locale. Each card
		// is keyed by its step's name.
		cardPanel.removeAll();

		// cardPanel must already be shown inside a JFrame for the title to be set.
		JFrame mainWindow =(JFrame) SwingUtilities.getWindowAncestor(cardPanel);
		mainWindow.setTitle(rm.getMessage("falcon.patch.installer"));
		FalconInstallManagerGUI.getFalconPatchInstallerGUI().updateNavigationPanel();

		// update each page
		FalconInstallerPage page = null;
		for (FalconInstallerStep step : FalconInstallerStep.values()) {
			page = FalconInstallManagerGUI.getFalconInstallerPage(step);
			JPanel pagePanel = page.createPagePanel();
			cardPanel.add(pagePanel, step.name());
		}

	}

	public void updateGUIAfterWelcome() {
		cardPanel.removeAll();
		// updating title of Main window
		JFrame mainWindow =(JFrame) SwingUtilities.getWindowAncestor(cardPanel);
		mainWindow.setTitle(rm.getMessage("falcon.patch.installer"));
		FalconInstallManagerGUI.getFalconPatchInstallerGUI().updateNavigationPanel();

		// update each page
		FalconInstallerPage page = null;
		for (FalconInstallerStep step : FalconInstallerStep.values()) {
			page = FalconInstallManagerGUI.getFalconInstallerPage(step);
			JPanel pagePanel = page.createPagePanel();
			cardPanel.add(pagePanel, step.name());
		}
		
	}

	/**
	 * Validate the current step
	 *
	 * @return true, if successful
	 */
	public boolean validateCurrentStep() {
		FalconInstallerPage page = FalconInstallManagerGUI.getFalconInstallerPage(currentStep);
		return page.validate();
	}

	/**
	 * Save current step.
	 */
	public void saveCurrentStep() {
		FalconInstallerPage page = FalconInstallManagerGUI.getFalconInstallerPage(currentStep);
		page.save();
	}

	/**
	 * Gets the next step.
	 *
	 * @return the next step
	 */
	public FalconInstallerStep getNextStep() {
		// Null at INSTALLATION_FINISH_PAGE.
		return currentStep.getNext();
	}

	/**
	 * Gets the previous step.
	 *
	 * @return the previous step
	 */
	public FalconInstallerStep getPreviousStep() {
		// Null at SELECT_LOCALE_PAGE.
		return currentStep.getPrevious();
	}

	/**
	 * Get the current step.
	 *
	 * @return the current step
	 */
	public FalconInstallerStep getCurrentStep() {
		return currentStep;
	}

	/**
	 * When user click next
	 */
	public void goToNextStep() {
		currentStep = getNextStep();
	}

	/**
	 * When user click previous
	 */
	public void goToPreviousStep() {
		// This runs before the step changes, so the page being left is the one that gets reset.
		resetPage();
		currentStep = getPreviousStep();
	}
	
	/**
	 * Reset page based on the current step
	 */
	private void resetPage() {
		FalconInstallerPage falconInstallerPage = FalconInstallManagerGUI.getFalconInstallerPage(currentStep);
		falconInstallerPage.reset();
		
		JPanel pagePanel = falconInstallerPage.getPagePanel();
        // A page that was never built has nothing to replace. Otherwise the fresh panel goes back
        // under the same step name.
        if(pagePanel!=null){
        	cardPanel.remove(pagePanel);
        	JPanel newPagePanel = falconInstallerPage.createPagePanel();
        	cardPanel.add(newPagePanel,currentStep.name());        	
        		
        }
	}
}

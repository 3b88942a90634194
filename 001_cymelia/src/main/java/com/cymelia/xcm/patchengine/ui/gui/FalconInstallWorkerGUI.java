/*
 * Runs the patch installation off the event dispatch thread and reports back to the install page.
 * doInBackground waits until the product is confirmed stopped and lets the worker utility order
 * the selected jars. It asks for confirmation when some patches can never meet requirements, then
 * readies each patch in order, publishing status text and stepping the install page's progress
 * bar. It returns 0 on success and -1 on any failure, refusal or exception. process appends
 * published text to the area given through setDisplayComponent, which must be called before
 * execute. done reads the result and either advances the wizard or re-enables Exit and Previous.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;
import com.cymelia.xcm.patchengine.ui.RootDirectoryConfig;
import com.cymelia.xcm.patchengine.ui.UpdatesConfig;

import java.awt.CardLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class FalconInstallWorkerGUI extends SwingWorker<Integer, String> {

    private InstallerWizardController wizardController;
    private ResourceManager rm;
    JPanel cardPanel;
    private Logger logger = Logger.getLogger("falconPatchEngine.logs");
    private InstallerGUIUtil guiUtil;

    
    private JTextArea displayComponent;

    private RootDirectoryConfig rootDirectoryConfig;
    private UpdatesConfig updatesConfig;

    /**
     * Static, so the jump size and running fill are shared by every worker instance; the fill only
     * grows, by one jump per getProgressBarJumpSize call.
     */
    private static int progressBarJumpSize = 0;
    private static int progressBarCurrentFill = 0;

    public FalconInstallWorkerGUI(ResourceManager rm, InstallerGUIUtil guiUtil,
            JPanel cardPanel, InstallerWizardController wizardController, RootDirectoryConfig rootDirectoryConfig, UpdatesConfig updatesConfig) {
        this.rm = rm;
        this.wizardController = wizardController;
        this.guiUtil = guiUtil;
        this.cardPanel = cardPanel;

        this.rootDirectoryConfig = rootDirectoryConfig;
        this.updatesConfig = updatesConfig;
    }

    @Override
    public Integer doInBackground() {

        try {
            String falconHome = rootDirectoryConfig.getFalconRootDirectory();

            LinkedHashMap<File, String> selectedPatchFileMap = updatesConfig.getSelectedJarFiles();
            setProgressBarJumpSize(selectedPatchFileMap.size());
            // Resolves the same singleton page that started this worker, so the progress bar moved
            // here is the one on screen.
            InstallFalconPage installUI = (InstallFalconPage) FalconInstallManagerGUI.getFalconInstallerPage(FalconInstallerStep.INSTALL_FALCON_PAGE);
            installUI.getProgressBar().setStringPainted(true);

            Thread.sleep(2000);
            do {
                publish(rm.getMessage("message.checking.falcon.stopped"));
                boolean falconStopped = guiUtil.isFalconStoppedViaPort(falconHome);
                if (falconStopped) {
                    publish(rm.getMessage("message.success"));
                    installUI.getProgressBar().setValue(getProgressBarJumpSize());
                    break;
                }
                // showOptionDialog returns the index of the chosen option, so Exit at index 0
                // equals YES_OPTION and ends the JVM; Retry, or closing the dialog (-1), falls
                // through to the loop condition, which runs the port check again.
                Object options[] = {rm.getMessage("falcon.button.exit"), rm.getMessage("falcon.button.retry")};
                int choice = JOptionPane.showOptionDialog(null,
                        rm.getMessage("error.checking.falcon.stopped"), null,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null, options,
                        options[0]);
                if (choice == JOptionPane.YES_OPTION) {
                    System.exit(0);
                }
            } while (!guiUtil.isFalconStoppedViaPort(falconHome));

            FalconInstallWorkerUtil installUtil = FalconInstallManagerGUI.getFalconInstallWorkerUtil();

            // The ordered list and the rejected list are read from installUtil only after this
            // call.
            installUtil.orderJarList(falconHome, selectedPatchFileMap, installUtil.getFalconEnvironment(falconHome));
            
            ArrayList<String> patchesToBeInstalled = installUtil.getInstallationPatchListOrdered();
            ArrayList<String> patchesThatWontmeetReq = installUtil.getCanNeverMeetRequirements();
            // Starting at YES_OPTION means that when no rejected list is returned (null),
            // installation proceeds without asking; any non-null list, even an empty one, shows
            // the dialog.
            int confirmationStatus = 0; //YES_OPTION = 0
            //show the failures and get confirmation from User
            if (patchesThatWontmeetReq != null) {
                confirmationStatus = JOptionPane.showConfirmDialog(null,
                        rm.getMessage("falcon.patches.will.be.installed") + patchesToBeInstalled + "\n"
                        + rm.getMessage("falcon.patches.will.not.be.installed") + patchesThatWontmeetReq + "\n"
                        + rm.getMessage("falcon.continue.installation"),
                        "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                logMessage("===============================================");
                logMessage("PatchAction.execute: Can not install the following patches as they do not meet the Requirements: --> " + patchesThatWontmeetReq);
                logMessage("===============================================");
            }

            // Choosing No or closing the dialog returns -1 before any patch is readied.
            if (confirmationStatus != JOptionPane.YES_OPTION) {
             return -1;
            }
            // Patches run in the order the utility produced; the first one readyPatch reports as
            // failed stops the loop and returns -1 without trying the rest.
            for (String jarFilePath : patchesToBeInstalled) {
                publish(rm.getMessage("message.installing.patch") + " " + installUtil.getTagName(jarFilePath) + "..." + "\n");
                boolean patchInstallResult = installUtil.readyPatch(jarFilePath, falconHome);
                Thread.sleep(2000);
                if (!patchInstallResult) {
                    publish(rm.getMessage("error.installing.patch") + " " + installUtil.getTagName(jarFilePath) + "...");
                    return -1;
                }
                installUI.getProgressBar().setValue(getProgressBarJumpSize());
                publish(rm.getMessage("message.success"));

            }
            Thread.sleep(2000);
            installUI.getProgressBar().setValue(getProgressBarJumpSize());
            publish(rm.getMessage("message.falcon.installed"));
            Thread.sleep(2000);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

     /**
     * Logs a specified message to system console
     *
     * @param message
     */
    protected void logMessage(String message) {
        System.out.println(message);
    }

    @Override
    protected void done() {
        try {
            if (get() == 0) {
                displayComponent.append("\n" + rm.getMessage("message.falcon.installed"));
                ((CardLayout) cardPanel.getLayout()).show(cardPanel,
                        wizardController.getNextStep().name());
                cancel(true);
                // The card for the next step was shown before the controller advances, as in the
                // Next button handler; the new current page's onLoad then runs.
                wizardController.goToNextStep();
                FalconInstallerPage currentPanel = FalconInstallManagerGUI.getFalconInstallerPage(wizardController.getCurrentStep());
                currentPanel.onLoad();
            } else {
                displayComponent.append("\n" + rm.getMessage("error.falcon.install"));
                FalconPatchInstallerGUI patchInstallerGUI = FalconInstallManagerGUI.getFalconPatchInstallerGUI();
                // On failure Next stays disabled, while Exit and Previous are re-enabled.
                patchInstallerGUI.enableExitPrevNavigationButtons();
                }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "=============END OF INSTALLATION====== BUILD VERSION --> " + guiUtil.getBuildVersion() + "========");

    }

    @Override
    protected void process(List<String> messages) {

        // publish may deliver several messages in one batch; each is appended as is, so only
        // messages carrying their own newline start a new line.
        for (String message : messages) {
            displayComponent.append(message);

        }

    }

    public void setDisplayComponent(JTextArea displayComponent) {
        this.displayComponent = displayComponent;

    }

    /**
     * Splits 100 across the patches plus 3 extra checkpoints with integer division, e.g. 2 patches
     * give 100 / 5 = 20 and 0 patches give 33; the +3 also keeps the divisor above zero.
     */
    public static void setProgressBarJumpSize(int progressBarJumpSize) {
        int totalCheckPoints = progressBarJumpSize + 3; //3 more checkpoints besides the patches
        FalconInstallWorkerGUI.progressBarJumpSize = 100 / totalCheckPoints;
    }

    /**
     * Adds one jump to the shared fill and returns the new total; with a jump of 20 and 2 patches,
     * the successive calls in doInBackground yield 20, 40, 60 and 80.
     */
    private int getProgressBarJumpSize() {
        progressBarCurrentFill = progressBarCurrentFill + progressBarJumpSize;
        return progressBarCurrentFill;
    }
}

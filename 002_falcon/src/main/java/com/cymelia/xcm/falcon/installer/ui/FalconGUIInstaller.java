/*
 * Builds and shows the installer's main window: the injected card panel fills the center and a
 * bottom strip holds Exit, Previous and Next. Next and Previous hand all navigation to the wizard
 * controller in a fixed order: validate, save, advance, refresh buttons, then init the new page;
 * or reset the current page, step back and refresh. Later callers can turn Next into Finish or
 * Previous into Launch by swapping their listeners, which is why the listeners are kept in fields.
 * The window's close box and Exit share one confirmation prompt.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The entry point to the Falcon installer's GUI.
 * 
 */
public class FalconGUIInstaller {
  
  @Inject private InstallerWizardController wizardController;  
  @Inject private ResourceManager rm;  
  /**
   * Package-private rather than private, but still filled by field injection from the binding
   * named cardPanel.
   */
  @Inject @Named("cardPanel") JPanel cardPanel;
  @Inject Logger logger;
  //following are the elements of our installer UI
  public static final String ICON_PATH = "/images/dslogo.png";
  /**
   * The frame and buttons are replaced each time launchInstaller runs, so these fields always
   * point at the current window's controls.
   */
  private JFrame installerFrame;
  private JButton previousBtn;
  private JButton nextBtn;
  private JButton exitBtn;
  /**
   * Kept so enableFinishButton and enableLaunchButton can remove the original navigation behavior
   * before adding new behavior.
   */
  private ActionListener nextBtnActionListener;
  private ActionListener prevBtnActionListener;
  private ActionListener exitBtnActionListener;
  
  /**
   * Private and marked for injection, so instances come only from the injector.
   */
  @Inject
  private FalconGUIInstaller() {
    
  }
  
  public void launchInstaller() {
    try {
    //initialization
    wizardController.init();    
    installerFrame = new JFrame();
    installerFrame.setTitle(rm.getMessage("title.falcon.installer"));
    installerFrame.setSize(690, 675);
    installerFrame.setResizable(false);
    installerFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(ICON_PATH)));
    // Closing does nothing by itself; the window adapter added below routes the close box to the
    // same confirmation as Exit.
    installerFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // Called after setSize, so the frame is centered on the screen at its final size.
    installerFrame.setLocationRelativeTo(null);
    installerFrame.addWindowListener(getWindowAdapter());
    // The content pane uses BorderLayout by default, so adding without a constraint puts the card
    // panel in the center.
    installerFrame.getContentPane().add(cardPanel);
    installerFrame.getContentPane().add(getNavigationPanel(), BorderLayout.SOUTH);    
    installerFrame.setVisible(true);
    } 
    catch (Exception e) {
      System.out.println("Unable to launch the installer. Please check the logs.");
      JOptionPane.showMessageDialog(null, "Unable to launch Falcon installer!\n",
        "Error!", JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }
  }
  
  /**
   * Disposes the old window, then rebuilds everything, including a fresh controller init and new
   * buttons.
   */
  public void relaunchInstaller() {
    if (installerFrame != null) {
      installerFrame.dispose();
    }
    launchInstaller();
  }
  
  private JPanel getNavigationPanel() {
    JPanel navigationPanel = new JPanel();
    navigationPanel.setFocusable(false);
    navigationPanel.setDoubleBuffered(false);
    // Zero rows means as many rows as needed, so the three buttons sit in one row of three equal
    // columns with 100-pixel gaps.
    navigationPanel.setLayout(new GridLayout(0, 3, 100, 10));  
    navigationPanel.add(getExitButton());
    navigationPanel.add(getPreviousButton());
    navigationPanel.add(getNextButton());
    return navigationPanel;
  }
  
  private JButton getExitButton() {
    exitBtn = new JButton(rm.getMessage("button.exit"));  
    exitBtn.setMaximumSize(new Dimension(23, 23));
    exitBtnActionListener = ae -> exitButtonPrompt();   
    exitBtn.addActionListener(exitBtnActionListener);
    return exitBtn; 
  }
  
  private JButton getNextButton() {
    nextBtn = new JButton(rm.getMessage("button.next"));    
    // Nothing changes unless the current page validates. Saving happens before the step changes so
    // it runs for the page the user filled in, and initPage runs after the step changes so it
    // reaches the new page.
    nextBtnActionListener = ae -> {
      if (wizardController.validateCurrentStep()) {
        wizardController.saveCurrentStep();
        wizardController.goToNextStep();
        enableNavigationButtons();
        wizardController.initPage();
      }
    }; 
    nextBtn.addActionListener(nextBtnActionListener);
    return nextBtn; 
  }
  
  private JButton getPreviousButton() {
    previousBtn = new JButton(rm.getMessage("button.previous"));
    previousBtn.setEnabled(wizardController.hasPrevious());    
    prevBtnActionListener = ae -> {
      // The current page is reset before stepping back, so it is the page being left that cleans
      // up.
      wizardController.resetPage();
      wizardController.goToPreviousStep();
      enableNavigationButtons();
    };
    previousBtn.addActionListener(prevBtnActionListener);
    return previousBtn; 
  }
  
  /**
   * On the last step Exit and Next turn off, and Previous needs both a previous and a next step,
   * so it turns off there too.
   */
  private void enableNavigationButtons() {
    exitBtn.setEnabled(wizardController.hasNext());
    nextBtn.setEnabled(wizardController.hasNext());
    previousBtn.setEnabled(wizardController.hasPrevious() && wizardController.hasNext());
  }
  
  public void enableFinishButton() {
    exitBtn.setVisible(false);
    previousBtn.setVisible(false); 
    nextBtn.setText(rm.getMessage("button.finish"));
    nextBtn.setEnabled(true);
    // The wizard listener is removed first, so a click only ends the process instead of also
    // trying to advance.
    nextBtn.removeActionListener(nextBtnActionListener);
    nextBtn.addActionListener(e -> System.exit(0));    
  }
  
  public void enableLaunchButton(String url) {
    exitBtn.setVisible(false);  
    previousBtn.setText(rm.getMessage("button.launch"));
    // The back-navigation listener is removed, so the button now only opens the given URL.
    previousBtn.removeActionListener(prevBtnActionListener);
    previousBtn.addActionListener(new HyperLinkAction(url));
    previousBtn.setEnabled(true);    
    previousBtn.setVisible(true);
  }
  
  /**
   * Open the url in the default browser of the system
   * 
   * @param url
   */
  public void launchFalcon(String url) {
    // A malformed URL throws MalformedURLException, which is an IOException, so it also ends in
    // the warning dialog.
    try {      
      URL falconHome = new URL(url);
      Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
      // When the desktop or its browse action is not supported, nothing happens and no message is
      // shown.
      if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
        desktop.browse(falconHome.toURI());
      }
    } 
    catch (IOException | URISyntaxException e) {
      logger.log(Level.WARNING, "Error launching Falcon", e);   
      JOptionPane.showMessageDialog(null,  rm.getMessage("error.falcon.launch"), 
        rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
    } 
  }
  
  /**
   * Lets other code block or allow moving forward without going through the step checks.
   */
  public void enableNextButton (boolean enable) {
    nextBtn.setEnabled(enable);
  }
  
  private WindowAdapter getWindowAdapter () {
    WindowAdapter adapter = new WindowAdapter(){
      @Override
      public void windowClosing(WindowEvent e){
        exitButtonPrompt();
      }
    };
    return adapter;
  }
  
  public void exitButtonPrompt() {
    // Yes comes first so its index 0 matches YES_OPTION; No is the default choice. Closing the
    // dialog returns CLOSED_OPTION, which does not exit.
    Object[] options = {rm.getMessage("button.yes"), rm.getMessage("button.no")};
    int result = JOptionPane.showOptionDialog(null, rm.getMessage("falcon.continue.exit"),
      rm.getMessage("title.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
      null, //do not use a custom Icon
      options, options[1]);
    if (result == JOptionPane.YES_OPTION) {
      System.exit(0);
    }   
  }  

}

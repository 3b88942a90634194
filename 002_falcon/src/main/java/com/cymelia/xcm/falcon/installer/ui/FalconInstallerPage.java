package com.cymelia.xcm.falcon.installer.ui;

import javax.swing.JPanel;

/**
 * A page only has to build and return its panel. init, reset and save default to no-ops, and
 * validate defaults to true, so navigation proceeds.
 */
public interface FalconInstallerPage {
  
  /**
   * Every FalconInstallerPage creates a Java Panel (JPanel) that has GUI components
   * for the page.
   * 
   * @return
   */
  JPanel createPagePanel();
  
  /**
   * Gets the Java panel that contains the GUI elements for an installer page.
   * 
   * @return
   */
  JPanel getPagePanel();
  
  /**
   * This method is used to initialize any pre-requisite state for the page. This method
   * will be called after a page is loaded with transient state.
   */  
  default void init() {}  
  
  /**
   * This method is a kind of cleanup method. This method is called when an installer 
   * page is being navigated and in the process of getting hidden.
   */
  default void reset() {}
  
  /**
   * This method is used to validate the configuration properties that users
   * have specified through the installer page.
   * @return
   */
  default boolean validate() {
    return true;
  }
  
  /**
   * This method is used to save the configuration properties provided by the user.
   */
  default void save() {    
  }

}

package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;

/**
 * Singleton injector manager that hands over a single injector for the application.
 * As the name suggests, this is used to install Falcon with GUI experience.
 * 
 */
public class FalconGUIInstallManager {
  
  private static Injector injector = null;
   
  static {
    if (injector == null) {
      synchronized (FalconGUIInstallManager.class) {
        injector = Guice.createInjector(new InstallerModule());
      }
    }
  }
  
  private FalconGUIInstallManager() {
    
  }
    
  public static <T> T getInstance(Class<T> c) {
    return injector.getInstance(c);
  }
  
  public static FalconGUIInstaller getFalconGUIInstaller() {
    return injector.getInstance(FalconGUIInstaller.class);
  }
  
  public static FalconInstallerConfig getFalconInstallerConfig() {
    return injector.getInstance(FalconInstallerConfig.class);
  }
    
  /**
   * Each step's page comes from the injector. Whether repeated calls return the same page depends
   * on that page's binding scope.
   */
  public static FalconInstallerPage getFalconInstallerPage(FalconInstallerStep fiStep) {
    return injector.getInstance(fiStep.getPageClass());
  }

}

/*
 * Lists the wizard steps in order, each tied to the page class the injector builds for it; a
 * step's name doubles as its card name in the card panel.
 */
package com.cymelia.xcm.patchengine.ui.gui;

/**
 * Enum class for all the Wizard pages
 *
 */
public enum FalconInstallerStep {
    	
	

 SELECT_LOCALE_PAGE (SelectLocalePage.class),
 WELCOME_PAGE (WelcomePage.class),
 SELECT_UPDATES_PAGE (SelectPatchesPage.class),
 INSTALL_FALCON_PAGE (InstallFalconPage.class),
 INSTALLATION_FINISH_PAGE (InstallationFinishPage.class);
 
    
     /**
      * previous and next start null and change only through the setters; enum constants are
      * shared, so a link once set holds for the whole program.
      */
     private FalconInstallerStep previous;
     private FalconInstallerStep next;
     private Class<? extends FalconInstallerPage> pageClass;

    
     private FalconInstallerStep(final Class<? extends FalconInstallerPage> pageClass) {
        
         this.pageClass = pageClass;
    }

  
     public FalconInstallerStep getPrevious() {
        
         return this.previous;
    }

    public void setPrevious(final FalconInstallerStep previous) {
       
         this.previous = previous;
    }

    public FalconInstallerStep getNext() {
        
         return this.next;
    }

    public void setNext(final FalconInstallerStep next) {
       
         this.next = next;
    }

    public Class<? extends FalconInstallerPage> getPageClass() {
            
            return this.pageClass;
    }
}

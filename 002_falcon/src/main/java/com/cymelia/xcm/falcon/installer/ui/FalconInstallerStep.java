/*
 * Lists the installer's steps, each tied to the page class that the injector is asked for when
 * that step is shown. The constructor sets only the page class; the previous and next links start
 * as null and are filled in through the setters, so the navigation order is set at runtime and can
 * differ from the order declared here. Because each constant exists once per class loader, those
 * links are mutable state shared by every user of the enum.
 */
package com.cymelia.xcm.falcon.installer.ui;

/**
 * Indicates the steps involved in the installation procedure, each with its page
 * and its previous and next steps.
 *
 */
public enum FalconInstallerStep {
  
  SELECT_LOCALE_PAGE(SelectLocalePage.class),
  WELCOME_PAGE(WelcomePage.class),
  FALCON_LICENSE(ValidateFalconLicensePage.class),
  ACCEPT_TERMS_AND_CONDITIONS(AcceptTermsConditionsPage.class),
  SELECT_DBMS(SelectDBMSPage.class),
  CONFIGURE_SQL_SERVER(ConfigureSQLServerPage.class),
  CONFIGURE_SQL_EXPRESS(ConfigureSQLExpressPage.class),
  CONFIGURE_POSTGRE_SQL(ConfigurePostgreSQLPage.class),
  CONFIGURE_ORACLE(ConfigureOraclePage.class),
  CREATE_TABLESPACES(CreateTablespacesPage.class),  
  CONFIGURE_LDAP(ConfigureLDAPPage.class),
  CONFIGURE_LDAP_PROPERTY(LDAPPropertyMappingPage.class),
  CONFIGURE_TOMCAT(ConfigureTomcatPage.class),
  CONFIGURE_PRIZMDOC(ConfigurePrizmDocPage.class),
  INSTALL_FALCON(InstallFalconPage.class);
  
  /**
   * Both links stay null until their setters are called.
   */
  private FalconInstallerStep previous;
  private FalconInstallerStep next;
  private Class<? extends FalconInstallerPage> pageClass;
    
  private FalconInstallerStep(Class<? extends FalconInstallerPage> pageClass) {
    this.pageClass = pageClass;
  }
    
  public FalconInstallerStep getPrevious() {
    return previous;
  }
  
  public void setPrevious(FalconInstallerStep previous) {
    this.previous = previous;
  }
  
  public FalconInstallerStep getNext() {
    return next;
  }
  
  public void setNext(FalconInstallerStep next) {
    this.next = next;
  }

  public Class<? extends FalconInstallerPage> getPageClass() {
    return pageClass;
  }

}

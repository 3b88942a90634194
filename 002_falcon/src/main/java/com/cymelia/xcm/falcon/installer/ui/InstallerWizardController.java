/*
 * Drives the installer wizard. It links the step enum into a previous/next chain, adds one page
 * panel per step to a CardLayout panel, and switches cards on navigation. The chosen database type
 * decides which config bean the shared installer config holds and which configuration step follows
 * database selection. The tablespace step can be spliced into or out of the chain. Step links are
 * set on the enum constants themselves, so they are state shared by every user of the enum.
 */
package com.cymelia.xcm.falcon.installer.ui;

import static com.cymelia.xcm.falcon.installer.ui.FalconInstallerStep.*;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.LicenseConfig;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.config.SQLServerConfig;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;

import java.awt.CardLayout;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.jdom.JDOMException;

public class InstallerWizardController {	
	@Inject @Named("cardPanel") JPanel cardPanel;
	@Inject private FalconInstallerConfig fiConfig;

	/**
	 * These are the singleton adapters from the module. getBean returns the wrapped config object,
	 * and the shared installer config is pointed at those objects.
	 */
	@Inject private BeanAdapter<SQLExpressConfig> sqleConfigAdapter;
	@Inject private BeanAdapter<SQLServerConfig> sqlsConfigAdapter;
	@Inject private BeanAdapter<PostgreSQLConfig> psqlConfigAdapter;
	@Inject private BeanAdapter<OracleConfig> oracleConfigAdapter;
	@Inject private BeanAdapter<LDAPConfig> ldapConfigAdapter;
	@Inject private BeanAdapter<LDAPPropertyMappingConfig> ldapPropertyMappingConfigAdapter;
	@Inject private BeanAdapter<TomcatConfig> tomcatConfigAdapter;
	@Inject private BeanAdapter<LicenseConfig> licenseConfigAdapter;
	@Inject private BeanAdapter<PrizmConfig> prizmConfigAdapter;
	
	@Inject Logger logger;

	private static final DatabaseType DEFAULT_DATABASE_TYPE = DatabaseType.SQLSERVER;
	/**
	 * The database configuration step shown after SELECT_DBMS. It starts at the SQL Server step to
	 * match the default database type.
	 */
	private FalconInstallerStep dbConfigStep = FalconInstallerStep.CONFIGURE_SQL_SERVER;
	private FalconInstallerStep currentStep = FalconInstallerStep.SELECT_LOCALE_PAGE;
	private DatabaseType databaseType = DEFAULT_DATABASE_TYPE;
	
	@Inject
	private InstallerWizardController() {
	}
	
	/**
	 * Attaches the config beans, links the steps, then builds every page panel into the card
	 * panel. An exception from the timezone read propagates to the caller and stops init.
	 */
	public void init() throws Exception {
		initFalconInstallConfig();
		configureInstallerSteps();
		addAllPagesToCardPanel();
	}
	
	private void configureInstallerSteps() {
		FalconInstallerStep.SELECT_LOCALE_PAGE.setPrevious(null);
		FalconInstallerStep.SELECT_LOCALE_PAGE.setNext(FalconInstallerStep.WELCOME_PAGE);

		FalconInstallerStep.WELCOME_PAGE.setPrevious(FalconInstallerStep.SELECT_LOCALE_PAGE);
		FalconInstallerStep.WELCOME_PAGE.setNext(FalconInstallerStep.FALCON_LICENSE);
		
		FalconInstallerStep.FALCON_LICENSE.setPrevious(FalconInstallerStep.WELCOME_PAGE);
		FalconInstallerStep.FALCON_LICENSE.setNext(FalconInstallerStep.ACCEPT_TERMS_AND_CONDITIONS);
		
		FalconInstallerStep.ACCEPT_TERMS_AND_CONDITIONS.setPrevious(FalconInstallerStep.FALCON_LICENSE);
		FalconInstallerStep.ACCEPT_TERMS_AND_CONDITIONS.setNext(FalconInstallerStep.SELECT_DBMS);
		
		FalconInstallerStep.SELECT_DBMS.setPrevious(ACCEPT_TERMS_AND_CONDITIONS);
		// This captures dbConfigStep as it is now, and later changes do not update the link. That
		// is why getNextStep returns dbConfigStep directly from SELECT_DBMS.
		FalconInstallerStep.SELECT_DBMS.setNext(dbConfigStep);
		
		FalconInstallerStep.CONFIGURE_SQL_SERVER.setPrevious(SELECT_DBMS);
		FalconInstallerStep.CONFIGURE_SQL_SERVER.setNext(CONFIGURE_LDAP);

		FalconInstallerStep.CONFIGURE_SQL_EXPRESS.setPrevious(SELECT_DBMS);
		FalconInstallerStep.CONFIGURE_SQL_EXPRESS.setNext(CONFIGURE_LDAP);
		
		FalconInstallerStep.CONFIGURE_POSTGRE_SQL.setPrevious(SELECT_DBMS);
		FalconInstallerStep.CONFIGURE_POSTGRE_SQL.setNext(CONFIGURE_LDAP);
		
		FalconInstallerStep.CONFIGURE_ORACLE.setPrevious(SELECT_DBMS);
		FalconInstallerStep.CONFIGURE_ORACLE.setNext(CONFIGURE_LDAP);
		
		FalconInstallerStep.CONFIGURE_LDAP.setPrevious(dbConfigStep);
		FalconInstallerStep.CONFIGURE_LDAP.setNext(CONFIGURE_LDAP_PROPERTY);
		
		FalconInstallerStep.CONFIGURE_LDAP_PROPERTY.setPrevious(CONFIGURE_LDAP);
		FalconInstallerStep.CONFIGURE_LDAP_PROPERTY.setNext(CONFIGURE_TOMCAT);
		
		FalconInstallerStep.CONFIGURE_TOMCAT.setPrevious(CONFIGURE_LDAP_PROPERTY);
		FalconInstallerStep.CONFIGURE_TOMCAT.setNext(CONFIGURE_PRIZMDOC);
		
		FalconInstallerStep.CONFIGURE_PRIZMDOC.setPrevious(CONFIGURE_TOMCAT);
		FalconInstallerStep.CONFIGURE_PRIZMDOC.setNext(INSTALL_FALCON);
		
		FalconInstallerStep.INSTALL_FALCON.setPrevious(CONFIGURE_PRIZMDOC);
		FalconInstallerStep.INSTALL_FALCON.setNext(null);
	}
	
	private void initFalconInstallConfig() throws Exception {
		try {
			TomcatConfig.setFalconTimeZones(FalconInstallerUtil.getFalconTimeZones());
		} catch(JDOMException | IOException e) {
			logger.log(Level.SEVERE, "Error while reading Falcon timezones.\n", e);
			throw e;
		}
		setDatabaseConfig();
		fiConfig.setLDAPConfig(ldapConfigAdapter.getBean());
		fiConfig.setTomcatConfig(tomcatConfigAdapter.getBean());
		fiConfig.setLDAPPropertyMappingConfig(ldapPropertyMappingConfigAdapter.getBean());
		fiConfig.setLicenseConfig(licenseConfigAdapter.getBean());
		fiConfig.setPrizmDocConfig(prizmConfigAdapter.getBean());
	}
	
	/**
	 * Points the shared installer config at the adapter bean for the current database type. A null
	 * type would throw NullPointerException in the switch.
	 */
	private void setDatabaseConfig() {
		switch(databaseType) {
		case ORACLE:
			fiConfig.setDatabaseConfig(oracleConfigAdapter.getBean());
			break;
		case POSTGRESQL:
			fiConfig.setDatabaseConfig(psqlConfigAdapter.getBean());
			break;
		case SQLSERVER:
			fiConfig.setDatabaseConfig(sqlsConfigAdapter.getBean());
			break;
		case SQLEXPRESS:
			fiConfig.setDatabaseConfig(sqleConfigAdapter.getBean());
			break;
		}
	}
	
	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(DatabaseType dbConfigType) {
		this.databaseType = dbConfigType;
	}
	
	/**
	 * Call this after setDatabaseType. It swaps the config bean and picks the matching step; for
	 * example, ORACLE makes CONFIGURE_ORACLE follow SELECT_DBMS. It then unlinks the tablespace
	 * step, so includeCreateTablespacesPage must run again if that step is wanted.
	 */
	public void setDBConfigStep() {
		setDatabaseConfig();
		
		switch(databaseType) {
		case ORACLE:
			setDBConfigStep(CONFIGURE_ORACLE);
			break;
		case POSTGRESQL:
			setDBConfigStep(CONFIGURE_POSTGRE_SQL);
			break;
		case SQLSERVER:
			setDBConfigStep(CONFIGURE_SQL_SERVER);
			break;
		case SQLEXPRESS:
			setDBConfigStep(CONFIGURE_SQL_EXPRESS);
			break;
		}
		excludeCreateTablespacesPage();
	}

	private void addAllPagesToCardPanel() {
		for(FalconInstallerStep installerStep: FalconInstallerStep.values()) {
			// Card names are the enum constant names, which showCard later uses to pick the card.
			cardPanel.add(FalconGUIInstallManager.getFalconInstallerPage(installerStep).createPagePanel(), installerStep.name());
		}
	}
	
	public void updateGUIForLocale() {
		// Empties the card panel so the relaunched installer starts without the old cards.
		cardPanel.removeAll();
		FalconGUIInstallManager.getFalconGUIInstaller().relaunchInstaller();
	}
	
	public void includeCreateTablespacesPage() {
		// Only the Oracle step leads to CREATE_TABLESPACES. Its previous link takes the current
		// dbConfigStep, so call this after setDBConfigStep.
		CONFIGURE_ORACLE.setNext(CREATE_TABLESPACES);
		CONFIGURE_LDAP.setPrevious(CREATE_TABLESPACES);
		
		CREATE_TABLESPACES.setPrevious(dbConfigStep);
		CREATE_TABLESPACES.setNext(CONFIGURE_LDAP);
		refreshCreateTablespacesPage();
	}
	
	public void excludeCreateTablespacesPage() {
		// Restores the direct Oracle-to-LDAP link and points LDAP back at the current database
		// step. CREATE_TABLESPACES keeps its own links but is no longer reached going forward.
		CONFIGURE_ORACLE.setNext(CONFIGURE_LDAP);

		CONFIGURE_LDAP.setPrevious(dbConfigStep);
	}
	
	public void refreshCreateTablespacesPage() {
		CreateTablespacesPage createTblspcsPage = (CreateTablespacesPage) FalconGUIInstallManager.getFalconInstallerPage(FalconInstallerStep.CREATE_TABLESPACES);
		// The old panel is removed before the rebuilt one is added under the same card name, so
		// the old panel does not remain in the card panel.
		cardPanel.remove(createTblspcsPage.getPagePanel());
		cardPanel.add(createTblspcsPage.createPagePanel(), FalconInstallerStep.CREATE_TABLESPACES.name());
	}
	
	public boolean validateCurrentStep() {
		return FalconGUIInstallManager.getFalconInstallerPage(currentStep).validate();
	}
	
	public void saveCurrentStep() {
		FalconGUIInstallManager.getFalconInstallerPage(currentStep).save();
	}
	
	public FalconInstallerStep getDBConfigStep() {
		return dbConfigStep;
	}
	public void setDBConfigStep(FalconInstallerStep dbConfigStep) {
		this.dbConfigStep = dbConfigStep;
	}
	public FalconInstallerStep getNextStep() {
		// The stored link from SELECT_DBMS may be stale, so dbConfigStep is used instead; for
		// example, after choosing POSTGRESQL, next is CONFIGURE_POSTGRE_SQL.
		if(currentStep.equals(FalconInstallerStep.SELECT_DBMS)) {
			return dbConfigStep;
		} else
			return currentStep.getNext();
	}
	public FalconInstallerStep getPreviousStep() {
		// From CREATE_TABLESPACES, and from CONFIGURE_LDAP when tablespaces are not linked in,
		// back goes to dbConfigStep. Otherwise the stored link is used; for example,
		// CONFIGURE_LDAP with tablespaces linked goes back to CREATE_TABLESPACES.
		if(currentStep.equals(FalconInstallerStep.CREATE_TABLESPACES)) {
			return dbConfigStep;
		} else if(currentStep.equals(FalconInstallerStep.CONFIGURE_LDAP) && !currentStep.getPrevious().equals(FalconInstallerStep.CREATE_TABLESPACES)) {
			return dbConfigStep;
		} else 
			return currentStep.getPrevious();
	}
	
	public FalconInstallerStep getCurrentStep() {
		return currentStep;
	}
	
	/**
	 * If getNextStep returns null, name() throws, so check hasNext before calling this.
	 */
	public void goToNextStep() {
		currentStep = getNextStep();
		showCard(currentStep.name());
	}
	public void goToPreviousStep() {
		currentStep = getPreviousStep();
		showCard(currentStep.name());
	}
	/**
	 * Uses the stored links, not the dbConfigStep overrides applied by getNextStep and
	 * getPreviousStep.
	 */
	public boolean hasNext() {
		return (currentStep.getNext() != null);
	}
	public boolean hasPrevious() {
		return (currentStep.getPrevious() != null);
	}
	
	public void initPage() {
		FalconGUIInstallManager.getFalconInstallerPage(currentStep).init();
	}
	
	public void resetPage() {
		FalconGUIInstallManager.getFalconInstallerPage(currentStep).reset();
	}
	
	private void showCard(String cardName) {
		((CardLayout)cardPanel.getLayout()).show(cardPanel, cardName);
	}
}

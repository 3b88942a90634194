/*
 * Declares the Guice bindings for the silent installer's injector. FalconSilentInstaller and the
 * database, LDAP, license, Tomcat and Prizm configuration classes are bound without a scope. The
 * resource manager, the helper and connection utilities and FalconInstallerConfig are singletons.
 * It also asks Guice to fill the static @Inject members of several classes when the injector is
 * created.
 */
package com.cymelia.xcm.falcon.installer.silent;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.LicenseConfig;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.config.SQLServerConfig;
import com.cymelia.xcm.falcon.installer.config.SearchServer;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.AuthenticationUtil;
import com.cymelia.xcm.falcon.installer.util.DatabaseConnectionUtil;
import com.cymelia.xcm.falcon.installer.util.FalconInstallHelper;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.LDAPConnectionUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;
import com.cymelia.xcm.patchengine.silent.FalconPatchSilentInstaller;

public class SilentInstallerModule extends AbstractModule{
	 
 
    @Override
    protected void configure() {
 
    	// No scope is given here, so a scope declared on the class itself applies; otherwise each
    	// request builds a new instance.
    	bind(FalconSilentInstaller.class);
    	
        // One instance each for the life of the injector, shared by everything that injects them.
        bind(ResourceManager.class).in(Singleton.class);
        bind(ValidationUtil.class).in(Singleton.class);
        bind(FalconInstallHelper.class).in(Singleton.class);
        bind(DatabaseConnectionUtil.class).in(Singleton.class);
        bind(LDAPConnectionUtil.class).in(Singleton.class);
        bind(FalconInstallerConfig.class).in(Singleton.class);
        bind(SQLExpressConfig.class);
        bind(SQLServerConfig.class);
        bind(PostgreSQLConfig.class);
        bind(LicenseConfig.class);
        bind(OracleConfig.class);
        bind(LDAPConfig.class);
        bind(LDAPPropertyMappingConfig.class);
        bind(TomcatConfig.class);
        bind(PrizmConfig.class);
        
		// Static members marked @Inject in these classes are set while the injector is created in
		// FalconSilentInstallManager's static initializer; code that reads them earlier sees their
		// default values.
		requestStaticInjection(AuthenticationUtil.class);
        requestStaticInjection(LicenseConfig.class);
        requestStaticInjection(SearchServer.class);
        requestStaticInjection(LDAPConfig.class);
        requestStaticInjection(TomcatConfig.class);
        requestStaticInjection(LDAPPropertyMappingConfig.class);
        requestStaticInjection(ResourceManager.class);
        requestStaticInjection(FalconInstallerUtil.class);
        requestStaticInjection(FalconSilentInstaller.class);
        // FalconPatchSilentInstaller is in the patch engine package but also gets its static
        // members from this injector.
        requestStaticInjection(FalconPatchSilentInstaller.class);
    }
 
     
}

/*
 * Gathers the installer's per-area configuration beans into one JGoodies Model that Guice builds
 * through its private injected constructor. Callers fill each part through the setters, and
 * validate merges the checks of the parts into one ValidationResult.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;

/**
 * Model bean class that holds all the configuration details.
 *
 */
public class  FalconInstallerConfig extends Model implements Validatable  {

    private static final long serialVersionUID = 1L;

    // configuration details
    private LicenseConfig licenseConfig;
    private DatabaseConfig dbConfig;
    private TomcatConfig tomcatConfig;
    private LDAPConfig ldapConfig;
    private LDAPPropertyMappingConfig ldapPropertyMappingConfig;
    /**
     * Kept alongside the other parts; validate merges results from the other five parts only.
     */
    private PrizmConfig prizmDocConfig;

    @Inject
    private FalconInstallerConfig() {
    }

    public LicenseConfig getLicenseConfig() {
        return licenseConfig;
    }

    /**
     * The setters assign the field directly without firing a property change, so listeners
     * registered on the Model are not told of the new value.
     */
    public void setLicenseConfig(LicenseConfig licenseConfig) {
        this.licenseConfig = licenseConfig;
    }

    public DatabaseConfig getDatabaseConfig() {
        return dbConfig;
    }

    public void setDatabaseConfig(DatabaseConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    public LDAPConfig getLdapConfig() {
        return ldapConfig;
    }

    public void setLDAPConfig(LDAPConfig ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    public LDAPPropertyMappingConfig getLDAPPropertyMappingConfig() {
        return ldapPropertyMappingConfig;
    }

    public void setLDAPPropertyMappingConfig(LDAPPropertyMappingConfig ldapPropertyMappingConfig) {
        this.ldapPropertyMappingConfig = ldapPropertyMappingConfig;
    }

    public TomcatConfig getTomcatConfig() {
        return tomcatConfig;
    }

    public void setTomcatConfig(TomcatConfig tomcatConfig) {
        this.tomcatConfig = tomcatConfig;
    }

    public PrizmConfig getPrizmDocConfig() {
        return prizmDocConfig;
    }

    public void setPrizmDocConfig(PrizmConfig prizmDocConfig) {
        this.prizmDocConfig = prizmDocConfig;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult vr = new ValidationResult();
        vr.addAllFrom(this.licenseConfig.validateAll());
        vr.addAllFrom(this.dbConfig.validateAll());
        vr.addAllFrom(this.ldapConfig.validateAll());
        vr.addAllFrom(this.tomcatConfig.validateAll());
        vr.addAllFrom(this.ldapPropertyMappingConfig.validateAll());
        return vr;
    }
}

/*
 * Bindable model for the license file path. Both validation methods run three checks in order
 * (path present, license found, license valid) and report only the first one that fails, so an
 * empty path never reaches ValidationUtil.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

public class LicenseConfig extends Model implements Validatable {
   private static final long       serialVersionUID = 1L;
   @Inject
   private static ResourceManager  rm;
   @Inject
   private ValidationUtil          validationUtil;
   public static final String      LICENSE_FILE_PATH = "licenseFilePath";
   private String                  licenseFilePath;	

	@Override
	public ValidationResult validate() {
		ValidationResult vr = new ValidationResult();
		// Example: a non-empty path for which isFalconLicensed returns false yields only the
		// not-found error, and isFalconLicenseValid is never called.
		if(!ValidationUtils.hasMinimumLength(getLicenseFilePath(), 1)){
			vr.addError(rm.getMessage("error.falcon.license.file.required"));
		}else if( !validationUtil.isFalconLicensed(licenseFilePath)){
			vr.addError(rm.getMessage("error.falcon.license.file.not.found"));
		}else if( !validationUtil.isFalconLicenseValid(licenseFilePath)){
			vr.addError(rm.getMessage("error.falcon.license.invalid"));
		}
		
		return vr;
	}

	public String getLicenseFilePath() {
		return licenseFilePath;
	}

	public void setLicenseFilePath(String licenseFilePath) {
		// The event fires before the field is assigned, so a listener that calls
		// getLicenseFilePath during the event still sees the old path.
		firePropertyChange(LICENSE_FILE_PATH, this.licenseFilePath, licenseFilePath);
		this.licenseFilePath = licenseFilePath;
	}

	
	public ValidationResult validateAll() {
		ValidationResult vr = new ValidationResult();
		// Only the required-path message uses a silent key; the not-found and invalid checks share
		// their message keys with validate.
		if(!ValidationUtils.hasMinimumLength(getLicenseFilePath(), 1)){
			vr.addError(rm.getMessage("silent.falcon.license.file.required"));
		}else if( !validationUtil.isFalconLicensed(licenseFilePath)){
			vr.addError(rm.getMessage("error.falcon.license.file.not.found"));
		}else if( !validationUtil.isFalconLicenseValid(licenseFilePath)){
			vr.addError(rm.getMessage("error.falcon.license.invalid"));
		}
		return vr;
	}

	
}

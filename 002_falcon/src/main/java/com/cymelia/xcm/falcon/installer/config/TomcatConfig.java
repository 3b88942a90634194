/*
 * Holds the Tomcat host, port, context roots, content root, default locale and time zone chosen
 * during installation, as a bindable bean whose setters fire change events. validate works in
 * stages, and each stage runs only when the earlier ones found nothing. The stages go from field
 * formats to a port-in-use probe on localhost, then content directory access, then machine checks:
 * 64-bit OS, an existing install and installed search servers. validateAll runs the machine checks
 * first and collects every error, including time zone and context root checks, with silent-mode
 * keys. Time zone choices come from a static list that setFalconTimeZones must fill before
 * getFalconTimeZones, or before validateAll with a non-null time zone.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TomcatConfig extends Model implements Validatable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, which lets the nested FalconLocale enum read it in toString; it must be filled
	 * before any locale label is shown.
	 */
	@Inject
	private static ResourceManager rm;
	
	@Inject
	private ValidationUtil validationUtil;
	
	/**
	 * Property names passed to firePropertyChange; string bindings must use these exact values.
	 */
	public static final String HOST_NAME = "hostName";
	public static final String PORT = "port";
	public static final String CONNECTKEY_CONTEXT_ROOT = "connectkeyContextRoot";
	public static final String FALCON_CONTEXT_ROOT = "falconContextRoot";
	public static final String CONTENT_ROOT = "contentRoot";
	public static final String SCHEME = "scheme";
	public static final String DEFAUlT_LOCALE = "defaultLocale";
	public static final String DEFAUlT_TIMEZONE = "defaultTimeZone";
	
	/**
	 * Shared by all instances: setFalconTimeZones sets it, and getFalconTimeZones and
	 * validateDefaultTimeZone read it.
	 */
	private static List<String> FALCON_TIMEZONES;

	/**
	 * Starts null, and validateDefaultTimeZone skips a null value, so a time zone is only checked
	 * once one has been set.
	 */
	private String defaultTimeZone;
	
	/**
	 * Locales offered for the default locale; each label key is "falcon.locale." plus the
	 * lower-case name, e.g. PORTUGUESE_BRAZIL uses "falcon.locale.portuguese_brazil".
	 */
	public enum FalconLocale {		
		ENGLISH(Locale.ENGLISH), 
		FRENCH(Locale.FRENCH), 
		GERMAN(Locale.GERMAN), 
		ITALIAN(Locale.ITALIAN),
		JAPANESE(Locale.JAPANESE),
		SPANISH(new Locale("es")),
		PORTUGUESE_BRAZIL(new Locale("pt", "BR"));
		
		
		private Locale locale;
		
		private FalconLocale(Locale locale){
			this.locale = locale;
		}
		
		@Override
		public String toString() {
			return rm.getMessage("falcon.locale." + name().toLowerCase() + "");
		}
		
		public Locale getLocale(){
			return this.locale;
		}
		
		/**
		 * Linear search using Locale.equals, so the locale must match in full. For example,
		 * Locale.FRENCH gives FRENCH, while new Locale("pt") without "BR" matches nothing and
		 * returns null.
		 */
		public static FalconLocale getFalconLocale(Locale locale){
			for (FalconLocale fl: FalconLocale.values()){
				if (fl.getLocale().equals(locale)){
					return fl;
				}
			}
			return null;
		}
	}
	
	/**
	 * Defaults: English, HTTP, and empty strings that fail the required checks until the user
	 * fills them in.
	 */
	private FalconLocale defaultLocale = FalconLocale.ENGLISH;
	private String hostName = "";
	private String falconContextRoot = "";
	private String connectkeyContextRoot = "";
	private String port = "";
	private URIScheme scheme = URIScheme.HTTP;
	private String contentRoot = "";
	
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		String oldValue = this.hostName;
		this.hostName = hostName;
		firePropertyChange(HOST_NAME, oldValue, hostName);
	}

	public String getConnectkeyContextRoot() {
		return connectkeyContextRoot;
	}

	public void setConnectkeyContextRoot(String connectkeyContextRoot) {
		String oldValue = this.connectkeyContextRoot;
		this.connectkeyContextRoot = connectkeyContextRoot;
		firePropertyChange(CONNECTKEY_CONTEXT_ROOT, oldValue, connectkeyContextRoot);
	}
	
	public String getFalconContextRoot() {
		return falconContextRoot;
	}

	public void setFalconContextRoot(String falconContextRoot) {
		String oldValue = this.falconContextRoot;
		this.falconContextRoot = falconContextRoot;
		firePropertyChange(FALCON_CONTEXT_ROOT, oldValue, falconContextRoot);
	}
	
	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		String oldValue = this.port;
		this.port = port;
		firePropertyChange(PORT, oldValue, port);
	}

	public URIScheme getScheme() {
		return scheme;
	}
	
	public void setScheme(URIScheme scheme) {
		URIScheme oldValue = this.scheme;
		this.scheme = scheme;
		firePropertyChange(SCHEME, oldValue, scheme);
	}
	
	public FalconLocale getDefaultLocale() {
		return defaultLocale;
	}

	public void setDefaultLocale(FalconLocale defaultLocale) {
		FalconLocale oldValue = this.defaultLocale;
		this.defaultLocale = defaultLocale;
		firePropertyChange(DEFAUlT_LOCALE, oldValue, defaultLocale);
	}

	public String getContentRoot() {
		return contentRoot;
	}

	public void setContentRoot(String contentRoot) {
		String oldValue = this.contentRoot;
		this.contentRoot = contentRoot;
		firePropertyChange(CONTENT_ROOT, oldValue, contentRoot);
	}

	public String getDefaultTimeZone() {
		return defaultTimeZone;
	}

	public void setDefaultTimeZone(String defaultTimeZone) {
		String oldValue = this.defaultTimeZone;
		this.defaultTimeZone = defaultTimeZone;
		firePropertyChange(DEFAUlT_TIMEZONE, oldValue, defaultTimeZone);
	}

	@Override
	public ValidationResult validate() {
		// Only content root, Falcon context root, host and port are trimmed; the ConnectKey root
		// is compared as given.
		trimAll();
		ValidationResult vr = new ValidationResult();
		// Stage one stops at the first failure among host, port and, only when one is given, the
		// Falcon context root, which may be left empty.
		if (!ValidationUtils.hasMinimumLength(hostName, 1)){
			vr.addError(rm.getMessage("tomcat.host.required"));
		} else if (!validationUtil.isValidHostName(hostName)) {
			vr.addError(rm.getMessage("tomcat.host.invalid"));
		} else if (!ValidationUtils.hasMinimumLength(port, 1)) {
			vr.addError(rm.getMessage("tomcat.port.required"));
		} else if (!ValidationUtil.isValidPortNumber(port)) {
			vr.addError(rm.getMessage("tomcat.port.invalid"));
		} else if(ValidationUtils.hasMinimumLength(falconContextRoot, 1)) {
			vr.addAllFrom(validationUtil.validateFalconContextRoot(falconContextRoot));
		}
		if (vr.isEmpty()) {
			// The ConnectKey root is required and must differ from the Falcon root ignoring case,
			// e.g. "/App" and "/app" clash.
			if (!ValidationUtils.hasMinimumLength(connectkeyContextRoot, 1)) {
				vr.addError(rm.getMessage("tomcat.connectkey.context.root.required"));
			} else if(connectkeyContextRoot.equalsIgnoreCase(falconContextRoot)) {
				vr.addError(rm.getMessage("tomcat.context.root.connectkey.falcon.same"));
			}
			else {
				vr.addAllFrom(validationUtil.validateConnectKeyContextRoot(connectkeyContextRoot));
			}
		}
		if (vr.isEmpty() && !ValidationUtils.hasMinimumLength(contentRoot, 1)) {
			vr.addError(rm.getMessage("tomcat.content.root.required"));
		}
		// The port probe on localhost runs only after all field checks pass; an IOException from
		// it becomes a check-error message instead of propagating.
		if (vr.isEmpty()) {
			try {
				if (validationUtil.checkIfTomcatPortInUse("localhost", port)) {
					vr.addError(rm.getMessage("tomcat.port.in.use", port));
				}
			} catch (IOException e) {
				vr.addError(rm.getMessage("tomcat.port.check.error"));
			}
		}
		if (vr.isEmpty()) {			
			// The content root must already exist and be writable; a missing path is reported, not
			// created.
			File contentRootFile = new File(contentRoot);
			if(contentRootFile.exists()) {
				if(!contentRootFile.canWrite()) {
					vr.addError(rm.getMessage("tomcat.content.root.not.writable"));
				}
			}
			else {
				vr.addError(rm.getMessage("tomcat.content.root.not.found"));
			}
		}
		if (vr.isEmpty()) {
			// Machine checks come last; installed search servers are checked only on a 64-bit OS
			// with no existing install.
			if (!validationUtil.isOS64bit()) {
				vr.addError(rm.getMessage("os.not.64.bit.falcon.cannot.be.installed"));
			} else if (validationUtil.isFalconInstalled()) {
				vr.addError(rm.getMessage("falcon.tomcat.already.installed"));
			} else {
				vr.addAllFrom(validationUtil.checkInstalledSearchServers());
			}
		}
		return vr;
	}
	
	public ValidationResult validateAll() {
		trimAll();
		ValidationResult vr = new ValidationResult();
		// Unlike validate, the machine checks always run, whatever the field values, and their
		// errors add to the field errors.
		if (!validationUtil.isOS64bit()) {
			vr.addError(rm.getMessage("os.not.64.bit.falcon.cannot.be.installed"));
		}
		if (validationUtil.isFalconInstalled()) {
			vr.addError(rm.getMessage("falcon.tomcat.already.installed"));
		}
		vr.addAllFrom(validationUtil.checkInstalledSearchServers());
		if (!ValidationUtils.hasMinimumLength(hostName, 1)){
			vr.addError(rm.getMessage("silent.tomcat.host.required"));
		} else if (!validationUtil.isValidHostName(hostName)) {
			vr.addError(rm.getMessage("silent.tomcat.host.invalid"));
		}
		if (!ValidationUtils.hasMinimumLength(port, 1)) {
			vr.addError(rm.getMessage("silent.tomcat.port.required"));
		} else if (!ValidationUtil.isValidPortNumber(port)) {
			vr.addError(rm.getMessage("silent.tomcat.port.invalid"));
		} else {
			try {
				if (validationUtil.checkIfTomcatPortInUse("localhost", port)) {
					vr.addError(rm.getMessage("tomcat.port.in.use", port));
				}
			} catch (IOException e) {
				vr.addError(rm.getMessage("tomcat.port.check.error"));
			}
		}
		vr.addAllFrom(validateDefaultTimeZone());
		vr.addAllFrom(validateContextRoots());
		// The writability check runs only when a content root was given.
		if (!ValidationUtils.hasMinimumLength(contentRoot, 1)) {
			vr.addError(rm.getMessage("silent.tomcat.content.root.required"));
		} else {			
			File contentRootFile = new File(contentRoot);
			if(contentRootFile.exists()) {
				if(!contentRootFile.canWrite()) {
					vr.addError(rm.getMessage("tomcat.content.root.not.writable"));
				}
			}
			else {
				vr.addError(rm.getMessage("tomcat.content.root.not.found"));
			}
		}
		return vr;
	}

	/**
	 * A null time zone passes and a blank one is an error. Otherwise it is matched against the
	 * list ignoring case, and on a match the field is replaced by the list's spelling, firing a
	 * change: with "UTC" in the list, "utc" becomes "UTC".
	 */
	private ValidationResult validateDefaultTimeZone() {
		ValidationResult vr = new ValidationResult();
		if(defaultTimeZone != null) {
			if(defaultTimeZone.trim().isEmpty()){
				vr.addError(rm.getMessage("silent.tomcat.default.timezone.required"));
			} else {
				for (String timeZone : FALCON_TIMEZONES) 
					if (defaultTimeZone.equalsIgnoreCase(timeZone)) {
						setDefaultTimeZone(timeZone);
						return vr;
					}
			
				vr.addError(rm.getMessage("silent.tomcat.default.timezone.invalid"));
			}
		}
		return vr;
	}
	
	/**
	 * If both roots are set, they must differ ignoring case, and then each is validated. If only
	 * the ConnectKey root is set, only it is validated, because the Falcon root is optional. If
	 * the ConnectKey root is missing, the Falcon root is still validated when present, and a
	 * required error is added.
	 */
	private ValidationResult validateContextRoots() {
		ValidationResult vr = new ValidationResult();
		if (!ValidationUtils.hasMinimumLength(falconContextRoot, 1) || !ValidationUtils.hasMinimumLength(connectkeyContextRoot, 1)) {
			if (ValidationUtils.hasMinimumLength(connectkeyContextRoot, 1)) {
				vr.addAllFrom(validationUtil.validateConnectKeyContextRoot(connectkeyContextRoot));
				return vr;
			}
			else {
				if (ValidationUtils.hasMinimumLength(falconContextRoot, 1)) {
					vr.addAllFrom(validationUtil.validateFalconContextRoot(falconContextRoot));
				}
				vr.addError(rm.getMessage("silent.tomcat.connectkey.context.root.required"));
				return vr;
			}
		} 
		if (connectkeyContextRoot.equalsIgnoreCase(falconContextRoot)) {
			vr.addError(rm.getMessage("silent.tomcat.context.root.connectkey.falcon.same"));
		} else {
			vr.addAllFrom(validationUtil.validateFalconContextRoot(falconContextRoot));
			vr.addAllFrom(validationUtil.validateConnectKeyContextRoot(connectkeyContextRoot));
		}
		return vr;
	}
	
	/**
	 * Changes fields in place without events; the ConnectKey root and time zone are not trimmed
	 * here.
	 */
	private void trimAll() {
        this.contentRoot = FalconInstallerUtil.trim(this.contentRoot);
        this.falconContextRoot = FalconInstallerUtil.trim(this.falconContextRoot);
        this.hostName = FalconInstallerUtil.trim(this.hostName);
        this.port = FalconInstallerUtil.trim(this.port);
	}
	
	/**
	 * Returns a copy with null at index 0, e.g. ["UTC","GMT"] gives [null,"UTC","GMT"], so the
	 * unset default also appears as a choice; the static list itself is unchanged.
	 */
	public static String[] getFalconTimeZones() {
		List<String> timeZones = new ArrayList<String>(FALCON_TIMEZONES);
		timeZones.add(0, null);
		return timeZones.toArray(new String[timeZones.size()]);
	}
	
	/**
	 * Stores the list reference itself, so later changes to the caller's list show up in every
	 * instance.
	 */
	public static void setFalconTimeZones(List<String> falconTimeZones) {
		FALCON_TIMEZONES = falconTimeZones;
	}
}

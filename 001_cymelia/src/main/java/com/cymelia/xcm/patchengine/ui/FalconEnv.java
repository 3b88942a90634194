/*
 * Plain holder for environment facts about a Falcon installation: six strings that start empty and
 * two flags that start false. The OS checks ignore the stored sOs and read the running JVM's
 * os.name on each call, and the two flags are set from text rather than from booleans.
 */
package com.cymelia.xcm.patchengine.ui;

/**
 * Model that represents Falcon System OS and Environment information
 */
public class FalconEnv {

	private String sOs = "";
	private String sOsArchitecture = "";
	private String sJREArchitecture = "";
	private String sIdolBit = "";
	private String sDatabasetype = "";
	private String sInstallType = "";
	private boolean _bOverWrite = false;
	private boolean _bBackup = false;

	public String getsOs() {
		return sOs;
	}

	public void setsOs(String sOs) {
		this.sOs = sOs;
	}

	public String getsOsArchitecture() {
		return sOsArchitecture;
	}

	public String getsIdolBit() {
		return sIdolBit;
	}

	public void setsIdolBit(String sIdolBit) {
		this.sIdolBit = sIdolBit;
	}

	public void setsOsArchitecture(String sOsArchitecture) {
		this.sOsArchitecture = sOsArchitecture;
	}

	public String getsJREArchitecture() {
		return sJREArchitecture;
	}

	public void setsJREArchitecture(String sJREArchitecture) {
		this.sJREArchitecture = sJREArchitecture;
	}

	public String getsDatabasetype() {
		return sDatabasetype;
	}

	public void setsDatabasetype(String sDatabasetype) {
		this.sDatabasetype = sDatabasetype;
	}

	public String getsInstallType() {
		return sInstallType;
	}

	public void setsInstallType(String sInstallType) {
		this.sInstallType = sInstallType;
	}

	public boolean isWindows() {

		// Matches a prefix of the JVM property; for example, "Windows 10" gives true.
		return (System.getProperty("os.name").startsWith("Windows"));
	}

	public boolean isLinux() {

		return (System.getProperty("os.name").startsWith("Linux"));
	}

	public boolean isSolaris() {

		// Solaris JVMs report an os.name beginning with Sun, such as SunOS.
		return (System.getProperty("os.name").startsWith("Sun"));
	}

	public void setOverWrite(String bSet) {
		// Only the text true, in any letter case, sets the flag; any other value clears it, and
		// bSet must not be null.
		_bOverWrite = bSet.equalsIgnoreCase("true");
	}

	public boolean getOverWrite() {
		return _bOverWrite;
	}

	public void setBackup(String bSet) {
		// Same parsing as setOverWrite: "TRUE" sets the flag, while "yes" clears it.
		_bBackup = bSet.equalsIgnoreCase("true");
	}

	public boolean getBackup() {
		return _bBackup;
	}

}

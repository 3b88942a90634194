/*
 * Holds the detected environment as strings (OS, OS and JRE bitness, IDOL bit, database type,
 * install type) plus overwrite and backup flags, each written by its setter and read back by its
 * getter. The three OS checks ignore the stored sOs and test the os.name system property again on
 * each call.
 */
package com.cymelia.xcm.falcon.patch.silent;

/**
 * @ This class is used to store environment variables like Architecture of JRE,
 *   and OS, Type of Database.
 * 
 */

public class FalconEnv
{
    /**
     * All string fields start empty rather than null, so each getter returns "" until its setter
     * runs.
     */
    private String 	sOs 				= "";
    private String 	sOsArchitecture 	= "";
    private String 	sJREArchitecture 	= "";
    private String 	sIdolBit 			= "";
    private String 	sDatabasetype 		= "";
    private String 	sInstallType 		= "";
    private boolean 	_bOverWrite			= false;
    private boolean 	_bBackup 	= false;
    
    public FalconEnv() {}
    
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

   /**
    * Each of these tests only the start of os.name, so the result can differ from whatever was
    * stored through setsOs.
    */
   public boolean isWindows() 
   {
       boolean isWindows = System.getProperty("os.name").startsWith("Windows");
       return isWindows;
   }
   public boolean isLinux() 
   {
       boolean isLinux = System.getProperty("os.name").startsWith("Linux");
       return isLinux;
   }
   public boolean isSolaris() 
   {
       boolean isSolaris = System.getProperty("os.name").startsWith("Sun");
       return isSolaris;
   }
	/**
	 * Only a case-insensitive "true" changes the flag, and any other string leaves it as it was,
	 * so once true it stays true; a null argument throws NullPointerException.
	 */
	public void setOverWrite(String bOverWrite) 
	{
		if (bOverWrite.equalsIgnoreCase("true"))
			this._bOverWrite = true;
	}
	public boolean getOverWrite() 
	{
		return _bOverWrite;
	}
	
	/**
	 * Same rule as setOverWrite: "TRUE" sets the backup flag, while "no" leaves it unchanged.
	 */
	public void setBackup(String bBackup) 
	{
		if (bBackup.equalsIgnoreCase("true"))
			this._bBackup = true;
	}
	public boolean getBackup() 
	{
		return _bBackup;
	}
}

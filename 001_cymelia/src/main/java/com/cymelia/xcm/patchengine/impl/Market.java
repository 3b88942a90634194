package com.cymelia.xcm.patchengine.impl;

import java.util.Hashtable;

/*************************************************************************
 * Market Class
 *************************************************************************/
public class Market {
    /**
     * Holds one market on one platform. MarketInfo builds a separate Market for each platform of a
     * market, keyed by name plus platform.
     */
    private String _sName = null;
    private String _sPlatform = null;
    private Hashtable<String, String> _htDatabases = null;
    private Hashtable<String, String> _htMonitor = null;
    private String _sDefaultDatabase = null;
    private String _sDefaultLanguage = null;
    private String _sDefaultLocaleFile = null;
    private String _sMarketString = null;
    private String _sEULA = null;
    private String _sReadMe = null;
    private String _sWelcomePage = null;
    
    /**
     * Market
     * 
     * @param name String
     * @param platform String
     */
    public Market(String name, String platform) {
        _sName = name;
        _sPlatform = platform;
    }
    
    public String getName() { return _sName; }
    public String getPlatform() { return _sPlatform; }
    
    /**
     * setEULA - set the EULA file for this market
     * @param eula String
     */
    public void setEULA(String eula) {
       _sEULA = eula;
    }
    /**
     * getEULA - get the EULA file for this market
     * @return String
     */
    public String getEULA() {
        return _sEULA;
    }
    
    /**
     * setReadMe
     * @param readme String
     */
    public void setReadMe(String readme) {
       _sReadMe = readme;
    }
    /**
     * getReadMe
     * @return String
     */
    public String getReadMe() {
        return _sReadMe;
    }
    
    /**
     * setWelcomePage
     * @param welcomepage String
     */
    public void setWelcomePage(String welcomepage) {
       _sWelcomePage = welcomepage;
    }
    /**
     * getWelcomePage
     * @return String
     */
    public String getWelcomePage() {
        return _sWelcomePage;
    }

    /**
     * putDatabase
     * 
     * @param db String
     */
    public void putDatabase(String db) {
        // Created lazily. database() throws until the first putDatabase, which separates "no list
        // at all" from "not in the list".
        if (_htDatabases == null) {
            _htDatabases = new Hashtable<String, String>();
        }
        // Only key presence matters; the "true" value is never read. Adding the same database
        // twice has no effect.
        _htDatabases.put(db, "true");
    }
    
    /**
     * database
     * 
     * @param db String
     * @return boolean
     * @throws Exception
     */
    public boolean database(String db) throws Exception {
        // A platform with no Database entries ends up here, and it throws rather than returning
        // false.
        if (_htDatabases == null) {
            throw new Exception("not initalized");
        }
        return _htDatabases.containsKey(db);
    }
    
    /**
     * putMonitor
     * 
     * @param command String
     * @param action String
     */
    public void putMonitor(String command, String action) {
        if (_htMonitor == null) {
            _htMonitor = new Hashtable<String, String>();
        }
        // Hashtable rejects null keys and values with NullPointerException. A later action for the
        // same command replaces the earlier one.
        _htMonitor.put(command, action);
    }
    
    /**
     * monitorCommand
     * 
     * @param command String
     * @return String
     * @throws Exception
     */
    public String monitorCommand(String command) throws Exception {
        if (_htMonitor == null) {
            throw new Exception("not initalized");
        }
        // An unknown command gives null. The exception is thrown only when no command was ever
        // added.
        if (_htMonitor.containsKey(command)) {
            return _htMonitor.get(command);
        }
        return null;
    }
    
    public void setDefaultDatabase(String db) { _sDefaultDatabase = db; }
    public String getDefaultDatabase() { return _sDefaultDatabase; }
    
    public void setDefaultLanguage(String lang) { _sDefaultLanguage = lang; }
    public String getDefaultLanguage() { return _sDefaultLanguage; }      
    
    public void setDefaultLocaleFile(String file) { _sDefaultLocaleFile = file; }
    public String getDefaultLocaleFile() { return _sDefaultLocaleFile; }      
    
    public void setMarketString(String str) { _sMarketString = str; }
    public String getMarketString() { return _sMarketString; }


}

/*
 * Holds one market's settings for one platform. Name and platform are fixed at construction, while
 * document names, default database, language, locale file and market string are set afterwards.
 * Database names and monitor commands live in tables created on first insert, so their lookups
 * throw until at least one entry has been put.
 */
package com.cymelia.xcm.falcon.patch.silent;

import java.util.Hashtable;

/**
 * Market holds all of the market information
 */
public class Market 
{
    private String _sName = null;
    private String _sPlatform = null;
    /**
     * Used as a set of database names; every value is the string "true".
     */
    private Hashtable<String,String> _htDatabases = null;
    /**
     * Maps a server name to the command recorded for it.
     */
    private Hashtable<String,String> _htMonitor = null;
    private String _sDefaultDatabase = null;
    private String _sDefaultLanguage = null;
    private String _sDefaultLocaleFile = null;

    private String _sMarketString = null;
    private String _sEULA = null;
    private String _sReadMe = null;
    private String _sWelcomePage = null;
    
    /**
     * basic constructor.
     * @param sName name of market.
     * @param sPlatform name of the platform we are running on.
     */
    public Market( String sName , String sPlatform )
    {
        super() ;

        _sName = sName;
        _sPlatform = sPlatform;
    } ;

    public String getName()
    {
    	return _sName;
    }
    
    public String getPlatform()
    {
    	return _sPlatform;
    }
    
    public void setEULA( String sEULA )
    {
    	_sEULA = sEULA;
    }
    
    public String getEULA()
    {
    	return _sEULA;
    }
    
    public void setReadMe( String sReadMe )
    {
    	_sReadMe = sReadMe;
    }
    
    public String getReadMe()
    {
    	return _sReadMe;
    }

    public void setWelcomePage( String sWelcomePage )
    {
    	_sWelcomePage = sWelcomePage;
    }
    
    public String getWelcomePage()
    {
    	return _sWelcomePage;
    }
    
    public void putDatabase( String sDatabase )
    {
    	// Created lazily, so the table exists only after the first database is added.
    	if ( _htDatabases == null )
    	{
    		_htDatabases = new Hashtable<String,String>(); 
    	}

    	// Adding the same name twice leaves one entry, and a null name makes Hashtable throw
    	// NullPointerException.
    	_htDatabases.put( sDatabase, "true" );
    }

    /**
     * Throws instead of returning false when no database was ever added, so callers must handle
     * both outcomes.
     */
    public boolean database( String sDatabase ) throws Exception
    {
    	if ( _htDatabases == null )
    	{
    		throw new Exception( "not initalized" );
    	}
    	return _htDatabases.containsKey( sDatabase );
    }  

    public void putMonitor( String sServer, String sCommand )
    {
    	if ( _htMonitor == null )
    	{
    		_htMonitor = new Hashtable<String,String>(); 
    	}

    	// A later command for the same server replaces the earlier one.
    	_htMonitor.put( sServer, sCommand );
    }

    public String monitorCommand( String sServer ) throws Exception
    {
    	if ( _htMonitor == null )
    	{
    		throw new Exception( "not initalized" );
    	}
    	// An unknown server yields null here, whereas a market with no monitors at all throws
    	// above.
    	if ( _htMonitor.containsKey( sServer ) )
    	{
    		return _htMonitor.get( sServer );
    	}
    	
    	return null;
    }    

    public void setDefaultDatabase( String sDatabase )
    {
    	_sDefaultDatabase = sDatabase;
    }
    
    public String getDefaultDatabase()
    {
    	return _sDefaultDatabase;
    }

    public void setDefaultLanguage( String sLanguage )
    {
    	_sDefaultLanguage = sLanguage;
    }
    
    public String getDefaultLanguage()
    {
    	return _sDefaultLanguage;
    }

    public void setDefaultLocaleFile( String sLocaleFile )
    {
    	_sDefaultLocaleFile = sLocaleFile;
    }
    
    public String getDefaultLocaleFile()
    {
    	return _sDefaultLocaleFile;
    }
    
    public void setMarketString( String sMarketString )
    {
    	_sMarketString = sMarketString;
    }
    
    public String getMarketString()
    {
    	return _sMarketString;
    }
}

/*
 * Loads a market configuration XML file once into a process-wide singleton and answers lookups by
 * market name and platform. The first getMarketInfo(String) call reads the debug flag from a
 * system property, maps os.name to a platform label and parses the file. Later calls return that
 * same instance and ignore their argument, and the no-argument form throws until the first call
 * has happened. Parsing builds one Market per Platform element under each Market element, and
 * Config/Active names the market that getMarket() returns for the current platform.
 * turnOnScanInMonitor separately rewrites a text config file through a backup copy.
 */
package com.cymelia.xcm.falcon.patch.silent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XercesDOMAdapter;
import org.jdom.input.DOMBuilder;

/**
 * MarketInfo parses the market configuration XML file and
 * stores it accordingly.
 */
public class MarketInfo 
{
    /**
     * Keyed by market name concatenated with platform name, e.g. "Std" and "Linux" give
     * "StdLinux".
     */
    private static Hashtable<String,Market> _htMarkets = null;
    /**
     * Stays null when the Config element has no Active child.
     */
    private static String _sActive = null;
    /**
     * Stays null on an operating system matching none of the three prefixes, and the lookup key
     * then ends in "null".
     */
    private static String _sPlatform = null;
    
    private static MarketInfo _miConfig = null;

    private static boolean _bDebugLog = false;
	private static String _sXMLConfigFile = null;
	
    static String  curServiceName ="";

    /**
     * Private, so instances come only from getMarketInfo(String).
     */
    private MarketInfo( String sXMLConfigFile ) throws Exception

    {
    	
    	super() ;
	
    	System.out.println( "MarketInfo.constructor(sXMLConfigFile): start" ) ;
	
    	// The debug flag and file name must be set before doXMLLoad, which reads both.
    	String sDebugLog = System.getProperty( "com.cymelia.docushare.install.debug" ) ;
    	if ( sDebugLog != null && sDebugLog.equalsIgnoreCase( "true" ) )
    	{
    		System.out.println( "MarketInfo.construtor(sXMLConfigFile): turned on debug log" ) ;
	    	_bDebugLog = true ;
    	}
    
    	_sXMLConfigFile = sXMLConfigFile ;

    	if ( System.getProperty( "os.name" ).startsWith( "Windows" ) )
    	{
	    	_sPlatform = "Windows" ;
    	}

    	if ( System.getProperty( "os.name" ).startsWith( "Linux" ) )
    	{
    		_sPlatform ="Linux" ;
    	}

    	if ( System.getProperty( "os.name" ).startsWith( "Sun" ) )
    	{
    		_sPlatform ="Solaris" ;
    	}

    	// Parsing happens inside the constructor, so a parse failure leaves _miConfig null and a
    	// later call tries again.
    	doXMLLoad() ;
	
    	System.out.println( "MarketInfo.constructor(sXMLConfigFile): end" ) ;
	
    }
        
    /**
     * get the instance of the market, loading it from the given file on first use
     * @param sXMLConfigFile
     * @return
     */
    public static MarketInfo getMarketInfo( String sXMLConfigFile ) throws Exception
    {	
    	// A later call with a different file name still returns the instance built from the first
    	// file.
    	if ( _miConfig == null )
    	{

    		_miConfig = new MarketInfo( sXMLConfigFile ) ;
    	}
    
    	return _miConfig ;
    }

    /**
     * get the instance of the market
     * @return
     */
    public static MarketInfo getMarketInfo() throws Exception
    {	
    	if ( _miConfig == null )
    	{
    		throw new Exception( "not initialized" ) ;
    	}
    
    	return _miConfig ;
    }

    /**
     * actually does the loading of the configuration file.
     * @throws MonitorException
     */
    private static void doXMLLoad() throws Exception
    {
    	// Reads only static state, so _bDebugLog and _sXMLConfigFile must already be set.
    	if ( _bDebugLog ) System.out.println( "MarketInfo.doXMLLoad: start" ) ;

    	if ( _bDebugLog ) System.out.println( "MarketInfo.doXMLLoad: _sXMLConfigFile = >" + _sXMLConfigFile + "<" ) ;
	
    	// An existing table is reused, so entries from an earlier load would remain alongside new
    	// ones.
    	if ( _htMarkets == null )
    	{
    		_htMarkets = new Hashtable<String,Market>() ;
    	}
	
    	Market market = null ;
	
    	try
    	{
	
    		// create the DOMBuilder
    		DOMBuilder builder = new DOMBuilder( "org.jdom.adapters.XercesDOMAdapter" ) ;

    		// Xerces parses the stream without validation, and DOMBuilder converts the resulting
    		// W3C DOM into a JDOM document.
    		XercesDOMAdapter xerces = new XercesDOMAdapter();
    		FileInputStream fis = new FileInputStream(_sXMLConfigFile);
    		org.w3c.dom.Document dom = xerces.getDocument(fis, false);
    		Document document = builder.build( dom );
	  
    		// get the document root
    		Element root = document.getRootElement() ;
	  
    		Element eConfig = root.getChild( "Config" ) ;

    		String sActive = getChildTextValue( eConfig, "Active" ) ;
	  	
    		// An absent Active element keeps whatever value was stored before.
    		if ( sActive != null )
    		{
    			_sActive = sActive ;
    		}
	  
    		// gather up all the Market Elements
    		List lMarkets = root.getChildren( "Market" ) ;
	  
    		Iterator iMarkets = lMarkets.iterator() ;

    		// Iterate through Markets
    		while ( iMarkets.hasNext() )
    		{
    			Element eMarket = (Element)iMarkets.next() ;
		 
    			// Each of these is null when its child element is missing.
    			String sMarketName       = getChildTextValue( eMarket, "Name" ) ;
    			String sMarketString     = getChildTextValue( eMarket, "MarketString" ) ;
    			String sEULA             = getChildTextValue( eMarket, "EULA" ) ;
    			String sReadMe           = getChildTextValue( eMarket, "README" ) ;
    			String sWelcomePage      = getChildTextValue( eMarket, "WELCOMEPAGE" ) ;

    			if ( _bDebugLog ) System.out.println( "MarketInfo.doXMLLoad: working on market >" + sMarketName + "<" ) ;

    			Element ePlatforms = eMarket.getChild( "Platforms" ) ;
		 
    			// A market without a Platforms element adds nothing to the table.
    			if ( ePlatforms != null )
    			{
    				// look for the Platform
    				List lPlatforms = ePlatforms.getChildren( "Platform" ) ;
			  
    				Iterator iPlatforms = lPlatforms.iterator() ;

    				// extract the platforms
    				while ( iPlatforms.hasNext() )
    				{
    					Element ePlatform = (Element)iPlatforms.next() ;
					 
    					String sPlatform = getChildTextValue( ePlatform, "Name" ) ;
    					String sDefaultDatabase = getChildTextValue( ePlatform, "DefaultDatabase" ) ;	
    					String sDefaultSearchLocaleFile = getChildTextValue( ePlatform, "AutoSearchLocaleFile" ) ;	
    					String sDefaultLanguage = getChildTextValue( ePlatform, "AutoDefaultLanguage" ) ;	

    					// A fresh Market is built per platform, so the market-level values are
    					// copied into each platform entry.
    					market = new Market( sMarketName, sPlatform ) ;

    					market.setDefaultDatabase( sDefaultDatabase ) ;

    					// Both present sets both. Language alone sets the language with a null
    					// locale file. A locale file alone leaves both null.
    					if ( sDefaultSearchLocaleFile != null && sDefaultLanguage != null )
    					{
    						market.setDefaultLocaleFile( sDefaultSearchLocaleFile ) ;
    						market.setDefaultLanguage( sDefaultLanguage ) ;
    					}
    					else
    					{
    						// the locale file is only kept when both values are present
    						market.setDefaultLocaleFile( null ) ;
    						if (sDefaultLanguage != null )
    							market.setDefaultLanguage( sDefaultLanguage ) ;
    						else market.setDefaultLanguage( null ) ;
    					}
					 
    					market.setMarketString( sMarketString ) ;
					 
    					market.setEULA( sEULA ) ;
    					market.setReadMe( sReadMe ) ;
    					market.setWelcomePage( sWelcomePage ) ;

    					Element eDatabases = ePlatform.getChild( "Databases" ) ;
					 
    					if ( eDatabases != null )
    					{
    						List lDatabases = eDatabases.getChildren( "Database" ) ;
						  
    						Iterator iDatabases = lDatabases.iterator() ;

    						// extract the databases
    						while ( iDatabases.hasNext() )
    						{
    							Element eDatabase = (Element)iDatabases.next() ;
							  
    							if ( eDatabase != null )
    							{
    								// getValue returns the element's full text content untrimmed,
    								// unlike getChildTextValue.
    								String sDatabase = eDatabase.getValue() ;
								  
    								market.putDatabase( sDatabase ) ;
    							}
    						}
    					}
			  
    					// get all of the monitors
    					Element eMonitor = ePlatform.getChild( "Monitor" ) ;

    					// Only Delete children are read, and each server is stored with the
    					// command "Delete".
    					if ( eMonitor != null )
    					{
    						// get the servers marked for deletion
    						List lDelete = eMonitor.getChildren( "Delete" ) ;

    						Iterator iDelete = lDelete.iterator() ;

    						while ( iDelete.hasNext() )
    						{   
							  Element eDelete = (Element)iDelete.next() ;
							  
							  if ( eDelete != null )
							  {
								  String sServer = eDelete.getValue() ;
								  market.putMonitor( sServer, "Delete" );
							  }
    						}
						  
    					}
					 
    					// A second entry with the same name and platform replaces the first.
    					String sKey = market.getName() + market.getPlatform() ;
    					_htMarkets.put( sKey, market ) ;
				
    				}
    			}
    		}
    	}
    	catch ( FileNotFoundException fnfe )
    	{
    		// FileNotFoundException is an IOException, so it must be caught before the IOException
    		// clause. Every failure is rethrown as MonitorException, itself an IOException.
    		throw new MonitorException( "MarketInfo.doXMLLoad: FileNotFoundException - " + fnfe.getMessage() ) ;
    	}
    	catch ( JDOMException je )
    	{
    		throw new MonitorException( "MarketInfo.doXMLLoad: JDOMException - " + je.getMessage() ) ;
    	}
    	catch ( IOException ioe )
    	{
    		throw new MonitorException( "MarketInfo.doXMLLoad: IOException - " + ioe.getMessage() ) ;	 
    	}

    	if ( _bDebugLog ) System.out.println( "MarketInfo.doXMLLoad: end of line" ) ; 
    }

    /**
     * gets the child value by its string name.
     * @param eElement
     * @param sChild
     */
    private static String getChildTextValue( Element eElement, String sChild )
    {
    	// A missing child gives null, while a present but blank one gives an empty string.
    	if ( eElement.getChild( sChild ) == null )
    	{
    		return null ;
    	}
	
    	return eElement.getChild( sChild ).getTextTrim() ;
    }

    /**
     * standard main.
     * @param args
     */
    public static void main( String[] args )
    {

		// A relative path, resolved against the process working directory.
		String sFile = "market" + File.separator + "Market.xml" ;
	
    	MarketInfo mi = null ;	
    	Market market = null ;
	
    	try 
    	{
    		mi = getMarketInfo( sFile ) ;
	
    		// Looks up the active market for the platform detected from os.name.
    		market = mi.getMarket() ;
    	}
    	catch ( Exception e ) 
    	{
    		System.out.println( "caught an exception " + e.getMessage() ) ;
    		e.printStackTrace( System.out ) ;
    	}
	
    	System.out.println( "Market = >" + mi.getActive() + "<" ) ;
    	System.out.println( "Default database = >" + market.getDefaultDatabase() + "<" ) ;

    	// Exits the JVM with status 0 whether or not loading succeeded.
    	System.exit( 0 ) ;	
    }
    
    /**
     * get the active market.
     * @return
     */
    public String getActive()
    {
    	return _sActive ;
    }

    /**
     * get the market object.
     * @return
     */
    public Market getMarket() throws Exception
    {
    	// Uses the Active market and the detected platform.
    	return getMarket( _sActive, _sPlatform ) ;
    }
    
    /**
     * get a specific market object.
     * @param sMarket
     * @param sPlatform
     * @return
     */
    public Market getMarket( String sMarket, String sPlatform ) throws Exception
    {
	
    	if ( _htMarkets == null )
    	{
    		throw new Exception( "not initialized" ) ;
    	}
	
    	// Returns null for an unknown name and platform pair rather than throwing.
    	return _htMarkets.get( sMarket + sPlatform ) ;
    }	
    
    /**
     * Copies in 1024-byte chunks until read returns -1, returning false on any IOException.
     */
    private static boolean copyFile(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            if (_bDebugLog) {
                System.out.println("MarketInfo.copyFile: met exception " +
                        e.getMessage() + " srcFile=" + src.getAbsolutePath() +
                        " destFile=" + dst.getAbsolutePath());
            }
            return false;
        }
    }

    /**
     * Backs up the file, then rewrites the original line by line from the backup.
     */
    public static void turnOnScanInMonitor(String configFileName,
            String serviceName) {
        String postfix = ".oldConfig";

        // When the backup cannot be made, the original is left unchanged.
        if (!copyFile(new File(configFileName), new File(configFileName + postfix))) {
            return;
        }

        try {
            FileInputStream fInStream = new FileInputStream(configFileName
                    + postfix);
            // Opening the original for output truncates it, which is why the backup must already
            // exist.
            FileOutputStream fOutStream = new FileOutputStream(configFileName);

            DataInputStream in = new DataInputStream(fInStream);
            DataOutputStream out = new DataOutputStream(fOutStream);

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(out));

            String strLine = "";

            while ((strLine = br.readLine()) != null) {
                bw.write(strLine);
                bw.newLine();

                // replace the four lines following the service name with enabled monitor flags
                if (strLine.contains("<Name>" + serviceName + "</Name>")) {
                    // Each skipped readLine returns null at end of file, and the fixed lines are
                    // still written.
                    br.readLine();
                    bw.write("    <MonitorStart>true</MonitorStart>");
                    bw.newLine();
                    br.readLine();
                    bw.write("    <MonitorStop>true</MonitorStop>");
                    bw.newLine();
                    br.readLine();
                    bw.write("    <MonitorControl>true</MonitorControl>");
                    bw.newLine();
                    br.readLine();
                    bw.write("    <MonitorStatus>true</MonitorStatus>");
                    bw.newLine();
                }
            }
            in.close();
            bw.flush();
            bw.close();
            out.close();
        } catch (Exception e) { // Catch exception if any
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
            // restore the original config from the backup; keep the backup if that fails
            if (!copyFile(new File(configFileName + postfix), new File(configFileName))) {
                return;
            }
        }

        // Reached after a successful rewrite or a successful restore, so the backup is deleted
        // only once the original holds a complete copy.
        File oldConfig = new File(configFileName + postfix);
        oldConfig.delete();
    }

}

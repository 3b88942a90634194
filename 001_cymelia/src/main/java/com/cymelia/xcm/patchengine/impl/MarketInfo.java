/*
 * Loads a market configuration XML file once into static state and looks up the market that
 * matches the active name and the detected operating system. getMarketInfo(String) creates the
 * single instance. Its constructor reads the debug flag and os.name, then doXMLLoad fills
 * _htMarkets with one Market per Market/Platform pair, which getMarketInfo() and getMarket later
 * read. All fields are static, so every caller shares one configuration, and a file name passed
 * after the first successful load is ignored. turnOnScanInMonitor separately rewrites a config
 * file as plain text, keeping a backup copy while it works.
 */
package com.cymelia.xcm.patchengine.impl;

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

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XercesDOMAdapter;
import org.jdom.input.DOMBuilder;

/**
 * MarketInfo
 *
 */
public class MarketInfo {
    /**
     * Keyed by the market name joined to the platform name, so market "US" on "Linux" is stored
     * under "USLinux"; getMarket builds the same key.
     */
    private static Hashtable<String, Market> _htMarkets = null;
    /**
     * Set from the Active child of Config in the file; it is left unchanged, null at first, when
     * that element has no value.
     */
    private static String _sActive = null;
    private static String _sPlatform = null; 
    
    private static MarketInfo _miConfig = null;
    private static boolean _bDebugLog = false;
    private static String _sXMLConfigFile = null;
    static String curServiceName = "";
    
    /**
     * MarketInfo
     * 
     * @param sXMLConfigFile String
     * @throws Exception
     */
    private MarketInfo(String sXMLConfigFile) throws Exception {
        System.out.println("MarketInfo.constructor(sXMLConfigFile): start");

        // Debug output is turned on only when this property equals "true", ignoring case. It sets
        // a static flag, so copyFile's messages depend on it too.
        String sDebugConfig = System.getProperty("com.cymelia.docushare.install.debug");
        if (sDebugConfig != null)
            if (sDebugConfig.equalsIgnoreCase("true")) { 
                System.out.println("MarketInfo.construtor(sXMLConfigFile): turned on debug log");
                _bDebugLog = true;   
            }

        
        _sXMLConfigFile = sXMLConfigFile;
        
        // Checked with startsWith, in this order. If os.name matches none of the three, _sPlatform
        // stays as it was (null on the first load), and getMarket() then looks up a key such as
        // "USnull".
        if (System.getProperty("os.name").startsWith("Windows")) _sPlatform = "Windows";
        if (System.getProperty("os.name").startsWith("Linux")) _sPlatform = "Linux";
        if (System.getProperty("os.name").startsWith("Sun")) _sPlatform = "Solaris";
        
        // doXMLLoad reads the file name from the static field, so the field must be set before
        // this call.
        doXMLLoad();
        
        System.out.println("MarketInfo.constructor(sXMLConfigFile): end");
    }
    
    /**
     * getMarketInfo
     * 
     * @param sXMLConfigFile String
     * @return MarketInfo
     * @throws Exception
     */
    public static MarketInfo getMarketInfo(String sXMLConfigFile) throws Exception {
        // Only the first successful call builds the instance; later calls return it, whatever file
        // name they pass.
        if (_miConfig == null) _miConfig = new MarketInfo(sXMLConfigFile);
        return _miConfig;
    }
    
    /**
     * getMarketInfo
     * 
     * @return MarketInfo
     * @throws Exception
     */
    public static MarketInfo getMarketInfo() throws Exception {
        // Throws until getMarketInfo(String) has succeeded once. A failed first load leaves
        // _miConfig null, so the next getMarketInfo(String) tries again.
        if (_miConfig == null) throw new Exception("not initialized");
        return _miConfig;
    }
    
    /**
     * doXMLLoad
     * 
     * @throws Exception
     */
    private static void doXMLLoad() throws Exception {
        Element eConfig = null; 
        Element eMarket = null;
        Element ePlatforms = null;
        Element ePlatform = null;
        Element eDatabases = null;
        Element eDatabase = null;
        Element eMonitor = null;
        Element eCommand = null;
       
        if (_bDebugLog) System.out.println("MarketInfo.doXMLLoad: start");
        if (_bDebugLog) System.out.println("MarketInfo.doXMLLoad: _sXMLConfigFile = >"+_sXMLConfigFile+"<");

        // Created once and reused, so entries added during a failed load stay in place for a later
        // load to overwrite.
        if (_htMarkets == null) {
            _htMarkets = new Hashtable<String, Market>();
        }

        DOMBuilder jdomBuilder = null;
        try {
        jdomBuilder = new DOMBuilder("org.jdom.adapters.XercesDOMAdapter");
        
                XercesDOMAdapter adapter = new XercesDOMAdapter();
                
                // Xerces parses the file into a W3C DOM without validation (the false argument),
                // and the result is converted to a JDOM tree for the element lookups below.
                org.w3c.dom.Document document = adapter.getDocument(new FileInputStream(_sXMLConfigFile), false);
                org.jdom.Document doc2 = jdomBuilder.build(document);
                eConfig = doc2.getRootElement();
    
                
                // getChildTextValue calls getChild on its first argument, so a file without a
                // Config element throws NullPointerException here, which none of the catch clauses
                // below handle.
                String sActive = getChildTextValue(eConfig.getChild("Config"), "Active");
                if (sActive != null) { 
                    _sActive = sActive;
                }
                
                for (Iterator iter = eConfig.getChildren("Market").iterator(); iter.hasNext(); ) {
                    eMarket = (Element)iter.next();

                    // These market-level strings are copied into every Market built for this
                    // element's platforms, because one Market is made per Platform child.
                    String market = getChildTextValue(eMarket, "Name");
                    String marketString = getChildTextValue(eMarket, "MarketString");
                    String eula = getChildTextValue(eMarket, "EULA");
                    String readme = getChildTextValue(eMarket, "README");
                    String welcomepage = getChildTextValue(eMarket, "WELCOMEPAGE");

                    if (_bDebugLog) System.out.println("MarketInfo.doXMLLoad: working on market >"+market+"<");
                    
                    // get platforms under the Market
                    ePlatforms = eMarket.getChild("Platforms");
                    // A Market element without Platforms adds nothing to the table.
                    if (ePlatforms != null) {
                    for (Iterator iter2 = ePlatforms.getChildren("Platform").iterator(); iter2.hasNext(); ) {
                        ePlatform = (Element)iter2.next();

                        String platform = getChildTextValue(ePlatform, "Name");
                        String defaultDatabase = getChildTextValue(ePlatform, "DefaultDatabase");
                        // AutoSearchLocaleFile supplies the locale file, so the variable named
                        // defaultLanguage holds a file name, not a language.
                        String defaultLanguage = getChildTextValue(ePlatform, "AutoSearchLocaleFile");
                        String autoDefaultLanguage = getChildTextValue(ePlatform, "AutoDefaultLanguage");
                        
                        Market m = new Market(market, platform);
                        m.setDefaultDatabase(defaultDatabase);
                        // The locale file is kept only when both values are present. Otherwise it
                        // is null and the language is AutoDefaultLanguage, or null if that is
                        // missing too; with only AutoSearchLocaleFile present, both end up null.
                        if (defaultLanguage != null && autoDefaultLanguage != null) {
                             m.setDefaultLocaleFile(defaultLanguage);
                             m.setDefaultLanguage(autoDefaultLanguage);
                        }                             
                        else {  // ok.. perhaps only autoDefaultLanguage is defined??
                            m.setDefaultLocaleFile(null);
                            if (autoDefaultLanguage != null)
                                m.setDefaultLanguage(autoDefaultLanguage);
                            else
                                m.setDefaultLanguage(null);
                        }
                                
                        m.setMarketString(marketString);
                        m.setEULA(eula);
                        m.setReadMe(readme);
                        m.setWelcomePage(welcomepage);
                        
                        // get list of databases for this platform & market
                        eDatabases = ePlatform.getChild("Databases");
                        if (eDatabases != null) {
                        for (Iterator iter3 = eDatabases.getChildren("Database").iterator(); iter3.hasNext(); ) {
                            eDatabase = (Element)iter3.next();
                            // Each Database element's full text becomes a key, and duplicates
                            // collapse into one. A platform without Databases leaves the Market's
                            // table null, so Market.database then throws.
                            if (eDatabase != null) m.putDatabase(eDatabase.getValue());
                        }
                        }

                        // get list of Monitor commands for this platform & market
                        eMonitor = ePlatform.getChild("Monitor");
                        if (eMonitor != null) {
                        for (Iterator iter4 = eMonitor.getChildren("Delete").iterator(); iter4.hasNext(); ) {
                            eCommand = (Element)iter4.next();
                            // Only Delete children are read, and each command text maps to the
                            // action "Delete". A platform without Monitor makes
                            // Market.monitorCommand throw.
                            if (eCommand != null) m.putMonitor(eCommand.getValue(), "Delete");
                        }
                        }
                            
                        // A later Platform with the same market and platform names replaces the
                        // earlier Market under this key.
                        String sKey = m.getName() + m.getPlatform();
                        _htMarkets.put(sKey, m);
                    }
                    }
                    
                    
                }                
             } catch (FileNotFoundException e) {
              // FileNotFoundException is caught before IOException because it is a subclass of it.
              // Each of the three is rethrown as a MonitorException that keeps only the message
              // text and leaves its detail field null.
              throw new MonitorException("MarketInfo.doXMLLoad: FileNotFoundException - "+e.getMessage());
            } catch (JDOMException e) {
              throw new MonitorException("MarketInfo.doXMLLoad: JDOMException - "+e.getMessage());
            } catch (IOException e) {
              throw new MonitorException("MarketInfo.doXMLLoad: IOException - "+e.getMessage());
            }

        if (_bDebugLog) System.out.println("MarketInfo.doXMLLoad: end of line");
    } // doXMLLoad()

    /**
     * getChildTextValue
     * 
     * @param e Element
     * @param elementName String
     * @return String
     */
    private static String getChildTextValue(Element e, String elementName) {
        // Returns null when the child is absent, and otherwise the child's text with surrounding
        // whitespace trimmed, so "<Name> US </Name>" gives "US".
        if (e.getChild(elementName) == null) return null;
        return e.getChild(elementName).getTextTrim();
    }
    
    /**
     * main
     * 
     * @param args String[]
     */
    public static void main(String[] args)
    {
        // A relative path, resolved against the working directory.
        String sMarketConfigFile = "market"+File.separator+"Market.xml";
        
        MarketInfo mi = null;
        Market m = null;
        
        try {
            mi = MarketInfo.getMarketInfo(sMarketConfigFile);
            m = mi.getMarket();
        } catch (Exception e) {
            System.out.println("caught an exception "+e.getMessage());
            e.printStackTrace(System.out);
        }
        
        // examine properties
        System.out.println("Market = >"+mi.getActive()+"<");
        System.out.println("Default database = >"+m.getDefaultDatabase()+"<");
        
        System.exit(0);
    } // main()

    
    public String getActive() { return _sActive; }
    /**
     * Uses the Active name and the platform found at construction, so it returns null when no
     * Market/Platform pair produced that key.
     */
    public Market getMarket() throws Exception { return getMarket(_sActive, _sPlatform); }
    
    /**
     * getMarket
     * 
     * @param marketName String
     * @param platform String
     * @return Market
     * @throws Exception
     */
    public Market getMarket(String marketName, String platform) throws Exception {
        // Throws only before any load has started, because the first doXMLLoad creates the table.
        if (_htMarkets == null) throw new Exception("not initialized");
        return _htMarkets.get(marketName+platform);
    }
    
    /**
     * copyFile
     * 
     * @param srcFile File
     * @param destFile File
     * @return boolean
     */
    private static boolean copyFile(File srcFile, File destFile) {
      try{
        InputStream in = new FileInputStream(srcFile);
        OutputStream out = new FileOutputStream(destFile);

        // Copies in 1024-byte chunks until read returns -1 at end of file. The method returns
        // false on any IOException and true otherwise.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        in.close();
        out.close();

      } catch (IOException e) {
          if (_bDebugLog) System.out.println("MarketInfo.copyFile: met "+
              "exception " + e.getMessage() +
              " srcFile=" + srcFile.getAbsolutePath() +
              " destFile=" + destFile.getAbsolutePath());
          return false;
      }
      return true;
    }
    
    /**
     * turnOnScanInMonitor
     * 
     * @param fileName String
     * @param marketName String
     */
    public static void turnOnScanInMonitor(String fileName, String marketName) {

        String sMarketConfigFile = fileName;
        String sOldConfigFile = ".oldConfig";
        
        // The original is first copied to the same name plus ".oldConfig"; if that copy fails, the
        // method returns and nothing is changed.
        if (!copyFile(new File(sMarketConfigFile), new File(sMarketConfigFile+sOldConfigFile))) return;
        
        try {
          FileInputStream oldFile = new FileInputStream(sMarketConfigFile + sOldConfigFile);
          // Opening the original for output empties it, which is why the content is read back from
          // the backup copy.
          FileOutputStream newFile = new FileOutputStream(sMarketConfigFile);
            DataInputStream in = new DataInputStream(oldFile); 
            DataOutputStream out = new DataOutputStream(newFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

            String text = "";
            while( (text = reader.readLine()) != null ) {
                writer.write(text); // copy everything
                writer.newLine();
                // The match needs the whole element on one line, e.g. "<Name>US</Name>" for market
                // "US". The name line itself has already been written unchanged.
                if (text.contains("<Name>"+marketName+"</Name>")) {
                    // replace the four lines following the market name
                    text = reader.readLine();
                    writer.write("    <MonitorStart>true</MonitorStart>");
                    writer.newLine();
                    text = reader.readLine();
                    writer.write("    <MonitorStop>true</MonitorStop>");
                    writer.newLine();
                    text = reader.readLine();
                    writer.write("    <MonitorControl>true</MonitorControl>");
                    writer.newLine();
                    text = reader.readLine();
                    writer.write("    <MonitorStatus>true</MonitorStatus>");
                    writer.newLine();
                }
            }
            // Closing the writer writes out any buffered text to the original file; the
            // OutputStreamWriter uses the platform default charset.
            in.close();
            writer.flush();
            writer.close();
            out.close();
        }
        catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
            // On any failure the method returns here, leaving the .oldConfig backup in place.
            return;
        }

        // Reached only after the rewrite succeeded, so the backup is deleted only then.
        File oFile = new File(sMarketConfigFile+sOldConfigFile);
        oFile.delete();
    }

}

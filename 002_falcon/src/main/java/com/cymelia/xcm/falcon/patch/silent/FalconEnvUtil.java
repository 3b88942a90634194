/*
 * Detects the runtime environment. OS family and JRE bitness come from system properties, OS
 * bitness from running a platform command, the database provider from the JDBC XML config under a
 * root directory, and the install type from a jar property read through the injected PatchUtil.
 * getOSName stores its result in OS_Version and getOSArchitecture branches on it, so getOSName
 * must be called first on the same instance. Results are logged and returned for callers to store,
 * and OS_Version is the only state kept between calls.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class FalconEnvUtil {
	
    /**
     * Created in the constructor under FalconEnv's class name, so this class's messages appear
     * under that logger name.
     */
    private Logger 		logger;
    
    /**
     * Filled by Guice field injection, so getInstallType needs an instance obtained from the
     * injector.
     */
    @Inject
    private PatchUtil 	guiUtil;
    
    /**
     * Stays null until getOSName matches one of the three OS families.
     */
    private String 		OS_Version = null;
    
	/*-----------------------------------------------------------------------------
	Constructor 
	 ----------------------------------------------------------------------------*/
	public FalconEnvUtil() {
	    logger = Logger.getLogger(FalconEnv.class.getName());
	}	
	

	public String getOSName()
    {	

		
        boolean isWindows = System.getProperty("os.name").startsWith("Windows");
        boolean isLinux = System.getProperty("os.name").startsWith("Linux");
        boolean isSolaris = System.getProperty("os.name").startsWith("Sun");
        

        // Checked in this order: os.name "Windows 10" gives "Windows", "SunOS" gives "Solaris",
        // and "Mac OS X" matches nothing, so null is returned.
        if (isWindows) 
        {			
        	 OS_Version = "Windows";
        } 
        else if (isLinux) 
        {			
        	OS_Version = "Linux";
        }
        else if (isSolaris) 
        {			
        	OS_Version = "Solaris";
        }
        
        if (OS_Version!=null)
        	logger.log(Level.INFO, "OS version detected is -->" + OS_Version);
        else
        	logger.log(Level.SEVERE, "OS version could not be detected.");
        	
		
		return OS_Version;
		
    }
		
	
	public String getJREArchitecture()
    {
		// The value is a bit count such as "64" or "32", or null if the JVM does not define this
		// property.
		String jreArchitecture = System.getProperty("sun.arch.data.model");
		if (jreArchitecture !=null)
			logger.log(Level.INFO, "JRE Architecture detected is -->"+ jreArchitecture);
		else 
			logger.log(Level.SEVERE, "JRE architecture could not be detected.");
		
	    return jreArchitecture;
    }
	
	
	
	public String getOSArchitecture() throws IOException
    {
		String osArchitecture =null; 	
    	String[] cmd = null;
    	
		
        // OS_Version is compared here without a null check, so getOSName must already have run and
        // matched an OS.
        if (OS_Version.equals("Windows"))
        {
        	
			cmd = new String[]{ "cmd.exe", "/c", "wmic OS get OSArchitecture" };           
            
        }
        else if (OS_Version.equals("Linux"))
        {
       
	        
	        cmd = new String[] { "arch" };
	              
        }
        
        else if (OS_Version.equals("Solaris"))
        {                    
          
            cmd = new String[] { "isainfo", "-v" };
              
         
        }
		
		ProcessBuilder builder = new ProcessBuilder(cmd);
	    // Merging stderr into stdout lets the single read below capture error text as well.
	    builder.redirectErrorStream(true);
	    Process p = builder.start();
	    
	    // Reading to end of stream waits until the command closes its output.
	    String result = getStringFromInputStream(p.getInputStream());
	    
	    
	    // Any "64" in the joined output counts as 64-bit. For example, arch printing "x86_64"
	    // gives "64", while "i686" or empty output gives "32".
	    if(result.contains("64")) 
        {
        	osArchitecture = "64";
        }
        else 
        {
        	osArchitecture = "32";
        }
		
		
		
		if (osArchitecture !=null)
			logger.log(Level.INFO, "OS Architecture detected is -->"+ osArchitecture + " bit.");
		else 
			logger.log(Level.SEVERE, "OS architecture (32 bit or 64 bit) could not be detected.");
		
	    return osArchitecture;
    }
	
	/**
	 * Reads the stream to its end and joins the lines with no separator; on a read error it prints
	 * the stack trace and returns what was read so far.
	 */
	private String getStringFromInputStream(InputStream is) 
	{
		 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
	 
		String line;
		try 
		{
	 
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) 
			{
				sb.append(line);
			}
	 
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (br != null) 
			{
				try 
				{
					br.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	
	//*****************************************************************************
	// Method: getDatabaseType
	// @returns DatabaseType, read from the JDBC XML of the current Database. 
	//*****************************************************************************
	public String getDatabaseType(String falconRootDirectory)
	{   
		File JDBCXmlFile = new File(falconRootDirectory + FalconPatchConstants.FALCON_JDBC_CONFIG_FILE_PATH);
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element rootNode;
		// Starts empty so that an unreadable or unparsable file falls through to "UNKNOWN".
		String dbType = "";
		
		try
		{
			logger.log(Level.INFO, "FalconEnvUtil.getDatabaseType: Getting information on Database Type");
			Document document = builder.build(JDBCXmlFile);
		    rootNode = document.getRootElement();

		    dbType = rootNode.getAttributeValue("dbprovider");
		    logger.log(Level.INFO, "FalconEnvUtil.getDatabaseType: Database Type is " + dbType);
			
		}
		catch (java.io.IOException io)
		{
			logger.log(Level.SEVERE, "FalconEnvUtil.getDatabaseType: Could not find or load Database Type from file located at " + JDBCXmlFile);
			System.out.println(io.getMessage());
		}
		catch (JDOMException jdomex)
		{
			logger.log(Level.SEVERE, "FalconEnvUtil.getDatabaseType: Could not find or load Database Type from file located at " + JDBCXmlFile);
			System.out.println(jdomex.getMessage());
		}
		
		// getAttributeValue returns null when the root element has no dbprovider attribute;
		// turning that into "" keeps the comparisons below from throwing.
		if (dbType == null)
			dbType = "";
		
		logger.log(Level.INFO, "FalconEnvUtil.getDatabaseType: Database Type Returning  " + dbType);
		
		// Matching ignores case and returns one canonical spelling, so "oracle" becomes "Oracle";
		// any provider not listed returns "UNKNOWN".
		if (dbType.equalsIgnoreCase("Oracle"))
			return "Oracle";
		
		if (dbType.equalsIgnoreCase("DB2"))
			return "DB2";
		
		if (dbType.equalsIgnoreCase("MySQL"))
			return "MySQL";
		
		if (dbType.equalsIgnoreCase("PostgreSQL"))
			return "PostgreSQL";
		
		if (dbType.equalsIgnoreCase("SQLServer"))
			return "SQLServer";
		
				
		return "UNKNOWN";
		
	}

	public String getInstallType(String jarFilePath)
	{   
	
		String sInstallType = "";

		// The jar's "type" property decides the install type.
		sInstallType = guiUtil.getJarFileProperty(new File(jarFilePath), "type");
		logger.log(Level.INFO, "FalconEnvUtil.getInstallType: Install Type is " + sInstallType);
		
		// Known types come back in lowercase, so "FC_PATCH" becomes "fc_patch"; an unrecognised
		// value is returned unchanged rather than mapped to a default.
		if (sInstallType.equalsIgnoreCase("fc_patch"))
			return "fc_patch";
		
		if (sInstallType.equalsIgnoreCase("ds_upgrade"))
			return "ds_upgrade";
		
		if (sInstallType.equalsIgnoreCase("ds_downgrade"))
			return "ds_downgrade";
		
		if (sInstallType.equalsIgnoreCase("ds_maintainance"))
			return "ds_maintainance";
		
		if (sInstallType.equalsIgnoreCase("ds_web_upgrade"))
			return "ds_web_upgrade";
		
		if (sInstallType.equalsIgnoreCase("ds_license"))
			return "ds_license";
			
		return sInstallType;
		
	}
	
	/**
	 * Returns the fixed value "32" whatever directory is passed.
	 */
	public String getIDOLbit(String falconRootDirectory)
	{
		String idolBitValue = "32";
		
		return idolBitValue;
	}
	
	/**
	 * Writes to standard output, not to the logger.
	 */
	protected void logMessage(String sMessage)
	{
		System.out.println(sMessage);
	}

	
}

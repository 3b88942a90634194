package com.cymelia.xcm.falcon.patch.silent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyFileWrapper 
{
    private Properties valueMap;

    /**
     * Default Constructor
     */
    public PropertyFileWrapper()
    {
	    valueMap = new Properties();
    }
    //-----------------------------------------------------------------------------------------

    public String getValue(String sKey)
    {
	    return valueMap.getProperty(sKey);
    }
    //-----------------------------------------------------------------------------------------

    public void setValue(String sKey, String sValue)
    {
	    if (sValue == null)
	    {
		    sValue = "null";
	    }
	    valueMap.setProperty(sKey, sValue);
    }
    //-----------------------------------------------------------------------------------------

    public void store(String fileName) throws IOException, FileNotFoundException
    {
	    FileOutputStream os = new FileOutputStream(new File(fileName));
	    valueMap.store(os, "Property File Wrapper generated - DO NOT EDIT");
    }
    //-----------------------------------------------------------------------------------------

    public void load(String fileName) throws IOException, FileNotFoundException
    {
	    FileInputStream is = new FileInputStream(new File(fileName));
	    valueMap.load(is);
    }
	//-----------------------------------------------------------------------------------------

    public Enumeration propertyNames()
    {
	    return valueMap.propertyNames();
    }
	//-----------------------------------------------------------------------------------------

	/** merges the key/value pairs of the specified PropertyFileWrapper into this instance
	 *  @param pfwFrom - PropertyFileWrapper instance that contains the key/value pairs to be merged into this
	 *  @param sExceptionKeys - String[] of Keys that are not to be merged in
	 */
	public boolean merge(PropertyFileWrapper pfwFrom, String[] sExceptionKeys)
	{
		Enumeration eEnum    = pfwFrom.propertyNames(); 
		String      sKey     = null;
		boolean     bFound   = false;

		while (eEnum.hasMoreElements())
		{
			sKey = (String)eEnum.nextElement();
			String sKeyTest = sKey.toLowerCase();
			bFound = false;

			if (sExceptionKeys != null)
			{
				// test the keys
				for (int i = 0; i < sExceptionKeys.length; i++)
				{
					String sTest = sExceptionKeys[i].toLowerCase();
					if (sKeyTest.equals(sTest))
					{
						bFound = true;
						break;
					}								 
				}
			}
			if (!bFound)
			{
				// add the key/value pair from the passed in object into our property list
				setValue(sKey, pfwFrom.getValue(sKey));
			}
		}
		return true;
	}
	//-----------------------------------------------------------------------------------------
}

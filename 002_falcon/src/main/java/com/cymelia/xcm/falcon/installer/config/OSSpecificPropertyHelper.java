/*
 * Lazily created singleton that loads /resources/os.properties from the classpath once and answers
 * lookups by key. getProperty is a static shortcut that goes through the same instance.
 */
package com.cymelia.xcm.falcon.installer.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OSSpecificPropertyHelper {

   private static  OSSpecificPropertyHelper instance = null;
   private Properties properties = null;

   private OSSpecificPropertyHelper()
   {
      InputStream fileInput = null;
      fileInput=OSSpecificPropertyHelper.class.getResourceAsStream("/resources/os.properties"); 
      properties = new Properties();
      try {
         // If loading fails with IOException, the stack trace is printed and properties stays
         // empty, so every lookup returns null.
         properties.load(fileInput);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Synchronized so that concurrent first calls create only one instance.
    */
   public static synchronized OSSpecificPropertyHelper getInstance() {
      if (instance == null) {
         instance = new OSSpecificPropertyHelper();
      }
      return instance;
   }

   public String getValue(String propKey) {
      // Returns null for a key that is not in the file.
      return properties.getProperty(propKey);
   }

   public static String getProperty (String propKey)
   {
      return getInstance().getValue(propKey);
   }
}

/*
 * Holds the shared string constants of the patch installer. These cover plus-delimited marker
 * strings, architecture and operating system names, pack and database type names, property keys,
 * and paths relative to a Falcon home. Path constants begin with File.separator so callers append
 * them directly to the home path. FALCON_ROOT, SCAN_SERVICES_ROOT and FALCON_HOME are static but
 * not final, so any code may reassign them for every user of the class.
 */
package com.cymelia.xcm.falcon.patch.silent;

import java.io.File;

public class FalconPatchConstants{
	
	public static final String FALCON_HOME_STRING = "+DSH+"; 
	public static final String FALCON_ROOT_STRING = "+DSR+"; 
	public static final String FALCON_INSTALL_LOCALE_STRING = "+DSLOCALE+"; 
	public static final String SCAN_SERVICES_ROOT_STRING = "+SSR+"; 
	/**
	 * Architectures are kept as the strings "32" and "64", not numbers, so callers compare them as
	 * text.
	 */
	public static final String OS_ARCHITECTURE_32_BITS = "32"; 
	public static final String OS_ARCHITECTURE_64_BITS = "64"; 
	public static final String JDK_ARCHITECTURE_32_BITS = "32"; 
	public static final String JDK_ARCHITECTURE_64_BITS = "64"; 
	public static final String FALCON_HOME_KEY = "com.cymelia.xcm.install"; 

	/**
	 * Not final: changing this value changes it for all classes at runtime.
	 */
	public static String FALCON_ROOT = "xcm"; 
	public static String SCAN_SERVICES_ROOT = "ScanServices"; 
	public static final String LANG_PACK = "falcon_lang_pack"; 
	
	public static final String CONFIG_DIR = "config"; 
	
	public static final String AMBER_STYLE_IMAGESTORE = "ImageStore"; 
	public static final String AMBER_STYLE_DS = "DocuShare"; 
	
	public static final String [] PACK_TYPES = { "ds_lang_pack", "ds_patch", "ds_upgrade", "ds_downgrade", "ds_maintainance", "ds_web_upgrade", "ds_license"};	
	public static final String [] DATABASE_TYPES = { "Oracle", "SQLServer", "MSDE", "PostgreSQL","DB2","MySQL"}; 
	
	/**
	 * readyPatch compares the engine's install type to this value, ignoring case, to skip the SQL
	 * and database check.
	 */
	public static final String PATCH_PACK = "fc_patch"; 
	public static final String UPGRADE_PACK = "ds_upgrade"; 
	public static final String DOWNGRADE_PACK = "ds_downgrade"; 
	public static final String MAINTAINANCE_PACK = "ds_maintainance"; 
	public static final String WEB_UPGRADE_PACK = "ds_web_upgrade"; 
	public static final String LICENSE_PACK = "ds_license"; 
	
	public static final String COMMON_CONFIG = "DSCommon.properties"; 
	public static final String AMBER_CONFIG = "amber.properties";	 
	
	public static final String ORACLE_DB_TYPE_STR = "Oracle"; 
	public static final String SQLSERVER_DB_TYPE_STR = "SQLServer"; 
	public static final String MSDE_DB_TYPE_STR = "MSDE"; 
	public static final String POSTGRES_DB_TYPE_STR = "PostgreSQL";
	public static final String DB2_DB_TYPE_STR = "DB2";
	public static final String MYSQL_DB_TYPE_STR = "MySQL";
	
	public static String FALCON_HOME = ""; 
	
	/**
	 * Path of the control properties inside a patch jar, written with a leading "/" in resource
	 * style.
	 */
	public static final String JAR_PROPERTY_FILE_PATH = "/manifest/patchControl.properties"; 
	/**
	 * Names the same file as COMMON_CONFIG. readyPatch appends it to the home path to read
	 * VERSION_CONFIG_PROPERTY.
	 */
	public static final String FALCON_CONFIG_FILE_PATH = File.separator + "config" + File.separator + "DSCommon.properties";
	public static final String FALCON_PATCH_BUILD_VERSION_FILE_PATH = File.separator + "config" + File.separator + "build_version.properties";
	/**
	 * Directory copyPatchEngineLogFile writes performPatch.log into.
	 */
	public static final String FALCON_LOG_FILE_PATH = File.separator + "logs";
	public static final String FALCON_LOG_FILE_NAME = "falconPatchEngine.logs";
	
	public static final String FALCON_JDBC_CONFIG_FILE_PATH = File.separator + "config" + File.separator + "JDBCPropertyBean.xml";
	public static final String JAR_FILES_ROOT_PATH1 = File.separator + "patches";
	public static final String JAR_FILES_ROOT_PATH2 = File.separator + "languagePacks";
	
	/**
	 * Keys read from the jar control properties named by JAR_PROPERTY_FILE_PATH.
	 */
	public static final String INSTALL_TYPE_JAR_PROPERTY = "type";
	public static final String VERSION_JAR_PROPERTY = "version";
	public static final String DISPLAY_NAME_JAR_PROPERTY = "display";
	public static final String REQUIRED_JAR_PROPERTY = "required";
	public static final String DISPLAY_ORDER_JAR_PROPERTY = "display_order";
	
	public static final String FALCON_PATCH_BUILD_VERSION_PROPERTY="build_version";
	
	public static final String VERSION_CONFIG_PROPERTY = "version";
	public static final String PATCHES_INSTALLED_CONFIG_PROPERTY = "patchesInstalled";
	
	public static final String FALCON_TOMCAT_SERVICE_NAME = "falcon-tomcat";	
	public static final String OS_SOLARIS = "Solaris";	
	public static final String OS_LINUX = "Linux";	
	public static final String OS_WINDOWS = "Windows";	
	/**
	 * Fallback value for a database type not matched by DATABASE_TYPES.
	 */
	public static final String UNKNOWN_DB_TYPE_STR = "UNKNOWN";
	public static final String FALCON_BUILD_FILE_PATH = File.separator + "config" + File.separator + "build.properties"; 
	public static final String FC_COMMON_PROPERTY = File.separator + "config" + File.separator + "FCCommon.properties";
	
}

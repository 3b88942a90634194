/*
 * Describes the settings shared by every supported database along with the database-specific ones.
 * The default methods return null or false, so each implementation overrides only what its
 * database uses. It also carries the JDBC driver and connection URL, which can be set after
 * construction, and a validation of all fields.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.ui.DatabaseType;

public interface DatabaseConfig {

	public DatabaseType getDatabaseType() ;
	
	public String getDbUserName() ;
	
	public String getDbPassword() ;
	
	public String getDbConfPassword() ;	

	public String getDbHostName() ;

	public String getDbPort() ;
	
	/**
	 * DatabaseProperties writes this SID into the database element for Oracle, and uses getDbName
	 * for the other types.
	 */
	public default String getDbSID() { return null; }
	
	public default String getDbServiceName() { return null; }
	
	public default String getDbName() { return null; }
	
	public default String getDbInstanceName() { return null; }
	
	public default String getTablespace() { return null; }
	
	public default String getIndexTablespace() { return null; }
	
	public default String getOverflowTablespace() { return null; }

	public String getJDBCDriver();
	
	public void setJDBCDriver(String jdbcDriver);

	public String getConnectionURL();
	
	public void setConnectionURL(String connectionURL) ;
	
	public default boolean isCreateDatabase() { return false; }
	
	public default boolean isCreateTablespace() { return false; }
	
	public default boolean isCreateUser() { return false; }
	
	public default boolean isUseDefaultInstance() { return false; }
	
	public default boolean isUseNamedInstance() { return false; }
	
	public ValidationResult validateAll();
}

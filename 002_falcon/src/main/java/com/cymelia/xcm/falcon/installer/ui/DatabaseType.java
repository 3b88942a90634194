package com.cymelia.xcm.falcon.installer.ui;

/**
 * List of database types supported by the installer
 * 
 */
public enum DatabaseType {
  /**
   * Declaration order fixes ordinal() values, so add new types at the end.
   */
  SQLSERVER, SQLEXPRESS, POSTGRESQL, ORACLE
}

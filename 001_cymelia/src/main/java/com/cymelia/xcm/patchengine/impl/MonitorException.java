package com.cymelia.xcm.patchengine.impl;

import java.io.IOException;

/**
 * MonitorException
 *
 */
public class MonitorException extends IOException {
	/**
   * Serial version UID to prevent compiler warning.
   */
  private static final long serialVersionUID = 1L;
/**
 * Held separately from the Throwable cause. super(message) sets no cause, so getCause() returns
 * null even when detail is set.
 */
public final Throwable detail;
	private String details = "";
	/**
	 * Keeps this default unless the three-argument constructor or setErrorKey replaces it; either
	 * may set it to null.
	 */
	private String errorKey = "ERROR_NOT_AVAILABLE";
	
  /**
   * MonitorException
   * 
   * @param message String
   */
  public MonitorException(String message) {
    super(message);
    detail = null;
  }
  
  /**
   * MonitorException
   * 
   * @param message String
   * @param detail Throwable
   */
  public MonitorException(String message, Throwable detail) {
    super(message);
    this.detail = detail;
  }
  
  /**
   * MonitorException
   * 
   * @param detail Throwable
   */
  public MonitorException(Throwable detail) {
    // The message is detail.toString(), so a null detail throws NullPointerException.
    this(detail.toString(), detail);
  }
 
  /**
   * MonitorException
   * 
   * @param message String
   * @param details String
   * @param errorKey String
   */
  public MonitorException(String message, String details, String errorKey) {
    super(message);
  
    detail = null;
    this.details = details;
    this.errorKey = errorKey;
  }

  /**
   * getDetails
   * 
   * @return String
   */
  public String getDetails() {
	return details;
  }

  /**
   * setErrorKey
   * 
   * @param errorKey String
   */
  public void setErrorKey(String errorKey) {
	  this.errorKey = errorKey;
  }
  
  /**
   * getErrorKey
   * 
   * @return String
   */
  public String getErrorKey() {
	  return errorKey;
  }

}

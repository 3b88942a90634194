package com.cymelia.xcm.falcon.patch.silent;

import java.io.IOException;

/**
 * This exception is thrown by the Monitor package.
 */
public class MonitorException extends IOException
{
	
  private static final long serialVersionUID = 1L;
	/** the underlying cause of this exception, if any */
  public final Throwable detail ;

  private String details = "";

  /**
   * Stays "ERROR_NOT_AVAILABLE" unless the three-argument constructor or setErrorKey changes it.
   */
  private String errorKey = "ERROR_NOT_AVAILABLE";

  public MonitorException( String reason )
  {
    super( reason );
    detail = null;
  }

  public MonitorException( String reason , Throwable ex )
  {
    super( reason );
    detail = ex;
  }

  public MonitorException( Throwable ex )
  {
    // ex must be non-null; its toString() becomes the message.
    this( ex.toString(), ex );
  }

  /**
   * The only constructor that sets details; the others leave "".
   */
  public MonitorException(String reason, String _details, String _id)
  {
    super( reason );
    detail = null;
    details = _details;
    errorKey = _id;
  }

  /**
   * used to get our own exception details.
   * @return exception details.
   */
  public String getDetails()
  {
    return details;
  }

  /**
   * used to set our own exception errorkey.
   * @param _errorKey
   */
  public void setErrorKey(String _errorKey)
  {
    errorKey = _errorKey;
  }

  /**
   * used to get our own exception error key.
   * @return exception error key.
   */
  public String getErrorKey()
  {
      return errorKey;
  }

}

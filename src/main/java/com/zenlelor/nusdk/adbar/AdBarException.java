package com.zenlelor.nusdk.adbar;

/**
 * Represents errors that occur during application execution that are related to AdBar.
 */
public class AdBarException extends Exception {
  /**
   * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
   * fields stay compatible.
   */
  private static final long
    serialVersionUID = -4660330396539228054L;
  
  /**
   * Initializes a new instance of the {@code AdBarException} class.
   */
  public AdBarException() { }
  
  /**
   * Initializes a new instance of the {@code AdBarException} class.
   * 
   * @param detailMessage The detail message describing this exception.
   */
  public AdBarException(String detailMessage) {
    // The message is stored by Exception and returned by getMessage().
    super(detailMessage);
  }
}

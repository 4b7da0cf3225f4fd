package com.zenlelor.nusdk.WebShop;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

/**
 * This class defines error codes specific to the NUSDK WebShop component.
 */
public class WebShopErrors {
  public static final String DomainName = "com.zenlelor.nusdk.WebShop";
  /**
   * Domain comes from the WebShop module id in Config, so these codes are only unique within this
   * module; code 1 here is a different error from code 1 in another module.
   */
  public static final int Domain = Config.eNuModule.WebShop.getId();
  /**
   * Defines error codes specific to the NUSDK WebShop component.
   */
  public static final int
    ERROR_None        = 0,
    ERROR_InitializeFailed  = 1,
    ERROR_HttpRequestError  = 2;
  
  /**
   * Represents the absence of an error.
   */
  public static class None extends NuError {
    public None() {
      super(ERROR_None, "None", Domain, DomainName, "");
    }
    
    /**
     * Runs the default constructor so code, name and domain are set, then replaces details with
     * the given string, which may be null.
     */
    public None(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error during initialization.
   */
  public static class InitializeFailed extends NuError {
    public InitializeFailed() {
      super(ERROR_InitializeFailed, "InitializeFailed", Domain, DomainName, 
          "Failure occurred during initialization.");
    }
    
    public InitializeFailed(String details) {
      this();
      this.details = details;
    }
  }
  
  public static class HttpRequestError extends NuError {
    public HttpRequestError() {
      super(ERROR_HttpRequestError, "HttpRequestError", Domain, DomainName, "Error occurred while making a HTTP request.");
    }
    
    public HttpRequestError(String details) {
      this();
      this.details = details;
    }
  }
  
}

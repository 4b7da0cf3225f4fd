/*
 * Defines the error objects for the localized-string module: each is a NuError subclass built from
 * its numeric code, short name, this module's domain id and domain name, and a default message,
 * and the String constructor keeps all of these and also fills details.
 */
package com.zenlelor.util.LocalizedString;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

public class LocalizedStringErrors 
{	
  public static final int ERROR_None 			  = 0;
  public static final int ERROR_InvalidFile       = 1;
  public static final int ERROR_StringDoesNotExist   = 2;
  public static final String DomainName = "com.zenlelor.util.LocalizedString";
  /**
   * Module id from the shared Config enum, so codes 0 to 2 are told apart from other modules'
   * codes by this domain.
   */
  public static final int Domain = Config.eNuModule.LocalizedString.getId();

  public static class None extends NuError
  {
    public None()
    {
      super(ERROR_None, "None", Domain, DomainName, "");
    }

    public None(String details)
    {
      this();
      this.details = details;
    }
  }
  public static class InvalidFile extends NuError
  {
    public InvalidFile()
    {
      super(ERROR_InvalidFile, "InvalidFile", Domain, DomainName, "Requested File was invalid.");
    }

    public InvalidFile(String details)
    {
      this();
      this.details = details;
    }
  }
  public static class StringDoesNotExist extends NuError
  {
    public StringDoesNotExist()
    {
      super(ERROR_StringDoesNotExist, "StringDoesNotExist", Domain, DomainName, "The requested string does not exist.");
    }

    public StringDoesNotExist(String details)
    {
      this();
      this.details = details;
    }
  }

}

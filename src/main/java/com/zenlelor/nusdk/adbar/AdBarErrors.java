package com.zenlelor.nusdk.adbar;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

/**
 * Defines error codes specific to the NUSDK AdBar component.
 */
public class AdBarErrors {
  /**
   * Domain and DomainName identify the AdBar module, and the codes below are only unique within
   * it.
   */
  public static final String DomainName = "com.zenlelor.nusdk.adbar";
  /**
   * The codes are grouped: 0–14 general, 33–38 network, 39 timer, 40 start state, and from 0xf0
   * (240) upward server results. 15–32 are unassigned.
   */
  public static final int Domain = Config.eNuModule.AdBar.getId();
  /**
   * Defines error codes specific to the NUSDK AdBar component.
   */
  public static final int
    ERROR_None              =      0,
    ERROR_Failed            =      1,
    ERROR_Initialize        =      2,
    ERROR_CoreNotInitialized      =   3,
    ERROR_InvalidIndex      =      4,
    ERROR_InvalidAdSource       =   5,
    ERROR_ViewIsNull        =      6,
    ERROR_NotImplemented      =    7,
    ERROR_NotSupportedByClient    = 8,
    ERROR_ShowCurrentAdFailed     = 9,
    ERROR_NoAdAvailable     =     10,
    ERROR_AdLoadFailed      =     11,
    ERROR_CanNotDisplay       =   12,
    ERROR_OutOfAdSources      =   13,
    ERROR_InvalidParameter      = 14,
    
    ERROR_Network_RequestObject    =  33,
    ERROR_Network_Connection     =    34,
    ERROR_Network_ConnectionTimeout =    35,
    ERROR_Network_Response     =    36,
    ERROR_Network_ResponseNotReady    =  37,
    ERROR_Network_ResponseMalformed  =   38,
    
    ERROR_Timer_InvalidInterval    =   39,
    
    ERROR_AlreadyStarted       =   40,
    
    ERROR_Server_InvalidSession     =0xf0,
    ERROR_Server_InvalidParam_1     =0xf0,
    ERROR_Server_InvalidParam_2      =0xf0,
    ERROR_Server_IncompleteData      =0xf0,
    ERROR_Server_InvalidParam_3    = 0xf6,
    ERROR_Server_CrcNotFound     =   0xf7,
    ERROR_Server_CrcFailed       =   0xf8,
    ERROR_Server_NoAds         =   0x2f0;
  
  /**
   * Represents the absence of an error.
   */
  public static class None extends NuError {
    public None() {
      super(ERROR_None, "None", Domain, DomainName, "");
    }
    
    public None(String details) {
      // Runs the default constructor so code, name and domain are set, then replaces details with
      // the given string. Every class in this file follows the same pattern.
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents a failure.
   */
  public static class Failed extends NuError {
    public Failed() {
      super(ERROR_Failed, "Failed", Domain, DomainName, " ");
    }
    
    public Failed(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error during initialization.
   */
  public static class Initialize extends NuError {
    public Initialize() {
      // Unlike most errors here, Initialize supplies a default description. The details
      // constructor adds context without replacing it.
      super(ERROR_Initialize, "Initialize", Domain, DomainName, "Failed to initialize.");
    }
    
    public Initialize(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents the error when SDK core is not initialized.
   */
  public static class CoreNotInitialized extends NuError {
    public CoreNotInitialized() {
      // The description is empty, so the details constructor is the only way to explain which step
      // needed the core.
      super(ERROR_CoreNotInitialized, "CoreNotInitialized", Domain, DomainName, "");
    }
    
    public CoreNotInitialized(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error caused by an index for an invalid AdSource.
   */
  public static class InvalidIndex extends NuError {
    public InvalidIndex() {
      super(ERROR_InvalidIndex, "InvalidIndex", Domain, DomainName, "");
    }
    
    public InvalidIndex(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error caused by AdSource being invalid for the requested operation.
   */
  public static class InvalidAdSource extends NuError {
    public InvalidAdSource() {
      super(ERROR_InvalidAdSource, "InvalidAdSource", Domain, DomainName, "");
    }
    
    public InvalidAdSource(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error caused by AdBar view is null.
   */
  public static class ViewIsNull extends NuError {
    public ViewIsNull() {
      super(ERROR_ViewIsNull, "ViewIsNull", Domain, DomainName, "");
    }
    
    public ViewIsNull(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error caused by operation not implemented in AdBar.
   */
  public static class NotImplemented extends NuError {
    public NotImplemented() {
      super(ERROR_NotImplemented, "NotImplemented", Domain, DomainName, "");
    }
    
    public NotImplemented(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error caused by operation not supported by the client.
   */
  public static class NotSupportedByClient extends NuError {
    public NotSupportedByClient() {
      super(ERROR_NotSupportedByClient, "NotSupportedByClient", Domain, DomainName, "");
    }
    
    public NotSupportedByClient(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error to show an AdSource's current ad.
   */
  public static class ShowCurrentAdFailed extends NuError {
    public ShowCurrentAdFailed() {
      super(ERROR_ShowCurrentAdFailed, "ShowCurrentAdFailed", Domain, DomainName, "");
    }
    
    public ShowCurrentAdFailed(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error that no ad is available.
   */
  public static class NoAdAvailable extends NuError {
    public NoAdAvailable() {
      super(ERROR_NoAdAvailable, "NoAdAvailable", Domain, DomainName, "");
    }
    
    public NoAdAvailable(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error to load an ad.
   */
  public static class AdLoadFailed extends NuError {
    public AdLoadFailed() {
      super(ERROR_AdLoadFailed, "AdLoadFailed", Domain, DomainName, "");
    }
    
    public AdLoadFailed(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error to display an ad.
   */
  public static class CanNotDisplay extends NuError {
    public CanNotDisplay() {
      super(ERROR_CanNotDisplay, "CanNotDisplay", Domain, DomainName, "");
    }
    
    public CanNotDisplay(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error that no more AdSource is available.
   */
  public static class OutOfAdSources extends NuError {
    public OutOfAdSources() {
      super(ERROR_OutOfAdSources, "OutOfAdSources", Domain, DomainName, "");
    }
    
    public OutOfAdSources(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with an invalid parameter.
   */
  public static class InvalidParameter extends NuError {
    public InvalidParameter() {
      super(ERROR_InvalidParameter, "InvalidParameter", Domain, DomainName, "");
    }
    
    public InvalidParameter(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error attempting to fulfill a request for an object.
   */
  public static class Network_RequestObject extends NuError {
    public Network_RequestObject() {
      super(ERROR_Network_RequestObject, "Network_RequestObject", Domain, DomainName, "");
    }
    
    public Network_RequestObject(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error making a connection
   */
  public static class Network_Connection extends NuError {
    public Network_Connection() {
      super(ERROR_Network_Connection, "Network_Connection", Domain, DomainName, "");
    }
    
    public Network_Connection(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error connection timeout.
   */
  public static class Network_ConnectionTimeout extends NuError {
    public Network_ConnectionTimeout() {
      super(ERROR_Network_ConnectionTimeout, "Network_ConnectionTimeout", Domain, DomainName, "");
    }
    
    public Network_ConnectionTimeout(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error response.
   */
  public static class Network_Response extends NuError {
    public Network_Response() {
      super(ERROR_Network_Response, "Network_Response", Domain, DomainName, "");
    }
    
    public Network_Response(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error response is not ready.
   */
  public static class Network_ResponseNotReady extends NuError {
    public Network_ResponseNotReady() {
      super(ERROR_Network_ResponseNotReady, "Network_ResponseNotReady", Domain, DomainName, "");
    }
    
    public Network_ResponseNotReady(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error response is nothing or is bad.
   */
  public static class Network_ResponseMalformed extends NuError {
    public Network_ResponseMalformed() {
      super(ERROR_Network_ResponseMalformed, "Network_ResponseMalformed", Domain, DomainName, "");
    }
    
    public Network_ResponseMalformed(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with an invalid timer interval.
   */
  public static class Timer_InvalidInterval extends NuError {
    public Timer_InvalidInterval() {
      super(ERROR_Timer_InvalidInterval, "Timer_InvalidInterval ", Domain, DomainName, "");
    }
    
    public Timer_InvalidInterval(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error to start ad bar if it is already running.
   */
  public static class AlreadyStarted extends NuError {
    public AlreadyStarted() {
      // Carries a fixed description, so callers can report it without passing details.
      super(ERROR_AlreadyStarted, "AlreadyStarted ", Domain, DomainName, "The AdBar is already running");
    }
    
    public AlreadyStarted(String details) {
      this();
      this.details = details;
    }
  }
  /**
   * Represents an error with an invalid session.
   */
  public static class Server_InvalidSession extends NuError {
    /**
     * ERROR_Server_InvalidSession, InvalidParam_1, InvalidParam_2 and IncompleteData all equal
     * 0xf0 (240). The numeric code cannot tell these four apart; only the name string passed here
     * differs.
     */
    public Server_InvalidSession() {
      super(ERROR_Server_InvalidSession, "Server_InvalidSession", Domain, DomainName, "");
    }
    
    public Server_InvalidSession(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with an invalid parameter.
   */
  public static class Server_InvalidParam_1 extends NuError {
    public Server_InvalidParam_1() {
      
      // Same code 0xf0 as Server_InvalidSession. Only the name distinguishes it.
      super(ERROR_Server_InvalidParam_1, "Server_InvalidParam_1", Domain, DomainName, "");
    }
    
    public Server_InvalidParam_1(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with an invalid parameter.
   */
  public static class Server_InvalidParam_2 extends NuError {
    public Server_InvalidParam_2() {
      
      // Same code 0xf0 as Server_InvalidSession and Server_InvalidParam_1. Only the name
      // distinguishes it.
      super(ERROR_Server_InvalidParam_2, "Server_InvalidParam_2", Domain, DomainName, "");
    }
    
    public Server_InvalidParam_2(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with missing data.
   */
  public static class Server_IncompleteData extends NuError {
    public Server_IncompleteData() {
      
      // Also 0xf0. Code checks that match 240 will match this error and the three other server
      // errors that share the value.
      super(ERROR_Server_IncompleteData, "Server_IncompleteData", Domain, DomainName, "");
    }
    
    public Server_IncompleteData(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with an invalid parameter.
   */
  public static class Server_InvalidParam_3 extends NuError {
    public Server_InvalidParam_3() {
      // 0xf6 is 246, distinct from the shared 0xf0 group.
      super(ERROR_Server_InvalidParam_3, "Server_InvalidParam_3", Domain, DomainName, "");
    }
    
    public Server_InvalidParam_3(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with the CRC not being found.
   */
  public static class Server_CrcNotFound extends NuError {
    /**
     * 0xf7 is 247.
     */
    public Server_CrcNotFound() {
      super(ERROR_Server_CrcNotFound, "Server_CrcNotFound", Domain, DomainName, "");
    }
    
    public Server_CrcNotFound(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error with a failed CRC.
   */
  public static class Server_CrcFailed extends NuError {
    /**
     * 0xf8 is 248, directly after Server_CrcNotFound.
     */
    public Server_CrcFailed() {
      super(ERROR_Server_CrcFailed, "Server_CrcFailed", Domain, DomainName, "");
    }
    
    public Server_CrcFailed(String details) {
      this();
      this.details = details;
    }
  }
  
  /**
   * Represents an error that no ads were found.
   */
  public static class Server_NoAds extends NuError {
    public Server_NoAds() {
      // 0x2f0 is 752, well above the other server codes that run from 240 to 248.
      super(ERROR_Server_NoAds, "Server_NoAds", Domain, DomainName, "");
    }
    
    public Server_NoAds(String details) {
      this();
      this.details = details;
    }
  }
}

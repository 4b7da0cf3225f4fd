/*
 * Defines the market-rating module's numeric error codes and one NuError subclass per code. Each
 * subclass passes its own code, a short name, the module's domain id and DomainName to the NuError
 * constructor. A caller can match an error by class or by code, because codes 0 to 9 are distinct
 * and each subclass uses only its own constant. Every subclass has a no-argument constructor with
 * a fixed message and an overload that also fills the inherited details field.
 */
package com.zenlelor.nusdk.marketrating;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

public class MarketRatingErrors
{
    public static final String DomainName = "com.zenlelor.nusdk.marketrating";
    /**
     * Resolved once when the class initializes, from the id of the MarketRating entry in
     * Config.eNuModule, so every error below reports the same domain number.
     */
    public static final int Domain = Config.eNuModule.MarketRating.getId();
    
    // Error Codes
    public static final int ERROR_None = 0;
    /**
     * Each code must stay unique within this domain, since the subclasses below report these exact
     * values as their code.
     */
    public static final int ERROR_Unknown = 1;
    public static final int ERROR_NotImplemented = 2;
    public static final int ERROR_InvalidMarket = 3;
	public static final int ERROR_InvalidPackName = 4;
	public static final int ERROR_NoStoredData = 5;
	public static final int ERROR_EventCountExceedsCountToPrompt = 6;
	public static final int ERROR_PromptAlreadyInProgress = 7;
	public static final int ERROR_UserChoseNotToRate = 8;
	public static final int ERROR_AlreadyRated = 9;

    /**
     * Code 0 with an empty message, for reporting that nothing went wrong through the same NuError
     * type.
     */
    public static class None extends NuError
    {
        public None()
        {
            super(ERROR_None, "None", MarketRatingErrors.Domain, DomainName, "");
        }
        public None(String details)
        {
            // this() runs first and sets code, name, domain and message, so the details assignment
            // comes last and overrides any details value the base constructor left.
            this();
            this.details = details;
        }
    }

    public static class Unknown extends NuError
    {
        public Unknown()
        {
            // Unknown and NotImplemented carry a fixed message; the other subclasses pass an empty
            // one, so the details overload is the only way they carry text.
            super(ERROR_Unknown, "Unknown", MarketRatingErrors.Domain, DomainName, "Unknown.");
        }
        public Unknown(String details)
        {
            this();
            this.details = details;
        }
    }
	
	public static class NotImplemented extends NuError
	{
	    public NotImplemented()
	    {
	        super(ERROR_NotImplemented, "NotImplemented", MarketRatingErrors.Domain, DomainName, "Not Implemented.");
	    }
	    public NotImplemented(String details)
	    {
	        this();
	        this.details = details;
	    }
	}
	
	/**
	 * Code 3; its default message is empty, so any explanation must come through the details
	 * overload.
	 */
	public static class InvalidMarket extends NuError
    {
        public InvalidMarket()
        {
            super(ERROR_InvalidMarket, "InvalidMarket", MarketRatingErrors.Domain, DomainName, "");
        }
        public InvalidMarket(String details)
        {
            this();
            this.details = details;
        }
    }
	
	public static class InvalidPackName extends NuError
	{
	    public InvalidPackName()
	    {
	        super(ERROR_InvalidPackName, "InvalidPackName", MarketRatingErrors.Domain, DomainName, "");
	    }
	    public InvalidPackName(String details)
	    {
	        this();
	        this.details = details;
	    }
	}
	
	public static class NoStoredData extends NuError
	{
	    public NoStoredData()
	    {
	        super(ERROR_NoStoredData, "NoStoredData", MarketRatingErrors.Domain, DomainName, "");
	    }
	    public NoStoredData(String details)
	    {
	        this();
	        this.details = details;
	    }
	}
	
	/**
	 * Code 6, the only subclass whose name joins two counts; like the others it takes its context
	 * text from details.
	 */
	public static class EventCountExceedsCountToPrompt extends NuError
	{
	    public EventCountExceedsCountToPrompt()
	    {
	        super(ERROR_EventCountExceedsCountToPrompt, "EventCountExceedsCountToPrompt", MarketRatingErrors.Domain, DomainName, "");
	    }
	    public EventCountExceedsCountToPrompt(String details)
	    {
	        this();
	        this.details = details;
	    }
	}
	
	public static class PromptAlreadyInProgress extends NuError
	{
	    public PromptAlreadyInProgress()
	    {
	        super(ERROR_PromptAlreadyInProgress, "PromptAlreadyInProgress", MarketRatingErrors.Domain, DomainName, "");
	    }
	    public PromptAlreadyInProgress(String details)
	    {
	        this();
	        this.details = details;
	    }
	}
	
	public static class UserChoseNotToRate extends NuError
	{
	    public UserChoseNotToRate()
	    {
	        super(ERROR_UserChoseNotToRate, "UserChoseNotToRate", MarketRatingErrors.Domain, DomainName, "");
	    }
	    public UserChoseNotToRate(String details)
	    {
	        this();
	        this.details = details;
	    }
	}
	
	/**
	 * Code 9, the highest value defined; a new error needs the next free code and a matching
	 * subclass.
	 */
	public static class AlreadyRated extends NuError
	{
	    public AlreadyRated()
	    {
	        super(ERROR_AlreadyRated, "AlreadyRated", MarketRatingErrors.Domain, DomainName, "");
	    }
	    public AlreadyRated(String details)
	    {
	        this();
	        this.details = details;
	    }
	}
}

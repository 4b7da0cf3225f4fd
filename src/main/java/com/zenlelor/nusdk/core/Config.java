/*
 * Central table of SDK constants: two enums map numeric module and market ids to their constants
 * through static lookup maps, and plain constants give request keys, session names, log tags and a
 * connection timeout. Each enum fills its map once, in a static block, when the enum class is
 * first loaded. This means get(id) works without any setup call.
 */
package com.zenlelor.nusdk.core;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 
 * NuSDK Common Definitions
 * 
 *
 */
public class Config {
	

	// 	NuSDK Module Enumeration

	public static enum eNuModule {
		
		Invalid(0),
		Core(1, "Core"),
		AdBar(2, "AdBar"),
		AlertWindow(3, "AlertWindow"),
		LiveTuning(4, "LiveTuning"),
		MarketRating(5, "MarketRating"),
		PushNotification(6, "PushNotification"),
		ServerEvents(7, "ServerEvents"),
		AdInterstitials(8, "AdInsterstitials"),
		LocalizedString(9, "LocalizedString"),
		WebShop(10, "WebShop")
		
		;
		
		private final int id;
		private String name = null;
		
		/**
		 * Keyed by id and filled from EnumSet.allOf, so every constant is present. get returns
		 * null for an id with no constant, such as 11 or -1.
		 */
		private static final Map<Integer, eNuModule > map = new HashMap<Integer, eNuModule >();
		static {
	        for (eNuModule x : EnumSet.allOf(eNuModule.class))
	            map.put(x.getId(), x);
	    }
		
	    /**
	     * Only Invalid uses this constructor, so Invalid alone has a null name.
	     */
	    private eNuModule(final int id) { this.id = id;  }
	    /**
	     * Chains to the one-argument constructor to set id, then overwrites the null default name.
	     */
	    private eNuModule(final int id, final String name) {
	        this(id);
	        this.name = name;
	    }
	    
	    public int getId() { return id; }
	    public String getName() {return name;}
	
	    public static eNuModule get(int id) {
	        return map.get(id);
	    }
	}

	
	/**
	 * Market ids start at 3, so get(1) and get(2) return null rather than Unknown. Google and
	 * Amazon carry rating URL prefixes that end in an empty query parameter; the other markets
	 * hold null.
	 */
	public static enum eMarket {
		
		Unknown			(0, null),
		Google			(3, "market://details?id="),
		Amazon			(4, "http://www.amazon.com/gp/mas/dl/android?p="),
		Tmobile			(5, null),
		Vcast			(6, null),
		Nook			(7, null)
		;
		
		private final int id;
		private String urlForRating;
		
		private static final Map<Integer, eMarket> map = new HashMap<Integer, eMarket>();
		static {
			for (eMarket s : EnumSet.allOf(eMarket.class))
				map.put(s.getId(), s);
		}
		
		private eMarket(int id, String url) { this.id = id; urlForRating = url; }
		
		public int getId() { return id; }
		/**
		 * Returns null for Unknown, Tmobile, Vcast and Nook.
		 */
		public String getUrlForRating() { return urlForRating; }
		public static eMarket get(int id) {
			return map.get(id);
		}
	}

	

	// NUCORE
	public static final String USER_AGENT = "User-Agent";
	public static final String CMD_CRC = "crc";
	public static final String UPD_FILE = "file";
	public static final String UPD_SIZE = "size";
	public static final String UPD_UNZIP = "unzip";

	public static final String SESSION_ID_NAME = "UNITE_SESSID";
	public static final String SERVER_SESSIONID_TEXT = "sessionid";
	public static final String SERVER_EVENT_TEXT = "event";
	public static final String SERVER_CURRENT_AD_TEXT = "ca";
	public static final String SERVER_ADID_TEXT = "adid";
	


	// Debugging Tags
	public final static String	TAG_DEBUG			= "NAMCO_DEBUG";
	public final static String 	TAG_XML				= "XML_DEBUG";
	public final static String 	TAG_NPN				= "NPN_DEBUG";
	public final static String	TAG_INSTALLER		= "INSTALLER_DEBUG";
	public final static String 	TAG_MARKET			= "MARKET_RATING";
	public final static String 	TAG_NAB				= "NAB_DEBUG";
	public final static String 	TAG_NAW				= "NAW_DEBUG";
	public final static String 	TAG_NLT				= "NLT_DEBUG";
	public final static String 	TAG_EVENTS			= "EVENTS_DEBUG";
	public final static String 	TAG_CORE			= "NUCORE";
	public final static String 	TAG_CONNECTION		= "CONNECTION_DEBUG";
	public final static String 	TAG_CRYPTO			= "CRYPTO_DEBUG";
	

	

	// General Definitions
	public final static int CONNECTION_DEFAULT_TIMEOUT	= 1000 * 20;

}

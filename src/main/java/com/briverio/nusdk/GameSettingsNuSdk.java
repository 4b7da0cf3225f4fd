package com.briverio.nusdk;

import com.briverio.game.ActivityUtils;
import com.briverio.game.GameActivity;

/**
 * Settings for the NuSDK library.
 */
public final class GameSettingsNuSdk {
	
	/** Name of the game. */
	public static final String APP_NAME = "Flight Control Demo Android";
	
	/** Name of the developer company. */
	public static final String COMPANY_ID = "Example Studio";

	/** Client ID provided by Google for the game with ads. */
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";	

	/** Ad block id provided by Google for the game with ads. */
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	/** Class of the main activity in the game. */
	public static final Class MAIN_CLASS = com.briverio.game.GameActivity.class;	

	/** Main icon of the game*/
	public static final int MAIN_ICON = ActivityUtils.getIdentifier("icon", "drawable");
	
	/** Sender ID for PUSH notifications of the game. */
	public static final String SENDER_ID = "YOUR_SENDER_ID"; //GCM Sender ID 
	
	
	/**
	 * Channel ID of the game.
	 */
	public static final String CHANNEL_ID = "YOUR_CHANNEL_ID";
	
	
	//Resource ids of the busy state UI elements, looked up by name from the resources.
	public static int BS_LAYOUT = ActivityUtils.getIdentifier("busy_state", "layout");
	/**
	 * These ids are resolved once, when the class is first used. A resource renamed in XML must be
	 * renamed in these strings too, since nothing checks them at compile time.
	 */
	public static int BS_TITLE = ActivityUtils.getIdentifier("tvBusyStateTitle", "id"); 
	public static int BS_ICON = ActivityUtils.getIdentifier("ivBusyStateIcon", "id"); 
	public static int BS_INFO_TEXT = ActivityUtils.getIdentifier("tvBusyStateInfoText", "id"); 
	public static int BS_PROGRESS = ActivityUtils.getIdentifier("pbBusyStateProgress", "id"); 
	public static int BS_HLAYOUT = ActivityUtils.getIdentifier("llHorizontalLayout", "id");
	/**
	 * The names must match the ids in the busy state layout.
	 */
	public static int BS_BUTTON_INTERNAL = ActivityUtils.getIdentifier("bButtonInternal", "id"); 
	public static int BS_BUTTON_EXTERNAL = ActivityUtils.getIdentifier("bButtonExternal", "id"); 
	public static int BS_BUTTON_CONFIRM = ActivityUtils.getIdentifier("bButtonConfirm", "id");
	public static int BS_PROGRESS_TEXT = ActivityUtils.getIdentifier("tvBusyStateProgressText", "id");
	/**
	 * The fields are public and not final, so any code can overwrite an id after initialisation.
	 */
	public static int BS_ACTION_TEXT = ActivityUtils.getIdentifier("tvBusyStateActionText", "id"); 
}

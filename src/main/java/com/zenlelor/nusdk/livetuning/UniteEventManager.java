package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.net.Uri;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Queues Unite events and sends them from a background service thread.
 */
class UniteEventManager {
    
    /** UniteEventManager constants. */
    final private static String EVENT_SERVER_URL = "http://10.10.10.169/unite/index.php/";
    final private static String EVENT_SERVER_URL_APPEND = "api/RegisterEvent";
    final private static String EVENT_SERVER_URL_FULL = EVENT_SERVER_URL + EVENT_SERVER_URL_APPEND;
    
    /** The Constant UNITE_EVENT. */
    final private static String UNITE_EVENT = "UNITE.";
    
    /** Hold the server session thats generated. */
    private static String strSession = null;
    
    /** The HTTP web connection object used to send event information off to Unite. */
    private static WebConnection httpWebConn = null;
    
    /** The activity thats running. */
    private static Activity activity = null;
    
    /** Backoff step in milliseconds. */
    private static long BACKOFF_INCREMENT_EVENT = 5000L;
    
    /** How long the service thread sleeps between send attempts. */
    private static long m_lBackoff = BACKOFF_INCREMENT_EVENT;    
    
    /**
     * Structure to handle passing messages into the Service thread.
     */
    private static class UniteEvent {
        
        /** Contains what kind of event this is. */
        public int Type;
        
        /** What each index does in Values. */
        /* 
        element 0 is the event id
        element in index 1 is
            if a String:
                the string to send
            if a Dictionary:
                an array of keys
        element in index 2 is
            if a string:
                not used
            if a Dictionary<string, string>:
                an array with the index matching an index in the key array
        */
        private Object[] Values;
        
        /**
         * Instantiates a new unite event. Sets the values.
         *
         * @param type the type
         * @param values the values
         */
        public UniteEvent(int type, Object[] values) {
            Type = type;
            Values = values;
        }
        
        /**
         * Send an event using the event ID and message passed in via a String message.
         *
         * @param eventID the event id
         * @param message the message
         * @return the error code returned by sending the event
         */
        private static int sendEvent(String eventID, String message) {
            /** Send the event ID and message as query parameters */
            httpWebConn.addUniteInitHeader();
            // Both values are percent-encoded with Uri.encode, so reserved characters in the ID or
            // message cannot split the query string.
            httpWebConn.sendRequest(EVENT_SERVER_URL_FULL + "?a=" + Uri.encode(eventID) + "&b=" + Uri.encode(message));
            httpWebConn.waitForServerResponse();
            
            return httpWebConn.getError();
        }
        
        /**
         * Send an event using the event ID and message passed in via a string array for keys and another string array for the values.
         *
         * @param eventID the event id
         * @param keys the keys
         * @param values the values
         * @return the error code returned by sending the event
         */
        private static int sendEvent(String eventID, String[] keys, String[] values) {
            
            /** Enable encryption with the game key */
            httpWebConn.enableEncryption(true);
            // The game key and game ID are set on the shared connection before every dictionary
            // send.
            httpWebConn.setEncryptionKey(NuCore.getGameKey());
            httpWebConn.setProtocolProperties(NuCore.getGameId() + "");
            httpWebConn.addUniteInitHeader();
            httpWebConn.sendRequest(   
                    NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.ServerEvents)),
                    keys,
                    values
            );
            
            httpWebConn.waitForServerResponse();
            
            /** Contains a map of all the response headers found in the protocol */
            Map<String, List<String>> headers = httpWebConn.getResponseHeaders();
            // Only dictionary sends read the response headers, so only they can set the session
            // ID.
            processHeaders(headers);
            
            return httpWebConn.getError();
        }
        
        /**
         * Send the event contained in this object.
         *
         * @return the HTTP connection error code, or 0 for an unknown type
         * @see WebConnection.getError
         */
        private int sendEvent() {
            // Any type other than 0 or 1 returns 0, which the service thread treats as a result
            // other than -1.
            int i = 0;
            if (Type == 1) {
                /** String version: Take the array list and toss it off */
                i = sendEvent((String) Values[0], (String) Values[1]);
            }
            else if (Type == 0) {
                /** Dictionary version: */
                i = sendEvent((String) Values[0], (String []) Values[1], (String []) Values[2]);
            }
            // else invalid type
            return i;
        }

    }
    
    /** Event type whose message is a key/value map. */
    public static final int DICTIONARY_EVENT = 0;
    
    /** Event type whose message is a single string. */
    public static final int STRING_EVENT = 1;
    
    /** 
     * The thread that receives all the event messages.
     * This thread works based on wakeup at intervals.
     */
    private static final Thread m_pUEMServiceThread = new Thread("UniteEventManager-ServiceThread")
    {
    
        @Override
        public void run()
        {
            while(true)
            {
                // The flag starts false, and only loadQueue and the end of each sleep set it true,
                // so no send is tried before init has loaded the stored queue.
                if ( m_bTrySendingEvents ) {
                    // A new event is taken from the queue only when no event is in flight, so the
                    // queue is never reordered and one event is sent at a time.
                    if ( m_pEventQueue.peek() != null && m_pCurrentEvent == null )
                        m_pCurrentEvent = m_pEventQueue.poll();
                    
                    if ( m_pCurrentEvent != null ) {
                        // A result of -1 ends this event. Any other result, including 0 for an
                        // unknown type, keeps it as the current event to retry on the next
                        // wake-up.
                        if(m_pCurrentEvent.sendEvent() == -1)
                        {
                            /** Reset the backoff and drop the current event */
                            m_lBackoff = BACKOFF_INCREMENT_EVENT / 2;
                            m_pCurrentEvent = null;
                        }
                        else {
                            // Each result other than -1 lengthens the sleep by 5000 ms. Starting
                            // from 5000, the seventh such result in a row reaches 40000, which
                            // passes 35000 and triggers saveQueue.
                            m_lBackoff += BACKOFF_INCREMENT_EVENT;
                            
                            if ( m_lBackoff > (7 * BACKOFF_INCREMENT_EVENT) )
                            {
                                // saveQueue drains only the waiting queue. The current event stays
                                // in memory and is retried on the next wake-up.
                                saveQueue();
                            }
                        }
                    }
                    
                    m_bTrySendingEvents = false;
                    
                }
                try {
                     // The sleep length is read on every pass, so a change to m_lBackoff takes
                     // effect after the next wake-up. An interrupt ends the sleep early without
                     // setting the flag.
                     Thread.sleep(m_lBackoff);
                     m_bTrySendingEvents = true;
                }
                catch ( InterruptedException pE ) {
                    
                }
            }
        }
    };
    

    /** 
     * Flag used to indicate the sender thread to try and sent the events.
     * These are used to start and resume the events thread. 
     */
    private static volatile boolean m_bTrySendingEvents = false;
    
    /** Internal queue for list of events. */
    private static Queue<UniteEvent> m_pEventQueue = new ConcurrentLinkedQueue<UniteEvent> ();
    
    /** The event currently being sent. */
    private static UniteEvent m_pCurrentEvent = null;
    
    
    /**
     * Enqueue event.
     *
     * @param type the type
     * @param eventID the event id
     * @param message the message
     */
    private static void enqueueEvent(int type, String eventID, Object message)
    {
        UniteEvent newEvent = null;
        
        if ( type == STRING_EVENT )
            newEvent = new UniteEvent(STRING_EVENT, new String[] {eventID, (String) message});
        else if ( type == DICTIONARY_EVENT )
        {
            /** Get the map passed in to extract the keys and values to send */
            Map<String, String> messageDict = (Map<String, String>) message;
            
            /** Pull out the keys and values of the dictionary for quick access later */
            Set<String> keys = messageDict.keySet();
            Iterator<String> it = keys.iterator();
            String[] keyArr = new String[keys.size()];
            String[] valArr = new String[keys.size()];
            
            // The loop runs keys.size() times over one iterator. This keeps keyArr[i] and
            // valArr[i] from the same entry, and later changes to the caller's map do not reach
            // the queued event.
            for ( int i = 0; i < keys.size(); i++ )
            {
                /** Place the key at i and the message (value) into i */
                String key = it.next();
                keyArr[i] = key;
                valArr[i] = messageDict.get(key);
            }
            
            /** Event ID followed by the key array and the matching value array */
            Object[] msgArr = new Object[] {eventID, keyArr, valArr};
            newEvent = new UniteEvent(DICTIONARY_EVENT, msgArr);
            
        }
        
        // An unknown type leaves newEvent null. ConcurrentLinkedQueue rejects null and throws
        // NullPointerException.
        m_pEventQueue.add(newEvent);
        
    }
    
    /**
     * Process headers given the return headers from a HttpURLConnection.
     * For now we get the game session ID the server gives us.
     *
     * @param headers the map of headers from the given connection
     */
    public static void processHeaders(Map<String, List<String>> headers)
    {
        /** Get all the headers */
        Set<String> setKeys = headers.keySet();
        String strKey;
        Iterator<String> itr = setKeys.iterator();
        while ( itr.hasNext() )
        {
            strKey = itr.next();
            UtilLog.d("EVENTS_DEBUG", strKey + "\t\t\t -> " + headers.get(strKey));
            
            // The header name is compared without regard to case. Only the first value of the
            // matching header is used.
            if ( strKey.toLowerCase().equals("set-cookie") )
            {
               /** Get the session ID now */
               strSession = headers.get(strKey).get(0);
               // The value is cut to the text between the first "=" and the first ";" only when it
               // starts with UNITE_SESSID and contains ";". Otherwise the whole cookie string is
               // kept as the session.
               if ( strSession.startsWith("UNITE_SESSID") && strSession.contains(";") && strSession.length() > "UNITE_SESSID".length())
               {
                   strSession = strSession.substring(strSession.indexOf("=") + 1, strSession.indexOf(";"));
                   
               }
               
               UtilLog.d("EVENTS_DEBUG", "Session: " + strSession);
            }
        }
        
    }
    
    /**
     * UniteEventManager init. Call this function first! This function will init
     * the event service thread so events can start to be handled. 
     */
    public static void init(Activity act) {
        activity = act;
        // The stored queue is loaded before the thread starts, so persisted events are queued
        // ahead of new ones.
        loadQueue();
        // start event service
        if (!m_pUEMServiceThread.isAlive()){
            httpWebConn = new WebConnection();
            // As a daemon, the thread does not keep the process alive.
            m_pUEMServiceThread.setDaemon(true);
            m_pUEMServiceThread.start();
        }
    }
    
    /**
     * Adds the given event to the event queue with the given message.
     * Also adds the prefix for these events.
     *
     * @param eventID the event id
     * @param message the message
     */
    public static void sendUniteEvent(String eventID, String message)
    {
        enqueueEvent(STRING_EVENT, UNITE_EVENT + eventID, message);
    }
    
    /**
     * Adds the given event to the event queue with the given message.
     * Also adds the prefix for these events.
     *
     * @param eventID the event id
     * @param message the message
     */
    public static void sendUniteEvent(String eventID, Map<String, String> message)
    {
        enqueueEvent(DICTIONARY_EVENT, UNITE_EVENT + eventID, message);
    }

    public static void loadQueue() {
        SQLDBManager.createOrOpenDB(activity);
        SQLDBManager.enqueueUniteEvents();
        m_bTrySendingEvents = true;
    }

    public static void saveQueue() {
        // The flag is cleared so the service thread skips its next pass, but the end of its sleep
        // sets the flag again.
        m_bTrySendingEvents = false;
        String message = null;
        while (m_pEventQueue.peek() != null) {
            UniteEvent event = m_pEventQueue.poll();
            String eventID = (String) event.Values[0];
            // The type is stored as its decimal string, "0" for dictionary or "1" for string.
            String type = Integer.toString(event.Type);
            if ( event.Type == STRING_EVENT )
                message = (String) event.Values[1];
            else if ( event.Type == DICTIONARY_EVENT ) {
                Map<String, String> msgMap = new HashMap<String, String>();
                String[] keys = (String[]) event.Values[1];
                String[] values = (String[]) event.Values[2];
                for (int i = 0; i < keys.length; ++i) {
                    msgMap.put(keys[i], values[i]);
                }
                // Dictionary events are stored as one JSON object string. For example, keys {a,b}
                // and values {1,2} become {"a":"1","b":"2"}, though key order may vary.
                JSONObject jsonObject = new JSONObject(msgMap);
                message = jsonObject.toString();
            }
            SQLDBManager.insertUniteEvent(eventID, type, message);
        }
    }
    
    /**
     * Sends a custom event.
     * If eventID is "SaveEvents", it saves all our UniteEvent objects into a SQL table;
     * if it is "LoadEvents", it loads them back.
     *
     * @param eventID the event id
     * @param message the message
     */
    public static void sendCustomEvent(String eventID, String message)
    {
        // "SaveEvents" and "LoadEvents" are reserved IDs and are never queued. A null eventID
        // throws here. Custom events, unlike sendUniteEvent, get no "UNITE." prefix.
        if (eventID.equals("SaveEvents"))
            saveQueue();
        else if (eventID.equals("LoadEvents"))
            loadQueue();
        else
           enqueueEvent(STRING_EVENT, eventID, message); 
    }
    
    /**
     * Sends a custom event.
     * If eventID is "SaveEvents", it saves all our UniteEvent objects into an SQL table;
     * if it is "LoadEvents", it loads them back.
     *
     * @param eventID the event id
     * @param message the message
     */
    public static void sendCustomEvent(String eventID, Map<String, String> message)
    {
        if (eventID.equals("SaveEvents"))
            saveQueue();
        else if (eventID.equals("LoadEvents"))
            loadQueue();
        else
            enqueueEvent(DICTIONARY_EVENT, eventID, message); 
    }
    
    /**
     * Send what these servers expect as the unite info.
     */
    public void handshake()
    {
        /** Send unite info */
        HashMap<String, String> map = new HashMap<String, String>();
        
        map.put("type", "UNITE.INIT");
        // Keys use the "values[name]" form, so each one becomes a nested field of values.
        map.put("values[game_id]", "");
        map.put("values[os_name]", "");
        map.put("values[os_ver]", Utils.getOSVersion());
        map.put("values[resolution]", "");
        map.put("values[carrier_id]", "Amazon");
        map.put("values[platform_id]", "");
        map.put("values[lang]", Utils.getLocale());
        map.put("values[model]", "android");
        map.put("values[app_ver]", "");
        map.put("values[manufacturer]", Utils.getManufacturer());
        map.put("values[unite_ver]", "2.0");
        map.put("values[udid]", Utils.getUDID(activity));
        
        // The handshake goes out as a custom dictionary event with an empty ID, so it gets no
        // "UNITE." prefix.
        UniteEventManager.sendCustomEvent("", map);
    }
    
    /**
     * Gets the session ID for the sequence sent back from Unite servers.
     *
     * @return the session id
     */
    public static String getSessionId()
    {
        // This is null until a dictionary send gets back a Set-Cookie header.
        return strSession;
    }

} // END CLASS

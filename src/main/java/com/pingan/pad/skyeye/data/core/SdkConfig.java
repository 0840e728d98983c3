/*
 * Static settings shared across the SDK: app key, channel, user fields, timings, flags, and a set
 * of real-time event ids mirrored in PrefStore as a JSON array. HrxAnalytics.init sets appContext
 * and then calls init, which normalizes the key, stores key and channel, loads user fields and
 * restores the saved real-time ids.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Defines various configuration items that are shared among classes
 * 
 */
public class SdkConfig {

	/**
	 * 120*1000 = 120,000 ms.
	 */
	static int sessionTimeout = 120*1000;

	/**
	 * Delay before pauseHandler's MSG_SESSION_END runs after onPause.
	 */
	static long pauseDelay = 30000L;//30s

	public static boolean autoTrack = true;

	public static List<String> extraEventIds;

	static String channelName = null;

	static String fallbackAppKey = null;

	public static String activityState = "STILL";

	static final Map<String, Object> extraParams = new TreeMap<String, Object>();

	static boolean sdkInitialized = false;

	public static Context appContext = null;

	static Handler mainHandler = null;

	static long lastBackgroundTime = 0;

	// No activity has resumed yet, so the app counts as in the background.
	public static boolean isBackground = true;

	static boolean logEnabled = true;

	static boolean networkEnabled = true;

	static boolean locationEnabled = false;

	static boolean crashEnabled = false;

	static String appKey = "";

	static String channelId = "Default";

	public static boolean reportEnabled=true;

	static String userId;

	static int userType;

	static long sessionStartTime=0L;

	private static int httpsState = 1;

	public static Set<String> realTimeEvents = new HashSet<String>();

	private static void applyStoredRealTimeEvents(){

		addRealTimeEvents(PrefStore.getRealTimeEvents());

	}

	/**
	 * Parses a JSON array of strings, adds each to the set and writes the whole set back;
	 * '["a","b"]' adds both. Bad JSON is ignored, and elements added before a failure stay in
	 * memory without being saved.
	 */
	public static void addRealTimeEvents(String info){
		if(info == null || info.length() == 0)
			return;
		try {

			JSONArray array = new JSONArray(info);

			for(int i = 0; i < array.length(); i++){

				String eventId = array.getString(i);

				realTimeEvents.add(eventId);

			}

			JSONArray newArray = new JSONArray(realTimeEvents);

			PrefStore.setRealTimeEvents(newArray.toString());

		}catch (JSONException e){

		}

	}

	/**
	 * Mirror of addRealTimeEvents: removes each listed id, then saves the remaining set.
	 */
	public static void removeRealTimeEvents(String info){

		if(info == null || info.length() == 0)
			return;
		try {

			JSONArray array = new JSONArray(info);

			for(int i = 0; i < array.length(); i++){

				String eventId = array.getString(i);

				realTimeEvents.remove(eventId);

			}

			JSONArray newArray = new JSONArray(realTimeEvents);

			PrefStore.setRealTimeEvents(newArray.toString());

		}catch (JSONException e){

		}

	}

	public static boolean isRealTimeEvent(String eventId){

		int size = realTimeEvents.size();

		if(size == 0)
			return false;

		if(realTimeEvents.contains(eventId))
			return true;
		else
			return false;
	}

	/**
	 * Returns a new list each call: three fixed ids, then extraEventIds when set.
	 */
	public static List<String> getAllowedEventIds(){

		List<String> allows = new ArrayList<>();

		allows.add("99f89c84a559f573636a47ff8daed0d33");

		allows.add("9cd9e459ea708a948d5c2f5a6ca8838cf");

		allows.add("332bf595e94ba85e5c9956c0628c94633");



		if(extraEventIds != null){
			allows.addAll(extraEventIds);
		}

		return allows;
	}

	/**
	 * An empty key is reloaded from PrefStore and cached.
	 */
	public static String getAppKey(Context context) {

		if (StringUtils.isEmpty(appKey) && null != context) {
			// use value previously stored
			appKey = PrefStore.getAppKey();
		}

		return appKey;
	}

	/**
	 * Empty or "Default" channels are replaced by the stored value.
	 */
	static String getChannel() {
		if (StringUtils.isEmpty(channelId) || "Default".equals(channelId)) {
			channelId = PrefStore.getChannel();
		}

		return channelId;
	}

	static void setHttpsState(int https){
		httpsState = https;
	}

	static boolean isHttpsEnabled(){

		return httpsState == 1;
	}

	/**
	 * A key containing "-" keeps the part after the first dash: "abc-123" gives "123"; "abc-"
	 * splits into one part, so the index throws and the key becomes null. A blank channel keeps
	 * the current value.
	 */
	static void init(String appKey, String channel) {

		if ( null != appContext) {
			mainHandler= new Handler(SdkConfig.appContext.getMainLooper());
		}

		if (appKey != null && !appKey.trim().isEmpty() && appKey.contains("-")) {
			
			String key=null;
			try {
				key = appKey.split("-")[1];
			} catch (Throwable anyE){}
			
			SdkConfig.appKey = key;
		} else {
			SdkConfig.appKey = appKey;
		}
		
		if (null != channel && !channel.trim().isEmpty())
			SdkConfig.channelId = channel;

		PrefStore.setAppKey(SdkConfig.appKey);

		PrefStore.setChannel(SdkConfig.channelId);

		SdkConfig.userType = PrefStore.getUserType();

		SdkConfig.userId = PrefStore.getUserId();

		applyStoredRealTimeEvents();



	}
}

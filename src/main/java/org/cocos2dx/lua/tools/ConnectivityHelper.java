/*
 * Classifies the active network as Wi‑Fi, 4G, 3G, 2G or none, and streams a signal-level grade to
 * a Lua callback. init stores the Context. GetNetSignal then picks a source from the cached
 * NetType: either a 60-second timer polls Wi‑Fi RSSI, or a PhoneStateListener reacts to cellular
 * strength changes. Both paths read the shared SignalListenerFuncID when they report and post the
 * Lua call through Cocos2dxHelper.runOnGLThread. StopNetSignalFunc tears down whichever source is
 * active and releases the Lua function reference.
 */
package org.cocos2dx.lua.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * All state is static, so the process holds one listener, one timer and one Lua function reference
 * at a time.
 */
@SuppressLint({ "Override", "HandlerLeak", "NewApi" })
@SuppressWarnings("deprecation")
public class ConnectivityHelper {
	
	// Codes returned by GetNetType. The value 4 is not used, and GetNetSignal treats any code
	// strictly between INVALID and WIFI as cellular.
	private static final int NETWORKTYPE_INVALID = 0;
	private static final int NETWORKTYPE_WWAN = 1;
	private static final int NETWORKTYPE_3G = 2;
	private static final int NETWORKTYPE_4G = 3;
	private static final int NETWORKTYPE_WIFI = 5;
	
	// Set by init. GetWWANSignal casts it to Activity, so init must receive an Activity for
	// cellular monitoring.
	private static Context context = null;
	// Created on the first cellular request and reused after that; only StopNetSignalFunc clears
	// it.
	private static PhoneStateListener WWANListener = null;
	// Active Wi‑Fi polling timer, or null when none is running.
	private static Timer WifiTimer = null;
	// Cached network code. -2 means never computed, and -1 means an unknown subtype or no context.
	// GetNetSignal computes it only while it is -2, so later calls reuse the first result unless
	// GetNetType runs again.
	private static int NetType = -2;
	// Lua function handle that currently receives grades; -1 means none. Reports read this field,
	// not their parameter, so a newer GetNetSignal call redirects a running timer or listener.
	private static int SignalListenerFuncID = -1;
	
	public static void init(Context context){
		ConnectivityHelper.context = context;
	}
	
	// Returns one of the codes above and also stores it in NetType. A missing or disconnected
	// active network gives INVALID, and so does a connected type other than Wi‑Fi or mobile.
	public static int GetNetType(){
		
		if (context != null){
			ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
			NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
            if(networkInfo == null || !networkInfo.isConnected()){  
                NetType = NETWORKTYPE_INVALID;   
            }  
            else{  
                int netType = networkInfo.getType();  
                if(netType == ConnectivityManager.TYPE_WIFI){  
                    NetType = NETWORKTYPE_WIFI;  
                }else if (netType == ConnectivityManager.TYPE_MOBILE){   
                    // Mobile subtypes map by generation. For example, NETWORK_TYPE_HSPA gives 3G
                    // (2) and NETWORK_TYPE_EDGE gives WWAN (1).
                    int subType = networkInfo.getSubtype();  
                    String typeName = networkInfo.getSubtypeName();
                    switch(subType) {
	                    // 4G 
	                    case TelephonyManager.NETWORK_TYPE_LTE: 
	                        NetType = NETWORKTYPE_4G;
	                        break;
	                    //3g
	                    case TelephonyManager.NETWORK_TYPE_UMTS: 
	                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                    case TelephonyManager.NETWORK_TYPE_EVDO_A: 
	                    case TelephonyManager.NETWORK_TYPE_HSDPA: 
	                    case TelephonyManager.NETWORK_TYPE_HSUPA: 
	                    case TelephonyManager.NETWORK_TYPE_HSPA: 
	                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                    case TelephonyManager.NETWORK_TYPE_EHRPD:
	                    case TelephonyManager.NETWORK_TYPE_HSPAP:
	                    	NetType = NETWORKTYPE_3G;
	                    	break;
	                    //2g
	                    case TelephonyManager.NETWORK_TYPE_GPRS: 
	                    case TelephonyManager.NETWORK_TYPE_EDGE:
	                    case TelephonyManager.NETWORK_TYPE_CDMA: 
	                    case TelephonyManager.NETWORK_TYPE_1xRTT: 
	                    case TelephonyManager.NETWORK_TYPE_IDEN: 
	                    	NetType = NETWORKTYPE_WWAN;
	                    	break;
	                    // Subtypes not listed fall back to the subtype name, so a network
	                    // reporting "WCDMA" still counts as 3G. Any other name gives -1, which
	                    // GetNetSignal treats as having no signal source.
	                    default:
	                        if (typeName.equalsIgnoreCase("TD-SCDMA") || typeName.equalsIgnoreCase("WCDMA") || typeName.equalsIgnoreCase("CDMA2000")) {
	                        	NetType = NETWORKTYPE_3G;
	                        } 
	                        else {
	                        	NetType = -1;
	                        }
	                        break;
                    }
	            }
	            else{  
	                NetType = NETWORKTYPE_INVALID;  
	            }  
            }
            return NetType;
		}
		// Without a Context nothing can be queried, so the cache is set to -1 as well.
		NetType = -1;
		return -1;
	}
	
	public static void GetNetSignal(int listenerFuncID)
	{
		if (NetType == -2) NetType = GetNetType();
		// Stored before dispatch because both report paths read the field rather than their
		// argument.
		SignalListenerFuncID = listenerFuncID;
		if (NetType == NETWORKTYPE_WIFI)
			GetWifiSignal(listenerFuncID);
		else if (NetType < NETWORKTYPE_WIFI && NetType > NETWORKTYPE_INVALID)
			GetWWANSignal(listenerFuncID);
		else if (listenerFuncID >= 0){
			// For INVALID or -1 no source exists, so the handle is released at once and no grade
			// is ever sent.
			Cocos2dxLuaJavaBridge.releaseLuaFunction(listenerFuncID);
			SignalListenerFuncID = -1;
		}
	}
	
	// Each step is skipped if its part is already torn down, so repeated calls do nothing further.
	public static void StopNetSignalFunc(){
		if (WifiTimer != null){
			WifiTimer.cancel();
			WifiTimer = null;
		}
		if (WWANListener != null) {
			TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// LISTEN_NONE unsubscribes the listener, so no more strength callbacks arrive.
			telephoneManager.listen(WWANListener, PhoneStateListener.LISTEN_NONE);
			WWANListener = null;
		}
		
		if (SignalListenerFuncID >= 0){
			Cocos2dxLuaJavaBridge.releaseLuaFunction(SignalListenerFuncID);
			SignalListenerFuncID = -1;
		}
	}

	// Reads the Wi‑Fi RSSI immediately and then every 60 s, mapping it to grades 0–3. If the Wi‑Fi
	// manager or connection info is unavailable, it sends "-1" once and releases the handle.
	public static void GetWifiSignal(final int listenerFuncID){
		
		if (context != null){
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo connWifi = wifiManager.getConnectionInfo();
				if (connWifi != null){
					
					// Calling this again replaces the timer, so only one 60 s task reports.
					if (WifiTimer != null) WifiTimer.cancel();
					WifiTimer = new Timer();
					WifiTimer.schedule(new TimerTask() {      
						@Override
						public void run() {   
							// Checked on every tick because the handle can be released while the
							// timer is still scheduled.
							if (SignalListenerFuncID >= 0){
								WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						        WifiInfo connWifi = wifiManager.getConnectionInfo(); 
						        int rssi = connWifi.getRssi();
				                // Thresholds in dBm: below -70 is 0, -70 to -61 is 1, -60 to -51
				                // is 2, and -50 or above is 3. For example, -65 is not below -70
				                // but is below -60, so "1".
				                if (rssi < -70) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "0");}});
				                else if (rssi < -60) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "1");}});
				                else if (rssi < -50) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "2");}});
				                else Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "3");}});
							}												
						}  
					}, 0, 60 * 1000);
				}
				else {
					// The release and reset run on the GL thread after the "-1" call, so Lua
					// receives the failure before the handle is freed.
					if (SignalListenerFuncID >= 0){
						Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "-1");Cocos2dxLuaJavaBridge.releaseLuaFunction(SignalListenerFuncID);SignalListenerFuncID = -1;}});
					}
				}
			}
			else {
				if (SignalListenerFuncID >= 0){
					Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "-1");Cocos2dxLuaJavaBridge.releaseLuaFunction(SignalListenerFuncID);SignalListenerFuncID = -1;}});
				}
			}
		}
		
	}
	
	// Subscribes a PhoneStateListener that turns each signal-strength change into a 0–5 grade for
	// the current Lua handle.
	@SuppressLint("InlinedApi")
	private static void GetWWANSignal(final int listenerFuncID){
		if (context != null){
			((Activity)context).runOnUiThread(new Runnable() {
				// Registers the signal strength listener on the UI thread
				@Override
				public void run() {
					 final TelephonyManager telephoneManager = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );  
					// The listener object is built once. Later calls reuse it and only subscribe
					// it again at the end.
					if(WWANListener == null)
					{
						WWANListener = new PhoneStateListener() {
							@Override
							public void onSignalStrengthsChanged(SignalStrength signalStrength) {
								super.onSignalStrengthsChanged(signalStrength);  
								// Callbacks that arrive after the handle was released are ignored.
								if (SignalListenerFuncID >= 0){
									String signalInfo = signalStrength.toString();    
									String[] parts = signalInfo.split( " " );
									// signal strength in dBm
									int dbm;
									// On LTE the dBm value is the RSRP: before Android 10 the tenth
									// space-separated token of SignalStrength.toString(), from 10 on
									// read from CellSignalStrengthLte, as the text has another form.
									if ( telephoneManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE){
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
											dbm = CellInfo.UNAVAILABLE;
											// If several LTE entries exist, the last one's RSRP
											// wins. With none, dbm stays CellInfo.UNAVAILABLE
											// (Integer.MAX_VALUE), which passes every threshold
											// below and reports "5".
											for (CellSignalStrengthLte lte : signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) dbm = lte.getRsrp();
										}
										else dbm = Integer.parseInt( parts[ 9 ] );     
									}
									else {
										// Non-LTE networks convert the GSM ASU value as dBm =
										// 2·ASU − 113; for example, ASU 15 gives -83.
										dbm = signalStrength.getGsmSignalStrength() * 2 - 113;

									}
									// Grades step every 10 dBm, from below -90 (0) up to -50 and
									// above (5). For example, -83 is below -80 but not below -90,
									// so "1".
									if (dbm < -90) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "0");}});
									else if (dbm < -80) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "1");}});
									else if (dbm < -70) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "2");}});
									else if (dbm < -60) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "3");}});
									else if (dbm < -50) Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "4");}});
									else Cocos2dxHelper.runOnGLThread(new Runnable() {@Override public void run() {Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "5");}});
								}

							}
						};// end of PhoneStateListener  
					}
					// Runs on every call, so a repeated request subscribes the existing listener
					// again.
					telephoneManager.listen(WWANListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS); 
				}
			});
			
		}
		
	}
}

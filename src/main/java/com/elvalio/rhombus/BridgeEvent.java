/*
 * Converts native results into React Native maps and emits them to JavaScript as named device
 * events through RCTDeviceEventEmitter. The results covered are a notification token, STOMP
 * messages and disconnects, Bluetooth scan lists, link connect progress, command responses and
 * link failures. Every method first checks the context: a null context is logged and the event is
 * dropped without throwing. The methods share no state, and each call builds a fresh map, so they
 * can be called in any order.
 */
package com.elvalio.rhombus;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.elvalio.rhombus.bluetooth.BluetoothDeviceBag;

import java.util.Collection;

public class BridgeEvent
{
	private static final String LOG_TAG = "BridgeEvent";

	public static void sendDidReceiveNotificationToken(ReactContext reactContext, String token)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendDidReceiveNotificationToken error - reactContext is null");
			return;
		}
		WritableMap event = Arguments.createMap();
		event.putString("token", token);
		// JavaScript listeners subscribe by the exact event name string, so renaming it here
		// breaks the listener without any compile error.
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit("DidReceiveNotificationToken", event);
	}

	public static void sendStompMessage(ReactContext reactContext, String subscriptionId, String topic, String body)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendStompMessage error - reactContext is null");
			return;
		}
		WritableMap event = Arguments.createMap();
		event.putString("topic", topic);
		event.putString("body", body);
		event.putString("id", subscriptionId);
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("StompMessage", event);
	}

	public static void sendStompDisconnect(ReactContext reactContext)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendStompDisconnect error - reactContext is null");
			return;
		}
		WritableMap event = Arguments.createMap();
		// The payload is an empty map; the event name alone carries the disconnect.
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("StompDisconnect", event);
	}

	public static void sendBluetoothListUpdate(ReactContext reactContext,
											   Collection<BluetoothDeviceBag> discoveredDeviceBags)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendBluetoothListUpdate error - reactContext is null");
			return;
		}
		// Need to convert Bag java objects to Map javascript objects
		WritableArray newArray = Arguments.createArray();
		// A null collection throws NullPointerException here, after the context check. An empty
		// one still emits the event, with an empty peripherals array.
		for (BluetoothDeviceBag bag : discoveredDeviceBags)
		{
			// NO_WRAP keeps the encoded beacon on one line, with no newline characters in the
			// JavaScript string.
			String base64Beacon = Base64.encodeToString(bag.getSecureBeaconData(), Base64.NO_WRAP);
			WritableMap peripheral = Arguments.createMap();
			peripheral.putString("name", bag.getName());
			peripheral.putInt("rssi", bag.getRssi());
			peripheral.putString("beacon", base64Beacon);
			peripheral.putBoolean("registered", bag.isRegistered());
			peripheral.putInt("productId", bag.getProductId());
			// The key lets JavaScript identify this peripheral in the link calls below, which also
			// take a key.
			peripheral.putString("key", bag.getKey());
			newArray.pushMap(peripheral);
		}
		WritableMap event = Arguments.createMap();
		event.putArray("peripherals", newArray);
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BluetoothListUpdate",
				event);
	}

	public static void sendBluetoothListFailure(ReactContext reactContext, String reason)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendBluetoothListFailure error - reactContext is null");
			return;
		}
		WritableMap event = Arguments.createMap();
		event.putString("reason", reason);
		// The event name is BluetoothListFail, not BluetoothListFailure, and listeners must use it
		// exactly.
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BluetoothListFail",
				event);
	}

	public static void sendBluetoothLinkConnectStep(ReactContext reactContext,
													String key,
													final int thisStep,
													final int totalSteps,
													String stepName)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendBluetoothLinkConnectStep error - reactContext is null");
			return;
		}
		WritableMap event = Arguments.createMap();
		event.putString("key", key);
		// The step counters pass through unchanged, so a call with 2 and 5 reports currentStep 2
		// of totalSteps 5.
		event.putInt("currentStep", thisStep);
		event.putInt("totalSteps", totalSteps);
		event.putString("stepName", stepName);
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BluetoothLinkConnectProgress",
				event);
	}

	public static void sendBluetoothLinkCommandResponse(ReactContext reactContext, String key, final long code,
														String body)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendBluetoothLinkCommandResponse error - reactContext is null");
			return;
		}
		WritableMap event = Arguments.createMap();
		event.putString("key", key);
		// The long is narrowed to int. Values outside int range keep only their low 32 bits, so
		// 4294967296L arrives as 0.
		event.putInt("code", (int) code);
		event.putString("body", body);
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BluetoothLinkCommandResponse",
				event);
	}

	public static void sendBluetoothLinkFailure(ReactContext reactContext, String key, String reason, int rssi)
	{
		if (reactContext == null)
		{
			Log.e(LOG_TAG, "sendBluetoothLinkFailure error - reactContext is null");
			return;
		}
		WritableMap event = Arguments.createMap();
		event.putString("key", key);
		event.putString("reason", reason);
		// The signal strength at failure travels with the reason, as in the scan list entries.
		event.putInt("rssi", rssi);
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BluetoothLinkFail",
				event);
	}
}

/*
 * Runs one device action named by an intent extra over a secure channel: after an optional MTU
 * request and a handshake, it encodes a single request as a variable-length type and length,
 * followed by any payload from the intent. It then queues that request on the secure channel
 * manager, writes it out and reads one reply. A reply whose type differs from the response code
 * paired with the request becomes a RemoteDfuException carrying any decoded error detail.
 * Subclasses supply both characteristics, the response type and whether to scan for a bootloader
 * after a firmware upgrade. Malformed replies and remote errors both end by terminating the
 * connection with an error code.
 */
package no.nordicsemi.android.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.lornera.android.secure.BLEVariableLengthMessageErrorInfoType;
import com.lornera.android.secure.BLEVariableLengthMessageType;
import com.lornera.android.secure.CameraBeaconData;
import com.lornera.android.secure.VariableLengthQuantity;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.internal.exception.DeviceDisconnectedException;
import no.nordicsemi.android.dfu.internal.exception.DfuException;
import no.nordicsemi.android.dfu.internal.exception.RemoteDfuException;
import no.nordicsemi.android.dfu.internal.exception.UploadAbortedException;
import no.nordicsemi.android.error.SecureDfuError;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ButtonlessDfuImpl extends BaseButtonlessDfuImpl {
	private static final int DFU_STATUS_SUCCESS = 1;

	/* package */ButtonlessDfuImpl(@NonNull final Intent intent, @NonNull final DfuBaseService service) {
		super(intent, service);
	}

	/**
	 * Only used to choose between logging "Indications" (value 2) and "Notifications".
	 */
	protected abstract int getResponseType();

	protected abstract BluetoothGattCharacteristic getEnterDfuModeTxCharacteristic();

	protected abstract BluetoothGattCharacteristic getEnterDfuModeRxCharacteristic();

	/**
	 * Consulted only when finalizing a DeviceFirmwareUpgrade action.
	 */
	protected abstract boolean shouldScanForBootloader();

	@Override
	public void performAction(@NonNull final Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
		mProgressInfo.setProgress(-2);
		// valueOf throws for a missing or unknown action name, and this happens before the try
		// block below, so its handlers do not see it.
		final DfuBaseService.RhombusAction rhombusAction = DfuBaseService.RhombusAction.valueOf(
				intent.getStringExtra("com.elvalio.android.dfu.extra.EXTRA_RHOMBUS_ACTION")
		);
		mService.waitFor(1000);
		final BluetoothGatt gatt = mGatt;

		mService.sendLogBroadcast(15, "Application with buttonless update found");

		mService.sendLogBroadcast(1, "Jumping to the DFU Bootloader...");
		// With before and after, this times the exchange while leaving out the one-second wait
		// between them.
		final long now = System.nanoTime();
		BluetoothGattCharacteristic characteristic = getEnterDfuModeTxCharacteristic();
		final BluetoothGattCharacteristic buttonlessCharacteristic = getEnterDfuModeRxCharacteristic();
		final int responseType = getResponseType();
		// The MTU is requested only when the extra is present and the API level is at least
		// Lollipop.
		if (intent.hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_MTU") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int mtu = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_MTU", 517);
			logi("Requesting MTU = " + mtu);
			requestMtu(mtu);
		}

		// Must come before the request is queued, because the request travels through the secure
		// channel manager.
		doRhombusHandshake(buttonlessCharacteristic, characteristic);

		mService.sendLogBroadcast(10, (responseType == 2 ? "Indications" : "Notifications") + " enabled");
		logi("RHOMBUS SECURE HANDSHAKE COMPLETED. Want action " + rhombusAction);
		final long before = System.nanoTime();
		mService.waitFor(1000);
		final long after = System.nanoTime();

		try {
			// Build the request message for the selected action
			ByteBuffer byteOut = ByteBuffer.allocate(1024);
			long expectedResponseCode;
			if (rhombusAction == DfuBaseService.RhombusAction.DeviceFirmwareUpgrade) {
				mProgressInfo.setProgress(-3);
				logi("Rhombus - Sending Enter Bootloader");
				// Every request is a type then a length, both variable-length unsigned ints;
				// requests without payload send length 0.
				VariableLengthQuantity.writeUnsignedInt(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ENTER_DFU_REQ.getCode(), byteOut);
				VariableLengthQuantity.writeUnsignedInt(0L, byteOut);
				expectedResponseCode = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ENTER_DFU_RSP.getCode();
			}
			else if (rhombusAction == DfuBaseService.RhombusAction.LedBlink) {
				logi("Rhombus - Sending LED blink command");
				VariableLengthQuantity.writeUnsignedInt(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_BLINK_LED_REQ.getCode(), byteOut);
				VariableLengthQuantity.writeUnsignedInt(0L, byteOut);
				expectedResponseCode = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_BLINK_LED_RSP.getCode();
			}
			else if (rhombusAction == DfuBaseService.RhombusAction.Registration)
			{
				// For Registration, StaticIp and WifiSettings, the intent bytes are copied
				// verbatim after their length.
				byte[] registerBytes = intent.getByteArrayExtra("com.elvalio.android.dfu.extra.EXTRA_RHOMBUS_REQUEST_BYTES");
				logi("Rhombus - Sending Register command: " + Arrays.toString(registerBytes));
				VariableLengthQuantity.writeUnsignedInt(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_REGISTER_REQ.getCode(), byteOut);
				VariableLengthQuantity.writeUnsignedInt(registerBytes.length, byteOut);
				byteOut.put(registerBytes);
				expectedResponseCode = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_REGISTER_RSP.getCode();
			}
			else if (rhombusAction == DfuBaseService.RhombusAction.GetDiagnostics)
			{
				logi("Rhombus - Sending request for diagnostics");
				VariableLengthQuantity.writeUnsignedInt(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_GET_DIAGNOSTICS_REQ.getCode(), byteOut);
				VariableLengthQuantity.writeUnsignedInt(0L, byteOut);
				expectedResponseCode = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_GET_DIAGNOSTICS_RSP.getCode();
			}
			else if (rhombusAction == DfuBaseService.RhombusAction.SetUseDhcp)
			{
				logi("Rhombus - Sending request to use DHCP");
				VariableLengthQuantity.writeUnsignedInt(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ENABLE_DHCP_REQ.getCode(), byteOut);
				VariableLengthQuantity.writeUnsignedInt(0L, byteOut);
				expectedResponseCode = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ENABLE_DHCP_RSP.getCode();
			}
			else if (rhombusAction == DfuBaseService.RhombusAction.SetStaticIp)
			{
				byte[] ipArgs = intent.getByteArrayExtra("com.elvalio.android.dfu.extra.EXTRA_RHOMBUS_REQUEST_BYTES");
				logi("Rhombus - Sending request to use static IP: " + Arrays.toString(ipArgs));
				VariableLengthQuantity.writeUnsignedInt(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_STATIC_IP_CHANGE_REQ.getCode(), byteOut);
				VariableLengthQuantity.writeUnsignedInt(ipArgs.length, byteOut);
				byteOut.put(ipArgs);
				expectedResponseCode = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_STATIC_IP_CHANGE_RSP.getCode();
			}
			else if (rhombusAction == DfuBaseService.RhombusAction.WifiSettings)
			{
				byte[] wifiArgs = intent.getByteArrayExtra("com.elvalio.android.dfu.extra.EXTRA_RHOMBUS_REQUEST_BYTES");
				logi("Rhombus - Sending request to set WiFi: " + Arrays.toString(wifiArgs));
				VariableLengthQuantity.writeUnsignedInt(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_WIFI_CHANGE_REQ.getCode(), byteOut);
				VariableLengthQuantity.writeUnsignedInt(wifiArgs.length, byteOut);
				byteOut.put(wifiArgs);
				expectedResponseCode = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_WIFI_CHANGE_RSP.getCode();
			}
			else {
				// For any other action nothing is encoded, an empty array is queued and the reply
				// type is compared against -1.
				expectedResponseCode = -1L;
			}
			// Switches the buffer to reading so remaining() equals the number of bytes written.
			byteOut.flip();
			byte[] moreBytesToSend = new byte[byteOut.remaining()];
			byteOut.get(moreBytesToSend);
			try {
				// Any failure while queueing is rethrown as a DfuException, which the handlers
				// below do not catch.
				mSecureChannelManager.addAppDataToIotDevice(moreBytesToSend);
			} catch (Throwable e) {
				throw new DfuException(e.getMessage(), 2);
			}

			// Must follow the queueing above so the request is among the writes sent on this
			// characteristic.
			processOutboundNonAckedWrites(characteristic);
			mService.sendLogBroadcast(10, rhombusAction + " sent");

			byte[] buffer;

			try {
				logw("Rhombus - ButtonlessDfuImpl - Calling Read Notification Response");
				buffer = readNotificationResponse();
			} catch (final DeviceDisconnectedException e) {
				// Fall back to the data received before the disconnection
				buffer = mReceivedData;
			}

			if (buffer != null) {
				ByteBuffer byteIn = ByteBuffer.wrap(buffer);
				long type = VariableLengthQuantity.readUnsignedInt(byteIn);
				long len = VariableLengthQuantity.readUnsignedInt(byteIn);
				final long after2 = System.nanoTime();
				// Elapsed time is (before - now) + (after2 - after); e.g. a 300 ms handshake and a
				// reply 50 ms after the wait report 350 ms.
				logi("Response received (Type = " + type + ", Len = " + len + ") in " + TimeUnit.NANOSECONDS.toMillis(before - now + (after2 - after)) + " ms");
				logw("Response Type: "+type+" - expected: "+expectedResponseCode);
				if (type != expectedResponseCode) {
					BLEVariableLengthMessageErrorInfoType errorInfo = null;
					// Keeps the low 32 bits of the type, e.g. 0x100000005 becomes 5.
					int errorCode = (int)(type & 0x00000000FFFFFFFFL);
					BLEVariableLengthMessageType messageType = BLEVariableLengthMessageType.fromCode(errorCode);
					// Error detail is decoded only for lengths 1, 2 or 4 and only when that many
					// bytes remain; otherwise errorInfo stays null and the message falls back to
					// the hex type and length.
					if (byteIn.remaining() >= len) {
						if (len == 1) {
							errorInfo = BLEVariableLengthMessageErrorInfoType.fromCode(byteIn.get());
						} else if (len == 2) {
							// The mask reads the short as unsigned, e.g. -1 becomes 65535.
							errorInfo = BLEVariableLengthMessageErrorInfoType.fromCode(0xFFFF & byteIn.getShort());
						} else if (len == 4) {
							errorInfo = BLEVariableLengthMessageErrorInfoType.fromCode((int) (0xFFFFFFFF & byteIn.getInt()));
						}
					}

					String issue = "Device returned unexpected response ";
					// Names are used only for an ERROR type whose detail was decoded.
					if (messageType == BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ERROR && errorInfo != null) {
						issue += messageType.name() + " = " + errorInfo.name();
					}
					else {
						issue += "type " + String.format("0x%X",errorCode) + " with len " + len;
					}
					logw("Rhombus - " + issue);
					throw new RemoteDfuException(issue, errorCode);
				}
				// After the device accepts a firmware upgrade, this blocks until it disconnects.
				if (rhombusAction == DfuBaseService.RhombusAction.DeviceFirmwareUpgrade) {
					mService.waitUntilDisconnected();
				}
				else if (rhombusAction == DfuBaseService.RhombusAction.GetDiagnostics)
				{
					// The diagnostics payload is len bytes of JSON, decoded with the platform
					// default charset.
					if (byteIn.remaining() >= len) {
						byte[] jsonBytes = new byte[(int)len];
						byteIn.get(jsonBytes);
						String jsonString = new String(jsonBytes);
						try {
							JSONObject diagJson = new JSONObject(jsonString);
							logi("Got diagnostics JSON: " + diagJson);
							// The optional "b" field holds a Base64 beacon, which is parsed only
							// so it can be logged; bad Base64 throws IllegalArgumentException,
							// which the outer handler treats as an invalid response.
							String b64Beacon = diagJson.optString("b", null);
							if (b64Beacon != null) {
								CameraBeaconData lastBeacon = CameraBeaconData.parse(ByteBuffer.wrap(Base64.decode(b64Beacon, 0)));
								logi("Parsed CameraBeacon: " + ToStringBuilder.reflectionToString(lastBeacon));
							}
						}
						catch (JSONException e)
						{
							// Bad JSON is only logged, and the action still finalizes normally.
							logw("Invalid JSON: " + jsonString);
						}
					}
					else
					{
						logw("diagnostics JSON supposed to be " + len + " bytes but only have " + byteIn.remaining() + " in buffer");
					}
				}
			} else {
				logi("Device disconnected before receiving notification");
			}

			// Reached both after a matching reply and when no reply was received.
			mService.sendLogBroadcast(5, "Disconnected by the remote device");

			// Scanning for a bootloader is requested only for a firmware upgrade whose subclass
			// asks for it.
			finalize(intent, false, rhombusAction == DfuBaseService.RhombusAction.DeviceFirmwareUpgrade && shouldScanForBootloader());
		} catch (final IllegalArgumentException | BufferUnderflowException e) {
			e.printStackTrace();
			loge("error invalid response: " + e.getMessage());
			mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_ERROR, e.getMessage());
			mService.terminateConnection(gatt, DfuBaseService.ERROR_INVALID_RESPONSE);
		} catch (final RemoteDfuException e) {
			// The remote code gets 0x800 set before it is parsed and the remote mask added when
			// terminating, e.g. 5 becomes 0x805 before the mask.
			final int errorNumber = e.getErrorNumber() | 0x800;
			loge(e.getMessage());
			mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_ERROR, String.format(Locale.US, "Remote DFU error: %s", SecureDfuError.parseButtonlessError(errorNumber)));
			mService.terminateConnection(gatt, errorNumber | DfuBaseService.ERROR_REMOTE_MASK);
		}
	}
}

/*
 * Maps the numeric type codes of variable-length BLE messages, with request and response codes
 * mostly in pairs, to enum constants and back. A code-keyed table is built once when the class
 * loads, and fromCode looks codes up in it.
 */
package com.lornera.android.secure;

import java.util.HashMap;
import java.util.Map;

public enum BLEVariableLengthMessageType {
    BLE_VAR_MSG_TYPE_ENTER_DFU_REQ(0),
    BLE_VAR_MSG_TYPE_ENTER_DFU_RSP(1),
    BLE_VAR_MSG_TYPE_BLINK_LED_REQ(2),
    BLE_VAR_MSG_TYPE_BLINK_LED_RSP(3),
    BLE_VAR_MSG_TYPE_REGISTER_REQ(4),
    BLE_VAR_MSG_TYPE_REGISTER_RSP(5),
    BLE_VAR_MSG_TYPE_UNREGISTER_REQ(6),
    BLE_VAR_MSG_TYPE_UNREGISTER_RSP(7),
    BLE_VAR_MSG_TYPE_GET_DIAGNOSTICS_REQ(8),
    BLE_VAR_MSG_TYPE_GET_DIAGNOSTICS_RSP(9),
    BLE_VAR_MSG_TYPE_GET_LOGS_REQ(10),
    BLE_VAR_MSG_TYPE_GET_LOGS_RSP(11),
    BLE_VAR_MSG_TYPE_WIFI_CHANGE_REQ(12),
    BLE_VAR_MSG_TYPE_WIFI_CHANGE_RSP(13),
    BLE_VAR_MSG_TYPE_STATIC_IP_CHANGE_REQ(14),
    BLE_VAR_MSG_TYPE_STATIC_IP_CHANGE_RSP(15),
    BLE_VAR_MSG_TYPE_ERROR(16),
    BLE_VAR_MSG_TYPE_ENABLE_DHCP_REQ(17),
    BLE_VAR_MSG_TYPE_ENABLE_DHCP_RSP(18);

    private int _code;
    private static Map<Integer, BLEVariableLengthMessageType> _map = new HashMap<Integer, BLEVariableLengthMessageType>();

    BLEVariableLengthMessageType(int code) {
        this._code = code;
    }

    public int getCode() {
        return this._code;
    }

    static {
        // Static initialisers run in textual order after the constants are created, so _map,
        // declared above, already exists here; moving this block above _map would leave it null.
        for (BLEVariableLengthMessageType value : BLEVariableLengthMessageType.values()) {
            _map.put(value.getCode(), value);
        }
    }

    public static BLEVariableLengthMessageType fromCode(int code){
        // An unknown code such as 19 returns null; get alone would also return null, so the
        // containsKey test only makes that case explicit.
        if (!_map.containsKey(code)) return null;
        return _map.get(code);
    }
}

/*
 * Maps the numeric error codes of a variable-length BLE message to enum constants and back,
 * through a code-keyed lookup table filled once when the enum class loads.
 */
package com.lornera.android.secure;

import java.util.HashMap;
import java.util.Map;

public enum BLEVariableLengthMessageErrorInfoType {
    BLE_VAR_MSG_ERROR_TYPE_NOT_SUPPORTED(0),
    BLE_VAR_MSG_ERROR_UNEXPECTED_MSG_LEN(1),
    BLE_VAR_MSG_ERROR_INVALID_OPERATION(2),
    BLE_VAR_MSG_ERROR_HARDWARE_FAILURE(3),
    BLE_VAR_MSG_ERROR_BAD_INPUT(4),
    BLE_VAR_MSG_ERROR_INTERNAL_ERROR(5);

    private int _code;
    private static Map<Integer, BLEVariableLengthMessageErrorInfoType> _map = new HashMap<Integer, BLEVariableLengthMessageErrorInfoType>();

    BLEVariableLengthMessageErrorInfoType(int code) {
        this._code = code;
    }

    public int getCode() {
        return this._code;
    }

    static {
        for (BLEVariableLengthMessageErrorInfoType value : BLEVariableLengthMessageErrorInfoType.values()) {
            _map.put(value.getCode(), value);
        }
    }

    /**
     * Returns null for any code without a constant, e.g. 6 or -1, because HashMap.get returns null
     * for absent keys.
     */
    public static BLEVariableLengthMessageErrorInfoType fromCode(int code){
        return _map.get(code);
    }
}

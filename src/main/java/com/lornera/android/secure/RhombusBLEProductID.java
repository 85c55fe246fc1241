/*
 * Maps the numeric BLE product codes 0x00 to 0x03 to enum constants that carry a display name. A
 * static map, filled from values() when the class loads, supports lookup by code.
 */
package com.lornera.android.secure;

import java.util.HashMap;
import java.util.Map;

public enum RhombusBLEProductID {
    BLE_PRODUCT_ID_ASSET_TAG(0x00, "Asset Tag"),
    BLE_PRODUCT_ID_CAMERA(0x01, "R2 Camera"),
    BLE_PRODUCT_ID_DOOR_D1(0x02, "D1 Sensor"),
    BLE_PRODUCT_ID_ENV_E1(0x03, "E1 Sensor");

    private String _productName;
    private int _code;

    private static Map<Integer, RhombusBLEProductID> _map = new HashMap<Integer, RhombusBLEProductID>();

    static {
        for (RhombusBLEProductID type : RhombusBLEProductID.values()) {
            _map.put(type.getCode(), type);
        }
    }

    private RhombusBLEProductID(int code, String product) {
        _code = code;
        _productName = product;
    }

    public String getProductName() {
        return _productName;
    }

    public int getCode() {
        return _code;
    }

    public static RhombusBLEProductID fromCode(int code) {
        // Returns null for any code that has no constant, for example fromCode(4).
        return _map.get(code);
    }
}

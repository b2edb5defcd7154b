package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Expands 16-bit Bluetooth SIG codes (such as "2A35") into full UUIDs on the Bluetooth base UUID.
 */
class CompatBluetoothUuid {

    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805F9B34FB";

    static ParcelUuid getParcelUUIDfrom16BitCode(String code) {
        return ParcelUuid.fromString("0000" + code + BASE_UUID_SUFFIX);
    }

    static UUID getUUIDfrom16BitCode(String code) {
        return getParcelUUIDfrom16BitCode(code).getUuid();
    }

    /**
     * A 4-character string is taken as a 16-bit code; any other string must be a full UUID.
     */
    static UUID getUUIDfromString(String uuid) {
        return uuid.length() == 4 ? getUUIDfrom16BitCode(uuid) : UUID.fromString(uuid);
    }
}

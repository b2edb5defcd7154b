/*
 * Static helpers for devices that count time in seconds from local midnight on 1 January 2010.
 * They convert a device timestamp to a Date, encode the current time as a five-byte little-endian
 * command, and fetch a stored password from a peripheral's per-address session data.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble2.RxBleDevice;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

class BaseWelchAllynController {

    /**
     * Treats the value as whole seconds after midnight on 1 January 2010 in the default time zone,
     * and longValue drops any fraction. Example: 86400 gives midnight on 2 January 2010. Zero
     * throws.
     */
    static Date getDateFrom2010Offset(BigDecimal epochIn) {
        long MS_MULT = 1000L;
        if(epochIn.signum() == 0) {
            throw new IllegalStateException("tried to convert uninitialized measurement date");
        }
        Date date2010 = new GregorianCalendar(2010, Calendar.JANUARY, 1).getTime();
        long ms2010 = date2010.getTime();

        long totalOffsetMS = ms2010 + epochIn.longValue() * MS_MULT;
        return new Date(totalOffsetMS);
    }

    static byte[] getPasswordFromSessionData(BluetoothPeripheral thePeripheral, RxBleDevice device) {
        return getPasswordFromSessionData(thePeripheral, device.getBluetoothDevice());
    }

    static byte[] getPasswordFromSessionData(BluetoothPeripheral thePeripheral, BluetoothDevice device) {
        byte[] toReturn = null;

        // Session data is keyed by device address; a missing map or a missing "password" entry
        // returns null.
        ConcurrentHashMap<String, Object> data = thePeripheral.getSessionData(device.getAddress());
        if (data != null) {
            Object storedPass = data.get("password");
            if (storedPass != null)
                toReturn = (byte[]) storedPass;
        }

        return toReturn;
    }

    static byte[] getTimeOffset() {
        byte timeOffsetBaseID = (byte) 0x02;
        byte[] toReturn = new byte[5];

        //First grab 2010's time
        Date date2010 = new GregorianCalendar(2010, Calendar.JANUARY, 1).getTime();

        //Next grab today's time
        Date today = new Date();

        long millisFrom2010 = today.getTime() - date2010.getTime();
        long secsFrom2010 = millisFrom2010 / 1000;

        // The cast keeps only the low 32 bits of the seconds count.
        int lsw = (int) secsFrom2010;
        byte[] secondsBytes = ByteBuffer.allocate(4).putInt(lsw).array();

        // Layout is the identifier byte 0x02 followed by the four seconds bytes reversed. For
        // example, 0x01020304 seconds gives 02 04 03 02 01.
        toReturn[0] = timeOffsetBaseID;
        for (int i = 0; i < 4; i++) {
            //Reverse offset order because the peripheral expects data least significant data first (backwards)
            int opIDX = 4 - i - 1;
            toReturn[i + 1] = secondsBytes[opIDX];
        }

        return toReturn;
    }
}

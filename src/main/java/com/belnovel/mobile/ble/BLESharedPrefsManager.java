package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

import java.util.HashSet;
import java.util.Set;

public class BLESharedPrefsManager {
    private static final Object lock = new Object();

    /**
     * Returns the set of peripherals stored in shared preferences as flagged for passive sync.
     * @return set of peripherals that should be passively synced
     */
    public static Set<BluetoothPeripheral> getPassivePeripherals() {
        synchronized(lock) {
            SharedPreferences prefs = BelnovelMobile.getApplicationContext().getSharedPreferences
                    ("belnovel.ble.pref", Context.MODE_PRIVATE);
            Set<String> peripherals = prefs.getStringSet("passivePeripherals", new HashSet<String>());
            Set<BluetoothPeripheral> validPeriperhals = new HashSet<>();
            for(String peripheralID : peripherals) {
                try {
                    BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(Integer.parseInt(peripheralID));
                    if(peripheral != null) {
                        validPeriperhals.add(peripheral);
                    }
                } catch(NumberFormatException e) {
                    //ignore if peripheral could not be retrieved
                }
            }

            return validPeriperhals;
        }
    }

    /**
     * Saves the set of peripherals eligible for passive sync to shared preferences
     * @param peripherals set of peripherals to store
     */
    public static void setPassivePeripherals(Set<BluetoothPeripheral> peripherals) {
        synchronized(lock) {
            Set<String> peripheralIDs = new HashSet<>();
            if(peripherals != null) {
                for(BluetoothPeripheral peripheral : peripherals) {
                    peripheralIDs.add(peripheral.getPeripheralID() + "");
                }
            }

            SharedPreferences prefs = BelnovelMobile.getApplicationContext().getSharedPreferences
                    ("belnovel.ble.pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("passivePeripherals", peripheralIDs);
            editor.commit();
        }
    }
}

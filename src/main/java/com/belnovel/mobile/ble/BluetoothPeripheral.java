package com.belnovel.mobile.ble;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The supported peripherals. Each entry is found by its advertised name and broadcasting service,
 * and read through the characteristic given here (a 16-bit code or a full UUID). Timeouts are in
 * seconds. Which controllers pair and read each entry is decided by BluetoothControllerFactory.
 */
public enum BluetoothPeripheral {

    BLOOD_PRESSURE(1, "Blood Pressure", ".+", "1810", "2A35", 60, 30, null),
    OMRON_9200T_BLOOD_PRESSURE(2, "Omron 9200T", "(?i)BLEsmart_.*", "1810", "2A35", 60, 30, null),
    OMRON_290T_SCALE(3, "Omron 290T", "(?i)BLEsmart_.*", "181D", "2A9D", 30, 30, null),
    AD_SCALE(4, "A&D Scale", "A&D_UC-.*", "181D", "2A9D", 30, 30, null),
    AD_BLOOD_PRESSURE(5, "A&D Blood Pressure", "A&D_UA-.*", "1810", "2A35", 60, 30, null),
    WELCH_ALLYN_BLOOD_PRESSURE(6, "Welch Allyn Blood Pressure", "(?i)(Welch ?Allyn|WA).*",
            "00007809-0000-1000-8000-00805F9B34FB", "00008A91-0000-1000-8000-00805F9B34FB", 60, 30, null),
    WELCH_ALLYN_SCALE(7, "Welch Allyn Scale", "(?i)(Welch ?Allyn|WA).*",
            "000078B2-0000-1000-8000-00805F9B34FB", "00008A21-0000-1000-8000-00805F9B34FB", 30, 30, null),
    GLUCOSE(8, "Glucose", ".+", "1808", "2A18", 30, 30, null),
    TRUEMETRIX_GLUCOSE(9, "TrueMetrix", "(?i)TRUE ?METRIX.*", "1808", "2A18", 30, 30, null),
    CHOICEMMED_PULSE_OXIMETER(10, "ChoiceMMed Pulse Oximeter", "(?i)(MD300|ChoiceMMed).*",
            "CDEACB80-5235-4C07-8846-93A37EE6B86D", "CDEACB81-5235-4C07-8846-93A37EE6B86D", 30, 30, null),
    FORACARE_GLUCOSE(11, "ForaCare Glucose", "(?i)(FORA|TAIDOC|TD-?4).*",
            "00001523-1212-EFDE-1523-785FEABCD123", "00001524-1212-EFDE-1523-785FEABCD123", 30, 30, "111111"),
    FORACARE_BLOOD_PRESSURE(12, "ForaCare Blood Pressure", "(?i)(FORA|TAIDOC|TD-?3).*", "1810", "2A35", 60, 30, "111111"),
    // Advertising scales: the weight is taken from the advertisement, see RxScaleAdvertisedConfigFactory.
    CHIPSEA_SCALE(16, "Chipsea Scale", "(?i)Chipsea.*", "FFF0", null, 30, 30, null),
    OKOK_SCALE(17, "OKOK Scale", "(?i)(OKOK|ADV).*", "FFF0", null, 30, 30, null);

    private final int peripheralID;
    private final String peripheralName;
    private final Pattern namePattern;
    private final String broadcastingServiceUUID;
    private final String characteristicUUID;
    private final Integer readingTimeoutInterval;
    private final Integer connectionTimeoutInterval;
    private final String pinString;

    /**
     * Per MAC address, what a pairing learnt and a later reading needs (the Welch Allyn password).
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> sessionData = new ConcurrentHashMap<>();

    BluetoothPeripheral(int peripheralID, String name, String namePattern, String broadcastingServiceUUID,
                        String characteristicUUID, int readingTimeoutInterval, int connectionTimeoutInterval, String pinString) {
        this.peripheralID = peripheralID;
        this.peripheralName = name;
        this.namePattern = Pattern.compile(namePattern);
        this.broadcastingServiceUUID = broadcastingServiceUUID;
        this.characteristicUUID = characteristicUUID;
        this.readingTimeoutInterval = readingTimeoutInterval;
        this.connectionTimeoutInterval = connectionTimeoutInterval;
        this.pinString = pinString;
    }

    /**
     * @return the peripheral with that id, or null when there is none
     */
    public static BluetoothPeripheral getPeripheralForID(int peripheralID) {
        for (BluetoothPeripheral peripheral : values()) {
            if (peripheral.peripheralID == peripheralID) {
                return peripheral;
            }
        }
        return null;
    }

    public int getPeripheralID() {
        return peripheralID;
    }

    public String getName() {
        return peripheralName;
    }

    String getCharacteristicUUID() {
        return characteristicUUID;
    }

    UUID getCharacteristic() {
        return characteristicUUID == null ? null : CompatBluetoothUuid.getUUIDfromString(characteristicUUID);
    }

    String getBroadcastingServiceUUID() {
        return broadcastingServiceUUID;
    }

    UUID getBroadcastingService() {
        return broadcastingServiceUUID == null ? null : CompatBluetoothUuid.getUUIDfromString(broadcastingServiceUUID);
    }

    /**
     * A null name never matches.
     */
    boolean matchesRegexPattern(String deviceName) {
        return deviceName != null && namePattern.matcher(deviceName).matches();
    }

    Integer getReadingTimeoutInterval() {
        return readingTimeoutInterval;
    }

    Integer getConnectionTimeoutInterval() {
        return connectionTimeoutInterval;
    }

    /**
     * The PIN sent when the peripheral asks for one while bonding; empty when it needs none.
     */
    String getPinString() {
        return pinString != null ? pinString : "";
    }

    ConcurrentHashMap<String, Object> getSessionData(String macAddress) {
        return sessionData.get(macAddress);
    }

    void setSessionData(String macAddress, ConcurrentHashMap<String, Object> data) {
        sessionData.put(macAddress, data);
    }
}

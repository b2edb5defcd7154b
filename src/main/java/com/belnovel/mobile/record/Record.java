package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.ble.BluetoothPeripheral;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A health record sent to the API. Subclasses give their RecordType; a plain Record has none
 * (None) and is not sent. Fields go to the API (and to storage) through GsonUtil.
 */
public class Record {

    public enum RecordType {
        None,
        THIRD_PARTY,
        Biometrics,
        Diabetes,
        Weight,
        Routine,
        Nutrition,
        Fitness,
        Sleep,
        Intraday
    }

    /**
     * Oldest first; records without a timestamp come first.
     */
    public static class TimestampComparator implements Comparator<Record> {
        @Override
        public int compare(Record a, Record b) {
            if (a.timestamp == null || b.timestamp == null) {
                return Boolean.compare(a.timestamp != null, b.timestamp != null);
            }
            return a.timestamp.compareTo(b.timestamp);
        }
    }

    @Expose
    @SerializedName("activity_id")
    private String activityID;

    @Expose
    @SerializedName("timestamp")
    private Date timestamp = new Date();

    @Expose
    @SerializedName("source_peripheral")
    private String sourcePeripheral;

    @Expose
    @SerializedName("original_source")
    private String originalSource;

    @Expose
    @SerializedName("extras")
    private Map<String, String> extras = new HashMap<>();

    public Record() {
    }

    /**
     * A record read from the peripheral: its name is the record's source.
     */
    protected Record(BluetoothPeripheral peripheral) {
        this.sourcePeripheral = peripheral.getName();
    }

    public RecordType getRecordType() {
        return RecordType.None;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSourcePeripheral(String sourcePeripheral) {
        this.sourcePeripheral = sourcePeripheral;
    }

    public void setOriginalSource(String originalSource) {
        this.originalSource = originalSource;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    /**
     * Sets the activity id to the SHA-256 of the value, as lowercase hex.
     */
    public void setHashedActivityId(String value) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        this.activityID = hex.toString();
    }
}

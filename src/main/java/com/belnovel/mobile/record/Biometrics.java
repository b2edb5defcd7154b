/*
 * Holds up to five vital-sign values as BigDecimals, each null until set. Gson writes the exposed
 * fields under the serialized names shown. The Biometrics type is what sets this record apart from
 * a plain Record, which is not sent.
 */
package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.ble.BluetoothPeripheral;

import java.math.BigDecimal;

/**
 * Blood pressure (mmHg), resting heart rate (beats per minute) and SpO2 (%).
 */
public class Biometrics extends Record {

    @Expose
    @SerializedName("systolic")
    private BigDecimal systolic;

    @Expose
    @SerializedName("diastolic")
    private BigDecimal diastolic;

    @Expose
    @SerializedName("mean_arterial_pressure")
    private BigDecimal meanArterialPressure;

    /**
     * Only heart rate and SpO2 have getters; the three pressure values can be set but not read
     * back here.
     */
    @Expose
    @SerializedName("resting_heartrate")
    private BigDecimal restingHeartrate;

    @Expose
    @SerializedName("spo2")
    private BigDecimal spo2;

    /**
     * The record's source becomes the peripheral's name, and its timestamp is the moment of
     * construction.
     */
    public Biometrics(BluetoothPeripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Biometrics;
    }

    public void setSystolic(BigDecimal systolic) {
        this.systolic = systolic;
    }

    public void setDiastolic(BigDecimal diastolic) {
        this.diastolic = diastolic;
    }

    public void setMeanArterialPressure(BigDecimal meanArterialPressure) {
        this.meanArterialPressure = meanArterialPressure;
    }

    public BigDecimal getRestingHeartrate() {
        return restingHeartrate;
    }

    public void setRestingHeartrate(BigDecimal restingHeartrate) {
        this.restingHeartrate = restingHeartrate;
    }

    public BigDecimal getSpo2() {
        return spo2;
    }

    public void setSpo2(BigDecimal spo2) {
        this.spo2 = spo2;
    }
}

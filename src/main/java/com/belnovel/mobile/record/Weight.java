package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.ble.BluetoothPeripheral;

import java.math.BigDecimal;

/**
 * Body weight in kilograms, with height and BMI as the scale reports them.
 */
public class Weight extends Record {

    @Expose
    @SerializedName("weight")
    private BigDecimal weight;

    @Expose
    @SerializedName("height")
    private BigDecimal height;

    @Expose
    @SerializedName("bmi")
    private BigDecimal bmi;

    public Weight(BluetoothPeripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Weight;
    }

    /**
     * @param weight in kilograms
     */
    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /**
     * Stores the value converted to kilograms.
     */
    public void setWeightWithUnit(BigDecimal value, Unit.Weight unit) {
        this.weight = unit.convert(value, Unit.Weight.Kilograms);
    }

    public void setHeight(BigDecimal height) {
        this.height = height;
    }

    public void setBmi(BigDecimal bmi) {
        this.bmi = bmi;
    }
}

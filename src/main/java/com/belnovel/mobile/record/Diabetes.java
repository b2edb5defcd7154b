/*
 * A glucose record whose value is always stored in mg/dL, however the peripheral reports it.
 * setBloodGlucoseWithUnit converts kg/L or mol/L by multiplying by a fixed factor, while
 * setBloodGlucose takes mg/dL as it is. Event, meal relationship and range start at NONE, NONE and
 * IN_RANGE until they are set.
 */
package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.ble.BluetoothPeripheral;

import java.math.BigDecimal;

/**
 * A blood glucose reading, in mg/dL, with its context.
 */
public class Diabetes extends Record {

    public enum Event {
        NONE,
        EXERCISE,
        MEDICATION
    }

    public enum MealRelationship {
        NONE,
        BEFORE,
        AFTER,
        FASTING,
        RANDOM
    }

    public enum OutOfRange {
        IN_RANGE,
        HIGH,
        LOW
    }

    // mg/dL per kg/L, and per mol/L (glucose: 180.16 g/mol)
    private static final BigDecimal MG_DL_PER_KG_L = new BigDecimal("100000");
    /**
     * 1 mol/L is 180.16 g/L, which is 180160 mg per 10 dL, or 18016 mg/dL. Likewise 1 kg/L is
     * 1000000 mg per 10 dL, or 100000 mg/dL.
     */
    private static final BigDecimal MG_DL_PER_MOL_L = new BigDecimal("18016");

    @Expose
    @SerializedName("blood_glucose")
    private BigDecimal bloodGlucose;

    @Expose
    @SerializedName("event")
    private Event event = Event.NONE;

    @Expose
    @SerializedName("meal_relationship")
    private MealRelationship mealRelationship = MealRelationship.NONE;

    @Expose
    @SerializedName("out_of_range")
    private OutOfRange outOfRange = OutOfRange.IN_RANGE;

    public Diabetes(BluetoothPeripheral peripheral) {
        super(peripheral);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.Diabetes;
    }

    /**
     * @param bloodGlucose in mg/dL
     */
    public void setBloodGlucose(BigDecimal bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    /**
     * Stores the value in mg/dL, e.g. 0.00095 kg/L or 0.0053 mol/L as about 95 mg/dL.
     */
    public void setBloodGlucoseWithUnit(BigDecimal value, Unit.Glucose unit) {
        // A null value clears the reading, whatever the unit.
        if (value == null) {
            this.bloodGlucose = null;
        } else if (unit == Unit.Glucose.MOLL) {
            // For example, 0.0053 × 18016 = 95.4848; the product keeps the input's four decimal
            // places.
            this.bloodGlucose = value.multiply(MG_DL_PER_MOL_L);
        } else {
            // Any unit other than MOLL, including null, is treated as kg/L: 0.00095 × 100000 =
            // 95.00000.
            this.bloodGlucose = value.multiply(MG_DL_PER_KG_L);
        }
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setMealRelationship(MealRelationship mealRelationship) {
        this.mealRelationship = mealRelationship;
    }

    public void setOutOfRange(OutOfRange outOfRange) {
        this.outOfRange = outOfRange;
    }
}

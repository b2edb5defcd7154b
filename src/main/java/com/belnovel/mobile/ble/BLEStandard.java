/*
 * Decodes byte arrays from Bluetooth GATT characteristics into BigDecimal values and small holder
 * objects, and turns those holders into app records. The characteristics covered are glucose,
 * heart rate, weight, blood pressure and date-time fields. Each parser walks the array with a
 * running offset that starts after the flags byte at index 0. The offset moves only past fields
 * whose flag bits are set, so the order of the optional-field checks must follow the byte layout.
 * Numeric reads go through Util, which decodes little-endian integers and IEEE 11073 SFLOAT/FLOAT
 * values, and timestamps go through DateTime, which reads and writes a 7-byte date-time. Most
 * parsers catch bounds and null errors, log them and keep whatever fields were filled before the
 * failure.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import com.belnovel.common.Log;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parsing helpers for standard BLE GATT Services and Characteristics, according to
 * their Bluetooth SIG specification.
 */
class BLEStandard {

    /**
     * Shared logger used by the nested parsers and Util to report the exceptions they catch
     * instead of rethrowing them.
     */
    protected static final Log Log = new Log(true);

    /**
     * The Glucose Service and its Characteristics
     */
    static final class Glucose {

        /**
         * A Glucose Measurement paired with its optional Measurement Context
         */
        static class GlucoseReading {

            /**
             * The decoded Glucose Measurement; its context-present flag decides whether the paired
             * context is used at all.
             */
            Measurement measurement;
            MeasurementContext context;
            /**
             * Copied from the measurement at construction so a reading can be keyed by sequence
             * number directly; the context is not checked to carry the same number.
             */
            final int sequenceNumber;

            /**
             * measurement must be non-null because its sequence number is read here; context may
             * be null when no matching context was received.
             */
            GlucoseReading(final Measurement measurement, final MeasurementContext context) {
                this.measurement    = measurement;
                this.sequenceNumber = measurement.sequenceNumber;
                this.context        = context;
            }

            /**
             * Builds a Diabetes record from the measurement's glucose value, unit and timestamp,
             * then adds context details. NONE values are left unset, so the record keeps its own
             * defaults for event and meal relationship.
             */
            Diabetes toRecord(final BluetoothPeripheral p) {
                final Diabetes r = new Diabetes(p);
                r.setBloodGlucoseWithUnit(measurement.glucose, measurement.unit);
                r.setTimestamp(measurement.date);
                // skipContext is true when bit 4 of the measurement flags was clear, so a context
                // is ignored even if one was paired with this reading.
                if (!measurement.skipContext && context != null) {
                    if (context.event != Diabetes.Event.NONE) {
                        r.setEvent(context.event);
                    }

                    if (context.mealRelationship != Diabetes.MealRelationship.NONE) {
                        r.setMealRelationship(context.mealRelationship);
                    }
                }

                // Out of range comes from the measurement's sensor status, not from the context.
                if (measurement.outOfRange != null && measurement.outOfRange != Diabetes.OutOfRange.IN_RANGE) {
                    r.setOutOfRange(measurement.outOfRange);
                }

                return r;
            }
        }

        static class RecordAccessControlPoint {

            /**
             * Builds the five-byte request. The sequence number is appended little-endian, low
             * byte first, so 300 (0x012C) becomes 0x2C then 0x01. Only bits 0-15 are sent, because
             * the byte cast keeps just the low 8 bits of the shifted value.
             */
            static byte[] getRecordsGreaterThanOrEqualCommand(final int sequenceNumber) {
                // Report stored records with a sequence number greater than or equal to the given one
                return new byte[] {
                        1,
                        3,
                        1,
                        (byte) (sequenceNumber & 0xFF),
                        (byte) (sequenceNumber >> 8)
                };
            }

            /**
             * Two-byte request with no operand, asking only for the most recent stored record.
             */
            static byte[] getLatestRecordCommand() {
                // Report stored records, last record only
                return new byte[] {
                        1,
                        6
                };
            }
        }

        static final class MeasurementContext {

            /**
             * Stays -1 until parse reads the sequence number, marking a context that was never
             * filled.
             */
            int sequenceNumber = -1;
            /**
             * Defaults are NONE so GlucoseReading.toRecord leaves the record untouched when the
             * context carries no meal or event data.
             */
            Diabetes.MealRelationship mealRelationship = Diabetes.MealRelationship.NONE;
            Diabetes.Event event          = Diabetes.Event.NONE;
            Diabetes.OutOfRange outOfRange     = Diabetes.OutOfRange.IN_RANGE;

            /**
             * Definition: Bluetooth Glucose Service
             */
            static void parse(byte[] data, final MeasurementContext context) {

                // The sequence number is read at bytes 1-2, then optional fields are skipped in
                // wire order up to the meal byte. A too-short array stops at the failing read and
                // keeps the fields set so far.
                try {
                    // bit 0: Carbohydrate present/not present
                    // bit 1: Meal present/not present
                    // bit 3: Exercise present/not present
                    // bit 4: Medication present/not present
                    // bit 7: Extended flags present/not present
                    final byte  flag             = data[0];
                    int startingPoint = 1;

                    context.sequenceNumber =
                            BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, startingPoint)
                                    .intValue();
                    startingPoint += 2;

                    // The extended flags byte follows the sequence number directly, so it must be
                    // skipped before the carbohydrate fields are located.
                    if ((flag & 0x80) != 0) {
                        startingPoint++;
                    }

                    if ((flag & 0x01) != 0) {
                        // Carb id
                        startingPoint++;

                        // Carb value, skipped
                        startingPoint += 2;
                    }

                    // With only the meal flag set, the meal byte is at index 3; with extended
                    // flags and carbohydrate also present, it moves to 3 + 1 + 3 = 7. Unknown meal
                    // codes fall back to NONE, and the offset is not advanced afterwards since
                    // nothing later is read from the array.
                    if ((flag & 0x02) != 0) {
                        switch (data[startingPoint]) {
                            case 0x01:
                                context.mealRelationship = Diabetes.MealRelationship.BEFORE; break;
                            case 0x02:
                                context.mealRelationship = Diabetes.MealRelationship.AFTER; break;
                            case 0x03:
                                context.mealRelationship = Diabetes.MealRelationship.FASTING; break;
                            case 0x04:
                                context.mealRelationship = Diabetes.MealRelationship.RANDOM; break;
                            case 0x00:
                            default:
                                context.mealRelationship = Diabetes.MealRelationship.NONE;
                        }
                    }

                    // Exercise and medication come from the flag bits alone and no bytes are read
                    // for them. If both bits are set, the medication check runs second and its
                    // value wins.
                    if ((flag & 0x08) != 0) {
                        context.event = Diabetes.Event.EXERCISE;
                    }

                    if ((flag & 0x10) != 0) {
                        context.event = Diabetes.Event.MEDICATION;
                    }
                } catch (final IndexOutOfBoundsException | NullPointerException e) {
                    Log.e(e);
                }
            }
        }

        static class Measurement {

            /**
             * Null unless the blood-glucose flag was set, as is glucose.
             */
            Unit.Glucose         unit;
            BigDecimal           glucose;
            int                  sequenceNumber;
            Date                 date;
            /**
             * True when the context-present flag is clear, telling GlucoseReading to ignore any
             * paired context.
             */
            boolean              skipContext;
            /**
             * Stays null when no sensor status was sent; toRecord treats null the same as
             * IN_RANGE.
             */
            Diabetes.OutOfRange outOfRange;

            /**
             * Definition: Bluetooth Glucose Service
             */
            static void parse(byte[] data, final Measurement measurement) {

                // The sequence number (bytes 1-2) and base date-time (bytes 3-9) sit at fixed
                // positions. After them, each optional field moves the offset only when its flag
                // is set.
                try {
                    // Flags bits
                    // 0) TimeOffset present (minutes)
                    // 1) Blood Glucose present
                    // 2) Measurement is mol/L
                    // 3) Sensor Status present
                    // 4) Context present
                    // 5-7) reserved
                    final byte flags = data[0];

                    int startingPoint = 1;
                    measurement.sequenceNumber =
                            BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, startingPoint)
                                    .intValue();
                    startingPoint += 2;

                    // An all-zero or unreadable base time comes back as the current time rather
                    // than null.
                    measurement.date = BLEStandard.DateTime.parse(startingPoint, data);
                    startingPoint += 7;

                    if ((flags & 0x01) != 0) {
                        // The offset is a signed count of minutes converted to milliseconds, e.g.
                        // -30 minutes gives -1,800,000 ms added to the base time.
                        final long offset = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SINT16, startingPoint)
                                .multiply(new BigDecimal(60 * 1000)).longValue();
                        final Date d = measurement.date;
                        // setTime changes the Date returned by DateTime.parse in place, and the
                        // reassignment keeps that same object.
                        d.setTime(d.getTime() + offset);
                        measurement.date = d;

                        startingPoint += 2;
                    }

                    // Bit 2 picks the unit only when a concentration is present: clear means kg/L,
                    // set means mol/L. The value is an SFLOAT followed by a one-byte
                    // type/sample-location field that is skipped, three bytes in all.
                    if ((flags & 0x02) != 0) {
                        if ((flags & 0x04) == 0) {
                            measurement.unit = Unit.Glucose.KGL;
                        } else {
                            measurement.unit = Unit.Glucose.MOLL;
                        }

                        measurement.glucose =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, startingPoint);
                        startingPoint += 2;

                        // Type-Sample Location
                        startingPoint += 1;
                    }

                    // Only the first status byte at the current offset is inspected. 0x20 is
                    // tested before 0x40, so a status with both bits set reads as HIGH.
                    if ((flags & 0x08) != 0) {
                        final int status = data[startingPoint];
                        if ((status & 0x20) != 0) {
                            measurement.outOfRange = Diabetes.OutOfRange.HIGH;
                        } else if ((status & 0x40) != 0) {
                            measurement.outOfRange = Diabetes.OutOfRange.LOW;
                        } else {
                            measurement.outOfRange = Diabetes.OutOfRange.IN_RANGE;
                        }
                    }

                    // Assigned last, so it is set only when every earlier read succeeded; after a
                    // caught failure it keeps its previous value.
                    measurement.skipContext = (flags & 0x10) == 0;

                } catch (final IndexOutOfBoundsException | NullPointerException e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Heart Rate Service
     */
    static final class HeartRateService {

        /**
         * The Heart Rate Measurement Characteristic
         */
        static class Measurement {

            /**
             * Bit 0 of the flags byte selects an 8-bit or a 16-bit little-endian rate at byte 1,
             * e.g. flags 0x01 with bytes 0x2C 0x01 gives 300. A null read or any caught exception
             * yields zero, so the result is never null.
             */
            @NonNull
            static BigDecimal parse(byte[] data) {

                try {
                    BigDecimal bpm;

                    if ((data[0] & 0x01) == 0x0) {
                        bpm = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        if (bpm != null) { return bpm; }
                    } else {
                        bpm = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                        if (bpm != null) { return bpm; }
                    }
                } catch (final Exception e) {
                    Log.e(e);
                }

                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * Weight Scale
     */
    static final class WeightService {

        /**
         * The Weight Measurement Characteristic
         */
        static class Measurement {

            /**
             * BMI and height are kept as the raw unsigned 16-bit values, with no scaling applied
             * here or in toRecord.
             */
            BigDecimal bmi;
            BigDecimal height;
            /**
             * Presence flags copied from the flags byte; they decide which optional fields are
             * read and which values are passed to the record.
             */
            boolean hasHeight = false;
            boolean hasUserId = false;
            boolean hasDate   = false;

            /**
             * Holds the raw unsigned 16-bit count until toRecord replaces it with the scaled value
             * in the chosen unit.
             */
            BigDecimal weight;
            Unit.Weight unit;

            Date date;

            /**
             * This parser has no exception handling, so a null, empty or truncated array throws to
             * the caller. The weight is always at bytes 1-2, and date-time, user id and BMI/height
             * follow in that order when their flags are set.
             */
            static Measurement parse(byte[] data) {

                final Measurement measurement = new Measurement();

                final byte flags = data[0];

                int startingPoint = 1;

                // Determine units
                if ((flags & 0x01) == 0) {
                    // Bit 0 clear selects kilograms and set selects pounds; the unit also decides
                    // which scaling toRecord applies.
                    measurement.unit = Unit.Weight.Kilograms;
                } else {
                    measurement.unit = Unit.Weight.Pounds;
                }

                if ((flags & 0x02) != 0) {
                    measurement.hasDate = true;
                }

                if ((flags & 0x04) != 0) {
                    measurement.hasUserId = true;
                }

                if ((flags & 0x08) != 0) {
                    measurement.hasHeight = true;
                }

                measurement.weight =
                        BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, startingPoint);
                startingPoint += 2;

                if (measurement.hasDate) {
                    // Date Time, 7 bytes
                    measurement.date = BLEStandard.DateTime.parse(startingPoint, data);
                    startingPoint += 7;
                }

                // The value read here is discarded; only the offset change matters.
                if (measurement.hasUserId) {
                    BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, startingPoint);
                    startingPoint += 1;
                }

                // BMI precedes height. With the date and user id flags also set, BMI is read at
                // bytes 11-12 and height at 13-14.
                if (measurement.hasHeight) {
                    measurement.bmi =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, startingPoint);
                    startingPoint += 2;

                    measurement.height =
                            BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, startingPoint);
                }

                return measurement;
            }

            /**
             * Overwrites the weight field with the converted value, so each Measurement should be
             * turned into a record only once. Kilogram counts are in 0.005 kg steps: raw 14000
             * becomes 14000 × 5 = 70000, moved three places to 70.000 and stripped to 70. Pound
             * counts are in 0.01 lb steps, so raw 15432 becomes 154.32.
             */
            Weight toRecord(final BluetoothPeripheral p) {
                final Weight w = new Weight(p);

                if (unit == Unit.Weight.Kilograms) {

                    weight = weight.multiply(new BigDecimal("5"))
                            .movePointLeft(3).stripTrailingZeros();
                } else {
                    weight = weight.movePointLeft(2).stripTrailingZeros();
                }

                w.setWeightWithUnit(weight, unit);

                if (hasDate && date != null) {
                    w.setTimestamp(date);
                }

                if (hasHeight) {

                    w.setHeight(height);
                    w.setBmi(bmi);
                }

                return w;
            }
        }
    }

    /**
     * Current Time Service
     */
    static class CurrentTimeService {

        /**
         * Writes the current date-time into the characteristic's value using the 7-byte layout
         * from DateTime.get.
         */
        static void setCurrentTime(final BluetoothGattCharacteristic characteristic) {

            DateTime.set(new Date(), characteristic);
        }

        /**
         * Returns the same 7 bytes that setCurrentTime stores, for callers that set the value
         * themselves.
         */
        static byte[] getCurrentTime() {

            return DateTime.get(new Date());
        }
    }

    /**
     * Blood Pressure Service
     */
    static final class BloodPressureService {

        static class Measurement {

            BigDecimal    systolic;
            BigDecimal    diastolic;
            BigDecimal    meanArterialPressure;
            BigDecimal    pulseRate;
            Date          timestamp;
            /**
             * parse appends to this list and never clears it, so parsing into the same object
             * twice accumulates entries.
             */
            final List<Status> status = new ArrayList<>();

            /**
             * A status byte adds one entry for movement, cuff fit, pulse regularity and body
             * position. It also adds one pulse-range entry, except when the range bits read 3.
             */
            public enum Status {
                NO_MOVEMENT,
                MOVEMENT,
                CUFF_FIT,
                CUFF_LOOSE,
                PULSE_REGULAR,
                PULSE_IRREGULAR,
                PULSE_IN_RANGE,
                PULSE_TOO_HIGH,
                PULSE_TOO_LOW,
                PROPER_POSITION,
                IMPROPER_POSITION
            }

            /**
             * Parses the SFLOAT pressure values; values given in kPascal are converted to mmHg.
             */
            static void parse(byte[] data, final Measurement measurement) {

                // Systolic, diastolic and mean arterial pressure are fixed SFLOATs at bytes 1, 3
                // and 5; the optional fields after them are located from offset 7 onward.
                try {

                /* Flags bits
                 * 0) Blood Pressure Unit
                 * 1) Time Stamp present
                 * 2) Pulse Rate present
                 * 3) User ID present
                 * 4) Measurement Status present
                 * 5-7) reserved
                 */
                    final byte flags = data[0];

                    // Bit 0 clear means the values are already in mmHg and are used as read.
                    if ((flags & 0x01) == 0) {
                        // SFLOAT (16-bit)
                        measurement.systolic =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
                        measurement.diastolic =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
                        measurement.meanArterialPressure =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
                    } else {

                        // Conversion factor between kPascal and mmHg is 7.500617
                        final BigDecimal multiple = new BigDecimal("7.500617");

                        // For example 16.0 kPa becomes 16.0 × 7.500617 = 120.009872 mmHg. A null
                        // read makes multiply throw, which the outer catch logs.
                        measurement.systolic =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1).multiply(multiple);
                        measurement.diastolic =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3).multiply(multiple);
                        measurement.meanArterialPressure =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 5).multiply(multiple);
                    }

                    int startingPoint;

                    // A present timestamp takes bytes 7-13, so the pulse rate moves to 14. Without
                    // it, the device's current time is used and the pulse rate starts at 7.
                    if ((flags & 0x02) != 0) {
                        startingPoint        = 14;
                        measurement.timestamp = BLEStandard.DateTime.parse(7, data);
                    } else {
                        startingPoint        = 7;
                        measurement.timestamp = Calendar.getInstance(Locale.getDefault()).getTime();
                    }

                    if ((flags & 0x04) != 0) {
                        measurement.pulseRate =
                                BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, startingPoint);

                        startingPoint += 2;
                    }

                    // The one-byte user id shifts the position of the status byte but is not
                    // stored.
                    if((flags & 0x08) != 0) {

                        // User ID is present, but ignored
                        startingPoint += 1;
                    }

                    if((flags & 0x10) != 0) {
                        // For example, a status byte of 0x0C gives NO_MOVEMENT, CUFF_FIT,
                        // PULSE_IRREGULAR, PULSE_TOO_HIGH and PROPER_POSITION.
                        final byte s = data[startingPoint];

                        measurement.status.add((s & 0x1) == 0 ? Status.NO_MOVEMENT    : Status.MOVEMENT);
                        measurement.status.add((s & 0x2) == 0 ? Status.CUFF_FIT       : Status.CUFF_LOOSE);
                        measurement.status.add((s & 0x4) == 0 ? Status.PULSE_REGULAR  : Status.PULSE_IRREGULAR);

                        // Pulse rate range is held in bits 3-4
                        switch ((s & 0x18) >> 3) {
                            case 0x000: measurement.status.add(Status.PULSE_IN_RANGE); break;
                            case 0x001: measurement.status.add(Status.PULSE_TOO_HIGH); break;
                            case 0x002: measurement.status.add(Status.PULSE_TOO_LOW);  break;
                        }

                        measurement.status.add((s & 0x20) == 0 ? Status.PROPER_POSITION : Status.IMPROPER_POSITION);
                    }
                } catch (final IndexOutOfBoundsException | NullPointerException e) {
                    Log.e(e);
                }
            }

            /**
             * Requires a pulse rate, so a reading without the pulse flag is never valid. Systolic
             * must lie strictly between 0 and 300 and diastolic strictly between 0 and 250; mean
             * arterial pressure is not checked.
             */
            public boolean isValid() {

                return systolic != null && diastolic != null && pulseRate != null &&
                        systolic.compareTo(new BigDecimal("300")) < 0 && systolic.compareTo(BigDecimal.ZERO) > 0 &&
                        diastolic.compareTo(BigDecimal.ZERO) > 0 && diastolic.compareTo(new BigDecimal("250")) < 0;
            }

            /**
             * Copies the fields as they are, nulls included, without calling isValid.
             */
            public Biometrics toRecord(final BluetoothPeripheral peripheral) {

                final Biometrics biometrics = new Biometrics(peripheral);
                biometrics.setDiastolic(diastolic);
                biometrics.setSystolic(systolic);
                biometrics.setMeanArterialPressure(meanArterialPressure);
                biometrics.setRestingHeartrate(pulseRate);
                biometrics.setTimestamp(timestamp);
                return biometrics;
            }
        }
    }

    /**
     * Format types: 0x11/0x12/0x14 are unsigned 8/16/32-bit integers, 0x21/0x22/0x24 signed
     * 8/16/32-bit integers, 0x32 is a 16-bit SFLOAT and 0x34 a 32-bit FLOAT.
     */
    static class Util {

        /**
         * Reads from the characteristic's current value without byte swapping, that is, as
         * little-endian.
         */
        static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic characteristic,
                                                           int syntax,
                                                           int startingOffset) {

            return readBigDecimalFromCharacteristic(characteristic, syntax,
                    startingOffset, false);
        }

        /**
         * @param swap if <code>true</code>, data are swapped and interpreted as big endian data
         * @see #readBigDecimalFromCharacteristic(BluetoothGattCharacteristic, int, int)
         */
        static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic characteristic,
                                                           int syntax,
                                                           int startingOffset,
                                                           boolean swap) {

            return readBigDecimalFromCharacteristic(characteristic.getValue(), syntax, startingOffset, swap);
        }

        /**
         * Integer formats are decoded little-endian through getIntValue. When the bytes run past
         * the array, getIntValue returns null, the intValue call throws and this method returns
         * null. SFLOAT and FLOAT are bounded only by array indexing, so a short array throws
         * ArrayIndexOutOfBoundsException to the caller. Unknown formats give zero.
         */
        static BigDecimal readBigDecimalFromCharacteristic(byte[] data,
                                                           int syntax,
                                                           int startingOffset) {
            try {
                switch (syntax) {
                    case BluetoothGattCharacteristic.FORMAT_UINT8:
                    case BluetoothGattCharacteristic.FORMAT_UINT16:
                    case BluetoothGattCharacteristic.FORMAT_UINT32:
                    case BluetoothGattCharacteristic.FORMAT_SINT8:
                    case BluetoothGattCharacteristic.FORMAT_SINT16:
                    case BluetoothGattCharacteristic.FORMAT_SINT32:
                        // stripTrailingZeros can give a negative scale, e.g. 100 becomes 1E+2,
                        // numerically equal but printed in scientific form by toString.
                        return new BigDecimal(getIntValue(syntax, startingOffset, data).intValue())
                                .stripTrailingZeros();

                    case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    case BluetoothGattCharacteristic.FORMAT_FLOAT:
                        return getBigDecimalValue(syntax, startingOffset, data);

                    default:
                        return new BigDecimal("0").stripTrailingZeros();
                }
            } catch (NullPointerException e) {
                Log.e(e);
                return null;
            }
        }

        /**
         * @param swap if <code>true</code>, data are swapped and interpreted as big endian data
         * @see #readBigDecimalFromCharacteristic(byte[], int, int)
         */
        static BigDecimal readBigDecimalFromCharacteristic(byte[] data,
                                                           int syntax,
                                                           int startingOffset,
                                                           boolean swap) {
            // The swap is done in place, so the caller's array stays reordered after the call;
            // 8-bit and unknown formats are read unchanged. For example, big-endian UINT16 bytes
            // 0x01 0x02 are swapped to 0x02 0x01 and read as 0x0102 = 258. A null array reaches
            // the NPE handler and yields null.
            try {
                if (swap) {
                    switch (syntax) {
                        case BluetoothGattCharacteristic.FORMAT_UINT16:
                        case BluetoothGattCharacteristic.FORMAT_SINT16:
                        case BluetoothGattCharacteristic.FORMAT_SFLOAT: {
                            byte tmp16 = data[startingOffset];
                            data[startingOffset] = data[startingOffset + 1];
                            data[startingOffset + 1] = tmp16;
                            break;
                        }

                        case BluetoothGattCharacteristic.FORMAT_UINT32:
                        case BluetoothGattCharacteristic.FORMAT_SINT32:
                        case BluetoothGattCharacteristic.FORMAT_FLOAT: {
                            byte tmp32 = data[startingOffset];
                            data[startingOffset] = data[startingOffset + 3];
                            data[startingOffset + 3] = tmp32;

                            byte tmp32_1 = data[startingOffset + 1];
                            data[startingOffset + 1] = data[startingOffset + 2];
                            data[startingOffset + 2] = tmp32_1;
                            break;
                        }
                    }
                }

                return readBigDecimalFromCharacteristic(data, syntax, startingOffset);

            } catch (NullPointerException e) {
                Log.e(e);
                return null;
            }
        }

        /**
         * For IEEE 11073-20601
         */
        private static BigDecimal getBigDecimalValue(int syntax, int startingOffset, byte[] data) {
            // Returns null for any other format, though readBigDecimalFromCharacteristic only
            // calls it for these two.
            switch (syntax) {
                case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    return bytesToBigDecimal(data[startingOffset], data[startingOffset + 1]);

                case BluetoothGattCharacteristic.FORMAT_FLOAT:
                    return bytesToBigDecimal(
                            data[startingOffset], data[startingOffset + 1],
                            data[startingOffset + 2], data[startingOffset + 3]);
            }

            return null;
        }

        /**
         * For Bluetooth Assigned Numbers
         */
        private static Integer getIntValue(int syntax, int startingOffset, byte[] data) {
            // The needed length comes from the format's low nibble, e.g. UINT16 (0x12) requires
            // startingOffset + 2 <= data.length; otherwise null is returned.
            if (getTypeLen(syntax) + startingOffset <= data.length) {
                switch (syntax) {
                    case BluetoothGattCharacteristic.FORMAT_SINT8:
                        return unsignedToSigned(
                                unsignedByteToInt(data[startingOffset]), 8);

                    case BluetoothGattCharacteristic.FORMAT_SINT16:
                        return unsignedToSigned(
                                unsignedBytesToInt(data[startingOffset], (data[startingOffset + 1])), 16);

                    case BluetoothGattCharacteristic.FORMAT_SINT32:
                        return unsignedToSigned(
                                unsignedBytesToInt(
                                        data[startingOffset], (data[startingOffset + 1]),
                                        (data[startingOffset + 2]), (data[startingOffset + 3])), 32);


                    case BluetoothGattCharacteristic.FORMAT_UINT16:
                        return unsignedBytesToInt(data[startingOffset], data[startingOffset + 1]);

                    case BluetoothGattCharacteristic.FORMAT_UINT32:
                        return unsignedBytesToInt(data[startingOffset], data[startingOffset + 1],
                                data[startingOffset + 2], data[startingOffset + 3]);

                    case BluetoothGattCharacteristic.FORMAT_UINT8:
                        return unsignedByteToInt(data[startingOffset]);
                }
            }
            return null;
        }

        /**
         * The low nibble of a format type is the value length in bytes.
         */
        private static int getTypeLen(int syntax) {
            // For example SINT32 (0x24) gives 4 and UINT8 (0x11) gives 1.
            return syntax & 0xf;
        }

        private static int unsignedByteToInt(byte b) {
            return b & 0xFF;
        }

        private static int unsignedBytesToInt(byte b0, byte b1) {
            return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8);
        }

        private static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
            return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8))
                    + (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24);
        }

        /**
         * Reinterprets the low size bits as two's complement: when the top bit is set, the result
         * is -(2^(size-1) - remaining bits). For a 12-bit 0xFFF this gives -(2048 - 2047) = -1.
         * Subtraction binds tighter than shift, so 1 << size - 1 means 1 << (size - 1).
         */
        private static int unsignedToSigned(int unsigned, int size) {
            if ((unsigned & (1 << size - 1)) != 0) {
                unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
            }
            return unsigned;
        }

        /**
         * For IEEE 11073-20601
         */
        private static BigDecimal bytesToBigDecimal(byte b0, byte b1, byte b2, byte b3) {
            // The low three bytes form a signed 24-bit mantissa, and b3, already a signed Java
            // byte, is the power-of-ten exponent. Bytes 0x72 0x01 0x00 0xFE give mantissa 370 and
            // exponent -2, so 3.70.
            int mantissa = (unsignedByteToInt(b0)
                    + (unsignedByteToInt(b1) << 8)
                    + (unsignedByteToInt(b2) << 16));

            mantissa = unsignedToSigned(mantissa, 24);
            return new BigDecimal(mantissa).movePointRight(b3);
        }

        /**
         * For IEEE 11073-20601
         */
        private static BigDecimal bytesToBigDecimal(byte b0, byte b1) {
            // The 12-bit mantissa is b0 plus the low nibble of b1, and the high nibble of b1 is a
            // signed 4-bit exponent. Bytes 0x78 0xF0 give mantissa 120 and exponent -1, so 12.0.
            int mantissa = (unsignedByteToInt(b0) & 0xFF)
                    + (unsignedByteToInt((byte) (b1 & 0x0F)) << 8);
            mantissa = unsignedToSigned(mantissa, 12);

            int exponent = unsignedByteToInt(b1) >> 4;
            exponent = unsignedToSigned(exponent, 4);

            return new BigDecimal(mantissa).movePointRight(exponent);
        }
    }

    final static class DateTime {

        /**
         * Only replaces the characteristic's stored value with the 7 bytes from get.
         */
        static void set(final Date date, final BluetoothGattCharacteristic characteristic) {
            final byte[] field = get(date);
            if (field != null) {
                characteristic.setValue(field);
            }
        }

        /**
         * Seven bytes: the year little-endian (low byte, then high byte), then the month shifted
         * from Calendar's zero-based numbering to 1-12, then day, hour, minute and second, all in
         * the default time zone. A null date encodes the current time.
         */
        static byte[] get(final Date date) {
            final Calendar cal = Calendar.getInstance(Locale.getDefault());
            if (date != null) {
                cal.setTime(date);
            }

            return new byte[] {
                    (byte) (cal.get(Calendar.YEAR) & 0xFF),
                    (byte) ((cal.get(Calendar.YEAR) & 0xFF00) >> 8),
                    (byte) (cal.get(Calendar.MONTH) + 1),
                    (byte) cal.get(Calendar.DAY_OF_MONTH),
                    (byte) cal.get(Calendar.HOUR_OF_DAY),
                    (byte) cal.get(Calendar.MINUTE),
                    (byte) cal.get(Calendar.SECOND)
            };
        }

        /**
         * Reads the 7-byte layout written by get back into a Date in the default time zone.
         * All-zero bytes, a truncated array or a null array return the current time, so callers
         * never receive null.
         */
        static Date parse(int startingOffset, byte[] data) {

            try {
                // All zeroes
                boolean hasDate = false;
                for (int i = 0; i < 7; i++) {
                    if (data[i + startingOffset] != 0) {
                        hasDate = true;
                        break;
                    }
                }

                if (hasDate) {
                    final Calendar cal = Calendar.getInstance(Locale.getDefault());
                    // A month byte of 0 would become -1 after the shift, so it is clamped to 0
                    // (January); the other fields are used as read.
                    cal.set(
                            (data[startingOffset] & 0xFF) + ((data[startingOffset + 1] & 0xFF) * 256),
                            Math.max((data[startingOffset + 2] & 0xFF) - 1, 0),
                            data[startingOffset + 3] & 0xFF,
                            data[startingOffset + 4] & 0xFF,
                            data[startingOffset + 5] & 0xFF,
                            data[startingOffset + 6] & 0xFF
                    );
                    // Without this the Date would carry the milliseconds of the moment getInstance
                    // was called.
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTime();
                }
            } catch (final IndexOutOfBoundsException | NullPointerException e) {
                Log.e(e);
            }

            return Calendar.getInstance(Locale.getDefault()).getTime();
        }
    }
}

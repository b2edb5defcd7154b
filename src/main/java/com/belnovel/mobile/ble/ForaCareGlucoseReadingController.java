/*
 * Reads stored glucose measurements from a meter over Bluetooth LE with a state machine that is
 * driven by GATT callbacks. Each callback posts one delayed step to `mHandler`, and that step acts
 * on the current `machineState`. A send state writes a command to the custom characteristic and
 * moves to a listen state. A listen state waits for a long-enough reply, then falls through into
 * the next send state in the same step. The order is: enable indications, write the clock, read
 * two serial-number halves, read the record count, fetch date/time and result for up to the last
 * 20 records, then shut the meter off. The fields carry the serial, the sequence number and the
 * measurement time between steps, and the collected records are reported on the disconnect that
 * follows.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.common.DateHelper;
import com.belnovel.mobile.ble.ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class ForaCareGlucoseReadingController extends BluetoothReadingController {

    /**
     * The characteristic that every command is written to. Replies are matched against its UUID,
     * and indications are enabled on it.
     */
    BluetoothGattCharacteristic discoveredCustomCharacteristic;
    /**
     * Index of the record being fetched. It is sent little-endian in bytes 2 and 3 of both
     * per-record requests.
     */
    private int sequenceNumber;
    /**
     * Record count reported by the meter, decoded from bytes 2 and 3 of its reply. It is the upper
     * bound of the fetch loop.
     */
    private int totalNumberOfRecords;
    /**
     * Starts empty and gets two 8-digit hex halves appended, giving 16 characters once both serial
     * replies have arrived.
     */
    private String serialNumberString;
    /**
     * Set from the date/time reply and used by the result reply that follows it. If a reply cannot
     * be turned into a calendar, the previous record's time stays in place.
     */
    private Date measurementDateTime;
    private String measurementDateTimeString;
    /**
     * Holds only the most recently posted step, so that `cleanup` can cancel it.
     */
    private Runnable pendingStateMachineStep;

    /**
     * The first step, run from `onServicesDiscovered`, enables indications, because this is the
     * initial state.
     */
    BelnovelBluetoothForaCareReadingControllerStates machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
    ArrayList<Record> records = new ArrayList<>();

    /**
     * Zero means no reading has been parsed yet. `LISTEN_FOR_READING` only parses a notification
     * while this is still zero.
     */
    BigDecimal bloodGlucose = new BigDecimal(0);

    protected ForaCareGlucoseReadingController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
        serialNumberString = "";
    }

    /**
     * Reads the unsigned 16-bit value (FORMAT_UINT16) at offset 2 and rounds half up to
     * a whole number, e.g. 123.5 becomes 124.
     */
    protected void bloodGlucoseReadingFromData(BluetoothGattCharacteristic characteristic) {
        bloodGlucose = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        bloodGlucose = bloodGlucose.setScale(0, BigDecimal.ROUND_HALF_UP);

        // The check runs on the rounded value, and 999 is stored in place of 14.
        if (bloodGlucose.intValue() == 14) {
            bloodGlucose = new BigDecimal(999);
        }
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // Stops a delayed step from running after the controller has been torn down.
        mHandler.removeCallbacks(pendingStateMachineStep);
    }

    @Override
    public void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status) {
        discoveredCustomCharacteristic = findCharacteristic(gatt, "00001523-1212-EFDE-1523-785FEABCD123", "00001524-1212-EFDE-1523-785FEABCD123");
        // The first state needs no characteristic or descriptor, so nulls are passed.
        runStateMachine(device, gatt, null, null, status);
    }

    @Override
    public void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        runStateMachine(device, gatt, characteristic, null, 0);
    }

    @Override
    public void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        runStateMachine(device, gatt, null, descriptor, status);
    }

    @Override
    public void onGattDisconnected(RxBleDevice device, RxBleConnection gatt, int status) {
        // The peripheral turns itself off after the shutoff request, which ends the operation.
        // A link lost before then ends it without its data.
        if (machineState == BelnovelBluetoothForaCareReadingControllerStates.DONE) {
            runStateMachine(device, gatt, null, null, status);
        } else {
            handleError(BluetoothError.CommunicationFailure);
        }
    }

    /**
     * Each event is handled 20 ms later on `mHandler` rather than inside the callback, and every
     * handled step goes through here.
     */
    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        pendingStateMachineStep = new Runnable() {
            @Override
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor,status);
            }
        };
        mHandler.postDelayed(pendingStateMachineStep, 20);
    }

    /**
     * Runs one step per call. A listen state that gets an unrelated or short reply breaks and
     * keeps its state, so it waits for the next event. A listen state with a valid reply has no
     * break, so it falls into the following send case and issues that request at once.
     */
    void stateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        BluetoothController.Log.i(machineState.getText());
        // Command buffer. `setByteArray` loads a command template into it, and `setCheckSum`
        // produces the bytes that are written.
        byte plaintext[] = new byte[8];
        switch (machineState) {
            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:
                // 0x2902 is the standard Client Characteristic Configuration descriptor, so a
                // write to it confirms that notifications are on.
                if (descriptor != null && compareUuid(descriptor.getUuid().toString().toUpperCase(), "2902")) {
                    machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                }
                break;
            case LISTEN_FOR_READING:
                if (characteristic != null && compareUuid(characteristic.getUuid().toString().toUpperCase(), getBluetoothPeripheral().getCharacteristicUUID())) {

                    // Notifications shorter than 13 bytes are ignored, and the state does not
                    // change.
                    if (characteristic.getValue().length < 13) {
                        break;
                    }

                    // Parsed only once. After that, indications are enabled on the custom
                    // characteristic and the state jumps straight to the clock write, so the
                    // intermediate state is only logged.
                    if (this.bloodGlucose.intValue() == 0) {
                        this.bloodGlucoseReadingFromData(characteristic);
                        machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                        BluetoothController.Log.i(machineState.getText());
                        writeClientCharacteristicConfigurationDescriptorProperty(device, gatt,discoveredCustomCharacteristic);
                        machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                    }
                }
                break;
            case SEND_CUSTOM_INDICATION_COMMAND:
            {
                // Completion of this descriptor write arrives through `onDescriptorWrite`, and
                // that callback runs the clock-write step.
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt,discoveredCustomCharacteristic);
                machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
            }
            break;
            case SEND_WRITE_CLOCK_TIME_REQUEST:
            {
                BluetoothGattCharacteristic sendCharacteristic = discoveredCustomCharacteristic;
                ByteUtil.setByteArray(plaintext, ForaCareBaseController.WRITE_CLOCK_TIME);
                // Fills the clock fields of the buffer before the checksum is applied.
                ForaCareBaseController.setWriteClockData(plaintext);
                sendCharacteristic.setValue(ForaCareBaseController.setCheckSum(plaintext));
                writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());
                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
            }
            break;
            case LISTEN_FOR_CLOCK_TIME:
            {
                // Replies from any other characteristic leave the state unchanged through the
                // `else break`.
                if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {

                    if (characteristic.getValue().length < 8) {
                        break;
                    }

                    // No break follows, so execution continues into `SEND_SERIAL_NUMBER0_REQUEST`
                    // and the first serial request goes out in this same step.
                    machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER0_REQUEST;
                    BluetoothController.Log.i(machineState.getText());
                }
                else break;
            }
            case SEND_SERIAL_NUMBER0_REQUEST:
            {
                BluetoothGattCharacteristic sendCharacteristic = this.discoveredCustomCharacteristic;
                sendCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER0);
                writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());

                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER0;
            }
            break;
            case LISTEN_FOR_SERIAL_NUMBER0:
            {
                if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {

                    byte[] charValue = characteristic.getValue();
                    if (charValue.length < 8) {
                        break;
                    }

                    // Bytes 5 down to 2 are printed as hex in reverse order. For example, bytes
                    // 2..5 = 01 02 03 04 give "04030201".
                    serialNumberString = serialNumberString + String.format("%02X%02X%02X%02X", charValue[5], charValue[4], charValue[3], charValue[2]);
                    machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER1_REQUEST;
                    BluetoothController.Log.i(machineState.getText());
                }
                else break;
            }
            case SEND_SERIAL_NUMBER1_REQUEST:
            {
                BluetoothGattCharacteristic sendCharacteristic = this.discoveredCustomCharacteristic;
                sendCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER1);
                writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());
                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER1;
            }
            break;
            case LISTEN_FOR_SERIAL_NUMBER1:
            {
                if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {

                    byte[] charValue = characteristic.getValue();
                    if (charValue.length < 8) {
                        break;
                    }

                    // The second half is appended after the first, completing the serial used in
                    // every activity ID.
                    serialNumberString = serialNumberString + String.format("%02X%02X%02X%02X", charValue[5], charValue[4], charValue[3], charValue[2]);
                    machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_NUMBER_OF_MEASUREMENTS_REQUEST;
                    BluetoothController.Log.i(machineState.getText());
                }
                else break;
            }
            case SEND_NUMBER_OF_MEASUREMENTS_REQUEST:
            {
                BluetoothGattCharacteristic sendCharacteristic = this.discoveredCustomCharacteristic;
                sendCharacteristic.setValue(ForaCareBaseController.READ_NUMBER_OF_MEASUREMENTS);
                writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());
                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_NUMBER_OF_MEASUREMENTS;
            }
            break;
            case LISTEN_FOR_NUMBER_OF_MEASUREMENTS:
            {
                if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {

                    byte[] charValue = characteristic.getValue();
                    if (charValue.length < 8) {
                        break;
                    }

                    // Little-endian 16-bit count. For example, byte 2 = 0x19 and byte 3 = 0x00
                    // give 25.
                    totalNumberOfRecords = (0xFF & charValue[2]) + 256 * (0xFF & charValue[3]);

                    // With no records there is nothing to fetch. A new step is posted because no
                    // reply would otherwise drive the shutoff request.
                    if (totalNumberOfRecords == 0) {
                        machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                        runStateMachine(device, gatt, characteristic, descriptor, status);
                        break;
                    }

                    // read at most the last 20 measurements
                    sequenceNumber = totalNumberOfRecords - 20;
                    // For example, a count of 25 starts at 5 and fetches records 5 to 24, while a
                    // count of 7 gives max(0, -13) = 0 and fetches all seven.
                    sequenceNumber = Math.max(0, sequenceNumber);

                    machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                    BluetoothController.Log.i(machineState.getText());
                }
                else break;
            }
            case SEND_READ_MEASUREMENT_DATE_TIME:
            {
                BluetoothGattCharacteristic sendCharacteristic = this.discoveredCustomCharacteristic;
                ByteUtil.setByteArray(plaintext, ForaCareBaseController.READ_MEASUREMENT_DATE_TIME);
                // Sequence number in little-endian order. For example, 300 becomes byte 2 = 0x2C
                // and byte 3 = 0x01.
                plaintext[2] = (byte) (0xFF & this.sequenceNumber);
                plaintext[3] = (byte) ((0xFF00 & this.sequenceNumber) >> 8);
                sendCharacteristic.setValue(ForaCareBaseController.setCheckSum(plaintext));
                writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());
                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_DATE_TIME;
            }
            break;
            case LISTEN_FOR_MEASUREMENT_DATE_TIME:
            {
                if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {

                    byte[] charValue = characteristic.getValue();
                    if (charValue.length < 8) {
                        break;
                    }

                    // When this returns null, the time fields keep the value from the previous
                    // record.
                    Calendar calendar_write_time = ForaCareBaseController.createClockCalendar(charValue);
                    if (calendar_write_time != null) {
                        measurementDateTime = calendar_write_time.getTime();
                        // The UTC-formatted time becomes the last part of the activity ID.
                        measurementDateTimeString = DateHelper.generateUTCDateFormatter().format(measurementDateTime);
                    }

                    machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_RESULT;
                    BluetoothController.Log.i(machineState.getText());
                }
                else break;
            }
            case SEND_READ_MEASUREMENT_RESULT:
            {
                BluetoothGattCharacteristic sendCharacteristic = this.discoveredCustomCharacteristic;
                ByteUtil.setByteArray(plaintext, ForaCareBaseController.READ_MEASUREMENT_GLUCOSE);
                // The same sequence number as the date/time request, so the result and the time
                // refer to the same record.
                plaintext[2] = (byte) (0xFF & this.sequenceNumber);
                plaintext[3] = (byte) ((0xFF00 & this.sequenceNumber) >> 8);
                sendCharacteristic.setValue(ForaCareBaseController.setCheckSum(plaintext));
                writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());

                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_RESULT;
            }
            break;
            case LISTEN_FOR_MEASUREMENT_RESULT:
            {
                if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {

                    if (characteristic.getValue().length < 8) {
                        break;
                    }

                    // Overwrites `bloodGlucose` with the value at offset 2 of this reply.
                    this.bloodGlucoseReadingFromData(characteristic);
                    Diabetes rec = new Diabetes(bluetoothPeripheral);
                    rec.setBloodGlucose(bloodGlucose);
                    // The ID is built as the peripheral name, serial and UTC time joined by
                    // underscores.
                    rec.setActivityID(bluetoothPeripheral.getName() + "_" + serialNumberString + "_" + measurementDateTimeString);
                    rec.setTimestamp(measurementDateTime);
                    records.add(rec);
                    sequenceNumber += 1;

                    // Another step is posted for the next record, because the send state otherwise
                    // has no incoming event to run it.
                    if (sequenceNumber < totalNumberOfRecords) {
                        machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                        runStateMachine(device, gatt, characteristic, descriptor, status);
                        break;
                    } else {
                        // After the last record, execution falls through and sends the shutoff
                        // request in this step.
                        machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                        BluetoothController.Log.i(machineState.getText());
                    }
                }
                else break;
            }
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
            {
                BluetoothGattCharacteristic sendCharacteristic = this.discoveredCustomCharacteristic;
                sendCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());

                // The meter disconnects after shutting off, and `onGattDisconnected` then runs the
                // `DONE` step.
                machineState = BelnovelBluetoothForaCareReadingControllerStates.DONE;

            }
            break;
            case DONE:
                // Delivers every record collected during this connection.
                handleSuccess(getBluetoothPeripheral(), records);
                break;
            default:
                break;
        }
    }
}

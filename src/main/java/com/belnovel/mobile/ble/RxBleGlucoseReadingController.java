/*
 * Reads stored glucose readings from a meter through its record access control point (RACP)
 * characteristic. For each command, sendCommand subscribes to measurement and context
 * notifications and to RACP indications, then sends the command alongside them. It collects
 * measurements and contexts by sequence number until the next RACP response arrives.
 * getGlucoseRecords first asks for the latest record, derives a starting sequence number from it,
 * then requests everything from there and turns each reading into a Record. handleConnection wraps
 * this in a connection and disconnects when done, and prepareRxDevice sorts all records by
 * timestamp.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.subjects.PublishSubject;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class RxBleGlucoseReadingController extends RxBleReadingController {

    /**
     * The RACP indication and the command writes both use this one UUID string, which is built
     * from the 16-bit code.
     */
    static final String RACP_UUID = CompatBluetoothUuid.getUUIDfrom16BitCode("2A52").toString();

    /**
     * Every RACP response that passes the check is pushed into this subject as well as acting as
     * the takeUntil trigger in setupReadings.
     */
    private final PublishSubject<byte[]> racpSubject = PublishSubject.create();

    RxBleGlucoseReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral peripheral) {
        super(bluetoothDevice, peripheral);

        // Sets connection tuning inherited from the parent class: a 300 ms pause before service
        // discovery, a value of 200 for the pause before connecting, and two connect retries.
        delayBeforeCallingDiscoverSevicesInMs = 300;
        delayBeforeCallingConnectGatt = 200;
        numberOfGattConnectRetriesAllowed = 2;
    }

    @NonNull
    private List<BLEStandard.Glucose.GlucoseReading> generateGlucoseReadings(
            Map<Integer, BLEStandard.Glucose.Measurement> measurements,
            Map<Integer, BLEStandard.Glucose.MeasurementContext> measurementContexts) {

        // Pairs every measurement with the context that has the same sequence number, or with null
        // when none arrived, so contexts without a matching measurement are dropped. The list
        // follows the iteration order of toMap's HashMap, not sequence order, which is why
        // prepareRxDevice sorts afterwards.
        List<BLEStandard.Glucose.GlucoseReading> readings = new ArrayList<>();
        for (BLEStandard.Glucose.Measurement measurement : measurements.values()) {
            readings.add(new BLEStandard.Glucose.GlucoseReading(
                    measurement, measurementContexts.get(measurement.sequenceNumber)));
        }
        return readings;
    }

    /**
     * Parses each notification payload into a fresh Measurement; parse writes into the object
     * passed to it.
     */
    private Observable<BLEStandard.Glucose.Measurement> getMeasurement(Observable<byte[]> input) {
        return input.map(new Function<byte[], BLEStandard.Glucose.Measurement>() {
            @Override
            public BLEStandard.Glucose.Measurement apply(byte[] bytes) {
                BLEStandard.Glucose.Measurement output = new BLEStandard.Glucose.Measurement();
                BLEStandard.Glucose.Measurement.parse(bytes, output);
                return output;
            }
        });
    }

    /**
     * Uses the same pattern as getMeasurement, for measurement-context payloads.
     */
    private Observable<BLEStandard.Glucose.MeasurementContext> getMeasurementContext(Observable<byte[]> input) {
        return input.map(new Function<byte[], BLEStandard.Glucose.MeasurementContext>() {
            @Override
            public BLEStandard.Glucose.MeasurementContext apply(byte[] bytes) {
                BLEStandard.Glucose.MeasurementContext output = new BLEStandard.Glucose.MeasurementContext();
                BLEStandard.Glucose.MeasurementContext.parse(bytes, output);
                return output;
            }
        });
    }

    /**
     * Sends a greater-than-or-equal request, so startingSequenceNumber itself is included; for
     * example, 38 asks for records 38 onwards.
     */
    private Single<List<BLEStandard.Glucose.GlucoseReading>> recordsGreaterThan(
            final RxBleDevice device,
            final RxBleConnection connection,
            int startingSequenceNumber) {
        return sendCommand(
                device,
                connection,
                BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(startingSequenceNumber)
        );
    }

    /**
     * Makes a fresh set of notification and indication subscriptions for each command and keeps
     * only the first grouped result. If setup ends without a result, firstOrError errors with
     * NoSuchElementException.
     */
    private Single<List<BLEStandard.Glucose.GlucoseReading>> sendCommand(final RxBleDevice device, final RxBleConnection connection, final byte[] request) {
        return setupReadings(device, connection)
                .flatMapSingle(new Function<Single<List<BLEStandard.Glucose.GlucoseReading>>, SingleSource<List<BLEStandard.Glucose.GlucoseReading>>>() {
                    @Override
                    public SingleSource<List<BLEStandard.Glucose.GlucoseReading>> apply(final Single<List<BLEStandard.Glucose.GlucoseReading>> grouped) throws Exception {
                        // Single.zip subscribes to grouped before the write, so the collectors are
                        // already listening when the meter starts replying. The bytes the write
                        // returns are discarded and only the readings are passed on.
                        return Single.zip(
                                grouped,
                                writeCommand(device, connection, request),
                                new BiFunction<List<BLEStandard.Glucose.GlucoseReading>, byte[], List<BLEStandard.Glucose.GlucoseReading>>() {
                                    @Override
                                    public List<BLEStandard.Glucose.GlucoseReading> apply(List<BLEStandard.Glucose.GlucoseReading> glucoseReading, byte[] write) throws Exception {
                                        return glucoseReading;
                                    }
                                }
                        );
                    }
                })
                .firstOrError();
    }

    /**
     * Context notifications are optional: if setting them up fails, an empty stream takes their
     * place, so the context map comes out empty and every reading gets a null context.
     */
    private Observable<Observable<BLEStandard.Glucose.MeasurementContext>> setupContext(
            RxBleDevice device,
            RxBleConnection connection) {
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A34").toString())
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends Observable<byte[]>>>() {
                    @Override
                    public ObservableSource<? extends Observable<byte[]>> apply(Throwable throwable) throws Exception {
                        return Observable.just(Observable.<byte[]>empty());
                    }
                })
                .map(new Function<Observable<byte[]>, Observable<BLEStandard.Glucose.MeasurementContext>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.MeasurementContext> apply(final Observable<byte[]> context) throws Exception {
                        return getMeasurementContext(context);
                    }
                });
    }

    /**
     * Unlike the context, a failure to set up measurement notifications is not caught here and
     * errors the command.
     */
    private Observable<Observable<BLEStandard.Glucose.Measurement>> setupMeasurement(RxBleDevice device, RxBleConnection connection) {
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A18").toString())
                .map(new Function<Observable<byte[]>, Observable<BLEStandard.Glucose.Measurement>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.Measurement> apply(final Observable<byte[]> measurement) throws Exception {
                        return getMeasurement(measurement);
                    }
                });
    }

    /**
     * Checks each RACP indication before it can serve as the end-of-transfer signal.
     */
    private Observable<Observable<byte[]>> setupRacpIndication(final RxBleDevice device, final RxBleConnection connection) {
        return setupRxIndication(device, connection, RACP_UUID)
                .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> indication) {
                        return indication
                                .map(new Function<byte[], byte[]>() {
                                    @Override
                                    public byte[] apply(byte[] response) {
                                        // Byte 3 holds the RACP response code value
                                        switch (response[3]) {
                                            // Codes 1 and 6 let the response through. Every other
                                            // value throws RACPException carrying the raw bytes,
                                            // which errors the indication stream and with it the
                                            // command. A response shorter than four bytes throws
                                            // ArrayIndexOutOfBoundsException instead.
                                            case 1:
                                                return response;
                                            case 2:
                                                throw new RACPException("Op Code not supported", response);
                                            case 3:
                                                throw new RACPException("Invalid operator", response);
                                            case 4:
                                                throw new RACPException("Operator not supported", response);
                                            case 5:
                                                throw new RACPException("Invalid Operand", response);
                                            case 6:
                                                return response;
                                            case 7:
                                                throw new RACPException("Abort unsuccessful", response);
                                            case 8:
                                                throw new RACPException("Procedure not completed", response);
                                            case 9:
                                                throw new RACPException("Operand not supported", response);
                                            default:
                                                throw new RACPException("Unknown Exception", response);
                                        }
                                    }
                                })
                                .doOnNext(new Consumer<byte[]>() {
                                    @Override
                                    public void accept(byte[] response) {
                                        racpSubject.onNext(response);
                                    }
                                });
                    }
                });
    }

    /**
     * combineLatest emits once all three setups have produced their inner streams, and yields a
     * Single that gathers one transfer.
     */
    private Observable<Single<List<BLEStandard.Glucose.GlucoseReading>>> setupReadings(
            RxBleDevice device,
            RxBleConnection connection) {
        return Observable.combineLatest(
                setupMeasurement(device, connection),
                setupContext(device, connection),
                setupRacpIndication(device, connection),
                new Function3<Observable<BLEStandard.Glucose.Measurement>, Observable<BLEStandard.Glucose.MeasurementContext>, Observable<byte[]>, Single<List<BLEStandard.Glucose.GlucoseReading>>>() {
                    @Override
                    public Single<List<BLEStandard.Glucose.GlucoseReading>> apply(
                            final Observable<BLEStandard.Glucose.Measurement> measurement,
                            final Observable<BLEStandard.Glucose.MeasurementContext> context,
                            final Observable<byte[]> racp) {

                        // Each side collects until racp emits its first passing response, and then
                        // its map completes; toMap keeps the last item when a sequence number
                        // repeats. zip waits for both maps before building readings, so if a reply
                        // never arrives, only the timeouts in handleConnection and prepareRxDevice
                        // end the command.
                        return Single.zip(
                                measurement.takeUntil(racp).toMap(new Function<BLEStandard.Glucose.Measurement, Integer>() {
                                    @Override
                                    public Integer apply(BLEStandard.Glucose.Measurement measurement) {
                                        return measurement.sequenceNumber;
                                    }
                                }),
                                context.takeUntil(racp).toMap(new Function<BLEStandard.Glucose.MeasurementContext, Integer>() {
                                    @Override
                                    public Integer apply(BLEStandard.Glucose.MeasurementContext context) {
                                        return context.sequenceNumber;
                                    }
                                }),
                                new BiFunction<Map<Integer, BLEStandard.Glucose.Measurement>, Map<Integer, BLEStandard.Glucose.MeasurementContext>, List<BLEStandard.Glucose.GlucoseReading>>() {
                                    @Override
                                    public List<BLEStandard.Glucose.GlucoseReading> apply(Map<Integer, BLEStandard.Glucose.Measurement> measurements, Map<Integer, BLEStandard.Glucose.MeasurementContext> measurementContexts) {
                                        return generateGlucoseReadings(measurements, measurementContexts);
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Only the first emission of the write is used, and sendCommand ignores its bytes.
     */
    private Single<byte[]> writeCommand(RxBleDevice device, RxBleConnection connection, byte[] request) {
        return writeRxCharacteristic(device, connection, RACP_UUID, request).firstOrError();
    }

    /**
     * Makes two RACP round trips, latestRecord first and then a range request that starts near it,
     * and turns each reading in the returned list into its own Record.
     */
    Observable<Record> getGlucoseRecords(final RxBleDevice device, final RxBleConnection connection) {
        return latestRecord(device, connection)
                .flatMapObservable(new Function<BLEStandard.Glucose.GlucoseReading, Observable<List<BLEStandard.Glucose.GlucoseReading>>>() {
                    @Override
                    public Observable<List<BLEStandard.Glucose.GlucoseReading>> apply(BLEStandard.Glucose.GlucoseReading latest) {
                        // Request at most the 20 most recent records
                        int sequence = latest.sequenceNumber - 19;
                        // For a latest sequence number of 57 the start is 38, which gives 38
                        // through 57 inclusive; for 5 the start would be -14 and is raised to 0.
                        // If latestRecord finds nothing, no range request is sent and the stream
                        // completes empty.
                        return recordsGreaterThan(device, connection, Math.max(sequence, 0)).toObservable();
                    }
                })
                .flatMap(new Function<List<BLEStandard.Glucose.GlucoseReading>, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.GlucoseReading> apply(List<BLEStandard.Glucose.GlucoseReading> readings) throws Exception {
                        return Observable.fromIterable(readings);
                    }
                })
                .map(new Function<BLEStandard.Glucose.GlucoseReading, Record>() {
                    @Override
                    public Record apply(BLEStandard.Glucose.GlucoseReading reading) {
                        Record record = reading.toRecord(bluetoothPeripheral);
                        try {
                            // The hashed id is built from the device MAC address, a dash and the
                            // sequence number, so reading 42 ends in "-42". If hashing throws
                            // NoSuchAlgorithmException, the record is returned without it.
                            record.setHashedActivityId(device.getMacAddress() + "-" + String.valueOf(reading.sequenceNumber));
                        } catch (NoSuchAlgorithmException ignored) {
                        }
                        return record;
                    }
                });
    }

    /**
     * Reads only glucose records over the connection; the generic controller overrides this to add
     * device information.
     */
    Observable<Record> handleConnection(final RxBleDevice device) {

        // The timeout wraps the connection step as well, so the first record must arrive within
        // the interval after subscribing, and that time covers connecting plus both RACP
        // exchanges.
        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection connection) {

                        return getGlucoseRecords(device, connection)
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() {
                                        // Disconnects only on normal completion, after every
                                        // record has passed.
                                        triggerDisconnect();
                                    }
                                });
                    }
                })
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }

    /**
     * Asks the meter for its newest record and yields the first reading collected; if nothing was
     * collected, the Maybe is empty.
     */
    Maybe<BLEStandard.Glucose.GlucoseReading> latestRecord(RxBleDevice device, RxBleConnection connection) {
        return sendCommand(
                device,
                connection,
                BLEStandard.Glucose.RecordAccessControlPoint.getLatestRecordCommand()
        )
                .flatMapMaybe(new Function<List<BLEStandard.Glucose.GlucoseReading>, MaybeSource<? extends BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public MaybeSource<? extends BLEStandard.Glucose.GlucoseReading> apply(List<BLEStandard.Glucose.GlucoseReading> readings) throws Exception {
                        return Observable.fromIterable(readings).firstElement();
                    }
                });
    }

    @Override
    Observable<Record> prepareRxDevice(RxBleDevice device) {
        // sorted buffers every record until handleConnection completes and then emits them ordered
        // by timestamp. Because nothing is emitted before that point, this timeout bounds the
        // whole read rather than just the gaps between records.
        return handleConnection(device)
                .sorted(new Record.TimestampComparator())
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }

    @Override
    Record parseRecord(byte[] input) {
        // Records are built by getGlucoseRecords instead; parseRecordOrSkip would skip this null.
        return null;
    }
}

/*
 * Connects to the same glucose meter to confirm it works, without reading any measurements.
 * `performOperation` opens the connection, and the GATT callbacks then post delayed steps that
 * advance `machineState`. The steps enable indications on the custom characteristic, write the
 * clock, wait for the clock reply, and send the shutoff request. A disconnect after that request
 * reports success, while a disconnect at any earlier point reports a communication failure.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.ble.ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates;

class ForaCareGlucoseScanningController extends BluetoothScanningController
{

	/**
	 * Found during service discovery. All commands are written to it, and the clock reply is
	 * matched against its UUID.
	 */
	private BluetoothGattCharacteristic discoveredCustomCharacteristic;
	/**
	 * Only the latest posted step is kept, so that `cleanup` can cancel it.
	 */
	private Runnable pendingStateMachineStep;
	private BelnovelBluetoothForaCareReadingControllerStates machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;

	protected ForaCareGlucoseScanningController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
		super(device, bluetoothPeripheral);
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		// Prevents a delayed step from running after teardown.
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
	 * Starts the operation by connecting. Everything after that is driven by callbacks, beginning
	 * with `onServicesDiscovered`.
	 */
	@Override
	public void performOperation() {
		BluetoothController.Log.d("connectToBluetoothPeripheral: connecting");
		setState(BluetoothController.ControllerState.CONNECTING);
		registerCommonFilters();
		belnovelConnectGatt(bluetoothDevice, false);
	}

	void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
		pendingStateMachineStep = new Runnable() {
			@Override
			public void run() {
				stateMachine(device, gatt, characteristic, descriptor,status);
			}
		};
		// Runs the step 20 ms later on `mHandler`, not inside the callback.
		mHandler.postDelayed(pendingStateMachineStep, 20);
	}

	void stateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
		BluetoothController.Log.i(machineState.getText());
		byte plaintext[] = new byte[8];
		switch (machineState) {
			case SEND_CUSTOM_INDICATION_COMMAND:
			{
				// Completion of the descriptor write comes back through `onDescriptorWrite`, and
				// that callback runs the clock-write step.
				writeClientCharacteristicConfigurationDescriptorProperty(device, gatt,discoveredCustomCharacteristic);
				machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
			}
			break;
			case SEND_WRITE_CLOCK_TIME_REQUEST:
			{
				BluetoothGattCharacteristic sendCharacteristic = discoveredCustomCharacteristic;
				ByteUtil.setByteArray(plaintext, ForaCareBaseController.WRITE_CLOCK_TIME);
				// Fills the clock fields before the checksum is applied.
				ForaCareBaseController.setWriteClockData(plaintext);
				sendCharacteristic.setValue(ForaCareBaseController.setCheckSum(plaintext));
				writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());
				machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
			}
			break;
			case LISTEN_FOR_CLOCK_TIME:
			{
				// Replies from other characteristics, or replies shorter than 8 bytes, leave the
				// state unchanged until a valid reply arrives.
				if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {

					if (characteristic.getValue().length < 8) {
						break;
					}

					// No break follows, so the shutoff request is sent in this same step.
					machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
					BluetoothController.Log.i(machineState.getText());
				}
				else break;
			}
			case SEND_SHUTOFF_PERIPHERAL_REQUEST:
			{
				BluetoothGattCharacteristic sendCharacteristic = this.discoveredCustomCharacteristic;
				sendCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
				writeCharacteristic(device, gatt, sendCharacteristic, sendCharacteristic.getValue());

				// The meter's disconnect after shutoff triggers the `DONE` step through
				// `onGattDisconnected`.
				machineState = BelnovelBluetoothForaCareReadingControllerStates.DONE;
			}
			break;
			case DONE:
				// Reached only on the disconnect that follows the shutoff request.
				handleSuccess(getBluetoothPeripheral(), records);
				break;
			default:
				break;
		}
	}
}

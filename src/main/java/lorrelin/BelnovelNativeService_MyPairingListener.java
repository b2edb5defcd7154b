/*
 * Receives a Bluetooth peripheral controller's discovery, success and failure events and passes
 * each one straight to a native method that the managed peer implements. Registration in the
 * static block binds the Java class to that peer's managed type, and the no-argument constructor
 * activates it. The only state is refList, which holds objects kept alive for the runtime.
 */
package lorrelin;

import java.util.ArrayList;

public class BelnovelNativeService_MyPairingListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.ble.BluetoothPeripheralControllerListener
{
	/**
	 * There is one entry for each native method below, and the onSuccess entry's signature ends in
	 * Z, so its managed handler returns a boolean.
	 */
	public static final String __md_methods = 
		"n_onFail:(Lcom/belnovel/mobile/ble/BluetoothPeripheralController;Lcom/belnovel/mobile/ble/BluetoothPeripheral;Lcom/belnovel/mobile/ble/BluetoothError;)V:GetOnFail_Lcom_belnovel_mobile_ble_BluetoothPeripheralController_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Lcom_belnovel_mobile_ble_BluetoothError_Handler:BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"n_onPeripheralDiscovered:(Lcom/belnovel/mobile/ble/BluetoothPeripheralController;Lcom/belnovel/mobile/ble/BluetoothPeripheral;)V:GetOnPeripheralDiscovered_Lcom_belnovel_mobile_ble_BluetoothPeripheralController_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Handler:BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"n_onSuccess:(Lcom/belnovel/mobile/ble/BluetoothPeripheralController;Lcom/belnovel/mobile/ble/BluetoothPeripheral;Ljava/util/List;)Z:GetOnSuccess_Lcom_belnovel_mobile_ble_BluetoothPeripheralController_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Ljava_util_List_Handler:BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"";
	private ArrayList refList;
	static {
		// The managed name uses a plus sign to mark MyPairingListener as nested in
		// BelnovelNativeService on the managed side, while the Java class joins the two names with
		// an underscore.
		mono.android.Runtime.register ("Leah.Droid.Services.BelnovelNativeService+MyPairingListener, Leah.Android", BelnovelNativeService_MyPairingListener.class, __md_methods);
	}
	public BelnovelNativeService_MyPairingListener ()
	{
		super ();
		// Activation runs only for this exact class, so constructing a Java subclass does not
		// activate this type's managed peer from here.
		if (getClass () == BelnovelNativeService_MyPairingListener.class)
			mono.android.TypeManager.Activate ("Leah.Droid.Services.BelnovelNativeService+MyPairingListener, Leah.Android", "", this, new java.lang.Object[] {  });
	}
	@Override
	public void onFail (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError error)
	{
		n_onFail (controller, peripheral, error);
	}
	private native void n_onFail (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError error);
	@Override
	public void onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral)
	{
		n_onPeripheralDiscovered (controller, peripheral);
	}
	private native void n_onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral);
	@Override
	public boolean onSuccess (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List results)
	{
		// The boolean from the managed handler goes back unchanged to the controller that raised
		// the event.
		return n_onSuccess (controller, peripheral, results);
	}
	private native boolean n_onSuccess (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List results);
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so a listener that never receives a reference holds no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

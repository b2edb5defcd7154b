/*
 * Relays a passive Bluetooth manager's events to native methods backed by a managed peer:
 * background scan start with a set of peripherals, scan stop, discovery, success with results, and
 * failure. There are two constructors, one with no arguments and one taking a
 * BelnovelNativeService. That instance is passed as the single activation argument so the managed
 * peer receives it. Unlike the pairing listener, onSuccess here returns nothing.
 */
package lorrelin;

import java.util.ArrayList;

public class PassiveBluetoothListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.ble.PassiveBluetoothManager.BluetoothListener
{
	/**
	 * There are five entries, one per forwarded callback. onBackgroundScanStop's signature ()V
	 * takes no arguments, so its handler getter name has no parameter suffix. The slash in the
	 * invoker name marks an interface nested in PassiveBluetoothManager.
	 */
	public static final String __md_methods = 
		"n_onBackgroundScanStart:(Ljava/util/Set;)V:GetOnBackgroundScanStart_Ljava_util_Set_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"n_onBackgroundScanStop:()V:GetOnBackgroundScanStopHandler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"n_onFail:(Lcom/belnovel/mobile/ble/BluetoothPeripheral;Lcom/belnovel/mobile/ble/BluetoothError;)V:GetOnFail_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Lcom_belnovel_mobile_ble_BluetoothError_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"n_onPeripheralDiscovered:(Lcom/belnovel/mobile/ble/BluetoothPeripheral;)V:GetOnPeripheralDiscovered_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"n_onSuccess:(Lcom/belnovel/mobile/ble/BluetoothPeripheral;Ljava/util/List;)V:GetOnSuccess_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Ljava_util_List_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
		"";
	private ArrayList refList;
	static {
		mono.android.Runtime.register ("Leah.Droid.Services.PassiveBluetoothListener, Leah.Android", PassiveBluetoothListener.class, __md_methods);
	}
	public PassiveBluetoothListener ()
	{
		super ();
		// An empty signature string selects the managed constructor that takes no parameters.
		if (getClass () == PassiveBluetoothListener.class)
			mono.android.TypeManager.Activate ("Leah.Droid.Services.PassiveBluetoothListener, Leah.Android", "", this, new java.lang.Object[] {  });
	}
	public PassiveBluetoothListener (lorrelin.BelnovelNativeService service)
	{
		// The superclass constructor runs first, so the Java object exists before the activation
		// below creates its managed peer.
		super ();
		// The signature string names the managed BelnovelNativeService type. Changing this
		// parameter's type requires changing that string to match, or activation finds no
		// constructor.
		if (getClass () == PassiveBluetoothListener.class)
			mono.android.TypeManager.Activate ("Leah.Droid.Services.PassiveBluetoothListener, Leah.Android", "Leah.Droid.Services.BelnovelNativeService, Leah.Android", this, new java.lang.Object[] { service });
	}
	@Override
	public void onBackgroundScanStart (java.util.Set peripherals)
	{
		// The set is handed over as it is, and because the native call is synchronous, the managed
		// handler finishes with it before this method returns.
		n_onBackgroundScanStart (peripherals);
	}
	private native void n_onBackgroundScanStart (java.util.Set peripherals);
	@Override
	public void onBackgroundScanStop ()
	{
		n_onBackgroundScanStop ();
	}
	private native void n_onBackgroundScanStop ();
	@Override
	public void onFail (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError error)
	{
		n_onFail (peripheral, error);
	}
	private native void n_onFail (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError error);
	@Override
	public void onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheral peripheral)
	{
		n_onPeripheralDiscovered (peripheral);
	}
	private native void n_onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheral peripheral);
	@Override
	public void onSuccess (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List results)
	{
		// The result list goes to the managed peer unchanged and no value flows back, so the
		// manager gets no signal from this callback.
		n_onSuccess (peripheral, results);
	}
	private native void n_onSuccess (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List results);
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	@Override
	public void monodroidClearReferences ()
	{
		// Clearing leaves the list allocated, so a later monodroidAddReference reuses it rather
		// than allocating a new one.
		if (refList != null)
			refList.clear ();
	}
}

/*
 * Relays passive Bluetooth manager events to a managed peer: a background scan starting with a set
 * argument, the scan stopping, a peripheral being discovered, a failure with a BluetoothError, and
 * success with a list. All five callbacks return void, and each forwards its arguments unchanged
 * to a native method. The static block registers those methods when the class is initialized, so
 * binding comes before any instance or call. The constructor activates the managed object, and
 * refList keeps the references the runtime supplies reachable until they are cleared.
 */
package mono.com.belnovel.mobile.ble;

public class PassiveBluetoothManager_BluetoothListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.ble.PassiveBluetoothManager.BluetoothListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entries are listed in alphabetical order of callback name, and each line ends with a
		// newline. For example, onBackgroundScanStop has the signature ()V, meaning no arguments
		// and no result, and its handler name drops the argument suffix the other entries carry.
		__md_methods = 
			"n_onBackgroundScanStart:(Ljava/util/Set;)V:GetOnBackgroundScanStart_Ljava_util_Set_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"n_onBackgroundScanStop:()V:GetOnBackgroundScanStopHandler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"n_onFail:(Lcom/belnovel/mobile/ble/BluetoothPeripheral;Lcom/belnovel/mobile/ble/BluetoothError;)V:GetOnFail_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Lcom_belnovel_mobile_ble_BluetoothError_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"n_onPeripheralDiscovered:(Lcom/belnovel/mobile/ble/BluetoothPeripheral;)V:GetOnPeripheralDiscovered_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"n_onSuccess:(Lcom/belnovel/mobile/ble/BluetoothPeripheral;Ljava/util/List;)V:GetOnSuccess_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Ljava_util_List_Handler:BelnovelMobile.Android.BLE.PassiveBluetoothManager/IBluetoothListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"";
		mono.android.Runtime.register ("BelnovelMobile.Android.BLE.PassiveBluetoothManager+IBluetoothListenerImplementor, BelnovelMobile.Android.BLE", PassiveBluetoothManager_BluetoothListenerImplementor.class, __md_methods);
	}


	public PassiveBluetoothManager_BluetoothListenerImplementor ()
	{
		super ();
		// Activation, with the empty signature and empty argument array, happens only when the
		// instance is exactly this class.
		if (getClass () == PassiveBluetoothManager_BluetoothListenerImplementor.class)
			mono.android.TypeManager.Activate ("BelnovelMobile.Android.BLE.PassiveBluetoothManager+IBluetoothListenerImplementor, BelnovelMobile.Android.BLE", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onBackgroundScanStart (java.util.Set set)
	{
		n_onBackgroundScanStart (set);
	}

	private native void n_onBackgroundScanStart (java.util.Set set);


	@Override
	public void onBackgroundScanStop ()
	{
		n_onBackgroundScanStop ();
	}

	private native void n_onBackgroundScanStop ();


	@Override
	public void onFail (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError e)
	{
		n_onFail (peripheral, e);
	}

	private native void n_onFail (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError e);


	@Override
	public void onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheral peripheral)
	{
		n_onPeripheralDiscovered (peripheral);
	}

	private native void n_onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheral peripheral);


	@Override
	public void onSuccess (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List list)
	{
		n_onSuccess (peripheral, list);
	}

	private native void n_onSuccess (com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List list);

	private java.util.ArrayList refList;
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
		// Clearing empties the list but keeps it allocated. A null list means nothing was ever
		// added, so there is nothing to release.
		if (refList != null)
			refList.clear ();
	}
}

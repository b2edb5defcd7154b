/*
 * Bridges Bluetooth peripheral controller events to a managed peer: discovery of a peripheral,
 * failure with a BluetoothError, and success with a list of results. Every callback forwards its
 * controller, peripheral and other arguments unchanged to a native method. The static block
 * registers these methods when the class is initialized, before any instance or callback exists.
 * onSuccess is the only callback whose result flows back: it returns the boolean the managed
 * handler produces. The constructor activates the managed peer, and refList holds the references
 * the runtime adds.
 */
package mono.com.belnovel.mobile.ble;

public class BluetoothPeripheralControllerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.ble.BluetoothPeripheralControllerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There are three newline-terminated entries, one per callback. Each gives the native
		// name, the JNI signature, the handler getter and the invoker type. The Z at the end of
		// the onSuccess signature marks its boolean return, while V marks the void result of the
		// other two.
		__md_methods = 
			"n_onFail:(Lcom/belnovel/mobile/ble/BluetoothPeripheralController;Lcom/belnovel/mobile/ble/BluetoothPeripheral;Lcom/belnovel/mobile/ble/BluetoothError;)V:GetOnFail_Lcom_belnovel_mobile_ble_BluetoothPeripheralController_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Lcom_belnovel_mobile_ble_BluetoothError_Handler:BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"n_onPeripheralDiscovered:(Lcom/belnovel/mobile/ble/BluetoothPeripheralController;Lcom/belnovel/mobile/ble/BluetoothPeripheral;)V:GetOnPeripheralDiscovered_Lcom_belnovel_mobile_ble_BluetoothPeripheralController_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Handler:BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"n_onSuccess:(Lcom/belnovel/mobile/ble/BluetoothPeripheralController;Lcom/belnovel/mobile/ble/BluetoothPeripheral;Ljava/util/List;)Z:GetOnSuccess_Lcom_belnovel_mobile_ble_BluetoothPeripheralController_Lcom_belnovel_mobile_ble_BluetoothPeripheral_Ljava_util_List_Handler:BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerInvoker, BelnovelMobile.Android.BLE\n" +
			"";
		mono.android.Runtime.register ("BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerImplementor, BelnovelMobile.Android.BLE", BluetoothPeripheralControllerListenerImplementor.class, __md_methods);
	}


	public BluetoothPeripheralControllerListenerImplementor ()
	{
		super ();
		// Comparing the runtime class with this class means only a direct instance activates the
		// managed peer, with an empty signature and no constructor arguments.
		if (getClass () == BluetoothPeripheralControllerListenerImplementor.class)
			mono.android.TypeManager.Activate ("BelnovelMobile.Android.BLE.IBluetoothPeripheralControllerListenerImplementor, BelnovelMobile.Android.BLE", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFail (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError e)
	{
		n_onFail (controller, peripheral, e);
	}

	private native void n_onFail (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, com.belnovel.mobile.ble.BluetoothError e);


	@Override
	public void onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral)
	{
		n_onPeripheralDiscovered (controller, peripheral);
	}

	private native void n_onPeripheralDiscovered (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral);


	@Override
	public boolean onSuccess (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List list)
	{
		// The boolean comes straight from n_onSuccess. If that native method were not bound, the
		// JVM would throw UnsatisfiedLinkError instead of returning.
		return n_onSuccess (controller, peripheral, list);
	}

	private native boolean n_onSuccess (com.belnovel.mobile.ble.BluetoothPeripheralController controller, com.belnovel.mobile.ble.BluetoothPeripheral peripheral, java.util.List list);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list starts as null and is created when the first reference is added. ArrayList
		// accepts duplicates and nulls, so an object added twice is held twice until the list is
		// cleared.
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

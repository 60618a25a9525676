/*
 * Holds app-wide Bluetooth LE state as a singleton: initilize builds it once, binding
 * BluetoothLeService and registering receivers, and getInstance returns it afterwards. Adapter
 * on/off broadcasts feed a BehaviorSubject that watchBleState and resetBle subscribe to. GATT
 * broadcasts from the service become connect callbacks or OB_Data items on a serialized subject.
 * Scanning uses the pre-Lollipop or the Lollipop scanner API and keeps the callback so stopScan
 * can pass it back. BleDevice objects are kept per address in a sorted map, and unInitilize undoes
 * the receivers and the binding.
 */
package com.evnelor.app.blemulti;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.evnelor.app.blemulti.exception.ScanException;
import com.evnelor.app.blemulti.interfaces.Scan_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.ob.OB_Ble;
import com.evnelor.app.blemulti.ob.OB_Data;
import com.evnelor.app.blemulti.util.LocationServicesStatus;
import com.evnelor.app.blemulti.util.RatLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Description 对外接口都要保证是主线程
 */
public class Rat {
	
	/**
	 * Set only by initilize; until then getInstance throws.
	 */
	private static Rat instance;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private Context context;
	/**
	 * Keyed by device address; a TreeMap, so firstKey is the lowest address in string order, which
	 * getFirstBleDevice relies on.
	 */
	private SortedMap<String, BleDevice> devices;
	private LocationServicesStatus locationStatus ;

	/**
	 * Null until the bound service connects and again after it disconnects; connTmp calls through
	 * it.
	 */
	private BluetoothLeService leService;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			leService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!leService.initialize()) {
				RatLog.e( "Unable to initialize Bluetooth");
			}
			RatLog.e( "mBluetoothLeService is ok");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			leService = null;
		}
	};
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A plain connect is not reported: success is sent only once services are discovered,
			// failure on disconnect.
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				return;
			}
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// Held weakly, so a callback object nobody else references may be collected and
				// then gets no message.
				if(connectCallback!=null){
					SucFail cb =connectCallback.get();
					if(cb!=null)
					cb.onFailed_UI("连接失败！");
				}
				return;
			}
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				RatLog.e("---> diconn");
				if(connectCallback!=null){
					SucFail cb =connectCallback.get();
					if(cb!=null)
					cb.onSucceed_UI("连接成功！");
				}

			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action) && intent.getStringExtra(BluetoothLeService.EXTRA_DATA) != null) {
				// Only non-null payloads reach here; the trimmed text is wrapped in OB_Data for
				// subscribers of Obserable_Data.
				String trim = intent.getStringExtra(BluetoothLeService.EXTRA_DATA).trim();
				RatLog.e("---> RECV DATA:" + trim);
				dataSubject.onNext(new OB_Data(trim));
			}
		}
	};
	WeakReference<SucFail> connectCallback;

	/**
	 * 观察蓝牙的状态
	 */
	BehaviorSubject<OB_Ble> stateSubject;
	/**
	 * A PublishSubject keeps no history, so subscribers only see data that arrives after they
	 * subscribe; the serialized wrapper lets onNext come from any thread.
	 */
	SerializedSubject<Object, Object> dataSubject =  new SerializedSubject<>(PublishSubject.<Object>create());

	Handler mainHandler =  new Handler(Looper.getMainLooper());

	/**
	 * Only the callback matching the API level is used; it is non-null while a scan started by
	 * startScan is running.
	 */
	BluetoothAdapter.LeScanCallback leScanCallback;
	ScanCallback scanCallback;


	private Rat(Context context){
		this.context =context;

		this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter =bluetoothManager.getAdapter();
		this.devices = new TreeMap<>();
		this.locationStatus = new LocationServicesStatus(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

		RatExecutor.initlize();

		if(bluetoothAdapter!=null){
			// Seeded with the adapter's current state so each new subscriber receives it at once.
			// With no adapter this subject and the state receiver are not created.
			stateSubject = BehaviorSubject.create(bluetoothAdapter.isEnabled() ? OB_Ble.ON : OB_Ble.OFF);
			registerStateReceiver();
			watchBleState();
		}

		//开启服务，注册广播接收者
		this.context.bindService(new Intent(this.context, BluetoothLeService.class), serviceConnection,  Context.BIND_AUTO_CREATE);
		// Only broadcasts sent by this app reach the receiver: from API 33 through the flag, before
		// that through the app's own signature permission, which the sender must hold.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(gattReceiver, createGattFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(gattReceiver, createGattFilter(), context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}


	private static IntentFilter createGattFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}



	/**
	 * 创建单例，使用 getInstance() 之前调用
	 * @param context
	 */
	public static void initilize(Context context){
		// Each call builds a new instance, which binds the service and registers the receivers
		// again.
		instance =new Rat(context);

	}
	public static Rat getInstance(){
		Objects.requireNonNull(instance, " rabbit==null please call initilize()");
		return instance;
	}


	/**
	 * @notice  before release，please call:unInitilize();
	 */
	public void unInitilize(){
		if(context!=null){
			// stateReceiver is null when the device had no adapter; the GATT receiver and the
			// binding are always made in the constructor.
			if (stateReceiver != null) context.unregisterReceiver(stateReceiver);
			context.unregisterReceiver(gattReceiver);
			context.unbindService(serviceConnection);

		}

	}

	BroadcastReceiver stateReceiver;
	private void registerStateReceiver() {
		stateReceiver =  new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					 // Intermediate states and a missing extra (-1) fall through, so subscribers
					 // only ever see ON or OFF.
					 switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)){
						 case BluetoothAdapter.STATE_ON:
							 stateSubject.onNext(OB_Ble.ON);
							 break;
						 case BluetoothAdapter.STATE_OFF:
							 stateSubject.onNext(OB_Ble.OFF);
							 break;
					 }
				}
			}
		};
		context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**
	 * Both toggles assume a non-null adapter; the resulting state change arrives later through
	 * stateReceiver.
	 */
	public void enableBluetooth() {
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
	}

	public void disableBluetooth() {
		if (bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.disable();
		}
	}


	/**
	 * Description 搜索设备
	 *
	 */
	public boolean startScan(Scan_CB callback) throws ScanException {
		if(Looper.myLooper()!=Looper.getMainLooper()){
			throw new RuntimeException("startScan must be run in ui thread");

		}
		// A missing adapter is reported by toast and false; every other unmet condition throws a
		// ScanException carrying the reason as an OB_Ble value.
		if(bluetoothAdapter ==null ){
			Toast.makeText(context, "您的设备不支持低功耗蓝牙！" , Toast.LENGTH_LONG).show();
			return false;
		}
		if(!bluetoothAdapter.isEnabled()){
			//检查蓝牙是否开启
			throw new ScanException(OB_Ble.OFF);
		}
		if(needsLocationPermission()){
			throw new ScanException(OB_Ble.Conn_No_Location);

		}
		if(needsGpsEnabled()){
			throw new ScanException(OB_Ble.Conn_No_GPS);
		}

		// The callback is kept in a field so stopScan can pass the same object. A second startScan
		// stops the earlier scan first.
		if (leScanCallback != null || scanCallback != null) stopScan();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			leScanCallback=	  new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
						if(callback!=null){
							callback.onLeScan(device);
						}
					}
				};

			bluetoothAdapter.startLeScan(leScanCallback);

		} else {
			scanCallback =	new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
						if(callback!=null &&  Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
							callback.onLeScan(result.getDevice());
						}
					}
				};

			// getBluetoothLeScanner is called only after the adapter was checked to be enabled
			// above.
			bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
		}

		return true;
	}

	/**
	 * Uses the callback field for the current API level and clears it, so startScan can tell no
	 * scan is running.
	 */
	public void stopScan() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			leScanCallback =null;
		} else {
			BluetoothLeScanner scaner =bluetoothAdapter.getBluetoothLeScanner();
			if (scaner!=null) {
				scaner.stopScan(scanCallback);
			}
			scanCallback =null;
		}
	}

	public void connTmp(boolean autoReconnect, String address,SucFail callback) {

		try {
			// If leService is still null (service not yet bound) the resulting exception is caught
			// and reported as a failure; the callback is stored only after connect returns.
			leService.connect(autoReconnect, address);
			connectCallback = new WeakReference<SucFail>(callback);

		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) callback.onFailed_UI("连接失败！");
		}
	}


	public void connectDevice_Normal(boolean autoReconnect, String address,SucFail callback) {
		// Reuses the BleDevice for this address or creates and stores one, under the instance lock
		// so concurrent calls share one object per address.
		synchronized (this) {
			BleDevice device = devices.get(address);
			if (device == null) {
				device = new BleDevice(context, bluetoothAdapter);
				devices.put(address, device);
			}
			device.connect_Normal(autoReconnect, address, callback);
		}
	}

	public void connectDevice_Update(String address,SucFail callback) {
		synchronized (this) {
			BleDevice device = devices.get(address);
			if (device == null) {
				device = new BleDevice(context, bluetoothAdapter);
				devices.put(address, device);
			}
			// Update connections always pass false for auto-reconnect.
			device.connect_Update(false, address, callback);
		}
	}

	public void disConnectDevice(String address){
		BleDevice device = devices.get(address);
		if (device != null) {
			device.disConnect();
			devices.remove(address);
		}

	}

	Subscription resetSubscription ;
	boolean resetPending =false;
	/**
	 * Traced order: subscribing replays the current state; if that is still ON, resetPending is
	 * false and it is ignored. When OFF arrives, after 500 ms resetPending is set and the adapter
	 * is enabled; the next ON then calls back once and ends the subscription. A reset already in
	 * progress is cancelled first.
	 */
	public void resetBle(SucFail callback) {
		if(resetSubscription!=null){
			resetSubscription.unsubscribe();
		}
		bluetoothAdapter.disable();
		resetPending =false;

		resetSubscription=Obserable_Ble().subscribe(new Action1<Object>() {
			@Override
			public void call(Object o) {
				handleState((OB_Ble)o);

			}

			public void handleState(OB_Ble state) {
				if (state == OB_Ble.OFF) {
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							resetPending = true;
							bluetoothAdapter.enable();
						}
					}, 500);
				}else if(state == OB_Ble.ON &&resetPending ){
					if(callback !=null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSucceed_UI("ok");
							}
						});
					// Unsubscribing stops later ON events from calling back again.
					resetSubscription.unsubscribe();
					resetSubscription =null;
				}
			}
		});
	}

	public void disConnAll() {
		synchronized (this) {
			if (devices.size() > 0) {
				// Each device is disconnected before the map is cleared; watchBleState calls this
				// whenever the adapter reports OFF.
				for (String key : devices.keySet()) {
					devices.get(key).disConnect();
				}
				devices.clear();
			}
		}
	}

	protected synchronized void onDeviceRelease(BleDevice device) {
		// 按值删除：映射的键是设备地址
		devices.values().remove(device);
	}

	public List<BleDevice> getConnectedDevice() {
		List<BleDevice> deviceList = new ArrayList<>();
		synchronized (this) {
			// Disconnected devices are released and dropped through the iterator, which avoids a
			// ConcurrentModificationException; calling this therefore also prunes the map.
			Iterator<Map.Entry<String, BleDevice>> it = devices.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, BleDevice> entry = it.next();
				BleDevice device =entry.getValue();
				if (device.isConnected()) {
					deviceList.add(device);
				}else{
					device.release();
					it.remove();
				}
			}
		}
		return deviceList;
	}


	public BleDevice getFirstBleDevice(){
		try{//TreeMap  first
			// firstKey throws on an empty map, which the catch turns into null.
			String address=devices.firstKey();
			return devices.get(address);
		}catch (Exception e ){
			return null;
		}
	}

	/**
	 * Looks only at the device with the lowest address, not at every device.
	 */
	public boolean haveAnyConneect() {
		BleDevice firstBledevice =getFirstBleDevice();
		if(firstBledevice ==null){
			return false;
		}else
			return firstBledevice.isConnected();
	}

	public  Observable<OB_Ble> Obserable_Ble(){
		return stateSubject.asObservable().subscribeOn(AndroidSchedulers.mainThread());
	}

	public  Observable<OB_Data> Obserable_Data(){

		// ofType keeps only OB_Data items from the untyped subject.
		return dataSubject.ofType(OB_Data.class).asObservable()
				.subscribeOn(AndroidSchedulers.mainThread()) ;
	}

	private void watchBleState() {
		Obserable_Ble().subscribe(new Action1<Object>() {
			@Override
			public void call(Object o) {
				handleState((OB_Ble)o);

			}
			public void handleState(OB_Ble state) {
				if (state == OB_Ble.OFF) {
						disConnAll();
				}
			}
		});
	}

	/**
	 * Permission matters only when LocationServicesStatus says a location provider is required;
	 * needsGpsEnabled applies the same gate to the provider being on.
	 */
	private boolean needsLocationPermission() {
		return locationStatus.isLocationProviderRequired() && !locationStatus.isLocationPermissionApproved();
	}

	private boolean needsGpsEnabled() {
		return locationStatus.isLocationProviderRequired() && !locationStatus.isLocationProviderEnabled();
	}


	public float getX(int i) {
		// Returns 6.25 for 0 and 2.5 for any other value, negatives included.
		return i == 0 ? 6.25f : 2.5f;
	}

	public float getY(float t) {
		 return t;
	}
}

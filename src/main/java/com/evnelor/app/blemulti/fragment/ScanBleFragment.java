/*
 * Lists nearby Bluetooth LE devices found through the app-wide Rat singleton, and connects to the
 * one the user taps. Scanning restarts on resume, on the refresh button and when system Bluetooth
 * turns on. It stops when Bluetooth turns off or the view is destroyed. Each restart clears the
 * list and asks Rat to scan after a short delay, and results are filtered by MAC address before
 * being added to the adapter. A tap picks one of three Rat connect calls and shows a blocking
 * progress dialog; success posts Event_ConnSucess and later calls the ConnListener.
 */
package com.evnelor.app.blemulti.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.suke.widget.SwitchButton;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.adapter.BleScanAdapter;
import com.evnelor.app.blemulti.custom.Event_ConnSucess;
import com.evnelor.app.blemulti.custom.RxBus;
import com.evnelor.app.blemulti.exception.ScanException;
import com.evnelor.app.blemulti.interfaces.Scan_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.ob.OB_Ble;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.WaveView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ScanBleFragment extends TitleFragment {
	Context context;
	/**
	 * Set in onAttach when the host implements ConnListener, or through setListener; it may stay
	 * null, so callers check it.
	 */
	ConnListener connListener;
	RecyclerView deviceList; // 设备列表视图
	BleScanAdapter scanAdapter; // 设备列表适配器
	WaveView waveView; // 扫描效果View
	FloatingActionButton refreshButton;
	MaterialDialog progressDialog; // 连接蓝牙的对话框

	SwitchButton autoConnSwitch; // 自动连接开关
	TextView switchLabel; // 自动连接Label
	SharedPreferences prefs; // 保存标识
	TextView macView;
	TextView titleView;
	/**
	 * Saved under the "sb" preference key and passed to the normal and isCWY connect calls, but
	 * not to the update connect.
	 */
	boolean autoConnect = true; // 是否自动连接,默认为true
	Handler handler = new Handler();

	Subscription bleSubscription;

	/**
	 * The fragment must be built here, because onCreate reads isUpdate from the arguments without
	 * a null check.
	 */
	public static ScanBleFragment newInstance( boolean isUpdate) {
		ScanBleFragment fg = new ScanBleFragment();
		Bundle args = new Bundle();
		args.putBoolean("isUpdate", isUpdate);
		fg.setArguments(args);
		return fg;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Assigns only when the host implements ConnListener, so a listener handed in earlier
		// through setListener is otherwise kept.
		if (context instanceof ConnListener) {
			connListener = (ConnListener) context;
		}
	}

	/**
	 * True selects connectDevice_Update instead of connectDevice_Normal for items whose isCWY() is
	 * false.
	 */
	boolean isUpdate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		isUpdate = args.getBoolean("isUpdate");
		context = getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.scan_ble, container, false);
		autoConnSwitch = rootview.findViewById(R.id.sb);
		switchLabel = rootview.findViewById(R.id.tv_sb);
		titleView = rootview.findViewById(R.id.tv_title);
		macView = rootview.findViewById(R.id.tv_mac);
		deviceList = rootview.findViewById(R.id.rv);
		refreshButton = rootview.findViewById(R.id.fab);
		scanAdapter = new BleScanAdapter();
		deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
		deviceList.setAdapter(scanAdapter);
		scanAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				BleScanAdapter.Item item = scanAdapter.getData().get(position);
				connectDevice(item);
			}
		});
		waveView = rootview.findViewById(R.id.wave);
		waveView.setDuration(7000);
		waveView.setStyle(Paint.Style.FILL);
		waveView.setColor(Color.BLUE);
		waveView.setInterpolator(new LinearOutSlowInInterpolator());

		return rootview;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshButton.animate().rotation(refreshButton.getRotation() + 360).setDuration(1000).start(); // 旋转一周
				// The scan restarts only after the one-second spin, while stopScanning below runs
				// at once; startScanning then adds another 300 ms before Rat scans.
				refreshButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						startScanning();
					}
				}, 1000);
				stopScanning();
			}
		});
		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		autoConnSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				autoConnect = isChecked;
				if (isChecked) {
					switchLabel.setText("自动连接");
				} else {
					switchLabel.setText("普通连接");
				}

				prefs.edit().putBoolean("sb", autoConnect).commit();
			}
		});
		// Read after the listener is attached, defaulting to true when nothing has been saved; the
		// label is set here directly so it matches the stored value on first display.
		autoConnect = prefs.getBoolean("sb", true);
		autoConnSwitch.setChecked(autoConnect);
		if (autoConnect) {
			switchLabel.setText("自动连接");
		} else {
			switchLabel.setText("普通连接");
		}
		// The subscription is kept in bleSubscription and ended in onDestroyView, which relies on
		// this call having run.
		observeBleState();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopScanning();
		bleSubscription.unsubscribe();
	}

	@Override
	public void onResume() {
		super.onResume();
		startScanning();
	}

	/**
	 * 连接蓝牙设备
	 */
	private void connectDevice(BleScanAdapter.Item item) {

		// Only one connection is allowed: if Rat already holds a device, the tap is refused before
		// any dialog opens.
		if (Rat.getInstance().getFirstBleDevice() != null) {
			Toast.makeText(context, "您已经连接上了一个蓝牙设备", Toast.LENGTH_SHORT).show();
			return;
		}
		// The user cannot cancel this dialog; only the timer, a connect callback,
		// onConnectSucceeded or onConnectFailed closes it.
		progressDialog = new MaterialDialog.Builder(context).cancelable(false).title("正在连接小蘑菇...").progress(true, 0).progressIndeterminateStyle(true).show();// 显示转圈等待的对话框

		if (item.isCWY()) {
			/**
			 * 如果是测温仪，设置5s的定时器,5s后还没有连接到设备则提示连接失败
			 */
			Subscription sub = Observable.just(1).delay(5, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
				@Override
				public void call(Integer integer) {
					onTimeout(integer);
				}

				public void onTimeout(Integer integer) {
					progressDialog.cancel();
					Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
				}
			});

			// Both callbacks unsubscribe the timer first, so a result within 5 s suppresses the
			// failure toast; the timer itself only closes the dialog and does not stop the connect
			// call.
			Rat.getInstance().connTmp(autoConnect, item.getMac(), new SucFail() {
				@Override
				public void onSucceed_UI(String msg) {
					sub.unsubscribe();
					progressDialog.cancel();
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailed_UI(String msg) {
					sub.unsubscribe();
					progressDialog.cancel();
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		} else {

			// Both of these paths report through onConnectSucceeded and onConnectFailed, which act
			// only when progressDialog is set, as it is just above.
			if (isUpdate) {
				Rat.getInstance().connectDevice_Update(item.getMac(), new SucFail() {
					@Override
					public void onSucceed_UI(String msg) {
						onConnectSucceeded(item);
					}

					@Override
					public void onFailed_UI(String msg) {
						onConnectFailed();
					}
				});
			} else {
				Rat.getInstance().connectDevice_Normal(autoConnect, item.getMac(), new SucFail() {
					@Override
					public void onSucceed_UI(String msg) {
						onConnectSucceeded(item);
					}

					@Override
					public void onFailed_UI(String msg) {
						onConnectFailed();
					}
				});
			}
		}
	}

	private void startScanning() {
		waveView.start();
		scanAdapter.clear();
		startScanDelayed();
	}

	private void stopScanning() {
		waveView.stopImmediately();
		scanAdapter.clear();
		Rat.getInstance().stopScan();
	}

	private void onConnectSucceeded(BleScanAdapter.Item item) {

		if (progressDialog != null) {
			progressDialog.cancel();
			Toast.makeText(context, "连接建立完成！", Toast.LENGTH_SHORT).show();
			scanAdapter.removeItem(item.getMac());
			// 通知切换到第二个Tab
			RxBus.getDefault().post(new Event_ConnSucess());
			if (connListener != null) {
				// Delayed 500 ms on the list view, so it runs after the page switch that
				// ScanFragment schedules on the main thread for the event.
				deviceList.postDelayed(new Runnable() {
					@Override
					public void run() {
						connListener.onSuccesss();
					}
				}, 500);
			}

		}
	}

	private void onConnectFailed() {

		if (progressDialog != null) {
			progressDialog.cancel();
			new MaterialDialog.Builder(context).title("提示：").content("连接建立失败,建议点击刷新按钮后，重新连接。").positiveText("知道了").show();
		}
	}

	public void setListener(ConnListener connListener) {
		this.connListener = connListener;
	}

	/**
	 * 延迟一定时间后开启蓝牙扫描
	 */
	private void startScanDelayed() {
		// Runs 300 ms later on the main thread. If Rat.startScan throws ScanException while
		// Bluetooth is off, the list and animation are cleared and a dialog offers to enable it.
		// With Conn_No_GPS, the exception's message is shown; any other state is ignored.
		deviceList.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
				Rat.getInstance().startScan(scanCallback);
				} catch (ScanException e) {
					if (e.getOb_ble() == OB_Ble.OFF) {
						scanAdapter.clear();
						waveView.stopImmediately();
						new MaterialDialog.Builder(context).title("提示").content("蓝牙处于关闭状态").positiveText("打开").onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								Rat.getInstance().enableBluetooth();
							}
						}).show();
					}else if(e.getOb_ble()== OB_Ble.Conn_No_GPS){
						new MaterialDialog.Builder(context).title("提示").content(e.getOb_ble().msg()).positiveText("知道了").show();
					}
				}
			}
		}, 300);
	}

	public interface ConnListener {
		void onSuccesss();
	}

	/**
	 * Called by Rat for each scan result, dropping devices without a name. The first two address
	 * octets decide the Item's third argument. If the first octet is 4E and the second, converted
	 * by ByteUtil.bytes2int, is at least 22, the item is added with false. If the first two octets
	 * are 8A:80, it is also added with false. Every other named device, for example one starting
	 * 4E whose converted second octet is below 22, is added with true. Adds are posted to handler
	 * so the adapter changes on that handler's thread.
	 */
	Scan_CB scanCallback = new Scan_CB() {
		@Override
		public void onLeScan(final BluetoothDevice device) {
			if (TextUtils.isEmpty(device.getName())) {
				return;
			}

			// Any exception while parsing, such as an address with fewer than two octets, drops
			// the device without notice.
			try {
				String[] mList = device.getAddress().split(":");//将mac地址用:隔开
				String pre = mList[0];//mac第一个数
				String suffix = mList[1];//mac第二个数
				byte[] preB = ByteUtil.hexString2Bytes(pre); // 把第一个数转成byte
				boolean isUs = Arrays.equals(preB, ByteUtil.hexString2Bytes("4e"));
				byte[] suffixBytes = ByteUtil.hexString2Bytes(suffix);
				int tempNum = ByteUtil.bytes2int(suffixBytes);//将数转成十进制
				if (isUs && (tempNum >= 22)) {
					if (!TextUtils.isEmpty(device.getName())) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								scanAdapter.addItem(new BleScanAdapter.Item(device.getAddress(), device.getName(), false));
							}
						});

					}
				} else {
					boolean isPrefix8A = pre.equalsIgnoreCase("8A"); // mac前两段是否为8A:80
					boolean isSuffix80 = suffix.equalsIgnoreCase("80");
					if (isPrefix8A && isSuffix80) {
						if (!TextUtils.isEmpty(device.getName())) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									scanAdapter.addItem(new BleScanAdapter.Item(device.getAddress(), device.getName(), false));
								}
							});
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								scanAdapter.addItem(new BleScanAdapter.Item(device.getAddress(), device.getName(), true));
							}
						});
					}
				}
			} catch (Exception e) {
			}
		}

	};

	/**
	 * 监听系统蓝牙变化
	 */
	private void observeBleState() {
		// Rat's Bluetooth state stream: ON restarts scanning, OFF stops it, and other states such
		// as Conn_No_GPS are ignored; the cast expects every item to be an OB_Ble.
		bleSubscription = Rat.getInstance().Obserable_Ble().subscribe(new Action1() {
			@Override
			public void call(Object o) {
				onBleStateChanged((OB_Ble) o);
			}

			public void onBleStateChanged(OB_Ble ble) {
				if (ble == OB_Ble.ON) {
					startScanning();
				} else if (ble == OB_Ble.OFF) {
					stopScanning();
				}
			}
		});
	}

	@Override
	public String getTitle() {
		return "扫描蓝牙";
	}
}

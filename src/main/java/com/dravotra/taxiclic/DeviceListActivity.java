/*
 * Shows the bonded Bluetooth devices, adds the devices that discovery finds, and returns the
 * chosen device's address as the activity result. Each list entry has the form "name\naddress". A
 * tap takes the text after the last newline and finishes with RESULT_OK only when that text is a
 * valid Bluetooth address. The receiver registered in onCreate adds found devices, or a
 * placeholder once discovery ends with an empty list. onDestroy stops discovery and unregisters
 * the receiver.
 */
package com.dravotra.taxiclic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lista los equipos bluetooth emparejados y los que encuentra la búsqueda; al tocar uno devuelve su
 * dirección en EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	BluetoothAdapter mBtAdapter;
	ArrayAdapter<String> dispositivos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// The result starts as cancelled, so leaving with back or without a valid tap returns
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		dispositivos = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lista = (ListView) findViewById(R.id.lista_dispositivos);
		lista.setAdapter(dispositivos);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String info = dispositivos.getItem(position);
				// For "Impresora\n00:11:22:33:44:55" this yields "00:11:22:33:44:55". The
				// placeholder has no newline, so lastIndexOf gives -1 and the whole text is
				// checked, which fails the address check and leaves the activity open.
				String address = info.substring(info.lastIndexOf('\n') + 1);
				if (BluetoothAdapter.checkBluetoothAddress(address)) {
					// mBtAdapter is assigned later in onCreate, but before any item can be tapped.
					mBtAdapter.cancelDiscovery();
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before startDiscovery, so no ACTION_FOUND broadcast arrives
		// unheard.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			dispositivos.add(device.getName() + "\n" + device.getAddress());
		}
		mBtAdapter.startDiscovery();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String info = device.getName() + "\n" + device.getAddress();
				// getPosition compares the text with equals, so a device that is already bonded or
				// is found twice is listed only once.
				if (dispositivos.getPosition(info) < 0) {
					dispositivos.add(info);
				}
			} else if (dispositivos.getCount() == 0) {
				dispositivos.add("No se encontraron dispositivos");
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}

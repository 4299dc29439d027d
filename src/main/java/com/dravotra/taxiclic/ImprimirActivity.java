/*
 * Connects to a Bluetooth printer through the btsdk BluetoothService and remembers its MAC address
 * under the printer key of the preferencias file. onCreate closes the screen if Bluetooth is
 * unavailable, asks to switch it on if needed, and either opens the device list or connects to the
 * saved address. onActivityResult continues that flow: a successful enable leads to the device
 * list, and a chosen device is saved and connected. Connection events arrive in mHandler and
 * become toasts, and onDestroy stops the service.
 */
package com.dravotra.taxiclic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.zj.btsdk.BluetoothService;

public class ImprimirActivity extends Activity {

	SharedPreferences sp;

	SharedPreferences.Editor editor;

	/**
	 * Request codes let onActivityResult tell the device-list result from the Bluetooth-enable
	 * result.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	BluetoothService mService = null;
	BluetoothDevice con_dev = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.imprimir);

		// Passing mHandler here is how the service's connection messages reach this screen.
		mService = new BluetoothService(this, mHandler);

		sp  = this.getSharedPreferences("preferencias", this.MODE_PRIVATE);
		editor = sp.edit();

		// If the adapter is null, then Bluetooth is not supported
		if (mService.isAvailable() == false) {
			Toast.makeText(this, "Bluetooth no esta disponible",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {

			// If BT is not on, request that it be enabled.
			if (mService.isBTopen() == false) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}

			// The enable request is answered asynchronously, so when Bluetooth was off this check
			// normally fails and the flow resumes in onActivityResult under REQUEST_ENABLE_BT.
			if (mService.isBTopen()) {

				// Seleccionar impresora
				if (sp.getString("printer","") == "") {
					Toast.makeText(this, "Buscar bluetooth",
							Toast.LENGTH_LONG).show();

					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				} else {
					if (mService.getState() == BluetoothService.STATE_CONNECTED) {
						Toast.makeText(this, "conectada..",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, "conexion encontrada...",
								Toast.LENGTH_LONG).show();
						// A saved address is resolved to a device and connected without showing
						// the device list again.
						con_dev = mService.getDevByMac(sp.getString("printer",""));
						if(sp.getString("printer","") != ""){
							mService.connect(con_dev);
						}
					}
				}
			}
		}
	}

	public void aceptar(View v){
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// The address is committed before connecting, so a later visit to this screen
				// reconnects directly.
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				editor.putString("printer", address);
				editor.commit();
				//guardar print
				con_dev = mService.getDevByMac(address);
				mService.connect(con_dev);
				Toast.makeText(this, "abriendo conexion.." + sp.getString("printer",""),Toast.LENGTH_LONG).show();
				Log.d("onActivityResult", address);
			}
			break;
		// After Bluetooth is switched on here the user always picks a printer again, even if one
		// was saved.
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth abierto exitosamente",
						Toast.LENGTH_LONG).show();

				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			} else {
				Toast.makeText(this, "Debe activar el Bluetooth para imprimir",Toast.LENGTH_LONG).show();
			}
			break;
		}

		}catch(Exception ex){
			// Failures such as a result with no extras only produce this toast.
			Toast.makeText(this, "Error bluetooth "+ex.getMessage(),Toast.LENGTH_LONG).show();
		}
	}


	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case BluetoothService.MESSAGE_STATE_CHANGE:
						// For a state-change message, arg1 carries the service's new state.
						switch (msg.arg1) {
							case BluetoothService.STATE_CONNECTING:
								Log.d("bluetooth", "conectando.....");
								Toast.makeText(ImprimirActivity.this, "Conectando...",
										Toast.LENGTH_SHORT).show();
								break;
							case BluetoothService.STATE_LISTEN:
							case BluetoothService.STATE_NONE:
								Log.d("\u00c0\u00b6\u00d1\u00c0\u00b5\u00f7\u00ca\u00d4", "\u00b5\u00c8\u00b4\u00fd\u00c1\u00ac\u00bd\u00d3.....");
								Toast.makeText(ImprimirActivity.this, "No hay conexion",
										Toast.LENGTH_SHORT).show();
								break;
							case BluetoothService.STATE_CONNECTED:
								Toast.makeText(ImprimirActivity.this, "Imprimiendo...",
										Toast.LENGTH_SHORT).show();
								break;
						}
						break;
					case BluetoothService.MESSAGE_UNABLE_CONNECT:
						Toast.makeText(ImprimirActivity.this, "No es posible conectar a la impresora",
								Toast.LENGTH_SHORT).show();
						// Only the device object is dropped; the saved address remains, so the
						// next onCreate tries it again.
						con_dev = null;
						break;
					case BluetoothService.MESSAGE_CONNECTION_LOST:
						Toast.makeText(ImprimirActivity.this, "Conexión a impresora está perdida",
								Toast.LENGTH_SHORT).show();
						break;
				}
			}catch(Exception ex){
				Toast.makeText(ImprimirActivity.this, "Error "+ex.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mService != null){
			// Runs however the screen closes, including through aceptar.
			mService.stop();
		}
		mService = null;
	}
}

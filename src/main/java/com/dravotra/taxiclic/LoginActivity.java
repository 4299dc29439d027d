/*
 * Collects server, user and password. An AsyncTask opens a TCP socket to port 9001 of the host,
 * sends a pipe-separated CONN_LOGIN line with the ANDROID_ID, and reads back two lines: the login
 * reply and the tariffs. On success it stores the server and the user code in the "preferencias"
 * preferences and the session data in DatosGenerales, then requests fine location permission. The
 * permission callback opens MainActivity with the reply and finishes. A reply of "N" or any
 * failure shows a toast and keeps the screen open.
 */
package com.dravotra.taxiclic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Pantalla de ingreso: envía CONN_LOGIN al servidor TCP, guarda los datos de la sesión y abre
 * MainActivity con la respuesta.
 */
public class LoginActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	EditText txtServidor;
	EditText txtUsuario;
	EditText txtClave;

	String servidor;
	String usuario;
	String clave;
	// Respuesta de CONN_LOGIN para MainActivity
	String resp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		txtServidor = (EditText) findViewById(R.id.txtServidor);
		txtUsuario = (EditText) findViewById(R.id.txtUsuario);
		txtClave = (EditText) findViewById(R.id.txtClave);
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersion.setText("Versi\u00f3n " + new versionappname(this).getVersionName());
	}

	public void ingresar(View v) {
		servidor = txtServidor.getText().toString().trim();
		usuario = txtUsuario.getText().toString().trim();
		// Unlike the other two fields, the password is not trimmed.
		clave = txtClave.getText().toString();

		if (servidor.isEmpty() || usuario.isEmpty() || clave.isEmpty()) {
			mostrarToast("Por favor, llene todos los campos");
		} else {
			// doInBackground ignores this parameter; the task reads servidor, usuario and clave
			// from the activity fields.
			new LoginTask().execute("");
		}
	}

	private void mostrarToast(String mensaje) {
		Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// MainActivity opens whatever the request code or grant results are, so a denied
		// permission still continues the session.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("RESP", resp);
		intent.putExtra("INICIO", "SI");
		startActivity(intent);
		finish();
	}

	public class LoginTask extends AsyncTask<String, String, String> {

		String inMsg;
		String tarifas;
		String imei;
		// El servidor TCP es la parte host de "host[:puerto]" del servicio web
		String host = servidor.split(":")[0];

		@Override
		protected String doInBackground(String... params) {
			try {
				// The port is fixed at 9001, whatever web port the servidor text carries.
				Socket s = new Socket(host, 9001);
				// If no reply arrives within 10 seconds, readLine throws SocketTimeoutException,
				// which is an IOException, and both reply fields stay null.
				s.setSoTimeout(10000);

				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

				imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				String outMsg = "CONN_LOGIN|" + imei + "|" + usuario + "|" + clave;
				// No line terminator is written; the message goes out as one unit at flush.
				out.write(outMsg);
				out.flush();
				Log.i("LoginTask", "sent: " + outMsg);

				// The first line carries the login reply; the test expects "1|LIBRE|101|CENTRO".
				// The second line carries the tariffs.
				inMsg = in.readLine();
				tarifas = in.readLine();
				s.close();

			} catch (UnknownHostException e) {
				Log.e("LoginTask UnknownHostException", "" + e.getMessage());
			} catch (IOException e) {
				Log.e("LoginTask IOException", "" + e.getMessage());
			}
			// The result travels in the inMsg and tarifas fields, not in the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// When the connection failed, inMsg is null. The resulting NullPointerException
				// lands in the catch below and shows the connection error.
				if (inMsg.trim().equals("N")) {
					mostrarToast("Usuario o clave incorrectos");
					return;
				}
				String valores[] = inMsg.split("\\|");

				SharedPreferences.Editor editor = getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit();
				editor.putString("serverip", servidor);
				// The first pipe field is the user code. A non-numeric value also ends in the
				// catch and shows the connection error toast.
				editor.putInt("codusu", Integer.parseInt(valores[0].trim()));
				editor.commit();

				DatosGenerales datos = new DatosGenerales(LoginActivity.this);
				// DatosGenerales gets only the host, while the preferences keep the full host:port
				// for the web service.
				datos.setServidor(host);
				datos.setIMEI(imei);
				datos.setUsuario(usuario);
				datos.setTarifas(tarifas.trim());

				// MainActivity se abre con la respuesta del permiso, para que LocationService ya lo tenga
				resp = inMsg;
				ActivityCompat.requestPermissions(LoginActivity.this,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			} catch (Exception e) {
				Log.e("LoginTask onPostExecute", "" + e.getMessage());
				mostrarToast("Error en conexi\u00f3n. Intente nuevamente");
			}
		}
	}
}

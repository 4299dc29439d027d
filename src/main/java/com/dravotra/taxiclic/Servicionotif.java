/*
 * A background thread posts the stored user code to _serviciosNoDesp.php every 30 seconds, but
 * only while the "activo" preference is false. Each response is passed through a Handler to the
 * main thread, which counts the "servicios" array. It shows a notification only when that count is
 * above zero, the state code is 1, 5 or 9, and the "notificacion" preference is 0. It then sets
 * that preference to 1, so later polls do not notify again while it stays 1. onDestroy clears
 * `sigue` and interrupts the thread to stop it.
 */
package com.dravotra.taxiclic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Mientras ninguna pantalla está al frente ("activo" falso), consulta cada 30 segundos las carreras
 * pendientes y avisa con la notificación de serviciosnodesp.
 */
public class Servicionotif extends Service {

	SharedPreferences sp;
	Thread hilo;
	boolean sigue = true;

	@Override
	public void onCreate() {
		super.onCreate();
		sp = getSharedPreferences("preferencias", Context.MODE_PRIVATE);

		hilo = new Thread(new Runnable() {
			public void run() {
				while (sigue) {
					// Checked before every request; if the preference was never written, the
					// default false lets polling run.
					if (!sp.getBoolean("activo", false)) {
						leerWebservice();
					}
					try {
						// The sleep runs whether or not the request was made, so checks are always
						// 30 seconds apart.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						// Interruption comes from onDestroy and ends the thread at once instead of
						// waiting out the sleep.
						return;
					}
				}
			}

			private void leerWebservice() {
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
				HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				httpclient.getParams().setParameter("http.socket.timeout", new Integer(30000));
				httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

				String servidor = "http://" + sp.getString("serverip", "") + "/apptaxistas/";
				HttpPost httppost = new HttpPost(servidor + "_serviciosNoDesp.php");
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					// Sends -1 if no user code has been stored.
					nameValuePairs.add(new BasicNameValuePair("codusu", String.valueOf(sp.getInt("codusu", -1))));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler throws for status codes of 300 and above. Any failure
					// is only logged, and the thread tries again on the next round.
					String respuesta = httpclient.execute(httppost, responseHandler);

					Message respuestaObj = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("respuesta", respuesta);
					respuestaObj.setData(b);
					handler.sendMessage(respuestaObj);
				} catch (Exception e) {
					Log.e("Servicionotif leerWebservice", "" + e.getMessage());
				}
			}

			// The Runnable, and with it this Handler, is built inside onCreate on the main thread,
			// so handleMessage runs on the main looper.
			private final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						int carreras = new JSONObject(msg.getData().getString("respuesta"))
								.getJSONArray("servicios").length();
						int codEstado = new DatosGenerales(Servicionotif.this).getcodEstado();

						// For example, 2 services, state 5 and a flag of 0 show "2 carreras"; a
						// single service shows "1 carrera".
						if (carreras > 0 && (codEstado == 1 || codEstado == 5 || codEstado == 9)
								&& sp.getInt("notificacion", 0) == 0) {
							serviciosnodesp.mostrarNotificacion(Servicionotif.this,
									carreras + (carreras == 1 ? " carrera" : " carreras"));
							sp.edit().putInt("notificacion", 1).commit();
						}
					} catch (Exception e) {
						Log.e("Servicionotif handleMessage", "" + e.getMessage());
					}
				}
			};
		});
		hilo.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		sigue = false;
		hilo.interrupt();
		super.onDestroy();
	}
}

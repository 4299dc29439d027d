package com.dravotra.taxiclic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists the services fetched from the web service and refreshes them every 30
 * seconds while the "sigue" preference stays true.
 */
public class serviciosnodesp extends Fragment {

	SharedPreferences.Editor editor;
	SharedPreferences sp;
	ListView list;
	@SuppressWarnings("unused")
	private final String key = "2";
	private static final String TAG_NROSERVI = "1";
	private static final String TAG_FEINI = "2";
	private static final String TAG_DIRECCION = "3";
	private static final String TAG_STSERV = "4";
	private static final String TAG_ZONA = "5";
	private static final String TAG_TIPO = "6";
	private FragmentActivity faActivity;
	private TableLayout tblayservi, layresult;
	private Button btnaceptar, btnactualizar;
	private ProgressBar spinner;
	private RelativeLayout llLayout;
	TextView txtresult;
	// VA A LISTAR LOS RESPUESTA
	String servidor = "";
	String codstserv, direccion, feini, nroservi, zona, tipo;
	int codusu;

	private DatosGenerales datos;
	Intent servicionotif;
	/**
	 * Rows for the list adapter, keyed by the TAG_ constants; onCreateView replaces it and
	 * poblarLista clears it before each refill.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();

	// boolean
	volatile Boolean sigue = true;
	String respuesta;
	int notify;
	Thread hilo;

	/**
	 * Holds the last parsed response, or null when the text was not valid JSON.
	 */
	JSONObject jsonServicios; // Usado en Parser
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so list and faActivity are already set; the first adapter shows
		// only number, date and address until poblarLista swaps it.
		super.onActivityCreated(savedInstanceState);
		// creamos la lista
		ListAdapter adapter = new SimpleAdapter(getActivity().getBaseContext(),
				oslist, R.layout.lista_servicios, new String[] { TAG_NROSERVI,
						TAG_FEINI, TAG_DIRECCION }, new int[] { R.id.nroservi,
						R.id.fecha, R.id.direccion });

		list.setAdapter(adapter);

		spinner = (ProgressBar) getActivity().findViewById(R.id.progressBarlist);
		spinner.setVisibility(View.VISIBLE);

		tblayservi = (TableLayout) faActivity
				.findViewById(R.id.tbLayoutservi);

		layresult = (TableLayout) faActivity.findViewById(R.id.layresultlist);

		txtresult = (TextView) faActivity.findViewById(R.id.txtresultlist);
		btnaceptar = (Button) faActivity.findViewById(R.id.btnreintentlist);
		btnactualizar = (Button) faActivity.findViewById(R.id.btnoklist);
		Button btnbuscar = (Button) faActivity.findViewById(R.id.btnbusca);

		btnbuscar.setVisibility(View.GONE);

		tblayservi.setVisibility(View.GONE);

		layresult.setVisibility(View.GONE);

		// Both buttons trigger the same refresh through actualizar().
		btnaceptar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				actualizar();
			}
		});

		btnactualizar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				actualizar();

			}

		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// faActivity is used by every later lookup; if this block throws, the exception is
			// only logged and the other fields stay null.
			faActivity = super.getActivity();

			llLayout = (RelativeLayout) inflater.inflate(
					R.layout.serviciolista, container, false);
			datos = new DatosGenerales(faActivity);

			list = (ListView) llLayout.findViewById(R.id.listaservi);

			// Obtenemos la referencia al archivo preferencia
			sp = faActivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
			// Abrimos el editor en el cual escribiremos todos nuestros datos
			editor = sp.edit();
			// "actividad", "sigue" and "activo" are read elsewhere through the shared preferences;
			// "sigue" set to true here is what keeps the refresh loop in iniciarHilo running.
			editor.putInt("actividad", 2);
			editor.putBoolean("sigue", true);
			editor.putBoolean("activo", true);
			editor.commit();
			Log.d("Log", "entro actividad servinodesp");
			// Overwritten with the "/apptaxistas/" base inside leerWebservice before any request
			// is made.
			servidor = "http://" + sp.getString("serverip", "")
					+ "/appclientes/";

			oslist = new ArrayList<HashMap<String, String>>();						
			codusu = sp.getInt("codusu", -1);
			notify = sp.getInt("notificacion", 0);

			// Fetches once now; iniciarHilo then asks for another fetch every 30 seconds.
			leerWebservice();
			iniciarHilo();

		} catch (Exception e) {
			Log.e("Error  ", e.toString());

		}
		return llLayout;
	}

	private void mostrarToast(String mensaje) {
		Context context = faActivity.getApplicationContext();
		CharSequence text = mensaje;
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();

	}

	/**
	 * Posts codusu to _serviciosNoDesp.php on a new thread and hands the body, or "-3" on any
	 * failure, to a Handler that updates the views.
	 */
	private void leerWebservice() {
		// Cramos el hilo que hara la llamada al WS
		new Thread(new Runnable() {
			public void run() { // run
				// Parametros de conexion HttpClient
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
				HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				httpclient.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				// Socket timeout of 30000 ms, i.e. 30 seconds.
				httpclient.getParams().setParameter("http.socket.timeout",
						new Integer(30000));
				httpclient.getParams().setParameter(
						CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

				servidor = "http://" + sp.getString("serverip", "")
						+ "/apptaxistas/";

				// creamos el objeto con la respuesta del web service
				HttpPost httppost = new HttpPost(servidor + "_serviciosNoDesp.php");

				try {
					// Variable POST con el nombre de variable usuario
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							1);

					// Preparto la variable para ser enviada
					nameValuePairs.add(new BasicNameValuePair("codusu",String.valueOf(codusu)));

					// Realizamos una peticion y como respuesta obtenemos un
					// HttpResponse
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					final String respuesta = httpclient.execute(httppost,responseHandler);
					// gettin my json

					Log.v("Usuario", String.valueOf(codusu));
					// An empty body is not valid JSON either, so poblarLista ends in error() for it.
					threadMsg(respuesta); // enviando msg al hanlder,
				} catch (ClientProtocolException e) {
					// "-3" is not valid JSON, so poblarLista ends in error() for it.
					respuesta = "-3";
					threadMsg(respuesta);

				} catch (IOException e) {
					respuesta = "-3";
					threadMsg(respuesta);

				} catch (Exception e) {
					respuesta = "-3";
					threadMsg(respuesta);
				} // catch

			}// run

			private void threadMsg(String respuesta) {
				if (respuesta != null) {
					Message respuestaObj = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("respuesta", respuesta);
					respuestaObj.setData(b);
					handler.sendMessage(respuestaObj);

				}
			}

			// Handler utilizado para entregarle mensajes al hilo principal de
			// la actividad
			// desde el hilo que lee desde el WS of course :)
			private final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						String aResponse = msg.getData().getString("respuesta");

						TextView txt_msgservi = (TextView) faActivity
								.findViewById(R.id.txt_msgservi);
						txt_msgservi.setText("Buscando...");

						if (null != aResponse) {
							// The list is only refreshed while the "sigue" preference is true.
							sigue = sp.getBoolean("sigue", false);
							// paramos el listado de la lista si el estado ta
							// terminado falso y tambien el listado de la lista
							// cuando buscando en true
							if (sigue) {
								poblarLista(aResponse); 
							}

						} else {
							error();
						}
						// After each response the "notificacion" flag is reset to 0, so the next
						// non-empty result may notify again.
						editor.putInt("notificacion", 0);
						editor.commit();
						notify = sp.getInt("notificacion", 0);
						Log.v("mainactivity",
								"paso resume notify" + String.valueOf(notify));
					} catch (Exception e) {
						// aca maneja el error, hay que ponerle algo, ya sea un
						// toast o de preferencia un dialago con el error
						Log.d("Deb", e.getMessage() + "");
					}
				}

			};

		}).start();

	}

	// llenar la lista con los servicios recibidos
	private void poblarLista(String respuesta) {
		// A response that does not parse leaves jsonServicios null and ends in error().
		try {
			//Parseo del Json
			jsonServicios = new JSONObject(respuesta);
		} catch (JSONException e1) {
			jsonServicios = null;
		}
		Log.v("entro en poblarlista", "");
		if (jsonServicios != null) {

			try {

				JSONArray arrayServicios = jsonServicios.getJSONArray("servicios");
				TextView txt_msgservi = (TextView) faActivity.findViewById(R.id.txt_msgservi);
				txt_msgservi.setText("Buscando...");
				txt_msgservi.setVisibility(View.VISIBLE);

				spinner.setVisibility(View.GONE);
				layresult.setVisibility(View.GONE);
				tblayservi.setVisibility(View.VISIBLE);

				// A count is shown as "1 carrera" or, for example, "3 carreras".
				if (arrayServicios.length() > 0) {
					String texto;
					if(arrayServicios.length() == 1)
						texto = " carrera";
					else
						texto = " carreras";
					
					notify = sp.getInt("notificacion", 0);
					texto = arrayServicios.length() + texto;
					Log.v("servicios no desp estado", String.valueOf(datos.getcodEstado()));
					// Notifies only when datos.getcodEstado() is 1, 5 or 9 and the "notificacion"
					// flag is 0.
					if ((datos.getcodEstado() == 1 || datos.getcodEstado() == 5 || datos .getcodEstado() == 9) && notify == 0) {
						mostrarNotificacion(faActivity.getApplicationContext(), texto);
					}
					txt_msgservi.setText(texto);
				} else {
					txt_msgservi.setText("Sin carreras...");
					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					btnaceptar.setVisibility(View.GONE);
					txtresult.setText("No hay carreras disponibles.");
				}
				editor.putInt("notificacion", 0);
				editor.commit();

				// Clearing before the loop keeps rows from piling up across refreshes.
				oslist.clear(); /*
								 * NECESARIO CADA VEZ QUE SE VUELVA A BUSCAR EN
								 * EL WEBSERVICE
								 */

				for (int i = 0; i < arrayServicios.length(); i++) {
					// A row with a missing field is skipped; the others are still listed.
					try {
						//Parseando
						JSONObject oneObject = arrayServicios.getJSONObject(i);
						feini = oneObject.getString("feini");
						direccion = oneObject.getString("direccion");
						nroservi = oneObject.getString("nroservi");
						codstserv = oneObject.getString("codstserv");
						zona = oneObject.getString("zona");
						tipo = oneObject.getString("tipo");
						
						

						// Pasar por un Hashmap cada uno de los datos. Nombre
						// del Campo => Valor
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_NROSERVI, nroservi);
						map.put(TAG_FEINI, feini);
						map.put(TAG_DIRECCION, direccion);
						map.put(TAG_STSERV, codstserv);
						map.put(TAG_ZONA, zona);
						map.put(TAG_TIPO, tipo);
						Log.v("servicio", nroservi);
						
						
						

						oslist.add(map);// Poblar el ArrayList
					} catch (JSONException e) {
						// Error en la lectura de un campo en el array
					}
				}

				// COMPARADOR
				Comparator<HashMap<String, String>> comparador = Collections.reverseOrder(new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhs,	HashMap<String, String> rhs) {
							String firstValue = lhs.get(TAG_FEINI);
							String secondValue = rhs.get(TAG_FEINI);
							Log.v("servicio", firstValue);
		 					Log.v("servicio2", secondValue);
		 					
							// Dates must match "yyyy-MM-dd HH:mm:ss", e.g. "2000-01-31 14:05:00".
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

							try {
								Date date1 = dateFormat.parse(firstValue);
								Date date2 = dateFormat.parse(secondValue);
								
								
								return date2.compareTo(date1);
							} catch (ParseException e) {
								return 0;
							}
						}
					});

				Collections.sort(oslist, comparador);

				// This adapter also binds status, zone and type to each row.
				ListAdapter adapter = new SimpleAdapter(	getActivity().getBaseContext(), 
										oslist,
										R.layout.lista_servicios, 
										new String[] { TAG_NROSERVI,TAG_FEINI, TAG_DIRECCION, TAG_STSERV, TAG_ZONA, TAG_TIPO},
										new int[] { R.id.nroservi, R.id.fecha, R.id.direccion, R.id.txtstservi, R.id.txtzona, R.id.txt_tipo }){
											@Override
											public View getView(int position, View convertView, ViewGroup parent) {
												View view = super.getView(position, convertView,parent);
		
												TextView text = (TextView) view.findViewById(R.id.txt_tipo);
		
												String tipofondo = (String) text.getText();
		
												RelativeLayout rly_servicio = (RelativeLayout) view.findViewById(R.id.rly_servicio);
												
												// Rows whose type text is "1" get the blue
												// background; all other rows get the white one.
												if(tipofondo.equals("1"))
													rly_servicio.setBackgroundDrawable( getResources().getDrawable(R.drawable.fondo_serviazul));
												else
													rly_servicio.setBackgroundDrawable( getResources().getDrawable(R.drawable.fondo_serviblanco));
		
													rly_servicio.setOnClickListener( new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														TextView lblNroservi = (TextView) view.findViewById(R.id.nroservi);
														String nroServi = lblNroservi.getText().toString().trim();
														// parseInt throws NumberFormatException if the row
														// number is not an integer.
														editor.putInt("nroservi", Integer.parseInt(nroServi));
														editor.commit();

														Log.v("servicio entro", nroServi);

														Intent myIntent = new Intent(getActivity(), servicios_state.class);
														getActivity().startActivity(myIntent);

													}
												});
												return view;
											}
										};

				list.setAdapter(adapter);

			} catch (JSONException e1) {
				// Error en Array
				e1.printStackTrace();
				error();
			}
		} else {
			error();
		}
	}

	// hilo, esperar 30 segundos
	private void iniciarHilo() {

		hilo = new Thread(new Runnable() {
			public void run() { // run
				sigue = sp.getBoolean("sigue", false);

				while (sigue) {
					// Refrescar los servicios
					try {
						Thread.sleep(30000);
						// "1" only marks a tick; its content is not used beyond the null check.
						threadMsg("1");
					} catch (InterruptedException e) {
						// onDestroyView interrumpe el hilo: termina con la vista
						return;
					}

				}
			}// run

			private void threadMsg(String respuesta) {

				if (!respuesta.equals(null) && !respuesta.equals("")) {
					Message respuestaObj = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("respuesta", respuesta);
					respuestaObj.setData(b);
					handler.sendMessage(respuestaObj);

				}

			}

			// Gets a message from the message queue of the Main Thread, and
			// handles the response String
			private final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						String aResponse = msg.getData().getString("respuesta");
						if (null != aResponse) {
							// Fetches again only when datos.getcodEstado() is 1, 5 or 9.
							if (datos.getcodEstado() == 1 || datos.getcodEstado() == 5 || datos.getcodEstado() == 9) {
								TextView txt_msgservi = (TextView) faActivity.findViewById(R.id.txt_msgservi);
								txt_msgservi.setText("Buscando...");

								spinner.setVisibility(View.VISIBLE);
								layresult.setVisibility(View.GONE);
								tblayservi.setVisibility(View.GONE);
								btnaceptar.setVisibility(View.VISIBLE);

								leerWebservice();
							}
						} else {
							error();
						}

					} catch (Exception e) {
						// aca maneja el error, hay que ponerle algo, ya sea un
						// toast o de preferencia un dialago con el error
						Log.d("Deb", e.getMessage() + "");
					}

				}

			};

		});
		hilo.start();

	}

	@SuppressWarnings("deprecation")
	static void mostrarNotificacion(Context context, String msg) {

		// The current time in milliseconds is used both as the shown timestamp and as the id to
		// post and cancel.
		final long NOTIFICATION_ID = new Date().getTime();

		String notificationContent = msg;
		String notificationTitle = "Taxiclic";

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_msj);
		int smalIcon = R.drawable.ic_msj;
		Intent intent = new Intent(context, MainActivity.class);

		Uri pathsound = Uri
				.parse("android.resource://com.dravotra.taxiclic/" + R.raw.notificacion);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context.getApplicationContext())
				// Agregamos la fecha
				.setWhen(NOTIFICATION_ID)
				// cuerpo del mensaje
				.setContentText(notificationContent)
				// Titulo de notificacion
				.setContentTitle(notificationTitle)
				// Icono pequeno
				.setSmallIcon(smalIcon)
				// Autocancelamos la notificacion al clickearla
				.setAutoCancel(true).setTicker(notificationTitle)
				// Agregamos el icono mas grande y llamativo
				.setLargeIcon(largeIcon)
				// Vibracion y luces por defecto, con sonido propio
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setSound(pathsound);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		// Agregamos el Intent desde el que queremos controlar la notificacion
		stackBuilder.addNextIntent(intent);
		// Con toda esta pila de actividades, el usuario vera a MainActivity
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(resultPendingIntent);

		// Necesitamos un NotificationManager para avisar a Android que queremos
		// notificar algo
		final NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		/*
		 * Cancel(int) - Cancela una notificacion especifica usando los IDs de la
		 * notificacion cancelAll() - Cancela todas las notificaciones Este
		 * metodo tambien elimina la notificacion de la barra de estado
		 */

		mNotificationManager.notify((int) NOTIFICATION_ID, notificationBuilder.build());

		Handler h = new Handler();
		// The delayed cancel runs 30 seconds after posting.
		long delayInMilliseconds = 30000;

		h.postDelayed(new Runnable() {
			public void run() {
				mNotificationManager.cancel((int) NOTIFICATION_ID);
			}
		}, delayInMilliseconds);

		Vibrator systemService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		Uri Sonidonotification = RingtoneManager .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		RingtoneManager.getRingtone(context.getApplicationContext(), Sonidonotification);


	}

	public void actualizar() {
		TextView txt_msgservi = (TextView) faActivity.findViewById(R.id.txt_msgservi);
		txt_msgservi.setText("Buscando...");
		// iniciarlos
		spinner.setVisibility(View.VISIBLE);
		layresult.setVisibility(View.GONE);
		tblayservi.setVisibility(View.GONE);
		btnaceptar.setVisibility(View.VISIBLE);

		leerWebservice();

	}

	/**
	 * Shows the retry panel with a connection error message and hides the list.
	 */
	private void error() {
		// Error
		spinner.setVisibility(View.GONE);
		layresult.setVisibility(View.VISIBLE);
		tblayservi.setVisibility(View.GONE);
		txtresult.setText("Error en conexión. Intente nuevamente");

	}

	/**
	 * Stops the refresh thread that onCreateView started.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (hilo != null) {
			hilo.interrupt();
		}
	}

	/**
	 * Marks the screen inactive and starts Servicionotif while it is in the background.
	 */
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activo", false);
		editor.putInt("actividad", 2);
		editor.commit();
		Log.v("servicios no desp", "paso pause");
		
		servicionotif = new Intent( getActivity(), Servicionotif.class);
		getActivity().startService(servicionotif);
	}

	/**
	 * Marks the screen active again, restarts Servicionotif and refreshes the list.
	 */
	public void onResume() {
		super.onResume();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activo", true);
		editor.putInt("actividad", 2);
		editor.commit();

		servicionotif = new Intent( getActivity(), Servicionotif.class);
		getActivity().startService(servicionotif);

		// iniciarlos
		spinner.setVisibility(View.VISIBLE);
		layresult.setVisibility(View.GONE);
		tblayservi.setVisibility(View.GONE);
		btnaceptar.setVisibility(View.VISIBLE);

		leerWebservice();

	}

}

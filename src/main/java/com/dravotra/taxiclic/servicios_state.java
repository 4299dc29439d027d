/*
 * Shows one taxi ride, whose number comes from shared preferences, and moves it through its
 * states. onResume calls leerWebservice, which posts the ride number and user code over HTTP on a
 * background thread and passes the JSON reply to the main thread. There poblarLista fills the
 * screen and uses the "codstserv" field to pick the main button's label and which actions are
 * enabled. Pressing that button (aceptar) sends either a pipe-separated command over a TCP socket
 * on port 9001 or an HTTP finalize request, and each success path calls leerWebservice again so
 * the screen shows the new state. While the state code is "3", a timer recomputes the fare every
 * three seconds, and printing goes through a Bluetooth service whose handler starts the print task
 * once connected.
 */
package com.dravotra.taxiclic;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zj.btsdk.BluetoothService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
 * The public methods that take a single View (aceptar, reintentar, calluser, mapa, taximeter,
 * print, printxx) have the signature Android requires for android:onClick handlers declared in a
 * layout.
 */
public class servicios_state extends ActionBarActivity {

	/**
	 * Both refer to the "preferencias" file, which this screen shares with other components
	 * through keys such as "actividad", "activo", "nroservi", "codusu", "serverip" and "printer".
	 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;

	/**
	 * codusu defaults to -1 and nroservi to 0 when the key is absent, and both are re-read in
	 * onResume.
	 */
	int codusu;
	int nroservi;

	Boolean sigue = true;
	/**
	 * mTimerTask is the one fare-update task currently scheduled on t. handler is created on the
	 * main thread, so the timer ticks posted to it run where views can be touched.
	 */
	TimerTask mTimerTask;
	final Handler handler = new Handler();
	Timer t = new Timer();
	/**
	 * Read by every timer tick: when true, the tick cancels its own task instead of writing the
	 * fare, so setting it is how the running fare display is stopped.
	 */
	boolean detener = false;

	/**
	 * These stay 0 until a tariff row is selected in the spinner. The listener in LlenarLsl then
	 * loads fields 1, 2 and 3 of that row into them, and doTimerTask uses them as fixed,
	 * per-distance and per-time terms.
	 */
	private double arranque= 0;
	private double valorM = 0;
	private double valorS= 0;

	// lista
	JSONObject jsonServicios;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled from the first element of the "servicio" array in poblarLista. codstserv decides
	 * which branch aceptar takes and stays null until a load succeeds.
	 */
	String direccion, feini, codstserv, nroservicio, monto, address, timedeEsti;

	/**
	 * Written by the llamar thread and by the catch blocks of the HTTP threads, where this field
	 * is the one in scope because their local respuesta lives only inside the try.
	 */
	String respuesta;

	/**
	 * Progress bar shown while a request runs. Every path that shows it also hides rlayservi, and
	 * the result or error paths hide it again.
	 */
	private ProgressBar spinner;
	//espacion contenedor
	private RelativeLayout rlayservi;
	private LinearLayout layresult;
	TextView txtresult;

	private Button btnaceptar;
	private Button btnreintenta;
	private TableLayout tbldatoservi;
	private LinearLayout lay_botones;

	private RelativeLayout llLayout;
	//Mapa
	private TableLayout tbmapa;
	//llamar
	private TableLayout tbllamar;
	//mostrar recaudacion
	private TableLayout tbcash;
	//taximetro
	private TableLayout tbtaximetro;
	//imprimir
	private TableLayout tbprint;

	/**
	 * Coordinates of the ride from the JSON reply, sent back to the server by UpdateServicio after
	 * the ride is accepted.
	 */
	Double latServ;
	Double lonServ;
	String telefono;

	/**
	 * Replaced with a fresh instance in each onResume. The Finalizar handler, Cerrar and the timer
	 * tick use it.
	 */
	private DatosGenerales datos;
	private FragmentActivity faActivity;

	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static Activity servistate;

	/**
	 * Request codes passed to startActivityForResult in printxx.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CONNECT_DEVICE = 1;

	/**
	 * Created in onCreate with mHandler as its callback, so connection state changes reach
	 * mHandler. It is stopped and dropped in onDestroy.
	 */
	BluetoothService mService = null;
	BluetoothDevice con_dev = null;

	String matricula;
	String modelo;
	String marca;
	String nrotaxi;
	String version;
	/**
	 * Rebuilt from the "serverip" preference by leerWebservice and Finalizar. llamar uses it as it
	 * stands, so the phone lookup depends on one of those having run first.
	 */
	String servidor = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			// The layout must be set before the findViewById calls below, or they return null.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.servicio);

			servistate = this;
			faActivity = this;
			sp = getSharedPreferences("preferencias",
					Context.MODE_PRIVATE);
			editor = sp.edit();
			// "actividad" 4 and "activo" true record in the shared preferences that this screen is
			// in the foreground. onPause clears "activo".
			editor.putInt("actividad", 4);
			editor.putBoolean("sigue", true);
			editor.putBoolean("activo", true);
			editor.commit();
			Log.v("Log", "entro actividad Servicio");
			codusu = sp.getInt("codusu", -1);
			nroservi = sp.getInt("nroservi", 0);

			spinner = (ProgressBar) findViewById(R.id.progressBar);
			rlayservi = (RelativeLayout) findViewById(R.id.rlyservi);
			layresult = (LinearLayout) findViewById(R.id.layresult);
			txtresult = (TextView) findViewById(R.id.txtresult);
			btnaceptar = (Button) findViewById(R.id.btnok);
			btnreintenta = (Button) findViewById(R.id.btnreintenta);

			tbldatoservi = (TableLayout) findViewById(R.id.tbldatoservi);
			lay_botones = (LinearLayout) findViewById(R.id.lay_botones);

			tbmapa = (TableLayout) findViewById(R.id.tbmapa);
			tbllamar = (TableLayout) findViewById(R.id.tbllamar);
			tbcash = (TableLayout) findViewById(R.id.tbcash);
			tbtaximetro = (TableLayout) findViewById(R.id.tbtaximetro);
			tbprint = (TableLayout) findViewById(R.id.tbprint);

			// Starting state: progress bar visible, ride content and result panel hidden until
			// poblarLista or MuestraError replaces it.
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
			layresult.setVisibility(View.GONE);
			btnreintenta.setVisibility(View.VISIBLE);



			datos = new DatosGenerales(this);

			// The tariff spinner is filled before any ride is loaded, so Finalizar, Cobrar and
			// imprimir can read a selection.
			LlenarLsl();
			// Inicializando printer

			mService = new BluetoothService(this, mHandler);

		}
		catch (Exception e)
		{
			// Any setup failure is only logged, and the activity stays on its loading view.
			Log.e("Error  ",e.toString());
		}
	}

	/**
	 * Uses the application context, so the toast does not hold on to the activity.
	 */
	private void mostrarToast(String mensaje) {
		Toast toast = Toast.makeText(faActivity.getApplicationContext(),
				mensaje, Toast.LENGTH_SHORT);
		toast.show();
	}

	/*
	 * Obtener servicio del webservice
	 */

	private void leerWebservice() {

		// The HTTP request runs on its own thread, and the result returns to the UI only through
		// the handler declared inside this Runnable.
		new Thread(new Runnable() {

			public void run() {
				HttpParams httpParameters = new BasicHttpParams();
				// Content and element charsets are both set to UTF-8 so names and addresses with
				// accents survive the form encoding and the reply.
				HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

				HttpProtocolParams.setHttpElementCharset(httpParameters,
						"UTF-8");

				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				httpclient.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);

				// Timeout de lectura 30 s
				httpclient.getParams().setParameter("http.socket.timeout",
						new Integer(30000));
				httpclient.getParams().setParameter(
						CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
				// Base URL is rebuilt from the current "serverip" preference on every load, so a
				// changed server takes effect without restarting the screen.
				servidor = "http://" + sp.getString("serverip", "") + "/apptaxistas/";

				HttpPost httppost = new HttpPost(servidor + "_getdataservi.php");

				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("nroservi",
							String.valueOf(nroservi)));
					nameValuePairs.add(new BasicNameValuePair("codusu",
							String.valueOf(codusu)));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler returns the body for 2xx statuses and throws
					// HttpResponseException, a ClientProtocolException, for others, which lands in
					// the first catch block.
					String respuesta = httpclient.execute(httppost, responseHandler);
					Log.v("nroservi Servicio.java", String.valueOf(nroservi));

					//envio mis coordenadas
					datos.EnviarCoordenadas();
					// Coordinates are reported only after a successful reply, still on this
					// background thread, before the reply is handed to the UI.
					threadMsg(respuesta);

				} catch (ClientProtocolException e) {
					Log.v("error servicio", String.valueOf(nroservi));
					// Both failure kinds collapse to the marker "-3".
					respuesta = "-3";
					threadMsg(respuesta);
				} catch (IOException e) {
					Log.v("error servicio", String.valueOf(nroservi));
					respuesta = "-3";
					threadMsg(respuesta);
				}
			}

			// Both branches send the same message. The only case that sends nothing is a null
			// reply.
			private void threadMsg(String respuesta) {
				if (respuesta.equals("-3")) {
					Message respuestaObj = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("respuesta", respuesta);
					respuestaObj.setData(b);
					handler.sendMessage(respuestaObj);
				} else {
					if (respuesta != null) {
						Message respuestaObj = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("respuesta", respuesta);
						respuestaObj.setData(b);
						handler.sendMessage(respuestaObj);
					}
				}
			}

			// El hilo recoge el mensaje y los interpreta
			private final Handler handler = new Handler() {
				// The handler field is initialized when the Runnable is built, which happens on
				// the thread calling leerWebservice, so callers must be on the main looper for
				// this to run on the UI thread.
				public void handleMessage(Message msg) {
					String aResponse = msg.getData().getString("respuesta");
					if ((null != aResponse)) {
						// "-3" also goes to poblarLista: new JSONObject("-3") throws,
						// jsonServicios becomes null and the generic connection error is shown.
						poblarLista(aResponse);
					} else {
						MuestraError("");
					}
				};
			};

		}).start();
	}

	private void poblarLista(String respuesta) {

		try {
			// A body that is not a JSON object leaves jsonServicios null, which leads to the error
			// panel at the end of this method.
			jsonServicios = new JSONObject(respuesta);
		} catch (JSONException e) {
			jsonServicios = null;
		}
		Log.v("entro en poblarlista", "");
		if (jsonServicios != null) {

			JSONArray arrayServicios;

			try {
				arrayServicios = jsonServicios.getJSONArray("servicio");
				// An empty "servicio" array means the ride is gone. The retry button is hidden
				// because reloading would give the same answer.
				if ((arrayServicios.length() > 0) == false) {

					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					btnreintenta.setVisibility(View.GONE);
					txtresult.setText("Carrera ya no disponible");
					return;

				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				MuestraError("");
				return;
			}

			JSONObject oneObject;
			try {

				// Only the first ride in the array is used, and any missing field throws into the
				// empty catch below. That leaves the progress bar showing, because the view swap
				// at the end is skipped.
				oneObject = arrayServicios.getJSONObject(0);
				feini = oneObject.getString("feini");
				direccion = oneObject.getString("direccion");
				codstserv = oneObject.getString("codstserv");
				nroservicio = oneObject.getString("nroservi");
				String pasajero = oneObject.getString("nombpasaj");
				latServ = oneObject.getDouble("latitud");
				lonServ = oneObject.getDouble("longitud");
				String estadoservi = oneObject.getString("stserv");
				monto = oneObject.getString("monto");

				// Default look before the state switch: the map row is hidden, and the call, cash
				// and print rows are shown but disabled. Each state branch below then re-enables
				// or reveals only what it needs.
				btnaceptar.setVisibility(View.VISIBLE);

				tbmapa.setVisibility(View.GONE);
				tbllamar.setVisibility(View.VISIBLE);
				tbcash.setVisibility(View.VISIBLE);
				tbprint.setVisibility(View.VISIBLE);
				tbmapa.setEnabled(true);
				tbllamar.setEnabled(false);
				tbcash.setEnabled(false);
				tbprint.setEnabled(false);

				TextView txt_direccion = (TextView) findViewById(R.id.direcc);
				TextView txt_fecha = (TextView) findViewById(R.id.fecha);
				TextView txt_servi = (TextView) findViewById(R.id.nroservi);
				TextView txt_pasaj = (TextView) findViewById(R.id.txtpasajero);
				TextView txtestadoservi = (TextView) findViewById(R.id.txtestadoservi);
				TextView txtmonto = (TextView) findViewById(R.id.Txtmonto);
				Spinner spin1 = (Spinner) findViewById(R.id.lsltarifas);

				tbldatoservi.setVisibility(View.GONE);
				tbtaximetro.setVisibility(View.GONE);
				spin1.setVisibility(View.GONE);

				txt_direccion.setText(direccion);
				txt_fecha.setText(feini);
				txt_servi.setText("Servicio: " + nroservicio);
				txt_pasaj.setText("Pasajero:" + pasajero);
				txtestadoservi.setText(estadoservi);
				// detener starts true so that any state other than "3" stops a fare timer left
				// from an earlier load on its next tick. Only the "3" branch turns it off and
				// restarts the timer.
				detener = true;
				// Button labels map state codes to the action aceptar will send: "2" EN PUERTA,
				// "3" FINALIZAR, "4" OCUPADO, "6" TERMINAR. "7" hides the main button and shows
				// the charge and print buttons, "8" hides both, and any other code gets ACEPTAR.
				if (codstserv.equals("2")) {
					btnaceptar.setText("EN PUERTA");
					tbldatoservi.setVisibility(View.VISIBLE);
					tbllamar.setEnabled(true);
				} else if (codstserv.equals("3")) {
					detener = false;
					btnaceptar.setText("FINALIZAR");
					tbldatoservi.setVisibility(View.VISIBLE);
					tbtaximetro.setVisibility(View.VISIBLE);
					tbllamar.setEnabled(true);
					tbcash.setEnabled(true);
					spin1.setVisibility(View.VISIBLE);
					// Starts the fare ticks, which keep running while the state is "3" and detener
					// stays false.
					doTimerTask();
				} else if (codstserv.equals("4")) {
					btnaceptar.setText("OCUPADO");
					tbldatoservi.setVisibility(View.VISIBLE);
					tbllamar.setEnabled(true);
				} else if (codstserv.equals("6")) {
					tbtaximetro.setVisibility(View.VISIBLE);
					btnaceptar.setText("TERMINAR");
					tbldatoservi.setVisibility(View.VISIBLE);
				} else if (codstserv.equals("7")) {
					btnaceptar.setVisibility(View.GONE);
					lay_botones.setVisibility(View.VISIBLE);
					tbldatoservi.setVisibility(View.VISIBLE);
					tbcash.setEnabled(true);
					tbprint.setEnabled(true);
					tbmapa.setVisibility(View.GONE);
					tbllamar.setVisibility(View.GONE);
					tbtaximetro.setVisibility(View.VISIBLE);
					// The server amount is shown with two decimals in the default locale, for
					// example "12.5" becomes "$ 12.50". A non-numeric monto throws
					// NumberFormatException, which is not a JSONException.
					txtmonto.setText("$ " + String.format("%.2f",Double.valueOf(monto)));
				}  else if (codstserv.equals("8")) {
					btnaceptar.setVisibility(View.GONE);
					lay_botones.setVisibility(View.GONE);
					tbldatoservi.setVisibility(View.VISIBLE);
				}else {
					btnaceptar.setText("ACEPTAR");
				}

				// Only now does the ride content replace the progress bar, so the screen never
				// shows half-filled fields.
				spinner.setVisibility(View.GONE);
				layresult.setVisibility(View.GONE);
				rlayservi.setVisibility(View.VISIBLE);
				Log.v("servicio direccion", direccion);


			} catch (JSONException e) {
			}

		} else {
			MuestraError("");
		}
	}

	/**
	 * Sends the action matching the state last loaded. If nothing has loaded yet, codstserv is
	 * null, equals throws, and the catch reloads the ride instead.
	 */
	public void aceptar(View v) {

		try {

			if (codstserv.equals("2")) {
				new enPuertaTask().execute("");
			} else if (codstserv.equals("3")) {
				// The timer is stopped first so the fare display freezes while the finalize
				// request runs.
				detener = true;
				Finalizar();
			} else if (codstserv.equals("4")) {
				new OcupadoAsin().execute("");
			} else if (codstserv.equals("6")) {
				new Cerrar().execute("");
			} else if (codstserv.equals("8")) {
				new Cerrar().execute("");
			} else {
				new AceptaNotiTask().execute();
			}
		} catch (Exception e) {
			Log.d("aceptar", "" + e.getMessage());
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
			leerWebservice();
		}
	}

	/**
	 * First acceptance of an offered ride. The socket reply "S" goes on to UpdateServicio, "N"
	 * means another taxi took it, and anything else is a connection error.
	 */
	public class AceptaNotiTask extends AsyncTask <String,Integer,String> {

		String resp;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				// Each command opens a new socket, writes one line without a terminator, and reads
				// one reply line. setSoTimeout bounds only the read, at 30 seconds.
				String serverAddress = new DatosGenerales(servicios_state.this).getServidor();
				Socket s = new Socket(serverAddress, 9001);
				s.setSoTimeout(30000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

				DatosGenerales ubicacion = new DatosGenerales(servicios_state.this);
				// The enviando flag is set to "NO" before the acceptance is sent.
				ubicacion.setEnviando("NO");

				// Uses the ride number string from the JSON reply, not the nroservi preference,
				// for example "CONN_ESTANOT|125|7|0".
				String outMsg = "CONN_ESTANOT" + "|" + nroservicio
						+ "|" + ubicacion.getNuTaxi() + "|" + "0";

				Log.v("AceptaNotiTask mensaje", outMsg);
				out.write(outMsg);
				out.flush();
				// If the server closes without a line, readLine returns null and the concatenation
				// yields the text "null" plus a separator. After trimming that is neither "S" nor
				// "N", so it shows the connection error.
				resp = in.readLine() + System.getProperty("line.separator");
				Log.v("AceptaNotiTask respuesta", resp);
				s.close();

			} catch (UnknownHostException e) {
				Log.e("AceptaNotiTask UnknownHostException", ""+ e.getMessage());
				resp = "E";
			} catch (IOException e) {
				Log.e("AceptaNotiTask IOException", "" + e.getMessage());
				resp = "E";
			}
			// The outcome travels in the resp field rather than the return value, which
			// onPostExecute reads on the UI thread.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (!(resp.equals(null) || resp.equals(""))) {
					// Replies are trimmed because the separator appended in doInBackground is
					// always present.
					if (resp.trim().equals("S")) {
						// The progress bar stays up here, since UpdateServicio has no onPreExecute
						// and relies on this task's loading view.
						new UpdateServicio().execute();
					}else if (resp.trim().equals("N")) {
						spinner.setVisibility(View.GONE);
						layresult.setVisibility(View.VISIBLE);
						txtresult.setText("Carrera ya despachada.");
						btnreintenta.setVisibility(View.GONE);
					} else{
						spinner.setVisibility(View.GONE);
						layresult.setVisibility(View.VISIBLE);
						txtresult.setText("Error en conexión. Intente nuevamente");
						}
				}else{
					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					txtresult.setText("Error en conexión. Intente nuevamente");
				}
			} catch (Exception ed) {
				Log.e("AceptaNotiTask onPostExecute Exception", ""+ ed.getMessage());
			}
		}
	}

	/**
	 * The retry path repeats the same calls in the catch block, so any exception from the first
	 * attempt triggers a second load.
	 */
	public void reintentar(View v){
		try {
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
			leerWebservice();
		} catch (Exception e) {
			Log.d("reintentar", "" + e.getMessage());
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
			leerWebservice();
		}
	}


	public void calluser(View v) {
		llamar();
	}

	// intent mapa
	public void mapa(View v) {
			// No ride data is put on the intent, so ServicioMapa has to take what it needs from
			// elsewhere.
			Intent intent = new Intent(this,
					ServicioMapa.class);
			startActivity(intent);
	}

	// asignar taximetro
	public void taximeter(View v) {

		// The charge request runs as an AsyncTask, and its result dialog reloads the ride when
		// dismissed.
		new Cobrar().execute("");

	}


	//iniciar proceso de impresion
	public void print(View v) {


		// With no printer saved, the user is sent to ImprimirActivity to pick one, and this press
		// prints nothing.
		if (sp.getString("printer", "") == "") {

			Intent serverIntent = new Intent(this, ImprimirActivity.class);
			startActivity(serverIntent);


		} else {

			// The enable request is started without waiting for its result, so the check below
			// runs at once against the current adapter state.
			if (!mService.isBTopen()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableIntent);
			}

			if (mService.isBTopen()) {
				// Already connected: print straight away. Otherwise a connect is started with the
				// saved address, and mHandler launches imprimir when STATE_CONNECTED arrives.
				if (mService.getState() == BluetoothService.STATE_CONNECTED) {

					Toast.makeText(this, "conectada..", Toast.LENGTH_LONG).show();
					new imprimir().execute("");
				}
				else
				{
					Toast.makeText(this, "conexion encontrada...", Toast.LENGTH_LONG).show();
					con_dev = mService.getDevByMac(sp.getString("printer", ""));
					if(sp.getString("printer", "")!=""){
						mService.connect(con_dev);
					}


				}


			}


		}



	}

	/**
	 * Alternative print entry point. It first reports when Bluetooth is unavailable, uses
	 * startActivityForResult with the request codes, and picks a device through DeviceListActivity
	 * when none is saved.
	 */
	public void printxx(View v) {


		if (!mService.isAvailable()) {

			Toast.makeText(this, "Bluetooth no esta disponible", Toast.LENGTH_LONG).show();

		} else {

			if (!mService.isBTopen()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				faActivity
						.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}

			if(mService.isBTopen()) {

				if (sp.getString("printer", "") == "") {

					Toast.makeText(this, "Buscar bluetooth", Toast.LENGTH_LONG).show();
					Intent serverIntent = new Intent(this, DeviceListActivity.class);
					faActivity
							.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

				} else {

					// Same connected/connect split as print: printing starts here or later from
					// mHandler.
					if (mService.getState() == BluetoothService.STATE_CONNECTED) {

						Toast.makeText(this, "conectada..", Toast.LENGTH_LONG).show();
						new imprimir().execute("");
					}
					else
					{
						Toast.makeText(this, "conexion encontrada...", Toast.LENGTH_LONG).show();
						con_dev = mService.getDevByMac(sp.getString("printer", ""));
						if(sp.getString("printer", "")!=""){
							mService.connect(con_dev);
						}


					}




				}
			}


		}



	}



	/*
	 * Finalizar servicio
	 */
	private void Finalizar() {

		// The loading view is shown before the thread starts, because the thread itself must not
		// touch views.
		spinner.setVisibility(View.VISIBLE);
		rlayservi.setVisibility(View.GONE);
		new Thread(new Runnable() {

			public void run() {
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

				HttpProtocolParams.setHttpElementCharset(httpParameters,
						"UTF-8");

				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				httpclient.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);

				// Timeout de lectura 30 s
				httpclient.getParams().setParameter("http.socket.timeout",
						new Integer(30000));
				httpclient.getParams().setParameter(
						CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
				servidor = "http://" + sp.getString("serverip", "") + "/apptaxistas/";

				// The finalize request posts seven fields: ride number, taxi number, taximeter
				// distance and time, current coordinates and the tariff name selected in the
				// spinner.
				HttpPost httppost = new HttpPost(servidor+ "_serviciosfinalizar.php");
				try {
					DatosGenerales datos = new DatosGenerales(servicios_state.this);
					Spinner _spin1 = (Spinner) findViewById(R.id.lsltarifas);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
					nameValuePairs.add(new BasicNameValuePair("nroservi", String.valueOf(nroservi)));
					nameValuePairs.add(new BasicNameValuePair("codtaxi", String.valueOf(datos.getNuTaxi())));
					nameValuePairs.add(new BasicNameValuePair("distancia", String.valueOf(datos.getTaximetroDis())));
					nameValuePairs.add(new BasicNameValuePair("tiempo", String.valueOf(datos.getTaximetroTiem())));
					nameValuePairs.add(new BasicNameValuePair("latitud", String.valueOf(datos.getLatitud())));
					nameValuePairs.add(new BasicNameValuePair("longitud", String.valueOf(datos.getLongitud())));
					nameValuePairs.add(new BasicNameValuePair("tarifa", String.valueOf(_spin1.getSelectedItem().toString())));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String respuesta = httpclient.execute(httppost, responseHandler);
					Log.v("finalizar", String.valueOf(nroservi));
					Log.v("finalizar", String.valueOf(_spin1.getSelectedItem().toString()));
					//envio mis coordenadas
					datos.EnviarCoordenadas();
					// The reply body is expected to be an integer status, checked by the handler
					// below.
					threadMsg(respuesta);

				} catch (ClientProtocolException e) {
					Log.v("ClientProtocolException error finalizar", String.valueOf(nroservi));
					respuesta = "-3";
					threadMsg(respuesta);
				} catch (IOException e) {
					Log.v("IOException error finalizar", String.valueOf(nroservi));
					respuesta = "-3";
					threadMsg(respuesta);
				}
			}

			private void threadMsg(String respuesta) {
				if (respuesta.equals("-3")) {
					Message respuestaObj = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("respuesta", respuesta);
					respuestaObj.setData(b);
					handler.sendMessage(respuestaObj);
				} else {
					if (respuesta != null) {
						Message respuestaObj = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("respuesta", respuesta);
						respuestaObj.setData(b);
						handler.sendMessage(respuestaObj);
					}
				}
			}

			// El hilo recoge el mensaje y los interpreta
			private final Handler handler = new Handler() {
				// Only replies that parse as integers are read. For example, "1" frees the taxi
				// and reloads, "-2" reports a webservice error, and "-3" from a failed request or
				// any other integer shows the generic error.
				public void handleMessage(Message msg) {
					String aResponse = msg.getData().getString("respuesta");
					if ((null != aResponse) && aResponse.trim().matches("-?\\d+")) {
						int respuesta = Integer.parseInt(aResponse.trim());
						if (respuesta == 1) {
							// Sets the shared datos field to not busy, reloads the ride, then
							// marks the state "LIBRE" through a fresh instance that shadows the
							// field.
							datos.setOcupado("NO");
							leerWebservice();
							DatosGenerales datos = new DatosGenerales(servicios_state.this);
							datos.setEstado("LIBRE");
						} else if (respuesta == -2) {
							MuestraError("Error en webservice");
						} else {
							MuestraError("");
						}
					} else {
						MuestraError("");
					}
				};
			};
		}).start();
	}

	/*
	 * Proceso de llamada a socios
	 */

	private void llamar() {

		// Asks the server for the passenger's phone number and, on the UI thread, opens the dialer
		// with it. ACTION_DIAL only fills the number and leaves placing the call to the user.
		new Thread(new Runnable() {

			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(servidor
							+ "_getcelluser.php");

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							1);
					nameValuePairs.add(new BasicNameValuePair("nroservi",
							String.valueOf(nroservi)));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					respuesta = httpclient.execute(httppost, responseHandler);
					Log.v("Respuesta", respuesta);
					threadMsg(respuesta);
				} catch (ClientProtocolException e) {
					respuesta = "-3";
					threadMsg(respuesta);
				} catch (IOException e) {
					respuesta = "-3";
					threadMsg(respuesta);
				}
			}

			private void threadMsg(String respuesta) {
				// An empty body sends no message, so the user gets neither the dialer nor the
				// error toast.
				if (!(respuesta.equals(null) || respuesta.equals(""))) {

					Message respuestaObj = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("respuesta", respuesta);
					respuestaObj.setData(b);
					handler.sendMessage(respuestaObj);
				}
			}

			// El hilo recoge el mensaje y los interpreta
			private final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					try {
						String aResponse = msg.getData().getString("respuesta");
						// Any body other than "-3" is taken as the phone number as it stands and
						// placed after "tel:".
						if ((null != aResponse) && !aResponse.equals("-3")) {
							telefono = aResponse;

							Intent intent = new Intent(
									Intent.ACTION_DIAL);
							Log.v("Telefono", telefono);
							intent.setData(Uri.parse("tel:" + telefono));
							startActivity(intent);
						} else {
							mostrarToast("No es posible establecer llamada. Intente nuevamente");
						}

					} catch (Exception e) {
						Log.e("llamar Exception", ""+e.getMessage());
					}
				};
			};
		}).start();
	}

	/*
	 * fin proceso de llamada a socios
	 */

	/*
	 * Proceso de generar tarifa
	 */


	public void LlenarLsl()
	{
		// The tariff string is split on '|' and its first segment is skipped. Each later segment
		// is split on '~', and field 0 becomes the spinner label. For example,
		// "x|A~2~0.5~0.1|B~3~0.6~0.2" lists "A" and "B".
		Spinner _spin1 = (Spinner) findViewById(R.id.lsltarifas);
		DatosGenerales datosG = new DatosGenerales(this);
		ArrayList<String> tarifasList = new ArrayList<String>();
		String RowTarifas[] = datosG.getTarifas().split("\\|");
		for(int i = 1; i < RowTarifas.length; i++ )
		{
			Log.i("RowTarifas", "" + RowTarifas[i]);
			String[] data = RowTarifas[i].split("~");
			tarifasList.add(data[0]);
		}


		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, tarifasList);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spin1.setAdapter(adapter);
		// On selection the tariff string is parsed again and the row whose trimmed name equals the
		// selected label loads fields 1 to 3. Choosing "A" above gives arranque 2, valorM 0.5,
		// valorS 0.1. With duplicate names the loop does not stop, so the last match wins.
		_spin1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
									   int position, long id) {
				DatosGenerales datosG = new DatosGenerales(servicios_state.this);
				String RowTarifas[] = datosG.getTarifas().split("\\|");
				for (int i = 1; i < RowTarifas.length; i++) {
					Log.i("RowTarifas", "" + RowTarifas[i]);
					String[] data = RowTarifas[i].split("~");
					Spinner  mySpinner = (Spinner) findViewById(R.id.lsltarifas);
					String tarifa = mySpinner.getSelectedItem().toString();

					if (data[0].trim().equals(tarifa) ) {
						arranque = Double.parseDouble(data[1]);
						valorM = Double.parseDouble(data[2]);
						valorS = Double.parseDouble(data[3]);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Each call replaces the previous task, so repeated loads in state "3" never leave two tasks
	 * updating the fare.
	 */
	public void doTimerTask() {


		try {
			// La tarea anterior, de una carga previa, se reemplaza
			stopTask();
			mTimerTask = new TimerTask() {
				public void run() {
					// The TimerTask runs on the Timer's own thread, so the work is posted to the
					// main-thread handler before views are touched.
					handler.post(new Runnable() {
						public void run() {
							double montoTax;

							DatosGenerales datosG = new DatosGenerales(servicios_state.this);
							TextView  txtmonto = (TextView) findViewById(R.id.Txtmonto);

							// Fare = fixed amount + distance × per-distance value + time ×
							// per-time value. With arranque 2, distance "3", valorM 0.5, time "10"
							// and valorS 0.1 that is 2 + 1.5 + 1 = 4.5, shown as "$ 4.50".
							// Distance comes from the datos field and time from a fresh
							// DatosGenerales.
							montoTax = arranque + Double.parseDouble(datos.getTaximetroDis()) * valorM
									+ Double.parseDouble(datosG.getTaximetroTiem()) * valorS;

							Log.v("tiempo", datosG.getTaximetroTiem());
							Log.v("distancia", datosG.getTaximetroDis());


							// When detener is set, the tick cancels its task and leaves the last
							// amount on screen.
							if (detener) {
								stopTask();
							} else {
								txtmonto.setText("$ " + String.format("%.2f", Double.valueOf(montoTax)));
							}
						}
					});
				}
			};
			// First tick after 500 ms, then every 3000 ms. Cancelling a TimerTask leaves t usable,
			// but after onDestroy cancels t, schedule throws IllegalStateException, which the
			// catch only logs.
			t.schedule(mTimerTask, 500, 3000);
		} catch (Exception e) {
			Log.d("Deb", "" + e.getMessage());
		}

	}

	/**
	 * Cancelling only stops future runs of the task. A tick already posted to the handler still
	 * runs once.
	 */
	public void stopTask() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
	}


	/*
	 * fin proceso de tarifa
	 */
	public void MuestraError(String msg)
	{

		// Only the progress bar and result panel are changed. rlayservi keeps whatever visibility
		// it had, which the loading paths have already set to GONE.
		spinner.setVisibility(View.GONE);
		layresult.setVisibility(View.VISIBLE);

		// An empty message means the generic connection error text.
		if(msg=="") msg = "Error en conexión. Intente nuevamente";

		txtresult.setText(msg);

	}

	@Override
	public void onPause() {
		super.onPause(); // Always call the superclass method first

		// Marks the screen inactive and starts Servicionotif while the activity is not in the
		// foreground.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activo", false);
		editor.commit();

		startService(new Intent(this, Servicionotif.class));
	}

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first

		// Loading happens here rather than in onCreate. Since onResume follows onCreate, the first
		// start also loads, and every return to the screen picks up the current "nroservi" and a
		// fresh DatosGenerales before the request.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activo", true);
		editor.putInt("actividad", 4);
		editor.commit();

		nroservi = sp.getInt("nroservi", 0);
		codusu = sp.getInt("codusu", -1);
		datos = new DatosGenerales(this);

		Log.v("servicios_state onResume", String.valueOf(nroservi));

		spinner.setVisibility(View.VISIBLE);
		rlayservi.setVisibility(View.GONE);
		leerWebservice();

		// Servicionotif is started on resume as well as on pause.
		startService(new Intent(this, Servicionotif.class));
	}

	@Override
	public void onBackPressed() {

		// Closes this screen directly.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Bluetooth service is stopped and the Timer cancelled so neither outlives the
		// activity. Nulling mService matches the null check here.
		if (mService != null) {
			mService.stop();
		}
		mService = null;
		t.cancel();
	}



	/**
	 * Closes a ride in states "6" and "8" with "CONN_FINALIZAR|<nroservi>|<taxi number>". Only the
	 * trimmed reply "S" frees the taxi and reloads.
	 */
	public class Cerrar extends AsyncTask<String,String,String> {

		String inMsg;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				DatosGenerales datos = new DatosGenerales(servicios_state.this);

				try {

					String serverAddress = new DatosGenerales(servicios_state.this).getServidor();
					Socket s = new Socket(serverAddress, 9001);

					s.setSoTimeout(30000);

					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

					String outMsg = "CONN_FINALIZAR"+ "|" + nroservi + "|" + datos.getNuTaxi();
					out.write(outMsg);
					out.flush();
					// A failed connection leaves inMsg null, which onPostExecute treats as an
					// error.
					inMsg = in.readLine() + System.getProperty("line.separator");
					Log.i("TcpClient", "received: " + inMsg);
					s.close();

				} catch (UnknownHostException e) {
					// error host connection
					Log.i("servicios_state Cerrar UnknownHostException",  ""+e.getMessage());
				} catch (IOException e) {
					// error send and receive
					Log.i("servicios_state Cerrar IOException",  ""+e.getMessage());
				}
			} catch (Exception e) {
				Log.d("servicios_state cerrar Exception", e.getLocalizedMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			try
			{

				if (inMsg != null && inMsg.trim().equals("S")) {
					// Same release sequence as the finalize handler: not busy, reload, then state
					// "LIBRE" through a shadowing instance.
					datos.setOcupado("NO");
					leerWebservice();
					DatosGenerales datos = new DatosGenerales(servicios_state.this);
					datos.setEstado("LIBRE");

				} else {
					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					txtresult.setText("Error en conexión. Intente nuevamente");
				}


			}

			catch (Exception ed)
			{
				Log.d("servicios_state cerrar onPostExecute Exception", ""+ed.getMessage());
			}

		}

	}

	//imprimir


	public class imprimir extends AsyncTask<String, String, String> {
		String inMsg;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				DatosGenerales datos = new DatosGenerales(servicios_state.this);

				try {

					Spinner _spin1 = (Spinner) findViewById(R.id.lsltarifas);

					String serverAddress = new DatosGenerales(servicios_state.this).getServidor();
					Socket s = new Socket(serverAddress, 9001);

					s.setSoTimeout(30000);

					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

					// The tariff is the label currently selected in the spinner, for example
					// "CONN_COBRAR|125|7|A".
					String outMsg = "CONN_COBRAR" + "|" + nroservi + "|" + datos.getNuTaxi() + "|" + _spin1.getSelectedItem().toString();
					out.write(outMsg);
					Log.i("Envio a cobrar", outMsg);
					out.flush();
					inMsg = in.readLine() + System.getProperty("line.separator");
					Log.i("Cobrar", "received: " + inMsg);
					s.close();

				} catch (UnknownHostException e) {
					// error host connection
					Log.e("Cobrar UnknownHostException", ""+ e.getMessage());
				} catch (IOException e) {
					// error send and receive
					Log.e("Cobrar IOException",  ""+e.getMessage());
				}
			} catch (Exception e) {
				Log.e("servicios_state cobrar", e.getLocalizedMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				AlertDialog.Builder alertDialog1 = new AlertDialog.Builder( new ContextThemeWrapper(servicios_state.this, R.style.AlertDialogCustom));
				// If the socket failed, inMsg is null, split throws, and the catch shows the
				// generic error, so nothing is printed.
				String  datos[] = inMsg.split("\\|");

				Log.v("cobrar", inMsg);
				String mensaje = "";

				// Each '|' field is printed on its own line with a leading space. For example,
				// "T|4.50" becomes " T\n 4.50\n", and one more newline is added when sent.
				for (int i = 0; i <= datos.length - 1; i++) {
					mensaje += " "  + datos[i] + "\n";
				}

				// Si el mensaje de impresión no esta vacio, imprimir
				if (mensaje.length() > 0) {
					// The ticket text is encoded as GBK when handed to the printer.
					mService.sendMessage(mensaje+"\n", "GBK");
				}

				leerWebservice();
			} catch (Exception ed) {
				Log.d("Cobrar onPostExecute Exception", ""+ed.getMessage());
				MuestraError("");
			}

		}

	}


	//cobrar

	public class Cobrar extends AsyncTask<String,String,String> {

		String inMsg;
		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				DatosGenerales datos = new DatosGenerales(servicios_state.this);

				try {

					Spinner _spin1 = (Spinner) findViewById(R.id.lsltarifas);

					String serverAddress = new DatosGenerales(servicios_state.this).getServidor();
					Socket s = new Socket(serverAddress, 9001);

					s.setSoTimeout(30000);

					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

					String outMsg = "CONN_COBRAR"+ "|" + nroservi + "|" + datos.getNuTaxi()+ "|"+ _spin1.getSelectedItem().toString();
					out.write(outMsg);
					Log.i("Envio a cobrar", outMsg);
					out.flush();
					inMsg = in.readLine() + System.getProperty("line.separator");
					Log.i("Cobrar", "received: " + inMsg);
					s.close();

				} catch (UnknownHostException e) {
					// error host connection
					Log.e("Cobrar UnknownHostException", ""+e.getMessage());
				} catch (IOException e) {
					// error send and receive
					Log.e("Cobrar IOException",  ""+e.getMessage());
				}
			} catch (Exception e) {
				Log.e("servicios_state cobrar", e.getLocalizedMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			try
			{
				AlertDialog.Builder alertDialog1 = new AlertDialog.Builder( new ContextThemeWrapper(servicios_state.this, R.style.AlertDialogCustom));
				alertDialog1.setTitle("Taximetro");
				// A failed request leaves inMsg null, so split throws and the catch shows the
				// error panel instead of the dialog.
				String  datos[]  = inMsg.split("\\|");

				Log.v("cobrar", inMsg);
				String mensaje="";

				for (int i= 0;i<=datos.length -1;i++){
					mensaje=mensaje+ " "+  datos[i]+"\n";
				}

				alertDialog1. setMessage(mensaje);
				alertDialog1.setIcon(R.drawable.ic_taxi);
				alertDialog1.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						leerWebservice();
					}
				});
				alertDialog1.show();


			}

			catch (Exception ed)
			{
				Log.d("Cobrar onPostExecute Exception", ""+ed.getMessage());
				MuestraError("");
			}

		}

	}


	//fin cobrar

	/*
	 * Proceso de Ocupar de Asignación de carreras
	 */

	public class OcupadoAsin extends AsyncTask<String,String,String> {


		String inMsg;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			try
			{
				DatosGenerales ubicacion = new DatosGenerales(servicios_state.this);
				String serverAddress = new DatosGenerales(servicios_state.this).getServidor();
				Socket s = new Socket(serverAddress, 9001);

				s.setSoTimeout(30000);

				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The timestamp is the device's local time, formatted as year-month-day
				// hours:minutes:seconds.
				String fecha = sdf.format(new Date());

				String outMsg =   "CONN_OCUP"+ "|" + ubicacion.getIMEI() + "|" + nroservi + "|"+
						fecha + "|" + ubicacion.getLatitud() + "|" + ubicacion.getLongitud();
				out.write(outMsg);

				out.flush();
				inMsg = in.readLine() + System.getProperty("line.separator");
				s.close();

			}
			catch (UnknownHostException e) {
				// Socket failures set "E", which onPostExecute reports as a server error rather
				// than a connection error.
				inMsg = "E";
			} catch (IOException e) {
				inMsg = "E";
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				inMsg = inMsg.trim();

				if (!inMsg.equals(null)) {
					DatosGenerales ubicacion = new DatosGenerales(servicios_state.this);
					if (inMsg.equals("S")) {
						// On "S" the taximeter is reset to distance "-1" and time "0" before the
						// reload, so the fare starts from those values once the ride reaches state
						// "3".
						ubicacion.setOcupado("SI");
						ubicacion.setTaximetroDis("-1");
						ubicacion.setTaximetroTiem("0");
						leerWebservice();

					}else {
						spinner.setVisibility(View.GONE);
						layresult.setVisibility(View.VISIBLE);
						txtresult.setText("Error en el servidor.");
					}


				} else {

					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					txtresult.setText("Error en conexión. Intente nuevamente");
				}

			}
			catch (Exception ed)
			{
				Log.d("servicios_state ocupado onPostExecute ", ""+ed.getMessage());
			}


		}
	}

	/*
	 * Fin proceso de Ocupar de Asignación de carreras
	 */

	/*
	 * Proceso de estado en puerta
	 */
	public class enPuertaTask extends AsyncTask<String,Integer,String> {
		String inMsg;
		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
			rlayservi.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				String serverAddress = new DatosGenerales(servicios_state.this).getServidor();
				Socket s = new Socket(serverAddress, 9001);

				s.setSoTimeout(30000);

				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

				DatosGenerales ubicacion = new DatosGenerales(servicios_state.this);
				String outMsg = "CONN_ENPUE" + "|" + ubicacion.getIMEI()
						+ "|" + ubicacion.getLatitud()  + "|"+
						ubicacion.getLongitud() + "|" + nroservi;

				out.write(outMsg);
				out.flush();
				inMsg = in.readLine() + System.getProperty("line.separator");
				Log.v("enPuertaTask resp", inMsg);
				s.close();

			} catch (UnknownHostException e) {
				Log.e("enPuertaTask UnknownHostException", ""+ e.getMessage());
				inMsg = "E";
			} catch (IOException e) {
				Log.e("enPuertaTask IOException", "" + e.getMessage());
				inMsg = "E";

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				inMsg = inMsg.trim();

				if (!inMsg.equals(null)) {

					if (inMsg.equals("S")) {

						leerWebservice();

					}else {
						spinner.setVisibility(View.GONE);
						layresult.setVisibility(View.VISIBLE);
						txtresult.setText("Error en el servidor.Intente nuevamente");
					}


				} else {

					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					txtresult.setText("Error en conexión. Intente nuevamente");
				}

			}
			catch (Exception ed)
			{
				Log.d("enPuertaTask  onPostExecute ", ""+ed.getMessage());
			}
		}
	}

	/*
	 * FIN Proceso de estado en puerta
	 */

	public class UpdateServicio extends AsyncTask<String,Integer,String> {

		public String resp;

		@Override
		protected String doInBackground(String... params) {
			try {

				String serverAddress = new DatosGenerales(servicios_state.this).getServidor();
				Socket s = new Socket(serverAddress, 9001);
				s.setSoTimeout(30000);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));

				DatosGenerales ubicacion = new DatosGenerales(servicios_state.this);

				String outMsg =   "UPDATE_TSERV"+ "|" + ubicacion.getIMEI() + "|" + nroservicio +
						 "|" + latServ+ "|" + lonServ;
				out.write(outMsg);
				out.flush();
				// On a closed connection, resp becomes "null" plus a separator, which falls to the
				// connection error branch.
				resp = in.readLine() + System.getProperty("line.separator");
				Log.v("UpdateServicio resp", resp);
				s.close();

			} catch (UnknownHostException e) {
				Log.e("UpdateServicio UnknownHostException", ""+ e.getMessage());
				resp = "E";
			} catch (IOException e) {
				Log.e("UpdateServicio IOException", ""+ e.getMessage());
				resp = "E";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (resp.trim().equals("S")) {
					leerWebservice();
				}else if (resp.trim().equals("N")) {
					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					txtresult.setText("Carrera ya despachada.");
				} else{
					spinner.setVisibility(View.GONE);
					layresult.setVisibility(View.VISIBLE);
					txtresult.setText("Error en conexión. Intente nuevamente");
				}
			} catch (Exception ed) {
				Log.e("UpdateServicio  onPostExecute Exception ", ""+ ed.getMessage());
			}
		}
	}

	// printer

	//Handler para imprimir
	private final Handler mHandler = new Handler() {


		// Runs on the main thread for events from the Bluetooth service. Any exception is shown as
		// a long toast instead of being thrown.
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what)
				{
					case BluetoothService.MESSAGE_STATE_CHANGE:

						// arg1 carries the new connection state. Connecting and no-connection only
						// inform the user.
						switch (msg.arg1) {
							case BluetoothService.STATE_CONNECTING:

								Log.d("bluetooth", "conectando.....");
								Toast.makeText(servicios_state.this, "Conectando...", Toast.LENGTH_SHORT).show();
								break;
							case BluetoothService.STATE_LISTEN:
							// LISTEN and NONE share one branch.
							case BluetoothService.STATE_NONE:
								Log.d("\u00c0\u00b6\u00d1\u00c0\u00b5\u00f7\u00ca\u00d4", "\u00b5\u00c8\u00b4\u00fd\u00c1\u00ac\u00bd\u00d3.....");
								Toast.makeText(servicios_state.this, "No hay conexion", Toast.LENGTH_SHORT).show();

								break;
							case BluetoothService.STATE_CONNECTED:
								Toast.makeText(servicios_state.this, "Imprimiendo...", Toast.LENGTH_SHORT).show();
								// A connection reaching CONNECTED starts a print, which is how a
								// press of print or printxx that had to connect first still
								// prints.
								new imprimir().execute("");
								break;
						}
						break;
					case BluetoothService.MESSAGE_CONNECTION_LOST:
						Toast.makeText(servicios_state.this, "Conexión a impresora está perdida", Toast.LENGTH_SHORT).show();
						break;
					case BluetoothService.MESSAGE_UNABLE_CONNECT:
						Toast.makeText(servicios_state.this, "No es posible conectar a la impresora", Toast.LENGTH_SHORT).show();

						// After a failed connect the stored device is cleared. The next print
						// press looks it up again from the saved address.
						con_dev=null;

						break;
				}
			}	catch (Exception e) {
				Toast.makeText(servicios_state.this, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		};

	};




}

package com.dravotra.taxiclic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class servicioshistorial extends Fragment{	
	String feini;
	String direccion;
	String nroservi;
	String version;
	String nrotaxi;
	String timedeEsti;
	private final String key = "2";
	private RelativeLayout llLayout;
	private FragmentActivity faActivity;
	private Button btnactualizar;
	SharedPreferences.Editor editor;
	private Button btnaceptar;
	String modelo;
	String marca;
	String respuesta;
	String matricula;
	String codstserv;
	String servidor = "";
	Boolean sigue = true;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	JSONObject jsonServicios;
	ListView list;
	SharedPreferences sp;
	int codusu;
	Intent servicionotif;
	 
	private static final String TAG_NROSERVI = "1";
	private static final String TAG_FEINI = "2";
	private static final String TAG_DIRECCION = "3";
	private static final String TAG_STSERV = "4";
	private TableLayout tblayservi;
	private TableLayout layresult;
	private ProgressBar spinner;
	TextView txtresult;
	TextView txtcarreras;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/* Una vez creada la actividad:
		   -> asignamos y enlazamos el arrayList utilizado por el ListView con el definido
		   anteriormente para que se muestre cada item dentro del 
		   layout de item.
		   -> Obtenemos una referencia a la barra de progreso para mostrar-reducir
		   (con la visibilidad adecuada) durante los períodos de cálculo.
		   -> Igual con las tablas y labels de resultado y de carreras.
		   -> Asignamos el click listener a los botones de reintentar y actualizar.
		*/
		ListAdapter adapter = new SimpleAdapter(getActivity().getBaseContext(), oslist,
				R.layout.lista_servicios, new String[] { TAG_NROSERVI,
						TAG_FEINI, TAG_DIRECCION }, new int[] { R.id.nroservi,
						R.id.fecha, R.id.direccion });
		list.setAdapter(adapter);
		spinner = (ProgressBar)getActivity().findViewById(R.id.progressBarlist);
		spinner.setVisibility(View.VISIBLE);
		tblayservi = (TableLayout) faActivity.findViewById(R.id.tbLayoutservi);
		layresult = (TableLayout) faActivity.findViewById(R.id.layresultlist);
		txtresult = (TextView) faActivity.findViewById(R.id.txtresultlist);
		txtcarreras = (TextView) faActivity.findViewById(R.id.txtcarreras);
		btnaceptar = (Button) faActivity.findViewById(R.id.btnreintentlist);
		btnactualizar = (Button) faActivity.findViewById(R.id.btnoklist);
		Button btnbuscar = (Button) faActivity.findViewById(R.id.btnbusca);
		btnbuscar.setVisibility(View.GONE);
		// The table stays hidden and the spinner visible until the first reply arrives.
		tblayservi.setVisibility(View.GONE);
		layresult.setVisibility(View.GONE);		
		txtcarreras.setVisibility(View.VISIBLE);
		btnaceptar.setVisibility(View.VISIBLE);
		btnaceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Volvemos a consultar el servicio.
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
	    public View onCreateView(LayoutInflater inflater,ViewGroup container,
	            Bundle savedInstanceState) {
		 try {
	    llLayout = (RelativeLayout)inflater.inflate(R.layout.serviciolistahist, container, false);
	    faActivity = super.getActivity();	    
	    list = (ListView) llLayout.findViewById(R.id.listaservi);
		sp = faActivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    	// Kept as a field because row clicks later write "nroservi" through it.
    	editor = sp.edit();
        editor.putInt("actividad",3);
        editor.putBoolean("sigue",true);
        editor.commit();
        Log.d("Log", "entro actividad 3"); 
        // Replaced before onActivityCreated builds its adapter, so that adapter is bound to this
        // new list.
        oslist = new ArrayList<HashMap<String, String>>();
        // Without a stored code this stays -1 and is sent as "-1".
        codusu = sp.getInt("codusu", -1);
        leerWebservice(); 
	} catch (Exception e) {
		Log.e("Error  ", e.toString());
	}
	    return llLayout;
	
}
	 private void mostrarToast(String mensaje)
		{
			Toast toast=Toast.makeText(faActivity.getApplicationContext(),mensaje, Toast.LENGTH_SHORT);
			toast.show(); 
		}
	        private void leerWebservice() {
	    	/*
				Se crea un nuevo hilo con un "HTTPClient" y se le añaden los parámetros necesarios para la comunicación.
				Creamos un "HTTPPost" al cual le pasamos la URL (IP del servidor guardada en las
				preferencias más nombre del archivo WebService).
				Se crea la lista de parámetros y se añade el código de usuario como parámetro para enviar.
				Se instancia el gestor HTTP para recibir los datos del WebService.
				Se procesa lo recibido al pasar el mensaje a la función 'threadMsg()'
	    	 */
	    	Thread t = new Thread(new Runnable(){
	    			public void run() {
	    			HttpParams httpParameters = new BasicHttpParams();		   		
	    			HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
    				HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");
    				HttpClient httpclient = new DefaultHttpClient(httpParameters);
    				 httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    				 // A read that stalls past 30000 ms ends in an IOException and so in the error
    				 // view.
    				 httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(30000));
    				 httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
    	    		servidor = "http://"+sp.getString("serverip", "")+"/apptaxistas/";
    	    		HttpPost httppost = new HttpPost(servidor + "_servicioshistorial.php");
	    			try {
	    				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    				nameValuePairs.add(new BasicNameValuePair("codusu", String.valueOf(codusu)));
	    				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    				ResponseHandler<String> responseHandler=new BasicResponseHandler();
	    				final String response = httpclient.execute(httppost, responseHandler);
	    				Log.v("Usuario", String.valueOf(codusu));
	    				threadMsg(response);
	    			}
	    			catch(ClientProtocolException e){
	    				respuesta="-3";
	    				threadMsg(respuesta);
	    			}
	    			catch(IOException e){
	    				respuesta="-3";
	    				threadMsg(respuesta);
	    			}
	    			
	    		}
	    		
	    		private void threadMsg(String msg) {
	    			// Un cuerpo vacío también sigue: no es JSON y poblarLista llama a error().
	    			if (msg != null) {
	    				Message msgObj = handler.obtainMessage();
	    				Bundle b = new Bundle();
	    				b.putString("respuesta", msg);
	    				msgObj.setData(b);
	    				handler.sendMessage(msgObj);
	    			}
	    		}
	    		
	    		// Este es el handler que recibe el mensaje del Thread al cual
	    		// se llama desde el metodo threadMsg (msgObj)
	    		private final Handler handler = new Handler() {
	    			public void handleMessage(Message msg) {
	    				String aResponse = msg.getData().getString("respuesta");
	    				if (aResponse != null) {
	    					poblarLista(aResponse);
	    				} else {
	    					error();
	    				}
	    			}
	    		};
	    	});
	    	// Iniciamos el thread
	    	t.start();
			}
	        
		    private void poblarLista(String response) {
		/* Método usado para:
		 * -> Pasar a objeto JSON el string obtenido en el parámetro response
		 * -> Obtener todos los servicios guardados en el JSON.
		 * -> Por cada servicio obtenido, lo almacenamos en un HashMap para luego
		 *    dicho HashMap añadirlos al ArrayList (lista de servicios).
		 */
		    try {
		    jsonServicios = new JSONObject(response);
		    }
		    catch (JSONException e) {
		    jsonServicios = null;
		    }
		    Log.v("entro en poblarlista", "");
		if (jsonServicios != null) {
		/*Se limpia la lista y se sigue el proceso:
		 * -> Se obtiene el JSONArray de servicios
		 * -> Mientras haya objetos en el arreglo, se va obteniendo cada servicio.
		 * -> Cuando se obtenga uno, se almacena cada valor en una variable auxiliar
		 * -> Luego se crea un HashMap por cada servicio.
		 */
		 	JSONArray arrayServicios;
		 		try {
		 			arrayServicios = jsonServicios.getJSONArray("servicios");
		 			if (arrayServicios.length() > 0)	{
		 				String texto = "";
		 				if (arrayServicios.length()==1){
		 					texto = " carrera";
		 					} else {
		 						texto = " carreras";
		 					}
		 				// With 1 entry this gives "1 carrera", with 3 it gives "3 carreras".
		 				texto = String.valueOf(arrayServicios.length()) + texto;
		 				txtcarreras.setText(texto);
		 				spinner.setVisibility(View.GONE);
		 				layresult.setVisibility(View.GONE);
		 				tblayservi.setVisibility(View.VISIBLE);
		 				} else {
		 					spinner.setVisibility(View.GONE);
		 					layresult.setVisibility(View.VISIBLE);
		 					btnaceptar.setVisibility(View.GONE);
		 					txtresult.setText("No tiene carreras.");
		 					}
		 			JSONObject oneObject;
		 			// Cleared even when the array is empty, so rows from an earlier request
		 			// disappear once the new adapter is set.
		 			oslist.clear();
		 			// An entry missing any of the four fields is dropped by the empty catch; the
		 			// count shown above still includes it.
		 			for (int i = 0; i < arrayServicios.length(); i++) {
		 			try {
		 				oneObject = arrayServicios.getJSONObject(i);
		 				feini = oneObject.getString("feini");
		 				direccion = oneObject.getString("direccion");
		 				nroservi = oneObject.getString("nroservi");
		 				codstserv = oneObject.getString("codstserv");
		 				HashMap<String, String> map = new HashMap<String, String>();

		 				map.put(TAG_NROSERVI, nroservi);
		 				map.put(TAG_FEINI, feini);
		 				map.put(TAG_DIRECCION, direccion);
		 				map.put(TAG_STSERV, codstserv);
		 				Log.v("servicio", nroservi);
		 						oslist.add(map);
		 				} catch (JSONException e) {
		 				}
		 			}
		 			// The inner comparison puts the newest date first and reverseOrder flips it,
		 			// so the list ends oldest first: "2020-01-02 10:00:00" sorts after "2020-01-01
		 			// 10:00:00".
		 			final Comparator<HashMap<String, String>> comparador = Collections.
		 	                reverseOrder(new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> lhs,
									HashMap<String, String> rhs) {
								String feini1 = lhs.get(TAG_FEINI);
	 			                String feini2 = rhs.get(TAG_FEINI);
	 			                Log.v("servicio", feini1);
	 			                Log.v("servicio2", feini2);
	 			                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 			                int resultado = 0;
	 			                Date date1;
								try {
									date1 = sdf.parse(feini1);
									Date date2 = sdf.parse(feini2);
									// A date that does not match yyyy-MM-dd HH:mm:ss leaves the
									// result at 0, so the pair counts as equal and keeps its
									// relative order, since Collections.sort is stable.
									resultado = date2.compareTo(date1);
								} catch (ParseException e) {
								}
								return resultado;
							}
						});
		 				Collections.sort(oslist, comparador);
		 				// SimpleAdapter pairs keys and view ids by position, so both arrays must
		 				// stay in the same order.
		 				ListAdapter adapter = new SimpleAdapter(faActivity.getBaseContext(), oslist,
		 						R.layout.lista_servicios, new String[] { TAG_NROSERVI, TAG_FEINI,
		 						TAG_DIRECCION, TAG_STSERV }, new int[] {
		 								R.id.nroservi, R.id.fecha, R.id.direccion, R.id.txtstservi }){
		 							@Override
		 							public View getView(int position, View convertView, ViewGroup parent) {
		 							View view = super.getView(position, convertView, parent);
		 							TextView txtNroServ = (TextView) view.findViewById(R.id.nroservi);
		 							txtNroServ.setVisibility(view.VISIBLE);	
		 							final View view2 = view; 
		 							RelativeLayout rly_servicio = (RelativeLayout)view.findViewById(R.id.rly_servicio);
		 							// The listener is set again on every getView, recycled views
		 							// included, and reads the number from the row's text at click
		 							// time, so it matches what the row currently shows.
		 							rly_servicio.setOnClickListener(new View.OnClickListener() {
		 								@Override
		 								public void onClick(View v) {
		 									TextView lblNroservi = (TextView) view2.findViewById(R.id.nroservi);
		 									String nroServi = lblNroservi.getText().toString().trim();
		 									// The row text must be an integer string for parseInt;
		 									// it is committed before the activity starts so the
		 									// value is already written when it launches.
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
		 			e1.printStackTrace();
		 			error();
		 			 }
			} else {
				error();
			}	    
		}
		    /**
		     * Each call starts another request thread; replies are handled in arrival order, so
		     * the last one to arrive sets the list.
		     */
		    public void actualizar() {
		    	spinner.setVisibility(View.VISIBLE);
		    	layresult.setVisibility(View.GONE);		    	
		    	tblayservi.setVisibility(View.GONE);
		    	// Shown again because the empty-result branch hides it.
		    	btnaceptar.setVisibility(View.VISIBLE);
		    	leerWebservice();
		    }
		            
		    private void error() {
		    	spinner.setVisibility(View.GONE);
		    	layresult.setVisibility(View.VISIBLE);		    	
		    	tblayservi.setVisibility(View.GONE);
		    	txtresult.setText("Error en conexi\u00f3n. Intente nuevamente");
		    }
		    
		    @Override
		    public void onPause() {
		    super.onPause();
		    SharedPreferences.Editor editor = sp.edit();
	        // The flag is committed before the service starts, so a service that reads it at start
	        // sees the current value.
	        editor.putBoolean("activo",false);
	        editor.commit();
	    	servicionotif = new Intent(getActivity(), Servicionotif.class);
	        getActivity().startService(servicionotif);
		    }
		    
		    @Override
		    public void onResume() {
		    	super.onResume(); 
		    	SharedPreferences.Editor editor = sp.edit();
		        // Resets "actividad" to 3 as well, since another screen may have changed it while
		        // this one was paused.
		        editor.putBoolean("activo",true);
		        editor.putInt("actividad",3);
		        editor.commit();
		    	servicionotif = new Intent(getActivity(), Servicionotif.class);
		        getActivity().startService(servicionotif);        
		    }
}

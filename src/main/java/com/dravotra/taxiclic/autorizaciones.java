/*
 * Collects passenger, address, phone and note from a form, checks them, and posts them with the
 * stored user code to the server's service-add script on a background thread. aceptar is the
 * single entry point for both buttons: it validates, swaps the form for a spinner and starts the
 * request. The worker's reply comes back through a Handler on the calling thread, which picks the
 * success, refusal or connection-error panel. onActivityCreated finds views through the activity
 * that onCreateView stored, relying on Android calling them in that order. Each lifecycle step
 * also records in shared preferences whether screen 5 is active and starts the notification
 * service.
 */
package com.dravotra.taxiclic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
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
import org.json.JSONObject;

public class autorizaciones extends Fragment {
	private RelativeLayout llLayout;
	TextView txtDireccion;
	TextView txtNrotelef;
	TextView txtNota;
	TextView txtPasajero;
	private ProgressBar spinner;
	private TableLayout layresult;
	private RelativeLayout rlaycontent;

	/**
	 * Read from preferences in onCreateView, -1 when no code is stored, and sent as the codusu
	 * form field.
	 */
	int codusu;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    JSONObject jsonServicios;
    ListView list;
    /**
     * Only the worker's failure branches write this field; the success path uses a local of the
     * same name.
     */
    String respuesta;
    String servidor = "";
    /**
     * These four are copied from the form by validarFormulario and read later by the worker thread
     * as form fields.
     */
    String nrotelef;
    String direccion;
    String pasajero;
    String nota;

    private FragmentActivity faActivity;
    TextView txtresult;
    private DatosGenerales datos;
    
    private Button btnreintenta;
    private Button btnaceptar;
    
    Intent servicionotif;

	SharedPreferences sp;
	SharedPreferences.Editor editor;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	   {
		 super.onActivityCreated(savedInstanceState);
		 // Views are looked up through the activity, so the fragment's layout must already be
		 // attached when this runs.
		 spinner = (ProgressBar) getActivity().findViewById(R.id.progressBaraut);
		 layresult = (TableLayout) faActivity.findViewById(R.id.layresultaut);
		 rlaycontent = (RelativeLayout) faActivity.findViewById(R.id.content);
		 txtresult = (TextView) faActivity.findViewById(R.id.txtresultaut);
	     btnreintenta = (Button) faActivity.findViewById(R.id.btnreintentaut);
	     btnaceptar = (Button) faActivity.findViewById(R.id.btnokaut);
	     txtPasajero = (EditText) faActivity.findViewById(R.id.txtPasajero);
	     txtDireccion = (EditText) faActivity.findViewById(R.id.txtDireccion);
	     txtNrotelef = (EditText) faActivity.findViewById(R.id.txtNrotelef);
	     txtNota = (EditText) faActivity.findViewById(R.id.txtNota);
	 	 
	 	// Starting state: form and accept button visible, spinner and result panel hidden.
	 	btnaceptar.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
	    layresult.setVisibility(View.GONE);

	     // Retry and accept share aceptar, so a retry re-reads and revalidates the current form
	     // values.
	     btnreintenta.setOnClickListener(new View.OnClickListener() {

  		     public void onClick(View v) {
  			 aceptar();
	        }
	 
	   });
	   btnaceptar.setOnClickListener(new View.OnClickListener() {

	  		     public void onClick(View v) {
	  			aceptar();
		        }
		 
		  });     
	    
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
        	faActivity = super.getActivity();
            llLayout = (RelativeLayout)inflater.inflate(R.layout.autorizaciones, container, false);
            datos = new DatosGenerales(faActivity);
        	datos.EnviarCoordenadas();

    		// Records screen 5 as current and active; onPause and onResume rewrite the same two
    		// keys.
    		sp = faActivity.getSharedPreferences("preferencias",Context.MODE_PRIVATE);
            this.editor = sp.edit();
            this.editor.putInt("actividad", 5);
            this.editor.putBoolean("activo", true);
            this.editor.commit();
    		Log.v("Log", "entro actividad autorizaciones");

        	servidor = "http://" + sp.getString("serverip", "") + "/appclientes/";
            codusu = sp.getInt("codusu", -1);
        }catch(Exception ex){
        	Log.e("Error  " ,ex.toString());
            
        }
        return llLayout;
    }  
	private void mostrarToast(String Mensaje){

		Toast toast = Toast.makeText(faActivity.getApplicationContext(),Mensaje, Toast.LENGTH_SHORT);

		toast.show();
	}
    /**
     * Builds a UTF-8, HTTP/1.1 client, posts the form fields and hands the reply body, or the
     * failure code, to the handler.
     */
    private void graba_servicio()
    {
    	final Thread thread = new Thread(new Runnable()
        {
            public void run()
            {

                final HttpParams httpParameters = new BasicHttpParams();
                HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
                HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);

                final HttpClient hc = new DefaultHttpClient(httpParameters);
                hc.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                // SO_TIMEOUT of 30000 ms bounds each wait for data on the socket; no connect
                // timeout is set here.
                hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(30000));
                hc.getParams().setParameter(HTTP.CHARSET_PARAM,"UTF-8");

                // The post goes to the apptaxistas path, rebuilt from the current serverip on
                // every call.
                servidor = "http://" + sp.getString("serverip", "") + "/apptaxistas/";
                final HttpPost hp = new HttpPost(servidor + "_servicioAdd.php");

                try
                {
                    
                	// The capacity 4 is only an initial size; the list grows to hold the five
                	// pairs.
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    
                    nameValuePairs.add(new BasicNameValuePair("codusu", String.valueOf(codusu)));
                    nameValuePairs.add(new BasicNameValuePair("nrotelef", nrotelef));
                    nameValuePairs.add(new BasicNameValuePair("direccion", direccion));
                    nameValuePairs.add(new BasicNameValuePair("pasajero", pasajero));
                    nameValuePairs.add(new BasicNameValuePair("nota", nota));
                    hp.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
                    // BasicResponseHandler returns the body as a string and throws
                    // HttpResponseException for statuses of 300 or more, so those also end in the
                    // catch blocks.
                    ResponseHandler <String> responseHandler = new BasicResponseHandler();
                    final String respuesta=hc.execute(hp,responseHandler);
					Log.v("Usuario", String.valueOf(codusu));

                    threadMsg(respuesta);

                }
                catch (ClientProtocolException e){
                	// "-3" is any failure: protocol, I/O or other. It is not a bare number, so the
                	// handler calls error() and leaves the retry button.
                	respuesta="-3";
                	threadMsg(respuesta);
                } catch (IOException e) {
                	respuesta="-3";
                	threadMsg(respuesta);
                } catch (Exception e) {
                	respuesta="-3";
                	threadMsg(respuesta);
                } 
            }

            private void threadMsg(String msg) {

                // An empty response goes on too: it is not a number, so the handler calls error().
                if (msg != null) {
                    // obtainMessage takes a pooled Message already targeted at this handler.
                    final Message msgObj = handler.obtainMessage();
                    final Bundle b = new Bundle();
                    b.putString("respuesta", msg);
                    msgObj.setData(b);
                    handler.sendMessage(msgObj);
                }
            }
            // Define the Handler that receives messages from the thread and updates the view
            private final Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    String aResponse = msg.getData().getString("respuesta");                

                    // trim plus \\d+ accepts only digit strings: " 1\n" passes, while "-3" fails
                    // on its minus sign.
                    if ((null != aResponse) && aResponse.trim().matches("\\d+")) {
                        
                    	// Only 1 counts as success; any other number shows the not-entered
                    	// message.
                    	if (aResponse.trim().equals("1"))
                        {   
                    		mensaje("Autorizaci\u00f3n ingresada con \u00e9xito, ver en servicios.");
                        }
                        else
                        {
                        	mensaje("Autorizaci\u00f3n no ingresada, debe estar LIBRE para ingresar autorizaciones.");
                        }
                    }
                    else {
                    	// No reply, "-3" (failure) or a body that is not a number, such as an
                    	// error page.
                    	error();
                    }
                }
            };
        });
        // Start lengthy operation in a background thread
        	thread.start();
    }

    /**
     * On invalid input only a toast appears and the screen is left unchanged.
     */
    public void aceptar(){
    	if (validarFormulario())
		{    
	    	spinner.setVisibility(View.VISIBLE);
	    	// The result panel is hidden here so a retry from the error panel returns to the
	    	// spinner.
	    	layresult.setVisibility(View.GONE);
	    	rlaycontent.setVisibility(View.GONE);
	    	btnreintenta.setVisibility(View.VISIBLE);
	    	graba_servicio();
		}

    	
      }
    /**
     * Leaves only the retry button, so the user can resend the values still held in the hidden
     * form without retyping them.
     */
    private void error()
   {
    	spinner.setVisibility(View.GONE);
    	layresult.setVisibility(View.VISIBLE);
    	rlaycontent.setVisibility(View.GONE);
    	btnreintenta.setVisibility(View.VISIBLE);
    	btnaceptar.setVisibility(View.GONE);
    	txtresult.setText("Error en conexi\u00f3n. Intente nuevamente");
    }
    /**
     * Final panel: both buttons are hidden, so these buttons cannot send another post from this
     * view.
     */
    public void mensaje(String mensaje)
    {
    	spinner.setVisibility(View.GONE);
    	layresult.setVisibility(View.VISIBLE);
    	rlaycontent.setVisibility(View.GONE);
    	btnreintenta.setVisibility(View.GONE);
    	btnaceptar.setVisibility(View.GONE);
    	txtresult.setText(mensaje);
    }
    /**
     * Copies all four fields into the values the worker reads, then checks them in order, with
     * only the first failure shown as a toast; nota may be empty.
     */
    private boolean validarFormulario() {
		boolean retorno = false;
		pasajero = txtPasajero.getText().toString();
		direccion = txtDireccion.getText().toString();
		nrotelef = txtNrotelef.getText().toString();
		nota =  txtNota.getText().toString();
		if (pasajero.isEmpty() || direccion.isEmpty() || nrotelef.isEmpty()) 
		{
			mostrarToast("Por favor, llene todos los campos");
		}
		else if (!validarTelefono(nrotelef))
		{
			mostrarToast("El tel\u00e9fono es incorrecto");
		}
		else
		{
			retorno = true;
		}

		return retorno;
	}
    /**
     * Patterns.PHONE allows an optional +code, parentheses, spaces, dashes and dots: "+56 9 1234
     * 5678" matches, "abc" does not.
     */
    public final static boolean validarTelefono(CharSequence target) {
		return !TextUtils.isEmpty(target)
				&& Patterns.PHONE.matcher(target).matches();
	}  
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor;
        editor = sp.edit();
        editor.putBoolean("activo", false);
        editor.putInt("actividad", 5);
        editor.commit();
	    Log.v("autorizaciones", "paso pause");
        servicionotif = new Intent(getActivity(),Servicionotif.class);
        getActivity().startService(servicionotif);

    }
    
    @Override
    public void onResume(){
 	   super.onResume();
 	   SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activo", true);
	    editor.putInt("actividad", 5);
 	    editor.commit();
        servicionotif = new Intent(getActivity(),Servicionotif.class);
        getActivity().startService(servicionotif);


	}

}

/*
 * Status screen for a logged-in taxi: it shows the state, taxi number and zone from the
 * pipe-separated RESP extra of the host activity's intent, then refreshes them every three seconds
 * from DatosGenerales, where the coordinate task stores the server's replies. When the INICIO
 * extra is SI it also sends coordinates once, subscribes to Parse push channels, stores the
 * installation id as the registration id and starts LocationService. Salir sends a logout message
 * over TCP and then stops that service.
 */
package com.dravotra.taxiclic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class InicioActivity extends Fragment {

	TextView txtMenj;
	TextView txtEst;
	Context context;



	private static final int NOTIF_ALERTA_ID = 1;
	private DrawerLayout llLayout;

	public static Activity factivty;

    private DatosGenerales ubicacion;
	Intent servicio;
    TimerTask mTimerTask;
    String SENDER_ID="YOUR_GCM_SENDER_ID";
    final Handler handler = new Handler();
    Timer t = new Timer();

    private FragmentActivity faActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try
		{

        /* to get a reference to the FragmentActivity
           we can use getActivity method
        */
        faActivity = super.getActivity();
			llLayout =(DrawerLayout)inflater.inflate(R.layout.activity_inicio, container, false);

        // To access the layout views get reference to them
            ubicacion =new DatosGenerales(faActivity);

            txtMenj = (TextView) llLayout.findViewById(R.id.display);
            txtEst = (TextView) llLayout.findViewById(R.id.estado);

			// Missing extras throw here and the final catch only logs, so the inflated layout is
			// still returned with its default text and no timer is started.
			String result = faActivity.getIntent().getExtras().getString("RESP");
			String inicio =  faActivity.getIntent().getExtras().getString("INICIO");


            // Example: RESP a|LIBRE|12|NORTE shows LIBRE as the state, TAXI: 12 and ZONA: NORTE;
            // the first field is only logged.
            String valores[] = result.split("\\|");

            Log.d("Deb", "" + valores[0]);


            Log.d("pasos", "paso1");
            
                        
			if(inicio.equals("SI")){

                txtEst.setText(valores[1].toUpperCase());
                txtMenj.setText("TAXI: "+ valores[2] + "\n");
                txtMenj.append("ZONA: "+ valores[3] + "\n");
				
				Log.d("pasos", "paso2");
                // The coordinate task runs in the background, so its reply appears through the
                // timer refresh rather than here.
                ubicacion.EnviarCoordenadas();
				

				PushService.setDefaultPushCallback(faActivity, MainActivity.class);

				//Suscribir a los canales de push
				PushService.subscribe(faActivity, "CHAT_GLOBAL", MainActivity.class);
				PushService.subscribe(faActivity, "CHAT", MainActivity.class);
				PushService.subscribe(faActivity, "SERVICIO", MainActivity.class);

				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				ParseAnalytics.trackAppOpened(faActivity.getIntent());
				// Stored id that DatosGenerales puts in the registration field of coordinate
				// messages.
				ubicacion.setRegId(installation.getInstallationId());

				Log.d("Log", installation.getInstallationId());
                ubicacion.setOcupado("NO");
                servicio = new Intent(faActivity, LocationService.class);
                faActivity.startService(servicio); 
			}

            //Iniciar timer para actualizar el estado
            doTimerTask();

   } catch(Exception e){
   Log.e("Error  ", e.toString());
    }
          
        return llLayout;
	}


    //timer funtion
    public void doTimerTask(){

        // Al volver a mostrarse, la tarea anterior se reemplaza
        stopTask();
        mTimerTask = new TimerTask() {
            public void run() {
                // The timer runs on its own thread, so the view updates are posted through
                // handler, created with this fragment, to run on that thread instead.
                handler.post(new Runnable() {
                    public void run() {

                        txtMenj = (TextView) llLayout.findViewById(R.id.display);
                        txtEst = (TextView) llLayout.findViewById(R.id.estado);

                        DatosGenerales datos = new DatosGenerales(faActivity);

                        // The stored state defaults to BUSCANDO, so the refresh is skipped only
                        // when the literal text null was stored.
                        if(!datos.getEstado().equals("null")) {
                            txtEst.setText(datos.getEstado());

                            txtMenj.setText("TAXI: " + datos.getNuTaxi() + "\n");
                            txtMenj.append("ZONA: " + datos.getZona() + "\n");

                            Log.d("Proceso", "Actualizando posición");
                        }
                    }
                });
            }
        };
        // First refresh after half a second, then every three seconds; stopTask cancels only this
        // task and keeps the Timer for the next call.
        t.schedule(mTimerTask, 500, 3000);
    }


    public void stopTask(){
        if(mTimerTask != null){
            mTimerTask.cancel();
        }
    }


    public void Salir(){

		//Cerrar sesion en el servidor y detener el servicio
        try {

            // Logout runs on the calling thread before the service stops; an exception it does not
            // catch itself skips stopService, and the empty catch hides it.
            runTcpClient();

			faActivity.stopService(servicio);
			
        } catch(Exception e){
			
        }
    }
    
	private void runTcpClient( ){
		Socket s = null;
		BufferedWriter out = null;
		String outMsg = "";

		try {
			s = new Socket(new DatosGenerales(faActivity).getServidor(), 9001);

			out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
			DatosGenerales datos = new DatosGenerales(faActivity);
			// Example: IMEI 123 and user u1 give CONN_LOGOUT|123|u1|1; nothing is read back, and
			// the socket closes right after the flush.
			outMsg = "CONN_LOGOUT|"+datos.getIMEI()+"|"+datos.getUsuario()+"|"+1;
			out.write(outMsg );
			out.flush();
			Log.i("TcpClient", "sent: " + outMsg);
			s.close();
		} catch (UnknownHostException e) {
			Log.i("Error", ""+ e.getMessage());
		} catch (IOException e) {
			Log.i("Error", ""+ e.getMessage());
		} finally {
			try {
				if (s != null) s.close();
			} catch (IOException e) {
			}
		}
	}


}

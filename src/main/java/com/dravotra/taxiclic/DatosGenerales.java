/*
 * Keeps the taxi's shared state in a private SharedPreferences file named after this class, with a
 * getter and setter per key, and every setter commits synchronously. EnviarCoordenadas starts the
 * Enviarcmd background task. That task reads the stored IMEI, position, location type,
 * registration id and position date through these getters and sends them as one pipe-separated
 * line to the stored server on TCP port 9001. It then reads one reply line, which is split on the
 * UI thread and written back through setNuTaxi, setEstado, setZona and setcodEstado, so other
 * screens see the answer by reading the same keys.
 */
package com.dravotra.taxiclic;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class DatosGenerales {
    
	/**
	 * Backing store for every getter and setter; instances built on the same Context share the
	 * values, which is why callers freely create new DatosGenerales objects.
	 */
	SharedPreferences prefs;
	LocationManager locationManager;
	SharedPreferences sp;
	String provider;
	SharedPreferences.Editor editor;
	Context cntx;


    public DatosGenerales (Context cntx)
    {
        //Instantiate the SharedPreferences object
        prefs = cntx.getSharedPreferences(DatosGenerales.class.getSimpleName(), Context.MODE_PRIVATE);

        this.cntx = cntx;
        // This second file, preferencias, is the one ImprimirActivity opens to keep the chosen
        // printer address.
        sp = cntx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        editor = sp.edit();


    }
  
    //DESDE AQUI CONTROLO LA PARTE DE LECTURA Y ESCRITURA
    //DE LOS DATOS POR MEDIO DE GETTERS Y SETTERS
    public String getdevice() {
        return prefs.getString("device", "");
    }
    public void setdevice(String device) {
        prefs.edit().putString("device", device).commit();
    }

    public double getLatitud() {
        // Position is kept as a 32-bit float, so the setter narrows a double to about seven
        // significant digits (-74.0721234567 comes back near -74.07212) and this getter widens it
        // again; 0 is returned before anything is stored.
        return prefs.getFloat("Latitud", 0);
    }
    public void setLatitud(double Latitud) {
        prefs.edit().putFloat("Latitud", (float)Latitud).commit();
    }

    public double getLongitud() {
        return prefs.getFloat("Longitud", 0);
    }
    public void setLongitud(double Longitud) {
        prefs.edit().putFloat("Longitud", (float)Longitud).commit();
    }

    public String getTipoUbicacion() {
        // Missing string keys return the text Null, not a Java null, so the outgoing message
        // carries that word for fields never set.
        return prefs.getString("TipoUbicacion", "Null");
    }
    public void setTipoUbicacion(String TipoUbicacion) {
        prefs.edit().putString("TipoUbicacion", TipoUbicacion).commit();
    }

    public String getIMEI() {
        return prefs.getString("IMEI", "Null");
    }
    public void setIMEI(String imei) {
        prefs.edit().putString("IMEI", imei).commit();
    }


    public String getRegId() {
        return prefs.getString("REG_ID", "Null");
    }
    public void setRegId(String regid) {
        prefs.edit().putString("REG_ID", regid).commit();
    }


    public String getFechaUbi() {
        return prefs.getString("FECHA_UBI", "Null");
    }

    public void setFechaUbi(String fecha) {
        prefs.edit().putString("FECHA_UBI", fecha).commit();
    }

    public void setUsuario(String usuario) {
        prefs.edit().putString("USUARIO", usuario).commit();
    }

    public String getUsuario() {
        return prefs.getString("USUARIO", "Null");
    }

    public String getEnviando() {
		return prefs.getString("ENVIANDO", "Null");
	}

	public void setEnviando(String enviando) {
		prefs.edit().putString("ENVIANDO", enviando).commit();
	}

    public String getZona() {
        return prefs.getString("ZONA", "BUSCANDO");
    }
    public void setZona(String zona) {
        prefs.edit().putString("ZONA", zona).commit();
    }

    public String getEstado() {
        return prefs.getString("ESTADO", "BUSCANDO");
    }
    public void setEstado(String estado) {
        prefs.edit().putString("ESTADO", estado).commit();
    }

    public String getNuTaxi() {
        return prefs.getString("NUTAXI", "BUSCANDO");
    }
    public void setNuTaxi(String NuTaxi) {
        prefs.edit().putString("NUTAXI", NuTaxi).commit();
    }

    public String getTarifas() {
        return prefs.getString("TARIFAS", "NINGUNA");
    }
    public void setTarifas(String Tarifas) {
        prefs.edit().putString("TARIFAS", Tarifas).commit();
    }

    public String getOcupado() {
        return prefs.getString("OCUPADO", "NO");
    }
    public void setOcupado(String Ocupado) {
        prefs.edit().putString("OCUPADO", Ocupado).commit();
    }


    public String getTaximetroDis() {
        return prefs.getString("TAXIMETRODIS", "0");
    }
    public void setTaximetroDis(String TaxiDis) {
        prefs.edit().putString("TAXIMETRODIS", TaxiDis).commit();
    }

    public String getTaximetroTiem() {
        return prefs.getString("TAXIMETROTIEM", "0");
    }
    public void setTaximetroTiem(String TaxiTiem) {
        prefs.edit().putString("TAXIMETROTIEM", TaxiTiem).commit();
    }

    public String getInicio() {
        return prefs.getString("INICIO", "");
    }
    public void setInicio(String Inicio) {
        prefs.edit().putString("INICIO", Inicio).commit();
    }

    public void setServidor(String Servidor){
        prefs.edit().putString("servidor", Servidor).commit();
    }

    public String getServidor() {
        return prefs.getString("servidor", "");
    }


    public int getcodEstado() {
        return prefs.getInt("CODESTADO", 9);
    }
    public void setcodEstado(int estado) {
        prefs.edit().putInt("CODESTADO", estado).commit();
    }


	public void EnviarCoordenadas(){

        try {
            new Enviarcmd().execute("");
        } catch (Exception e) {
            Log.e("EnviarCoordenadas enviar coord.", ""+e.getMessage());
        }
    }

    public class Enviarcmd extends AsyncTask<String, String, String> {

        /**
         * Reply line written on the worker thread and read in onPostExecute; it stays null when
         * connecting or reading fails.
         */
        String inMsg;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... aurl) {
            String outMsg;
            try {

                Socket s = null;
                BufferedWriter out = null;
                BufferedReader in = null;
                try {
                    // The host comes from the servidor key of the same preferences file; port 9001
                    // is also where InicioActivity sends its logout message.
                    s = new Socket(new DatosGenerales(cntx).getServidor(), 9001);

                    // The 10-second timeout bounds the wait for the reply line, not the connect.
                    s.setSoTimeout(10000);

                    in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
                    // Example: IMEI 123, latitude 4.5, longitude -74.0 and nothing else set give
                    // UPDATE_COOR|123|4.5|-74.0|Null|Null|Null, written with no line terminator
                    // before blocking on one reply line.
                    outMsg = "UPDATE_COOR|" + getIMEI() + "|" + getLatitud() + "|" + getLongitud() + "|" + getTipoUbicacion() + "|" + getRegId() + "|" + getFechaUbi();
                    out.write(outMsg);
                    out.flush();

                    Log.i("EnviarCoordenadas", "sent: " + outMsg);

                    // Recibir el mensaje del servidor TCP
                    inMsg = in.readLine() + System.getProperty("line.separator");
                    // The reply above has the platform line separator appended, which
                    // onPostExecute trims from the last field; if the server closes without a
                    // line, readLine gives null and inMsg becomes the text null plus that
                    // separator.
                    Log.i("Enviarcmd Mensaje return", inMsg);

                    s.close();
                    

                } catch (UnknownHostException e) {
                  Log.e("Enviarcmd UnknownHostException", ""+e.getMessage());
                } catch (IOException e) {
                  Log.e("Enviarcmd IOException", ""+e.getMessage());
                } finally {
                    if (s != null) {
                        s.close();
                    }
                }

            } catch (Exception e) {
                Log.e("Enviarcmd exception", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                // A null inMsg throws on this check and is only logged, so nothing is stored after
                // a failed connection.
                if (!inMsg.equals(null) && !inMsg.equals("")) {
                    // Example: reply 12|LIBRE|NORTE|1 stores taxi 12, state LIBRE, zone NORTE and
                    // code 1; with fewer than four fields the indexing throws into the catch after
                    // the earlier fields were already saved.
                    String valores[] = inMsg.split("\\|");
                    setNuTaxi(valores[0]);
                    setEstado(valores[1]);
                    Log.i("Enviarcmd onPostExecute msg", valores[1]);
                    setZona(valores[2]);
                    // trim drops the appended separator so parseInt accepts the field.
                    setcodEstado(Integer.parseInt(valores[3].trim()));
                }

            } catch (Exception e) {
                Log.e("Enviarcmd onPostExecute", ""+e.getMessage());
            }
        }
    }
}

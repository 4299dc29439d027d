/*
 * Receives GPS and network fixes about once a second, stores each one in DatosGenerales and sends
 * it with EnviarCoordenadas. While the occupied flag is "SI", the taximeter adds the metres
 * between consecutive fixes and counts whole seconds from the first fix after the distance was
 * reset to "-1". The previous fix is kept in `anterior` across callbacks, and onDestroy removes
 * the listener.
 */
package com.dravotra.taxiclic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sigue la posición del taxi, la guarda en DatosGenerales y la envía al servidor; mientras está
 * OCUPADO lleva el taxímetro (distancia en metros y tiempo en segundos).
 */
public class LocationService extends Service implements LocationListener {

	LocationManager locationManager;
	DatosGenerales datos;
	// Fijación anterior y hora de inicio del taxímetro
	Location anterior;
	long inicioTaximetro;

	@Override
	public void onCreate() {
		super.onCreate();
		datos = new DatosGenerales(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// A minimum distance of 0 means every fix is delivered. If registration throws, for
			// example without location permission, the exception is only logged and the service
			// gets no fixes.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
		} catch (Exception e) {
			Log.e("LocationService requestLocationUpdates", "" + e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		datos.setLatitud(location.getLatitude());
		datos.setLongitud(location.getLongitude());
		datos.setTipoUbicacion(location.getProvider());
		datos.setFechaUbi(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		if (datos.getOcupado().equals("SI")) {
			if (datos.getTaximetroDis().equals("-1")) {
				// OcupadoAsin lo deja en -1 al subir el pasajero: empieza aquí
				inicioTaximetro = location.getTime();
				datos.setTaximetroDis("0");
				datos.setTaximetroTiem("0");
			} else if (anterior != null) {
				double distancia = Double.parseDouble(datos.getTaximetroDis()) + anterior.distanceTo(location);
				datos.setTaximetroDis(String.valueOf(distancia));
				// Integer division drops the milliseconds, so 25999 ms becomes "25".
				datos.setTaximetroTiem(String.valueOf((location.getTime() - inicioTaximetro) / 1000));
			}
		}
		// The last fix is kept even while free, so a later reset to "-1" is still needed to start
		// counting from zero.
		anterior = location;
		datos.EnviarCoordenadas();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}
}

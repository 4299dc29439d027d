/*
 * Feeds simulated GPS fixes to LocationService. It checks that each fix is stored in
 * DatosGenerales and reaches the in-process dispatch server for its first taxi, which is given the
 * same IMEI. It also checks that the taximeter starts at the "-1" reset, adds metres and seconds
 * while "SI", and stops adding once "NO".
 */
package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.ServidorDespacho;

public class LocationServiceTest extends PruebaBase {

	private void fijar(LocationManager lm, double latitud, double longitud, long tiempo) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitud);
		l.setLongitude(longitud);
		l.setTime(tiempo);
		// Elapsed realtime is in nanoseconds, so the millisecond value is multiplied by 1000000.
		l.setElapsedRealtimeNanos(tiempo * 1000000);
		shadowOf(lm).simulateLocation(l);
		// Idling the main looper lets onLocationChanged run before the caller asserts.
		esperar(() -> true);
	}

	// J13: cada fijación se guarda y llega al servidor; ocupado, el taxímetro suma metros y segundos
	@Test
	public void guardaEnviaYCuentaTaximetro() throws Exception {
		// Permission is granted before the service registers for updates in onCreate.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final ServidorDespacho.Taxi taxi = ServidorDespacho.taxis.get(0);
		taxi.imei = "a1b2c3d4e5f6";
		DatosGenerales datos = new DatosGenerales(app);
		datos.setIMEI(taxi.imei);
		// As in LoginActivity, DatosGenerales receives only the host part.
		datos.setServidor(servidor.split(":")[0]);
		Robolectric.buildService(LocationService.class).create();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		fijar(lm, -2.17, -79.92, 1000000);
		esperar(() -> taxi.latitud != 0);
		assertEquals(-2.17, datos.getLatitud(), 1e-5);
		assertEquals(-79.92, datos.getLongitud(), 1e-5);
		assertEquals("gps", datos.getTipoUbicacion());
		assertEquals(-2.17, taxi.latitud, 1e-5);
		assertEquals(-79.92, taxi.longitud, 1e-5);

		datos.setOcupado("SI");
		datos.setTaximetroDis("-1");
		fijar(lm, -2.17, -79.92, 2000000);
		// The reset fix only zeroes the taximeter; it adds no distance, even though the previous
		// fix was at the same spot.
		assertEquals("0", datos.getTaximetroDis());
		// unos 100 m al norte, 25 s después
		fijar(lm, -2.1691, -79.92, 2025000);
		assertEquals(100, Double.parseDouble(datos.getTaximetroDis()), 2);
		assertEquals("25", datos.getTaximetroTiem());

		datos.setOcupado("NO");
		fijar(lm, -2.168, -79.92, 2030000);
		// This fix is roughly 120 m further on, so a total still under 102 shows nothing was added
		// while "NO".
		assertTrue(Double.parseDouble(datos.getTaximetroDis()) < 102);
	}
}

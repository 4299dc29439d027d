/*
 * Tests MainActivity after a real login. The home screen first shows the login reply, then the
 * zone that comes back from the server; the test also checks the stored state code and
 * registration id, and that LocationService starts. Each menu item must place its fragment in the
 * container. Returning home during a ride must keep the ride and replace the refresh task. The
 * help screen must record activity 6 and keep "activo" true until pause. The exit item must log
 * out on the server and stop both services once the activity is destroyed.
 */
package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.parse.ParseInstallation;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.ServidorDespacho;

public class MainActivityTest extends PruebaBase {

	// J2: inicio muestra RESP, luego la respuesta de UPDATE_COOR; guarda REG_ID e inicia LocationService
	@Test
	public void inicioMuestraEstadoYEnviaCoordenadas() throws Exception {
		Intent sesion = ingresar();
		// The zone is changed on the server after login, so "SUR" can only come from the later
		// server reply and not from the RESP zone "CENTRO".
		ServidorDespacho.taxis.get(0).zona = "SUR";
		MainActivity main = Robolectric.buildActivity(MainActivity.class, sesion).setup().get();

		final TextView estado = (TextView) main.findViewById(R.id.estado);
		final TextView display = (TextView) main.findViewById(R.id.display);
		assertEquals("LIBRE", estado.getText().toString());
		// This text is built from the RESP "1|LIBRE|101|CENTRO".
		assertEquals("TAXI: 101\nZONA: CENTRO\n", display.getText().toString());

		esperar(() -> display.getText().toString().equals("TAXI: 101\nZONA: SUR\n"));
		assertEquals("LIBRE", estado.getText().toString());
		DatosGenerales datos = new DatosGenerales(app);
		assertEquals(1, datos.getcodEstado());
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), datos.getRegId());
		assertEquals(LocationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// J3 y J7: cada opción del menú muestra su pantalla; ayuda marca actividad 6 y "activo"
	@Test
	public void menuNavegaYAyudaMarcaActividad() throws Exception {
		ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class, ingresar()).setup();
		MainActivity main = controlador.get();

		assertTrue(pantalla(main, R.id.menu_servicios) instanceof serviciosnodesp);
		assertTrue(pantalla(main, R.id.menu_historial) instanceof servicioshistorial);
		assertTrue(pantalla(main, R.id.menu_autorizaciones) instanceof autorizaciones);
		// volver a Inicio durante una carrera no la da por terminada
		DatosGenerales datos = new DatosGenerales(app);
		datos.setOcupado("SI");
		// The current refresh task is kept so the test can check what happens to it after Inicio
		// is shown again.
		TimerTask primera = main.inicio.mTimerTask;
		assertTrue(pantalla(main, R.id.menu_inicio) instanceof InicioActivity);
		assertEquals("SI", datos.getOcupado());
		// y reemplaza la tarea que la refresca cada 3 segundos
		assertFalse(primera.cancel());
		assertTrue(pantalla(main, R.id.menu_ayuda) instanceof ayuda);

		SharedPreferences sp = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
		assertEquals(6, sp.getInt("actividad", 0));
		// Servicionotif polls only while "activo" is false, so this flag flips as the screen comes
		// to the front and goes away.
		assertTrue(sp.getBoolean("activo", false));
		controlador.pause();
		assertFalse(sp.getBoolean("activo", true));
	}

	// J15: Salir cierra la sesión en el servidor y detiene LocationService y Servicionotif
	@Test
	public void salirCierraSesion() throws Exception {
		ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class, ingresar()).setup();
		final ServidorDespacho.Taxi taxi = ServidorDespacho.taxis.get(0);
		assertTrue(taxi.conectado);

		// Exiting logs out on a separate thread, so the test waits for the server to mark the taxi
		// disconnected.
		shadowOf(controlador.get()).clickMenuItem(R.id.menu_salir);
		esperar(() -> !taxi.conectado);
		// The logout line carries the IMEI, the user and a trailing 1.
		assertTrue(ServidorDespacho.pedidos.contains("CONN_LOGOUT|" + taxi.imei + "|juan|1"));
		assertTrue(controlador.get().isFinishing());
		// The lifecycle is driven to destroy so that onDestroy runs with saliendo set and stops
		// Servicionotif.
		controlador.pause().stop().destroy();

		final Set<String> detenidos = new HashSet<String>();
		esperar(() -> {
			// Every stopped-service intent is drained on each round and the names are collected,
			// because the two services may stop in either order.
			for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
				detenidos.add(i.getComponent().getClassName());
			}
			return detenidos.contains(LocationService.class.getName()) && detenidos.contains(Servicionotif.class.getName());
		});
	}
}

package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServidorDespacho;

public class servicios_stateTest extends PruebaBase {

	/** Ingresa, guarda la carrera como lo hace un toque en la lista y abre servicios_state. */
	private ActivityController<servicios_state> abrirPantalla(ServidorDespacho.Servicio s) throws Exception {
		abrirMain();
		app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putInt("nroservi", s.nroservi).commit();
		return Robolectric.buildActivity(servicios_state.class).setup();
	}

	private servicios_state abrir(ServidorDespacho.Servicio s) throws Exception {
		return abrirPantalla(s).get();
	}

	/** Una carrera del taxi de juan, en el estado dado. */
	private static ServidorDespacho.Servicio carreraDeJuan(int codstserv) {
		ServidorDespacho.Servicio s = crearServicio("Ana", "2026-01-01 10:00:00");
		s.taxi = ServidorDespacho.taxis.get(0);
		s.codstserv = codstserv;
		return s;
	}

	private static void esperarBoton(final servicios_state a, final String texto) throws Exception {
		final Button boton = (Button) a.findViewById(R.id.btnok);
		esperar(() -> a.findViewById(R.id.rlyservi).getVisibility() == View.VISIBLE
				&& boton.getText().toString().equals(texto));
	}

	private static String resultado(servicios_state a) {
		return ((TextView) a.findViewById(R.id.txtresult)).getText().toString();
	}

	// J8: de ACEPTAR a terminada, con el monto de la tarifa elegida
	@Test
	public void recorreLaCarreraHastaTerminarla() throws Exception {
		final ServidorDespacho.Servicio s = crearServicio("Ana", "2026-01-01 10:00:00");
		ServidorDespacho.Taxi taxi = ServidorDespacho.taxis.get(0);
		final servicios_state a = abrir(s);
		final Button boton = (Button) a.findViewById(R.id.btnok);

		esperarBoton(a, "ACEPTAR");
		boton.performClick();
		esperarBoton(a, "EN PUERTA");
		assertEquals(2, s.codstserv);
		assertSame(taxi, s.taxi);
		boton.performClick();
		esperarBoton(a, "OCUPADO");
		assertEquals(4, s.codstserv);
		boton.performClick();
		esperarBoton(a, "FINALIZAR");
		assertEquals(3, s.codstserv);
		DatosGenerales datos = new DatosGenerales(app);
		assertEquals("SI", datos.getOcupado());

		// 1000 m y 60 s con la tarifa Nocturna: 2.00 + 1000 * 0.001 + 60 * 0.015
		datos.setTaximetroDis("1000");
		datos.setTaximetroTiem("60");
		((Spinner) a.findViewById(R.id.lsltarifas)).setSelection(1);
		final TextView monto = (TextView) a.findViewById(R.id.Txtmonto);
		esperar(() -> monto.getText().toString().equals("$ 3.90"));
		boton.performClick();
		esperar(() -> s.codstserv == 7 && a.findViewById(R.id.rlyservi).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, boton.getVisibility());
		assertEquals(3.9, s.monto, 1e-9);
		assertEquals("$ 3.90", monto.getText().toString());

		a.findViewById(R.id.tbcash).performClick();
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Taximetro", shadowOf(dialogo).getTitle().toString());
		assertTrue(shadowOf(dialogo).getMessage().toString().contains("Total: $ 3.90"));
		assertEquals(6, s.codstserv);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperarBoton(a, "TERMINAR");

		boton.performClick();
		esperar(() -> s.codstserv == 8 && boton.getVisibility() == View.GONE);
		assertTrue(taxi.libre);
		assertTrue(ServidorDespacho.responderWeb("_servicioshistorial.php", Map.of("codusu", "1"))
				.contains("\"nroservi\":\"1\""));
	}

	@Test
	public void avisaDespachadaNoDisponibleYSinConexion() throws Exception {
		ServidorDespacho.Servicio s = crearServicio("Ana", "2026-01-01 10:00:00");
		final servicios_state a = abrir(s);
		esperarBoton(a, "ACEPTAR");
		s.taxi = ServidorDespacho.taxis.get(1);
		s.codstserv = 2;
		a.findViewById(R.id.btnok).performClick();
		esperar(() -> resultado(a).equals("Carrera ya despachada."));

		final servicios_state otra = Robolectric.buildActivity(servicios_state.class).setup().get();
		esperar(() -> resultado(otra).equals("Carrera ya no disponible"));

		ServidorDespacho.stop();
		final servicios_state sinServidor = Robolectric.buildActivity(servicios_state.class).setup().get();
		esperar(() -> resultado(sinServidor).equals("Error en conexi\u00f3n. Intente nuevamente"));
		ServidorDespacho.start(0, "stubs/server/datos.txt");
	}

	// J10: con la impresora guardada, Imprimir escribe el recibo con el total que calculó el servidor
	@Test
	public void imprimeElRecibo() throws Exception {
		BluetoothDevice impresora = impresoraEmparejada();
		ServidorDespacho.Servicio s = carreraDeJuan(3);
		ServidorDespacho.responderWeb("_serviciosfinalizar.php", Map.of("nroservi", "1", "codtaxi", "101",
				"distancia", "2500", "tiempo", "300", "latitud", "0", "longitud", "0", "tarifa", "Diurna"));
		app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("printer", impresora.getAddress()).commit();
		final servicios_state a = abrir(s);
		esperar(() -> a.findViewById(R.id.rlyservi).getVisibility() == View.VISIBLE);

		a.findViewById(R.id.tbprint).performClick();
		final InputStream impreso = shadowOf(impresora.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
		final ByteArrayOutputStream recibo = new ByteArrayOutputStream();
		final String total = "Total: $ " + String.format(Locale.US, "%.2f", s.monto);
		esperar(() -> {
			while (impreso.available() > 0) {
				recibo.write(impreso.read());
			}
			return new String(recibo.toByteArray(), "GBK").contains(total);
		});
		assertEquals(6.5, s.monto, 1e-9);

		// Sin conexión con el servidor avisa el error en vez de quedarse esperando
		esperar(() -> a.findViewById(R.id.rlyservi).getVisibility() == View.VISIBLE);
		ServidorDespacho.stop();
		a.findViewById(R.id.tbprint).performClick();
		esperar(() -> a.findViewById(R.id.layresult).getVisibility() == View.VISIBLE);
		assertEquals("Error en conexi\u00f3n. Intente nuevamente", resultado(a));
		ServidorDespacho.start(0, "stubs/server/datos.txt");
	}

	// J9: Llamar marca el número del pasajero que da el servidor
	@Test
	public void llamaAlPasajero() throws Exception {
		final servicios_state a = abrir(crearServicio("Ana", "2026-01-01 10:00:00"));
		esperarBoton(a, "ACEPTAR");
		a.findViewById(R.id.tbllamar).performClick();
		final Intent[] marcado = new Intent[1];
		esperar(() -> (marcado[0] = shadowOf(a).getNextStartedActivity()) != null
				&& Intent.ACTION_DIAL.equals(marcado[0].getAction()));
		assertEquals("tel:0991234567", marcado[0].getDataString());

		// Sin conexión avisa y no marca
		ServidorDespacho.stop();
		a.findViewById(R.id.tbllamar).performClick();
		esperar(() -> "No es posible establecer llamada. Intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
		ServidorDespacho.start(0, "stubs/server/datos.txt");
	}

	// TERMINAR que el servidor no cierra, o sin conexión, muestra el error con Reintentar
	@Test
	public void avisaSiNoSePuedeTerminar() throws Exception {
		ServidorDespacho.Servicio s = carreraDeJuan(6);
		final servicios_state a = abrir(s);
		final View error = a.findViewById(R.id.layresult);
		esperarBoton(a, "TERMINAR");
		s.codstserv = 8;
		a.findViewById(R.id.btnok).performClick();
		esperar(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Error en conexi\u00f3n. Intente nuevamente", resultado(a));

		s.codstserv = 6;
		a.findViewById(R.id.btnreintenta).performClick();
		esperarBoton(a, "TERMINAR");
		ServidorDespacho.stop();
		a.findViewById(R.id.btnok).performClick();
		esperar(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Error en conexi\u00f3n. Intente nuevamente", resultado(a));
		ServidorDespacho.start(0, "stubs/server/datos.txt");
	}

	// OCUPADO: cada vuelta a la pantalla reemplaza la tarea del taxímetro, y al cerrarla se detiene el Timer
	@Test
	public void taximetroNoSeAcumulaAlVolver() throws Exception {
		ActivityController<servicios_state> pantalla = abrirPantalla(carreraDeJuan(3));
		final servicios_state a = pantalla.get();
		esperarBoton(a, "FINALIZAR");
		final TimerTask primera = a.mTimerTask;
		pantalla.pause().resume();
		esperar(() -> a.mTimerTask != primera);
		assertFalse(primera.cancel());

		pantalla.pause().stop().destroy();
		assertThrows(IllegalStateException.class, () -> a.t.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	// J12: Mapa abre la posición guardada del taxi en la aplicación de mapas
	@Test
	public void muestraLaPosicionEnElMapa() throws Exception {
		DatosGenerales datos = new DatosGenerales(app);
		datos.setLatitud(-2.17);
		datos.setLongitud(-79.92);
		servicios_state a = Robolectric.buildActivity(servicios_state.class).setup().get();
		a.mapa(null);
		ServicioMapa mapa = Robolectric.buildActivity(ServicioMapa.class, shadowOf(a).getNextStartedActivity()).setup().get();

		Intent geo = shadowOf(mapa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertTrue(geo.getDataString().startsWith("geo:" + datos.getLatitud() + "," + datos.getLongitud()));
		assertTrue(mapa.isFinishing());
	}
}

/*
 * Logs in through LoginActivity against the dispatch server. It checks the intent that opens
 * MainActivity, the saved preferences and the DatosGenerales session data. It then checks three
 * failures: a wrong password, an empty field that sends no request, and an unreachable server.
 */
package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.ServidorDespacho;

public class LoginActivityTest extends PruebaBase {

	// J1: ingreso correcto -> datos de la sesión guardados y MainActivity con RESP e INICIO "SI".
	// Con -Dservidor=host:puerto corre contra un servidor ya iniciado (ver README).
	@Test
	public void ingresa() throws Exception {
		Intent main = ingresar();

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The reply fields are user code, state, taxi and zone; the first field becomes codusu 1.
		assertTrue(main.getStringExtra("RESP").matches("1\\|LIBRE\\|101\\|CENTRO"));
		assertEquals("SI", main.getStringExtra("INICIO"));
		SharedPreferences sp = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
		assertEquals(servidor, sp.getString("serverip", ""));
		assertEquals(1, sp.getInt("codusu", -1));
		DatosGenerales datos = new DatosGenerales(app);
		// DatosGenerales keeps only the host, while the preferences hold the full host:port.
		assertEquals(servidor.split(":")[0], datos.getServidor());
		assertEquals("juan", datos.getUsuario());
		assertTrue(datos.getTarifas().startsWith("TARIFAS|Diurna~1.5~"));
	}

	@Test
	public void rechazaClaveIncorrectaCamposVaciosYSinConexion() throws Exception {
		LoginActivity login = pulsarIngresar(servidor, "juan", "mala");
		esperar(() -> "Usuario o clave incorrectos".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());

		// The server records every request it receives, so an unchanged count shows the empty
		// field sent nothing.
		int pedidos = ServidorDespacho.pedidos.size();
		pulsarIngresar(servidor, "juan", "");
		assertEquals("Por favor, llene todos los campos", ShadowToast.getTextOfLatestToast());
		// The pause gives any stray task time to reach the server before the count is compared.
		Thread.sleep(300);
		assertEquals(pedidos, ServidorDespacho.pedidos.size());

		// With the server stopped the socket fails, inMsg stays null, and onPostExecute falls into
		// its error toast.
		ServidorDespacho.stop();
		login = pulsarIngresar(servidor, "juan", "1234");
		esperar(() -> "Error en conexi\u00f3n. Intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		// Restarted with the same arguments PruebaBase uses, so later teardown finds a running
		// server.
		ServidorDespacho.start(0, "stubs/server/datos.txt");
	}
}

package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.ServidorDespacho;

public class autorizacionesTest extends PruebaBase {

	private MainActivity main;
	private TextView resultado;

	@Before
	public void abrir() throws Exception {
		main = abrirMain();
		pantalla(main, R.id.menu_autorizaciones);
		resultado = (TextView) main.findViewById(R.id.txtresultaut);
	}

	private void enviar(String pasajero, String direccion, String telefono) {
		((EditText) main.findViewById(R.id.txtPasajero)).setText(pasajero);
		((EditText) main.findViewById(R.id.txtDireccion)).setText(direccion);
		((EditText) main.findViewById(R.id.txtNrotelef)).setText(telefono);
		((EditText) main.findViewById(R.id.txtNota)).setText("Puerta azul");
		main.findViewById(R.id.btnokaut).performClick();
	}

	// J6: la autorización válida queda como carrera pendiente en el servidor
	@Test
	public void ingresaAutorizacion() throws Exception {
		enviar("Ana P\u00e9rez", "Av. 9 de Octubre 100", "099-123 4567");
		esperar(() -> resultado.getText().length() > 0);
		assertEquals("Autorizaci\u00f3n ingresada con \u00e9xito, ver en servicios.", resultado.getText().toString());

		ServidorDespacho.Servicio s = ServidorDespacho.servicios.get(1);
		assertEquals("Ana P\u00e9rez", s.pasajero);
		assertEquals("Av. 9 de Octubre 100", s.direccion);
		assertEquals("099-123 4567", s.telefono);
		assertEquals(1, s.codstserv);
	}

	@Test
	public void validaCamposTelefonoYEstadoLibre() throws Exception {
		enviar("Ana", "", "0991234567");
		assertEquals("Por favor, llene todos los campos", ShadowToast.getTextOfLatestToast());
		enviar("Ana", "Av. Central", "tel\u00e9fono");
		assertEquals("El tel\u00e9fono es incorrecto", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		assertTrue(ServidorDespacho.servicios.isEmpty());

		ServidorDespacho.taxis.get(0).libre = false;
		enviar("Ana", "Av. Central", "0991234567");
		esperar(() -> resultado.getText().length() > 0);
		assertEquals("Autorizaci\u00f3n no ingresada, debe estar LIBRE para ingresar autorizaciones.",
				resultado.getText().toString());
		assertTrue(ServidorDespacho.servicios.isEmpty());
	}

	// Sin conexión, o con una respuesta que no es un número, avisa el error y deja Reintentar
	@Test
	public void avisaErrorDeConexionYRespuestaInvalida() throws Exception {
		ServidorDespacho.stop();
		enviar("Ana", "Av. Central", "0991234567");
		esperar(() -> resultado.getText().length() > 0);
		assertEquals("Error en conexi\u00f3n. Intente nuevamente", resultado.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnreintentaut).getVisibility());
		ServidorDespacho.start(0, "stubs/server/datos.txt");

		HttpServer web = HttpServer.create(new InetSocketAddress(0), 0);
		web.createContext("/", ex -> {
			byte[] pagina = "<html>Error interno</html>".getBytes();
			ex.sendResponseHeaders(200, pagina.length);
			ex.getResponseBody().write(pagina);
			ex.close();
		});
		web.start();
		app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("serverip", "127.0.0.1:" + web.getAddress().getPort()).commit();
		resultado.setText("");
		main.findViewById(R.id.btnreintentaut).performClick();
		esperar(() -> resultado.getText().length() > 0);
		web.stop(0);
		assertEquals("Error en conexi\u00f3n. Intente nuevamente", resultado.getText().toString());
	}
}

package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

import server.ServidorDespacho;

public class serviciosnodespTest extends PruebaBase {

	// J4: las carreras pendientes, la más antigua primero, azul el tipo 1; notifica; un toque abre el servicio
	@Test
	public void listaPendientesNotificaYAbreServicio() throws Exception {
		crearServicio("Ana", "2026-01-01 11:00:00");
		crearServicio("Luis", "2026-01-01 12:00:00").tipo = 2;
		MainActivity main = abrirMain();
		pantalla(main, R.id.menu_servicios);

		final TextView mensaje = (TextView) main.findViewById(R.id.txt_msgservi);
		esperar(() -> mensaje.getText().toString().equals("2 carreras"));
		ListView lista = (ListView) main.findViewById(R.id.listaservi);
		assertEquals("1", ((Map<?, ?>) lista.getAdapter().getItem(0)).get("1"));
		assertEquals("2", ((Map<?, ?>) lista.getAdapter().getItem(1)).get("1"));
		View viejo = lista.getAdapter().getView(0, null, lista).findViewById(R.id.rly_servicio);
		View nuevo = lista.getAdapter().getView(1, null, lista).findViewById(R.id.rly_servicio);
		assertEquals(R.drawable.fondo_serviblanco, shadowOf(nuevo.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.fondo_serviazul, shadowOf(viejo.getBackground()).getCreatedFromResId());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("2 carreras", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

		viejo.performClick();
		assertEquals(1, app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getInt("nroservi", 0));
		assertEquals(servicios_state.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void avisaSinCarrerasYSinConexion() throws Exception {
		MainActivity main = abrirMain();
		pantalla(main, R.id.menu_servicios);
		final TextView resultado = (TextView) main.findViewById(R.id.txtresultlist);
		esperar(() -> resultado.getText().toString().equals("No hay carreras disponibles."));

		ServidorDespacho.stop();
		main.findViewById(R.id.btnoklist).performClick();
		esperar(() -> resultado.getText().toString().equals("Error en conexi\u00f3n. Intente nuevamente"));
		ServidorDespacho.start(0, "stubs/server/datos.txt");
	}

	// Al dejar la pantalla termina el hilo que la refresca cada 30 segundos
	@Test
	public void dejaDeRefrescarAlSalirDeLaPantalla() throws Exception {
		MainActivity main = abrirMain();
		serviciosnodesp pendientes = (serviciosnodesp) pantalla(main, R.id.menu_servicios);
		pantalla(main, R.id.menu_ayuda);
		pendientes.hilo.join(2000);
		assertFalse(pendientes.hilo.isAlive());
	}
}

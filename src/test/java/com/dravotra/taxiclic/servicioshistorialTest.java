package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

import server.ServidorDespacho;

public class servicioshistorialTest extends PruebaBase {

	// J5: el historial muestra las carreras terminadas del taxi, o que no tiene
	@Test
	public void muestraCarrerasTerminadas() throws Exception {
		MainActivity main = abrirMain();
		pantalla(main, R.id.menu_historial);
		final TextView resultado = (TextView) main.findViewById(R.id.txtresultlist);
		esperar(() -> resultado.getText().toString().equals("No tiene carreras."));

		ServidorDespacho.Servicio s = crearServicio("Ana", "2026-01-01 10:00:00");
		s.taxi = ServidorDespacho.taxis.get(0);
		s.codstserv = 8;
		main.findViewById(R.id.btnoklist).performClick();
		final TextView carreras = (TextView) main.findViewById(R.id.txtcarreras);
		esperar(() -> carreras.getText().toString().equals("1 carrera"));
		ListView lista = (ListView) main.findViewById(R.id.listaservi);
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("Av. Central 123", ((Map<?, ?>) lista.getAdapter().getItem(0)).get("3"));
	}

	// La respuesta que llega después de dejar la pantalla no la rompe
	@Test
	public void respondeTrasDejarLaPantalla() throws Exception {
		MainActivity main = abrirMain();
		final TextView resultado;
		// El servidor no responde hasta que se ha pasado a otra pantalla
		synchronized (ServidorDespacho.class) {
			pantalla(main, R.id.menu_historial);
			resultado = (TextView) main.findViewById(R.id.txtresultlist);
			pantalla(main, R.id.menu_ayuda);
		}
		esperar(() -> resultado.getText().toString().equals("No tiene carreras."));
	}
}

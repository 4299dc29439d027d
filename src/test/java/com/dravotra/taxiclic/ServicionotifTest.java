package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServicionotifTest extends PruebaBase {

	// J14: sin pantalla al frente y con una carrera pendiente, una notificación; con pantalla, ninguna
	@Test
	public void notificaSoloSinPantallaAlFrente() throws Exception {
		SharedPreferences sp = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
		sp.edit().putString("serverip", servidor).putInt("codusu", 1).putBoolean("activo", true).commit();
		crearServicio("Ana", "2026-01-01 10:00:00");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		ServiceController<Servicionotif> conPantalla = Robolectric.buildService(Servicionotif.class).create();
		Thread.sleep(500);
		esperar(() -> true);
		conPantalla.destroy();
		assertEquals(0, shadowOf(nm).size());

		sp.edit().putBoolean("activo", false).commit();
		ServiceController<Servicionotif> sinPantalla = Robolectric.buildService(Servicionotif.class).create();
		esperar(() -> shadowOf(nm).size() == 1);
		assertEquals("1 carrera", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		assertEquals(1, sp.getInt("notificacion", 0));
		sinPantalla.destroy();
	}
}

/*
 * Builds a geo: URI labelled "Taxi" from the last stored position, opens it in a maps app, and
 * shows a toast if no app can handle it.
 */
package com.dravotra.taxiclic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Abre la posición del taxi en la aplicación de mapas del equipo.
 */
public class ServicioMapa extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DatosGenerales datos = new DatosGenerales(this);
		String posicion = datos.getLatitud() + "," + datos.getLongitud();
		// With latitude -2.17 and longitude -79.92 the URI is
		// "geo:-2.17,-79.92?q=-2.17,-79.92(Taxi)".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + posicion + "?q=" + posicion + "(Taxi)"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No hay aplicaci\u00f3n de mapas", Toast.LENGTH_LONG).show();
		}
		// finish runs on both paths, so this activity never stays on screen.
		finish();
	}
}

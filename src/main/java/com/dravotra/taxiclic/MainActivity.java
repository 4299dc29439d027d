package com.dravotra.taxiclic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Pantalla principal: muestra cada pantalla del menú en el contenedor, empezando por InicioActivity.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * One instance serves the whole activity, so returning to Inicio reuses it and onDestroy stops
	 * its task.
	 */
	InicioActivity inicio = new InicioActivity();
	boolean saliendo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mostrar(inicio);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_inicio:
				// INICIO "SI" es solo el primer inicio, justo después del ingreso
				getIntent().putExtra("INICIO", "NO");
				mostrar(inicio);
				return true;
			case R.id.menu_servicios:
				mostrar(new serviciosnodesp());
				return true;
			case R.id.menu_historial:
				mostrar(new servicioshistorial());
				return true;
			case R.id.menu_autorizaciones:
				mostrar(new autorizaciones());
				return true;
			case R.id.menu_ayuda:
				mostrar(new ayuda());
				return true;
			case R.id.menu_salir:
				salir();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void mostrar(Fragment pantalla) {
		// Not added to the back stack, so Back finishes the activity instead of stepping through
		// screens.
		getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, pantalla).commit();
	}

	private void salir() {
		// Salir() escribe en un socket: fuera del hilo principal
		new Thread(new Runnable() {
			public void run() {
				inicio.Salir();
			}
		}).start();
		// Set before finish, so onDestroy can tell logout apart from any other destruction.
		saliendo = true;
		finish();
	}

	@Override
	protected void onDestroy() {
		inicio.stopTask();
		// Las pantallas inician Servicionotif al pausarse: se detiene después, al cerrar la sesión
		if (saliendo) {
			stopService(new Intent(this, Servicionotif.class));
		}
		super.onDestroy();
	}
}

package com.dravotra.taxiclic;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServidorDespacho;

/**
 * Base de las pruebas: el servidor de despacho de stubs/ en el mismo proceso (o el que indique la
 * propiedad "servidor", host:puerto del servicio web) y el ingreso por LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

	protected Application app;
	/**
	 * Set with -Dservidor=host:puerto to use a server that is already running. When it is null, a
	 * server starts in this process.
	 */
	protected String servidor = System.getProperty("servidor");

	@Before
	public void iniciarServidor() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID, which LoginTask sends as the imei and the tests match against
		// ServidorDespacho taxis.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
		if (servidor == null) {
			servidor = "127.0.0.1:" + ServidorDespacho.start(0, "stubs/server/datos.txt");
		}
	}

	@After
	public void detenerServidor() throws Exception {
		// Checks the property, not the field, because iniciarServidor overwrites the field. Only a
		// server started in this process gets stopped.
		if (System.getProperty("servidor") == null) {
			ServidorDespacho.stop();
		}
	}

	/** Mueve el hilo principal hasta que se cumpla la condición; falla a los 10 segundos. */
	protected static void esperar(Callable<Boolean> condicion) throws Exception {
		long fin = System.currentTimeMillis() + 10000;
		// Runs queued main-thread work (onPostExecute, handlers, broadcasts) before the first
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condicion.call()) {
			if (System.currentTimeMillis() > fin) {
				fail("La condici\u00f3n no se cumpli\u00f3 a tiempo");
			}
			// Background threads such as LoginTask need real time, so the check repeats every 20
			// ms.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Llena LoginActivity y pulsa Ingresar; devuelve la actividad. */
	protected LoginActivity pulsarIngresar(String servidor, String usuario, String clave) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtServidor)).setText(servidor);
		((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
		((EditText) login.findViewById(R.id.txtClave)).setText(clave);
		login.findViewById(R.id.btnIngresar).performClick();
		return login;
	}

	/** Ingresa como juan, concede el permiso de ubicación y devuelve el Intent con que LoginActivity abre MainActivity. */
	protected Intent ingresar() throws Exception {
		LoginActivity login = pulsarIngresar(servidor, "juan", "1234");
		// LoginTask asks for the permission only at the end of a successful onPostExecute.
		esperar(() -> shadowOf(login).getLastRequestedPermission() != null);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Called directly, the way the system answers the permission request.
		login.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent siguiente;
		// Other activities may have been started first, so this skips ahead to the MainActivity
		// intent.
		do {
			siguiente = shadowOf(login).getNextStartedActivity();
		} while (siguiente.getComponent() == null
				|| !MainActivity.class.getName().equals(siguiente.getComponent().getClassName()));
		assertTrue(login.isFinishing());
		return siguiente;
	}

	/** Ingresa y abre MainActivity como lo hace LoginActivity. */
	protected MainActivity abrirMain() throws Exception {
		return Robolectric.buildActivity(MainActivity.class, ingresar()).setup().get();
	}

	/** Elige una opción del menú de MainActivity y devuelve la pantalla que queda en el contenedor. */
	protected static Fragment pantalla(MainActivity main, int opcion) throws Exception {
		shadowOf(main).clickMenuItem(opcion);
		// Lets the fragment transaction commit before the container is read.
		esperar(() -> true);
		return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	/** Enciende el bluetooth con una impresora emparejada. */
	protected static BluetoothDevice impresoraEmparejada() {
		BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adaptador).setEnabled(true);
		BluetoothDevice impresora = adaptador.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(impresora).setName("Impresora");
		// Only this printer is paired.
		shadowOf(adaptador).setBondedDevices(Set.of(impresora));
		return impresora;
	}

	/** Crea un servicio pendiente en el servidor, pedido por el taxi de codusu 2. */
	protected static ServidorDespacho.Servicio crearServicio(String pasajero, String feini) {
		ServidorDespacho.responderWeb("_servicioAdd.php", Map.of("codusu", "2", "nrotelef", "0991234567",
				"direccion", "Av. Central 123", "pasajero", pasajero, "nota", ""));
		ServidorDespacho.Servicio s = ServidorDespacho.servicios.get(ServidorDespacho.servicios.size());
		s.feini = feini;
		return s;
	}
}

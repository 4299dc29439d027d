/*
 * Robolectric tests of printer selection. With one paired printer, ImprimirActivity is expected to
 * start DeviceListActivity for a result; the test taps the listed printer and hands the result
 * back. It then checks that the address is saved as "printer" and that the "Imprimiendo..." toast
 * appears. The second test starts without a paired printer and expects ImprimirActivity to request
 * Bluetooth enabling. It also checks that DeviceListActivity shows the placeholder once discovery
 * ends and ignores a tap on it.
 */
package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ImprimirActivityTest extends PruebaBase {

	// J11: sin impresora guardada, DeviceListActivity la lista; al tocarla se guarda y se conecta
	@Test
	public void eligeYConectaLaImpresora() throws Exception {
		// The bonded set holds only this printer, so it is entry 0 of the list.
		impresoraEmparejada();
		ImprimirActivity imprimir = Robolectric.buildActivity(ImprimirActivity.class).setup().get();
		ShadowActivity.IntentForResult pedido = shadowOf(imprimir).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pedido.intent.getComponent().getClassName());

		// The activity is built with the intent ImprimirActivity sent, as if the system had
		// launched it.
		DeviceListActivity lista = Robolectric.buildActivity(DeviceListActivity.class, pedido.intent).setup().get();
		ListView dispositivos = (ListView) lista.findViewById(R.id.lista_dispositivos);
		assertEquals("Impresora\n00:11:22:33:44:55", dispositivos.getAdapter().getItem(0));
		shadowOf(dispositivos).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());

		// The two activities are built separately, so the test passes DeviceListActivity's result
		// intent to ImprimirActivity itself.
		shadowOf(imprimir).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(lista).getResultIntent());
		assertEquals("00:11:22:33:44:55",
				app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("printer", ""));
		esperar(() -> "Imprimiendo...".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pideEncenderBluetoothYAvisaSinDispositivos() throws Exception {
		ImprimirActivity imprimir = Robolectric.buildActivity(ImprimirActivity.class).setup().get();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(imprimir).getNextStartedActivityForResult().intent.getAction());

		// No device is paired here, so the list stays empty until the discovery-finished broadcast
		// adds the placeholder.
		DeviceListActivity lista = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		lista.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// A condition that is always true only idles the main looper once, which delivers the
		// broadcast.
		esperar(() -> true);
		ListView dispositivos = (ListView) lista.findViewById(R.id.lista_dispositivos);
		assertEquals("No se encontraron dispositivos", dispositivos.getAdapter().getItem(0));
		// The placeholder fails the address check, so the activity must not finish.
		shadowOf(dispositivos).performItemClick(0);
		assertFalse(lista.isFinishing());
	}
}

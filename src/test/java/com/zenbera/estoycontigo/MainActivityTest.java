/*
 * Checks that the main list offers five events, and that tapping the fifth opens MainActivity02
 * with idevento 6 and with the session extras copied from the list screen's own intent. It then
 * checks that the opened form shows the round header and the guard's name.
 */
package com.zenbera.estoycontigo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreElFormularioDelEventoConLaSesion() {
        Intent sesion = new Intent().putExtra("usuario", "U7").putExtra("nmusuario", "Ana Ruiz").putExtra("idpuesto", "5");
        MainActivity act = Robolectric.buildActivity(MainActivity.class, sesion).setup().get();
        ListView lista = act.findViewById(R.id.listView);
        assertEquals(5, lista.getAdapter().getCount());

        // Position 4 selects EVENTOS[4], which is "6". The click listener uses only the position,
        // so a null view is enough.
        lista.performItemClick(null, 4, 4);

        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity02.class.getName(), it.getComponent().getClassName());
        assertEquals("6", it.getStringExtra("idevento"));
        assertEquals("U7", it.getStringExtra("usuario"));
        assertEquals("Ana Ruiz", it.getStringExtra("nmusuario"));
        assertEquals("5", it.getStringExtra("idpuesto"));

        // The form opened from it shows the round's header for this guard.
        MainActivity02 form = Robolectric.buildActivity(MainActivity02.class, it).setup().get();
        assertEquals("📍 REPORTE DE RONDA GPS", ((TextView) form.findViewById(R.id.txtbienvenido)).getText().toString());
        assertEquals("Ana Ruiz", ((TextView) form.findViewById(R.id.txtnmusuario)).getText().toString());
    }
}

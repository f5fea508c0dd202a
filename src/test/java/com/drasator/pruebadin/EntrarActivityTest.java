/*
 * Drives the PIN screen through Robolectric and checks its three outcomes. A right PIN opens
 * PartesActivity and stores the same session cookie in Prefs and in Erp.cookie. A wrong PIN shows
 * the error, empties the dots and stores no session. A cookie already saved skips the keypad.
 */
package com.drasator.pruebadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EntrarActivityTest extends Banco {

    @Test
    public void pinCorrectoAbrePartesYGuardaLaSesion() throws Exception {
        EntrarActivity a = Robolectric.setupActivity(EntrarActivity.class);
        // ⌫ quita el 9: el PIN que se envía es 1234
        for (String t : new String[]{"1", "9", "⌫", "2", "3", "4"}) pulsar(a, t);
        tranquilo(a);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PartesActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(Prefs.getCookie(app).startsWith("PHPSESSID="));
        assertEquals(Prefs.getCookie(app), Erp.cookie);
        // Finishing the PIN screen keeps it out of the back stack once the list is open.
        assertTrue(a.isFinishing());
    }

    @Test
    public void pinIncorrectoMuestraErrorYVaciaLosPuntos() throws Exception {
        EntrarActivity a = Robolectric.setupActivity(EntrarActivity.class);
        // Four digits are enough to send the PIN. In the first test, six taps with one ⌫ also
        // leave four.
        for (String t : new String[]{"9", "9", "9", "9"}) pulsar(a, t);
        tranquilo(a);
        assertTrue(pantalla(a).contains("PIN incorrecto. Inténtalo de nuevo."));
        // Four ○ means every dot position is empty again after the rejected PIN.
        assertEquals(4, pantalla(a).stream().filter("○"::equals).count());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // el servidor manda una cookie nueva también con el PIN erróneo: no vale como sesión
        assertEquals("", Prefs.getCookie(app));
        assertEquals("", Erp.cookie);
        // ⌫ borra el último dígito y oculta el error
        pulsar(a, "5");
        pulsar(a, "6");
        pulsar(a, "⌫");
        // The test expects the four dots at positions 2 to 5 of pantalla's list. After typing 5, 6
        // and one ⌫, only the first dot is filled.
        assertEquals(Arrays.asList("●", "○", "○", "○"), pantalla(a).subList(2, 6));
        assertFalse(pantalla(a).contains("PIN incorrecto. Inténtalo de nuevo."));
    }

    @Test
    public void sesionGuardadaVaDirectaAPartes() {
        Prefs.setCookie(app, "PHPSESSID=guardada");
        // No tranquilo call follows, so the jump to PartesActivity and the copy into Erp.cookie
        // must already happen during setup.
        EntrarActivity a = Robolectric.setupActivity(EntrarActivity.class);
        assertEquals(PartesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("PHPSESSID=guardada", Erp.cookie);
    }
}

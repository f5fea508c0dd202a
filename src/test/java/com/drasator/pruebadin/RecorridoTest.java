/*
 * A single long test passes each screen's started Intent to the next through ActivityController.
 * This lets the list be paused, stopped and later restarted the way Android would. The simulated
 * car gets a VIN and one stored fault code before anything runs. The test then checks that both
 * appear in the adapter details on screen and in the data saved on the server.
 */
package com.drasator.pruebadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.AdaptadorElm;

/**
 * The app as an operator goes through it, from the launcher: PIN, job list, a new road test on a
 * paired adapter, 31 seconds of recording and "Finalizar prueba", back to the list. README's start.
 */
public class RecorridoTest extends Banco {

    @Test
    public void entrarGrabarYTerminarUnaPrueba() throws Exception {
        AdaptadorElm coche = emparejarAdaptador();
        coche.vin = "WVWZZZ1KZ8W123456";
        coche.averias = List.of("P0133");

        EntrarActivity entrar = Robolectric.setupActivity(EntrarActivity.class);
        for (String t : new String[]{"1", "2", "3", "4"}) pulsar(entrar, t);
        tranquilo(entrar);
        // The list's controller is kept, rather than using setupActivity, so the same instance can
        // be restarted at the end.
        ActivityController<PartesActivity> partes =
                Robolectric.buildActivity(PartesActivity.class, shadowOf(entrar).getNextStartedActivity()).setup();
        tranquilo(partes.get());
        assertTrue(pantalla(partes.get()).contains("Ana García · #101"));
        pulsar(partes.get(), "INICIAR PRUEBA");
        // The list goes to the background while the test screen is open, as it would on a device.
        // This is what lets the restart at the end check that the list is refreshed.
        partes.pause().stop();

        ActivityController<PruebaActivity> prueba = Robolectric.buildActivity(PruebaActivity.class,
                shadowOf(partes.get()).getNextStartedActivity()).setup();
        PruebaActivity p = prueba.get();
        tranquilo(p);
        assertTrue(pantalla(p).contains("Prueba dinámica · #101"));
        assertTrue(pantalla(p).contains("Elige el adaptador OBD:"));
        // No MAC is saved in this test, so the screen lists paired adapters, and tapping OBDII is
        // what stores its MAC and name.
        pulsar(p, "OBDII");
        tranquilo(p);
        assertEquals(MAC, Prefs.getMac(app));
        assertEquals("OBDII", Prefs.getNombreAdap(app));
        // The adapter details are expected three items after the adapter label. They join firmware
        // and protocol, battery voltage, VIN and codes with line breaks.
        assertEquals("ELM ELM327 v1.5 · ISO 15765-4 (CAN 11/500)\nBatería: 14.2 V\nVIN: WVWZZZ1KZ8W123456\n"
                + "Averías: P0133", pantalla(p).get(pantalla(p).indexOf("Adaptador: OBDII") + 3));

        // La prueba nueva del parte 101, en el servidor
        JSONObject pruebas = servidor.pruebas();
        pruebas.remove("7");
        // With the open test 7 removed, the only key left is the test just started for #101.
        String id = pruebas.keys().next();
        assertEquals(101, pruebas.getJSONObject(id).getInt("parte_id"));

        segundos(p, 31);
        List<String> t = pantalla(p);
        // The simulated car's speed and RPM change with time, so only their format is checked.
        assertTrue(t.toString(), t.get(t.indexOf("Velocidad GPS") + 1).endsWith(" km/h"));
        assertTrue(t.toString(), t.get(t.indexOf("RPM") + 1).matches("\\d+(\\.\\d)?"));
        JSONObject guardada = servidor.pruebas().getJSONObject(id);
        JSONArray muestras = guardada.getJSONArray("muestras");
        // After 31 s only the 30 s save has run. The 31st sample reaches the server with Finalizar
        // below.
        assertEquals("guardado periódico a los 30 s", 30, muestras.length());
        assertEquals("WVWZZZ1KZ8W123456", guardada.getJSONObject("datos").getString("vin"));
        assertEquals("P0133", guardada.getJSONObject("datos").getJSONArray("averias").getString(0));
        JSONObject primera = muestras.getJSONObject(0);
        assertEquals(1.0, primera.getDouble("t"), 0.2);
        // The first sample must include every mode 01 PID the simulated car answers, plus the two
        // adapter channels, each keyed by its decimal value.
        for (int pid : new int[]{0x0C, 0x0D, 0x05, 0x0F, 0x10, 0x04, 0x11, 0x0B, Pids.VEL_GPS, Pids.TURBO}) {
            assertTrue(primera.toString(), primera.has(String.valueOf(pid)));
        }

        pulsar(p, "Finalizar prueba");
        tranquilo(p);
        assertTrue(p.isFinishing());
        guardada = servidor.pruebas().getJSONObject(id);
        assertTrue(guardada.getBoolean("finalizada"));
        assertEquals(31, guardada.getJSONArray("muestras").length());

        // Destroying the test screen and resuming the list mirrors going back to it. #101 must now
        // be gone, because its test is finished, while #102 stays.
        prueba.pause().stop().destroy();
        partes.restart().start().resume();
        tranquilo(partes.get());
        assertFalse(pantalla(partes.get()).contains("Ana García · #101"));
        assertTrue(pantalla(partes.get()).contains("Transportes Ruiz · #102"));
    }
}

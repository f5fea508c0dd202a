/*
 * Tests the road test screen, opened the way an operator does: from a card button on the job list.
 * Before each test, a simulated adapter is paired, its MAC and name are saved in Prefs, and the
 * operator logs in. Tests can switch off ignition or engine on coche before opening the screen.
 * The checks cover continuing the open test #7, changing adapter, a car that does not answer, and
 * periodic saves that survive a server outage.
 */
package com.drasator.pruebadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AdaptadorElm;

public class PruebaActivityTest extends Banco {

    private AdaptadorElm coche;

    @Before
    public void adaptadorGuardado() throws Exception {
        coche = emparejarAdaptador();
        Prefs.setMac(app, MAC);
        Prefs.setNombreAdap(app, "OBDII");
        iniciarSesion("1234");
    }

    /** Opens the road test from the job list's card button, as the operator does. */
    private PruebaActivity abrir(String boton) throws Exception {
        PartesActivity partes = Robolectric.setupActivity(PartesActivity.class);
        tranquilo(partes);
        pulsar(partes, boton);
        // The screen is built from the Intent the list started, so it receives whatever the card
        // button put in it.
        PruebaActivity p = Robolectric.buildActivity(PruebaActivity.class,
                shadowOf(partes).getNextStartedActivity()).setup().get();
        tranquilo(p);
        return p;
    }

    @Test
    public void pruebaAbiertaSigueConSuIdSinEmpezarOtra() throws Exception {
        // Which requests were made is read from what is printed to System.out. The old stream is
        // restored in finally, so a failing assertion does not leave later tests writing into the
        // buffer.
        PrintStream salida = System.out;
        ByteArrayOutputStream peticiones = new ByteArrayOutputStream();
        System.setOut(new PrintStream(peticiones, true));
        try {
            PruebaActivity p = abrir("CONTINUAR PRUEBA");
            assertTrue(pantalla(p).contains("Grabando prueba #7…"));
            // Two seconds of recording and then Finalizar must leave exactly the 2 samples checked
            // on test 7 below.
            segundos(p, 2);
            pulsar(p, "Finalizar prueba");
            tranquilo(p);
            assertTrue(p.isFinishing());
        } finally {
            System.setOut(salida);
        }
        // Continuing must reuse prueba_id 7. Any call to api_prueba_start would appear in the
        // captured output.
        assertFalse(peticiones.toString().contains("api_prueba_start"));
        JSONObject siete = servidor.pruebas().getJSONObject("7");
        assertTrue(siete.getBoolean("finalizada"));
        assertEquals(2, siete.getJSONArray("muestras").length());
    }

    @Test
    public void cambiarBorraElAdaptadorYEnseñaLosEmparejados() throws Exception {
        PruebaActivity p = abrir("INICIAR PRUEBA");
        assertTrue(pantalla(p).contains("Adaptador: OBDII"));
        pulsar(p, "Cambiar");
        tranquilo(p);
        // Cambiar empties both saved adapter fields, and the screen goes back to the list of
        // paired adapters without a recording running.
        assertEquals("", Prefs.getMac(app));
        assertEquals("", Prefs.getNombreAdap(app));
        List<String> t = pantalla(p);
        assertEquals("OBDII", t.get(t.indexOf("Elige el adaptador OBD:") + 1));
        assertFalse(t.contains("Finalizar prueba"));
    }

    @Test
    public void sinContactoLoDiceYNoEmpiezaPrueba() throws Exception {
        coche.contacto = false;
        coche.motor = false;
        PruebaActivity p = abrir("INICIAR PRUEBA");
        List<String> t = pantalla(p);
        assertTrue(t.contains("El coche no responde. Pon el contacto y pulsa Conectar."));
        assertTrue(t.contains("Conectar"));
        assertFalse(t.contains("Finalizar prueba"));
        assertEquals(1, servidor.pruebas().length());  // solo la 7, que ya estaba
    }

    @Test
    public void unGuardadoFallidoConservaLasMuestras() throws Exception {
        PruebaActivity p = abrir("INICIAR PRUEBA");
        // The server numbers new tests from one past the highest open one, and that is 7 here, so
        // the test for #101 gets 8.
        String id = "8";  // la siguiente a la 7
        servidor.parar();
        segundos(p, 31);  // el guardado de los 30 s no llega
        servidor.arrancar(PUERTO);
        assertEquals(0, servidor.pruebas().getJSONObject(id).getJSONArray("muestras").length());
        // Thirty more seconds reach the next save. It must send the 30 samples that failed plus 30
        // new ones, 60 in all, still starting near t = 1 s.
        segundos(p, 30);
        JSONArray muestras = servidor.pruebas().getJSONObject(id).getJSONArray("muestras");
        assertEquals(60, muestras.length());
        assertEquals(1.0, muestras.getJSONObject(0).getDouble("t"), 0.2);
    }
}

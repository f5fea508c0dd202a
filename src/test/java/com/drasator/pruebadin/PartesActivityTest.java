/*
 * Checks the job list screen against the server data, which the tests can edit through
 * servidor.datos() before logging in. It covers card order and labels, the empty list, and falling
 * back to the PIN screen for a missing or expired session, a non-tester operator, or the Salir
 * button. It also covers the update dialog when the server reports a newer version. abrir()
 * creates the activity and runs tranquilo before anything is read. vuelveAEntrar() holds the
 * conditions every logout path must meet.
 */
package com.drasator.pruebadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PartesActivityTest extends Banco {

    private PartesActivity abrir() throws Exception {
        PartesActivity a = Robolectric.setupActivity(PartesActivity.class);
        tranquilo(a);
        return a;
    }

    /**
     * A logout must empty both cookie copies, not only start EntrarActivity. Otherwise the next
     * launch would skip the PIN, as sesionGuardadaVaDirectaAPartes shows a saved cookie does.
     */
    private void vuelveAEntrar(PartesActivity a) {
        assertEquals(EntrarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("", Prefs.getCookie(app));
        assertEquals("", Erp.cookie);
    }

    @Test
    public void listaConLaPruebaAbiertaPrimeroYLuegoPorIdDescendente() throws Exception {
        iniciarSesion("1234");
        List<String> t = pantalla(abrir());
        // These are the positions of the three cards' title texts. The open test #103 is expected
        // with no client name before its id, unlike #102 and #101.
        int p103 = t.indexOf("#103"), p102 = t.indexOf("Transportes Ruiz · #102"), p101 = t.indexOf("Ana García · #101");
        assertTrue(t.toString(), p103 >= 0 && p103 < p102 && p102 < p101);
        // Etiquetas de cada tarjeta, en su sitio
        assertEquals("CONTINUAR PRUEBA", t.get(t.indexOf("3/3 tareas · 100%") + 1));
        assertEquals("✔ Check verificado", t.get(t.indexOf("CONTINUAR PRUEBA") + 1));
        // The range p102 - 3 to p102 + 5 spans the eight texts of card #102, from P-17 to its last
        // button.
        assertEquals(List.of("P-17", "Ford Focus", " 5678-BCD", "Transportes Ruiz · #102", "En espera", "🟠 Alta",
                "▶ Ver y comenzar", "📝 Check & Diagnóstico"), t.subList(p102 - 3, p102 + 5));
        assertEquals(List.of("En curso", "2/4 tareas · 50%", "INICIAR PRUEBA"), t.subList(p101 + 1, p101 + 4));
        assertTrue(t.contains("⏸ En pausa"));
        assertFalse("el parte con la prueba terminada no sale", t.contains("Pedro Sanz · #97"));
        // La versión del servidor es la de la app: no hay aviso
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sinPartesLoDice() throws Exception {
        // Emptying partes before the login means the first list request already gets no jobs.
        servidor.datos().put("partes", new JSONObject());
        iniciarSesion("1234");
        assertTrue(pantalla(abrir()).contains("No hay partes con prueba dinámica pendiente."));
    }

    @Test
    public void sinSesionOSinSerProbadorVuelveAEntrar() throws Exception {
        // The test runs two cases one after the other. Both must end in vuelveAEntrar.
        iniciarSesion("5678");  // Marta no es probadora
        vuelveAEntrar(abrir());

        Erp.cookie = "PHPSESSID=caducada";  // el servidor responde 401
        // A session id the server never issued is stored in both places, so the list request goes
        // out with it.
        Prefs.setCookie(app, Erp.cookie);
        vuelveAEntrar(abrir());
    }

    @Test
    public void salirCierraLaSesion() throws Exception {
        iniciarSesion("1234");
        PartesActivity a = abrir();
        pulsar(a, "Salir");
        vuelveAEntrar(a);
    }

    @Test
    public void versionNuevaOfreceDescargarla() throws Exception {
        // Only the version data differs from the default run, where the version matches the app
        // and no dialog appears, as the first test checks.
        servidor.datos().getJSONObject("version").put("versionName", "2.3.0")
                .put("apk", "https://actualizaciones.example/pruebadin-2.3.0.apk");
        iniciarSesion("1234");
        PartesActivity a = abrir();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Versión 2.3.0 disponible."));
        // The download starts only after the positive button is pressed and tranquilo has run. The
        // Intent then carries the apk address as its data.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tranquilo(a);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://actualizaciones.example/pruebadin-2.3.0.apk", i.getDataString());
    }
}

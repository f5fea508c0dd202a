package com.drasator.pruebadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.AdaptadorElm;

public class ElmTest extends Banco {

    private BluetoothSocket socket;

    /** Elm over the real Transporte on the Bluetooth socket that the app would open. */
    private Elm elm() throws Exception {
        socket = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(SPP);
        socket.connect();
        return new Elm(new Transporte(socket));
    }

    @Test
    public void iniciarYLeerElCoche() throws Exception {
        AdaptadorElm coche = emparejarAdaptador();
        coche.vin = "WVWZZZ1KZ8W123456";
        coche.averias = List.of("P0133", "C0123");
        Elm elm = elm();
        assertTrue(elm.despierto(0));
        assertTrue(elm.iniciar());
        assertEquals("ELM327 v1.5", elm.version);
        assertEquals("ISO 15765-4 (CAN 11/500)", elm.protocolo);
        assertEquals("6", elm.protocoloNum);
        assertTrue(elm.can);
        assertEquals(14.2, elm.bateria(), 0.001);
        assertEquals("WVWZZZ1KZ8W123456", elm.vin());
        assertEquals(List.of("P0133", "C0123"), elm.averias());
        coche.averias = List.of();
        assertEquals(List.of(), elm.averias());

        assertEquals(List.of(0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x11), elm.soportados());
        List<Integer> pids = List.of(0x0C, 0x0D, 0x05, 0x10, 0x04, 0x11);
        Map<Integer, int[]> uno = elm.varios(pids);
        assertEquals(pids.size(), uno.size());
        double rpm = Pids.decodificar(0x0C, uno.get(0x0C));
        assertTrue("rpm " + rpm, rpm > 500 && rpm < 5000);
        double refrigerante = Pids.decodificar(0x05, uno.get(0x05));
        assertTrue("ºC " + refrigerante, refrigerante >= 20 && refrigerante <= 90);
        Thread.sleep(50);
        assertNotEquals(rpm, Pids.decodificar(0x0C, elm.varios(pids).get(0x0C)), 0.0);
        int[] gps = elm.pid(Pids.VEL_GPS);
        assertEquals(1, gps.length);
        assertEquals(Pids.decodificar(0x0D, uno.get(0x0D)), Pids.decodificar(Pids.VEL_GPS, gps), 20);
        assertTrue(elm.aDormir());
    }

    @Test
    public void sinContactoNoEstaDespierto() throws Exception {
        AdaptadorElm coche = emparejarAdaptador();
        coche.contacto = false;
        coche.motor = false;
        Elm elm = elm();
        assertFalse(elm.despierto(0));
        assertFalse(elm.iniciar());
        assertEquals(12.4, elm.bateria(), 0.001);
    }

    @Test
    public void adaptadorMudoLanzaSinRespuesta() throws Exception {
        Elm elm = elm();  // nadie al otro lado
        assertThrows(Elm.SinRespuesta.class, () -> elm.cmd("ATZ", 300));
        assertNull(elm.bateria());
        assertEquals("", elm.vin());
    }

    @Test
    public void variosSeDetieneEnUnPidNoPedido() throws Exception {
        Elm elm = elm();
        // Un adaptador que responde 0C, luego 0D (no pedido) y después 05
        Thread t = new Thread(() -> {
            try {
                InputStream in = shadowOf(socket).getOutputStreamSink();
                while (in.read() != '\r') { }
                shadowOf(socket).getInputStreamFeeder()
                        .write("41 0C 1A F8 0D 32 05 5A\r\r>".getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        Map<Integer, int[]> r = elm.varios(List.of(0x0C, 0x05));
        assertEquals(Collections.singleton(0x0C), r.keySet());
        assertEquals(1726.0, Pids.decodificar(0x0C, r.get(0x0C)), 0.001);
    }

    @Test
    public void hexQuitaPrefijoDeTramaYRechazaTexto() {
        assertEquals("490201", Elm.hex("0: 49 02 01"));
        assertEquals("4A4B", Elm.hex("10:4a4b"));
        assertNull(Elm.hex("NO DATA"));
        assertNull(Elm.hex("1:"));
        assertNull(Elm.hex("41 0C:1A"));
    }

    @Test
    public void averiasDeUnaYVariasTramas() {
        assertEquals(List.of("P0133", "C0123"), Elm.averiasDe("43 02 01 33 41 23\r", true));
        // Sin CAN no hay byte de cuenta; el relleno 0000 no es avería
        assertEquals(List.of("P0133", "U1105"), Elm.averiasDe("43 01 33 D1 05 00 00\r", false));
        assertEquals(List.of("P0133", "C0123", "B2A00"),
                Elm.averiasDe("00A\r0: 43 04 01 33 41 23\r1: AA 00 01 33 00 00 00\r", true));
        assertEquals(List.of(), Elm.averiasDe("43 00\r", true));
    }

    @Test
    public void vinDeUnaYVariasTramas() {
        String multi = "014\r0: 49 02 01 57 56 57\r1: 5A 5A 5A 31 4B 5A 38\r2: 57 31 32 33 34 35 36\r";
        assertEquals("WVWZZZ1KZ8W123456", Elm.vinDe(multi));
        String lineas = "49 02 01 00 00 00 57\r49 02 02 56 57 5A 5A\r49 02 03 5A 31 4B 5A\r"
                + "49 02 04 38 57 31 32\r49 02 05 33 34 35 36\r";
        assertEquals("WVWZZZ1KZ8W123456", Elm.vinDe(lineas));
        assertEquals("", Elm.vinDe("NO DATA\r"));
    }
}

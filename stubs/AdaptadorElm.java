/*
 * STAND-IN for the ELM327 OBD-II Bluetooth adapter and the car behind it, for runs and tests on
 * this machine only. It reads the commands the app writes on one stream and answers on the other,
 * on a thread of its own, computing every reply from a simulated car: whoever starts it sets the
 * VIN, the stored trouble codes, the ignition and whether the engine runs, and the car's values
 * move with time as in a short drive.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Adaptador ELM327 de pega con un coche simulado. */
public final class AdaptadorElm {

    /** PIDs del modo 01 que simula el coche (la tabla de Pids). */
    private static final int[] SIMULADOS = {0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x11};
    /** Canales propios del adaptador: Pids.VEL_GPS y Pids.TURBO tal como los envía Elm.pid. */
    private static final int VEL_GPS = 0xFE, TURBO = 0xF9;
    private static final String PROTOCOLO = "ISO 15765-4 (CAN 11/500)";

    public volatile String vin = "VF1RFB00012345678";
    public volatile List<String> averias = new ArrayList<>();
    public volatile boolean contacto = true, motor = true;

    private final InputStream entrada;
    private final OutputStream salida;
    private final long inicio = System.nanoTime();
    private boolean eco, espacios, saltos, auto, buscando;

    public AdaptadorElm(InputStream desdeApp, OutputStream haciaApp) {
        entrada = desdeApp;
        salida = haciaApp;
        reiniciar();
    }

    public AdaptadorElm arrancar() {
        Thread t = new Thread(this::bucle, "adaptador-elm");
        t.setDaemon(true);
        t.start();
        return this;
    }

    private void reiniciar() {
        eco = true;
        espacios = true;
        saltos = false;
        auto = true;
        buscando = true;
    }

    private void bucle() {
        StringBuilder linea = new StringBuilder();
        try {
            while (true) {
                int c = entrada.read();
                if (c < 0) return;
                if (c != '\r') {
                    if (c != '\n') linea.append((char) c);
                    continue;
                }
                String cmd = linea.toString();
                linea.setLength(0);
                String orden = cmd.replace(" ", "").toUpperCase(Locale.ROOT);
                if (orden.isEmpty()) continue;
                String fin = saltos ? "\r\n" : "\r";
                String eco0 = eco ? cmd + fin : "";
                String respuesta = responder(orden).replace("\r", fin);
                salida.write((eco0 + respuesta + fin + fin + ">").getBytes(StandardCharsets.US_ASCII));
                salida.flush();
            }
        } catch (IOException e) {
            // la app cerró el enlace
        }
    }

    private String responder(String o) {
        if (o.startsWith("AT")) return at(o.substring(2));
        if (!o.matches("([0-9A-F]{2})+")) return "?";
        String prefijo = buscando ? "SEARCHING...\r" : "";
        if (!contacto) return prefijo + "UNABLE TO CONNECT";
        buscando = false;
        int modo = Integer.parseInt(o.substring(0, 2), 16);
        if (modo == 0x01 && o.length() >= 4) return prefijo + modo01(o.substring(2));
        if (modo == 0x03) return prefijo + modo03();
        if (o.equals("0902")) return prefijo + modo09vin();
        return prefijo + "NO DATA";
    }

    private String at(String a) {
        if (a.equals("Z")) {
            reiniciar();
            return "\rELM327 v1.5";
        }
        if (a.equals("E0") || a.equals("E1")) { eco = a.equals("E1"); return "OK"; }
        if (a.equals("L0") || a.equals("L1")) { saltos = a.equals("L1"); return "OK"; }
        if (a.equals("S0") || a.equals("S1")) { espacios = a.equals("S1"); return "OK"; }
        if (a.matches("H[01]|AT[012]|LP")) return "OK";
        if (a.matches("SP[0-9A-C]")) {
            auto = a.charAt(2) == '0';
            buscando = auto;
            return "OK";
        }
        if (a.equals("DP")) return (auto ? "AUTO, " : "") + PROTOCOLO;
        if (a.equals("DPN")) return (auto ? "A" : "") + "6";
        if (a.equals("RV")) return String.format(Locale.US, "%.1fV", motor ? 14.2 : 12.4);
        return "?";
    }

    /** Varios PIDs en una petición: 41 y, por cada uno que conoce, el PID y sus bytes. */
    private String modo01(String pids) {
        List<Integer> out = new ArrayList<>();
        out.add(0x41);
        for (int i = 0; i + 2 <= pids.length(); i += 2) {
            int pid = Integer.parseInt(pids.substring(i, i + 2), 16);
            int[] d = valor(pid);
            if (d == null) continue;
            out.add(pid);
            for (int b : d) out.add(b);
        }
        return out.size() == 1 ? "NO DATA" : bytes(out);
    }

    private int[] valor(int pid) {
        if (pid % 0x20 == 0) return mascara(pid);
        double t = (System.nanoTime() - inicio) / 1e9;
        double vel = motor ? Math.max(0, 50 + 30 * Math.sin(t / 7)) : 0;
        double rpm = motor ? 800 + vel * 35 + 200 * Math.sin(t * 1.3) : 0;
        double carga = motor ? 25 + 15 * Math.sin(t / 3) : 0;
        switch (pid) {
            case 0x04: return new int[]{(int) (carga * 255 / 100)};
            case 0x05: return new int[]{(int) Math.min(90, 20 + t * 2) + 40};
            case 0x0B: return new int[]{motor ? (int) (30 + carga * 1.5) : 101};
            case 0x0C: return dos((int) (rpm * 4));
            case 0x0D: case VEL_GPS: return new int[]{(int) vel};
            case 0x0F: return new int[]{(int) (25 + 3 * Math.sin(t / 11)) + 40};
            case 0x10: return dos((int) (rpm * 0.012 * 100));
            case 0x11: return new int[]{(int) ((motor ? 15 + 10 * Math.sin(t / 3) : 0) * 255 / 100)};
            case TURBO: return new int[]{(int) (carga * 1.2)};
            default: return null;
        }
    }

    /** Máscara de PIDs soportados del bloque base+1..base+0x20; el último bit anuncia el siguiente. */
    private static int[] mascara(int base) {
        long bits = 0;
        boolean hay = base == 0;
        for (int pid : SIMULADOS) {
            if (pid > base) hay = true;
            if (pid > base && pid <= base + 0x20) bits |= 1L << (base + 0x20 - pid);
            if (pid > base + 0x20) bits |= 1;
        }
        if (!hay) return null;
        return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
    }

    private String modo03() {
        List<Integer> out = new ArrayList<>();
        out.add(0x43);
        out.add(averias.size());
        for (String c : averias) {
            int n = Integer.parseInt(c.substring(2), 16) | "PCBU".indexOf(c.charAt(0)) << 14
                    | (c.charAt(1) - '0') << 12;
            out.add(n >> 8);
            out.add(n & 0xFF);
        }
        return bytes(out);
    }

    /** VIN en varias tramas CAN: línea de longitud y tramas 0:, 1:, 2: de 6 y 7 bytes. */
    private String modo09vin() {
        List<Integer> d = new ArrayList<>();
        d.add(0x49);
        d.add(0x02);
        d.add(0x01);
        for (char c : vin.toCharArray()) d.add((int) c);
        StringBuilder sb = new StringBuilder(String.format("%03X", d.size()));
        for (int i = 0, trama = 0; i < d.size(); trama++) {
            int fin = Math.min(d.size(), i + (trama == 0 ? 6 : 7));
            sb.append('\r').append(Integer.toHexString(trama % 16).toUpperCase(Locale.ROOT)).append(':')
                    .append(espacios ? " " : "").append(bytes(d.subList(i, fin)));
            i = fin;
        }
        return sb.toString();
    }

    private static int[] dos(int v) { return new int[]{(v >> 8) & 0xFF, v & 0xFF}; }

    private String bytes(List<Integer> l) {
        StringBuilder sb = new StringBuilder();
        for (int b : l) {
            if (sb.length() > 0 && espacios) sb.append(' ');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}

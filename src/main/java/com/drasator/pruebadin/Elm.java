/*
 * Drives an ELM327-style OBD-II adapter through a Transporte. Every request goes through cmd,
 * which writes the command and returns the raw text up to the prompt. The static parsers then turn
 * that text into lines, hex strings, byte arrays, trouble codes or a VIN. iniciar (or despierto)
 * has to run before the OBD queries: iniciar resets the adapter and sets up reply formatting, and
 * it fills version, protocolo, protocoloNum and the can flag that averias passes to averiasDe.
 */
package com.drasator.pruebadin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Protocolo OBD-II (ELM327) sobre un transporte.
 * Los parsers son estáticos y no dependen del transporte.
 */
class Elm {

    /** El ELM no respondió a tiempo. */
    public static class SinRespuesta extends IOException {
        public SinRespuesta(String msg) { super(msg); }
    }

    /**
     * Transport that carries every command; all instance methods share it and it is never
     * replaced.
     */
    private final Transporte tr;
    /**
     * Filled only by iniciar: version is the last line of the ATZ reply, protocolo the ATDP text
     * without "AUTO, ", protocoloNum the ATDPN reply with its A removed; all stay empty until
     * then.
     */
    String version = "", protocolo = "", protocoloNum = "";
    /**
     * True when the protocol number is 6 to 9 or, if it does not parse, when the protocol text
     * mentions CAN. It stays false until iniciar succeeds and decides how much averiasDe skips
     * after the mode byte.
     */
    boolean can;

    public Elm(Transporte t) { this.tr = t; }

    // --- bajo nivel -----------------------------------------------------

    /** Comando AT/OBD y espera la respuesta hasta el prompt. Lanza SinRespuesta si no llega. */
    public String cmd(String c, int espera) throws IOException {
        // vaciar runs before every write. A null from leerHastaPrompt within espera becomes
        // SinRespuesta carrying the command, so callers can tell a silent adapter apart from other
        // IO errors.
        tr.vaciar();
        tr.escribir(c + "\r");
        String r = tr.leerHastaPrompt(espera);
        if (r == null) throw new SinRespuesta(c);
        return r;
    }

    // --- parsers puros (estáticos, testeables) ---------------------------

    /**
     * Quita espacios y un prefijo de trama tipo "0:" y devuelve el texto en hex
     * en mayúsculas, o null si queda vacío o no es hex.
     */
    public static String hex(String linea) {
        String s = linea.replace(" ", "");
        // A colon at index 0 to 2 marks a numbered frame such as "0:" or "10:", and everything up
        // to it is dropped, so "1: 49 02 01" becomes "490201". A colon further on is kept and then
        // fails the hex check.
        int c = s.indexOf(':');
        if (c >= 0 && c <= 2) {
            s = s.substring(c + 1);
        }
        // A line that was only a frame prefix gives null, and so does any non-hex character, as in
        // "NODATA" or "OK".
        if (s.isEmpty()) return null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean dig = (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F')
                    || (ch >= 'a' && ch <= 'f');
            if (!dig) return null;
        }
        return s.toUpperCase();
    }

    /** Texto hex sin espacios, 2 caracteres por byte. */
    public static int[] bytes(String hex) {
        // Pairs are read left to right and an odd trailing character is ignored, so "410C1" gives
        // [65, 12].
        int n = hex.length() / 2;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    /** Bytes de la primera línea que empieza por clave (eco del PID, p.ej. "4100"). */
    public static int[] datos(String resp, String clave) {
        for (String l : lineas(resp)) {
            String h = hex(l);
            if (h == null) continue;
            int i = h.indexOf(clave);  // la clave tiene que estar al principio de la línea
            // Returns the bytes after the key, so "4100BE3EB811" with clave "4100" gives [190, 62,
            // 184, 17]; null when no line matches.
            if (i == 0) return bytes(h.substring(clave.length()));
        }
        return null;
    }

    /** Códigos de avería (modo 03) sacados de una respuesta. */
    public static List<String> averiasDe(String resp, boolean can) {
        List<String> lineas = lineas(resp);
        StringBuilder joined = new StringBuilder();
        boolean multi = resp.contains(":");  // respuesta en varias tramas numeradas
        for (String l : lineas) {
            String h = hex(l);
            if (h == null) continue;
            // In multi-frame replies only numbered lines are joined, which leaves out the
            // unnumbered length line. In single-frame replies each line starting with 43 loses the
            // mode byte, plus on CAN the following code-count byte.
            if (multi) {
                if (l.contains(":")) joined.append(h);
            } else {
                if (!h.startsWith("43")) continue;
                joined.append(h.substring(can ? Math.min(h.length(), 4) : 2));
            }
        }
        String s = joined.toString();
        if (multi) {
            // The first 43 in the joined frames is found, and it and the count byte after it are
            // skipped; with no 43 the result is an empty list.
            int i = s.indexOf("43");
            if (i < 0) return new ArrayList<String>();
            s = s.substring(Math.min(s.length(), i + 4));
        }
        List<String> codigos = new ArrayList<String>();
        // Each code takes four hex characters; a shorter trailing group is ignored and 0000
        // padding is skipped.
        for (int i = 0; i + 3 < s.length(); i += 4) {
            String raw = s.substring(i, i + 4);
            if (raw.equals("0000")) continue;
            int first = Integer.parseInt(raw.substring(0, 1), 16);
            // The top two bits of the first nibble pick the letter and the low two become the
            // first digit. "0133" gives P0133; "4123" has first 4, so letter C and digit 0, giving
            // C0123.
            String dtc = "PCBU".charAt(first >> 2) + Integer.toString(first & 3) + raw.substring(1);
            // Repeated codes are kept once, in first-seen order.
            if (!codigos.contains(dtc)) codigos.add(dtc);
        }
        return codigos;
    }

    /** VIN (modo 09 PID 02) a partir de la respuesta, filtrando a A-Z0-9. */
    public static String vinDe(String resp) {
        List<String> lineas = lineas(resp);
        StringBuilder joined = new StringBuilder();
        boolean multi = resp.contains(":");
        for (String l : lineas) {
            String h = hex(l);
            if (h == null) continue;
            // Frames are joined as in averiasDe; a single-frame line must start with 4902 and
            // loses that plus one more byte.
            if (multi) {
                if (l.contains(":")) joined.append(h);
            } else {
                if (h.startsWith("4902")) joined.append(h.substring(Math.min(h.length(), 6)));
            }
        }
        String s = joined.toString();
        if (multi) {
            // In joined frames the text after 4902 and the following byte is kept; with no 4902
            // the VIN is empty.
            int i = s.indexOf("4902");
            if (i < 0) return "";
            s = s.substring(Math.min(s.length(), i + 6));
        }
        StringBuilder vin = new StringBuilder();
        for (int i = 0; i + 1 < s.length(); i += 2) {
            int c = Integer.parseInt(s.substring(i, i + 2), 16);
            // Bytes outside ASCII 0-9 and A-Z are dropped, so zero padding never reaches the VIN.
            if ((c >= 0x30 && c <= 0x39) || (c >= 0x41 && c <= 0x5A)) vin.append((char) c);
        }
        String v = vin.toString();
        if (v.length() > 17) v = v.substring(v.length() - 17);  // VIN = 17 últimos alfanuméricos
        return v;
    }

    // --- ciclo de vida --------------------------------------------------

    /** Confirma que nos responde. ATRV no prende el bus. */
    public boolean despierto(int numProtocolo) throws IOException {
        // ATZ is retried once; a second silence propagates as SinRespuesta.
        try {
            cmd("ATZ", 4000);
        } catch (SinRespuesta e) {
            cmd("ATZ", 4000);
        }
        cmd("ATE0", 1500);
        // The battery is read first because ATRV does not wake the ECU. A null reading, or one
        // below 13.2, falls through to the 0100 probe.
        Double v = bateria();
        if (v != null && v >= 13.2) return true;  // motor en marcha / ya llaveado
        try {
            // con protocolo fijo se espera menos que con la búsqueda automática
            int espera = numProtocolo > 0 ? 4000 : 12000;
            // A positive numProtocolo is sent as uppercase hex, so 6 gives ATSP6 and 10 gives ATSPA.
            // Zero or less asks for automatic search, which gets the longer wait.
            cmd(numProtocolo > 0 ? "ATSP" + Integer.toHexString(numProtocolo).toUpperCase() : "ATSP0", 1500);
            int[] r = datos(cmd("0100", espera), "4100");
            // True only when the 0100 reply carries the 4100 echo; a timeout here gives false
            // instead of throwing.
            return r != null;
        } catch (SinRespuesta e) {
            return false;
        }
    }

    /** Secuencia de inicialización. Despierta el bus, fija el protocolo y lo detecta. */
    public boolean iniciar() throws IOException {
        try {
            version = lineaTexto(cmd("ATZ", 4000));
        } catch (SinRespuesta e) {
            version = lineaTexto(cmd("ATZ", 4000));
        }
        // Echo, linefeeds, spaces and headers are turned off so each reply line starts with the
        // mode echo that datos expects at index 0.
        cmd("ATE0", 1500);
        cmd("ATL0", 1500);
        cmd("ATS0", 1500);
        cmd("ATH0", 1500);
        try {
            // Adaptive timing is requested, but a silent reply is tolerated.
            cmd("ATAT1", 1500);
        } catch (SinRespuesta e) {
            // opcional
        }
        cmd("ATSP0", 1500);
        // The first 0100 after ATSP0 starts the protocol search, hence the long wait. Without a
        // 4100 echo, iniciar returns false and the protocol fields are left unchanged.
        int[] r = datos(cmd("0100", 12000), "4100");
        if (r == null) return false;
        // An automatically found protocol comes back prefixed with A, so "A6" becomes "6".
        protocoloNum = lineaTexto(cmd("ATDPN", 1500)).replace("A", "");
        protocolo = lineaTexto(cmd("ATDP", 1500)).replace("AUTO, ", "");
        try {
            // Parsed as hex so that letters also parse; 6 to 9 give can true, while A and above
            // give false.
            int n = Integer.parseInt(protocoloNum, 16);
            can = (n >= 6 && n <= 9);  // sólo CAN-BUS (6-9)
        } catch (NumberFormatException e) {
            can = protocolo.contains("CAN");
        }
        return true;
    }

    public int[] pid(int num) throws IOException {
        // For example 0x0C becomes "0C", giving request 010C and expected echo 410C; values above
        // 255 wrap through the mask.
        String h = HEX2[num & 0xFF];  // byte -> dos caracteres hex
        String r = cmd("01" + h, 2000);
        return datos(r, "41" + h);
    }

    private static String lineaTexto(String resp) {
        List<String> l = lineas(resp);
        // Last non-empty line, or an empty string when there is none.
        return l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    /** Mira el voltaje de batería sin despertar la ECU. Devuelve null si no se lee. */
    public Double bateria() {
        try {
            // A reply such as "12,6V" becomes 12.6. Any failure, including SinRespuesta or an
            // unparsable reply, gives null.
            return Double.parseDouble(lineaTexto(cmd("ATRV", 1500)).replace("V", "").replace(",", ".").trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Averías (modo 03). Lista vacía si no se pueden leer. */
    public List<String> averias() {
        try {
            // Uses the can flag from iniciar. Because any exception yields an empty list, a failed
            // read and a car with no codes look the same to callers.
            return averiasDe(cmd("03", 5000), can);
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }

    public static List<String> lineas(String r) {
        List<String> out = new ArrayList<String>();
        for (String l : LINEAS.split(r)) {  // patrón precompilado
            l = l.trim();
            if (l.isEmpty()) continue;
            // SEARCHING lines printed during automatic protocol search are dropped so they are not
            // parsed as data.
            if (l.startsWith("SEARCHING")) continue;
            out.add(l);
        }
        return out;
    }

    /** Duerme el ELM (ATLP). */
    public boolean aDormir() {
        try {
            for (String l : lineas(cmd("ATLP", 1500))) {
                // True only if some reply line contains OK, in any case; a timeout or other
                // exception gives false.
                if (l.toUpperCase().contains("OK")) return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** PIDs soportados del modo 01: cada bloque da 4 octetos -> 32 PIDs, el último bit indica si hay más. */
    public List<Integer> soportados() throws IOException {
        List<Integer> out = new ArrayList<Integer>();
        // Blocks 00, 20, and so on up to C0, so at most seven requests.
        for (int hdr = 0x00; hdr <= 0xC0; hdr += 0x20) {
            String base = String.format("%02X", hdr);
            int[] r = datos(cmd("01" + base, 3000), "41" + base);
            if (r == null || r.length < 4) break;
            // The four data bytes form a 32-bit mask with the first byte in the high bits.
            long bits = ((long) r[0] << 24) | ((long) r[1] << 16) | ((long) r[2] << 8) | r[3];
            for (int i = 0; i < 32; i++) {
                // Bit 31 minus i stands for PID hdr+i+1, so for hdr 0x20 the highest bit is PID
                // 0x21 and the lowest is 0x40.
                if ((bits & (1L << (31 - i))) != 0) out.add(hdr + i + 1);
            }
            // The lowest bit flags support for the next block's query PID, so a clear bit ends the
            // scan; a missing or short reply also ends it.
            if ((bits & 1) == 0) break;
        }
        return out;
    }

    /**
     * Envía un único comando que agrupa varios PIDs: la respuesta lleva el
     * eco "41" y luego, por cada PID, su número y sus bytes de datos seguidos.
     * Se devuelve un mapa pid -> bytes de esa lectura (null si no hay nada).
     */
    public Map<Integer, int[]> varios(List<Integer> pids) throws IOException {
        StringBuilder cmd = new StringBuilder("01");
        // Each PID is appended as two hex digits, so [0x0C, 0x0D] gives 010C0D.
        for (int p : pids) cmd.append(HEX2[p & 0xFF]);
        String r = cmd(cmd.toString(), 2000);
        Map<Integer, int[]> out = new HashMap<Integer, int[]>();
        for (String l : lineas(r)) {
            String h = hex(l);
            if (h == null || !h.startsWith("41")) continue;
            int i = 2;  // tras el "41"
            // Walks each PID byte and then its data. For "410C1AF80D32", with Pids.bytes giving 2
            // for 0C and 1 for 0D, the map gets 0C -> [26, 248] and 0D -> [50].
            while (i + 2 <= h.length()) {
                int pid = Integer.parseInt(h.substring(i, i + 2), 16);
                i += 2;
                int n = Pids.bytes(pid);
                if (n <= 0) break;  // PID inválido: ya no podemos seguir alineando
                // A PID that was not requested means the line is out of step with the request, so
                // the rest of that line is skipped.
                if (!pids.contains(pid)) break;
                if (i + n * 2 > h.length()) break;  // dato incompleto
                if (!out.containsKey(pid)) out.put(pid, bytes(h.substring(i, i + n * 2)));  // no pisar un PID repetido
                i += n * 2;
            }
        }
        // An empty result comes back as null, not as an empty map.
        return out.isEmpty() ? null : out;
    }

    /** VIN (modo 09 PID 02). */
    public String vin() {
        try {
            // Any failure, including a timeout, gives an empty string.
            return vinDe(cmd("0902", 5000));
        } catch (Exception e) {
            return "";
        }
    }

    // precompilados
    private static final Pattern LINEAS = Pattern.compile("[\\r\\n]+");
    /**
     * Table of the 256 two-digit uppercase hex strings, built once in the static block so pid and
     * varios need no String.format per request.
     */
    private static final String[] HEX2 = new String[256];
    static {
        for (int i = 0; i < 256; i++) HEX2[i] = String.format("%02X", i);
    }
}

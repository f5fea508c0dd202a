/*
 * Maps OBD-II mode 01 PID numbers to the number of data bytes in each reply and converts those
 * bytes into physical values. Callers use bytes to know how many reply bytes to read, then pass
 * them to decodificar. Two negative identifiers share the same int space for adapter channels and
 * cannot clash with real PIDs, which are never negative.
 */
package com.drasator.pruebadin;

import java.util.HashMap;
import java.util.Map;

/**
 * PIDs OBD-II Modo 01, formatos de decodificación y los PIDs especiales del adaptador.
 */
final class Pids {

    private Pids() {}

    /** PIDs especiales del adaptador. */
    static final int VEL_GPS = -2;   // velocidad GPS
    static final int TURBO   = -7;   // turbo

    // Nº de bytes de datos que responde cada PID en Modo 01
    private static final Map<Integer, Integer> BYTES = new HashMap<>();
    static {
        BYTES.put(0x04, 1);  // carga motor
        BYTES.put(0x05, 1);  // temp refrig
        BYTES.put(0x0B, 1);  // presión colector admisión
        BYTES.put(0x0C, 2);  // RPM
        BYTES.put(0x0D, 1);  // velocidad vehículo
        BYTES.put(0x0F, 1);  // temp aire admisión
        BYTES.put(0x10, 2);  // caudal aire MAF
        BYTES.put(0x11, 1);  // posición acelerador
    }

    /**
     * Any PID not in the table, including the negative specials, is treated as one byte.
     */
    public static int bytes(int pid) { Integer b = BYTES.get(pid); return b != null ? b : 1; }

    /** Decodifica los bytes de la respuesta según el PID. */
    public static double decodificar(int pid, int[] d) {
        switch (pid) {
            case 0x0C: return (d[0] * 256 + d[1]) / 4.0;  // RPM
            case 0x0D: return d[0];                        // km/h
            case 0x05: return d[0] - 40;                   // Cº
            case 0x0F: return d[0] - 40;                   // Cº
            case 0x10: return (d[0] * 256 + d[1]) / 100.0; // g/s
            case 0x04: return d[0] * 100.0 / 255;          // %
            case 0x11: return d[0] * 100.0 / 255;          // %
            case 0x0B: return d[0];                        // kPa
            default:   return d[0];
        }
    }
}

/*
 * The serial link to the ELM327 adapter over a Bluetooth SPP (RFCOMM) socket. Elm writes each
 * command with escribir and reads the reply with leerHastaPrompt, which collects characters until
 * the adapter's '>' prompt. Reads poll available() against a deadline, so a silent adapter gives
 * null instead of blocking the worker.
 */
package com.drasator.pruebadin;

import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Enlace con el adaptador OBD por el socket Bluetooth.
 */
final class Transporte implements Closeable {

    private final BluetoothSocket socket;
    private final InputStream in;
    private final OutputStream out;

    Transporte(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /** Descarta lo recibido y no leído (restos de una respuesta anterior). */
    public void vaciar() throws IOException {
        while (in.available() > 0) {
            if (in.read() < 0) throw new EOFException();
        }
    }

    public void escribir(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Texto hasta el prompt '>', sin él; null si no llega en espera ms. */
    public String leerHastaPrompt(int espera) throws IOException {
        StringBuilder sb = new StringBuilder();
        long fin = System.nanoTime() + espera * 1_000_000L;
        while (true) {
            if (in.available() > 0) {
                int c = in.read();
                if (c < 0) throw new EOFException();
                if (c == '>') return sb.toString();
                sb.append((char) c);
            } else if (System.nanoTime() > fin) {
                return null;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrumpido", e);
                }
            }
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // ya cerrado
        }
    }
}

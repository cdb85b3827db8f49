/*
 * Shared setup for the Robolectric tests: before each test the report server is started and its
 * queue emptied. Static helpers open AppActivity, reach the app's prefs and files dir, and read
 * reports back. Crash sends run on threads named relatorio-queda, and the waiting helpers join
 * those threads so a report from one step does not leak into the next.
 */
package com.norretro.lzcen.arm64;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import servidor.ServidorRelatorios;

/** Base dos testes: servidor de relatorios ligado e fila limpa, e o que a engine deixaria gravado. */
abstract class TesteJogo {

    @Before
    public void ligarServidor() throws Exception {
        // Any crash-send thread left by the previous test is joined first, so a late report cannot
        // reach the queue after it is cleared.
        esperarQueda();
        ServidorRelatorios.iniciar();
        ServidorRelatorios.RECEBIDOS.clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Abre o jogo como o launcher do Android abriria. */
    static AppActivity abrir() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static SharedPreferences prefs(String nome) {
        return app().getSharedPreferences(nome, Context.MODE_PRIVATE);
    }

    static File arquivo(String nome) {
        return new File(app().getFilesDir(), nome);
    }

    static void gravar(String nome, String texto) throws Exception {
        Files.write(arquivo(nome).toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    /** Espera as threads de envio de queda terminarem. */
    static void esperarQueda() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only live threads are listed. Each one is joined for up to 30 s, and a thread still
            // running after that is left behind without failing the test.
            if (t.getName().equals("relatorio-queda")) t.join(30000);
        }
    }

    /** Os relatorios de queda que o servidor recebeu, depois de o envio terminar. */
    static List<String> quedasEnviadas() throws InterruptedException {
        esperarQueda();
        List<String> r = new ArrayList<>();
        for (String s : ServidorRelatorios.RECEBIDOS) {
            // Integrity reports are skipped here but stay in the queue, since iterating does not
            // remove them.
            if (s.startsWith("/queda.vm\n")) r.add(s);
        }
        return r;
    }

    /** O primeiro relatorio que comeca com inicio (caminho e corpo), ou null se nao chega a tempo. */
    static String receber(String inicio, int segundos) throws InterruptedException {
        long fim = System.nanoTime() + TimeUnit.SECONDS.toNanos(segundos);
        String s;
        // poll returns null once the remaining time runs out, and a negative remaining time makes
        // it return at once, so the loop ends by the deadline. Non-matching reports are taken off
        // the queue and lost.
        while ((s = ServidorRelatorios.RECEBIDOS.poll(fim - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (s.startsWith(inicio)) return s;
        }
        return null;
    }
}

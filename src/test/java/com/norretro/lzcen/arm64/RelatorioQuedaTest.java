/*
 * Tests RelatorioQueda: the crash reporting done when the game opens, and the handler it installs
 * for uncaught Java errors. Past exits are fed to Robolectric's ActivityManager as
 * ApplicationExitInfo records. The timestamp of the last exit handled lives in prefs aos_quedas
 * under ultima, and sent reports are read from the /queda.vm entries in the server queue. Files
 * are first written the way the engine would leave them. Each test then checks which files are
 * moved to their _ANTERIOR names, attached to a report or deleted. Two tests lower SDK_INT to 29,
 * below API 30 where ApplicationExitInfo appeared.
 */
package com.norretro.lzcen.arm64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import servidor.ServidorRelatorios;

@RunWith(RobolectricTestRunner.class)
public class RelatorioQuedaTest extends TesteJogo {

    /**
     * SDK_INT is read when JUnit builds the instance for each test, before any test lowers it, so
     * restaurar can put back the configured value.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restaurar() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Adds one exit record with the given reason, timestamp in ms and description. A trace stream
     * is attached only when rastro is non-null.
     */
    private static void saida(int motivo, long quando, String descricao, String rastro) {
        ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder()
                .setReason(motivo).setTimestamp(quando).setDescription(descricao);
        if (rastro != null) b.setTraceInputStream(new ByteArrayInputStream(rastro.getBytes(StandardCharsets.UTF_8)));
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(b.build());
    }

    /**
     * Zero means no exit has been marked yet, which is the first-run case.
     */
    private static long marcada() {
        return prefs("aos_quedas").getLong("ultima", 0);
    }

    /**
     * Presets the marker so that only exits after quando count as new; with 1000 marked, exits at
     * 1500 and 2000 are both new.
     */
    private static void jaMarcou(long quando) {
        prefs("aos_quedas").edit().putLong("ultima", quando).commit();
    }

    @Test
    public void gravaAQuedaDaSessao() throws Exception {
        // These are leftovers from a previous session, which opening is expected to move to the
        // _ANTERIOR names.
        gravar(RelatorioQueda.ACOES, "abriu o bau");
        gravar(RelatorioQueda.ERRO_JAVA, "erro de ontem");
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] repassado = new Throwable[1];
        // The handler is set before abrir, so the one installed at opening wraps it; repassado
        // captures what that handler forwards.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> repassado[0] = e);
        try {
            abrir();
            RuntimeException erro = new IllegalStateException("quebrou agora");
            // Calls the handler installed by opening directly on this thread instead of throwing,
            // so the test keeps running after it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), erro);

            assertEquals("abriu o bau", ler(RelatorioQueda.ACOES_ANTERIOR));
            assertEquals("erro de ontem", ler(RelatorioQueda.ERRO_JAVA_ANTERIOR));
            // ACOES was moved to ACOES_ANTERIOR, and nothing recreated it in this run.
            assertFalse(arquivo(RelatorioQueda.ACOES).exists());
            String gravado = ler(RelatorioQueda.ERRO_JAVA);
            // The new file starts with a thread= line and then holds the stack trace, which is why
            // this test class appears in it.
            assertTrue(gravado.startsWith("thread=" + Thread.currentThread().getName() + "\n"));
            assertTrue(gravado.contains("IllegalStateException: quebrou agora"));
            assertTrue(gravado.contains("at com.norretro.lzcen.arm64.RelatorioQuedaTest"));
            // assertSame proves that the very same Throwable, not a wrapper, reached the previous
            // handler.
            assertSame(erro, repassado[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private static String ler(String nome) throws Exception {
        return new String(Files.readAllBytes(arquivo(nome).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void primeiraExecucaoSoMarcaASaidaMaisNova() throws Exception {
        // With no marker yet, neither exit is reported; only the newest timestamp, 2000, is
        // stored, and later openings start from it.
        saida(ApplicationExitInfo.REASON_CRASH, 1000, "velha", null);
        saida(ApplicationExitInfo.REASON_CRASH_NATIVE, 2000, "nova", null);
        abrir();

        assertEquals(0, quedasEnviadas().size());
        assertEquals(2000, marcada());
    }

    @Test
    public void enviaAQuedaNativaComAnexosEApagaOsArquivos() throws Exception {
        jaMarcou(1000);
        gravar(RelatorioQueda.ACOES, "entrou na masmorra");
        gravar(RelatorioQueda.ERRO_JAVA, "NullPointerException no chat");
        saida(ApplicationExitInfo.REASON_CRASH, 1500, "mais velha", null);
        // Only this exit carries a trace, and it must appear in the report as one base64 line of
        // its UTF-8 bytes.
        saida(ApplicationExitInfo.REASON_CRASH_NATIVE, 2000, "sinal 11", "pilha do motor");
        abrir();

        // Da mais velha para a mais nova; so a mais nova leva os anexos.
        List<String> enviadas = quedasEnviadas();
        // Both exits are newer than the 1000 marker, so two reports go out, and the first must
        // carry no attachment sections.
        assertEquals(2, enviadas.size());
        assertTrue(enviadas.get(0).contains("quando=1500\n"));
        assertFalse(enviadas.get(0).contains("---- ultimas acoes ----"));
        String r = enviadas.get(1);
        // The reason is written as the constant name plus a description in parentheses, with the
        // timestamp on the next line.
        assertTrue(r.contains("motivo=CRASH_NATIVE (erro no motor)\nquando=2000\n"));
        assertTrue(r.contains("descricao=sinal 11\n"));
        assertTrue(r.contains("---- ultimas acoes ----\nentrou na masmorra\n"));
        assertTrue(r.contains("---- erro java ----\nNullPointerException no chat\n"));
        String b64 = Base64.getEncoder().encodeToString("pilha do motor".getBytes(StandardCharsets.UTF_8));
        assertTrue(r.contains("---- rastro_b64 ----\n" + b64 + "\n"));
        // After a successful send the attached files are deleted, so a later opening does not
        // attach them again.
        assertFalse(arquivo(RelatorioQueda.ACOES_ANTERIOR).exists());
        assertFalse(arquivo(RelatorioQueda.ERRO_JAVA_ANTERIOR).exists());
        assertEquals(2000, marcada());
    }

    @Test
    public void saidasQueNaoSaoQuedaSoSaoMarcadas() throws Exception {
        jaMarcou(1000);
        // This is the game's own exit time, 40000 ms. The SIGNALED exit at 60000, 20 s later, is
        // still taken as that exit, while the one at 80000, 40 s later, is reported.
        gravar("saida_jogo.txt", "40000\n");
        saida(ApplicationExitInfo.REASON_EXIT_SELF, 2000, null, null);
        saida(ApplicationExitInfo.REASON_USER_REQUESTED, 3000, null, null);
        // REASON_OTHER with a remove task description is a swipe away from recents and is only
        // marked.
        saida(ApplicationExitInfo.REASON_OTHER, 4000, "remove task: swipe", null);
        saida(ApplicationExitInfo.REASON_PACKAGE_UPDATED, 5000, "pacote atualizado", null);
        saida(ApplicationExitInfo.REASON_SIGNALED, 60000, "sinal 9", null);
        abrir();
        assertEquals(0, quedasEnviadas().size());
        // All five exits were only marked: nothing was sent and the marker reached the newest,
        // 60000.
        assertEquals(60000, marcada());

        // Longe da hora de saida do jogo, SIGNALED e queda.
        saida(ApplicationExitInfo.REASON_SIGNALED, 80000, "sinal 9", null);
        // This opening sees only the 80000 exit, because 60000 is already marked.
        abrir();
        List<String> enviadas = quedasEnviadas();
        assertEquals(1, enviadas.size());
        assertTrue(enviadas.get(0).contains("motivo=SIGNALED (morto pelo sistema)\nquando=80000\n"));
        assertEquals(80000, marcada());
    }

    @Test
    public void faltaDeMemoriaVaiSemAnexos() throws Exception {
        jaMarcou(1000);
        gravar(RelatorioQueda.ACOES, "entrou na masmorra");
        saida(ApplicationExitInfo.REASON_LOW_MEMORY, 2000, null, null);
        abrir();

        List<String> enviadas = quedasEnviadas();
        assertEquals(1, enviadas.size());
        assertTrue(enviadas.get(0).contains("motivo=LOW_MEMORY (falta de memoria)\n"));
        assertFalse(enviadas.get(0).contains("---- ultimas acoes ----"));
        // A low-memory kill is reported without attachments, and the actions file is left in
        // place.
        assertTrue(arquivo(RelatorioQueda.ACOES_ANTERIOR).exists());
    }

    /** Abre com o servidor fora e de novo com ele no ar: o que chegou vem da segunda abertura. */
    private static List<String> abrirComServidorForaEDepois() throws Exception {
        // With the server stopped, the first opening's send fails. esperarQueda joins that thread
        // so it cannot race the second opening.
        ServidorRelatorios.parar();
        abrir();
        esperarQueda();
        ServidorRelatorios.iniciar();
        abrir();
        return quedasEnviadas();
    }

    @Test
    public void servidorForaGuardaTudoParaAProximaAbertura() throws Exception {
        jaMarcou(1000);
        gravar(RelatorioQueda.ACOES, "entrou na masmorra");
        saida(ApplicationExitInfo.REASON_CRASH, 2000, null, null);

        // The single report comes from the second opening, so the failed send left both the marker
        // and ACOES_ANTERIOR untouched; 2000 is marked only after a send succeeds.
        List<String> enviadas = abrirComServidorForaEDepois();
        assertEquals(1, enviadas.size());
        assertTrue(enviadas.get(0).contains("---- ultimas acoes ----\nentrou na masmorra\n"));
        assertEquals(2000, marcada());
    }

    @Test
    public void androidAntigoEnviaOErroJavaEApaga() throws Exception {
        // Below API 30 there are no exit records, so the leftover files alone decide whether a
        // report is sent.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        gravar(RelatorioQueda.ACOES, "abriu a loja");
        gravar(RelatorioQueda.ERRO_JAVA, "erro no chat");
        prefs("Cocos2dxPrefsFile").edit().putString("LastLoginAccount", "conta1").commit();
        abrir();

        List<String> enviadas = quedasEnviadas();
        assertEquals(1, enviadas.size());
        String r = enviadas.get(0);
        // With an ERRO_JAVA file present the reason is CRASH (erro Java); the next test shows that
        // when only the actions are left it becomes CRASH_NATIVE.
        assertTrue(r.startsWith("/queda.vm\nmotivo=CRASH (erro Java)\n"));
        assertTrue(r.contains("conta=conta1\n"));
        assertTrue(r.contains("---- ultimas acoes ----\nabriu a loja\n"));
        assertTrue(r.contains("---- erro java ----\nerro no chat\n"));
        assertFalse(arquivo(RelatorioQueda.ACOES_ANTERIOR).exists());
        assertFalse(arquivo(RelatorioQueda.ERRO_JAVA_ANTERIOR).exists());
    }

    @Test
    public void androidAntigoSoComAcoesEQuedaNativaEGuardaSemServidor() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        gravar(RelatorioQueda.ACOES, "abriu a loja");

        List<String> enviadas = abrirComServidorForaEDepois();
        assertEquals(1, enviadas.size());
        // With only the actions file left, the missing Java error marks a native crash. The file
        // survives the failed first send and is deleted after the second.
        assertTrue(enviadas.get(0).startsWith("/queda.vm\nmotivo=CRASH_NATIVE (erro no motor)\n"));
        assertTrue(enviadas.get(0).contains("---- ultimas acoes ----\nabriu a loja\n"));
        assertFalse(arquivo(RelatorioQueda.ACOES_ANTERIOR).exists());
    }
}

/*
 * Gathers crash reports for the app and posts them as plain text over HTTPS to a host read from an
 * asset config file. At startup, prepararAbertura renames the previous session's action log and
 * Java error file to their "anterior" names. It also installs a default uncaught-exception handler
 * that records this session's stack trace, so it must run before enviarEmSegundoPlano for the
 * files sent to belong to the last session. On Android 11 and later, enviar walks
 * ApplicationExitInfo records newer than a timestamp kept in shared preferences; on older
 * versions, enviarAntigo sends only the renamed files. Files are deleted, and the stored timestamp
 * advanced, only after the server answers 200, so failed sends are retried on the next launch.
 */
package com.norretro.lzcen.arm64;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

final class RelatorioQueda {

    /**
     * All names are relative to getFilesDir(); the .txt files belong to the running session and
     * the .anterior files hold the previous session's copies after prepararAbertura renames them.
     */
    static final String ACOES = "ultimas_acoes.txt";
    static final String ACOES_ANTERIOR = "ultimas_acoes.anterior";
    static final String ERRO_JAVA = "erro_java.txt";
    static final String ERRO_JAVA_ANTERIOR = "erro_java.anterior";
    /**
     * Preferences file and key for the timestamp of the newest exit record already handled; 0
     * means the key has never been written.
     */
    private static final String PREFS = "aos_quedas";
    private static final String ULTIMA = "ultima";
    /**
     * Cap on the raw system trace before Base64, which grows it by a third: 204800 bytes become
     * 273068 characters.
     */
    private static final int MAX_RASTRO = 200 * 1024;

    /** Chamado na abertura: move os arquivos da sessao passada para "anterior" e instala o handler
     *  que grava o erro Java desta sessao. */
    static void prepararAbertura(final Context ctx) {
        // Any failure here is swallowed, which can leave the handler uninstalled with no sign of
        // it.
        try {
            File dir = ctx.getFilesDir();
            // Renaming before the handler is installed keeps a crash in this session from
            // overwriting the last session's report; when no current file exists, an older
            // .anterior file stays where it is.
            mover(new File(dir, ACOES), new File(dir, ACOES_ANTERIOR));
            mover(new File(dir, ERRO_JAVA), new File(dir, ERRO_JAVA_ANTERIOR));

            final File erroJava = new File(dir, ERRO_JAVA);
            // The previous default handler is kept so it can be chained; the new one sees uncaught
            // exceptions from every thread.
            final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    // FileOutputStream without append mode truncates, so each uncaught exception
                    // replaces whatever the file held before.
                    try (FileOutputStream f = new FileOutputStream(erroJava)) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        // File format is a "thread=name" line followed by the full printed stack
                        // trace.
                        f.write(("thread=" + t.getName() + "\n" + sw).getBytes("UTF-8"));
                    } catch (Throwable ignore) { }
                    // Sem engolir o crash: repassa ao handler anterior.
                    if (anterior != null) anterior.uncaughtException(t, e);
                }
            });
        } catch (Throwable ignore) { }
    }

    /**
     * The destination is deleted first so the rename can replace it; both return values are
     * ignored, so a failed rename leaves the source file in place.
     */
    private static void mover(File de, File para) {
        if (!de.exists()) return;
        if (para.exists()) para.delete();
        de.renameTo(para);
    }

    /**
     * Returns null when the file is missing or unreadable; otherwise at most max bytes decoded as
     * UTF-8, so a multibyte character cut at the limit becomes a replacement character.
     */
    private static String lerArquivo(File f, int max) {
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            return new String(lerBytes(in, max), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String logcat() {
        Process p = null;
        try {
            // -d dumps the buffer and exits instead of following it, -t 400 keeps the last 400
            // lines and -v time adds timestamps; output is capped at 96 KiB and the process is
            // destroyed in finally.
            p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "400", "-v", "time"});
            return new String(lerBytes(p.getInputStream(), 96 * 1024), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (p != null) p.destroy();
        }
    }

    private RelatorioQueda() { }

    /** Envia numa thread propria, sem bloquear quem chamou. */
    static void enviarEmSegundoPlano(final Context ctx) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // getHistoricalProcessExitReasons only exists from API 30 (R), so older
                    // systems fall back to the game's own files.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) enviar(ctx.getApplicationContext());
                    else enviarAntigo(ctx.getApplicationContext());
                } catch (Throwable ignore) { }
            }
        }, "relatorio-queda").start();
    }

    /** Antes do Android 11 nao ha historico de saidas do sistema: manda so o que o proprio
     *  jogo gravou na sessao anterior. */
    private static void enviarAntigo(Context ctx) {
        File dir = ctx.getFilesDir();
        File acoes = new File(dir, ACOES_ANTERIOR);
        File erro = new File(dir, ERRO_JAVA_ANTERIOR);

        // Caps of 16 KiB for actions and 32 KiB for the Java error keep the body bounded before
        // logcat's 96 KiB is added.
        String textoAcoes = lerArquivo(acoes, 16 * 1024);
        String textoErro = lerArquivo(erro, 32 * 1024);
        if (textoAcoes == null && textoErro == null) return; // nada da sessao anterior

        // Without a host nothing is sent and the files are kept for the next launch.
        String host = hostDoServidor(ctx);
        if (host == null) return;

        SharedPreferences prefsJogo = ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        StringBuilder out = new StringBuilder();
        // The reason is inferred: a Java error file means a Java crash, while a session that left
        // only an action log is reported as a native crash.
        out.append("motivo=").append(textoErro != null ? "CRASH (erro Java)" : "CRASH_NATIVE (erro no motor)").append('\n');
        // File modification time in epoch milliseconds stands in for the crash time.
        out.append("quando=").append((textoErro != null ? erro : acoes).lastModified()).append('\n');
        out.append("descricao=android antigo (sem historico do sistema): relatorio do proprio jogo\n");

        aparelho(out);
        out.append("apk=").append(versaoApk(ctx)).append('\n');
        out.append("memoria_total_mb=").append(am != null ? memoriaTotalMb(am) : 0).append('\n');
        out.append("conta=").append(prefsJogo.getString("LastLoginAccount", "")).append('\n');
        out.append("nick=").append(prefsJogo.getString("LastPlayerName", "")).append('\n');

        if (textoAcoes != null) out.append("---- ultimas acoes ----\n").append(textoAcoes).append('\n');
        if (textoErro != null) out.append("---- erro java ----\n").append(textoErro).append('\n');
        String lc = logcat();
        if (lc != null) out.append("---- logcat ----\n").append(lc).append('\n');

        if (postar("https://" + host + "/queda.vm", out.toString())) {
            // So apaga apos o servidor aceitar: se a rede falhou, os arquivos ficam.
            acoes.delete();
            erro.delete();
        }
    }

    private static void enviar(Context ctx) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;

        List<ApplicationExitInfo> saidas =
                am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 5);
        if (saidas == null || saidas.isEmpty()) return;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long ultima = prefs.getLong(ULTIMA, 0);
        if (ultima == 0) {
            // Primeira execucao: nao envia o passado, so marca.
            prefs.edit().putLong(ULTIMA, saidas.get(0).getTimestamp()).apply();
            return;
        }

        String host = hostDoServidor(ctx);
        if (host == null) return;

        SharedPreferences prefsJogo = ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // maior is the newest timestamp handled so far; it is written to preferences only after
        // the loop ends.
        long maior = ultima;

        // getHistoricalProcessExitReasons devolve do mais novo pro mais velho, entao percorre
        // de tras pra frente. Se um envio falha, para sem gravar nada e refaz na proxima abertura.
        boolean anexou = false; // arquivos da sessao anterior ja foram anexados
        File dir = ctx.getFilesDir();

        // Example: ultima=1000 and records at 3000, 2000, 900 (newest first). The loop visits 900
        // (skipped), 2000, then 3000. If the post for 3000 fails, the method returns before
        // saving, so 2000 is sent again on the next launch.
        for (int i = saidas.size() - 1; i >= 0; i--) {
            ApplicationExitInfo s = saidas.get(i);
            // Records at or before the stored timestamp were handled on an earlier launch.
            if (s.getTimestamp() <= ultima) continue;

            int motivo = s.getReason();
            // 1 = o proprio app saiu, 10 = pedido do usuario; e os casos de naoEQueda: nada disso e queda.
            boolean ignorar = motivo == ApplicationExitInfo.REASON_EXIT_SELF
                    || motivo == ApplicationExitInfo.REASON_USER_REQUESTED
                    || naoEQueda(s, dir);
            // Ignored exits still advance maior so they are not reconsidered on the next launch.
            if (ignorar) { maior = Math.max(maior, s.getTimestamp()); continue; }

            StringBuilder out = new StringBuilder();
            out.append("motivo=").append(nomeMotivo(motivo)).append('\n');
            out.append("quando=").append(s.getTimestamp()).append('\n');
            out.append("status=").append(s.getStatus()).append('\n');
            out.append("importancia=").append(s.getImportance()).append('\n');
            out.append("pss_kb=").append(s.getPss()).append('\n');
            out.append("rss_kb=").append(s.getRss()).append('\n');
            out.append("descricao=").append(s.getDescription()).append('\n');

            aparelho(out);
            out.append("apk=").append(versaoApk(ctx)).append('\n');
            out.append("memoria_total_mb=").append(memoriaTotalMb(am)).append('\n');
            out.append("conta=").append(prefsJogo.getString("LastLoginAccount", "")).append('\n');
            out.append("nick=").append(prefsJogo.getString("LastPlayerName", "")).append('\n');

            // ultimas acoes, erro java e logcat vao SO com a saida mais recente (e nao por falta de memoria).
            if (i == 0 && !anexou && motivo != ApplicationExitInfo.REASON_LOW_MEMORY) {
                String textoAcoes = lerArquivo(new File(dir, ACOES_ANTERIOR), 16 * 1024);
                if (textoAcoes != null) out.append("---- ultimas acoes ----\n").append(textoAcoes).append('\n');
                String textoErro = lerArquivo(new File(dir, ERRO_JAVA_ANTERIOR), 32 * 1024);
                if (textoErro != null) out.append("---- erro java ----\n").append(textoErro).append('\n');
                String lc = logcat();
                if (lc != null) out.append("---- logcat ----\n").append(lc).append('\n');
                anexou = true;
            }

            // Nem todo aparelho/ROM deixa ler o rastro.
            InputStream trace = null;
            try { trace = s.getTraceInputStream(); } catch (Throwable ignore) { }
            if (trace != null) {
                // Trace is cut at MAX_RASTRO and encoded without line breaks, so it stays on a
                // single line of the body.
                byte[] bytes = lerBytes(trace, MAX_RASTRO);
                out.append("---- rastro_b64 ----\n").append(Base64.encodeToString(bytes, Base64.NO_WRAP)).append('\n');
                trace.close();
            } else {
                out.append("---- rastro ----\n(o Android nao guardou rastro para este motivo)\n");
            }

            boolean enviou = postar("https://" + host + "/queda.vm", out.toString());
            if (!enviou) return; // rede caiu agora: tenta tudo de novo na proxima abertura
            maior = Math.max(maior, s.getTimestamp());

            // anexou is only set when i==0, the final iteration, so the files are deleted only
            // once the newest record has been accepted.
            if (anexou) {
                // Ja foi enviado. Apaga para a proxima queda nao reutilizar este relatorio.
                new File(dir, ACOES_ANTERIOR).delete();
                new File(dir, ERRO_JAVA_ANTERIOR).delete();
            }
        }
        // Saved once after every record in the batch was sent or skipped.
        prefs.edit().putLong(ULTIMA, maior).apply();
    }

    /** Dados do aparelho. abi_jogo e a arquitetura em que o processo roda de fato (os.arch);
     *  abis e a lista que o aparelho suporta. */
    private static void aparelho(StringBuilder out) {
        out.append("aparelho=").append(android.os.Build.MANUFACTURER).append(' ')
                .append(android.os.Build.MODEL).append('\n');
        out.append("android=").append(android.os.Build.VERSION.RELEASE)
                .append(" (api ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        String suportadas = TextUtils.join(",", android.os.Build.SUPPORTED_ABIS);
        out.append("abis=").append(suportadas).append('\n');
        out.append("hardware=").append(android.os.Build.HARDWARE).append(' ')
                .append(android.os.Build.PRODUCT).append('\n');
        String pistas = (android.os.Build.FINGERPRINT + " " + android.os.Build.HARDWARE + " "
                + android.os.Build.PRODUCT + " " + android.os.Build.MODEL + " "
                + android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND).toLowerCase();
        // Emulator heuristic: the first supported ABI is x86, or any listed substring appears in
        // the lowercased build fields; for example, a fingerprint containing "generic" gives
        // emulador=sim.
        boolean emulador = suportadas.startsWith("x86")
                || pistas.contains("generic") || pistas.contains("vbox") || pistas.contains("ttvm")
                || pistas.contains("ldplayer") || pistas.contains("nox") || pistas.contains("memu")
                || pistas.contains("bluestacks") || pistas.contains("goldfish") || pistas.contains("ranchu");
        out.append("emulador=").append(emulador ? "sim" : "nao").append('\n');
        out.append("abi_jogo=").append(System.getProperty("os.arch")).append('\n');
    }

    private static boolean naoEQueda(ApplicationExitInfo s, File dir) {
        // String.valueOf turns a null description into "null", so the contains checks below never
        // throw.
        String desc = String.valueOf(s.getDescription());
        // Task removal by swipe and package updates or installs are treated as ordinary exits, not
        // crashes.
        if (desc.contains("SwipeUpClean") || desc.contains("swipe")
                || desc.contains("remove task")
                || s.getReason() == ApplicationExitInfo.REASON_PACKAGE_UPDATED
                || desc.contains("installPackageLI")
                || desc.contains("PackageUpdate")) return true;

        // SIGNALED ate 30 s da hora gravada em saida_jogo.txt conta como saida normal do jogo.
        if (s.getReason() == ApplicationExitInfo.REASON_SIGNALED) {
            // The marker file is read only up to 64 bytes and must hold a single epoch-millisecond
            // number.
            String marca = lerArquivo(new File(dir, "saida_jogo.txt"), 64);
            if (marca != null) {
                try {
                    long quando = Long.parseLong(marca.trim());
                    // Example: marker 1000000 with an exit at 1025000 differs by 25000 and is
                    // ignored; an exit at 1031000 is reported.
                    if (Math.abs(s.getTimestamp() - quando) < 30_000) return true;
                } catch (NumberFormatException ignore) { }
            }
        }
        return false;
    }

    /**
     * Turns an exit reason into a readable label; unknown codes come out as "codigo N".
     */
    private static String nomeMotivo(int m) {
        switch (m) {
            case ApplicationExitInfo.REASON_SIGNALED:                return "SIGNALED (morto pelo sistema)";
            case ApplicationExitInfo.REASON_LOW_MEMORY:              return "LOW_MEMORY (falta de memoria)";
            case ApplicationExitInfo.REASON_CRASH:                   return "CRASH (erro Java)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:            return "CRASH_NATIVE (erro no motor)";
            case ApplicationExitInfo.REASON_ANR:                     return "ANR (travou)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:  return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:       return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:         return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER:                   return "OTHER";
            default:                                                 return "codigo " + m;
        }
    }

    private static String versaoApk(Context ctx) {
        // Returns "?" when the package lookup throws; a null versionName is appended as "null".
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    private static long memoriaTotalMb(ActivityManager am) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Bytes to MiB with integer division, for example 3900000000 / 1048576 = 3719.
        return mi.totalMem / (1024 * 1024);
    }

    private static String hostDoServidor(Context ctx) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open("config.properties"), "UTF-8"))) {
            String l;
            while ((l = r.readLine()) != null) {
                l = l.trim();
                if (l.startsWith("HOST_URL")) {
                    int i = l.indexOf('=');
                    if (i > 0) return l.substring(i + 1).trim();
                }
            }
        } catch (Exception ignore) { }
        // null when the asset is missing, unreadable or has no matching line.
        return null;
    }

    private static byte[] lerBytes(InputStream in, int limite) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && bos.size() < limite) bos.write(buf, 0, Math.min(n, limite - bos.size()));
        return bos.toByteArray();
    }

    private static boolean postar(String url, String corpo) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            byte[] d = corpo.getBytes("UTF-8");
            // Fixed-length streaming sends the exact UTF-8 byte count, so the body is not buffered
            // a second time by the connection.
            c.setFixedLengthStreamingMode(d.length);
            try (OutputStream os = c.getOutputStream()) { os.write(d); }
            // Only HTTP 200 counts as delivered; any other code, a timeout after 8 s, or an
            // exception returns false so callers keep their files.
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}

/*
 * Builds an integrity snapshot of the device and the installed APK and posts it as plain-text
 * key=value lines to the host named in the assets config. guardarProva runs synchronously at
 * startup and writes the signature and CRCs into the Cocos2dx preferences. enviarEmSegundoPlano
 * later runs enviar on a daemon thread; enviar gathers every probe into one report and hands it to
 * postar. Each probe catches its own failures and reports "?", "nao" or "erro" instead, so a
 * failed check never stops the game. The shared state is the "Cocos2dxPrefsFile" preferences, also
 * read for LastLoginAccount and LastPlayerName.
 */
package com.norretro.lzcen.arm64;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

// Aos -- prova de integridade. Pega o retrato do aparelho e do APK na abertura
// do jogo e manda pro servidor, junto com qual conta estava logada.
final class Integridade {

    // caminhos tipicos de su (root) -- Magisk tambem
    private static final String[] SU = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/app/Superuser.apk", "/data/adb/magisk", "/sbin/.magisk",
            "/cache/.disable_magisk", "/data/adb/ksu"
    };

    // trechos de nomes de libs de injecao/hook procurados nos mapas do proprio
    // processo (sem diferenciar maiusculas). E prova, nao bloqueio.
    private static final String[] INJECAO = {
            "frida", "gadget",
            "xposed", "lsposed", "edxp", "substrate",
            "sandhook", "gameguardian",
            "libgg", "/gg/", "virtualapp", "va++", "libvapp",
            "riru", "zygisk", "libdobby", "libwhale"
    };

    // pacotes de apps de trapaca/modder, root/hook e espacos paralelos conhecidos
    // -- e prova, nao bloqueio.
    static final String[] APPS = {
            "catch_.me_.if_.you_.can_", "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher", "com.android.vending.billing.InAppBillingService.LACK",
            "org.sbtools.gamehack", "com.cih.game_cih", "com.zune.gamekiller",
            "cn.mc.sq", "com.huluxia.gametools", "com.xmodgame",
            "com.gmd.speedtime",
            // rooting/hooking e gerenciadores
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "me.weishu.kernelsu",
            "de.robv.android.xposed.installer", "org.lsposed.manager",
            "io.va.exposed",
            // espacos paralelos / multi-instancia
            "com.lbe.parallel.intl", "com.parallel.space.lite", "com.excelliance.multiaccounts",
            "com.ludashi.dualspace", "com.vmos.pro", "com.vphonegaga.titan",
            "com.f1player", "com.x8zs.sandbox"
    };

    // coleta em 2o plano: manda o retrato na abertura e, por ate 10 min, confere a
    // cada 30s se LastLoginAccount trocou vs o valor lido na abertura; se trocou,
    // manda de novo (uma vez) e para.
    static void enviarEmSegundoPlano(final Context ctx) {
        // The loop waits at most 20 × 30 s = 600 s. A second report is sent only when the stored
        // account is non-empty and differs from the one enviar read at the opening send. Any
        // exception, including an interrupted sleep, ends the thread silently.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String contaInicial = enviar(ctx, "abertura");
                    for (int i = 0; i < 20; i++) {
                        Thread.sleep(30000);
                        String agora = contaAtual(ctx);
                        if (agora.length() > 0 && !agora.equals(contaInicial)) {
                            enviar(ctx, "login");
                            return;
                        }
                    }
                } catch (Throwable t2) { /* aos: fail-open */ }
            }
        }, "aos-integridade");
        // A daemon thread never keeps the process alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // guarda assinatura + CRC do classes.dex + CRC do so do motor da ABI atual
    // (buscados pelo NOME) nas preferencias.
    static void guardarProva(Context ctx) {
        try {
            // The finally block closes the archive even when an entry lookup throws, before the
            // preference write below.
            java.util.zip.ZipFile zf = new java.util.zip.ZipFile(ctx.getPackageCodePath());
            String dex = "";
            String motor = "";
            try {
                java.util.zip.ZipEntry de = zf.getEntry("classes.dex");
                // A missing classes.dex leaves the field empty, so the stored value looks like
                // "sig||123".
                if (de != null) dex = String.valueOf(de.getCrc());
                String sufixo = "/libaos_jogo.so";
                String abi = abiDoJogo();
                java.util.Enumeration<? extends java.util.zip.ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    String nome = en.nextElement().getName();
                    // Takes the first entry matching both tests. The fragment test is a substring
                    // match, so "armeabi" also matches "lib/armeabi-v7a/..." and "x86" matches
                    // "lib/x86_64/...".
                    if (nome.endsWith(sufixo) && nome.contains(abi)) {
                        motor = String.valueOf(zf.getEntry(nome).getCrc());
                        break;
                    }
                }
            } finally {
                zf.close();
            }
            // Stored as "signature|dexCrc|engineCrc". commit writes synchronously. Any earlier
            // failure skips the write, leaving whatever value was there before.
            ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("AosProvaApk", assinatura(ctx) + "|" + dex + "|" + motor).commit();
        } catch (Throwable t) { /* aos: fail-open */ }
    }

    // conta do ultimo login salva pelo jogo (LastLoginAccount)
    private static String contaAtual(Context ctx) {
        // Returns an empty string when the game has stored no login; the background loop treats
        // empty as "no change".
        return ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
            .getString("LastLoginAccount", "");
    }

    /**
     * Lines are appended in a fixed order. If a probe throws, the lines already built are kept and
     * an "erro=" line with the exception class name ends the list. The account read at the start
     * is returned whether or not the host was found or the post succeeded.
     */
    static String enviar(Context ctx, String quando) {
        // conta logada (gravada pelo jogo nas preferencias)
        String conta = contaAtual(ctx);
        StringBuilder s = new StringBuilder();
        try {
            SharedPreferences p = ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            s.append("quando=").append(quando).append('\n');
            s.append("conta=").append(conta).append('\n');
            s.append("nick=").append(p.getString("LastPlayerName", "")).append('\n');
            // aparelho_id = o proprio ANDROID_ID, sem hash (permite parear aparelho entre contas).
            String aparelhoId = String.valueOf(Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
            s.append("aparelho_id=").append(aparelhoId).append('\n');
            s.append("aparelho=").append(android.os.Build.MANUFACTURER)
             .append(' ').append(android.os.Build.MODEL).append('\n');
            s.append("android=").append(android.os.Build.VERSION.RELEASE)
             .append(" (api ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
            s.append("apk=").append(versao(ctx)).append('\n');
            // apk inserts its own crc_* and arquivos lines here, between apk= and assinatura=.
            apk(ctx, s);                                        // Aos: CRCs do APK
            s.append("assinatura=").append(assinatura(ctx)).append('\n'); // hash do certificado que assinou o APK
            s.append("instalador=").append(instalador(ctx)).append('\n');
            s.append("root=").append(root()).append('\n');
            s.append("depurador=").append(depurador()).append('\n'); // Aos: TracerPid/Debug
            s.append("emulador=").append(emulador()).append('\n');   // Aos: so informativo
            s.append("pasta=").append(ctx.getFilesDir().getAbsolutePath()).append('\n'); // pasta de arquivos do app
            s.append("espaco_virtual=").append(espacoVirtual(ctx)).append('\n');         // pasta fora do padrao = clone/espaco virtual
            // Aos prova: manda so a evidencia (libs/mapas/pacotes). Nada bane.
            s.append("injecao=").append(injecao()).append('\n');     // libs de injecao nos mapas
            s.append("apps=").append(apps(ctx)).append('\n');        // modders/parallels instalados
        } catch (Throwable t) {
            s.append("erro=").append(t.getClass().getSimpleName()).append('\n');
        }
        // With no host the report is built but not sent.
        String host = host(ctx);
        if (host != null) {
            postar("https://" + host + "/integridade.vm", s.toString());
        }
        return conta;
    }

    private static String versao(Context ctx) {
        try {
            // versionName of this package, or "?" if the lookup throws.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "?";
        }
    }

    // Aos: CRCs das entradas do APK (fora pastas e META-INF): soma de 32 bits, quantidade
    // de arquivos, e o CRC do classes.dex e do so do motor da ABI atual.
    private static void apk(Context ctx, StringBuilder s) {
        // Directory entries, META-INF/ entries and entries without a CRC are all skipped. getCrc
        // gives -1 when the CRC is unknown, and such entries are not counted in n either.
        java.util.zip.ZipFile z = null;
        try {
            z = new java.util.zip.ZipFile(ctx.getPackageCodePath());
            long soma = 0;
            int n = 0;
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                java.util.zip.ZipEntry e = en.nextElement();
                String nome = e.getName();
                if (e.isDirectory() || nome.startsWith("META-INF/")) continue;
                long c = e.getCrc();
                if (c < 0) continue;                           // aos: entry sem crc -> pula
                // The sum wraps at 32 bits. Example: 0xFFFFFFF0 + 0x20 = 0x100000010, which the
                // mask reduces to 0x10.
                soma = (soma + c) & 0xFFFFFFFFL;
                n++;
                if (nome.equals("classes.dex")) { s.append("crc_dex=").append(c).append('\n'); }
                // Aos: crc do so do motor da ABI atual (pelo NOME)
                if (nome.endsWith("/libaos_jogo.so") && nome.contains(abiDoJogo())) {
                    s.append("crc_motor=").append(c).append('\n');
                }
            }
            s.append("crc_soma=").append(soma).append('\n');
            s.append("arquivos=").append(n).append('\n');
        } catch (Throwable t) {
            // Lines appended before the failure stay in the report, followed by crc_erro.
            s.append("crc_erro=").append(t.getClass().getSimpleName()).append('\n');
        } finally {
            if (z != null) try { z.close(); } catch (Throwable t2) { /* aos: fail-open */ }
        }
    }

    // trecho da pasta de ABI do so do motor, conforme os.arch
    private static String abiDoJogo() {
        // String.valueOf turns a missing property into "null", which falls through to "armeabi".
        // Examples: "x86_64" gives "x86", "aarch64" gives "arm64".
        String a = String.valueOf(System.getProperty("os.arch")).toLowerCase(Locale.US);
        if (a.contains("86") || a.contains("amd64")) return "x86";   // emulador
        if (a.contains("aarch64") || a.contains("arm64")) return "arm64";
        return "armeabi";
    }

    // hash (SHA-256) de cada certificado que assinou o APK, separados por virgula.
    // API 28+: signingInfo.getApkContentsSigners(); antes: signatures. Falha => "erro".
    @SuppressWarnings("deprecation")
    private static String assinatura(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            android.content.pm.Signature[] sigs;
            // API 28+ reads the signers through signingInfo; older versions use the signatures
            // field. If the array is null, the loop throws and the method returns "erro".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                sigs = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } else {
                sigs = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            }
            StringBuilder ch = new StringBuilder();
            // Multiple signers give a comma-separated list of digests in array order.
            for (android.content.pm.Signature s : sigs) {
                if (ch.length() > 0) ch.append(',');
                ch.append(sha256(s.toByteArray()));
            }
            return ch.toString();
        } catch (Throwable t) {
            return "erro";
        }
    }

    private static String sha256(byte[] b) throws Exception {
        byte[] dig = java.security.MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters per certificate.
        for (byte x : dig) s.append(String.format(Locale.US, "%02x", x));
        return s.toString();
    }

    private static String instalador(Context ctx) {
        try {
            // A null installer becomes the text "null".
            return String.valueOf(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
        } catch (Throwable t) {
            return "?";
        }
    }

    private static String root() {
        // LinkedHashSet keeps the SU array order, e.g. "/sbin/su,test-keys".
        Set<String> achou = new LinkedHashSet<>();
        for (String c : SU) {
            try {
                if (new File(c).exists()) achou.add(c);
            } catch (Throwable t) { /* aos: fail-open */ }
        }
        if (String.valueOf(android.os.Build.TAGS).contains("test-keys")) achou.add("test-keys");
        return achou.isEmpty() ? "nao" : join(achou);
    }

    // debugger/ptrace: debugger Java conectado ou TracerPid diferente de 0
    private static String depurador() {
        try {
            if (Debug.isDebuggerConnected()) return "java";
        } catch (Throwable t) { /* aos: fail-open */ }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/self/status"));
            String l;
            while ((l = r.readLine()) != null) {
                if (l.startsWith("TracerPid:")) {
                    // substring(10) drops the 10-character "TracerPid:" prefix. Only the first
                    // TracerPid line is checked; "0" breaks out of the loop and yields "nao".
                    String pid = l.substring(10).trim();
                    if (!"0".equals(pid)) return "TracerPid " + pid;
                    break;
                }
            }
        } catch (Throwable t) {
            // aos: nao conseguiu ler o status -> trata como limpo (nao inventa deteccao)
        } finally {
            if (r != null) try { r.close(); } catch (Throwable t) { /* */ }
        }
        return "nao";
    }

    // emulador: heuristico, so informativo
    private static String emulador() {
        // Reports "sim" when the first supported ABI is x86 or any lowercased build string
        // contains one of the listed fragments.
        String abis = TextUtils.join(",", android.os.Build.SUPPORTED_ABIS);
        String f = (android.os.Build.FINGERPRINT + " " + android.os.Build.HARDWARE
                + " " + android.os.Build.PRODUCT + " " + android.os.Build.MODEL
                + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND)
                .toLowerCase(Locale.US);
        boolean emu = abis.startsWith("x86")
                || f.contains("generic") || f.contains("vbox") || f.contains("ttvm")
                || f.contains("ldplayer") || f.contains("nox") || f.contains("memu")
                || f.contains("bluestacks") || f.contains("goldfish") || f.contains("ranchu");
        return emu ? "sim" : "nao";
    }

    // espaço virtual / clone: a pasta de arquivos do app fora dos caminhos padrao
    // (/data/data/<pkg>/files, /data/user/N/<pkg>/files, /mnt/expand/.../user/N/<pkg>/files).
    private static String espacoVirtual(Context ctx) {
        try {
            String pkg = ctx.getPackageName();
            String dir = ctx.getFilesDir().getAbsolutePath();
            // Dots in the package name are escaped so that they match only literal dots, and \d+
            // accepts any user number. Example: "/data/user/10/<pkg>/files" gives "nao".
            boolean padrao = dir.equals("/data/data/" + pkg + "/files")
                || dir.matches("/data/user/\\d+/" + pkg.replace(".", "\\.") + "/files")
                || dir.matches("/mnt/expand/[^/]+/user/\\d+/" + pkg.replace(".", "\\.") + "/files");
            return padrao ? "nao" : "sim";   // "sim" = pasta fora do padrão = espaço virtual
        } catch (Throwable t) {
            return "?";
        }
    }

    // libs de injecao/cheat mapeadas no processo (prova) -> lowercase. Varredura
    // LIMITADA de /proc/self/maps (linhas e achados) pra nao pesar; falha = "?" (fail-open).
    private static String injecao() {
        Set<String> achou = new LinkedHashSet<>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            int lidas = 0;
            // Reading stops at end of file or after 200000 lines. Every pattern is tested on each
            // line, so a path ending "libfrida-gadget.so" yields both "frida:libfrida-gadget.so"
            // and "gadget:libfrida-gadget.so".
            while ((line = r.readLine()) != null && lidas++ < 200000) {
                String ll = line.toLowerCase(Locale.US);
                for (String p : INJECAO) {
                    if (ll.contains(p)) {
                        int sl = ll.lastIndexOf('/');
                        String lib = (sl >= 0 ? ll.substring(sl + 1) : ll).trim();
                        achou.add(p + ":" + lib);
                    }
                }
                // The cap is checked only after a whole line, so one line can push the set past 13
                // entries before the loop stops.
                if (achou.size() > 12) break;   // teto de achados
            }
        } catch (Throwable t) {
            // A read error returns "?" and discards any findings already gathered.
            return "?";
        } finally {
            if (r != null) try { r.close(); } catch (Throwable t2) { /* */ }
        }
        return achou.isEmpty() ? "nao" : join(achou);
    }

    // pacotes de apps modder/parallel instalados (so prova -- nada bane). getPackageInfo
    // sem flag; throw = nao instalado, fail-open.
    private static String apps(Context ctx) {
        Set<String> achou = new LinkedHashSet<>();
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : APPS) {
            try {
                // A package that is not found makes getPackageInfo throw, and that package is
                // simply skipped.
                pm.getPackageInfo(pkg, 0);
                achou.add(pkg);
            } catch (Throwable t) { /* nao instalado */ }
        }
        return achou.isEmpty() ? "nao" : join(achou);
    }

    // junta separado por virgula, saneando , e quebra de linha (proteger o parse do server)
    private static String join(Set<String> vs) {
        StringBuilder s = new StringBuilder();
        for (String v : vs) {
            if (s.length() > 0) s.append(',');
            // Commas and newlines become spaces, so no single value can add list items or split a
            // report line.
            s.append(v.replace(',', ' ').replace('\n', ' '));
        }
        return s.toString();
    }

    // lê HOST_URL=... do config.properties dos assets
    private static String host(Context ctx) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open("config.properties"), "UTF-8"));
            String l;
            while ((l = r.readLine()) != null) {
                l = l.trim();
                // Takes the first line starting with HOST_URL that also contains '='. Example:
                // "HOST_URL = a.b" gives "a.b". Lines without '=' are skipped and the scan
                // continues.
                if (l.startsWith("HOST_URL")) {
                    int eq = l.indexOf('=');
                    if (eq > 0) return l.substring(eq + 1).trim();
                }
            }
            return null;
        } catch (Throwable t) {
            return null;            // sem host -> nao envia (fail-open)
        } finally {
            if (r != null) try { r.close(); } catch (Throwable t2) { /* */ }
        }
    }

    private static void postar(String url, String corpo) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 8 s, so a stalled server costs only this one send.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            byte[] b = corpo.getBytes("UTF-8");
            // The fixed length is the UTF-8 byte count, not the char count, because one character
            // may take several bytes.
            c.setFixedLengthStreamingMode(b.length);
            OutputStream os = c.getOutputStream();
            try { os.write(b); } finally { os.close(); }
            c.getResponseCode();    // dispara o POST; corpo de resposta e ignorado
        } catch (Throwable t) {
            // rede fora -> so perde este envio (coleta leve)
        } finally {
            // disconnect runs on both success and failure, releasing the connection.
            if (c != null) c.disconnect();
        }
    }
}

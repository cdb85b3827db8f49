/*
 * Tests Integridade. guardarProva is run against a zip built here with a faked signing
 * certificate, and it must leave a proof string in Cocos2dxPrefsFile. Opening the game must post
 * an integrity report at opening, and post it again once the login account stored by the engine
 * changes. Expected digests are recomputed here from the same inputs with SHA-256 and CRC32.
 */
package com.norretro.lzcen.arm64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IntegridadeTest extends TesteJogo {

    /**
     * This is the CRC-32 of the text's UTF-8 bytes, the same bytes written as the entry content,
     * so it equals the CRC the zip format records for that entry's uncompressed data.
     */
    private static long crc(String texto) {
        CRC32 c = new CRC32();
        c.update(texto.getBytes(StandardCharsets.UTF_8));
        return c.getValue();
    }

    @Test
    public void guardaAssinaturaECrcsDoApk() throws Exception {
        byte[] certificado = {1, 2, 3, 4, 5};
        // This is Robolectric's own PackageInfo for this package, so the signing info set on it is
        // what the package manager returns for the app.
        PackageInfo pi = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        pi.signingInfo = new SigningInfo();
        shadowOf(pi.signingInfo).setSignatures(new Signature[]{new Signature(certificado)});

        // O motor de outra ABI vem antes: so vale o da pasta que abiDoJogo nomeia.
        String abi = System.getProperty("os.arch").contains("aarch64") ? "arm64-v8a" : "x86_64";
        final File apk = new File(app().getCacheDir(), "jogo.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            // The armeabi-v7a engine comes first and classes.dex sits between the two engines. The
            // expected proof holds only the dex CRC and the CRC of the entry under this ABI's
            // folder, so taking the first libaos_jogo.so found would not match.
            String[][] entradas = {{"lib/armeabi-v7a/libaos_jogo.so", "motor arm32"},
                    {"classes.dex", "dex do jogo"}, {"lib/" + abi + "/libaos_jogo.so", "motor desta abi"}};
            for (String[] e : entradas) {
                z.putNextEntry(new ZipEntry(e[0]));
                z.write(e[1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }

        // Only getPackageCodePath is overridden, pointing Integridade at the zip just written;
        // every other call reaches the real application context.
        Integridade.guardarProva(new ContextWrapper(app()) {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        });

        // The expected value is lowercase hex SHA-256 of the certificate bytes, then the dex CRC,
        // then this ABI's engine CRC, joined by '|'. The CRCs are longs, so concatenation prints
        // them in decimal.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificado));
        assertEquals(sha + "|" + crc("dex do jogo") + "|" + crc("motor desta abi"),
                prefs("Cocos2dxPrefsFile").getString("AosProvaApk", null));
    }

    @Test
    public void enviaNaAberturaEDeNovoNoLogin() throws Exception {
        // The report must list exactly this package in apps=, since the check below needs a
        // newline right after its name.
        PackageInfo trapaca = new PackageInfo();
        trapaca.packageName = "com.topjohnwu.magisk";
        shadowOf(app().getPackageManager()).installPackage(trapaca);
        SharedPreferences jogo = prefs("Cocos2dxPrefsFile");
        // commit writes synchronously, so the account and nick are stored before abrir runs.
        jogo.edit().putString("LastLoginAccount", "conta1").putString("LastPlayerName", "Heroi").commit();
        abrir();

        String r = receber("/integridade.vm\nquando=abertura\n", 20);
        assertNotNull(r);
        assertTrue(r.contains("\nconta=conta1\nnick=Heroi\n"));
        assertTrue(r.contains("\napk=1.0\n"));
        // Only each key's presence is checked, not its value. The field name is the assertion
        // message, so a failure names the missing field.
        for (String campo : new String[]{"crc_soma", "arquivos", "assinatura", "instalador", "root",
                "depurador", "emulador", "espaco_virtual", "injecao"}) {
            assertTrue(campo, r.contains("\n" + campo + "="));
        }
        assertTrue(r.contains("\napps=com.topjohnwu.magisk\n"));

        // A engine grava a conta do novo login: a coleta confere a cada 30 s.
        jogo.edit().putString("LastLoginAccount", "conta2").commit();
        // A 45 s wait leaves one full check period plus slack. receber discards any other report,
        // such as a repeated opening report, until one with quando=login arrives.
        String login = receber("/integridade.vm\nquando=login\n", 45);
        assertNotNull(login);
        assertTrue(login.contains("\nconta=conta2\n"));
    }
}

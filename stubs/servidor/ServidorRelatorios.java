// Stand-in do servidor de relatorios do jogo: recebe por HTTPS os POSTs de /queda.vm e
// /integridade.vm na porta do HOST_URL de src/main/assets/config.properties, imprime caminho e
// corpo de cada um, guarda-os numa fila (os testes leem dela) e responde 200.
package servidor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ServidorRelatorios {
    /** Cada relatorio recebido: caminho, quebra de linha, corpo. */
    public static final BlockingQueue<String> RECEBIDOS = new LinkedBlockingQueue<>();
    private static HttpsServer servidor;
    private static SSLContext tls;

    private ServidorRelatorios() { }

    public static synchronized void iniciar() throws Exception {
        if (servidor != null) return;
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
            config.load(in);
        }
        String host = config.getProperty("HOST_URL");
        int porta = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        servidor = HttpsServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (String caminho : new String[]{"/queda.vm", "/integridade.vm"}) {
            servidor.createContext(caminho, troca -> {
                String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("POST " + caminho + "\n" + corpo);
                RECEBIDOS.add(caminho + "\n" + corpo);
                troca.sendResponseHeaders(200, 2);
                try (OutputStream out = troca.getResponseBody()) {
                    out.write("ok".getBytes(StandardCharsets.UTF_8));
                }
            });
        }
        servidor.start();
    }

    /** Na primeira vez gera com o keytool um certificado proprio para localhost e faz esta JVM
     *  (o aparelho dos testes) confiar nele, como se a sua CA estivesse instalada no aparelho. */
    private static SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File loja = File.createTempFile("servidor", ".p12");
        loja.delete();
        loja.deleteOnExit();
        String senha = "servidor";
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "servidor", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", loja.getPath(), "-storepass", senha).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool falhou");
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(loja)) {
            chaves.load(in, senha.toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(chaves, senha.toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(chaves);
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
        return tls = contexto;
    }

    public static synchronized void parar() {
        if (servidor == null) return;
        servidor.stop(0);
        servidor = null;
    }
}

// Stand-in do servidor de relatorios do jogo: recebe os POSTs de /queda.vm e /integridade.vm na
// porta do HOST_URL de src/main/assets/config.properties, imprime caminho e corpo de cada um,
// guarda-os numa fila (os testes leem dela) e responde 200.
package servidor;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class ServidorRelatorios {
    /** Cada relatorio recebido: caminho, quebra de linha, corpo. */
    public static final BlockingQueue<String> RECEBIDOS = new LinkedBlockingQueue<>();
    private static HttpServer servidor;

    private ServidorRelatorios() { }

    public static synchronized void iniciar() throws Exception {
        if (servidor != null) return;
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
            config.load(in);
        }
        String host = config.getProperty("HOST_URL");
        int porta = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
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

    public static synchronized void parar() {
        if (servidor == null) return;
        servidor.stop(0);
        servidor = null;
    }
}

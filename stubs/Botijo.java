// Stand-in for the app's real backend "Botijo" (altamac.php), which can't be had here: logs the
// users given on the command line in and registers MACs, all in memory.
// Run: java stubs/Botijo.java PORT USUARIO:CLAVE [USUARIO:CLAVE...]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class Botijo {
    public static void main(String[] args) throws Exception {
        Set<String> users = new HashSet<>(Arrays.asList(args).subList(1, args.length));
        Set<String> webids = new HashSet<>(), macs = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/altamac.php", x -> {
            Map<String, String> f = new HashMap<>();
            String fields = x.getRequestURI().getRawQuery() + "&" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String kv : fields.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) f.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
            String status = "error", msg = "", result = "", mac = f.get("mac");
            if ("login".equals(f.get("fun"))) {
                if (users.contains(f.get("usuario") + ":" + f.get("clave"))) {
                    status = "ok";
                    result = UUID.randomUUID().toString();
                    webids.add(result);
                } else msg = "Usuario o clave incorrectos";
            } else if (!webids.contains(f.get("webid"))) msg = "webid no reconocida";
            else if (!macs.add(mac)) msg = "MAC " + mac + " ya dada de alta";
            else {
                status = "ok";
                msg = "MAC " + mac + " dada de alta";
            }
            byte[] out = ("{\"status\":" + json(status) + ",\"msg\":" + json(msg) + ",\"result\":" + json(result) + "}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

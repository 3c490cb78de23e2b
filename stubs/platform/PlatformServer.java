// Stand-in for the app-management platform, the file host and the upload receiver (none can be had
// here): one small HTTP server on 127.0.0.1 (JDK HttpServer) for tests and the example host.
// - POST /AppManagerPlat/appMgrInterface/appUpdateVersion.action: 3DES body {"appID": ...}, answers
//   3DES {"successFlag","systemVersion","appUrl"} from its own list of apps (addApp), or successFlag false.
// - GET /files/<name>: a file the run put there (putFile), with Content-Disposition; 404 otherwise.
// - POST /upload: multipart/form-data, stores the "file" part under its filename (uploaded); any
//   other POST answers 403, so a refused upload can be shown.
package platform;

import com.ralreno.appdev.threedes.ThreeDesSecretLib;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformServer {
    private static final String CHECK_PATH = "/AppManagerPlat/appMgrInterface/appUpdateVersion.action";

    private final int requestedPort;
    private HttpServer server;
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    /** port 0: any free port */
    public PlatformServer(int port) {
        this.requestedPort = port;
    }

    public void addApp(String appID, String version, String appUrl) {
        apps.put(appID, new String[]{version, appUrl});
    }

    public void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    public byte[] uploaded(String name) {
        return uploads.get(name);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if ("POST".equals(exchange.getRequestMethod())) {
            if (CHECK_PATH.equals(path)) {
                JSONObject request = new JSONObject(ThreeDesSecretLib.decypt(new String(body, StandardCharsets.UTF_8)));
                String[] app = apps.get(request.optString("appID"));
                JSONObject answer = new JSONObject();
                answer.put("successFlag", app != null ? "true" : "false");
                if (app != null) {
                    answer.put("systemVersion", app[0]);
                    answer.put("appUrl", app[1]);
                }
                reply(exchange, 200, ThreeDesSecretLib.encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8));
            } else if ("/upload".equals(path)) {
                storeUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 403, "refused".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        byte[] file = path.startsWith("/files/") ? files.get(path.substring("/files/".length())) : null;
        if (file == null) {
            reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = URLEncoder.encode(path.substring("/files/".length()), "UTF-8");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        reply(exchange, 200, file);
    }

    /** multipart/form-data: the part named "file", its bytes between the blank line and the next boundary */
    private void storeUpload(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int header = text.indexOf("name=\"file\"");
        int nameStart = text.indexOf("filename=\"", header) + "filename=\"".length();
        String name = text.substring(nameStart, text.indexOf('"', nameStart));
        int start = text.indexOf("\r\n\r\n", header) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        uploads.put(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] content) throws IOException {
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }
}

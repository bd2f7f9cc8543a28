// Stand-in for the map tile servers of R.array.WorldMapSources: an in-process HTTP server on
// 127.0.0.1 that draws a 256x256 PNG for each z/x/y asked for, in a colour of its own (color),
// and answers 404 outside the zoom's range (0 to maxZoom, x and y below 2^z); cut breaks one
// answer off. start() points the JVM's http proxy at it, so the app's own http tile URLs reach it;
// close() restores the settings.
package stubs.tiles;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.ProxiedServer;

public final class TileServer extends ProxiedServer {

    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png$");

    /** Every request, as "host/z/x/y.png". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** A tile path, such as "/1/0/0.png", whose next answer breaks off after half its bytes. */
    public volatile String cut;

    private final int maxZoom;

    private TileServer(int maxZoom) throws Exception {
        System.setProperty("java.awt.headless", "true");
        this.maxZoom = maxZoom;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        String path = exchange.getRequestURI().getPath();
        requests.add(host + path);
        Matcher m = TILE.matcher(path);
        byte[] body = null;
        if (m.find()) {
            int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
            if (z <= maxZoom && x < (1L << z) && y < (1L << z))
                body = png(color(z, x, y));
        }
        int code = body != null ? 200 : 404;
        if (body == null)
            body = "no such tile".getBytes();
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "image/png" : "text/plain");
        if (code == 200 && path.equals(cut)) {
            cut = null;
            exchange.sendResponseHeaders(code, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves zooms 0 to maxZoom. */
    public static TileServer start(int maxZoom) throws Exception {
        return new TileServer(maxZoom);
    }

    /** The colour (RGB) of tile z/x/y: red from the zoom, green from x, blue from y. */
    public static int color(int z, int x, int y) {
        return ((40 + z * 10) & 0xff) << 16 | (x * 29 & 0xff) << 8 | (y * 53 & 0xff);
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

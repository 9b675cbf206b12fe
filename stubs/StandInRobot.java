/*
 * Stand-in for the robot: a Raspberry Pi whose WebIOPi server runs the drive macros and whose
 * camera streams MJPEG. Start it with: java stubs/StandInRobot.java PORT
 * POST /macros/NAME/ answers 200 and prints "METHOD PATH USER" (USER is "-" without Basic
 * authorization); GET /stream serves JPEG frames it draws itself, a new colour each, until the
 * client closes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInRobot {

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/macros/", exchange -> {
            log(exchange);
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/stream", exchange -> {
            log(exchange);
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int n = 0; ; n++) {
                    byte[] jpeg = frame(n);
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(jpeg);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // The client closed the stream.
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("robot listening on port " + args[0]);
    }

    private static void log(HttpExchange exchange) {
        String user = "-";
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            user = credentials.split(":", 2)[0];
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + user);
    }

    /** A 160x120 frame in one colour, which changes with the frame number. */
    private static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor((n % 12) / 12f, 1f, 1f));
        graphics.fillRect(0, 0, 160, 120);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}

/*
 * Stand-in for the KingDesk relay and the Windows PCs behind it, which can't be reached here. It
 * is not the real relay: one account, two PCs and a drawn test screen, served on localhost over
 * TLS by okhttp's MockWebServer, for the tests and the README's start command.
 */
package com.alvara.kingdesk.relay;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONObject;

/**
 * One relay runs per JVM. start() points the app at it through the kingdesk.server setting and
 * makes the JVM trust its certificate through javax.net.ssl.trustStore.
 */
public final class Relay extends Dispatcher {
    public static final String USER = "demo";
    public static final String PASSWORD = "kingdesk-demo";
    public static final String DISPLAY_NAME = "Demo Kullanıcı";
    /** The PC that accepts every viewer, and the one that refuses. */
    public static final String ACCEPTING_ID = "123456789";
    public static final String ACCEPTING_NAME = "OFIS-PC";
    public static final String REFUSING_ID = "987654321";
    public static final String REFUSING_NAME = "EV-PC";
    public static final int WIDTH = 320, HEIGHT = 200, TILE = 64, TASKBAR = 40;

    private static Relay running;

    /** Every text command the PCs received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Answers that tests queue; each one is served before the relay's own. */
    public final Queue<MockResponse> answers = new ConcurrentLinkedQueue<>();
    /** The tokens that are signed in. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "relay-frames");
        t.setDaemon(true);
        return t;
    });

    public static synchronized Relay start() throws Exception {
        if (running != null) return running;
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("relay", certificate.certificate());
        File store = File.createTempFile("relay-trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) { trust.store(out, "kingdesk".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "kingdesk");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        Relay relay = new Relay();
        server.setDispatcher(relay);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { server.shutdown(); } catch (Exception ignored) {}
        }));
        System.setProperty("kingdesk.server", "localhost:" + server.getPort());
        return running = relay;
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        MockResponse queued = answers.poll();
        if (queued != null) return queued;
        HttpUrl url = request.getRequestUrl();
        String auth = request.getHeader("Authorization");
        boolean known = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        try {
            switch (url.encodedPath()) {
                case "/api/account/native-login": {
                    JSONObject in = new JSONObject(request.getBody().readUtf8());
                    if (!USER.equals(in.optString("username")) || !PASSWORD.equals(in.optString("password"))) {
                        return json(401, new JSONObject().put("message", "Hatalı giriş"));
                    }
                    String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID();
                    tokens.add(token);
                    return json(200, new JSONObject().put("token", token).put("username", USER)
                            .put("displayName", DISPLAY_NAME).put("plan", "free"));
                }
                case "/api/account/me":
                    return known ? json(200, new JSONObject().put("username", USER).put("displayName", DISPLAY_NAME))
                            : new MockResponse().setResponseCode(401);
                case "/api/account/logout":
                    if (known) tokens.remove(auth.substring(7));
                    return json(200, new JSONObject());
                case "/api/elvan-native/viewer": {
                    if (!known) return new MockResponse().setResponseCode(401);
                    String id = String.valueOf(url.queryParameter("remoteId")).replaceAll("\\D", "");
                    if (id.equals(ACCEPTING_ID)) return new MockResponse().withWebSocketUpgrade(new Pc(ACCEPTING_NAME, true));
                    if (id.equals(REFUSING_ID)) return new MockResponse().withWebSocketUpgrade(new Pc(REFUSING_NAME, false));
                    return new MockResponse().setResponseCode(404);
                }
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** One PC's side of a session: it draws its screen and sends a frame for each "F". */
    private final class Pc extends WebSocketListener {
        private final String name;
        private final boolean accepts;
        private int monitor;
        private float pointerX = .5f, pointerY = .5f;
        private short[] sent;
        private long lastSent;

        Pc(String name, boolean accepts) {
            this.name = name;
            this.accepts = accepts;
        }

        @Override public void onOpen(WebSocket ws, Response response) {
            ws.send("{\"type\":\"ready\",\"deviceName\":\"" + name + "\"}");
            ws.send(ByteString.encodeUtf8("ELVAN:MONITORS:2"));
            ws.send(ByteString.encodeUtf8(accepts ? "ELVAN:ACCEPT" : "ELVAN:DENY"));
        }

        @Override public void onMessage(WebSocket ws, String text) {
            commands.add(text);
            System.out.println("relay: " + name + " < " + text);
            String[] f = text.split(",");
            synchronized (this) {
                if (f[0].equals("S")) monitor = Integer.parseInt(f[1]);
                else if (f[0].equals("M")) pointAt(f[1], f[2]);
                else if (f[0].equals("D") || f[0].equals("U")) pointAt(f[2], f[3]);
            }
            if (f[0].equals("F") && accepts) {
                long wait;
                synchronized (this) {
                    // At most about ten frames a second.
                    wait = Math.max(0, lastSent + 100 - System.currentTimeMillis());
                    lastSent = System.currentTimeMillis() + wait;
                }
                timer.schedule(() -> ws.send(ByteString.of(frame())), wait, TimeUnit.MILLISECONDS);
            }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        private void pointAt(String x, String y) {
            pointerX = Float.parseFloat(x);
            pointerY = Float.parseFloat(y);
        }

        /** The monitor's own background with a diagonal pattern, a taskbar and the pointer mark. */
        private short[] screen() {
            short[] px = new short[WIDTH * HEIGHT];
            int base = monitor == 0 ? (4 << 11) | 12 : (22 << 11) | 3;
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    px[y * WIDTH + x] = (short) (y >= HEIGHT - TASKBAR ? 0x2104 : base | (((x + y) & 63) << 5));
                }
            }
            int cx = Math.round(pointerX * (WIDTH - 1)), cy = Math.round(pointerY * (HEIGHT - 1));
            for (int y = Math.max(0, cy - 2); y <= Math.min(HEIGHT - 1, cy + 2); y++) {
                for (int x = Math.max(0, cx - 2); x <= Math.min(WIDTH - 1, cx + 2); x++) px[y * WIDTH + x] = (short) 0xffff;
            }
            return px;
        }

        /**
         * The first frame is the whole screen as a PNG. Later frames are KTF1 version 2 and carry
         * only the tiles that changed, each raw or run-length, whichever is smaller.
         */
        private synchronized byte[] frame() {
            short[] now = screen();
            try {
                if (sent == null) {
                    sent = now;
                    BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
                    for (int i = 0; i < now.length; i++) image.setRGB(i % WIDTH, i / WIDTH, rgb(now[i]));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    return png.toByteArray();
                }
                ByteArrayOutputStream tiles = new ByteArrayOutputStream();
                int count = 0, total = 0;
                for (int ty = 0; ty < HEIGHT; ty += TILE) {
                    for (int tx = 0; tx < WIDTH; tx += TILE) {
                        total++;
                        int w = Math.min(TILE, WIDTH - tx), h = Math.min(TILE, HEIGHT - ty);
                        short[] tile = new short[w * h];
                        boolean changed = false;
                        for (int i = 0; i < tile.length; i++) {
                            int p = (ty + i / w) * WIDTH + tx + i % w;
                            tile[i] = now[p];
                            changed |= now[p] != sent[p];
                        }
                        if (!changed) continue;
                        count++;
                        tiles.write(encodeTile(tx, ty, w, h, tile));
                    }
                }
                sent = now;
                ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
                header.put(new byte[]{'K', 'T', 'F', '1'}).putShort((short) 2).putShort((short) (count == total ? 1 : 0))
                        .putInt(WIDTH).putInt(HEIGHT).putShort((short) TILE).putShort((short) TILE).putInt(count);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(header.array());
                tiles.writeTo(out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] encodeTile(int x, int y, int w, int h, short[] tile) {
        ByteBuffer runs = ByteBuffer.allocate(tile.length * 3).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < tile.length; ) {
            int run = 1;
            while (i + run < tile.length && run < 255 && tile[i + run] == tile[i]) run++;
            runs.put((byte) run).putShort(tile[i]);
            i += run;
        }
        boolean rle = runs.position() < tile.length * 2;
        int length = rle ? runs.position() : tile.length * 2;
        ByteBuffer out = ByteBuffer.allocate(16 + length).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h)
                .put((byte) (rle ? 1 : 0)).put(new byte[3]).putInt(length);
        if (rle) out.put(runs.array(), 0, length);
        else for (short p : tile) out.putShort(p);
        return out.array();
    }

    /** RGB565 to 24-bit RGB, with the low bits filled so that full intensity is 255. */
    private static int rgb(short c) {
        int r = (c >> 11) & 0x1f, g = (c >> 5) & 0x3f, b = c & 0x1f;
        return ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
    }
}

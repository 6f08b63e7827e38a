/*
 * Exercises KingDeskClient on its own, with a listener that only records status messages and
 * decoded frames. Answers queued on relay.answers go to the client's next requests, so a test can
 * force an HTTP error code or, through connectScripted, hand the session socket to a scripted PC
 * that sends chosen messages and logs the text commands it gets back. The frame and tile helpers
 * build binary screen frames byte by byte, which lets the tests check decoded pixels, which frames
 * are dropped and the order of acknowledgements.
 */
package com.alvara.kingdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import com.alvara.kingdesk.relay.Relay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client's error branches and frame decoding, with answers that the relay stand-in never gives. */
@RunWith(RobolectricTestRunner.class)
public class KingDeskClientTest {
    /**
     * Filled on OkHttp threads and read by the test thread, hence copy-on-write lists.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<Bitmap> frames = new CopyOnWriteArrayList<>();
    /** What the scripted PC socket received from the client. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private Relay relay;
    private KingDeskClient client;

    @Before public void setUp() throws Exception {
        relay = Relay.start();
        client = new KingDeskClient(RuntimeEnvironment.getApplication(), new KingDeskClient.Listener() {
            @Override public void onAuthChanged(boolean loggedIn, String displayName) {}
            @Override public void onStatus(String message) { statuses.add(message); }
            @Override public void onSessionAccepted(String remoteId, String peerName) {}
            @Override public void onConnected(boolean connected) {}
            @Override public void onFrame(Bitmap bitmap) { frames.add(bitmap); }
            @Override public void onMonitorCount(int count) {}
        });
    }

    /**
     * Disconnects first so the socket closes, then drops answers no request took.
     */
    @After public void tearDown() {
        client.disconnect();
        relay.answers.clear();
    }

    private String login(String user, String password) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Blocks for the callback's message, or fails with a timeout after ten seconds.
        client.login(user, password, (ok, message) -> result.complete(message));
        return result.get(10, TimeUnit.SECONDS);
    }

    private static MockResponse answer(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /** A PC socket that sends the given messages in order: Strings as text, byte arrays as binary. */
    private void connectScripted(Object... messages) throws Exception {
        // Signs in and asserts it, so a failed login shows here and not later as a missing status.
        assertEquals("Giriş başarılı.", login(Relay.USER, Relay.PASSWORD));
        // Queued before connect, so the client's socket request takes this upgrade and talks to
        // the scripted PC.
        relay.answers.add(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                // All messages go out at once on open; the tests rely on the client handling them
                // in arrival order.
                for (Object m : messages) {
                    if (m instanceof String) ws.send((String) m);
                    else ws.send(ByteString.of((byte[]) m));
                }
            }
            @Override public void onMessage(WebSocket ws, String text) { received.add(text); }
        }));
        client.connect(Relay.ACCEPTING_ID);
    }

    private static byte[] ascii(String s) { return s.getBytes(); }

    private static byte[] frame(int version, int flags, int width, int height, byte[]... tiles) {
        // A 32-byte little-endian header: the ASCII "KTF1", version and flags as shorts, width,
        // height, a zero int, the tile count and a zero long (4+2+2+4+4+4+4+8).
        ByteBuffer b = ByteBuffer.allocate(32 + Arrays.stream(tiles).mapToInt(t -> t.length).sum()).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("KTF1")).putShort((short) version).putShort((short) flags).putInt(width).putInt(height)
                .putInt(0).putInt(tiles.length).putLong(0);
        for (byte[] t : tiles) b.put(t);
        return b.array();
    }

    /** Raw tiles take one RGB565 value a pixel; run-length tiles take count, colour pairs. */
    private static byte[] tile(int x, int y, int w, int h, int encoding, int... values) {
        // Payload length: a raw tile with four values takes 8 bytes; a run-length tile with values
        // (3, c, 1, c) is two pairs of 3 bytes, so 6.
        int length = encoding == 0 ? values.length * 2 : values.length / 2 * 3;
        ByteBuffer b = ByteBuffer.allocate(16 + length).order(ByteOrder.LITTLE_ENDIAN);
        // A 16-byte tile header: x, y, width and height as shorts, the encoding byte, three zero
        // bytes and the payload length.
        b.putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h).put((byte) encoding)
                .put(new byte[3]).putInt(length);
        for (int i = 0; i < values.length; i++) {
            // In run-length data even positions are one-byte counts and odd ones two-byte colours;
            // raw data is all two-byte colours.
            if (encoding == 1 && i % 2 == 0) b.put((byte) values[i]);
            else b.putShort((short) values[i]);
        }
        return b.array();
    }

    @Test public void signInErrorsEndInTheirMessages() throws Exception {
        // An error status with a JSON message shows that message.
        relay.answers.add(answer(503, "{\"message\":\"Sunucu bakımda.\"}"));
        assertEquals("Sunucu bakımda.", login(Relay.USER, Relay.PASSWORD));
        // A 200 whose token the client refuses gives the invalid-session message and leaves the
        // client signed out.
        relay.answers.add(answer(200, "{\"token\":\"kisa\"}"));
        assertEquals("Sunucu geçersiz oturum bilgisi döndürdü.", login(Relay.USER, Relay.PASSWORD));
        assertFalse(client.isLoggedIn());
    }

    @Test public void connectFailuresEndInTheirMessages() throws Exception {
        assertEquals("Giriş başarılı.", login(Relay.USER, Relay.PASSWORD));
        // Each connect takes one queued code: 409 maps to the incompatible-version message, 426 to
        // the update-needed one.
        relay.answers.add(answer(409, ""));
        client.connect(Relay.ACCEPTING_ID);
        AppTest.until(() -> statuses.contains("PC sürümü Android istemciyle uyumlu değil."));
        relay.answers.add(answer(426, ""));
        client.connect(Relay.ACCEPTING_ID);
        AppTest.until(() -> statuses.contains("KingDesk güncellemesi gerekiyor."));
    }

    @Test public void usageLimitAndHostDisconnectEndTheSession() throws Exception {
        // The usage-limit notice comes as JSON text and the accept and disconnect as binary ASCII;
        // both notices must reach the status list, and the session must end up not accepted.
        connectScripted(ascii("ELVAN:ACCEPT"), "{\"type\":\"usage-limit\"}", ascii("ELVAN:HOST_DISCONNECT"));
        AppTest.until(() -> statuses.contains("Oturum kullanım sınırına ulaştı."));
        AppTest.until(() -> statuses.contains("Karşı taraf bağlantıyı sonlandırdı."));
        assertFalse(client.isAccepted());
    }

    @Test public void tileFramesDecodeAndPatchThePreviousPicture() throws Exception {
        // First frame, 4x2 with flags 1: a raw 2x2 tile at (0,0) gives red, green, blue, white in
        // row order, and a run-length tile at (2,0) gives three green pixels and then one blue,
        // filling (2,0), (3,0), (2,1) and (3,1). The second frame, flags 0, carries one red pixel
        // at (3,1).
        connectScripted(ascii("ELVAN:ACCEPT"),
                frame(2, 1, 4, 2, tile(0, 0, 2, 2, 0, 0xf800, 0x07e0, 0x001f, 0xffff), tile(2, 0, 2, 2, 1, 3, 0x07e0, 1, 0x001f)),
                frame(2, 0, 4, 2, tile(3, 1, 1, 1, 0, 0xf800)));
        AppTest.until(() -> frames.size() >= 2);
        Bitmap first = frames.get(0), second = frames.get(1);
        // RGB565 0xf800 is full red, read back as opaque ARGB 0xffff0000.
        assertEquals(0xffff0000, first.getPixel(0, 0));
        assertEquals(0xffffffff, first.getPixel(1, 1));
        assertEquals(0xff00ff00, first.getPixel(2, 1));
        assertEquals(0xff0000ff, first.getPixel(3, 1));
        // (2,1) keeps the first frame's green, so the second frame patched only its tile into the
        // earlier picture.
        assertEquals(0xff00ff00, second.getPixel(2, 1));
        assertEquals(0xffff0000, second.getPixel(3, 1));
        AppTest.until(() -> received.contains("Q,N"));
        // The accept brings Q,D and an F, each frame one more F, and Q,N comes once, after the
        // first decoded frame.
        assertEquals(Arrays.asList("Q,D", "F", "F", "Q,N", "F"), received);
    }

    @Test public void framesBeforeAcceptAreDroppedAndMalformedOnesStillAcknowledged() throws Exception {
        // A valid 1x1 white frame, sent once before the accept, where it must be dropped, and
        // again at the end.
        byte[] good = frame(2, 1, 1, 1, tile(0, 0, 1, 1, 0, 0xffff));
        // After the accept come, in order: an unknown version 3, a tile at x=1 outside a
        // 1-pixel-wide frame, a 2x1 raw tile with one value, a 2x1 run-length tile whose run
        // covers one pixel, and the good frame with one trailing extra byte.
        connectScripted(good, ascii("ELVAN:ACCEPT"),
                frame(3, 1, 1, 1, tile(0, 0, 1, 1, 0, 0xffff)),
                frame(2, 1, 1, 1, tile(1, 0, 1, 1, 0, 0xffff)),
                frame(2, 1, 2, 1, tile(0, 0, 2, 1, 0, 0xffff)),
                frame(2, 1, 2, 1, tile(0, 0, 2, 1, 1, 1, 0xffff)),
                Arrays.copyOf(good, good.length + 1),
                good);
        // Nine commands: Q,D and F for the accept, one F for each of the six frames after it, and
        // Q,N.
        AppTest.until(() -> received.size() >= 9);
        assertEquals(Arrays.asList("Q,D", "F", "F", "F", "F", "F", "F", "F", "Q,N"), received);
        // Only the final well-formed frame reaches the listener; the one before the accept and the
        // five bad ones do not.
        assertEquals(1, frames.size());
    }

    @Test public void aReplacedSessionsLateFrameAndCloseLeaveTheNewSessionAlone() throws Exception {
        // Two PC sockets in turn: the first accepts and is later replaced, the second logs what
        // the client sends.
        CompletableFuture<WebSocket> first = new CompletableFuture<>(), second = new CompletableFuture<>();
        assertEquals("Giriş başarılı.", login(Relay.USER, Relay.PASSWORD));
        relay.answers.add(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) { first.complete(ws); ws.send(ByteString.of(ascii("ELVAN:ACCEPT"))); }
        }));
        client.connect(Relay.ACCEPTING_ID);
        // The first session must be accepted before the second connect replaces it.
        AppTest.until(client::isAccepted);
        relay.answers.add(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            // Only this socket logs commands, so received holds the second session's traffic
            // alone.
            @Override public void onOpen(WebSocket ws, Response response) { ws.send(ByteString.of(ascii("ELVAN:ACCEPT"))); second.complete(ws); }
            @Override public void onMessage(WebSocket ws, String text) { received.add(text); }
        }));
        client.connect(Relay.ACCEPTING_ID);
        // An F means the second session has been accepted.
        AppTest.until(() -> received.contains("F"));
        // The first PC answers the close only now, after a frame of its own, and the client gets
        // time to read both before the second PC's frame.
        WebSocket old = first.get(10, TimeUnit.SECONDS);
        old.send(ByteString.of(frame(2, 1, 1, 1, tile(0, 0, 1, 1, 0, 0xf800))));
        old.close(1000, null);
        // Gives the client time to read the old socket's late frame and close before the new frame
        // arrives.
        Thread.sleep(300);
        second.get(10, TimeUnit.SECONDS).send(ByteString.of(frame(2, 1, 1, 1, tile(0, 0, 1, 1, 0, 0xffff))));
        AppTest.until(() -> received.contains("Q,N"));
        assertEquals(Arrays.asList("Q,D", "F", "F", "Q,N"), received);
        // The only frame delivered is the second PC's white one, and its session still got Q,N, so
        // the old socket's red frame and close were ignored.
        assertEquals(0xffffffff, frames.get(0).getPixel(0, 0));
    }
}

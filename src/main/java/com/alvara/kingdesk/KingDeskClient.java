/*
 * Signs a user in over HTTPS, keeps the token and profile in SharedPreferences, and drives one
 * remote-desktop viewer session over a WebSocket to a relay. The flow is login (or a saved token),
 * then connect. The socket stays idle until the host sends the binary ELVAN:ACCEPT control. After
 * that, each binary frame is acknowledged with "F" and decoded, either as an image BitmapFactory
 * reads or as a KTF1 tile frame painted onto the shared tileBitmap canvas. Input and quality
 * commands go out as short comma-separated text messages. The fields ws, accepted and tileBitmap
 * form the shared session state: connect and disconnect replace it under the object lock, and
 * isCurrent makes callbacks from a replaced socket do nothing.
 */
package com.alvara.kingdesk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Listener methods fire on OkHttp background threads, except those that connect, disconnect and
 * logout call directly on the caller's thread.
 */
public final class KingDeskClient {
    public interface Listener {
        void onAuthChanged(boolean loggedIn, String displayName);
        void onStatus(String message);
        void onSessionAccepted(String remoteId, String peerName);
        void onConnected(boolean connected);
        void onFrame(Bitmap bitmap);
        void onMonitorCount(int count);
    }

    /**
     * Receives the login outcome as a success flag and a user-facing message.
     */
    public interface LoginCallback {
        void onResult(boolean ok, String message);
    }

    /**
     * Login, session check, logout and the viewer socket all derive their URLs from this host, so
     * the system property redirects all four.
     */
    private static final String SERVER = System.getProperty("kingdesk.server", "relay.example");
    private static final String HTTPS_BASE = "https://" + SERVER;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient http;
    private final SharedPreferences prefs;
    private final Listener listener;
    /**
     * Random UUID made on first construction and kept under install_id, so it stays the same
     * across instances and restarts; it is sent as viewerInstallId.
     */
    private final String installId;
    /**
     * The socket of the current session, or null; callbacks compare their own socket against it.
     */
    private WebSocket ws;
    /**
     * Mutable canvas that tile frames paint into; a full image decode replaces it with a mutable
     * copy, so later tile frames of the same size patch that image.
     */
    private Bitmap tileBitmap;
    /**
     * Becomes true only on ELVAN:ACCEPT; until then binary frames are dropped without
     * acknowledgement.
     */
    private volatile boolean accepted;
    private volatile String currentRemoteId = "";
    private volatile String currentPeerName = "Windows-PC";
    /**
     * Counts frames decoded in the current session; the first one triggers the switch to sharp
     * quality.
     */
    private long frameCount;

    public KingDeskClient(Context context, Listener listener) {
        this.listener = listener;
        this.prefs = context.getSharedPreferences("kingdesk", Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", "");
        // An empty value means no id has been stored yet.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        this.installId = id;
        // A read timeout of 0 disables it, so a viewer socket that is quiet between frames is not
        // cut off; the 20-second ping instead lets OkHttp detect a dead connection.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Checks only the stored token's length, with the same 32-character minimum login applies;
     * validateSavedSession is what asks the server.
     */
    public boolean isLoggedIn() {
        String token = prefs.getString("auth_token", "");
        return token != null && token.length() >= 32;
    }

    public String getDisplayName() {
        String name = prefs.getString("display_name", "");
        // Falls back from display name to username, then to the empty string.
        if (name == null || name.isEmpty()) name = prefs.getString("username", "");
        return name != null ? name : "";
    }

    /**
     * The username is trimmed, the password is sent as typed; the result arrives on an OkHttp
     * thread, and on success listener.onAuthChanged runs before cb.
     */
    public void login(String username, String password, LoginCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("username", username.trim());
            body.put("password", password);
            Request req = new Request.Builder()
                    .url(HTTPS_BASE + "/api/account/native-login")
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();
            http.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    cb.onResult(false, "Sunucuya ulaşılamadı: " + e.getMessage());
                }
                @Override public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response on every return path.
                    try (Response r = response) {
                        // The body is read before the status checks so an error reply can supply
                        // its message.
                        String text = r.body() != null ? r.body().string() : "";
                        if (r.code() == 401) {
                            cb.onResult(false, "Kullanıcı adı veya şifre hatalı.");
                            return;
                        }
                        // Any non-2xx other than 401 prefers the server's non-empty message field;
                        // e.g. a 500 with a non-JSON body yields "Giriş başarısız. HTTP 500".
                        if (!r.isSuccessful()) {
                            String msg = "Giriş başarısız. HTTP " + r.code();
                            try {
                                String m = new JSONObject(text).optString("message", "");
                                if (!m.isEmpty()) msg = m;
                            } catch (Exception ignored) {}
                            cb.onResult(false, msg);
                            return;
                        }
                        JSONObject j = new JSONObject(text);
                        String token = j.optString("token", "");
                        // A token shorter than 32 characters is refused, because isLoggedIn would
                        // not count it.
                        if (token.length() < 32) {
                            cb.onResult(false, "Sunucu geçersiz oturum bilgisi döndürdü.");
                            return;
                        }
                        // Missing fields fall back: username to the trimmed typed name,
                        // displayName to that username.
                        String user = j.optString("username", username.trim());
                        String display = j.optString("displayName", user);
                        // apply updates the in-memory preferences at once, so isLoggedIn sees the
                        // new token immediately even though the disk write is asynchronous.
                        prefs.edit()
                                .putString("auth_token", token)
                                .putString("username", user)
                                .putString("display_name", display)
                                .putString("plan", j.optString("plan", ""))
                                .apply();
                        listener.onAuthChanged(true, display);
                        cb.onResult(true, "Giriş başarılı.");
                    } catch (Exception e) {
                        cb.onResult(false, "Giriş cevabı okunamadı: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Only errors while building the request land here, and cb is then called on the
            // caller's thread.
            cb.onResult(false, "Giriş isteği hazırlanamadı: " + e.getMessage());
        }
    }

    /**
     * Local credentials are cleared and the session closed before any network call, so the app is
     * signed out even if the server request fails; the server logout is fire-and-forget.
     */
    public void logout() {
        // Read before removal so the token can still authorise the server logout.
        String token = prefs.getString("auth_token", "");
        prefs.edit().remove("auth_token").remove("username").remove("display_name").remove("plan").apply();
        listener.onAuthChanged(false, "");
        disconnect();
        if (token == null || token.isEmpty()) return;
        Request req = new Request.Builder()
                .url(HTTPS_BASE + "/api/account/logout")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create("{}", JSON))
                .build();
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }

    /**
     * Only a 401 clears the stored session; network failures, other HTTP errors and unreadable
     * replies keep the user signed in with the cached name.
     */
    public void validateSavedSession() {
        String token = prefs.getString("auth_token", "");
        if (token == null || token.isEmpty()) {
            listener.onAuthChanged(false, "");
            return;
        }
        Request req = new Request.Builder()
                .url(HTTPS_BASE + "/api/account/me")
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                listener.onAuthChanged(true, getDisplayName());
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (r.code() == 401) {
                        prefs.edit().remove("auth_token").remove("username").remove("display_name").remove("plan").apply();
                        listener.onAuthChanged(false, "");
                        return;
                    }
                    String text = r.body() != null ? r.body().string() : "";
                    if (r.isSuccessful()) {
                        try {
                            JSONObject j = new JSONObject(text);
                            // Fields missing from the reply keep the stored username and default
                            // the display name to it.
                            String user = j.optString("username", prefs.getString("username", ""));
                            String display = j.optString("displayName", user);
                            prefs.edit().putString("username", user).putString("display_name", display).apply();
                            listener.onAuthChanged(true, display);
                        } catch (Exception ignored) {
                            listener.onAuthChanged(true, getDisplayName());
                        }
                    } else {
                        listener.onAuthChanged(true, getDisplayName());
                    }
                }
            }
        });
    }

    /**
     * Calls disconnect first, so at most one socket is current; the method is synchronized, like
     * disconnect and isCurrent, so the ws swap is seen whole by callbacks.
     */
    public synchronized void connect(String rawId) {
        disconnect();
        if (!isLoggedIn()) {
            listener.onStatus("Önce hesabınıza giriş yapın.");
            listener.onAuthChanged(false, "");
            return;
        }
        // Keeps only letters, digits, '-' and '_'; e.g. "123 456-78" becomes "123456-78".
        String id = normalizeId(rawId);
        if (id.isEmpty()) {
            listener.onStatus("Geçerli bir KingDesk ID girin.");
            return;
        }
        // Per-session state is reset before the new socket exists, so frames of the new session
        // start from zero.
        accepted = false;
        frameCount = 0;
        currentRemoteId = id;
        currentPeerName = "Windows-PC";
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        // Each query value goes through enc, so spaces or symbols in the device name cannot break
        // the URL.
        String url = "wss://" + SERVER + "/api/elvan-native/viewer?remoteId=" + enc(id)
                + "&viewerDeviceName=" + enc(device)
                + "&viewerInstallId=" + enc(installId)
                + "&clientVersion=0.15.36";
        // The bearer token goes on the upgrade request; a rejected token comes back as HTTP 401 in
        // onFailure.
        String token = prefs.getString("auth_token", "");
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .build();
        listener.onStatus("Bağlanıyor: " + id + " …");
        // ws is stored while the lock is still held.
        ws = http.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                if (!isCurrent(webSocket)) return;
                listener.onConnected(true);
                listener.onStatus("Bağlandı - karşı tarafta onay bekleniyor…");
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                if (!isCurrent(webSocket)) return;
                // Matched by substring, so the reply must contain "type":"ready" with no spaces;
                // only then is the JSON parsed for deviceName.
                if (text.contains("\"type\":\"ready\"")) {
                    try {
                        String name = new JSONObject(text).optString("deviceName", "").trim();
                        if (!name.isEmpty()) currentPeerName = name;
                    } catch (Exception ignored) {}
                    listener.onStatus("Bağlandı: " + currentPeerName + " - onay bekleniyor…");
                } else if (text.contains("\"type\":\"usage-limit\"")) {
                    listener.onStatus("Oturum kullanım sınırına ulaştı.");
                }
            }
            // Checks run in a fixed order: exact control strings, then the monitor count, then
            // frame data, which needs an accepted session.
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (!isCurrent(webSocket)) return;
                byte[] data = bytes.toByteArray();
                // isAsciiControl needs an exact length match, so a message with trailing bytes is
                // not taken as ACCEPT.
                if (isAsciiControl(data, "ELVAN:ACCEPT")) {
                    accepted = true;
                    listener.onSessionAccepted(currentRemoteId, currentPeerName);
                    listener.onStatus("Bağlantı onaylandı: " + currentPeerName + " - görüntü alınıyor…");
                    // Requests balanced quality, then the first frame; each later frame is
                    // requested by the acknowledgement below.
                    send("Q,D");
                    send("F");
                    return;
                }
                if (isAsciiControl(data, "ELVAN:DENY")) {
                    listener.onStatus("Karşı taraf bağlantıyı reddetti.");
                    disconnect();
                    return;
                }
                if (isAsciiControl(data, "ELVAN:HOST_DISCONNECT")) {
                    listener.onStatus("Karşı taraf bağlantıyı sonlandırdı.");
                    disconnect();
                    return;
                }
                String ascii = asciiIfControl(data);
                if (ascii != null && ascii.startsWith("ELVAN:MONITORS:")) {
                    // The prefix is 15 characters; "ELVAN:MONITORS:3" gives 3, "ELVAN:MONITORS:0"
                    // is raised to 1, and a non-number is ignored.
                    try { listener.onMonitorCount(Math.max(1, Integer.parseInt(ascii.substring(15)))); } catch (Exception ignored) {}
                    return;
                }
                if (!accepted) return;
                // Acknowledge the frame before decoding it.
                send("F");
                // As "F" has already gone out, a frame that fails to decode does not stall the
                // stream; it is neither shown nor counted.
                Bitmap bitmap = decodeFrame(data);
                if (bitmap != null) {
                    frameCount++;
                    listener.onFrame(bitmap);
                    // Switch to sharp quality after the first decoded frame.
                    if (frameCount == 1) send("Q,N");
                    // Fires once per session, since connect resets frameCount.
                    if (frameCount == 1) listener.onStatus("Bağlandı - kontrol hazır");
                }
            }
            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                if (!isCurrent(webSocket)) return;
                listener.onStatus("Bağlantı kapanıyor…");
                // Answers the peer's close with a normal close code to complete the handshake.
                webSocket.close(1000, null);
            }
            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                if (!isCurrent(webSocket)) return;
                listener.onConnected(false);
                accepted = false;
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (!isCurrent(webSocket)) return;
                accepted = false;
                listener.onConnected(false);
                // Code 0 means no HTTP response, such as a network error; the other codes come
                // from the rejected upgrade.
                int code = response != null ? response.code() : 0;
                if (code == 404) listener.onStatus("Hedef cihaz çevrimdışı veya bulunamadı.");
                else if (code == 401) {
                    // Only the token is removed, which is enough for isLoggedIn to turn false.
                    prefs.edit().remove("auth_token").apply();
                    listener.onAuthChanged(false, "");
                    listener.onStatus("Oturum süresi dolmuş. Tekrar giriş yapın.");
                } else if (code == 409) {
                    listener.onStatus("PC sürümü Android istemciyle uyumlu değil.");
                } else if (code == 426) {
                    listener.onStatus("KingDesk güncellemesi gerekiyor.");
                } else {
                    listener.onStatus("Bağlantı hatası" + (code > 0 ? " (HTTP " + code + ")" : "") + ": " + t.getMessage());
                }
            }
        });
    }

    /**
     * ws is nulled here, so the closing socket's own onClosing and onClosed fail isCurrent;
     * onConnected(false) is therefore reported directly, even when no socket was open.
     */
    public synchronized void disconnect() {
        accepted = false;
        tileBitmap = null;
        currentRemoteId = "";
        currentPeerName = "Windows-PC";
        if (ws != null) {
            ws.close(1000, "mobile disconnect");
            ws = null;
        }
        listener.onConnected(false);
    }

    public boolean isAccepted() { return accepted; }

    /**
     * A socket that disconnect closed, or that a newer connect replaced, is no longer current: its
     * late messages and callbacks are ignored, so a status that ended it stays and the new session
     * keeps its state. Being synchronized, this waits for a connect that is still storing ws.
     */
    private synchronized boolean isCurrent(WebSocket socket) { return socket == ws; }

    /**
     * None of these commands checks accepted; send drops them only when no socket exists.
     */
    public void qualityFast() { send("Q,H"); }
    public void qualityBalanced() { send("Q,D"); }
    public void qualitySharp() { send("Q,N"); }
    public void selectMonitor(int index) { send("S," + index); }
    /**
     * Locale.US keeps the decimal separator a dot; e.g. move(0.5f, 0.25f) sends
     * "M,0.500000,0.250000".
     */
    public void move(float x, float y) { send(String.format(Locale.US, "M,%.6f,%.6f", x, y)); }
    public void mouseDown(String button, float x, float y) { send(String.format(Locale.US, "D,%s,%.6f,%.6f", button, x, y)); }
    public void mouseUp(String button, float x, float y) { send(String.format(Locale.US, "U,%s,%.6f,%.6f", button, x, y)); }
    public void wheel(int delta, float x, float y) { send(String.format(Locale.US, "W,%d,%.6f,%.6f", delta, x, y)); }
    /**
     * e.g. key(13, true) sends "K,D,13".
     */
    public void key(int vk, boolean down) { send("K," + (down ? "D" : "U") + "," + vk); }
    /**
     * Sends key-down, then key-up, for one press.
     */
    public void pressKey(int vk) { key(vk, true); key(vk, false); }

    private void send(String text) {
        // ws is read once, so the null check and the send use the same socket even if disconnect
        // clears the field meanwhile.
        WebSocket current = ws;
        if (current != null) current.send(text);
    }

    /**
     * The four magic bytes KTF1 select the tile decoder; anything else goes to BitmapFactory, and
     * the image it returns is handed on while a mutable copy becomes the tile canvas.
     */
    private Bitmap decodeFrame(byte[] data) {
        if (data.length >= 4 && data[0] == 'K' && data[1] == 'T' && data[2] == 'F' && data[3] == '1') {
            return decodeTileFrame(data);
        }
        Bitmap full = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (full != null) {
            synchronized (this) {
                tileBitmap = full.copy(Bitmap.Config.ARGB_8888, true);
            }
        }
        return full;
    }

    /**
     * Little-endian layout: a 32-byte header (magic, u16 version, u16 flags, i32 width, i32
     * height, two skipped u16, i32 tile count, skipped i64), then per tile a 16-byte header and
     * its payload.
     */
    private synchronized Bitmap decodeTileFrame(byte[] data) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int magic = bb.getInt();
            // Read little-endian, this value is the same K, T, F, 1 bytes that decodeFrame
            // checked.
            if (magic != 0x3146544B) return null;
            int version = bb.getShort() & 0xffff;
            int frameFlags = bb.getShort() & 0xffff;
            int desktopW = bb.getInt();
            int desktopH = bb.getInt();
            bb.getShort(); // unused header fields
            bb.getShort();
            int tileCount = bb.getInt();
            bb.getLong();
            // Any header outside these limits drops the whole frame by returning null.
            if (version != 2 || desktopW <= 0 || desktopH <= 0 || desktopW > 32768 || desktopH > 32768 || tileCount < 0 || tileCount > 100000) return null;
            boolean fullFrame = (frameFlags & 1) != 0;
            // Flag bit 0 or a size change starts a new canvas; otherwise tiles patch the previous
            // picture and unpainted areas keep their old pixels.
            if (fullFrame || tileBitmap == null || tileBitmap.getWidth() != desktopW || tileBitmap.getHeight() != desktopH) {
                tileBitmap = Bitmap.createBitmap(desktopW, desktopH, Bitmap.Config.ARGB_8888);
            }
            for (int i = 0; i < tileCount; i++) {
                // Each tile header takes 16 bytes: x, y, w, h as u16, an encoding byte, three
                // skipped bytes and an i32 payload length.
                if (bb.remaining() < 16) return null;
                int x = bb.getShort() & 0xffff;
                int y = bb.getShort() & 0xffff;
                int w = bb.getShort() & 0xffff;
                int h = bb.getShort() & 0xffff;
                int encoding = bb.get() & 0xff;
                bb.get(); bb.get(); bb.get(); // skipped
                int payloadLen = bb.getInt();
                // x + w <= desktopW with desktopW at most 32768 keeps w * h at most 2^30, so the
                // int product below cannot overflow.
                if (w <= 0 || h <= 0 || x + w > desktopW || y + h > desktopH || payloadLen < 0 || payloadLen > bb.remaining()) return null;
                int start = bb.position();
                int expected = w * h;
                int[] pixels = new int[expected];
                if (encoding == 0) {
                    // Encoding 0 is raw RGB565, two bytes per pixel; e.g. a 4x2 tile needs exactly
                    // 16 bytes.
                    if (payloadLen != expected * 2) return null;
                    for (int p = 0; p < expected; p++) pixels[p] = rgb565ToArgb(bb.getShort() & 0xffff);
                } else if (encoding == 1) {
                    // Encoding 1 is run-length triples: a run byte of 1 to 255, then an RGB565
                    // colour; e.g. 8 pixels as (5, c1) and (3, c2) takes 6 bytes.
                    if ((payloadLen % 3) != 0) return null;
                    int p = 0;
                    // Stops when the payload is used up or the tile is full; triples left over
                    // after filling make the position check below fail.
                    while (bb.position() + 3 <= start + payloadLen && p < expected) {
                        int run = bb.get() & 0xff;
                        int color = rgb565ToArgb(bb.getShort() & 0xffff);
                        if (run == 0 || p + run > expected) return null;
                        while (run-- > 0) pixels[p++] = color;
                    }
                    if (p != expected) return null;
                } else {
                    return null;
                }
                // Both encodings must consume the declared payload exactly, or the frame is
                // dropped.
                if (bb.position() != start + payloadLen) return null;
                // Stride w writes the tile row by row into its rectangle on the canvas.
                tileBitmap.setPixels(pixels, 0, w, x, y, w, h);
            }
            if (bb.hasRemaining()) return null;
            // An immutable copy is handed out, so the next frame's setPixels cannot change a
            // bitmap the listener still holds.
            return tileBitmap.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception ignored) {
            // Buffer underflow or bitmap errors end up here and drop the frame.
            return null;
        }
    }
    /**
     * Widens each channel to 8 bits by repeating its top bits, so full intensity becomes 255; e.g.
     * 0xF800 gives r = 248 | 7 = 255 and returns 0xFFFF0000, always opaque.
     */
    private static int rgb565ToArgb(int c) {
        int r5 = (c >> 11) & 0x1f;
        int g6 = (c >> 5) & 0x3f;
        int b5 = c & 0x1f;
        int r = (r5 << 3) | (r5 >> 2);
        int g = (g6 << 2) | (g6 >> 4);
        int b = (b5 << 3) | (b5 >> 2);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Compares bytes to chars cast to byte, with lengths equal; this holds only for ASCII values.
     */
    private static boolean isAsciiControl(byte[] data, String value) {
        if (data.length != value.length()) return false;
        for (int i = 0; i < data.length; i++) if ((byte) value.charAt(i) != data[i]) return false;
        return true;
    }

    private static String asciiIfControl(byte[] data) {
        // Only 6 to 256 bytes are turned into a string, so large frame payloads are never decoded
        // as text.
        if (data.length >= 6 && data.length <= 256) {
            String s = new String(data, StandardCharsets.UTF_8);
            return s.startsWith("ELVAN:") ? s : null;
        }
        return null;
    }

    /**
     * Character.isLetterOrDigit also accepts non-ASCII letters and digits; null yields "", which
     * connect rejects.
     */
    private static String normalizeId(String raw) {
        StringBuilder out = new StringBuilder();
        if (raw == null) return "";
        for (char c : raw.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') out.append(c);
        }
        return out.toString();
    }

    /**
     * Form encoding turns a space into '+', e.g. "a b" gives "a+b"; UTF-8 is always supported, so
     * the raw-value fallback should not occur.
     */
    private static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; }
    }
}

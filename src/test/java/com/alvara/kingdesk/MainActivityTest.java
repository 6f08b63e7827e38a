/*
 * Checks each user task of the app from the outside, through MainActivity's screens with the
 * AppTest helpers: sign-in and saved sessions, sign-out, connecting by ID, the session screen's
 * touch, key, quality and monitor controls, and the recent-PC list. Tests plant a saved session by
 * writing the same shared preferences the client reads, force failures by queuing relay answers,
 * and judge input by the text commands the relay logs, compared with the F acknowledgements
 * removed. Touch tests turn image fractions into view points with point(), which assumes the frame
 * fit and centred at 1x, and build raw MotionEvents for one or two fingers.
 */
package com.alvara.kingdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvara.kingdesk.relay.Relay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of ../shared/JOBS.md, then the rules they rest on, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    private static SharedPreferences prefs() {
        // The preferences file and keys the client keeps its session in, so tests can plant or
        // inspect a saved sign-in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("kingdesk", Context.MODE_PRIVATE);
    }

    private void saveSession(String token) {
        // commit() writes synchronously, so the next start() sees the session.
        prefs().edit().putString("auth_token", token).putString("display_name", "Kayıtlı Ad").commit();
    }

    /** The next requests, as many as OkHttp's retries of one, answer 500 or fail on the network. */
    private void relayFails(SocketPolicy policy) {
        // KEEP_OPEN gives the 500 reply; DISCONNECT_AFTER_REQUEST drops the connection without a
        // reply, a network failure.
        for (int i = 0; i < 3; i++) relay.answers.add(new MockResponse().setResponseCode(500).setSocketPolicy(policy));
    }

    /** What the PC received, less the frame acknowledgements. */
    private List<String> sent() {
        List<String> out = new ArrayList<>(relay.commands);
        // An F comes with every frame and their number depends on how many frames arrive, so they
        // are removed before comparing.
        out.removeIf("F"::equals);
        return out;
    }

    private void sentBecomes(String... commands) throws InterruptedException {
        List<String> expected = Arrays.asList(commands);
        // Waits only for the length, then compares the whole list, so an extra or wrong command
        // fails.
        until(() -> sent().size() >= expected.size());
        assertEquals(expected, sent());
    }

    /** The command for a touch at image point (x, y), as the client formats it. */
    private static String at(String prefix, double x, double y) {
        // Locale.US fixes the decimal point and six places match the client: at("D,L", .25, .5) is
        // "D,L,0.250000,0.500000".
        return String.format(Locale.US, "%s,%.6f,%.6f", prefix, x, y);
    }

    /** The view point over image point (fx, fy) at 1x: the 320x200 frame fit and centred. */
    private static float[] point(View v, float fx, float fy) {
        // Scale to fit, then centre: in a 1000x500 view s = min(3.125, 2.5) = 2.5, the image is
        // 800x500 starting at x=100, and point(v, .25f, .25f) is (300, 125).
        float s = Math.min(v.getWidth() / (float) Relay.WIDTH, v.getHeight() / (float) Relay.HEIGHT);
        return new float[]{(v.getWidth() - Relay.WIDTH * s) / 2 + fx * Relay.WIDTH * s, (v.getHeight() - Relay.HEIGHT * s) / 2 + fy * Relay.HEIGHT * s};
    }

    /** Sends one touch event with a finger at each (x, y) pair. */
    private static void touch(View v, int action, float... xy) {
        // Pairs of floats become pointers with ids 0, 1 and so on; all share one event time.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view, so only the remote view's own handling is tested, not
        // the overlay above it.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void tap(View v, float[] p) {
        touch(v, MotionEvent.ACTION_DOWN, p);
        touch(v, MotionEvent.ACTION_UP, p);
    }

    /** Two fingers down at (a, b), moved to (c, d), then lifted. */
    private static void twoFingers(View v, float[] a, float[] b, float[] c, float[] d) {
        touch(v, MotionEvent.ACTION_DOWN, a);
        // The pointer index in the action bits says the second finger, index 1, went down.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a[0], a[1], b[0], b[1]);
        touch(v, MotionEvent.ACTION_MOVE, c[0], c[1], d[0], d[1]);
        // The second finger lifts first, then the last one with ACTION_UP.
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], d[0], d[1]);
        touch(v, MotionEvent.ACTION_UP, c);
    }

    @Test public void job1_startShowsSignInOrTheSavedSession() throws Exception {
        start();
        // A fresh start shows the sign-in fields.
        assertNotNull(view(EditText.class, "Kullanıcı adı"));
        signIn();
        // The stored name differs from the relay's, so the next start shows the saved name and
        // then the confirmed one.
        prefs().edit().putString("display_name", "Kayıtlı Ad").commit();
        start();
        // Home appears at once from the saved session, before the relay answers.
        assertTrue(shows("Çıkış yap"));
        // validateSavedSession then replaces the name with the relay's.
        until(() -> shows(Relay.DISPLAY_NAME));
    }

    @Test public void savedSessionIsSignedOutOnlyBy401() throws Exception {
        // With this unknown token the check ends at the sign-in screen.
        saveSession("x".repeat(32));
        start();
        until(() -> shows("Giriş yap"));
        for (SocketPolicy policy : new SocketPolicy[]{SocketPolicy.KEEP_OPEN, SocketPolicy.DISCONNECT_AFTER_REQUEST}) {
            saveSession("y".repeat(32));
            // Failures of either kind, a 500 or a dropped connection, must keep the saved session.
            relayFails(policy);
            start();
            // Waits until a request took a queued failure, then gives the client time to act on it
            // before checking.
            until(() -> relay.answers.size() < 3);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // The saved name is still on the home screen, so neither failure signed the user out.
            assertTrue(shows("Kayıtlı Ad"));
            relay.answers.clear();
        }
    }

    @Test public void job2_signInWithUserNameAndPassword() throws Exception {
        signIn();
        assertTrue(shows(Relay.DISPLAY_NAME));
    }

    @Test public void signInFailuresShowTheirMessages() throws Exception {
        start();
        type("Kullanıcı adı", Relay.USER);
        // A wrong password gives the credentials message.
        type("Şifre", "yanlış");
        click("Giriş yap");
        until(() -> shows("Kullanıcı adı veya şifre hatalı."));
        // Network failures then give the unreachable message, whose details vary, so only its
        // start is compared.
        relayFails(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        click("Giriş yap");
        until(() -> views().stream().anyMatch(v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Sunucuya ulaşılamadı: ")));
    }

    @Test public void job3_signOutClearsTheSessionAndTellsTheRelay() throws Exception {
        signIn();
        String token = prefs().getString("auth_token", "");
        // Sign-out switches screens and removes the local token at once; the relay drops the token
        // later, hence the wait below.
        click("Çıkış yap");
        assertTrue(shows("Giriş yap"));
        assertFalse(prefs().contains("auth_token"));
        until(() -> !relay.tokens.contains(token));
    }

    @Test public void job4_connectByIdOpensTheSession() throws Exception {
        signIn();
        // Spaces are dropped: the status line reads "123456-789".
        type("KingDesk ID", "123 456-789");
        click("Bağlan");
        assertTrue(shows("Bağlanıyor: 123456-789 …"));
        until(() -> remoteView() != null && shows("Bağlandı - kontrol hazır"));
    }

    @Test public void connectRefusalsEndInTheirMessages() throws Exception {
        signIn();
        // An ID without digits is refused at once, with no wait.
        type("KingDesk ID", " . ");
        click("Bağlan");
        assertTrue(shows("Geçerli bir KingDesk ID girin."));
        type("KingDesk ID", Relay.REFUSING_ID);
        click("Bağlan");
        until(() -> shows("Karşı taraf bağlantıyı reddetti."));
        type("KingDesk ID", "555 555 555");
        click("Bağlan");
        until(() -> shows("Hedef cihaz çevrimdışı veya bulunamadı."));
        // A 401 while connecting signs the user out: the sign-in screen returns with no session
        // view; the click reuses the last ID.
        relay.answers.add(new MockResponse().setResponseCode(401));
        click("Bağlan");
        until(() -> shows("Giriş yap"));
        assertNull(remoteView());
    }

    @Test public void job5_theScreenIsShownAndEachFrameAcknowledged() throws Exception {
        signIn();
        RemoteView v = connect("123 456-789");
        // The first four commands follow the pattern KingDeskClientTest checks: Q,D and F on
        // accept, F for the first frame, then Q,N.
        assertEquals(Arrays.asList("Q,D", "F", "F", "Q,N"), relay.commands.subList(0, 4));
        tap(v, point(v, .25f, .25f));
        // At least four new commands must follow the tap, such as its down and up and further
        // acknowledgements.
        int acks = relay.commands.size();
        until(() -> relay.commands.size() > acks + 3);
        click("Bağlantıyı kes");
        // The thumbnail is the latest frame: a tile frame moved the pointer mark to the tap.
        Bitmap thumb = new RecentStore(activity).loadThumbnail(Relay.ACCEPTING_ID);
        assertEquals(480, thumb.getWidth());
        // Blue channel: bright at (120, 75), the tapped image point (.25, .25) at 1.5 times the
        // 320x200 frame, and darker at (240, 150).
        assertTrue((thumb.getPixel(120, 75) & 0xff) > 0xd0);
        assertTrue((thumb.getPixel(240, 150) & 0xff) < 0xa0);
    }

    @Test public void job6_touchClicksDragsAndIgnoresTheBars() throws Exception {
        signIn();
        RemoteView v = connect(Relay.ACCEPTING_ID);
        // Clears commands so only this test's input is compared.
        relay.commands.clear();
        float[] a = point(v, .25f, .5f), b = point(v, .75f, .5f);
        // A tap gives D,L and U,L at the same point.
        tap(v, a);
        // Down, move, up: a drag that presses at a and releases at b.
        touch(v, MotionEvent.ACTION_DOWN, a);
        touch(v, MotionEvent.ACTION_MOVE, b);
        touch(v, MotionEvent.ACTION_UP, b);
        touch(v, MotionEvent.ACTION_DOWN, b);
        // Holding past the long-press timeout makes the press a right click, D,R then U,R.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(v, MotionEvent.ACTION_UP, b);
        // y=1 lies above the fitted image, and the expected list shows this tap sends nothing.
        tap(v, new float[]{v.getWidth() / 2f, 1});
        sentBecomes(at("D,L", .25, .5), at("U,L", .25, .5), at("D,L", .25, .5), at("M", .75, .5), at("U,L", .75, .5),
                at("D,R", .75, .5), at("U,R", .75, .5));
    }

    @Test public void twoFingersScrollAtOneXAndZoomWithinFiveX() throws Exception {
        signIn();
        RemoteView v = connect(Relay.ACCEPTING_ID);
        relay.commands.clear();
        float[] c = point(v, .5f, .5f);
        float cx = c[0], cy = c[1];
        // Both fingers move 20 px down without changing their distance: a scroll at 1x, sent as
        // one W,120 at the midpoint where the fingers end.
        twoFingers(v, new float[]{cx - 20, cy}, new float[]{cx + 20, cy}, new float[]{cx - 20, cy + 20}, new float[]{cx + 20, cy + 20});
        // Spreading from 20 to 300 px apart asks for 15x, held to 5x.
        twoFingers(v, new float[]{cx - 10, cy}, new float[]{cx + 10, cy}, new float[]{cx - 150, cy}, new float[]{cx + 150, cy});
        // At 5x about the centre, 40 view px is 40 / (5 * imageWidth) of the image.
        tap(v, new float[]{cx + 40, cy});
        // At 5x the same two-finger slide, 40 px to the right, pans the picture instead of
        // scrolling; the list holds no second W.
        twoFingers(v, new float[]{cx - 20, cy}, new float[]{cx + 20, cy}, new float[]{cx + 20, cy}, new float[]{cx + 60, cy});
        // After the pan the centre tap lands 40 px left of the image centre: .5 - 40 / (5 *
        // imageWidth).
        tap(v, new float[]{cx, cy});
        click("Yakınlaştırmayı sıfırla");
        // Back at 1x, 40 px is 40 / imageWidth again.
        tap(v, new float[]{cx + 40, cy});
        // Width of the fitted image at 1x from its centre and left edge: in a 1000x500 view, 2 *
        // (500 - 100) = 800.
        float imageWidth = 2 * (cx - point(v, 0, 0)[0]);
        // The wheel's y is where the fingers end, cy + 20, as a fraction of the image height.
        sentBecomes(at("W,120", .5, (cy + 20 - point(v, 0, 0)[1]) / (2 * (cy - point(v, 0, 0)[1]))),
                at("D,L", .5 + 40 / (5 * imageWidth), .5), at("U,L", .5 + 40 / (5 * imageWidth), .5),
                at("D,L", .5 - 40 / (5 * imageWidth), .5), at("U,L", .5 - 40 / (5 * imageWidth), .5),
                at("D,L", .5 + 40 / imageWidth, .5), at("U,L", .5 + 40 / imageWidth, .5));
    }

    @Test public void job7_keysReachThePcAsWindowsKeyCodes() throws Exception {
        signIn();
        connect(Relay.ACCEPTING_ID);
        relay.commands.clear();
        // The Esc button sends a full press, down then up, of code 27.
        click("Esc");
        for (int code : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DPAD_LEFT}) {
            // Keys go through dispatchKeyEvent, as hardware keys would, reaching onKeyDown and
            // onKeyUp.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // A is 65, 7 is 55 and the left arrow 37, as windowsKey maps them.
        sentBecomes("K,D,27", "K,U,27", "K,D,65", "K,U,65", "K,D,55", "K,U,55", "K,D,37", "K,U,37");
    }

    @Test public void job8_qualityFastBalancedSharp() throws Exception {
        signIn();
        connect(Relay.ACCEPTING_ID);
        relay.commands.clear();
        click("Hızlı");
        click("Dengeli");
        click("Net");
        // Fast, balanced and sharp map to Q,H, Q,D and Q,N.
        sentBecomes("Q,H", "Q,D", "Q,N");
    }

    @Test public void job9_monitorChosenWhenThePcHasMore() throws Exception {
        signIn();
        connect(Relay.ACCEPTING_ID);
        relay.commands.clear();
        // Monitor buttons exist only when the PC reports more than one.
        assertTrue(shows("Ekran 1"));
        click("Ekran 2");
        // Labels count from 1, commands from 0.
        sentBecomes("S,1");
    }

    @Test public void job10_disconnectAndBackReturnHome() throws Exception {
        signIn();
        connect(Relay.ACCEPTING_ID);
        click("Bağlantıyı kes");
        // After disconnect the home screen's connect button is back.
        assertTrue(shows("Bağlan"));
        connect(Relay.ACCEPTING_ID);
        // Back during a session leaves it the same way.
        activity.onBackPressed();
        assertNull(remoteView());
        assertTrue(shows("Bağlan"));
    }

    @Test public void job11_recentPcsAreListedRenamedAndRemoved() throws Exception {
        signIn();
        connect(Relay.ACCEPTING_ID);
        click("Bağlantıyı kes");
        // After the session the card carries the PC's name.
        assertTrue(shows(Relay.ACCEPTING_NAME));
        // The thumbnail saved from the session's last frame is shown.
        assertTrue(views().stream().anyMatch(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        click("Adlandır");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Muhasebe");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving renames and rebuilds the list; the idle lets the dialog's click finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows("Muhasebe"));
        // Cleared so the wait below sees this connection's Q,N; the click goes to the card, the
        // label's grandparent, which connects.
        relay.commands.clear();
        ((View) view(TextView.class, "Muhasebe").getParent().getParent()).performClick();
        until(() -> remoteView() != null && relay.commands.contains("Q,N"));
        activity.onBackPressed();
        // Sil removes the entry, so its ID no longer shows.
        click("Sil");
        assertFalse(shows(Relay.ACCEPTING_ID));
        connect(Relay.ACCEPTING_ID);
        click("Bağlantıyı kes");
        // Tümünü temizle empties the whole list.
        click("Tümünü temizle");
        assertFalse(shows(Relay.ACCEPTING_ID));
    }
}

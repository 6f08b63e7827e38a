/*
 * Lets Robolectric tests run MainActivity against Relay and act on its screens by visible text.
 * Each test starts a relay with an empty command log and answer queue, then calls start() or
 * signIn() to build the activity; helpers find views by text or hint in a walk of the window,
 * type, click and wait. until() lets replies from network threads reach the UI by idling the main
 * looper between short sleeps, and the activity is torn down after each test so its client
 * disconnects.
 */
package com.alvara.kingdesk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvara.kingdesk.relay.Relay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as a person would, against the relay stand-in. */
public abstract class AppTest {
    protected Relay relay;
    protected MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before public void startRelay() throws Exception {
        relay = Relay.start();
        // Emptying the command log and answer queue means each test sees only its own commands and
        // no answer queued by an earlier one.
        relay.commands.clear();
        relay.answers.clear();
    }

    @After public void closeApp() {
        // Destroying the activity runs onDestroy, which disconnects the client.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity start() {
        // One activity at a time: an earlier one is destroyed first, so a test that calls start()
        // twice never has two clients listening.
        if (controller != null) controller.pause().stop().destroy();
        // setup() carries the activity through create, start and resume, so onCreate has already
        // picked the sign-in or home screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Runs the UI thread until the condition holds, for ten seconds at most. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms give the ten seconds. Each round idles the main looper so work
        // posted by runOnUiThread from network threads actually runs.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle and an assert, so a condition still false after the limit fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The activity's views in screen order. */
    protected List<View> views() {
        List<View> out = new ArrayList<>();
        // Depth-first from the decor view, so parents come before their children and siblings keep
        // layout order.
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    /** The view of this type whose text or hint is the given text, or null. */
    protected <T extends View> T view(Class<T> type, String text) {
        for (View v : views()) {
            if (!type.isInstance(v)) continue;
            // The cast means type must be TextView or a subclass such as Button or EditText; the
            // first match in screen order wins.
            TextView t = (TextView) v;
            if (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))) return type.cast(v);
        }
        return null;
    }

    protected boolean shows(String text) { return view(TextView.class, text) != null; }

    protected RemoteView remoteView() {
        for (View v : views()) if (v instanceof RemoteView) return (RemoteView) v;
        return null;
    }

    /**
     * Throws NullPointerException when no button carries the label, which fails the test.
     */
    protected void click(String label) { view(Button.class, label).performClick(); }

    /**
     * Fields are found by hint, since the app builds them empty with a hint.
     */
    protected void type(String hint, String value) { view(EditText.class, hint).setText(value); }

    protected void signIn() throws InterruptedException {
        start();
        type("Kullanıcı adı", Relay.USER);
        type("Şifre", Relay.PASSWORD);
        click("Giriş yap");
        // "Çıkış yap" is only on the home screen, so its presence means sign-in finished.
        until(() -> shows("Çıkış yap"));
    }

    /** Connects to the PC with this ID and waits until its first frame is shown. */
    protected RemoteView connect(String id) throws InterruptedException {
        type("KingDesk ID", id);
        click("Bağlan");
        // "Q,N" reaches the relay only after a frame was decoded, so the remote view has a picture
        // by then.
        until(() -> remoteView() != null && relay.commands.contains("Q,N"));
        return remoteView();
    }
}

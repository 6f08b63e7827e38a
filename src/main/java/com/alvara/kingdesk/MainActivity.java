/*
 * Connects the user to a remote PC through KingDeskClient and keeps one of three screens up at a
 * time, each rebuilt from scratch and swapped in with setContentView. onCreate makes the client
 * with this activity as its listener, and the client's callbacks then decide the screen:
 * onAuthChanged picks sign-in or home, onSessionAccepted opens the session view, and
 * onConnected(false) returns home through endSession. A non-null remoteView is how the code tells
 * it is in a session; key handling, Back, frame display and onAuthChanged all test it. The fields
 * status, lastFrame, sessionId and monitorCount outlive screen rebuilds, so each new screen starts
 * from the latest values.
 */
package com.alvara.kingdesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The launcher activity: sign-in, home with recent PCs, and the remote session. Its screens are
 * built in code. Listener calls come on OkHttp threads and are moved to the UI thread.
 */
public final class MainActivity extends Activity implements KingDeskClient.Listener {
    /**
     * Created once in onCreate with this activity as listener; every screen's buttons call it, and
     * onDestroy disconnects it.
     */
    private KingDeskClient client;
    private RecentStore recents;
    private TextView statusView;
    private LinearLayout recentList;
    private LinearLayout monitorRow;
    private RemoteView remoteView;
    /**
     * Last status message. Screens are rebuilt often, so each new status label is filled from this
     * instead of starting blank; leaveSession empties it.
     */
    private String status = "";
    /**
     * Digits-only ID of the accepted session, which endSession uses as the key for its thumbnail.
     */
    private String sessionId = "";
    /**
     * Newest frame received, kept so endSession can save it as the thumbnail; null when no frame
     * has come since the last session ended.
     */
    private Bitmap lastFrame;
    /**
     * Monitor count reported by the PC; 1 or less means no monitor buttons. endSession resets it,
     * so the next session shows none until the PC reports again.
     */
    private int monitorCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new KingDeskClient(this, this);
        recents = new RecentStore(this);
        // With a saved session the home screen shows at once under the stored name, and
        // validateSavedSession then checks it; the answer comes back through onAuthChanged, which
        // either rebuilds home with the confirmed name or switches to sign-in.
        if (client.isLoggedIn()) {
            showHome(client.getDisplayName());
            client.validateSavedSession();
        } else {
            showLogin();
        }
    }

    @Override public void onAuthChanged(boolean loggedIn, String displayName) {
        runOnUiThread(() -> {
            // A session in progress stays on screen when a sign-in check confirms the name.
            if (loggedIn) {
                if (remoteView == null) showHome(displayName);
            } else {
                // A sign-out during a session also lands here and replaces the session screen;
                // show() then sets remoteView back to null.
                showLogin();
            }
        });
    }

    @Override public void onStatus(String message) {
        runOnUiThread(() -> {
            // Stored even when no label is up, so the next screen built shows it.
            status = message;
            if (statusView != null) statusView.setText(message);
        });
    }

    @Override public void onSessionAccepted(String remoteId, String peerName) {
        runOnUiThread(() -> {
            recents.remember(remoteId, peerName);
            // RecentStore keeps the ID as its nine digits, so the thumbnail is saved under them too.
            sessionId = remoteId.replaceAll("\\D", "");
            // sessionId must be set before showSession and before any endSession; for example "123
            // 456-789" leaves "123456789".
            showSession();
        });
    }

    @Override public void onConnected(boolean connected) {
        runOnUiThread(() -> {
            // Only a lost connection acts here; the session screen opens from onSessionAccepted,
            // so a true value changes nothing.
            if (!connected) endSession();
        });
    }

    @Override public void onFrame(Bitmap bitmap) {
        runOnUiThread(() -> {
            // Kept even with no session view, so endSession can still save it.
            lastFrame = bitmap;
            if (remoteView != null) remoteView.setFrame(bitmap);
        });
    }

    @Override public void onMonitorCount(int count) {
        runOnUiThread(() -> {
            monitorCount = count;
            // Off the session screen monitorRow is null; the count waits in the field until
            // showSession calls fillMonitors.
            if (monitorRow != null) fillMonitors();
        });
    }

    /**
     * Sign-in screen. A successful login changes no screen here: the callback only shows the
     * result text, and the home screen arrives through onAuthChanged(true).
     */
    private void showLogin() {
        LinearLayout root = column();
        root.addView(text("KingDesk", 28, R.color.textPrimary));
        root.addView(text("Hesabınıza giriş yapın", 16, R.color.textSecondary));
        EditText user = field("Kullanıcı adı", InputType.TYPE_CLASS_TEXT);
        // The password variation masks the typed characters.
        EditText password = field("Şifre", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView message = text("", 14, R.color.textSecondary);
        root.addView(user);
        root.addView(password);
        root.addView(button("Giriş yap", R.drawable.button_primary_bg, v -> {
            message.setText("Giriş yapılıyor…");
            // The callback comes off the UI thread, hence runOnUiThread; both fields are read
            // once, at click time, and passed on unchecked.
            client.login(user.getText().toString(), password.getText().toString(),
                    (ok, result) -> runOnUiThread(() -> message.setText(result)));
        }));
        root.addView(message);
        show(root);
    }

    private void showHome(String displayName) {
        LinearLayout root = column();
        LinearLayout top = row();
        // Zero width with weight 1 lets the name take the free space and pushes the button to the
        // right edge.
        top.addView(text(displayName, 20, R.color.textPrimary), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button("Çıkış yap", R.drawable.button_secondary_bg, v -> client.logout()));
        root.addView(top);
        EditText id = field("KingDesk ID", InputType.TYPE_CLASS_TEXT);
        root.addView(id);
        // The raw field text goes to the client, which checks it; an ID of " . " ends in an
        // invalid-ID status at once.
        root.addView(button("Bağlan", R.drawable.button_primary_bg, v -> client.connect(id.getText().toString())));
        // A fresh label filled from status, so a message that ended a session, such as a refusal,
        // is still visible back home.
        statusView = text(status, 14, R.color.textSecondary);
        root.addView(statusView);
        LinearLayout header = row();
        header.addView(text("Son bağlantılar", 18, R.color.textPrimary), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("Tümünü temizle", R.drawable.chip_bg, v -> {
            recents.clear();
            fillRecents();
        }));
        root.addView(header);
        recentList = column();
        // column() pads by 20 dp; zero here lines the cards up with the parent's own padding.
        recentList.setPadding(0, 0, 0, 0);
        root.addView(recentList);
        fillRecents();
        show(root);
    }

    /**
     * Rebuilds the whole list from RecentStore.load() each time; clear, delete and rename all call
     * it afterwards instead of editing single cards.
     */
    private void fillRecents() {
        recentList.removeAllViews();
        for (RecentStore.Item item : recents.load()) {
            LinearLayout card = row();
            card.setBackgroundResource(R.drawable.card_bg);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            ImageView thumb = new ImageView(this);
            thumb.setImageBitmap(recents.loadThumbnail(item.id));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A 96 by 54 dp box; centre crop fills it whatever the frame's shape.
            card.addView(thumb, new LinearLayout.LayoutParams(dp(96), dp(54)));
            LinearLayout labels = column();
            labels.setPadding(dp(10), 0, 0, 0);
            labels.addView(text(item.displayName(), 16, R.color.textPrimary));
            labels.addView(text(item.id, 13, R.color.textSecondary));
            card.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(button("Adlandır", R.drawable.chip_bg, v -> rename(item)));
            card.addView(button("Sil", R.drawable.chip_bg, v -> {
                recents.delete(item.id);
                fillRecents();
            }));
            // A tap anywhere else on the card connects to its ID; the chip buttons inside take
            // their own clicks.
            card.setOnClickListener(v -> client.connect(item.id));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8 dp gap between cards.
            lp.topMargin = dp(8);
            recentList.addView(card, lp);
        }
    }

    /**
     * Dialog pre-filled with the current custom name; saving writes it and rebuilds the list,
     * while İptal only dismisses because its listener is null.
     */
    private void rename(RecentStore.Item item) {
        EditText name = field("Ad", InputType.TYPE_CLASS_TEXT);
        name.setText(item.customName);
        new AlertDialog.Builder(this)
                .setTitle("Yeniden adlandır")
                .setView(name)
                .setPositiveButton("Kaydet", (d, w) -> {
                    recents.rename(item.id, name.getText().toString());
                    fillRecents();
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    /**
     * Session screen: the remote view fills the FrameLayout and a column of controls sits over its
     * top edge. It calls setContentView itself instead of show(), because show() would set
     * remoteView and monitorRow back to null.
     */
    private void showSession() {
        FrameLayout root = new FrameLayout(this);
        // Assigned first: from here on remoteView != null marks the session for onFrame, sendKey,
        // onBackPressed and onAuthChanged.
        remoteView = new RemoteView(this);
        remoteView.setClient(client);
        root.addView(remoteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout overlay = column();
        overlay.setPadding(dp(6), dp(6), dp(6), dp(6));
        LinearLayout buttons = row();
        buttons.addView(overlayButton("Bağlantıyı kes", v -> leaveSession()));
        buttons.addView(overlayButton("Hızlı", v -> client.qualityFast()));
        buttons.addView(overlayButton("Dengeli", v -> client.qualityBalanced()));
        buttons.addView(overlayButton("Net", v -> client.qualitySharp()));
        buttons.addView(overlayButton("Yakınlaştırmayı sıfırla", v -> remoteView.resetZoom()));
        // Windows virtual-key codes: Esc, Tab, Enter, Backspace and the left Windows key.
        buttons.addView(overlayButton("Esc", v -> client.pressKey(0x1B)));
        buttons.addView(overlayButton("Tab", v -> client.pressKey(0x09)));
        buttons.addView(overlayButton("Enter", v -> client.pressKey(0x0D)));
        buttons.addView(overlayButton("Geri sil", v -> client.pressKey(0x08)));
        buttons.addView(overlayButton("Win", v -> client.pressKey(0x5B)));
        // The ten buttons can be wider than the screen, so the row scrolls sideways.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(buttons);
        overlay.addView(scroll);
        // Held in a field so onMonitorCount can refill it while this screen is up.
        monitorRow = row();
        overlay.addView(monitorRow);
        // Replaces the home screen's label, so onStatus now writes into the overlay.
        statusView = text(status, 12, R.color.textSecondary);
        overlay.addView(statusView);
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Called after monitorRow is set; if the count arrived before this screen, its buttons
        // appear now.
        fillMonitors();
        setContentView(root);
        remoteView.requestFocus();
    }

    /**
     * No buttons for a single monitor. Labels count from 1 and the index sent counts from 0, so
     * with two monitors "Ekran 2" calls selectMonitor(1).
     */
    private void fillMonitors() {
        monitorRow.removeAllViews();
        if (monitorCount <= 1) return;
        for (int i = 0; i < monitorCount; i++) {
            // A per-iteration copy, since the lambda can only capture an effectively final
            // variable.
            int index = i;
            monitorRow.addView(overlayButton("Ekran " + (i + 1), v -> client.selectMonitor(index)));
        }
    }

    /** The user ends the session, so the home screen shows no status left from it. */
    private void leaveSession() {
        status = "";
        // Only asks the client to end; the screen switch happens when it reports
        // onConnected(false), which leads to endSession.
        client.disconnect();
    }

    /** Saves the latest frame as the PC's thumbnail and goes back to the home screen. */
    private void endSession() {
        // Returns when no session screen is up, so a repeated or stray disconnect report neither
        // saves a thumbnail nor rebuilds the screen.
        if (remoteView == null) return;
        if (lastFrame != null) recents.saveThumbnail(sessionId, lastFrame);
        // Cleared so a later session that gets no frame never saves this session's picture under
        // its own ID.
        lastFrame = null;
        monitorCount = 1;
        // If sign-in was lost meanwhile, the login screen replaces the session instead of home.
        if (client.isLoggedIn()) showHome(client.getDisplayName());
        else showLogin();
    }

    @Override
    protected void onDestroy() {
        // Ends any open session when the activity goes away.
        client.disconnect();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back during a session disconnects like the on-screen button instead of leaving the
        // activity; elsewhere the default handling finishes it.
        if (remoteView != null) leaveSession();
        else super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // sendKey runs first and short-circuits, so a key sent to the PC is consumed and only
        // unsent keys reach the default handling.
        return sendKey(keyCode, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return sendKey(keyCode, false) || super.onKeyUp(keyCode, event);
    }

    /** Sends a key typed during the session to the PC; false for keys that are not sent. */
    private boolean sendKey(int keyCode, boolean down) {
        // Keys are mapped before the session check; Back has no mapping, gets 0 and so still falls
        // through to the default handling, which calls onBackPressed.
        int vk = windowsKey(keyCode);
        if (remoteView == null || vk == 0) return false;
        // Down and up are sent separately, so each press gives one down and one up command, the
        // K,D and K,U pairs the tests expect.
        client.key(vk, down);
        return true;
    }

    /** Android key codes to Windows virtual-key codes; 0 for keys that are not sent. */
    private static int windowsKey(int keyCode) {
        // Android's A..Z and 0..9 key codes are consecutive, as are the Windows letter codes from
        // 0x41 and digit codes from 0x30, so an offset maps them: KEYCODE_A gives 0x41 (65) and
        // KEYCODE_7 gives 0x37 (55).
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) return 0x41 + keyCode - KeyEvent.KEYCODE_A;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return 0x30 + keyCode - KeyEvent.KEYCODE_0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE: return 0x20;
            case KeyEvent.KEYCODE_ENTER: return 0x0D;
            case KeyEvent.KEYCODE_DEL: return 0x08;
            case KeyEvent.KEYCODE_TAB: return 0x09;
            case KeyEvent.KEYCODE_ESCAPE: return 0x1B;
            // Arrow keys map to the Windows arrow codes 0x25 to 0x28; KEYCODE_DPAD_LEFT gives 0x25
            // (37).
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x25;
            case KeyEvent.KEYCODE_DPAD_UP: return 0x26;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x27;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x28;
            // Any other key, Back and volume included, returns 0 and is left to Android.
            default: return 0;
        }
    }

    /**
     * Used by the sign-in and home screens. Nulling remoteView and monitorRow ends session mode
     * for every check that reads them; the scroll view lets long content, such as many recent PCs,
     * scroll.
     */
    private void show(LinearLayout content) {
        remoteView = null;
        monitorRow = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.surface_bg);
        scroll.addView(content);
        setContentView(scroll);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp on every side by default; callers override it where cards need less.
        layout.setPadding(dp(20), dp(20), dp(20), dp(20));
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Size is in sp, the default unit of setTextSize(float); color is a resource id resolved
     * through getColor.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(getColor(color));
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        view.setSingleLine(true);
        view.setBackgroundResource(R.drawable.field_bg);
        view.setTextColor(getColor(R.color.textPrimary));
        view.setHintTextColor(getColor(R.color.textSecondary));
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        return view;
    }

    private Button button(String label, int background, View.OnClickListener onClick) {
        Button view = new Button(this);
        view.setText(label);
        // Keeps labels as written instead of upper-casing them.
        view.setAllCaps(false);
        view.setBackgroundResource(background);
        view.setTextColor(getColor(R.color.textPrimary));
        view.setOnClickListener(onClick);
        return view;
    }

    private Button overlayButton(String label, View.OnClickListener onClick) {
        Button view = button(label, R.drawable.overlay_button_bg, onClick);
        view.setTextSize(12);
        // Both minimum widths are zeroed, TextView's and View's, so short labels such as "Esc" get
        // buttons only as wide as text and padding.
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(10), 0, dp(10), 0);
        return view;
    }

    /**
     * Converts dp to pixels by the screen density, rounded: at density 2.0 dp(10) is 20, and at
     * 1.5 dp(5) is 7.5, rounded to 8.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

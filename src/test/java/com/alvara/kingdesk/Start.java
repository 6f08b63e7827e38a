package com.alvara.kingdesk;

import android.view.View;
import android.widget.TextView;

import com.alvara.kingdesk.relay.Relay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: MainActivity started by Robolectric, its host here, against the relay
 * stand-in. It prints the text of each screen as a person goes through them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {
    private void print(String screen) {
        System.out.println("== " + screen);
        for (View v : views()) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            if (t.getText().length() > 0) System.out.println("   " + t.getText());
            else if (t.getHint() != null) System.out.println("   [" + t.getHint() + "]");
        }
    }

    @Test public void run() throws Exception {
        start();
        print("Giriş ekranı");
        signIn();
        print("Ana ekran");
        connect(Relay.ACCEPTING_ID);
        print("Oturum: " + Relay.ACCEPTING_NAME);
        click("Bağlantıyı kes");
        print("Ana ekran, son bağlantılar ile");
    }
}

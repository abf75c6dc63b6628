/*
 * Starts the app with no stored account and follows it to its first real screen. MainActivity
 * shows the splash and starts Login for a result. The test builds Login from that intent, walks
 * the visible view tree to collect its texts, and renders the window into a PNG so the screen can
 * be inspected after the run.
 */
package com.calveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveria.activities.Login;
import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.testing.AppTest;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The program's start, as the README runs it: MainActivity with no account shows the splash and
 * opens Login. Prints the texts the first screen shows and writes target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startWithoutAnAccountShowsTheSignInScreen() throws Exception {
        // No account was added first, so the splash must be on screen straight after start.
        MainActivity main = startMain().get();
        assertTrue(shown(main.findViewById(R.id.splash)));

        // Robolectric records an activity started for a result instead of launching it, so the
        // test reads it off the shadow and checks the request code and target class.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(911, login.requestCode);
        assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());

        // Building Login from the same intent keeps any extras MainActivity put on it; setup()
        // takes it through create, start and resume, and idle() lets its queued work run.
        Login screen = Robolectric.buildActivity(Login.class, login.intent).setup().get();
        idle();
        View window = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        System.out.println("First screen: " + texts);
        // The collected texts are the failure message, so a failing run shows what the screen
        // held.
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.forgot_password)));
        assertTrue(shown(screen.findViewById(R.id.username)));

        // The bitmap takes the laid-out window's size, and NATIVE graphics mode makes drawing
        // produce real pixels; the target directory must exist or FileOutputStream throws and
        // fails the test.
        Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first in child order, and a hidden view prunes its whole subtree. An
     * empty field is listed by its hint in brackets, so an empty field with hint Email adds
     * "[Email]", and one with no hint adds "[null]".
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            texts.add(text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

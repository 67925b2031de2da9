package com.melrato.quaretor.tabpage;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrato.keybutler.ota.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.BackendServer;
import standin.lock.BleLock;
import standin.lock.LockCore;

/**
 * The start command. Robolectric is the Android host here: it makes the real MyApp, then this
 * starts the stand-in backend, points the app at it, puts a stand-in BLE lock in range, launches
 * the main activity QuaretorMain_1 (on a fresh install, its account page)
 * and leaves what the screen shows in target/start/ (screen.png, and its texts in screen.txt):
 *
 *     mvn -B -q test -Dtest=StartMain -Dstart=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        Assume.assumeTrue(Boolean.getBoolean("start"));
        for (String text : launch(new File("target/start")))
            System.out.println(text);
    }

    /**
     * Runs the main activity against the stand-in backend; gives the texts on the screen.
     */
    public static List<String> launch(File dir) throws Exception {
        BackendServer server = BackendServer.start(0);
        Config.BACKEND_DOMAIN_PRODUCTION = server.getUrl();
        // a stand-in Bluetooth LE lock in range, in pairing mode: the add-lock page pairs it
        LockCore lock = new LockCore("0103", "rs1234");
        lock.pairingMode = true;
        new BleLock(lock, "AA:BB:CC:DD:EE:01").advertise();
        try {
            QuaretorMain_1 fa = Robolectric.buildActivity(QuaretorMain_1.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = fa.getWindow().getDecorView();
            DisplayMetrics dm = fa.getResources().getDisplayMetrics();
            screen.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, dm.widthPixels, dm.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));

            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<String>();
            // a page in the page frame covers the home page
            View page = fa.findViewById(com.melrato.ble.quaretor.R.id.main_frame);
            Texts(page.getVisibility() == View.VISIBLE ? page : screen, texts);
            Files.write(new File(dir, "screen.txt").toPath(), texts);
            return texts;
        } finally {
            server.stop();
        }
    }

    private static void Texts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        else if (v instanceof TextView && ((TextView) v).getHint() != null)
            texts.add(((TextView) v).getHint().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                Texts(((ViewGroup) v).getChildAt(i), texts);
    }
}

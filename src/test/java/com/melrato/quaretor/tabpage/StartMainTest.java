/*
 * Launches the start screen through StartMain, writing into a directory, and checks what a fresh
 * install shows. The visible texts must come back in this order and be exactly the account page's
 * fields and buttons, and StartMain must leave a non-empty screen.png in that directory.
 */
package com.melrato.quaretor.tabpage;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainTest {

    @Test
    public void startOnAFreshInstallShowsTheAccountPage() throws Exception {
        File dir = new File("target/start-test");
        List<String> texts = StartMain.launch(dir);

        assertEquals(Arrays.asList("E-mail", "Password", "Validation code (sign-up)", "Send code", "Sign up", "Sign in"), texts);
        // The screenshot only has to exist with some bytes; its pixels are not compared.
        assertTrue(new File(dir, "screen.png").length() > 0);
    }
}

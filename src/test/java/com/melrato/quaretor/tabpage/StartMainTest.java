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
    public void startShowsTheHeaderAndTheLocksInTheDatabase() throws Exception {
        QuaretorMain_1Test.putLock("01010000000000000000000000000001", "Front door");
        QuaretorMain_1Test.putLock("01020000000000000000000000000002", "Garage");

        File dir = new File("target/start-test");
        List<String> texts = StartMain.launch(dir);

        assertEquals(Arrays.asList("QuareTor", "Add a lock", "Add client", "Events", "My locks", "Front door", "01010000000000000000000000000001",
                "Garage", "01020000000000000000000000000002"), texts);
        assertTrue(new File(dir, "screen.png").length() > 0);
    }
}

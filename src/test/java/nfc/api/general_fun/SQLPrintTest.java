/*
 * Checks that SQL_Print.GeneralSQL logs a table's row count and every row as column=value pairs.
 * ShadowLogShow replaces Log_Show and collects each message, and instrumentedPackages lets
 * Robolectric shadow a class from the app's own package.
 */
package nfc.api.general_fun;

import static org.junit.Assert.*;

import com.melrato.keybutler.ota.storage.Infos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** LogShow is silent in a production build, so its output is caught by a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SQLPrintTest.ShadowLogShow.class, instrumentedPackages = "nfc.api.general_fun")
public class SQLPrintTest {
    @Implements(LogShow.class)
    public static class ShadowLogShow {
        /**
         * Static and only ever appended to, so it holds every message logged since the class
         * loaded.
         */
        static String printed = "";

        @Implementation
        public static void Log_Show(String tag, String msg) {
            printed += msg;
        }
    }

    @Test
    public void printsEveryRowOfATable() {
        Infos infos = Infos.singleton(RuntimeEnvironment.getApplication());
        infos.appendNewSeqNO("0a0b", 5, 7, "tbNewSeqNO");
        // Two rows are inserted, so the printout must report a total of 2 and show both rows'
        // values.
        infos.appendNewSeqNO("0c0d", 6, 8, "tbNewSeqNO");

        new SQL_Print(RuntimeEnvironment.getApplication()).GeneralSQL("tbNewSeqNO", "", "", "select * from tbNewSeqNO");

        String out = ShadowLogShow.printed;
        // Passing the whole output as the message shows everything that was logged when an
        // assertion fails.
        assertTrue(out, out.contains("tbNewSeqNO: total qty=2"));
        assertTrue(out, out.contains("DID_Str=0a0b") && out.contains("SeqNO=5") && out.contains("RollingNO=7"));
        assertTrue(out, out.contains("DID_Str=0c0d") && out.contains("SeqNO=6"));
    }
}

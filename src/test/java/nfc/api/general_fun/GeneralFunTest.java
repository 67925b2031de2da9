/*
 * Covers String_Byte's hex and int conversions, appending text files under external storage with
 * file_stream, part-by-part version comparison, Number_Check's numeric test, and pulling string
 * values by key with JSON_Parse.
 */
package nfc.api.general_fun;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import nfc.api.JSON_Parse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralFunTest {
    @Test
    public void hexAndBytesConvertBothWays() {
        byte[] b = {0x0a, (byte) 0xff, 0x00};
        assertEquals("0aff00", String_Byte.bytArrayToHex(b));
        assertArrayEquals(b, String_Byte.HextoByteArray("0aff00"));
        // The separator goes between bytes only, not after the last one.
        assertEquals("0a:ff:00", String_Byte.bytArrayToHex_Spliter(b, ":", true));
        // 258 is 0x0102, so it becomes four big-endian bytes with the two low ones set.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, String_Byte.IntToBytes(258));
    }

    @Test
    public void writesTextFileUnderExternalStorage() throws Exception {
        file_stream.writeText_continue("QuareTor/test", "a.txt", "hello\n");
        // The second call must append to the file, not replace it, so both lines appear in order.
        file_stream.writeText_continue("QuareTor/test", "a.txt", "world\n");
        File f = new File(Environment.getExternalStorageDirectory(), "QuareTor/test/a.txt");
        assertEquals("hello\nworld\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void comparesVersionsPartByPartAsNumbers() {
        // Parts are compared as numbers: in the second part 10 beats 9, so "1.10.0" counts as
        // newer although it sorts lower as text. Equal versions give false.
        assertTrue(file_stream.CompareVersion("1.10.0", "1.9.5", false));
        assertFalse(file_stream.CompareVersion("1.2.3", "1.2.3", false));
        assertTrue(file_stream.CompareVersion("bad", "1.0.0", true));
        assertTrue(Number_Check.isNumeric("05"));
        assertFalse(Number_Check.isNumeric("5a"));
        // An empty string is not numeric, and neither is one with a letter; a leading zero is
        // allowed.
        assertFalse(Number_Check.isNumeric(""));
    }

    @Test
    public void parsesJsonKeys() {
        // A numeric JSON value comes back in string form, so b maps to "2". A null input gives
        // null rather than a map.
        Map<String, String> m = new JSON_Parse(new String[]{"a", "b"}).ParseStr("{\"a\":\"1\",\"b\":2}");
        assertEquals("1", m.get("a"));
        assertEquals("2", m.get("b"));
        assertNull(new JSON_Parse(new String[]{"a"}).ParseStr(null));
    }
}

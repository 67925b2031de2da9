/*
 * Writes text through Internal_file_stream in two calls and reads it back as hex. The hex is
 * decrypted with AES keyed by the first 16 bytes of MyApp.simNum, and the result must be the two
 * pieces of text joined.
 */
package nfc.api.general_fun;

import static org.junit.Assert.*;

import com.melrato.ble.quaretor.MyApp;

import java.util.Arrays;

import nfc.ndk.fun.NDKactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalFileStreamTest {

    @Test
    public void writesAFileThatReadsBackAsItsText() {
        Internal_file_stream stream = new Internal_file_stream();
        stream.Internal_write("front door ", "track.txt", MyApp.mContext, false);
        // The last argument, true here, makes this write add to what the first call wrote.
        stream.Internal_write("unlocked", "track.txt", MyApp.mContext, true);

        String hex = stream.Internal_read("track.txt", MyApp.mContext);
        byte[] plain = NDKactivity.CallAesDecrypt(Arrays.copyOf(MyApp.simNum.getBytes(), 16), String_Byte.HextoByteArray(hex));
        // The decrypted bytes may carry zero-byte padding, so zero characters are removed before
        // comparing.
        assertEquals("front door unlocked", new String(plain).replace("\0", ""));
    }
}

// Stand-in for the NFC radio link to a lock: Robolectric's IsoDep shadow, with each frame going
// to the lock in the field (NfcLock.current). Tests name it in @Config(shadows = ...).
package standin.lock;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowNfcLockIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (NfcLock.current == null)
            throw new IOException("Tag was lost.");
        return NfcLock.current.transceive(data);
    }
}

// Stand-in for an NFC lock (a device): the lock as an ISO-DEP (NFC Forum Type 4) tag, answering
// the app's IsoDep frames through Robolectric's NFC shadows (ShadowNfcLockIsoDep), with LockCore
// behind. The NFC-only steps of the lock (IPA, the phone joining as a client) are here.
package standin.lock;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import general.ssl.nfc.AESencrypt;
import nfc.api.API_SHA204;
import nfc.api.AccessRight;
import nfc.ndk.fun.NDKactivity;

/**
 * The lock's NFC side. Its NDEF file ([NLEN 2][record]) is written with UPDATE BINARY
 * (00 D6 00 00 Lc data) and read with READ BINARY (00 B0 P1 P2 Le). When the app sets NLEN, the
 * record it wrote ([D2][type len][payload len][MIME type][80 ver][cls][sub][len][data]) is
 * handled and the file then holds the reply record
 * [D2][type len][payload len][MIME type][status][cls][sub][len][data][MAC 6, reversed].
 * The MIME type is pkinnomercy/[model]/[start]/[end]/03 (the protocol versions it speaks).
 */
public class NfcLock {

    /** The lock in the phone's field: the one a tapped Tag's IsoDep talks to. */
    public static NfcLock current;

    public final LockCore core;
    public final byte[] mac;
    public String startVer = "08", endVer = "08";
    /** An admin has put the lock in IPA mode: the next phone to tap joins as a client. */
    public boolean ipaMode = false;
    /** The status of its auth reply in IPA mode: 0x0C, or 0x0F when it asks for its access code. */
    public int ipaStatus = 0x0C;

    private byte[] file = new byte[0];
    private int written = 0;
    private byte[] authTime = new byte[4];
    /** The FID of the phone of this session (its auth). */
    private byte[] sessionFID = new byte[16];
    private byte[] ipaFID;
    private int ipaSerial;

    public NfcLock(LockCore core, byte[] mac) {
        this.core = core;
        this.mac = mac;
    }

    public String mimeType() {
        return "pkinnomercy/" + core.model() + "/" + startVer + "/" + endVer + "/03";
    }

    /** The lock comes into the field: the tag the phone sees (its NDEF file holds the idle record). */
    public Tag tap() {
        current = this;
        file = withLength(record(0, 0, 0, new byte[0]));
        Bundle extras = new Bundle();
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, Arrays.copyOf(core.DID, 7)),
                ClassParameter.from(int[].class, new int[]{TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[]{extras}),
                ClassParameter.from(long.class, 1L));
    }

    /** The intent Android gives the main activity for a tap. */
    public Intent tapIntent() {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tap());
        return intent;
    }

    /** One APDU of the app; the answer ends with the status word. */
    public synchronized byte[] transceive(byte[] apdu) {
        if (apdu.length >= 5 && apdu[0] == 0 && apdu[1] == (byte) 0xD6) {
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
            if (file.length < offset + data.length)
                file = Arrays.copyOf(file, offset + data.length);
            System.arraycopy(data, 0, file, offset, data.length);
            if (offset == 0 && data.length > 2)
                written = data.length - 2;
            else if (offset == 0 && data.length == 2 && (data[0] != 0 || data[1] != 0))
                file = withLength(handle(Arrays.copyOfRange(file, 2, 2 + written)));
            return new byte[]{(byte) 0x90, 0x00};
        }
        if (apdu.length >= 5 && apdu[0] == 0 && apdu[1] == (byte) 0xB0) {
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int le = apdu[4] & 0xFF;
            byte[] out = Arrays.copyOf(Arrays.copyOfRange(file, Math.min(offset, file.length), Math.min(offset + le, file.length)), le + 2);
            out[le] = (byte) 0x90;
            out[le + 1] = 0x00;
            return out;
        }
        return new byte[]{0x6D, 0x00};
    }

    private byte[] handle(byte[] record) {
        int payload = 3 + (record[1] & 0xFF);
        if (record.length < payload + 4 || record[payload] != (byte) 0x80) {
            // a record with no command: the phone took its IPA answer
            if (ipaFID != null) {
                core.users.put(LockCore.hex(ipaFID), ipaSerial);
                ipaFID = null;
                ipaMode = false;
                return record(core.battery << 6, 0x03, 0x01, new byte[]{0});
            }
            return record(0x02, 0, 0, new byte[0]);
        }
        int cls = record[payload + 2] & 0xFF, sub = record[payload + 3] & 0xFF;
        int from = Math.min(payload + 5, record.length);
        int len = record.length > payload + 4 ? record[payload + 4] & 0xFF : 0;
        byte[] data = Arrays.copyOfRange(record, from, Math.min(from + len, record.length));
        if (cls == 0x03 && sub == 0x01) {
            core.received.add("0301");
            return ipa(data);
        }
        if (cls == 0x04 && sub == 0x04) {
            // [answer 16][credential, whole blocks][name length][name]: registered as BLE's [FID 16]
            // [TID serial 2][credential][name length][name] is, and done at once (NFC sends no 04 05)
            LockCore.Reply reply = core.handle(cls, sub, NDKactivity.CombineCode(Arrays.copyOf(sessionFID, 18), Arrays.copyOfRange(data, 16, data.length)));
            if ((reply.status & 0x3F) == 0)
                core.handle(0x04, 0x05, sessionFID);
            return record(reply.status, cls, sub, reply.data);
        }
        LockCore.Reply reply = core.handle(cls, sub, data);
        int status = reply.status;
        byte[] values = reply.data;
        if (cls == 0x02 && sub != 0x02 && sub != 0x05) {
            if (data.length >= 36)
                authTime = Arrays.copyOfRange(data, 32, 36);
            sessionFID = Arrays.copyOf(data, 16);
            if (ipaMode)
                status = ipaStatus;
        }
        if (cls == 0x01 && values.length > 16) {
            // the NFC pairing reads the firmware version (the reply's last 16 bytes) 10 bytes past where BLE's does
            int version = values.length - 16;
            values = NDKactivity.CombineCode(Arrays.copyOf(values, version + 10), Arrays.copyOfRange(values, version, values.length));
        }
        if (cls == 0x01)
            values = Arrays.copyOf(values, 119);    // room for the serial and hash key the NFC pairing reads
        return record(status, reply.cls, reply.sub, values);
    }

    /** 03 01 (FID 16, name 16, key seed 16, original code 16): the lock's key for the new client. */
    private byte[] ipa(byte[] d) {
        if (!ipaMode || d.length < 64)
            return record(0x02, 0x03, 0x01, new byte[0]);
        try {
            ipaFID = Arrays.copyOf(d, 16);
            ipaSerial = core.users.size();
            byte[] original = Arrays.copyOfRange(d, 48, 64);
            byte[] transport = Arrays.copyOf(NDKactivity.CallHashHMacFix(NDKactivity.CombineCode(original, authTime), API_SHA204.App_Key), 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(Arrays.copyOf(core.name.getBytes(), 16));
            out.write(core.DID);
            byte[] key = AESencrypt.AES_encrypt(core.didFidKey, transport);
            out.write(key);
            out.write(Arrays.copyOf(NDKactivity.CallHashHMacFix(NDKactivity.CombineCode(core.DID, key), transport), 16));
            out.write(new byte[]{0, (byte) ipaSerial});
            out.write(AccessRight.Std_AccessData);
            out.write(new byte[]{0, 0, 0, (byte) ipaSerial});      // SN
            out.write(new byte[]{0, 0, 0, 1});                      // rolling number
            return record(core.battery << 6, 0x03, 0x01, out.toByteArray());
        } catch (Exception e) {
            return record(0x02, 0x03, 0x01, new byte[0]);
        }
    }

    private byte[] record(int status, int cls, int sub, byte[] data) {
        byte[] type = mimeType().getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xD2);
        out.write(type.length);
        out.write(4 + data.length + 6);
        out.write(type, 0, type.length);
        out.write(status);
        out.write(cls);
        out.write(sub);
        out.write(data.length);
        out.write(data, 0, data.length);
        for (int i = 5; i >= 0; i--)
            out.write(mac[i]);
        return out.toByteArray();
    }

    private static byte[] withLength(byte[] record) {
        byte[] f = new byte[record.length + 2];
        f[0] = (byte) (record.length >> 8);
        f[1] = (byte) record.length;
        System.arraycopy(record, 0, f, 2, record.length);
        return f;
    }
}

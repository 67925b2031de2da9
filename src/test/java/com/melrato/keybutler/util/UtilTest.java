/*
 * Robolectric tests for two helpers: Cryptor's password-based AES encrypt and decrypt and its
 * SHA-256 hash, and Dates' parsing, formatting and minute differences.
 */
package com.melrato.keybutler.util;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nfc.api.general_fun.String_Byte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void aesRoundTripAndSha256() {
        String enc = Cryptor.encryptByAES("master", "secret text");
        assertNotEquals("secret text", enc);
        assertEquals("secret text", Cryptor.decryptByAES("master", enc));
        // Decrypting with a different master string gives null, not garbled text.
        assertNull(Cryptor.decryptByAES("other", enc));
        // The well-known SHA-256 digest of "abc", in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                String_Byte.bytArrayToHex(Cryptor.hashBySHA256("abc".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void datesConvert() {
        // A fixed zone makes parsing then formatting return the same text on any machine.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Date d = Dates.toDate("2026-03-01 10:30", "yyyy-MM-dd HH:mm", utc);
        assertEquals("2026-03-01 10:30", Dates.toString(d, "yyyy-MM-dd HH:mm", utc));
        Calendar c = Dates.toCalendar("2026-03-01 10:00", "yyyy-MM-dd HH:mm");
        // 10:00 to 11:30 is 90 minutes; both calendars are parsed the same way, so their zone does
        // not change the difference.
        assertEquals(90, Dates.diffInMinutes(c, Dates.toCalendar("2026-03-01 11:30", "yyyy-MM-dd HH:mm")));
        // Unparseable text gives null instead of throwing.
        assertNull(Dates.toCalendar("not a date", "yyyy-MM-dd"));
    }
}

/*
 * Checks the ten-byte daylight-saving record that time_zone_handle.getDST_Period gives for a zone
 * name. For Europe/Berlin, bytes 0–3 read as epoch seconds must land on a March Sunday at hour 0
 * Berlin time, and bytes 4–7 must land in October, with bytes 8 and 9 equal to 2 and 1. A zone
 * without daylight saving gives all zeros.
 */
package quaretor.server.time_zone;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import nfc.api.general_fun.String_Byte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneHandleTest {

    @Test
    public void dstPeriodGivesTheChangeDaysHourAndShift() {
        byte[] p = new time_zone_handle().getDST_Period("Europe/Berlin");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));

        // The int from the first four bytes is taken as seconds, and multiplying by the long 1000L
        // gives milliseconds without int overflow.
        c.setTimeInMillis(String_Byte.BytesToInt(new byte[]{p[0], p[1], p[2], p[3]}) * 1000L);
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(Calendar.SUNDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        c.setTimeInMillis(String_Byte.BytesToInt(new byte[]{p[4], p[5], p[6], p[7]}) * 1000L);
        assertEquals(Calendar.OCTOBER, c.get(Calendar.MONTH));
        assertEquals(2, p[8]);
        assertEquals(1, p[9]);
    }

    @Test
    public void zoneWithoutDstGivesZeros() {
        assertArrayEquals(new byte[10], new time_zone_handle().getDST_Period("Asia/Taipei"));
    }
}

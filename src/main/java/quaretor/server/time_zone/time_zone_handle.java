package quaretor.server.time_zone;

import com.melrato.keybutler.ota.storage.Infos;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nfc.api.general_fun.String_Byte;

/**
 * Time zone and daylight saving values in the layout the locks use (lock parameter "33").
 */
public class time_zone_handle {
    // the zone of the last getDST_Period call; IsInDST and getTimeZone_PairingSet use it
    private TimeZone zone = TimeZone.getDefault();

    public time_zone_handle() {
    }

    /**
     * This year's DST period of the zone ("" or null = the phone's zone), 10 bytes: [0..3] start
     * and [4..7] end as epoch seconds (big-endian) of the local midnight of the change day, [8]
     * the hour of the start change (hours after that midnight), [9] the shift in hours. All zero
     * for a zone without DST.
     */
    public byte[] getDST_Period(String timezone) {
        zone = (timezone == null || timezone.equals("")) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
        byte[] ret = new byte[10];

        Calendar day = Calendar.getInstance(zone);
        int year = day.get(Calendar.YEAR);
        day.clear();
        day.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        long start = -1, end = -1;
        int startHour = 0;
        boolean inDST = zone.inDaylightTime(day.getTime());
        while (day.get(Calendar.YEAR) == year) {
            Calendar next = (Calendar) day.clone();
            next.add(Calendar.DAY_OF_YEAR, 1);
            boolean nextInDST = zone.inDaylightTime(next.getTime());
            if (!inDST && nextInDST && start < 0) {
                start = day.getTimeInMillis();
                while (!zone.inDaylightTime(new Date(start + startHour * 3600000L)))
                    startHour++;
            } else if (inDST && !nextInDST && end < 0) {
                end = day.getTimeInMillis();
            }
            inDST = nextInDST;
            day = next;
        }
        if (start < 0 || end < 0)
            return ret;

        byte[] startBytes = String_Byte.IntToBytes((int) (start / 1000));
        byte[] endBytes = String_Byte.IntToBytes((int) (end / 1000));
        for (int i = 0; i < 4; i++) {
            ret[i] = startBytes[i];
            ret[i + 4] = endBytes[i];
        }
        ret[8] = (byte) startHour;
        ret[9] = (byte) (zone.getDSTSavings() / 3600000);
        return ret;
    }

    public String getSystemTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    public boolean IsInDST(Date date) {
        return zone.inDaylightTime(date);
    }

    /**
     * The zone byte for pairing: the standard offset of the zone in quarter hours, plus the given
     * DST shift in hours.
     */
    public byte getTimeZone_PairingSet(byte dstShift) {
        return (byte) (zone.getRawOffset() / 900000 + dstShift * 4);
    }

    /**
     * The lock's zone offset in minutes now; 1 when no zone is stored for the lock.
     */
    public int Show_TimeZone_Minute(String DID_Str) {
        String timezone = Infos.singleton().getTimeZoneID(DID_Str);
        if (timezone == null || timezone.equals(""))
            return 1;
        return TimeZone.getTimeZone(timezone).getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * The phone's zone offset in minutes now.
     */
    public int getTimeZone_Offset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
}

package com.melrato.keybutler.accessright.model;

import java.io.Serializable;

/**
 * One access right in the form of its 16 bytes (see nfc.api.AccessRight.ToAccessData and
 * AccessDataToByte for the byte layout). Dates are whole UTC days since 1970-01-01 and times are
 * UTC minutes of the day.
 */
public class AccessData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int StartDate;
	public int StartTime;
	/** Minutes of the daily window; 0 for one-time access. */
	public int Duration;
	public int EndDate;
	public int EndTime;
	/** Bit d set for Calendar.DAY_OF_WEEK d (1 = Sunday .. 7 = Saturday); bit 0 is a marker. */
	public int WeekMark;
	/** Bit d of the 32-bit mask is day d of the month, bit d%8 of MonthMark[d/8]. */
	public byte[] MonthMark = new byte[4];
	public int PatternNO;
	/** Text form of the right; not part of the 16 bytes. */
	public String PrimitiveData = "";

	public AccessData() {
	}
}

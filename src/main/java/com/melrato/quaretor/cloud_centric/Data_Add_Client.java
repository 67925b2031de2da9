package com.melrato.quaretor.cloud_centric;

/**
 * The request bodies of the client calls (API_Update_Client).
 */
public class Data_Add_Client {

	/** A client of a lock and its access right. */
	public static class Add_Client_V2_Data {
		public String DID_Str, FID_Str;
		public AccessRight_Data_PK AR_Data_PK;

		public Add_Client_V2_Data() {
		}
	}

	/**
	 * mode 0 standard (all time), 1 once, 2 a window from start to end ("year_month_day_hour_min",
	 * UTC, months from 1); count is the number of uses, 0 for no limit.
	 */
	public static class AccessRight_Data_PK {
		public int mode, count;
		public String start, end;

		public AccessRight_Data_PK() {
		}
	}
}

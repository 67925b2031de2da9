package nfc.api;

public class API_Pairing {
	/** The time (Unix seconds, 4 bytes big-endian) that the pair-in request carried. */
	public static byte[] newTime;
}

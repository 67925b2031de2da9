package nfc.api;

public class MimeTypeWrape {

	/**
	 * The head of an NDEF short record of a MIME type (NFC Forum NDEF: MB, ME, SR, TNF 2), then the
	 * type: mime.length() + 3 bytes. payloadLen leaves out the two version bytes that
	 * IdoDep_Access.TransceiveTag inserts after the head, so the record's payload length is
	 * payloadLen + 2.
	 */
	public static byte[] MimeTypePrecode(String mime, int payloadLen) {
		byte[] type = mime.getBytes();
		byte[] head = new byte[type.length + 3];
		head[0] = (byte) 0xD2;
		head[1] = (byte) type.length;
		head[2] = (byte) (payloadLen + 2);
		System.arraycopy(type, 0, head, 3, type.length);
		return head;
	}
}

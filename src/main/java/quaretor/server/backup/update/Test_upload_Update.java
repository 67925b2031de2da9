package quaretor.server.backup.update;

/**
 * What the upload side last collected; a restore drops it.
 */
public class Test_upload_Update {
	public static Object new_test;
}

/*
 * Checks that Scramble_SIM maps a device id to a fixed install id: the same input gives the same
 * result, and the result is 32 characters long.
 */
package general.ssl.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Scramble_FunTest {

	@Test
	public void sameDeviceIdGivesTheSameInstallIdAndAnotherADifferentOne() {
		String id = Scramble_Fun.Scramble_SIM("9774d56d682e549c");

		assertEquals(id, Scramble_Fun.Scramble_SIM("9774d56d682e549c"));
		// The two inputs differ only in their last character, so that single change must show in
		// the result.
		assertNotEquals(id, Scramble_Fun.Scramble_SIM("9774d56d682e549d"));
		// It also serves as a 16-byte AES key (Internal_file_stream).
		assertEquals(32, id.length());
	}
}

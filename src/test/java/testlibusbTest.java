import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class testlibusbTest {
	@Test
	public void bytesToHexIsUpperCaseTwoDigitsPerByte() {
		assertEquals("00FD0A7F80FF", testlibusb.bytesToHex(new byte[] { 0x00, (byte) 0xFD, 0x0A, 0x7F, (byte) 0x80, (byte) 0xFF }));
	}
}

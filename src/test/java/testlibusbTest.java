/*
 * Tests the testlibusb helpers: hex formatting, the frames main prints, and payloads sent through
 * transcieve to the USB reader, which exchange opens for one call and releases in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.usb4java.DeviceHandle;
import org.usb4java.LibUsb;

// The exchanges need reader C251:130A: here, the stand-in stubs/reader.py runs these tests.
public class testlibusbTest {
	@Test
	public void bytesToHexIsUpperCaseTwoDigitsPerByte() {
		assertEquals("00FD0A7F80FF", testlibusb.bytesToHex(new byte[] { 0x00, (byte) 0xFD, 0x0A, 0x7F, (byte) 0x80, (byte) 0xFF }));
	}

	@Test
	public void mainPrintsBothExchanges() {
		// The expected frames assume this static counter starts at zero, so it is reset first.
		testlibusb.Cmd_ID = 0;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			testlibusb.main(new String[0]);
		} finally {
			// Restored in finally so later tests print normally even if main throws.
			System.setOut(out);
		}
		// The trailing empty string makes the joined text end with a separator, matching the
		// newline after the last printed line.
		assertEquals(String.join(System.lineSeparator(), "FD00000501EF93FE", "FD000000050146A0FE", "FD0001050133C9FE",
				"FD0001000501FF02BCFE", ""), printed.toString());
	}

	@Test
	public void transcieveReturnsPayloadHoldingFrameMarkers() throws Exception {
		// FD and FE also open and close main's frames; the payload must come back unchanged
		// anyway.
		byte[] payload = { 0x05, (byte) 0xFD, (byte) 0xFE, (byte) 0xFF, 0x01 };
		assertArrayEquals(payload, exchange(payload));
	}

	@Test
	public void emptyCommandGetsTooShortAnswer() {
		Exception e = assertThrows(Exception.class, () -> exchange(new byte[0]));
		assertEquals("IFD_COMMUNICATION_ERROR", e.getMessage());
	}

	private static byte[] exchange(byte[] data) throws Exception {
		assertEquals(LibUsb.SUCCESS, LibUsb.init(null));
		DeviceHandle handle = LibUsb.openDeviceWithVidPid(null, testlibusb.USB_VID, testlibusb.USB_PID);
		// openDeviceWithVidPid returns null when no matching device is found.
		assertNotNull("no reader C251:130A: run the tests under stubs/reader.py", handle);
		try {
			return testlibusb.transcieve(handle, data);
		} finally {
			LibUsb.close(handle);
			LibUsb.exit(null);
		}
	}
}

/*
 * Sends a framed command to a USB device over bulk endpoints and returns the payload of its framed
 * reply. main opens the device by vendor and product id, calls transcieve twice with the same
 * payload, then closes the handle and the default context. transcieve builds the frame (start
 * byte, sequence, command id, payload, CRC-16, end byte, with byte stuffing), writes it, and reads
 * one reply. It then unstuffs the reply, checks its CRC and strips the header. The static Cmd_ID
 * counter is shared state that each transcieve call advances.
 */
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.usb4java.DeviceHandle;
import org.usb4java.LibUsb;

public class testlibusb {
	static final short USB_VID = (short) 0xC251;
	static final short USB_PID = 0x130A;
	static final byte USB_EP_WRITE = 0x02;
	static final byte USB_EP_READ = (byte) 0x82;
	static final int TIMEOUT = 1000;
	static final int SCR_BUFFER_SIZE = 320;
	static final int SCR_MAX_PACKET_SIZE = 64;
	/**
	 * Round up to nearest multiple of 64: 320 + 63 = 383, divided by 64 gives 5, times 64 gives 320.
	 */
	static final int SCR_ALIGNED_BUFFER_SIZE = ((SCR_BUFFER_SIZE + SCR_MAX_PACKET_SIZE - 1) / SCR_MAX_PACKET_SIZE) * SCR_MAX_PACKET_SIZE;
	/**
	 * Placed in the frame and then incremented by every transcieve call, even one that later
	 * fails, so main's second call sends id 1; as a byte it wraps from 127 to -128.
	 */
	static byte Cmd_ID = 0;

	final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking to 0..255 keeps negative bytes from indexing out of range, e.g. (byte) 0xFD
			// gives 253 and prints "FD".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	private static boolean writeToUsb(DeviceHandle handle, byte[] dataOut) {
		// usb4java bulk transfers take a direct buffer, so the bytes are copied into native memory
		// first.
		ByteBuffer bufOut = ByteBuffer.allocateDirect(dataOut.length);
		bufOut.put(dataOut);
		IntBuffer len = IntBuffer.allocate(1);
		int result = LibUsb.bulkTransfer(handle, USB_EP_WRITE, bufOut, len, TIMEOUT);

		switch (result) {
		case LibUsb.ERROR_TIMEOUT:
			return false;

		case LibUsb.SUCCESS:
			// A short write is only logged; the method still reports success.
			if (len.get() != dataOut.length) {
				System.out.println("Data transfer issue [write] Requested: " + dataOut.length + "\nTransferred: " + len.get(0));
			}
			return true;
		default: // io error
			System.out.println("Data transfer issue [write] Returned: " + result);
			break;
		}

		return false;
	}

	private static byte[] readFromUsb(DeviceHandle handle) {
		byte[] result = null;

		// One transfer of up to 4096 bytes is read; a timeout leaves result null, which transcieve
		// treats as a communication error.
		ByteBuffer bufIn = ByteBuffer.allocateDirect(4096);
		IntBuffer ln = IntBuffer.allocate(1);
		int resp = LibUsb.bulkTransfer(handle, USB_EP_READ, bufIn, ln, TIMEOUT);

		switch (resp) {
		case LibUsb.ERROR_TIMEOUT: // timed out
			break;

		case LibUsb.SUCCESS:
			result = new byte[ln.get()];
			bufIn.get(result);
			break;

		default: // io error
			System.out.println("Data transfer issue [read] Returned: " + resp);
			break;
		}

		return result;
	}

	private static int UEM_ByteStuff(byte[] buf, int offset, byte val) {
		// Values 0xFD to 0xFF (start, end and escape) go out as 0xFF followed by 0xFF minus the
		// value, e.g. 0xFE becomes FF 01; the returned offset is past what was written.
		if ((val & 0xFF) < 0xFD) {
			buf[offset++] = val;
		} else {
			buf[offset++] = (byte) 0xFF;
			buf[offset++] = (byte) (0xFF - val);
		}
		return offset;
	}

	// CRC-16 byte update with reflected polynomial 0x8408
	private static short UEM_CalculateFCS(short fcs, byte val) {
		// The byte is mixed into the low byte of the running CRC, shifted bit by bit, then XORed
		// with the old high byte. The 0xFFFF masks stop sign extension when the short is shifted
		// as an int.
		short tmp = (short) ((val ^ (0xFFFF & fcs)) & 0xFF);
		for (byte i = 8; i > 0; i--) {
			if ((tmp & 1) == 1) {
				tmp = (short) (((0xFFFF & tmp) >> 1) ^ 0x8408);
			} else {
				tmp = (short) ((0xFFFF & tmp) >> 1);
			}
		}

		return (short) ((0xFFFF & tmp) ^ ((0xFFFF & fcs) >> 8));
	}

	public static byte[] transcieve(DeviceHandle handle, byte[] data) throws Exception {

		// In the worst case each stuffed byte doubles: 1 + 1 + 2 + 2n + 4 + 1 = 2n + 9. The
		// 320-byte buffer therefore fits any payload of up to 155 bytes.
		byte[] buffer = new byte[SCR_BUFFER_SIZE];
		int bufferLen = 0;
		short dataFcs = (short) 0xFFFF;
		// Default falls into case 0, so every Cmd_ID gets the same header, and the sequence byte
		// is always 0.
		switch (Cmd_ID) {
		default:
		case 0:
			buffer[bufferLen++] = (byte) 0xFD; // stx
			// The CRC covers the unstuffed sequence, command id and payload, not the start and end
			// bytes.
			dataFcs = UEM_CalculateFCS(dataFcs, (byte) 0x00); // Calc FCS for sequence
			bufferLen = UEM_ByteStuff(buffer, bufferLen, (byte) 0x00); // Sequence
			dataFcs = UEM_CalculateFCS(dataFcs, Cmd_ID); // CmdID
			bufferLen = UEM_ByteStuff(buffer, bufferLen, Cmd_ID++);
			break;
		}
		// construct cmd,payload

		for (int i = 0; i < data.length; i++) {
			dataFcs = UEM_CalculateFCS(dataFcs, data[i]);
			bufferLen = UEM_ByteStuff(buffer, bufferLen, data[i]);
		}
		dataFcs ^= 0xFFFF;

		// The CRC is complemented, then sent low byte first, each byte stuffed.
		bufferLen = UEM_ByteStuff(buffer, bufferLen, (byte) (dataFcs & 0xff)); // FCS
		bufferLen = UEM_ByteStuff(buffer, bufferLen, (byte) ((dataFcs >> 8) & 0xff));
		buffer[bufferLen++] = (byte) 0xFE; // etx

		byte[] arr = Arrays.copyOfRange(buffer, 0, bufferLen);
		System.out.println(bytesToHex(arr));
		if (!writeToUsb(handle, arr))
			throw new Exception("IFD_COMMUNICATION_ERROR");
		byte[] result = readFromUsb(handle);
		if (result == null)
			throw new Exception("IFD_COMMUNICATION_ERROR");

		System.out.println(bytesToHex(result));
		// reply must hold at least stx, seq, command id, fcs and etx
		if (result.length < 8)
			throw new Exception("IFD_COMMUNICATION_ERROR");

		if (result[0] != (byte) 0xfd)
			throw new Exception("IFD_COMMUNICATION_ERROR");

		if (result[result.length - 1] != (byte) 0xfe)
			throw new Exception("IFD_COMMUNICATION_ERROR");

		// unstuff byte
		int c = 0;
		// Unstuffs in place from index 0, dropping the start and end bytes. The write index c
		// never passes the read index i, so no unread byte is overwritten.
		for (int i = 1; i < result.length - 1; i++) {
			if (result[i] == (byte) 0xFF)
				result[c++] = (byte) (0xFF - result[++i]);
			else
				result[c++] = result[i];

		}
		int i = 0;
		if (c < 6) {
			throw new Exception("IFD_COMMUNICATION_ERROR");
		}
		// verify fcs
		dataFcs = (short) 0xFFFF;
		for ( i = 0; i < c-2; i++) {
			dataFcs = UEM_CalculateFCS(dataFcs, result[i]);
		}
		dataFcs ^= 0xFFFF;
		// After the loop i equals c-2, so these two bytes are the received CRC, low byte first.
		if (dataFcs != (short) ((result[i] & 0xFF) | ((result[i+1] & 0xFF) << 8)))
			throw new Exception("IFD_COMMUNICATION_ERROR");
		// Drops the first three decoded bytes and the trailing two CRC bytes.
		return Arrays.copyOfRange(result, 3, c-2);//return only payload
	}

	public static void main(String[] args) {

		// Initialize the libusb context
		int result = LibUsb.init(null); // null selects the default context
		if (result != LibUsb.SUCCESS) {
			// Unable to initialize libusb.
			return;
		}
		// open device
		DeviceHandle handle = LibUsb.openDeviceWithVidPid(null, USB_VID, USB_PID);
		if (handle == null) {
			LibUsb.exit(null);
			return;
		}
		try {
			transcieve(handle, new byte[] { 0x05, 0x01 });
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		try {
			// Pauses 200 ms between the two attempts; an interruption is ignored.
			Thread.sleep(200);
		} catch (Exception e) {
		}
		// second attempt
		try {
			transcieve(handle, new byte[] { 0x05, 0x01 });
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		LibUsb.close(handle);
		LibUsb.exit(null);
	}

}

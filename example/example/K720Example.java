/*
 * Example: what an app does with the library, here on the dispenser stand-in, first over a socat
 * pty, then over USB. Robolectric plays the Android host and gives the Context; nothing is
 * asserted, each step's result is printed. Run it with
 *   mvn -q test -Dtest=K720Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import FendaTor.K720_Serial;
import FendaTor.K720_USB;

import android.content.Context;

import dispenser.Dispenser;
import dispenser.SerialLink;
import dispenser.UsbLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public class K720Example {

	/**
	 * Zero prints OK. Any other code is looked up with ErrorCode in language 1, the English table,
	 * so an unknown code prints "Undefine Error Code".
	 */
	static void print(String step, int code) {
		System.out.println(step + ": " + code + " (" + (code == 0 ? "OK" : K720_Serial.ErrorCode(code, 1)) + ")");
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Try-with-resources closes the link after the serial steps, even if one throws.
		// K720_CommClose below still has to release the driver's side first.
		try (SerialLink link = new SerialLink(new Dispenser())) {
			K720_Serial k720 = new K720_Serial();
			String[] info = new String[2];
			// Logging is switched on before the port is opened, so every later call can leave its
			// line in a dated file under target/example-log.
			K720_Serial.setlog(context, true, "target/example-log");
			print("K720_CommOpen " + link.port(), k720.K720_CommOpen(link.port()));

			String[] dll = new String[1];
			print("K720_GetDllVersion", k720.K720_GetDllVersion(dll));
			System.out.println("  library version: " + dll[0]);
			// A successful test at address 0 stores 0 in the static K720_Serial.m_MacAddr, which
			// the calls below pass on.
			print("K720_AutoTestMac 0", k720.K720_AutoTestMac((byte) 0, info));

			byte[] version = new byte[32];
			print("K720_GetVersion", k720.K720_GetVersion(K720_Serial.m_MacAddr, version, info));
			// The 32-byte buffer is longer than the text. trim drops the trailing zero bytes,
			// since it removes every character up to the space.
			System.out.println("  device version: " + new String(version, "US-ASCII").trim());

			byte[] dev = new byte[1], channel = new byte[1], box = new byte[1], retain = new byte[1];
			print("K720_CheckCardPosition", k720.K720_CheckCardPosition(dev, channel, box, retain));
			// Each one-byte array receives a single ASCII character, so it is printed as a char.
			System.out.println("  device " + (char) dev[0] + ", channel " + (char) channel[0] + ", card box "
					+ (char) box[0] + ", retain box " + (char) retain[0]);

			// '0' moves a card from the box to the read position. The card commands below need it
			// there, or they fail with 0x40.
			print("K720_MoveCard('0') dispense", k720.K720_MoveCard((byte) '0'));

			byte[] id = new byte[4], block = new byte[16];
			print("K720_S50GetCardID", k720.K720_S50GetCardID(K720_Serial.m_MacAddr, id, info));
			System.out.println("  card ID: " + K720_Serial.ByteArrayToString(id, id.length));
			// Six 0xFF bytes, written as -1, which is key A in every sector trailer of a new card.
			byte[] key = { -1, -1, -1, -1, -1, -1 };
			// Key type 0x30 selects key A. The key has to be loaded first, because the card only
			// reads blocks of the loaded sector.
			print("K720_S50LoadSecKey sector 0, key A", k720.K720_S50LoadSecKey(K720_Serial.m_MacAddr, (byte) 0, (byte) 0x30, key, info));
			// Block 0 holds the four UID bytes and their XOR, so the printed block starts with the
			// card ID shown above.
			print("K720_S50ReadBlock sector 0, block 0", k720.K720_S50ReadBlock(K720_Serial.m_MacAddr, (byte) 0, (byte) 0, block, info));
			System.out.println("  block: " + K720_Serial.ByteArrayToString(block, block.length));
			print("K720_MoveCard('2') eject", k720.K720_MoveCard((byte) '2'));
			print("K720_CommClose", k720.K720_CommClose());
		}

		// The USB part needs the device attached before K720_OpenRU; otherwise the open fails with
		// -100.
		UsbLink.attach(context, new Dispenser());
		K720_USB usb = new K720_USB();
		print("K720_OpenRU", usb.K720_OpenRU(context));
		byte[] version = new byte[32];
		// K720_USB keeps its own static address, and its calls take no info array.
		print("K720_GetVersion", usb.K720_GetVersion(K720_USB.m_MacAddr, version));
		System.out.println("  device version: " + new String(version, "US-ASCII").trim());
		print("K720_MoveCard('0') dispense", usb.K720_MoveCard((byte) '0'));
		byte[] id = new byte[4];
		print("K720_S50GetCardID", usb.K720_S50GetCardID(K720_USB.m_MacAddr, id));
		// The static helper from K720_Serial formats the USB bytes too.
		System.out.println("  card ID: " + K720_Serial.ByteArrayToString(id, id.length));
		// '3' sends the card to the retain box instead of ejecting it.
		print("K720_MoveCard('3') retain", usb.K720_MoveCard((byte) '3'));
		print("K720_CloseRU", usb.K720_CloseRU());
	}
}

/*
 * Runs the serial tests' kinds of checks on K720_USB, whose calls take no info array. Each test
 * registers its Dispenser with UsbLink.attach before K720_OpenRU, and the @After method closes
 * again. It also covers calls that only the USB tests use here: hardware version, raw status
 * bytes, count sums and clearing the sent count.
 */
package FendaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import dispenser.Dispenser;
import dispenser.UsbLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public class K720UsbTest {

	static final byte[] NEW_KEY = { -1, -1, -1, -1, -1, -1 };

	/**
	 * JUnit makes a new instance for each test, so every test gets its own Dispenser and K720_USB.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final Dispenser device = new Dispenser();
	private final K720_USB usb = new K720_USB();

	private void open() {
		// The device must be attached before K720_OpenRU. Without it the open fails, as the first
		// test shows.
		UsbLink.attach(context, device);
		assertEquals(0, usb.K720_OpenRU(context));
	}

	private void dispense(String type) {
		open();
		device.cardType = type;
		assertEquals(0, usb.K720_MoveCard((byte) '0'));
	}

	@After
	public void close() {
		usb.K720_CloseRU();
	}

	@Test
	public void openFindsOnlyARegisteredDevice() {
		// No device has been attached yet, so the open returns -100.
		assertEquals(-100, usb.K720_OpenRU(context));
		open();
		assertEquals(0, usb.K720_CloseRU());
	}

	@Test
	public void bothVersionsAreTheDeviceTexts() {
		open();
		byte[] version = new byte[device.version.length()], hardware = new byte[device.hardwareVersion.length()];
		assertEquals(0, usb.K720_GetVersion((byte) 0, version));
		assertEquals(device.version, new String(version, StandardCharsets.US_ASCII));
		assertEquals(0, usb.K720_GetHardVersion((byte) 0, hardware));
		assertEquals(device.hardwareVersion, new String(hardware, StandardCharsets.US_ASCII));
	}

	@Test
	public void statusAndAutoTestMac() {
		open();
		assertEquals(0, usb.K720_AutoTestMac((byte) 0));
		// The device sits at address 0. Testing address 4 gets -109, whereas the serial driver
		// only reports a non-zero code.
		assertEquals(-109, usb.K720_AutoTestMac((byte) 4));
		byte[] dev = new byte[1], channel = new byte[1], box = new byte[1], retain = new byte[1];
		assertEquals(0, usb.K720_CheckCardPosition(dev, channel, box, retain));
		assertEquals('3', channel[0]);
		assertEquals(0, usb.K720_MoveCard((byte) '0'));
		assertEquals(0, usb.K720_CheckCardPosition(dev, channel, box, retain));
		assertEquals('2', channel[0]);
		byte[] status = new byte[4];
		// checkstatus returns the device's four sensor bytes unchanged.
		assertEquals(0, usb.K720_checkstatus(status));
		assertArrayEquals(device.sensors(), status);
	}

	@Test
	public void movesCardsToEachPlaceAndRefusesAnEmptyEject() {
		open();
		// With 3 cards: an eject with no card fails. A dispense and an eject leave 2 cards, a
		// dispense and a retain leave 1, and a dispense followed by '4' returns that card, so 1
		// remains and the channel ends empty.
		device.boxCount = 3;
		assertEquals(0xa4, usb.K720_MoveCard((byte) '2'));
		assertEquals(0, usb.K720_MoveCard((byte) '0'));
		assertEquals(0, usb.K720_MoveCard((byte) '2'));
		assertEquals(Dispenser.NONE, device.position);
		assertEquals(0, usb.K720_MoveCard((byte) '0'));
		assertEquals(0, usb.K720_MoveCard((byte) '3'));
		assertEquals(1, device.retainCount);
		assertEquals(0, usb.K720_MoveCard((byte) '0'));
		assertEquals(0, usb.K720_MoveCard((byte) '4'));
		assertEquals(1, device.boxCount);
		assertEquals(Dispenser.NONE, device.position);
	}

	@Test
	public void sendCmdMovesTheCard() {
		open();
		assertEquals(0, usb.K720_SendCmd((byte) 0, new byte[] { 'F', 'C', '7' }, 3));
		assertEquals(Dispenser.READ, device.position);
	}

	@Test
	public void s50BlockAndValue() {
		dispense("S50");
		byte[] id = new byte[4], block = new byte[16];
		assertEquals(0, usb.K720_S50GetCardID((byte) 0, id));
		// Card starts every 4- and 7-byte UID with 0x5A; 8-byte 15693 UIDs start with 0xE0.
		assertEquals(0x5A, id[0] & 0xff);
		assertEquals(0, usb.K720_S50LoadSecKey((byte) 0, (byte) 3, (byte) 0x30, NEW_KEY));
		assertEquals(0, usb.K720_S50WriteBlock((byte) 0, (byte) 3, (byte) 0, K720SerialCardTest.bytes(3, 16)));
		assertEquals(0, usb.K720_S50ReadBlock((byte) 0, (byte) 3, (byte) 0, block));
		assertArrayEquals(K720SerialCardTest.bytes(3, 16), block);
		// 10 + 5 - 1 = 14. It is the low byte of the little-endian value, so block[0] holds it
		// whole.
		assertEquals(0, usb.K720_S50InitValue((byte) 0, (byte) 3, (byte) 1, new byte[] { 10, 0, 0, 0 }));
		assertEquals(0, usb.K720_S50Increment((byte) 0, (byte) 3, (byte) 1, new byte[] { 5, 0, 0, 0 }));
		assertEquals(0, usb.K720_S50Decrement((byte) 0, (byte) 3, (byte) 1, new byte[] { 1, 0, 0, 0 }));
		assertEquals(0, usb.K720_S50ReadBlock((byte) 0, (byte) 3, (byte) 1, block));
		assertEquals(14, block[0]);
		// Key type 0x31 compares against trailer bytes 10-15 (key B). A mismatch gets 0x43.
		assertEquals(0x43, usb.K720_S50LoadSecKey((byte) 0, (byte) 4, (byte) 0x31, new byte[6]));
		assertEquals(0, usb.K720_S50Halt((byte) 0));
	}

	@Test
	public void s70ValueBlockAboveSector32CarriesItsMappedAddress() {
		dispense("S70");
		byte[] block = new byte[16];
		assertEquals(0, usb.K720_S70LoadSecKey((byte) 0, (byte) 34, (byte) 0x30, NEW_KEY));
		assertEquals(0, usb.K720_S70InitValue((byte) 0, (byte) 34, (byte) 2, new byte[] { 7, 0, 0, 0 }));
		assertEquals(0, usb.K720_S70ReadBlock((byte) 0, (byte) 34, (byte) 2, block));
		// Sector 34, block 2 maps to block 128 + (34 - 32) * 16 + 2 = 162. This needs the byte
		// cast, since it doesn't fit a signed byte.
		byte addr = (byte) (128 + 2 * 16 + 2);
		assertArrayEquals(new byte[] { 7, 0, 0, 0 }, Arrays.copyOf(block, 4));
		assertArrayEquals(new byte[] { addr, (byte) ~addr, addr, (byte) ~addr }, Arrays.copyOfRange(block, 12, 16));
	}

	@Test
	public void ultralightWriteAndRead() {
		dispense("UL");
		byte[] id = new byte[7], pages = new byte[16];
		assertEquals(0, usb.K720_ULGetCardID((byte) 0, id));
		assertEquals(0x5A, id[0] & 0xff);
		// K720_WriteBlock, not an Ultralight-named call, writes pages 8-11 of the Ultralight card.
		assertEquals(0, usb.K720_WriteBlock((byte) 0, (byte) 8, K720SerialCardTest.bytes(20, 16)));
		assertEquals(0, usb.K720_ULReadBlock((byte) 0, (byte) 8, pages));
		assertArrayEquals(K720SerialCardTest.bytes(20, 16), pages);
	}

	@Test
	public void iso15693WriteReadAndLock() {
		dispense("15693");
		byte[] uid = new byte[8], data = new byte[4], count = new byte[1], locks = new byte[1];
		assertEquals(0, usb.K720_15693GetUid((byte) 0, uid));
		assertEquals(0, usb.K720_15693WriteData((byte) 0, true, uid, (byte) 5, (byte) 1, K720SerialCardTest.bytes(1, 4), count));
		// The UID is passed with the address flag false. The read still succeeds, as it would in
		// non-addressed mode.
		assertEquals(0, usb.K720_15693ReadData((byte) 0, false, uid, (byte) 5, (byte) 1, data, count));
		assertArrayEquals(K720SerialCardTest.bytes(1, 4), data);
		assertEquals(0, usb.K720_15693LockBlock((byte) 0, true, uid, (byte) 5));
		assertEquals(0, usb.K720_15693ReadSafeBit((byte) 0, true, uid, (byte) 5, (byte) 1, count, locks));
		assertEquals(1, locks[0]);
	}

	@Test
	public void cpuCardApduReachesTheCard() {
		dispense("CPU");
		byte[] atr = new byte[8], rch = new byte[1], answer = new byte[64];
		int[] length = new int[1];
		assertEquals(0, usb.K720_CPUCardPowerOn((byte) 0, atr));
		assertEquals(0x3B, atr[0]);
		// GET CHALLENGE with Le 8: Card returns 8 random bytes followed by 90 00. The answer is
		// therefore 10 bytes long, with the status at 8-9, and the echoed channel byte is kept out
		// of it.
		byte[] challenge = { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };
		assertEquals(0, usb.K720_CPUAPDU((byte) 0, (byte) 1, challenge.length, challenge, rch, answer, length));
		assertEquals(10, length[0]);
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, Arrays.copyOfRange(answer, 8, 10));
	}

	@Test
	public void autoTestRfidCardReportsTheCardType() {
		dispense("UL");
		// Exactly two bytes are needed for "UL", so no trimming is needed.
		byte[] type = new byte[2];
		assertEquals(0, usb.K720_AutoTestRFIDCard((byte) 0, type));
		assertEquals("UL", new String(type, StandardCharsets.US_ASCII));
	}

	@Test
	public void countSumAndClearSendCount() {
		open();
		device.counters = new long[] { 40, 30, 2, 1 };
		byte[] counts = new byte[16];
		assertEquals(0, usb.K720_GetCountSum((byte) 0, counts));
		// The four counters come back as big-endian 4-byte integers filling the 16 bytes.
		ByteBuffer b = ByteBuffer.wrap(counts).order(ByteOrder.BIG_ENDIAN);
		assertArrayEquals(new int[] { 40, 30, 2, 1 }, new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt() });
		assertEquals(0, usb.K720_ClearSendCount((byte) 0, counts));
		// Clearing the sent count zeroes only the device's first counter.
		assertEquals(0, device.counters[0]);
	}
}

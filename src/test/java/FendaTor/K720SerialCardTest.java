/*
 * Tests the RF card commands of K720_Serial over the serial link, with one card kind per test: S50
 * and S70 blocks, values and keys, Ultralight pages, ISO 15693 data, AFI, DSFID and locks, CPU
 * card APDUs, and card-type detection. Each test first dispenses a card with MoveCard('0'),
 * because a card command on an empty channel fails with 0x40. SerialDeviceCase builds a new
 * Dispenser and port for every test, so card state never carries from one test to the next.
 */
package FendaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dispenser.Dispenser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class K720SerialCardTest extends SerialDeviceCase {

	/**
	 * Matches the six 0xFF bytes that Card puts into key A and key B of every sector trailer on a
	 * new card.
	 */
	static final byte[] NEW_KEY = { -1, -1, -1, -1, -1, -1 };

	/**
	 * The kind is set before the move, because the tests rely on the dispensed card being of this
	 * kind.
	 */
	private void dispense(String type) {
		device.cardType = type;
		assertEquals(0, k720.K720_MoveCard((byte) '0'));
	}

	/**
	 * Fills count bytes counting up from from. For example, bytes(1, 16) is 1..16 and bytes(70, 8)
	 * is 70..77; values above 127 wrap through the byte cast.
	 */
	static byte[] bytes(int from, int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++)
			b[i] = (byte) (from + i);
		return b;
	}

	@Test
	public void s50BlocksValuesKeysAndHalt() {
		dispense("S50");
		byte[] block = new byte[16];
		// Key type 0x30 makes Card compare the key with trailer bytes 0-5 (key A). Any other type
		// compares it with bytes 10-15. A matching key makes sector 1 the only sector whose blocks
		// can be read or written.
		assertEquals(0, k720.K720_S50LoadSecKey((byte) 0, (byte) 1, (byte) 0x30, NEW_KEY, info));
		// Card only accepts a write to a block inside the loaded sector; any other block fails
		// with 0x46. Card also refuses block 0, so a write to sector 0, block 0 would fail even
		// with its key loaded.
		assertEquals(0, k720.K720_S50WriteBlock((byte) 0, (byte) 1, (byte) 1, bytes(1, 16), info));
		assertEquals(0, k720.K720_S50ReadBlock((byte) 0, (byte) 1, (byte) 1, block, info));
		assertArrayEquals(bytes(1, 16), block);

		// Builds 100 as four little-endian bytes, {100, 0, 0, 0}, which is the order in which Card
		// reads value blocks.
		byte[] hundred = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(100).array();
		assertEquals(0, k720.K720_S50InitValue((byte) 0, (byte) 1, (byte) 2, hundred, info));
		// Card only changes a value when bytes 0-11 hold v, ~v, v. InitValue must lay the block
		// out that way, or the increment fails with 0x49.
		assertEquals(0, k720.K720_S50Increment((byte) 0, (byte) 1, (byte) 2, new byte[] { 25, 0, 0, 0 }, info));
		assertEquals(0, k720.K720_S50Decrement((byte) 0, (byte) 1, (byte) 2, new byte[] { 5, 0, 0, 0 }, info));
		assertEquals(0, k720.K720_S50ReadBlock((byte) 0, (byte) 1, (byte) 2, block, info));
		// 100 + 25 - 5 = 120. This is read back from bytes 0-3 in little-endian order.
		assertEquals(120, ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// Bytes 12-15 hold the address byte as a ~a a ~a. Sector 1, block 2 is absolute block 1*4
		// + 2 = 6, hence 6 and ~6.
		assertArrayEquals(new byte[] { 6, ~6, 6, ~6 }, Arrays.copyOfRange(block, 12, 16));

		// Card clears the loaded sector before comparing keys, so a wrong key both fails with 0x43
		// and leaves no sector loaded. That is why the following read gets 0x45.
		assertEquals(0x43, k720.K720_S50LoadSecKey((byte) 0, (byte) 2, (byte) 0x30, new byte[6], info));
		assertEquals(0x45, k720.K720_S50ReadBlock((byte) 0, (byte) 2, (byte) 0, block, info));
		// After a halt, Card answers 0x41 to every command except reactivation (0x30), so even the
		// right key is refused.
		assertEquals(0, k720.K720_S50Halt((byte) 0, info));
		assertEquals(0x41, k720.K720_S50LoadSecKey((byte) 0, (byte) 1, (byte) 0x30, NEW_KEY, info));
	}

	@Test
	public void s70BlockAboveSector32UsesTheLargeSectorMapping() {
		dispense("S70");
		byte[] block = new byte[16];
		assertEquals(0, k720.K720_S70LoadSecKey((byte) 0, (byte) 33, (byte) 0x30, NEW_KEY, info));
		assertEquals(0, k720.K720_S70WriteBlock((byte) 0, (byte) 33, (byte) 12, bytes(40, 16), info));
		assertEquals(0, k720.K720_S70ReadBlock((byte) 0, (byte) 33, (byte) 12, block, info));
		assertArrayEquals(bytes(40, 16), block);
	}

	@Test
	public void ultralightIdAndPages() {
		dispense("UL");
		byte[] id = new byte[7], pages = new byte[16];
		assertEquals(0, k720.K720_ULGetCardID((byte) 0, id, info));
		assertEquals(0, k720.K720_ULReadBlock((byte) 0, (byte) 0, pages, info));
		// Page 0 holds uid[0..2] and a check byte, so the first three bytes of the 16 read from
		// page 0 equal the first three UID bytes.
		assertArrayEquals(Arrays.copyOf(id, 3), Arrays.copyOf(pages, 3));
		// A write covers four pages. Card refuses start pages 0-3 and any start whose four pages
		// would pass page 15, so page 4 is the lowest page allowed.
		assertEquals(0, k720.K720_ULWriteBlock((byte) 0, (byte) 4, bytes(9, 16), info));
		assertEquals(0, k720.K720_ULReadBlock((byte) 0, (byte) 4, pages, info));
		assertArrayEquals(bytes(9, 16), pages);
	}

	@Test
	public void iso15693DataAfiDsfidAndLocks() {
		dispense("15693");
		byte[] uid = new byte[8], data = new byte[8], count = new byte[1], message = new byte[15];
		assertEquals(0, k720.K720_15693GetUid((byte) 0, uid, info));
		// In addressed mode the UID follows a 0x22 flag, and Card answers 0x41 if it doesn't match
		// its own. count reports the 2 blocks written.
		assertEquals(0, k720.K720_15693WriteData((byte) 0, true, uid, (byte) 2, (byte) 2, bytes(70, 8), count, info));
		assertEquals(2, count[0]);
		assertEquals(0, k720.K720_15693ReadData((byte) 0, false, null, (byte) 2, (byte) 2, data, count, info));
		assertArrayEquals(bytes(70, 8), data);
		// Block 3 is the second block written above, so its four bytes are 74..77.
		assertEquals(0, k720.K720_15693ReadData((byte) 0, true, uid, (byte) 3, (byte) 1, data, count, info));
		assertArrayEquals(bytes(74, 4), Arrays.copyOf(data, 4));

		// Two data bytes are too few for one 4-byte block. Each of the three driver classes
		// returns -200 for this, the same code SetMachineIDNum returns when its length exceeds its
		// array.
		assertEquals(-200, k720.K720_15693WriteData((byte) 0, false, null, (byte) 3, (byte) 1, new byte[2], count, info));
		assertEquals(-200, new K720_Serial_back().K720_15693WriteData((byte) 0, false, null, (byte) 3, (byte) 1, new byte[2], count, info));
		assertEquals(-200, new K720_Serial_20250805().K720_15693WriteData((byte) 0, false, null, (byte) 3, (byte) 1, new byte[2], count, info));
		assertEquals(0, k720.K720_15693WriteDSFID((byte) 0, true, uid, (byte) 0x11, info));
		assertEquals(0, k720.K720_15693WriteAFI((byte) 0, false, null, (byte) 0x22, info));
		// Card lays out the 15-byte reply as 0, 0x0F, the 8 UID bytes, DSFID, AFI, the last block
		// index, 3 and 1. That puts the UID at 2-9 and the DSFID and AFI at 10 and 11.
		assertEquals(0, k720.K720_15693GetMessage((byte) 0, true, uid, message, info));
		assertArrayEquals(uid, Arrays.copyOfRange(message, 2, 10));
		assertArrayEquals(new byte[] { 0x11, 0x22 }, Arrays.copyOfRange(message, 10, 12));

		byte[] locks = new byte[2];
		assertEquals(0, k720.K720_15693LockBlock((byte) 0, true, uid, (byte) 2, info));
		// Reading lock flags for blocks 2-3 gives one byte per block: 1 for the block locked above
		// and 0 for block 3.
		assertEquals(0, k720.K720_15693ReadSafeBit((byte) 0, false, null, (byte) 2, (byte) 2, count, locks, info));
		assertArrayEquals(new byte[] { 1, 0 }, locks);
		// Card refuses a write that touches any locked block, with 0x46.
		assertEquals(0x46, k720.K720_15693WriteData((byte) 0, false, null, (byte) 2, (byte) 1, bytes(0, 4), count, info));
	}

	@Test
	public void cpuCardPowersOnAndAnswersAnApdu() {
		dispense("CPU");
		byte[] atr = new byte[32], rch = new byte[1], answer = new byte[64];
		int[] length = new int[1];
		// The card must be powered on first; an APDU before that gets 0x22 from Card. Card's ATR
		// begins with 0x3B.
		assertEquals(0, k720.K720_CPUCardPowerOn((byte) 0, atr, info));
		assertEquals(0x3B, atr[0]);
		// SELECT by name: the header 00 A4 04 00 and a length byte of 14, then the 14 name bytes,
		// for 19 bytes in all. Card answers 90 00 only when the name equals its AID, and 6A 82
		// otherwise.
		byte[] select = Arrays.copyOf(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, 14 }, 19);
		System.arraycopy("1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII), 0, select, 5, 14);
		// Card echoes the 0x7E byte ahead of the APDU answer. The driver hands it back in rch, and
		// the rest goes into answer with its length.
		assertEquals(0, k720.K720_CPUAPDU((byte) 0, (byte) 0x7E, select.length, select, rch, answer, length, info));
		assertEquals(0x7E, rch[0]);
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, Arrays.copyOf(answer, length[0]));
	}

	@Test
	public void autoTestRfidCardReportsTheCardType() {
		dispense("S70");
		byte[] type = new byte[8];
		// Card answers the type query with the kind's name in ASCII. The unused bytes of the
		// 8-byte buffer stay zero, and trim drops them.
		assertEquals(0, k720.K720_AutoTestRFIDCard((byte) 0, type, info));
		assertEquals("S70", new String(type, StandardCharsets.US_ASCII).trim());
	}

	@Test
	public void cardCommandWithAnEmptyChannelFindsNoCard() {
		// No card was dispensed here. Card itself never returns 0x40, so the code marks an empty
		// channel rather than a card error.
		assertEquals(0x40, k720.K720_S50ReadBlock((byte) 0, (byte) 1, (byte) 0, new byte[16], info));
	}
}

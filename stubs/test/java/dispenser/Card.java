/*
 * The RF card that sits in the dispenser stand-in's channel (part of the device stand-in). Its
 * memory and rules come from the card's kind:
 * - S50 (64 blocks) and S70 (256 blocks) keep 16-byte blocks in sectors; a sector's keys are in its
 *   trailer block (key A bytes 0-5, key B bytes 10-15, six 0xFF bytes when new) and must be loaded
 *   (key type 0x30 = A, 0x31 = B) before its blocks are read or written. Value blocks hold v ~v v
 *   a ~a a ~a with v little-endian, as increment and decrement expect.
 * - UL (Ultralight): 16 pages of 4 bytes, a 7-byte UID in pages 0-2; pages 0-3 can't be written.
 * - 15693: an 8-byte UID, 28 blocks of 4 bytes, DSFID, AFI and their lock flags.
 * - CPU: an ATR on power on, and a few APDUs: SELECT by name, GET CHALLENGE.
 * Error codes are those of the drivers' ErrorCode table: 0x41 card not found, 0x43 wrong key,
 * 0x45 read failed, 0x46 write failed, 0x49/0x4a value change failed, 0x21/0x22 CPU card failures.
 */
package dispenser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

class Card {

	static final byte[] AID = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);

	final String type;
	final byte[] uid;
	final byte[][] blocks;
	private int loadedSector = -1;
	private boolean halted, powered, afiLocked, dsfidLocked;
	private final boolean[] locked;
	private byte dsfid, afi;

	Card(String type, int serial) {
		this.type = type;
		int uidLength = type.equals("UL") ? 7 : type.equals("15693") ? 8 : 4;
		uid = new byte[uidLength];
		uid[0] = (byte) (uidLength == 8 ? 0xE0 : 0x5A);
		uid[uidLength - 2] = (byte) (serial >> 8);
		uid[uidLength - 1] = (byte) serial;
		int count = type.equals("S50") ? 64 : type.equals("S70") ? 256 : type.equals("UL") ? 16 : 28;
		blocks = new byte[count][type.startsWith("S") ? 16 : 4];
		locked = new boolean[count];
		if (type.startsWith("S")) {
			System.arraycopy(uid, 0, blocks[0], 0, 4);
			blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
			for (int s = 0; s < (count == 64 ? 16 : 40); s++)
				blocks[trailer(s)] = new byte[] { -1, -1, -1, -1, -1, -1, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1 };
		} else if (type.equals("UL")) {
			blocks[0] = new byte[] { uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]) };
			blocks[1] = Arrays.copyOfRange(uid, 3, 7);
			blocks[2] = new byte[] { (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]), 0x48, 0, 0 };
		}
	}

	/** Acts on a card command body (c0 c1 parameters); returns the reply body. */
	byte[] command(byte[] b) {
		int c0 = b[0] & 0xff, c1 = b[1] & 0xff;
		if (c0 == 0x34)
			return ok(b, type.getBytes(StandardCharsets.US_ASCII));
		if (c0 == 0x3B || c0 == 0x3C)
			return type.startsWith("S") ? mifare(b, c1) : error(b, 0x41);
		if (c0 == 0x3D)
			return type.equals("UL") ? ultralight(b, c1) : error(b, 0x41);
		if (c0 == 0x48)
			return type.equals("15693") ? iso15693(b, c1) : error(b, 0x41);
		if (c0 == 0x47)
			return type.equals("CPU") ? cpu(b, c1) : error(b, 0x21);
		return error(b, 0x00);
	}

	private int sector(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	private int trailer(int sector) {
		return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
	}

	private byte[] mifare(byte[] b, int c1) {
		if (c1 == 0x30) {
			halted = false;
			return ok(b, new byte[0]);
		}
		if (halted)
			return error(b, 0x41);
		if (c1 == 0x31)
			return ok(b, uid);
		if (c1 == 0x38) {
			halted = true;
			loadedSector = -1;
			return ok(b, new byte[0]);
		}
		int a = b[2] & 0xff;
		if (c1 == 0x32) {
			loadedSector = -1;
			if (a >= (blocks.length == 64 ? 16 : 40) || (b[3] != 0x30 && b[3] != 0x31))
				return error(b, 0x43);
			byte[] t = blocks[trailer(a)];
			if (!Arrays.equals(Arrays.copyOfRange(b, 4, 10), Arrays.copyOfRange(t, b[3] == 0x30 ? 0 : 10, b[3] == 0x30 ? 6 : 16)))
				return error(b, 0x43);
			loadedSector = a;
			return ok(b, new byte[0]);
		}
		boolean readable = a < blocks.length && sector(a) == loadedSector;
		if (c1 == 0x33)
			return readable ? ok(b, blocks[a]) : error(b, 0x45);
		if (c1 == 0x34 || c1 == 0x35) {
			if (!readable || a == 0)
				return error(b, 0x46);
			blocks[a] = Arrays.copyOfRange(b, 3, 19);
			return ok(b, new byte[0]);
		}
		if (c1 == 0x36 || c1 == 0x37) {
			int code = c1 == 0x36 ? 0x49 : 0x4a;
			if (!readable)
				return error(b, code);
			ByteBuffer v = ByteBuffer.wrap(blocks[a]).order(ByteOrder.LITTLE_ENDIAN);
			int value = v.getInt(0);
			if (v.getInt(4) != ~value || v.getInt(8) != value)
				return error(b, code);
			int operand = ByteBuffer.wrap(b, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			value += c1 == 0x36 ? operand : -operand;
			v.putInt(0, value).putInt(4, ~value).putInt(8, value);
			return ok(b, new byte[0]);
		}
		return error(b, 0x00);
	}

	private byte[] ultralight(byte[] b, int c1) {
		if (c1 == 0x30) {
			halted = false;
			return ok(b, new byte[0]);
		}
		if (halted)
			return error(b, 0x41);
		int page = b.length > 2 ? b[2] & 0xff : 0;
		switch (c1) {
		case 0x31:
			return ok(b, uid);
		case 0x32:
			if (page >= 16)
				return error(b, 0x45);
			ByteBuffer data = ByteBuffer.allocate(16);
			for (int i = 0; i < 4; i++)
				data.put(blocks[(page + i) % 16]);
			return ok(b, data.array());
		case 0x33:
			if (page < 4 || page + 4 > 16)
				return error(b, 0x46);
			for (int i = 0; i < 4; i++)
				blocks[page + i] = Arrays.copyOfRange(b, 3 + 4 * i, 7 + 4 * i);
			return ok(b, new byte[0]);
		case 0x34:
			halted = true;
			return ok(b, new byte[0]);
		default:
			return error(b, 0x00);
		}
	}

	private byte[] iso15693(byte[] b, int c1) {
		if (c1 == 0x30)
			return ok(b, uid);
		int p = 3;
		if (b[2] == 0x22) {
			if (!Arrays.equals(Arrays.copyOfRange(b, 3, 11), uid))
				return error(b, 0x41);
			p = 11;
		}
		int first = p < b.length ? b[p] & 0xff : 0, count = p + 1 < b.length ? b[p + 1] & 0xff : 0;
		switch (c1) {
		case 0x31:
		case 0x35: {
			if (count == 0 || first + count > blocks.length)
				return error(b, 0x45);
			ByteBuffer data = ByteBuffer.allocate(count * (c1 == 0x31 ? 4 : 1) + 1);
			for (int i = first; i < first + count; i++) {
				if (c1 == 0x31)
					data.put(blocks[i]);
				else
					data.put((byte) (locked[i] ? 1 : 0));
			}
			return ok(b, data.put((byte) count).array());
		}
		case 0x32:
			if (count == 0 || first + count > blocks.length)
				return error(b, 0x46);
			for (int i = first; i < first + count; i++)
				if (locked[i])
					return error(b, 0x46);
			for (int i = 0; i < count; i++)
				blocks[first + i] = Arrays.copyOfRange(b, p + 2 + 4 * i, p + 6 + 4 * i);
			return ok(b, new byte[] { (byte) count });
		case 0x33:
			return ok(b, new byte[0]);
		case 0x34:
			return ok(b, ByteBuffer.allocate(15).put((byte) 0).put((byte) 0x0F).put(uid).put(dsfid).put(afi)
					.put((byte) (blocks.length - 1)).put((byte) 3).put((byte) 1).array());
		case 0x36:
			if (dsfidLocked)
				return error(b, 0x46);
			dsfid = b[p];
			return ok(b, new byte[0]);
		case 0x37:
			if (afiLocked)
				return error(b, 0x46);
			afi = b[p];
			return ok(b, new byte[0]);
		case 0x3A:
			if (first >= blocks.length)
				return error(b, 0x46);
			locked[first] = true;
			return ok(b, new byte[0]);
		case 0x3B:
			afiLocked = true;
			return ok(b, new byte[0]);
		case 0x3C:
			dsfidLocked = true;
			return ok(b, new byte[0]);
		default:
			return error(b, 0x00);
		}
	}

	private byte[] cpu(byte[] b, int c1) {
		if (c1 == 0x30) {
			powered = true;
			return ok(b, new byte[] { 0x3B, 0x64, 0x00, 0x00, uid[0], uid[1], uid[2], uid[3] });
		}
		if (c1 != 0x33)
			return error(b, 0x00);
		if (!powered)
			return error(b, 0x22);
		byte[] apdu = Arrays.copyOfRange(b, 5, 5 + ((b[3] & 0xff) << 8 | (b[4] & 0xff)));
		return ok(b, Dispenser.join(new byte[] { b[2] }, apdu(apdu)));
	}

	private static byte[] apdu(byte[] a) {
		if (a.length < 4)
			return new byte[] { 0x67, 0x00 };
		if (a[0] != 0x00)
			return new byte[] { 0x6E, 0x00 };
		if (a[1] == (byte) 0xA4 && a.length >= 5) {
			byte[] name = Arrays.copyOfRange(a, 5, Math.min(a.length, 5 + (a[4] & 0xff)));
			return Arrays.equals(name, AID) ? new byte[] { (byte) 0x90, 0x00 } : new byte[] { 0x6A, (byte) 0x82 };
		}
		if (a[1] == (byte) 0x84 && a.length >= 5) {
			byte[] challenge = new byte[(a[4] & 0xff) + 2];
			new Random().nextBytes(challenge);
			challenge[challenge.length - 2] = (byte) 0x90;
			challenge[challenge.length - 1] = 0x00;
			return challenge;
		}
		return new byte[] { 0x6D, 0x00 };
	}

	private static byte[] ok(byte[] b, byte[] data) {
		return Dispenser.positive(b, data);
	}

	private static byte[] error(byte[] b, int code) {
		return Dispenser.negative(b, code);
	}
}

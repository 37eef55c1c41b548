/*
 * Stand-in for the card dispenser itself (a device), for the tests and the example. It answers the
 * K720 protocol that the drivers speak (host frame STX, address, length, command, ETX, BCC; ACK;
 * ENQ; reply frame) from its own state: card box and retain box counts, the card's position in the
 * channel, the four counters, machine ID and date, version texts. Movement commands act at once.
 * Bytes come in through input(), one at a time, whatever the link; what it returns goes back.
 */
package dispenser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Dispenser {

	public static final int NONE = 0, READ = 2, FRONT = 1;

	static final int STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, NAK = 0x15;

	public int address = 0;
	public int boxCount = 20, boxCapacity = 100;
	public int retainCount = 0, retainCapacity = 30;
	public int position = NONE;
	public boolean fault;
	/** sent, ejected, retained to the retain box, retained to the card box */
	public long[] counters = new long[4];
	public byte[] machineId = "K720-000123".getBytes(StandardCharsets.US_ASCII);
	public byte[] date = "20250805".getBytes(StandardCharsets.US_ASCII);
	public String version = "K720-STANDIN-V1.0";
	public String hardwareVersion = "K720-HW-2";
	public byte[] settings = { 0x30, 0x30, 0x30, 0x30, 0x30 };
	public byte voltage = 120;
	/** the kind of card in the card box: S50, S70, UL, 15693 or CPU */
	public String cardType = "S50";
	private Card card;
	private int serial;

	private final ByteArrayOutputStream in = new ByteArrayOutputStream();
	private int expected;
	private byte[] pending;

	/** Takes one byte from the host; returns the bytes to send back (ACK, NAK or a reply), or null. */
	public synchronized byte[] input(int b) {
		b &= 0xff;
		if (in.size() == 0) {
			if (b != STX && b != ENQ)
				return null;
			expected = b == STX ? 5 : 3;
		}
		in.write(b);
		if (in.size() == 5 && in.toByteArray()[0] == STX) {
			byte[] h = in.toByteArray();
			expected = 5 + ((h[3] & 0xff) << 8 | (h[4] & 0xff)) + 2;
		}
		if (in.size() < expected)
			return null;
		byte[] f = in.toByteArray();
		in.reset();
		if (f[1] != digits()[0] || f[2] != digits()[1])
			return null;
		if (f[0] == ENQ) {
			byte[] reply = pending;
			pending = null;
			return reply;
		}
		pending = null;
		if (f[f.length - 2] != ETX || xor(f, f.length - 1) != f[f.length - 1])
			return new byte[] { NAK, f[1], f[2] };
		byte[] body = Arrays.copyOfRange(f, 5, f.length - 2);
		byte[] reply = command(body);
		if (reply != null)
			pending = frame(reply);
		return new byte[] { ACK, f[1], f[2] };
	}

	/** R0..R3 as the sensor query reports them. */
	public synchronized byte[] sensors() {
		int r0 = (retainCount >= retainCapacity ? 0x08 : 0) | (fault ? 0x04 : 0)
				| (boxCount >= boxCapacity * 9 / 10 ? 0x01 : 0);
		int r2 = (boxCount >= boxCapacity ? 0x08 : 0) | (boxCount > 0 && boxCount <= 5 ? 0x01 : 0);
		int r3 = (boxCount == 0 ? 0x08 : 0) | position;
		return new byte[] { (byte) r0, 0, (byte) r2, (byte) r3 };
	}

	/** Acts on one command body; returns the reply body, or null for the commands answered by ACK alone. */
	byte[] command(byte[] body) {
		int c0 = body[0] & 0xff, c1 = body[1] & 0xff;
		switch (c0 << 8 | c1) {
		case 'R' << 8 | 'S':
		case 'R' << 8 | 'E':
			fault = false;
			return null;
		case 'F' << 8 | 'C':
			move(body[2]);
			return null;
		case 'C' << 8 | 'P':
			if (position != NONE && retainCount < retainCapacity) {
				position = NONE;
				retainCount++;
			}
			return null;
		case 'D' << 8 | 'B':
			if (position != NONE && boxCount < boxCapacity) {
				position = NONE;
				boxCount++;
			}
			return null;
		case 'R' << 8 | 'F':
		case 'A' << 8 | 'P':
			return join(new byte[] { 'S', 'F' }, sensors());
		case 'F' << 8 | 'R':
			return join(new byte[] { 'F', 'R' }, settings);
		case 0x3131:
			return positive(body, sensors());
		case 0x3132:
			return positive(body, new byte[] { voltage });
		case 0x3133:
			if (position == FRONT)
				position = READ;
			return positive(body, new byte[0]);
		case 'G' << 8 | 'V':
		case 'G' << 8 | 'R':
			return positive(body, version.getBytes(StandardCharsets.US_ASCII));
		case 0x3130:
			return positive(body, hardwareVersion.getBytes(StandardCharsets.US_ASCII));
		case 0x9030:
			return positive(body, join(new byte[] { (byte) machineId.length }, machineId));
		case 0x9031:
			machineId = Arrays.copyOfRange(body, 3, 3 + (body[2] & 0xff));
			return positive(body, new byte[0]);
		case 0x9230:
			return positive(body, join(new byte[] { (byte) date.length }, date));
		case 0x9130:
			return positive(body, join(new byte[] { 0x10 }, countBytes()));
		case 'C' << 8 | 'N':
			return positive(body, countBytes());
		case 'C' << 8 | 'L':
			counters[0] = 0;
			return null;
		case 0x9131:
			for (int i = 0; i < 4; i++)
				counters[i] = java.nio.ByteBuffer.wrap(body, 3 + 4 * i, 4).getInt() & 0xffffffffL;
			return positive(body, new byte[0]);
		case 0x3431:
			break;
		default:
			if (c0 != 0x3B && c0 != 0x3C && c0 != 0x3D && c0 != 0x47 && c0 != 0x48)
				return negative(body, 0x00);
		}
		return position == READ ? card.command(body) : negative(body, 0x40);
	}

	private void move(byte how) {
		if (how == '7' && position == NONE && boxCount > 0) {
			boxCount--;
			position = READ;
			card = new Card(cardType, ++serial);
		} else if (how == '4' && position != NONE) {
			position = FRONT;
		} else if (how == '0') {
			position = NONE;
		} else if (how == '8' && position == NONE) {
			// a card pushed in at the front is taken to the read position
			position = READ;
			card = new Card(cardType, ++serial);
		}
	}

	private byte[] countBytes() {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16);
		for (long c : counters)
			b.putInt((int) c);
		return b.array();
	}

	static byte[] positive(byte[] body, byte[] data) {
		return join(new byte[] { 'P', body[0], body[1] }, data);
	}

	static byte[] negative(byte[] body, int code) {
		return new byte[] { 'N', body[0], body[1], (byte) code };
	}

	private byte[] frame(byte[] body) {
		byte[] f = new byte[body.length + 7];
		f[0] = STX;
		f[1] = digits()[0];
		f[2] = digits()[1];
		f[3] = (byte) (body.length >> 8);
		f[4] = (byte) body.length;
		System.arraycopy(body, 0, f, 5, body.length);
		f[f.length - 2] = ETX;
		f[f.length - 1] = xor(f, f.length - 1);
		return f;
	}

	private byte[] digits() {
		return new byte[] { (byte) (address < 10 ? '0' : '1'), (byte) ('0' + address % 10) };
	}

	static byte xor(byte[] data, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++)
			x ^= data[i];
		return x;
	}

	static byte[] join(byte[] a, byte[] b) {
		byte[] j = new byte[a.length + b.length];
		System.arraycopy(a, 0, j, 0, a.length);
		System.arraycopy(b, 0, j, a.length, b.length);
		return j;
	}
}

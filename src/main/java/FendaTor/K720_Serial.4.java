/*
 * Builds fixed-layout command frames for a device addressed 0 to 15, sends them over the static
 * serial streams and interprets the reply. The commands cover sector key loading, block read and
 * write, value-block initialisation, increment and decrement. Every command method fills SendBuf
 * as STX, two address digits, a two-byte length, 0x3C, a command byte, the payload, 0x03 and a
 * CalXOR byte, then calls SendData and CommandEX_Addr. The public load, read and write methods
 * wrap their _ex counterparts in a retry loop, while the value commands run only once. Results
 * come back as int codes: OK, ERR, Bad_Parameter, Bad_CommOpen, or a byte copied from the reply.
 */
package FendaTor;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class K720_Serial {
	/**
	 * ERR is returned when the reply's byte 6 does not match the 0x3C byte that was sent. Device
	 * error bytes from RecvBuf[8] share this same int return channel.
	 */
	static int ERR = -1;
	static int OK = 0;

	static byte STX = 0x02;
	static int Bad_Parameter = -200;
	static int Bad_CommOpen = -101;

	/**
	 * Both streams are static, so they are shared by every instance. In the shown code only
	 * K720_S70WriteBlock_ex1 checks them for null.
	 */
	private static InputStream mInputStream = null;
	private static OutputStream mOutputStream = null;
	public static String TAG = "k7x0";
	/**
	 * When true, K720_S70WriteBlock_ex1 logs the transmitted frame through ttce_log.
	 */
	private static boolean Debug = true;
	/**
	 * This value is passed as the timeout argument to CommandEX_Addr by every command in this
	 * class.
	 */
	private static int m_readtimeout = 450; // 读一次timout的时间.
	private static int m_loop_time = 3; // 重试次数.

	/**
	 * Sends a 17-byte frame carrying a sector number, a key type byte and a 6-byte key. It returns
	 * OK only when the reply echoes 0x3C in byte 6 and has 0x50 in byte 5.
	 */
	private synchronized int K720_S70LoadSecKey_ex(byte MacAddr,
			byte SectorAddr, byte _KeyType, byte[] _Key, String[] RecordInfo) {
		byte[] SendBuf = new byte[18];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		SendBuf[0] = STX;
		// Java bytes are signed, so this accepts 0 to 15. Any value from -128 to -1 or from 16 to
		// 127 is rejected before anything is sent.
		if (MacAddr < (byte) 0 || MacAddr > (byte) 15)
			return Bad_Parameter;
		// Encodes the address as tens and units digits, each offset by 0x30. MacAddr 7 gives 0x30,
		// 0x37, and MacAddr 12 gives 0x31, 0x32.
		if (MacAddr >= (byte) 0 && MacAddr <= (byte) 9) {
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = (byte) 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		// The length byte counts from SendBuf[5] up to the byte before 0x03. Here that is 0x3C,
		// 0x32, the sector, the key type and 6 key bytes, giving 10.
		SendBuf[4] = 10;
		SendBuf[5] = (byte) 0x3C;
		SendBuf[6] = (byte) 0x32;

		SendBuf[7] = SectorAddr;
		SendBuf[8] = _KeyType;
		// Fills SendBuf[9..14] from _Key, so _Key must hold at least 6 bytes.
		CopyArray(SendBuf, 9, _Key, 0, 6);

		SendBuf[15] = 0x03;

		SendBuf[16] = CalXOR(SendBuf, 16);
		int nSendLen = 17;
		// If SendData fails, its code is returned at once and RecordInfo[0] is left unchanged.
		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		// The TX record is built only after a successful send. Each call overwrites RecordInfo[0],
		// so after retries it holds the last attempt's frame.
		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,
				m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}
		// Every reply is checked in the same order. First byte 6 must echo 0x3C. Then 0x4E in byte
		// 5 maps a zero RecvBuf[8] to Bad_Parameter and returns any other value as is. Any other
		// byte 5 except 0x50 returns RecvBuf[8] directly.
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4E) // 0x4E
		{
			if (RecvBuf[8] == 0) {
				return Bad_Parameter;
			} else {
				return RecvBuf[8];
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8];
		} else
			return OK;

	}

	/**
	 * Tries the command up to m_loop_time times, sleeping 200 ms after every failure, including
	 * the last one. It returns OK on the first success, otherwise the final attempt's code. The
	 * monitor stays held during the sleeps, so other synchronized calls on this instance wait. An
	 * interrupted sleep is ignored.
	 */
	public synchronized int K720_S70LoadSecKey(byte MacAddr, byte SectorAddr,
			byte _KeyType, byte[] _Key, String[] RecordInfo) {
		int i = 0;
		int nRet = 0;
		for (i = 0; i < m_loop_time; i++) {
			nRet = K720_S70LoadSecKey_ex(MacAddr, SectorAddr, _KeyType, _Key,
					RecordInfo);
			if (nRet == OK) {
				return nRet;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
			Log.i(TAG, "try again K720_S70LoadSecKey_ex");
		}
		return nRet;
	}

	/**
	 * Reads one block into BlockData. Sectors 0 to 31 accept blocks 0 to 3 only. Sectors 32 to 39
	 * accept blocks 0 to 15.
	 */
	private synchronized int K720_S70ReadBlock_ex(byte MacAddr,
			byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		SendBuf[0] = STX;
		if (MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;
		if (MacAddr >= (byte) 0 && MacAddr <= (byte) 9) {
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = (byte) 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		// The block range is checked before the sector range. Both are signed bytes, so negative
		// values fail here.
		if ((BlockAddr < 0 || BlockAddr > 15))
			return Bad_Parameter;
		if ((SectorAddr < 0 || SectorAddr > 39))
			return Bad_Parameter;

		byte Addr;
		if ((SectorAddr >= 0 && SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			// Sector 5, block 2 gives Addr 22.
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			// Sector 33, block 10 gives 128 + 16 + 10 = 154, which is stored as the signed byte
			// -102 (0x9A). Sector 39, block 15 reaches the highest value, 255 (0xFF).
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[3] = 0;
		// The frame carries 3 counted bytes: 0x3C, 0x33 and Addr.
		SendBuf[4] = 3;
		SendBuf[5] = (byte) 0x3C;
		SendBuf[6] = 0x33; // Read Block Data 51
		SendBuf[7] = Addr;
		SendBuf[8] = 0x03;

		SendBuf[9] = CalXOR(SendBuf, 9);
		int nSendLen = 10;
		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,
				m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5])
			return ERR;

		if (RecvBuf[5] == 0x4E) // 0x4E
		{
			if (RecvBuf[8] == 0) {
				return Bad_Parameter;
			} else {
				return RecvBuf[8];
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8];
		} else {
			// Copies msgDataLen[0] - 10 bytes from RecvBuf[8] onward. The count depends on the
			// length that CommandEX_Addr stored in msgDataLen[0]. BlockData must be large enough
			// to hold them.
			CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
			return OK;
		}
	}

	/**
	 * Uses the same retry policy as K720_S70LoadSecKey: three attempts with a 200 ms pause after
	 * each failure.
	 */
	public synchronized int K720_S70ReadBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		int i = 0;
		int nRet = 0;
		for (i = 0; i < m_loop_time; i++) {
			nRet = K720_S70ReadBlock_ex(MacAddr, SectorAddr, BlockAddr,
					BlockData, RecordInfo);
			if (nRet == OK) {
				return nRet;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
			Log.i(TAG, "try again K720_S70ReadBlock_ex");
		}
		return nRet;
	}

	/**
	 * Writes 16 bytes from BlockData to the computed block address. It uses the same address rules
	 * and reply checks as the read.
	 */
	private synchronized int K720_S70WriteBlock_ex(byte MacAddr,
			byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if (MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;
		if (MacAddr >= (byte) 0 && MacAddr <= (byte) 9) {
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = (byte) 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		if ((BlockAddr < 0 || BlockAddr > 15))
			return Bad_Parameter;
		if ((SectorAddr < 0 || SectorAddr > 39))
			return Bad_Parameter;

		byte Addr;
		if ((SectorAddr >= 0 && SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[3] = 0;
		// The count is 19: 0x3C, 0x34, Addr and 16 data bytes.
		SendBuf[4] = 19;
		SendBuf[5] = (byte) 0x3C;
		SendBuf[6] = 0x34; // Write Block Data 52
		SendBuf[7] = Addr;

		// BlockData must hold at least 16 bytes, which fill SendBuf[8..23].
		CopyArray(SendBuf, 8, BlockData, 0, 16);
		SendBuf[24] = 0x03;

		SendBuf[25] = CalXOR(SendBuf, 25);
		int nSendLen = 26;
		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,
				m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4E) // 0x4E
		{
			if (RecvBuf[8] == 0) {
				return Bad_Parameter;
			} else {
				return RecvBuf[8];
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8];
		} else
			return OK;

	}

	public synchronized int K720_S70WriteBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		int i = 0;
		int nRet = 0;
		for (i = 0; i < m_loop_time; i++) {
			nRet = K720_S70WriteBlock_ex(MacAddr, SectorAddr, BlockAddr,
					BlockData, RecordInfo);
			if (nRet == OK) {
				return nRet;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
			Log.i(TAG, "try again K720_S70WriteBlock_ex");
		}
		return nRet;
	}

	/**
	 * Builds the same write frame as K720_S70WriteBlock_ex, but returns Bad_CommOpen first if
	 * either static stream is null. Before SendData it flushes output, drains pending input and
	 * writes the frame directly to mOutputStream.
	 */
	private synchronized int K720_S70WriteBlock_ex1(byte MacAddr,
			byte SectorAddr, byte BlockAddr, byte[] BlockData,
			String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		SendBuf[0] = STX;
		if (MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;
		if (MacAddr >= (byte) 0 && MacAddr <= (byte) 9) {
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = (byte) 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		if ((BlockAddr < 0 || BlockAddr > 15))
			return Bad_Parameter;
		if ((SectorAddr < 0 || SectorAddr > 39))
			return Bad_Parameter;

		byte Addr;
		if ((SectorAddr >= 0 && SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = (byte) 0x3C;
		SendBuf[6] = 0x34; // Write Block Data 52
		SendBuf[7] = Addr;

		CopyArray(SendBuf, 8, BlockData, 0, 16);
		SendBuf[24] = 0x03;

		SendBuf[25] = CalXOR(SendBuf, 25);
		int nSendLen = 26;

		try {
			// An IOException anywhere in this block is only logged. Execution then continues to
			// SendData.
			mOutputStream.flush();
			// discard any pending input before writing
			int re = mInputStream.available();
			// A single read of up to re + 2048 bytes consumes what available() reported. Bytes
			// arriving later are not drained.
			if (re > 0) {
				byte[] b = new byte[re + 2048];
				re = mInputStream.read(b, 0, re + 2048);
			}
			byte[] msg = new byte[nSendLen];
			try {
				System.arraycopy(SendBuf, 0, msg, 0, nSendLen);
			} catch (Exception e) {
			}
			mOutputStream.write(msg);
			if (Debug) {
				ttce_log.i(TAG,
						"Tx:" + ByteArrayToString(SendBuf, nSendLen));
			}
		} catch (IOException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		}

		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,
				m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4E) // 0x4E
		{
			if (RecvBuf[8] == 0) {
				return Bad_Parameter;
			} else {
				return RecvBuf[8];
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8];
		} else
			return OK;

	}

	/**
	 * Builds a 16-byte value block and sends it once, without retries. The layout is the 4-byte
	 * value, its bitwise inverse, the value again, then Addr, ~Addr, Addr, ~Addr.
	 */
	public synchronized int K720_S70InitValue(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		int i;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		SendBuf[0] = STX;
		if (MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;
		if (MacAddr >= (byte) 0 && MacAddr <= (byte) 9) {
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = (byte) 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		if ((BlockAddr < 0 || BlockAddr > 15))
			return Bad_Parameter;
		if ((SectorAddr < 0 || SectorAddr > 39))
			return Bad_Parameter;

		byte Addr;
		if ((SectorAddr >= 0 && SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = (byte) 0x3C;
		SendBuf[6] = 0x35; // Init Value Block Data 53
		SendBuf[7] = Addr;

		CopyArray(SendBuf, 8, BlockData, 0, 4);

		for (i = 0; i < 4; i++) {
			// A value of 01 00 00 00 becomes FE FF FF FF here.
			SendBuf[12 + i] = (byte) ~BlockData[i];
		}
		CopyArray(SendBuf, 16, BlockData, 0, 4);

		// Even positions get Addr and odd positions get its inverse. For Addr 22 (0x16) the four
		// bytes are 16 E9 16 E9.
		for (i = 0; i < 4; i++) {
			if (i % 2 == 0) {
				SendBuf[20 + i] = Addr;
			} else {
				SendBuf[20 + i] = (byte) ~Addr;
			}
		}

		SendBuf[24] = 0x03;

		SendBuf[25] = CalXOR(SendBuf, 25);
		int nSendLen = 26;
		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for (i = 0; i < nSendLen; i++) {
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,
				m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4E) // 0x4E
		{
			if (RecvBuf[8] == 0) {
				return Bad_Parameter;
			} else {
				return RecvBuf[8];
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8];
		} else
			return OK;
	}

	/**
	 * Sends a 4-byte operand from BlockData with command 0x36 and runs once, with no retry loop.
	 * Address validation and reply handling match the block commands.
	 */
	public synchronized int K720_S70Increment(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if (MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;
		if (MacAddr >= (byte) 0 && MacAddr <= (byte) 9) {
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = (byte) 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		if ((BlockAddr < 0 || BlockAddr > 15))
			return Bad_Parameter;
		if ((SectorAddr < 0 || SectorAddr > 39))
			return Bad_Parameter;

		byte Addr;
		if ((SectorAddr >= 0 && SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[3] = 0;
		// The count is 7: 0x3C, the command byte, Addr and 4 operand bytes.
		SendBuf[4] = 7;
		SendBuf[5] = (byte) 0x3C;
		SendBuf[6] = 0x36; // Increment 54
		SendBuf[7] = Addr;

		CopyArray(SendBuf, 8, BlockData, 0, 4);

		SendBuf[12] = 0x03;

		SendBuf[13] = CalXOR(SendBuf, 13);
		int nSendLen = 14;
		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,
				m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4E) // 0x4E
		{
			if (RecvBuf[8] == 0) {
				return Bad_Parameter;
			} else {
				return RecvBuf[8];
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8];
		} else
			return OK;
	}

	/**
	 * Identical to K720_S70Increment except for command byte 0x37. BlockData must likewise supply
	 * at least 4 bytes.
	 */
	public synchronized int K720_S70Decrement(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if (MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;
		if (MacAddr >= (byte) 0 && MacAddr <= (byte) 9) {
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = (byte) 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		if ((BlockAddr < 0 || BlockAddr > 15))
			return Bad_Parameter;
		if ((SectorAddr < 0 || SectorAddr > 39))
			return Bad_Parameter;

		byte Addr;
		if ((SectorAddr >= 0 && SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[3] = 0;
		SendBuf[4] = 7;
		SendBuf[5] = (byte) 0x3C;
		SendBuf[6] = 0x37; // Decrement 55
		SendBuf[7] = Addr;

		CopyArray(SendBuf, 8, BlockData, 0, 4);

		SendBuf[12] = 0x03;

		SendBuf[13] = CalXOR(SendBuf, 13);
		int nSendLen = 14;
		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,
				m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4E) // 0x4E
		{
			if (RecvBuf[8] == 0) {
				return Bad_Parameter;
			} else {
				return RecvBuf[8];
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8];
		} else
			return OK;
	}

}

/*
 * Builds framed commands for card operations on a device addressed 0 to 15, sends them with
 * SendData, and checks the reply read back by CommandEX_Addr. Every command method follows the
 * same path: validate MacAddr, fill a byte frame (STX, two ASCII address digits, two length bytes,
 * two command bytes, payload, 0x03, then the CalXOR result), send it, store a TX trace built with
 * ByteToString in RecordInfo[0], read the reply into a 40-byte buffer, and map its status bytes to
 * a result code. Some operations have a private _ex worker wrapped by a public method that retries
 * after 200 ms pauses. All methods are synchronized on the instance, so calls through one object
 * run one at a time.
 */
package FendaTor;
import android.util.Log;

public class K720_Serial {

	/**
	 * ERR is returned when the reply does not echo the command group byte that was sent, and OK
	 * (zero) is the only value the retry wrappers treat as success.
	 */
	static int ERR = -1;
	static int OK = 0;
	static byte STX = 0x02;
	/**
	 * Returned before anything is sent when MacAddr is outside 0 to 15, and also when the reply's
	 * status byte is 0x4e with a zero code byte.
	 */
	static int Bad_Parameter = -200;

	/**
	 * Log tag for the "try again" lines the retry wrappers write after each failed attempt.
	 */
	public static String TAG = "k7x0";

	/**
	 * Passed unchanged as the last argument of every CommandEX_Addr call, so all commands share
	 * one read timeout.
	 */
	private static int m_readtimeout = 450;
	// 扫描射频卡的循环次数
	private static int m_loop_time = 3;

	/**
	 * Calls K720_S50GetCardID_ex up to m_loop_time times and returns on the first OK; otherwise it
	 * returns the last attempt's code. The pause and log also run after the final failure, so
	 * three failures cost about 600 ms of sleeping before the caller gets the error.
	 */
	public synchronized int K720_S50GetCardID(byte MacAddr, byte[] CardID, String[] RecordInfo) {
		int nRet = 0;
		for (int i = 0; i < m_loop_time; i++) {
			nRet = K720_S50GetCardID_ex(MacAddr, CardID, RecordInfo);
			if (nRet == OK) {
				return nRet;
			}
			try {
				// An interrupt during the pause is caught and ignored, and the next attempt still
				// runs.
				Thread.sleep(200);
			} catch (Exception e) {

			}
			Log.i(TAG, "try again K720_S50GetCardID_ex");
		}
		return nRet;
	}
	
	/*
	 * K720_S50LoadSecKey S50加载密码: Input: BYTE MacAddr 机器地址 BYTE SectorAddr
	 * 扇区地址 BYTE KeyType 密码类型 BYTE* Key 密码 Output: String RecordInfo 发送接收原始数据
	 */
	private synchronized int K720_S50LoadSecKey_ex(byte MacAddr, byte SectorAddr, byte _KeyType,
			byte[] _Key, String[] RecordInfo) {
		// Frame bytes: 0 STX, 1 to 2 address, 3 to 4 length, 5 to 6 command, 7 to 14 payload, 15
		// the 0x03 byte, 16 the CalXOR result; 17 bytes are sent.
		byte[] SendBuf = new byte[18];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;

		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// Checked before any I/O, so a bad address never reaches the device and RecordInfo is left
		// as it was.
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);

		// The address goes out as two ASCII digits: MacAddr 7 gives 0x30 0x37, MacAddr 12 gives
		// 0x31 0x32.
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);

		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[3] = 0;
		// The length counts the bytes from index 5 up to the byte before 0x03: two command bytes,
		// sector, key type and a six-byte key give 10.
		SendBuf[4] = 10;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x32;

		SendBuf[7] = SectorAddr;
		SendBuf[8] = _KeyType;
		// Copies exactly six key bytes into indexes 9 to 14, so _Key must hold at least six bytes.
		CopyArray(SendBuf, 9, _Key, 0, 6);

		SendBuf[15] = 0x03;
		// The value from CalXOR is placed right after the 0x03 byte and is the last byte sent.
		SendBuf[16] = CalXOR(SendBuf, 16);

		int nSendLen = 17;

		// On a send failure the method returns before RecordInfo[0] is written, so the caller
		// keeps whatever trace was there before.
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		TxStr = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			TxStr += ByteToString(SendBuf[i]);
		}

		TxStr += "\r\n";
		// RecordInfo must be a non-null array with at least one slot; it is also handed to
		// CommandEX_Addr below.
		RecordInfo[0] = TxStr;

		// CommandEX_Addr fills RecvBuf and msgDataLen; any nonzero result is passed straight back
		// to the caller.
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);

		if (nRet != 0)
			return nRet;

		// Reply byte 6 must echo the command group byte sent at index 5, or the reply is treated
		// as not belonging to this command.
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;
		// When the status byte is neither 0x50 nor the 0x4e-with-zero case, the device's own code
		// byte is returned as the result, so callers can see values other than OK, ERR and
		// Bad_Parameter.
		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];

		return OK;
	}

	/**
	 * Same retry pattern as K720_S50GetCardID: up to m_loop_time attempts with a 200 ms pause and
	 * a log line after each failure, returning the last code.
	 */
	public synchronized int K720_S50LoadSecKey(byte MacAddr, byte SectorAddr, byte _KeyType,
			byte[] _Key, String[] RecordInfo) {
		int nRet = 0;
		for (int i = 0; i < m_loop_time; i++) {
			nRet = K720_S50LoadSecKey_ex(MacAddr, SectorAddr, _KeyType, _Key, RecordInfo);
			if (nRet == OK) {
				return nRet;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
			Log.i(TAG, "try again K720_S50LoadSecKey_ex");
		}
		return nRet;
	}

	/*
	 * K720_S50ReadBlock S50读块: Input: BYTE MacAddr 机器地址 BYTE SectorAddr 扇区地址
	 * BYTE BlockAddr 块地址 Output: String RecordInfo 发送接收原始数据 BYTE* BlockData
	 * 读出的数据
	 */
	public synchronized int K720_S50ReadBlock(byte MacAddr, byte SectorAddr, byte BlockAddr,
			byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;

		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		// Length 3 covers the two command bytes and the one-byte block address, so the frame has
		// no other payload.
		SendBuf[4] = 3;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x33;
		// The absolute block number is sector times four plus block: sector 2, block 1 gives 9.
		// The cast keeps only the low eight bits.
		SendBuf[7] = (byte) ((SectorAddr * 4) + BlockAddr);

		SendBuf[8] = 0x03;
		SendBuf[9] = CalXOR(SendBuf, 9);

		int nSendLen = 10;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		TxStr = "TX: ";
		for (int i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;

		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];

		// Copies msgDataLen[0] minus 10 bytes from reply offset 8; for example, a msgDataLen[0] of
		// 26 copies 16 bytes, so BlockData must be at least that long.
		CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
		return OK;
	}

	/*
	 * K720_S50WriteBlock S50写块: Input: BYTE MacAddr 机器地址 BYTE SectorAddr 扇区地址
	 * BYTE BlockAddr 块地址 BYTE* BlockData 需要写的数据 Output: String RecordInfo 发送接收原始数据
	 */
	public synchronized int K720_S50WriteBlock(byte MacAddr, byte SectorAddr, byte BlockAddr,
			byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;

		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x34;
		SendBuf[7] = (byte) ((SectorAddr * 4) + BlockAddr);
		// Exactly 16 bytes of BlockData fill indexes 8 to 23, and the length byte 19 is those 16
		// bytes plus three command and address bytes.
		CopyArray(SendBuf, 8, BlockData, 0, 16);
		SendBuf[24] = 0x03;
		SendBuf[25] = CalXOR(SendBuf, 25);

		int nSendLen = 26;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;

		TxStr = "TX: ";
		for (int i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;
		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];

		return OK;
	}

	/*
	 * K720_S50InitValue S50初始化值块: Input: BYTE MacAddr 机器地址 BYTE SectorAddr 扇区地址
	 * BYTE BlockAddr 块地址 BYTE* BlockData 需要写的数据 Output: String
	 * RecordInfo 发送接收原始数据
	 */
	public synchronized int K720_S50InitValue(byte MacAddr, byte SectorAddr, byte BlockAddr,
			byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;
		int i;
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x35;
		SendBuf[7] = (byte) ((SectorAddr * 4) + BlockAddr);
		// Bytes 8 to 11 hold the four value bytes, 12 to 15 their bitwise inverse, and 16 to 19
		// the value again; {0x01,0,0,0} gives 0xFE 0xFF 0xFF 0xFF in the inverted copy.
		CopyArray(SendBuf, 8, BlockData, 0, 4);
		for (i = 0; i < 4; i++)
			SendBuf[12 + i] = (byte) (0xff ^ BlockData[i]);
		CopyArray(SendBuf, 16, BlockData, 0, 4);
		// Bytes 20 to 23 alternate the block number and its inverse: block 9 gives 0x09 0xF6 0x09
		// 0xF6.
		for (i = 0; i < 4; i++) {
			if (i % 2 == 0)
				SendBuf[20 + i] = (byte) ((SectorAddr * 4) + BlockAddr);
			else
				SendBuf[20 + i] = (byte) (0xff ^ ((SectorAddr * 4) + BlockAddr));
		}
		SendBuf[24] = 0x03;
		SendBuf[25] = CalXOR(SendBuf, 25);
		int nSendLen = 26;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;
		TxStr = "TX: ";
		for (i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;

		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];
		return OK;
	}

	/*
	 * K720_S50Increment S50值块+: Input: BYTE MacAddr 机器地址 BYTE SectorAddr 扇区地址
	 * BYTE BlockAddr 块地址 BYTE* BlockData 需要写的数据 Output: String RecordInfo 发送接收原始数据
	 */
	public synchronized int K720_S50Increment(byte MacAddr, byte SectorAddr, byte BlockAddr,
			byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;
		int i;

		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		SendBuf[4] = 7;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x36;
		SendBuf[7] = (byte) ((SectorAddr * 4) + BlockAddr);
		// Only four BlockData bytes are sent, and the length 7 is those four plus three command
		// and address bytes.
		CopyArray(SendBuf, 8, BlockData, 0, 4);
		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf, 13);
		int nSendLen = 14;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;
		TxStr = "TX: ";
		for (i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;

		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];
		return OK;
	}

	/*
	 * K720_S50Decrement S50值块-: Input: BYTE MacAddr 机器地址 BYTE SectorAddr 扇区地址
	 * BYTE BlockAddr 块地址 BYTE* BlockData 需要写的数据 Output: String RecordInfo 发送接收原始数据
	 */
	public synchronized int K720_S50Decrement(byte MacAddr, byte SectorAddr, byte BlockAddr,
			byte[] BlockData, String[] RecordInfo) {
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;
		int i;
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		SendBuf[4] = 7;
		SendBuf[5] = 0x3b;
		// The frame matches K720_S50Increment byte for byte except for the 0x37 command byte.
		SendBuf[6] = 0x37;
		SendBuf[7] = (byte) ((SectorAddr * 4) + BlockAddr);
		CopyArray(SendBuf, 8, BlockData, 0, 4);

		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf, 13);
		int nSendLen = 14;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;
		TxStr = "TX: ";
		for (i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;

		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];
		return OK;
	}

	/*
	 * K720_S50Halt S50休眠卡 Input: BYTE MacAddr 机器地址 Output: String RecordInfo
	 * 发送接收原始数据
	 */
	public synchronized int K720_S50Halt(byte MacAddr, String[] RecordInfo) {
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;
		int i;
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		// Length 2 means only the two command bytes follow, so 0x03 sits at index 7 and nine bytes
		// are sent.
		SendBuf[4] = 2;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x38;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);
		int nSendLen = 9;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;
		TxStr = "TX: ";
		for (i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;

		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];
		return OK;
	}

	/*
	 * K720_S70DetectCard S70检测卡: Input: BYTE MacAddr 机器地址 Output: String RecordInfo
	 * 发送接收原始数据
	 */
	private synchronized int K720_S70DetectCard_ex(byte MacAddr, String[] RecordInfo) {
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;
		int i;
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		// This command uses group byte 0x3c instead of 0x3b, so the echo check below expects 0x3c
		// in reply byte 6.
		SendBuf[5] = 0x3c;
		SendBuf[6] = 0x30;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);
		int nSendLen = 9;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;
		TxStr = "TX: ";
		for (i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;

		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];
		return OK;
	}

	public synchronized int K720_S70DetectCard(byte MacAddr, String[] RecordInfo) {
		int nRet = 0;
		// This loop makes one attempt only, yet after a failure it still sleeps 200 ms before
		// returning the code.
		for (int i = 0; i < 1; i++)
		{
			nRet = K720_S70DetectCard_ex(MacAddr, RecordInfo);
			if (nRet == OK) {
				return nRet;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
		}
		return nRet;
	}

	/*
	 * K720_S70GetCardID S70选卡: Output: String RecordInfo 发送接收原始数据 BYTE* CardID 返回的卡号
	 */
	private synchronized int K720_S70GetCardID_ex(byte MacAddr, byte[] CardID, String[] RecordInfo) {
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int nRet;
		String TxStr;
		int i;
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		if ((MacAddr < 0) || (MacAddr > 15))
			return (Bad_Parameter);
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 0x3c;
		SendBuf[6] = 0x31;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);
		int nSendLen = 9;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
			return nRet;
		TxStr = "TX: ";
		for (i = 0; i < nSendLen; i++)
			TxStr += ByteToString(SendBuf[i]);
		TxStr += "\r\n";
		RecordInfo[0] = TxStr;
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
		if (nRet != 0)
			return nRet;
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if ((RecvBuf[5] == 0x4e) && (RecvBuf[8] == 0)) // error
			return Bad_Parameter;

		if ((RecvBuf[5] != 0x50))
			return RecvBuf[8];
		// The card ID length is taken from the reply as msgDataLen[0] minus 10, so CardID must be
		// large enough for whatever the device reports.
		CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
		return OK;
	}

	public synchronized int K720_S70GetCardID(byte MacAddr, byte[] CardID, String[] RecordInfo) {
		int nRet = 0;
		// Retries K720_S70GetCardID_ex up to m_loop_time times with 200 ms pauses and returns the
		// first OK or the last failure code.
		for (int i = 0; i < m_loop_time; i++)
		{
			nRet = K720_S70GetCardID_ex(MacAddr, CardID, RecordInfo);
			if (nRet == OK) {
				return nRet;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
			Log.i(TAG, "try again K720_S70GetCardID_ex");
		}

		return nRet;
	}
}

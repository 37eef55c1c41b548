/*
 * Drives a card reader over a serial port with framed commands. Each command method builds a frame
 * of STX, two address bytes, a two-byte length, the command bytes, a terminator byte 3 and a
 * CalXOR byte, and sends it. It then calls CommandEX_Addr, which reads a 3-byte acknowledgement,
 * sends ENQ with the address, and reads the reply header and body into AckMessage. The port and
 * its streams are static, so every instance shares one connection, which K720_CommOpen or
 * K720_CommOpenWithBaud must open before any command. The _ex methods do one exchange, their
 * public wrappers retry, and every exchange appends hex traces to RecordInfo[0].
 */
package FendaTor;
import android.util.Log;

import android_ttceserialport_api.SerialPort;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class K720_Serial_20250805 {

	/**
	 * Return codes shared by all methods: OK is 0 and ERR is -1, while the Bad_ values are fixed
	 * negatives, e.g. Bad_CommOpen is -101, Bad_CheckAck -120 and Bad_CheckSTX -121.
	 */
	static int ERR = -1;
	static int OK = 0;
	static byte ENQ = 0x05;
	static int ACK = 6;
	static byte STX = 0x02;
	static int Bad_CommOpen = -(100 + 1);
	static int Bad_Parameter = -200;
	static int Bad_CheckAck = -(100 + 20);
	static int Bad_CheckSTX = -(100 + 21);
	private static String VERSION = "k720 android v20250730";
	/**
	 * Shared by all instances; K720_CommClose closes it and sets it back to null.
	 */
	static private SerialPort open_Serial = null;
	private static InputStream mInputStream = null;
	private static OutputStream mOutputStream = null;
	public static String TAG = "k7x0";
	/**
	 * Timeout passed to ReceiveData for the 3-byte acknowledgement, shorter than m_readtimeout
	 * used for the reply frame.
	 */
	private static int m_checktimeout = 120;
	/** Read timeout */
	private static int m_readtimeout = 450;
	/**
	 * Number of attempts the retrying wrappers make before returning the last failure code.
	 */
	private static int m_loop_time = 3;

	/*
	 * Reads the reader's ACK, sends ENQ with the address and reads the reply
	 * frame into AckMessage.
	 */
	private static int CommandEX_Addr(byte Addr, byte[] AckMessage, int[] AckLength, String[] RecordInfo, int timeout) {
		int nRet, CmdLen;
		byte[] SendBuf = new byte[4];
		byte[] MacAddr = new byte[2];
		byte[] ReceiveDate = new byte[500];
		// CommandEX_Addr refuses to run while either stream is null and returns Bad_CommOpen.
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		if (Addr < 0 || Addr > 15) {
			ttce_log.e(TAG, "invalid mac address:" + Addr);
			return Bad_Parameter;
		}
		// Encodes the address as two bytes: 0-9 become 0x30 and 0x30+Addr, 10-15 become 0x31 and
		// 0x30+Addr-10, so address 12 is sent as 0x31, 0x32, and the reply must echo the same
		// pair.
		if (Addr >= 0 && Addr <= 9) {
			MacAddr[0] = 0x30;
			MacAddr[1] = (byte) (0x30 + Addr);
		} else {
			MacAddr[0] = 0x31;
			MacAddr[1] = (byte) (0x30 + Addr - 10);
		}
		// The reader first answers the command frame with 3 bytes; only the first one is checked.
		nRet = ReceiveData(ReceiveDate, 3, m_checktimeout);
		if (nRet != OK) {
			ttce_log.e(TAG, "receive data return:" + nRet);
			return nRet;
		}

		RecordInfo[0] += "RX: ";
		RecordInfo[0] += ByteToString(ReceiveDate[0]);
		RecordInfo[0] += ByteToString(ReceiveDate[1]);
		RecordInfo[0] += ByteToString(ReceiveDate[2]);
		RecordInfo[0] += "\r\n";

		// A first byte of 0x15 yields -11, and any other byte that is not ACK yields Bad_CheckAck.
		if (ReceiveDate[0] == 0x15) {
			ttce_log.e(TAG, "check ack data error");
			return -11;
		} else if (ReceiveDate[0] != ACK) {
			ttce_log.e(TAG, "check ack data error, ack:" + ReceiveDate[0]);
			return Bad_CheckAck;
		}
		SendBuf[0] = ENQ;
		SendBuf[1] = MacAddr[0];
		SendBuf[2] = MacAddr[1];
		CmdLen = 3;

		nRet = SendData(SendBuf, CmdLen);
		if (nRet != OK) {
			ttce_log.e(TAG, "send data error");
			return nRet;
		}

		RecordInfo[0] += "TX: ";
		RecordInfo[0] += ByteToString(SendBuf[0]);
		RecordInfo[0] += ByteToString(SendBuf[1]);
		RecordInfo[0] += ByteToString(SendBuf[2]);
		RecordInfo[0] += "\r\n";

		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reads the 5-byte header: the start byte, the echoed address pair and a big-endian
		// length.
		nRet = ReceiveData(ReceiveDate, 5, timeout);
		if (nRet != OK) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(ReceiveDate[i]);
			}
			RecordInfo[0] += "\r\n";
			ttce_log.e(TAG, "receive data error");
			return nRet;
		}
		if (ReceiveDate[0] != STX) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(ReceiveDate[i]);
			}
			RecordInfo[0] += "\r\n";
			ttce_log.e(TAG, "check stx data error, stx:" + ReceiveDate[0]);
			return Bad_CheckSTX;
		}
		if (ReceiveDate[1] != MacAddr[0] || ReceiveDate[2] != MacAddr[1]) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(ReceiveDate[i]);
			}
			RecordInfo[0] += "\r\n";
			ttce_log.e(TAG, "check mac address data error, mac address:" + ReceiveDate[1]
					+ "," + ReceiveDate[2]);
			return ERR;
		}

		// Body length is the length field plus 2 for the terminator and check byte after the data;
		// a field of 0x00 0x13 (19) gives CmdLen 21 and a 26-byte reply.
		CmdLen = (((int) ReceiveDate[3] & 0xFF) * 256) + ((int) ReceiveDate[4] & 0xFF) + 2;
		// Rejects bodies that would overflow either buffer; with the 40-byte AckMessage the length
		// field can be at most 33.
		if (CmdLen > ReceiveDate.length || CmdLen + 5 > AckMessage.length) {
			ttce_log.e(TAG, "check data length error, length:" + CmdLen);
			return ERR;
		}

		// The header is saved into AckMessage before the body read because that read refills
		// ReceiveDate from index 0.
		CopyArray(AckMessage, 0, ReceiveDate, 0, 5);
		nRet = ReceiveData(ReceiveDate, CmdLen, timeout);
		if (nRet != OK) {
			ttce_log.e(TAG, "receive data error");
			return nRet;
		}
		CopyArray(AckMessage, 5, ReceiveDate, 0, CmdLen);

		RecordInfo[0] += "RX: ";
		for (int i = 0; i < (CmdLen + 5); i++) {
			RecordInfo[0] += ByteToString(AckMessage[i]);
		}
		RecordInfo[0] += "\r\n";

		// AckLength[0] is the full reply size including the header, and callers derive their data
		// copy length from it.
		AckLength[0] = CmdLen + 5;

		return OK;
	}

	/**
	 * Opens the shared port at 9600 baud; exceptions from open are only printed, and the method
	 * returns OK in every case.
	 */
	public synchronized int K720_CommOpen(String Str_Port) {
		int nResult;

		nResult = OK;

		try {
			open(Str_Port, 9600);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nResult;
	}

	/**
	 * Same as K720_CommOpen, but with a baud rate chosen by the caller.
	 */
	public synchronized int K720_CommOpenWithBaud(String Str_Port, int Baudate) {
		int nResult;

		nResult = OK;
		try {

			open(Str_Port, Baudate);

		} catch (InvalidParameterException e) {
			System.out.println("Open SecurityException");
			e.printStackTrace();
		} catch (SecurityException e) {
			System.out.println("Open IOException");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Open InvalidParameterException");
			e.printStackTrace();
		}
		return nResult;
	}

	/**
	 * Closes and clears the shared port; with no port open it still returns OK.
	 */
	public synchronized int K720_CommClose() {
		if (open_Serial != null) {
			open_Serial.close();
		}
		open_Serial = null;

		return OK;
	}

	public synchronized int K720_GetDllVersion(String[] strDllVersion) {
		strDllVersion[0] = VERSION;
		return OK;
	}

	private synchronized int K720_S50DetectCard_ex(byte Addr, String[] RecordInfo) {
		byte[] CmdBuf = new byte[10];
		byte[] AckMessage = new byte[40];
		int[] AckLength = new int[2];
		int nCmdLen = 0;
		int nRet;

		CmdBuf[0] = STX;
		if (Addr < 0 || Addr > 15) {
			return Bad_Parameter;
		}
		if (Addr >= 0 && Addr <= 9) {
			CmdBuf[1] = 0x30;
			CmdBuf[2] = (byte) (0x30 + Addr);
		} else {
			CmdBuf[1] = 0x31;
			CmdBuf[2] = (byte) (0x30 + Addr - 10);
		}

		// Length field 2 counts the two command bytes at indices 5 and 6; the terminator follows
		// at index 7.
		CmdBuf[3] = 0;
		CmdBuf[4] = 2;

		CmdBuf[5] = 59;
		CmdBuf[6] = 48;
		CmdBuf[7] = 3;

		// The closing byte comes from CalXOR with the count of bytes before it (8) and is stored
		// right after them, making a 9-byte frame.
		CmdBuf[8] = CalXOR(CmdBuf, 8);

		nCmdLen = 9;
		nRet = SendData(CmdBuf, nCmdLen);
		if (nRet != OK) {
			return nRet;
		}

		// RecordInfo is reset only after a successful send, so it traces just this exchange;
		// CommandEX_Addr then appends the RX/TX lines.
		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nCmdLen; i++) {
			RecordInfo[0] += ByteToString(CmdBuf[i]);

		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(Addr, AckMessage, AckLength, RecordInfo, m_readtimeout);

		if (nRet != 0) {
			return nRet;
		}

		// Reply byte 6 must echo the command byte sent at index 5, or the reply belongs to a
		// different command.
		if (AckMessage[6] != CmdBuf[5]) {
			return ERR;
		}
		// Byte 5 is the status: 0x50 is success, and otherwise byte 8 carries the code; a 0x4E
		// status with code 0 becomes Bad_Parameter so it is not read as OK.
		if (AckMessage[5] == 0x4E && AckMessage[8] == 0) {
			return Bad_Parameter;
		}
		if (AckMessage[5] != 0x50) {
			// The signed byte is returned as is, so codes above 0x7F come back negative.
			return AckMessage[8];
		}

		return OK;
	}

	/**
	 * With retryCount 1 the loop makes a single attempt, and after a failure it waits 200 ms
	 * before returning the code.
	 */
	public synchronized int K720_S50DetectCard(byte Addr, String[] RecordInfo) {
		int retryCount = 1;
		int nRet = 0;

		for (int nCount = 0; nCount < retryCount; nCount++) {
			nRet = K720_S50DetectCard_ex(Addr, RecordInfo);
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

	/*****************************************************
	 * Name: K720_AutoTestRFIDCard Description: asks the reader for the RFID
	 * card type. Input: Addr: reader address (0-15) Output: CardType: card
	 * type bytes from the reply Return: OK: Success, other: error code
	 *****************************************************/

	public synchronized int K720_AutoTestRFIDCard(byte Addr, byte[] CardType, String[] RecordInfo) {
		byte[] CmdBuf = new byte[10];
		byte[] AckMessage = new byte[40];
		int[] AckLength = new int[2];
		int nCmdLen = 0, nAckLen = 0;
		int nRet;

		CmdBuf[0] = STX;
		if (Addr < 0 || Addr > 15) {
			return Bad_Parameter;
		}
		if (Addr >= 0 && Addr <= 9) {
			CmdBuf[1] = 0x30;
			CmdBuf[2] = (byte) (0x30 + Addr);
		} else {
			CmdBuf[1] = 0x31;
			CmdBuf[2] = (byte) (0x30 + Addr - 10);
		}
		CmdBuf[3] = 0;
		CmdBuf[4] = 2;

		// Command bytes 0x34, 0x31 select the card-type query; the frame layout matches the detect
		// command.
		CmdBuf[5] = 0x34;
		CmdBuf[6] = 0x31;
		CmdBuf[7] = 3;

		CmdBuf[8] = CalXOR(CmdBuf, 8);

		nCmdLen = 9;
		nRet = SendData(CmdBuf, nCmdLen);
		if (nRet != OK) {
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nCmdLen; i++) {
			RecordInfo[0] += ByteToString(CmdBuf[i]);

		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(Addr, AckMessage, AckLength, RecordInfo);

		if (nRet != 0) {
			return nRet;
		}

		nAckLen = AckLength[0];

		if (AckMessage[6] != CmdBuf[5]) {
			return ERR;
		}

		if (AckMessage[5] == 0x4E && AckMessage[8] == 0) {
			return Bad_Parameter;
		} else if (AckMessage[5] != 0x50) {
			return AckMessage[8];
		}
		// Copies the data after the three bytes at indices 5-7; nAckLen - 10 equals the length
		// field minus 3, so a 13-byte reply yields 3 card-type bytes.
		CopyArray(CardType, 0, AckMessage, 8, nAckLen - 10);

		return OK;
	}

	/*****************************************************
	 * Name: K720_S50GetCardID_ex Description: Get Mifare1 ID Input: Addr:
	 * reader address (0-15) Output: CardID: mifare1 CardID Return: OK:
	 * Success, other: error code
	 *****************************************************/
	private synchronized int K720_S50GetCardID_ex(byte Addr, byte[] CardID, String[] RecordInfo) {
		byte[] CmdBuf = new byte[10];
		byte[] AckMessage = new byte[40];
		int[] AckLength = new int[2];
		int nCmdLen = 0, nAckLen = 0;
		int nRet;

		CmdBuf[0] = STX;
		if (Addr < 0 || Addr > 15) {
			return Bad_Parameter;
		}
		if (Addr >= 0 && Addr <= 9) {
			CmdBuf[1] = 0x30;
			CmdBuf[2] = (byte) (0x30 + Addr);
		} else {
			CmdBuf[1] = 0x31;
			CmdBuf[2] = (byte) (0x30 + Addr - 10);
		}
		CmdBuf[3] = 0;
		CmdBuf[4] = 2;

		// Command bytes 59, 49 request the card ID; only the second byte differs from the detect
		// command.
		CmdBuf[5] = 59;
		CmdBuf[6] = 49;
		CmdBuf[7] = 3;

		CmdBuf[8] = CalXOR(CmdBuf, 8);

		nCmdLen = 9;
		nRet = SendData(CmdBuf, nCmdLen);
		if (nRet != OK) {
			return nRet;
		}

		RecordInfo[0] = "TX: ";

		for (int i = 0; i < nCmdLen; i++) {
			RecordInfo[0] += ByteToString(CmdBuf[i]);

		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(Addr, AckMessage, AckLength, RecordInfo, m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}

		nAckLen = AckLength[0];

		if (AckMessage[6] != CmdBuf[5]) {
			return ERR;
		}
		if (AckMessage[5] == 0x4E && AckMessage[8] == 0) {
			return Bad_Parameter;
		} else if (AckMessage[5] != 0x50) {
			return AckMessage[8];
		}
		// Copy length follows the reply size, so CardID must hold nAckLen - 10 bytes, e.g. 4 for a
		// 14-byte reply.
		CopyArray(CardID, 0, AckMessage, 8, nAckLen - 10);
		return OK;
	}

	/**
	 * Makes up to m_loop_time (3) attempts with 200 ms between them, returning on the first OK or
	 * else the last failure code. RecordInfo keeps only the last attempt's trace because each
	 * attempt resets it.
	 */
	public synchronized int K720_S50GetCardID(byte MacAddr, byte[] CardID, String[] RecordInfo) {
		int nCount;
		int nRet = 0;

		for (nCount = 0; nCount < m_loop_time; nCount++) {
			nRet = K720_S50GetCardID_ex(MacAddr, CardID, RecordInfo);
			if (nRet == OK) {
				return nRet;
			}

			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			Log.i(TAG, "try again K720_S50GetCardID_ex");
		}

		return nRet;
	}

	/*****************************************************
	 * Name: K720_S50LoadSecKey_ex Description: Loads a key into the reader
	 * Input: Addr: reader address (0-15) SecNr: Sector Number KeyType: key
	 * type Key: key value (6 bytes) Output: None Return: OK: Success, other:
	 * error code
	 *****************************************************/
	private synchronized int K720_S50LoadSecKey_ex(byte Addr, byte SecNr, byte KeyType, byte[] Key, String[] RecordInfo) {
		byte[] CmdBuf = new byte[18];
		byte[] AckMessage = new byte[40];
		int[] AckLength = new int[2];
		int nCmdLen = 0;
		int nRet;

		CmdBuf[0] = STX;
		if (Addr < 0 || Addr > 15) {
			return Bad_Parameter;
		}
		if (Addr >= 0 && Addr <= 9) {
			CmdBuf[1] = 0x30;
			CmdBuf[2] = (byte) (0x30 + Addr);
		} else {
			CmdBuf[1] = 0x31;
			CmdBuf[2] = (byte) (0x30 + Addr - 10);
		}
		CmdBuf[3] = 0;
		// Length 0x0A covers indices 5-14: command byte 59, 0x32, SecNr, KeyType and six key
		// bytes.
		CmdBuf[4] = 0x0A;
		CmdBuf[5] = 59;

		CmdBuf[6] = 0x32;
		CmdBuf[7] = SecNr;
		CmdBuf[8] = KeyType;
		// Takes the first six bytes of Key into indices 9-14, so Key must hold at least six.
		CopyArray(CmdBuf, 9, Key, 0, 0x06);

		// Terminator at index 15 and CalXOR byte at 16 make a 17-byte frame in the 18-byte buffer.
		CmdBuf[0x0F] = 3;

		CmdBuf[0x10] = CalXOR(CmdBuf, 0x10);

		nCmdLen = 0x11;
		nRet = SendData(CmdBuf, nCmdLen);
		if (nRet != OK) {
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nCmdLen; i++) {
			RecordInfo[0] += ByteToString(CmdBuf[i]);

		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(Addr, AckMessage, AckLength, RecordInfo, m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}

		if (AckMessage[6] != CmdBuf[5]) {
			return ERR;
		}
		if (AckMessage[5] == 0x4E && AckMessage[8] == 0) {
			return Bad_Parameter;
		} else if (AckMessage[5] != 0x50) {
			return AckMessage[8];
		}

		return OK;
	}

	/**
	 * Retries the key load like K720_S50GetCardID: up to three attempts with 200 ms pauses,
	 * returning the first OK or the last error.
	 */
	public synchronized int K720_S50LoadSecKey(byte MacAddr, byte SecNr, byte KeyType, byte[] Key, String[] RecordInfo) {
		int nCount;
		int nRet = 0;

		for (nCount = 0; nCount < m_loop_time; nCount++) {
			nRet = K720_S50LoadSecKey_ex(MacAddr, SecNr, KeyType, Key, RecordInfo);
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

	/*****************************************************
	 * Name: K720_S50ReadBlock Description: Reads block BlockNr of sector
	 * SecNr (block number SecNr * 4 + BlockNr) Input: Addr: reader address
	 * (0-15) SecNr: sector number BlockNr: block number in the sector
	 * Output: BlockData: block data from the reply Return: OK: Success,
	 * other: error code
	 *****************************************************/
	public synchronized int K720_S50ReadBlock(byte Addr, byte SecNr, byte BlockNr, byte[] BlockData, String[] RecordInfo) {
		byte[] CmdBuf = new byte[11];
		byte[] AckMessage = new byte[40];
		int[] AckLength = new int[2];
		int nCmdLen = 0, nAckLen = 0;
		int nRet;

		CmdBuf[0] = STX;

		if (Addr < 0 || Addr > 15) {
			return Bad_Parameter;
		}
		if (Addr >= 0 && Addr <= 9) {
			CmdBuf[1] = 0x30;
			CmdBuf[2] = (byte) (0x30 + Addr);
		} else {
			CmdBuf[1] = 0x31;
			CmdBuf[2] = (byte) (0x30 + Addr - 10);
		}
		CmdBuf[3] = 0;
		// Length 3 covers command byte 59, 0x33 and the block index at index 7.
		CmdBuf[4] = 0x03;
		CmdBuf[5] = 59;

		CmdBuf[6] = 0x33;
		// Absolute block number, e.g. sector 2, block 1 gives 9; the result is cast to a byte, so
		// values above 127 wrap.
		CmdBuf[7] = (byte) ((SecNr * 4) + BlockNr);

		CmdBuf[8] = 3;
		CmdBuf[9] = CalXOR(CmdBuf, 9);

		nCmdLen = 0x0A;
		nRet = SendData(CmdBuf, nCmdLen);
		if (nRet != OK) {
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nCmdLen; i++) {
			RecordInfo[0] += ByteToString(CmdBuf[i]);

		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(Addr, AckMessage, AckLength, RecordInfo, m_readtimeout);
		if (nRet != 0) {
			return nRet;
		}

		nAckLen = AckLength[0];

		if (AckMessage[6] != CmdBuf[5]) {
			return ERR;
		}
		if (AckMessage[5] == 0x4E && AckMessage[8] == 0) {
			return Bad_Parameter;
		} else if (AckMessage[5] != 0x50) {
			return AckMessage[8];
		}
		// With a length field of 19 the reply is 26 bytes and 16 bytes are copied from index 8
		// into BlockData, which must be that large.
		CopyArray(BlockData, 0, AckMessage, 0x08, nAckLen - 10);
		return OK;
	}
}

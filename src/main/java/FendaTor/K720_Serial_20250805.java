/*
 * Drives a K720-style card device over an Android serial port through static state that every call
 * shares. open() creates the SerialPort and caches its input and output streams, and every send or
 * receive helper returns Bad_CommOpen until that has happened. SendData clears stale input and
 * writes a frame, while the ReceiveData variants poll the stream until a fixed number of bytes is
 * buffered. K720_AckEnq and CommandEX_Addr build on these to wait for the device's ACK, answer
 * with ENQ plus a two-character address, and in the latter case read back a length-prefixed STX
 * frame. Each exchange appends the bytes it saw as hex to the caller's RecordInfo[0].
 */
package FendaTor;

import android.content.Context;

import android_ttceserialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import android.util.Log;

public class K720_Serial_20250805 {
	
	/**
	 * Result codes for card-level operations, with OK as zero and ERR as -1.
	 */
	static int		ERR = -1;
	static int 		OK = 0;
	static int		NOCARD	= 1;
	static int		ERRCARD	= 2;
	static int		ERRRDCARD	= 3;
	static int		ERRWRCARD	= 4;
	static int		ERRCARDSEC	= 5;
	static int		ERRCARDKEY	= 6;
	static int		ERRCARDLOCKED	 = 7;
	static int		ERRMSG	 = 8;
	static int		ERRRFCARD	 = 9;
	static int		ERRFORMAT	 = 10;
	static int		ERROVERFLOW	 = 11;
	static int		UNKNOWCARD	 = 12;
	static int		ERRCARDPOSITION	= 14;
	
	static int 		PAC_ADDRESS = 1021;

	/**
	 * Single-byte control codes of the link protocol; received bytes are compared against ACK and
	 * NAK, while ENQ and STX are sent or checked as frame starts.
	 */
	static byte		ENQ = 0x05;
	static int		ACK = 0x06;
	static int		NAK = 0x15;
	static byte		EOT = 0x04;
	static int		CAN = 0x18;
	static byte		STX = 0x02;
	static int		ETX = 0x03;
	static int		US = 0x1F;
	static int		JINKA_TIMEOUT= -3;
	
	/**
	 * Negative codes for port and framing failures; the send and receive helpers return them
	 * alongside the card codes above.
	 */
	static int		Bad_CommOpen = -101;
	static int		Bad_CommSet = -102;
	static int		Bad_CommTimeouts = -999;
	static int		Bad_CommQueue = -998;
	static int		Bad_CommClose = -105;
	static int		Bad_SendByte = -106;
	static int		Bad_SendData_Len = -107;
	static int		Bad_ReceiveData_ReadFile = -103;
	static int		Bad_ReceiveData_Len = -104;
	static int		Bad_Parameter = -200;
	static int		Bad_CheckAck = -120;
	static int		Bad_CheckSTX = -121;
	static int		Bad_HaveNoRight = -122;
	
	/**
	 * Status codes in the 0xA0–0xAC range, kept apart from the small card codes and the negative
	 * port codes.
	 */
	static int		CardBoxEmpty = 0xA0;
	static int		CardBoxFull = 0xA1;
	static int		RetainBoxFull = 0xA2;
	static int		HaveCard = 0xA3;
	static int		HaveNoCard = 0xA4;
	static int		MoveCardTimeOut = 0xA5;
	static int		EnterCardTimeOut = 0xA6;
	static int		Force_MoveCard = 0xA7;
	static int     EjectCardTimeout = 0xA8;
	static int     RetainCardBoxTimeout = 0xA9;
	static int     RetainRetainBoxTimeout = 0xAA;
	static int	offline = 0xAB;
	static int	null_respon = 0xAC;
	
	static int		SendCard_Time = 14000;
	static int		EjectCard_Time = 8000;
	static int		RetainCard_Time = 8000;
	
	
	/**
	 * State, sensor and box status values are ASCII digits starting at '0' (0x30), so several
	 * groups reuse the same byte values and must be read in context.
	 */
	static byte		IDLE	= 0x30;
	static byte		FAULT	= 0x31;
	static byte		READY_FAILED	= 0x32;
	static byte		SENDINGCARD	= 0x33;
	static byte		RETAININGCARD	= 0x34;
	static byte		SENDCARD_FAILED	= 0x35;
	static byte		RETAINCARD_FAILED	= 0x36;
	
	static byte		OVERLAP	= 0x30;
	static byte		JAM	= 0x31;
	static byte		MEDIAPRESENT	= 0x32;
	static byte		MEDIANOTPRESENT	= 0x33;
	static byte		MEDIAENTERING	= 0x34;

	static byte		CARDBOXEMPTY = 0x30;
	static byte		CARDBOXLESS = 0x31;
	static byte		CARDBOXMORE = 0x32;
	static byte		CARDBOXNOTFULL = 0x33;
	static byte		CARDBOXFULL = 0x34;
	
	static byte		RETAINBOXNOTFULL = 0x30;
	static byte		RETAINBOXFULL = 0x31;
	
	private static String VERSION = "k720 android v20250730";

	/**
	 * Port and streams are static, so one open port is shared by every caller of this class;
	 * open() replaces them all.
	 */
	private static SerialPort open_Serial;
	private static InputStream mInputStream = null;
	private static OutputStream mOutputStream = null;
	private static Context m_context = null;
	
	
	public static String TAG = "k7x0";
	private static String TAG1 = "Call Function";
	private static boolean Debug = true;
	public static byte m_MacAddr = 0;
	private static int m_sleeptime = 300;
	private static int m_checktimeout = 120;
	/**
	 * Poll count for the timeout variant of ReceiveData; each poll sleeps 10 ms, so 120 gives
	 * roughly 1.2 s for the ACK in CommandEX_Addr.
	 */
	private static int m_readtimeout = 450;
	private static int m_loop_time=3;
	private static boolean	m_k750_h_flag=false;
	public static void CopyContext(Context context)
	{
		m_context = context;
	}
	
	public static void setlog(Context context,boolean isTxt, String dir) {
		ttce_log.init(context, isTxt, dir);
	}
	
	public static void open(String StrPort,int Baudate) throws SecurityException, IOException, InvalidParameterException {
		
		// The SerialPort constructor may throw SecurityException, IOException or
		// InvalidParameterException, and they reach the caller; the streams are only cached once
		// it succeeds. A port opened before is closed first.
		if (open_Serial != null)
			open_Serial.close();
		open_Serial = new SerialPort(new File(StrPort), Baudate, 0);
		
		mOutputStream = open_Serial.getOutputStream();
		mInputStream = open_Serial.getInputStream(); 
	}
	
	private static void CopyArray(byte[] dest, int destoffset,byte[] data, int offset, int length){
		// A length that came from a signed byte is taken back into 0–255, e.g. -56 becomes 200;
		// the same adjustment appears in SendData.
		if(length < 0)
			length += 256;
		for(int i = 0; i<length;i++){
			dest[i +destoffset] = data[i + offset];
		}
	}
	
	private static int SendData(byte[] Send_Data, int SendLength)
	{
		if (mInputStream == null || mOutputStream == null)
		{
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		if(SendLength < 0)
			SendLength += 256;
		try {
				// Draining everything already buffered before writing keeps a late reply from an
				// earlier command from being read as the answer to this one.
				mOutputStream.flush();
				// discard any stale bytes waiting in the input buffer
				int re = mInputStream.available();
				if (re>0)
				{
				 byte[] b = new byte[2048 + re];
				 re = mInputStream.read(b, 0, 2048 + re);
				}

				// Only the first SendLength bytes are written, so callers may pass a larger array
				// than the frame.
				byte buf[] = new byte[SendLength];
				try {
					System.arraycopy(Send_Data, 0, buf, 0, SendLength); // copy Send_Data[] into buf[]
				} catch (Exception e) {
				} // catch()
				mOutputStream.write(buf);
			if (Debug) ttce_log.i(TAG,
					"Tx:" + ByteArrayToString(Send_Data, SendLength));
		} catch (IOException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
			return Bad_SendData_Len;
		}
		return OK;
	}
	
	private static int ReceiveData(byte[]RecvData, int Recvlength)
	{
		// waits until Recvlength bytes are available, then reads them in at most 5 attempts
		int re = 0;
		int count = 0;
		if (mInputStream == null || mOutputStream == null)
		{
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		try {
			// Polls every 10 ms for up to 201 rounds (about 2 s) until at least Recvlength bytes
			// are buffered, and reads nothing before then.
			while (count++ <= 200) {
					if (mInputStream.available() < Recvlength) {
						Thread.sleep(10);
						continue;
					}
					// The counter is reused from here on to cap the read loop at five read calls,
					// so a frame that arrives in more pieces fails with Bad_ReceiveData_ReadFile.
					count = 0;
					while (re < Recvlength) {
						re += mInputStream.read(RecvData, re, Recvlength - re);
						if (++count > 5) {
							ttce_log.e(TAG, "receive com data timeout");
							return Bad_ReceiveData_ReadFile;
						}
					}
				if (re < 1) {
					ttce_log.e(TAG, "receive com data timeout");
					return Bad_ReceiveData_ReadFile;
				}

				if (Debug) ttce_log.i(
						TAG,
						"Rx:"
								+ ByteArrayToString(RecvData, Recvlength));
				return OK;
			}
			ttce_log.e(TAG, "check com data timeout");
			return Bad_ReceiveData_ReadFile;
		} catch (IOException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
			Thread.currentThread().interrupt();
		}
		
		return Bad_ReceiveData_ReadFile;
	}
	
	private static int ReceiveData(byte[] RecvData, int Recvlength, int timeout)
	{
		// same as ReceiveData, but waits up to timeout polls of 10 ms for the data
		int re = 0;
		int count = 0;
		if (mInputStream == null || mOutputStream == null)
		{
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		try {
			// Same loop as the two-argument version, but the number of 10 ms polls comes from the
			// caller, e.g. 120 polls give about 1.2 s.
			while (count++ <= timeout) {
					if (mInputStream.available() < Recvlength) {
						Thread.sleep(10);
						continue;
					}
					count = 0;
					while (re < Recvlength) {
						re += mInputStream.read(RecvData, re, Recvlength - re);
						if (++count > 5) {
							ttce_log.e(TAG, "receive com data timeout");
							return Bad_ReceiveData_ReadFile;
						}
					}
				if (re < 1) {
					ttce_log.e(TAG, "receive com data timeout");
					return Bad_ReceiveData_ReadFile;
				}

				if (Debug) ttce_log.i(
						TAG,
						"Rx:"
								+ ByteArrayToString(RecvData, Recvlength));
				return OK;
			}
			ttce_log.e(TAG, "check com data timeout");
			return Bad_ReceiveData_ReadFile;
		} catch (IOException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
			Thread.currentThread().interrupt();
		}
		
		return Bad_ReceiveData_ReadFile;
	}
	private static int ReceiveDatatest(byte[]RecvData, int Recvlength)
	{
		// short probe: waits only a few polls and logs no timeout errors
		int re = 0;
		int count = 0;
		if (mInputStream == null || mOutputStream == null)
		{
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		try {
			// Gives up after six polls (about 60 ms) and logs nothing on a timeout, for use where
			// no reply is an expected outcome.
			while (count++ <= 5) {
					if (mInputStream.available() < Recvlength) {
						Thread.sleep(10);
						continue;
					}
					count = 0;
					while (re < Recvlength) {
						re += mInputStream.read(RecvData, re, Recvlength - re);
						if (++count > 5) {
							return Bad_ReceiveData_ReadFile;
						}
					}
				if (re < 1) {
					return Bad_ReceiveData_ReadFile;
				}

				if (Debug) ttce_log.i(
						TAG,
						"Rx:"
								+ ByteArrayToString(RecvData, Recvlength));
				return OK;
			}
			return Bad_ReceiveData_ReadFile;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		return Bad_ReceiveData_ReadFile;
	}
	
	private static byte CalXOR(byte[] Data, int length)
	{
		// XOR of the first length bytes; a zero length yields 0.
		byte XORValue = 0;
		for (int i = 0; i < length; i++)
		{
			XORValue ^= Data[i];
		}
		return XORValue;
	}

	//------------------------------------------------------------------------------------------
	// ByteToString: Converts Byte data array to String type
	//------------------------------------------------------------------------------------------
	public static String ByteToString(byte[] by, int len) {
		String str = "";
		char ch = 0x00;
		for (int i = 0; i < len; i++) {
			// Each byte becomes one char, so bytes 0x00–0x7F map straight to their ASCII
			// characters.
			ch = (char) by[i];
			str += ch;
		}
		return str;
	}

	public static String ByteToString(byte by) {
		String str = "";
		// Masking with 0xFF turns the signed byte into 0–255 before formatting, then a pad to two
		// digits, e.g. 0x05 becomes "05" and -1 becomes "FF".
		String hex = Integer.toHexString(by & 0xFF);
		if (hex.length() == 1) {
			hex = '0' + hex;
		}
		str += hex.toUpperCase();
		return str;
	}
	//------------------------------------------------------------------------------------------
	// ByteArrayToString: Converts Byte data array to hex String type
	//------------------------------------------------------------------------------------------
	public static String ByteArrayToString (byte[] by, int length) {
		String str = "";
		for (int i = 0; i < length; i++) {
            // Same two-digit uppercase hex as the single-byte overload, with a trailing space
            // after each byte, e.g. {0x02, 0xAB} gives "02 AB ".
            String hex = Integer.toHexString(by[i] & 0xFF);
            if (hex.length() == 1) {
              hex = '0' + hex;
            }
            str += hex.toUpperCase() + " ";
        }
        return str;
	}
	
	/**
	 * Waits for the device's 3-byte reply, requires it to start with ACK, then answers with ENQ
	 * and the address; RecordInfo must have at least one element, and its first element gains RX
	 * and TX lines.
	 */
	private static int K720_AckEnq(byte MacAddr, String [] RecordInfo)
	{
		int re;
		byte[] SendBuf = new byte[3];
		byte[] Address = new byte[2];
		byte[] RecvBuf = new byte[10];

		if (mInputStream == null || mOutputStream == null)
		{
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}

		if (MacAddr < 0 || MacAddr > 15)
		{
			ttce_log.e(TAG, "invalid mac address:" + MacAddr);
			return Bad_Parameter;
		}
		// Addresses 0–15 go out as two ASCII digits, e.g. 7 becomes '0','7' and 12 becomes
		// '1','2'.
		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			Address[0] = 0x30;
			Address[1] = (byte)('0' + MacAddr);
		}
		else
		{
			Address[0] = 0x31;
			Address[1] = (byte)('0' + MacAddr - 10);
		}

		re = ReceiveData(RecvBuf, 3);
		if (re != OK)
		{
			ttce_log.e(TAG, "receive data return:" + re);
			return re;
		}
		RecordInfo[0] += "RX: ";
		RecordInfo[0] += ByteToString(RecvBuf[0]);
		RecordInfo[0] += ByteToString(RecvBuf[1]);
		RecordInfo[0] += ByteToString(RecvBuf[2]);
		RecordInfo[0] += "\r\n";
		// NAK is reported as -11, separate from Bad_CheckAck for any other first byte; the two
		// trailing bytes of the reply are only logged and never checked.
		if (RecvBuf[0] == NAK)
		{
			ttce_log.e(TAG, "check ack data error");
			return -11; 
		}
		else if (RecvBuf[0] != ACK)
		{
			ttce_log.e(TAG, "check ack data error, ack:" + RecvBuf[0]);
			return Bad_CheckAck; 
		}
		SendBuf[0] = ENQ;
		SendBuf[1] = Address[0];
		SendBuf[2] = Address[1];

		re = SendData(SendBuf, 3);
		if (re != OK)
		{
			ttce_log.e(TAG, "send data error");
			return re;
		}
		RecordInfo[0] += "TX: ";
		RecordInfo[0] += ByteToString(SendBuf[0]);
		RecordInfo[0] += ByteToString(SendBuf[1]);
		RecordInfo[0] += ByteToString(SendBuf[2]);
		RecordInfo[0] += "\r\n";
		return OK;
	}
	/**
	 * Runs a full exchange: ACK with the configured timeout, ENQ plus address, then a reply of a
	 * 5-byte header and len bytes. On OK, RecvData holds the whole frame and Recvlength[0] its
	 * size.
	 */
	private static int CommandEX_Addr(byte MacAddr, byte[] RecvData, int[] Recvlength, String[] RecordInfo) {
		int re;
		int len = 0;
		byte[] Temp = new byte[4];
		byte[] Address = new byte[2];
		byte[] RecvBuf = new byte[500];
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}

		if (MacAddr < 0 || MacAddr > 15) {
			ttce_log.e(TAG, "invalid mac address:" + MacAddr);
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			Address[0] = 0x30;
			Address[1] = (byte) ('0' + MacAddr);
		} else {
			Address[0] = 0x31;
			Address[1] = (byte) ('0' + MacAddr - 10);
		}

		// Uses the m_checktimeout poll count here, while the later frame reads use the fixed
		// 200-poll wait.
		re = ReceiveData(RecvBuf, 3, m_checktimeout);
		if (re != OK) {
			ttce_log.e(TAG, "receive data return:" + re);
			return re;
		}
		//----------------------------------------------------------------
		RecordInfo[0] += "RX: ";
		RecordInfo[0] += ByteToString(RecvBuf[0]);
		RecordInfo[0] += ByteToString(RecvBuf[1]);
		RecordInfo[0] += ByteToString(RecvBuf[2]);
		RecordInfo[0] += "\r\n";
		//----------------------------------------------------------------
		if (RecvBuf[0] == NAK) {
			ttce_log.e(TAG, "check ack data error");
			return -11;
		} else if (RecvBuf[0] != ACK) {
			ttce_log.e(TAG, "check ack data error, ack:" + RecvBuf[0]);
			return Bad_CheckAck;
		}

		Temp[0] = ENQ;
		Temp[1] = Address[0];
		Temp[2] = Address[1];

		re = SendData(Temp, 3);
		if (re != OK) {
			ttce_log.e(TAG, "send data error");
			return re;
		}
		//----------------------------------------------------------------
		RecordInfo[0] += "TX: ";
		RecordInfo[0] += ByteToString(Temp[0]);
		RecordInfo[0] += ByteToString(Temp[1]);
		RecordInfo[0] += ByteToString(Temp[2]);
		RecordInfo[0] += "\r\n";
		//----------------------------------------------------------------
		try {
			// Short pause after the ENQ before the header read starts polling.
			Thread.sleep(30);// short delay before receiving the response
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		re = ReceiveData(RecvBuf, 5);
		if (re != OK) {
			// On a failed header read the buffer is logged anyway, so the record shows whatever
			// bytes were there, including leftovers from the ACK read.
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";

			ttce_log.e(TAG, "receive data error");
			return re;
		}

		if (RecvBuf[0] != STX) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";

			ttce_log.e(TAG, "check stx data error, stx:" + RecvBuf[0]);
			return Bad_CheckSTX;
		}
		// The reply must echo the same two address characters sent in the ENQ, otherwise the
		// exchange ends with ERR.
		if (RecvBuf[1] != Address[0] || RecvBuf[2] != Address[1]) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";

			ttce_log.e(TAG, "check mac address data error, mac address:"
					+ RecvBuf[1] + "," + RecvBuf[2]);
			return ERR;
		}

		// Header bytes 3 and 4 hold a big-endian payload length, and 2 more bytes are added, one
		// of them the ETX checked below; e.g. 0x00 0x05 gives len 7 and a frame of 12 bytes.
		len = (RecvBuf[3] & 0xFF) * 256 + (RecvBuf[4] & 0xFF) + 2;
		// Rejects lengths that exceed the 500-byte work buffer or that would not fit in RecvData
		// after the 5-byte header.
		if (len > RecvBuf.length || RecvData == null || len + 5 > RecvData.length) {
			ttce_log.e(TAG, "receive data length error, len:" + len);
			return Bad_ReceiveData_Len;
		}
		// The header is saved before RecvBuf is reused for the rest of the frame; the body then
		// lands at offset 5.
		CopyArray(RecvData, 0, RecvBuf, 0, 5);
		re = ReceiveData(RecvBuf, len);
		if (re != OK) {
			ttce_log.e(TAG, "receive data error");
			return re;
		}
		CopyArray(RecvData, 5, RecvBuf, 0, len);
		RecordInfo[0] += "RX: ";
		for (int i = 0; i < (5 + len); i++) {
			RecordInfo[0] += ByteToString(RecvData[i]);
		}
		RecordInfo[0] += "\r\n";

		// Set before the ETX check, so a caller sees the frame size even when Bad_CheckSTX is
		// returned.
		Recvlength[0] = len + 5;
		// With payload length L, len is L+2 and ETX sits at index 5+L, which is 3+len; e.g. len 7
		// puts it at index 10.
		if (RecvData[3 + len] != ETX) {
			ttce_log.e(TAG, "check etx error");
			return Bad_CheckSTX;
		}

		return OK;
	}

/*
 * Drives a card reader over a serial port with framed commands. Each command method builds a frame
 * of STX, two address bytes, a two-byte length, the command bytes, a terminator byte 3 and a
 * CalXOR byte, and sends it. It then calls CommandEX_Addr, which reads a 3-byte acknowledgement,
 * sends ENQ with the address, and reads the reply header and body into AckMessage. The port and
 * its streams are static, so every instance shares one connection, which K720_CommOpen or
 * K720_CommOpenWithBaud must open before any command. The _ex methods do one exchange, their
 * public wrappers retry, and every exchange appends hex traces to RecordInfo[0].
 */


	/*
	 * Reads the reader's ACK, sends ENQ with the address and reads the reply
	 * frame into AckMessage.
	 */
	private static int CommandEX_Addr(byte MacAddr, byte[] AckMessage, int[] AckLength, String[] RecordInfo, int timeout) {
		int nRet, CmdLen;
		byte[] SendBuf = new byte[4];
		byte[] Address = new byte[2];
		byte[] RecvBuf = new byte[500];
		// CommandEX_Addr refuses to run while either stream is null and returns Bad_CommOpen.
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		if (MacAddr < 0 || MacAddr > 15) {
			ttce_log.e(TAG, "invalid mac address:" + MacAddr);
			return Bad_Parameter;
		}
		// Encodes the address as two bytes: 0-9 become 0x30 and 0x30+MacAddr, 10-15 become 0x31 and
		// 0x30+MacAddr-10, so address 12 is sent as 0x31, 0x32, and the reply must echo the same
		// pair.
		if (MacAddr >= 0 && MacAddr <= 9) {
			Address[0] = 0x30;
			Address[1] = (byte) (0x30 + MacAddr);
		} else {
			Address[0] = 0x31;
			Address[1] = (byte) (0x30 + MacAddr - 10);
		}
		// The reader first answers the command frame with 3 bytes; only the first one is checked.
		nRet = ReceiveData(RecvBuf, 3, m_checktimeout);
		if (nRet != OK) {
			ttce_log.e(TAG, "receive data return:" + nRet);
			return nRet;
		}

		RecordInfo[0] += "RX: ";
		RecordInfo[0] += ByteToString(RecvBuf[0]);
		RecordInfo[0] += ByteToString(RecvBuf[1]);
		RecordInfo[0] += ByteToString(RecvBuf[2]);
		RecordInfo[0] += "\r\n";

		// A first byte of NAK yields -11, and any other byte that is not ACK yields Bad_CheckAck.
		if (RecvBuf[0] == NAK) {
			ttce_log.e(TAG, "check ack data error");
			return -11;
		} else if (RecvBuf[0] != ACK) {
			ttce_log.e(TAG, "check ack data error, ack:" + RecvBuf[0]);
			return Bad_CheckAck;
		}
		SendBuf[0] = ENQ;
		SendBuf[1] = Address[0];
		SendBuf[2] = Address[1];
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
		nRet = ReceiveData(RecvBuf, 5, timeout);
		if (nRet != OK) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";
			ttce_log.e(TAG, "receive data error");
			return nRet;
		}
		if (RecvBuf[0] != STX) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";
			ttce_log.e(TAG, "check stx data error, stx:" + RecvBuf[0]);
			return Bad_CheckSTX;
		}
		if (RecvBuf[1] != Address[0] || RecvBuf[2] != Address[1]) {
			RecordInfo[0] += "RX: ";
			for (int i = 0; i < 5; i++) {
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";
			ttce_log.e(TAG, "check mac address data error, mac address:" + RecvBuf[1]
					+ "," + RecvBuf[2]);
			return ERR;
		}

		// Body length is the length field plus 2 for the terminator and check byte after the data;
		// a field of 0x00 0x13 (19) gives CmdLen 21 and a 26-byte reply.
		CmdLen = ((RecvBuf[3] & 0xFF) * 256) + (RecvBuf[4] & 0xFF) + 2;
		// Rejects bodies that would overflow either buffer; with the 40-byte AckMessage the length
		// field can be at most 33.
		if (CmdLen > RecvBuf.length || CmdLen + 5 > AckMessage.length) {
			ttce_log.e(TAG, "check data length error, length:" + CmdLen);
			return ERR;
		}

		// The header is saved into AckMessage before the body read because that read refills
		// RecvBuf from index 0.
		CopyArray(AckMessage, 0, RecvBuf, 0, 5);
		nRet = ReceiveData(RecvBuf, CmdLen, timeout);
		if (nRet != OK) {
			ttce_log.e(TAG, "receive data error");
			return nRet;
		}
		CopyArray(AckMessage, 5, RecvBuf, 0, CmdLen);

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
	 * Opens the shared port at 9600 baud; exceptions from open are printed and give
	 * Bad_CommOpen.
	 */
	public synchronized int K720_CommOpen(String Str_Port) {
		int nResult;

		nResult = OK;

		try {
			open(Str_Port, 9600);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
			nResult = Bad_CommOpen;
		} catch (SecurityException e) {
			e.printStackTrace();
			nResult = Bad_CommOpen;
		} catch (IOException e) {
			e.printStackTrace();
			nResult = Bad_CommOpen;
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
			nResult = Bad_CommOpen;
		} catch (SecurityException e) {
			System.out.println("Open IOException");
			e.printStackTrace();
			nResult = Bad_CommOpen;
		} catch (IOException e) {
			System.out.println("Open InvalidParameterException");
			e.printStackTrace();
			nResult = Bad_CommOpen;
		}
		return nResult;
	}

	/**
	 * Closes and clears the shared port and its streams; with no port open it still returns OK.
	 */
	public synchronized int K720_CommClose() {
		if (open_Serial != null) {
			open_Serial.close();
		}
		open_Serial = null;
		mInputStream = null;
		mOutputStream = null;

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
			// The byte is returned as 0 to 255, so codes above 0x7F keep their value.
			return AckMessage[8] & 0xff;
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
			return AckMessage[8] & 0xff;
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
			return AckMessage[8] & 0xff;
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
			return AckMessage[8] & 0xff;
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
			return AckMessage[8] & 0xff;
		}
		// With a length field of 19 the reply is 26 bytes and 16 bytes are copied from index 8
		// into BlockData, which must be that large.
		CopyArray(BlockData, 0, AckMessage, 0x08, nAckLen - 10);
		return OK;
	}

/*
 * Builds and exchanges command frames with a K720 reader over serial for S50 and S70 cards: block
 * writes, value-block setup, increment, decrement, halt, card detection, card ID reads, sector key
 * loading and block reads. Each single-shot or _ex method checks the device address and fills a
 * frame: STX, two ASCII address digits, a two-byte length, a command byte, a parameter byte, the
 * payload, ETX and an XOR byte. It sends the frame with SendData, logs the sent bytes as hex in
 * RecordInfo[0], then reads and checks the reply through CommandEX_Addr. Public S70 wrappers retry
 * their _ex method with a pause between attempts.
 */


	/**
	 * Writes 16 bytes from BlockData to the S50 block at SectorAddr*4+BlockAddr, so BlockData must
	 * hold at least 16 bytes. Returns OK, a negative local code, or the reader's error byte.
	 */
	public synchronized int K720_S50WriteBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String[] RecordInfo)
	{

		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		SendBuf[0] = K720_Serial_20250805.STX;

		// Addresses 10..15 are sent as ASCII '1' plus the units digit, so 12 gives 0x31 0x32;
		// addresses 0..9 are sent as '0' plus the digit, so 7 gives 0x30 0x37.
		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		// Bytes 3..4 count from the command byte up to the byte before ETX: 0x13 = 19 = command,
		// parameter, address and 16 data bytes.
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x13;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x34;
		// No range check is made here; sector 2 block 1 gives address 9, and values above 127 wrap
		// when cast to byte.
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,16);

		SendBuf[24] = 0x03;
		// XOR check over the first 25 bytes, STX through ETX.
		SendBuf[25] = CalXOR(SendBuf,25);

		int nSendLen = 26;
		nRet = SendData(SendBuf,nSendLen);       // write the data
		if(nRet != OK)
			return nRet;

		// The TX log is built only after a successful send and overwrites any earlier content of
		// RecordInfo[0]; CommandEX_Addr receives the same array.
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		// Reply byte 6 must echo the command byte that was sent, otherwise the reply is treated as
		// an error.
		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			// A NAK whose error byte is zero is mapped to Bad_Parameter, so it is not returned as
			// 0, which would read as OK.
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		// Any status other than 0x50 (success) or 0x4E is returned as the raw error byte.
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		return OK;
	}



	/**
	 * Formats an S50 value block: the 4-byte value, its bitwise inverse, the value again, then the
	 * block address alternating with its inverse. Only the first 4 bytes of BlockData are used.
	 */
	public synchronized int K720_S50InitValue(byte MacAddr,byte SectorAddr,byte BlockAddr, byte[] BlockData, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x13;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x35;
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,4);
		for(int i=0;i<4;i++)
			SendBuf[12+i] = (byte)~BlockData[i];
		CopyArray(SendBuf,16,BlockData,0,4);
		// For block 9 the last four bytes are 0x09, 0xF6, 0x09, 0xF6.
		for(int i=0;i<4;i++)
		{
			if(i%2 == 0)
				SendBuf[20+i] = (byte)((SectorAddr*4 + BlockAddr));
			else
				SendBuf[20+i] = (byte)~((SectorAddr*4 + BlockAddr));
		}
		SendBuf[24] = 0x03;
		SendBuf[25] = CalXOR(SendBuf,25);

		int nSendLen = 26;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		return OK;
	}



	/**
	 * Sends a 4-byte operand from BlockData to increment the S50 block at SectorAddr*4+BlockAddr.
	 * The frame is 14 bytes, and the length field 0x07 covers command, parameter, address and the
	 * 4 operand bytes.
	 */
	public synchronized int K720_S50Increment(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x07;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x36;
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,4);
		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);

		int nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		return OK;
	}



	/**
	 * Uses the same frame layout and reply checks as K720_S50Increment, differing only in the
	 * parameter byte 0x37.
	 */
	public synchronized int K720_S50Decrement(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x07;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x37;
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,4);

		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);

		int nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;


		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		return OK;
	}



	/**
	 * Sends a frame with no payload, so the length field is 2 (command and parameter only) and ETX
	 * sits at byte 7.
	 */
	public synchronized int K720_S50Halt(byte MacAddr, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x3b;
		SendBuf[6] = 0x38;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf,8);

		int nSendLen = 9;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;


		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		return OK;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Mifare I Functions
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	// - S70DetectCard
	// MacAddr				-      >0~15
	private synchronized int K720_S70DetectCard_ex(byte MacAddr,String []RecordInfo)
	{
		// One detect exchange with no payload; success means only that the reply carried 0x50, and
		// nothing is copied back.
		int nRet = 0;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x3c;
		SendBuf[6] = 0x30;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf,8);

		int nSendLen = 9;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		return OK;
	}
	/**
	 * Despite the loop, makes a single call to K720_S70DetectCard_ex and does not use m_loop_time.
	 * On failure it still sleeps 200 ms before returning the last code.
	 */
	public synchronized int K720_S70DetectCard(byte MacAddr,String []RecordInfo)
	{
		int nRet = 0;
		// single attempt only
		for(int i=0;i<1;i++)
		{
			nRet = K720_S70DetectCard_ex(MacAddr,RecordInfo);
			if(nRet == OK) break;
			try{
				Thread.sleep(200);
			}catch(Exception e)
			{
			}
		}
		return nRet;
	}

	// - S70GetCardID
	// MacAddr				-      >0~15
	private synchronized int K720_S70GetCardID_ex(byte MacAddr,byte[] CardID,String []RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];


		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else
			if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x3c;
		SendBuf[6] = 0x31;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf,8);

		int nSendLen = 9;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;


		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		if(RecvBuf[5]!=0x50)
		{
			return 		RecvBuf[8] & 0xff;
		}

		// Copies msgDataLen[0]-10 bytes from reply offset 8 into CardID, so the ID length follows
		// the reply and CardID must be large enough to hold it.
		CopyArray(CardID,0,RecvBuf,8,msgDataLen[0]-10);
		return OK;
	}

	/**
	 * Tries up to m_loop_time (3) times, sleeping 200 ms after each failure, including the last,
	 * and returns the final code. An interrupted sleep is ignored.
	 */
	public synchronized int K720_S70GetCardID(byte MacAddr,byte[] CardID,String []RecordInfo)
	{
		int nRet = 0;
		for(int i=0;i<K720_Serial_20250805.m_loop_time;i++)
		{
			nRet = K720_S70GetCardID_ex(MacAddr,CardID,RecordInfo);
			if(nRet == OK) break;
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}
			Log.i(TAG, "try again K720_S70GetCardID_ex");
		}
		return nRet;
	}

	// - S70LoadSecKey
	// MacAddr			->0~15
	// _Key				->6 bytes of key data

	private synchronized  int K720_S70LoadSecKey_ex(byte MacAddr,byte SectorAddr,byte _KeyType,byte[] _Key,String []RecordInfo)
	{
		// The frame carries the sector, the key type and the first 6 bytes of _Key. Its length
		// 0x0a = 10 counts command, parameter, sector, key type and 6 key bytes, and the frame
		// totals 17 bytes.
		int nRet = 0;
		byte[] SendBuf = new byte[18];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else
			if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x0a;
		SendBuf[5] = 0x3c;
		SendBuf[6] = 0x32;
		SendBuf[7] = SectorAddr;
		SendBuf[8] = _KeyType;

		CopyArray(SendBuf,9,_Key,0,6);
		SendBuf[15] = 0x03;
		SendBuf[16] = CalXOR(SendBuf,16);

		int nSendLen = 17;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		return OK;
	}

	/**
	 * Retries K720_S70LoadSecKey_ex the same way as K720_S70GetCardID; RecordInfo[0] ends up
	 * holding the log of the last attempt only.
	 */
	public synchronized int K720_S70LoadSecKey(byte MacAddr,byte SectorAddr,byte _KeyType,byte[] _Key,String []RecordInfo)
	{
		int nRet = 0;
		for(int i=0;i<K720_Serial_20250805.m_loop_time;i++)
		{
			nRet = K720_S70LoadSecKey_ex(MacAddr,SectorAddr,_KeyType,_Key,RecordInfo);
			if(nRet == OK) break;
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}
			Log.i(TAG, "try again K720_S70LoadSecKey_ex");
		}
		return nRet;
	}

	// Sectors 0~31 hold 4 blocks each, sectors 32~39 hold 16 blocks each
	private synchronized int K720_S70ReadBlock_ex(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String []RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		// Rejects out-of-range values before any frame is sent, returning Bad_Parameter.
		if((BlockAddr<0) || (BlockAddr>15))
			return Bad_Parameter;
		if((SectorAddr<0) || (SectorAddr>39))
			return Bad_Parameter;

		byte Addr = 0;
		// Sector 5 block 2 maps to 22. Sector 35 block 5 maps to (35-32)*16+0x80+5 = 181 (0xB5),
		// so the 16-block sectors start at 0x80, after the 32*4 blocks of the small sectors.
		if((SectorAddr>=0) && (SectorAddr<=31))
		{
			if(BlockAddr>3)
				return Bad_Parameter;
			Addr = (byte)(SectorAddr*4+ BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 0x80 + BlockAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x03;
		SendBuf[5] = 0x3c;
		SendBuf[6] = 0x33;
		SendBuf[7] = Addr;
		SendBuf[8] = 0x03;
		SendBuf[9] = CalXOR(SendBuf,9);

		int nSendLen = 10;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8] & 0xff;
		}

		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8] & 0xff;

		// Copies the reply payload from offset 8 using the same length rule as the card ID read,
		// so BlockData must be large enough.
		CopyArray(BlockData,0,RecvBuf,8,msgDataLen[0]-10);
		return OK;
	}

	/**
	 * Retries the read up to m_loop_time times, with a 200 ms pause after each failure.
	 */
	public synchronized int K720_S70ReadBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String []RecordInfo)
	{
		int nRet = 0;
		for(int i=0;i<K720_Serial_20250805.m_loop_time;i++)
		{
			nRet = K720_S70ReadBlock_ex(MacAddr,SectorAddr,BlockAddr,BlockData,RecordInfo);
			if(nRet == OK) break;
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}
			Log.i(TAG, "try again K720_S70ReadBlock_ex");
		}
		return nRet;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

/*
 * Builds binary command frames for a card device addressed by a number from 0 to 15 and turns its
 * replies into integer result codes. The commands write 16-byte card blocks, set up and change
 * value blocks, halt a card, detect a card and read a card ID. Every command method takes the same
 * path. It checks its arguments, then fills a frame of STX, two ASCII address digits, a two-byte
 * length, two command bytes, any data, ETX and a checksum. It sends the frame with SendData,
 * records the sent bytes in RecordInfo[0], waits for the reply through CommandEX_Addr, and decodes
 * the reply's status bytes. Shared state is static: the two streams, the reply timeout and the
 * retry count.
 */
/**
 * Has no instance fields. The command methods lock the instance, while the streams and settings
 * they use are static and shared by all instances.
 */


    private synchronized  int K720_S70WriteBlock_ex(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
        int i, nRet;
        // Only the first 26 of the 27 slots are filled and sent. msgDataLen is an output that
        // CommandEX_Addr fills.
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        // Device address encoding: 0–9 becomes '0' then '0'+n, and 10–15 becomes '1' then
        // '0'+(n-10). For example, 12 gives 0x31 0x32.
        if (MacAddr < 0 || MacAddr > 15) {
            return Bad_Parameter;
        }
        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        } else {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }
        if (BlockAddr < 0 || BlockAddr > 15) {
            return Bad_Parameter;
        }
        if (SectorAddr < 0 || SectorAddr > 39) {
            return Bad_Parameter;
        }
        byte Addr;
        // Sectors 0–31 hold four blocks each, so the linear address is sector*4+block: sector 5,
        // block 2 gives 22, and sector 31, block 3 gives 127. Sectors 32–39 hold sixteen blocks
        // starting at 128. Sector 33, block 1 gives 145, stored in the byte as 0x91, and sector
        // 39, block 15 gives 255 (0xFF).
        if (SectorAddr >= 0 && SectorAddr <= 31) {
            if (BlockAddr > 3) {
                return Bad_Parameter;
            }
            Addr = (byte) (SectorAddr * 4 + BlockAddr);
        } else {
            Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
        }
        SendBuf[3] = 0x00;
        // Length 0x13 (19) counts the two command bytes 0x3C 0x34, the address byte and 16 data
        // bytes. ETX and the checksum are not counted.
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x34;
        SendBuf[7] = Addr;
        // Copies BlockData[0..15] into SendBuf[8..23], so BlockData must hold at least 16 bytes.
        CopyArray(SendBuf, 8, BlockData, 0, 16);
        SendBuf[24] = 0x03;
        // Checksum from CalXOR over bytes 0–24, which takes in STX and ETX. It fills the last byte
        // of the 26-byte frame.
        SendBuf[25] = CalXOR(SendBuf, 25);
        int nSendLen = 26;
        // A send failure returns its code at once and leaves RecordInfo[0] unchanged.
        nRet = SendData(SendBuf, 26);
        if (nRet != OK) {
            return nRet;
        }
        // Built only after a successful send. RecordInfo[0] is replaced by "TX: ", each sent byte
        // through ByteToString, and a CRLF, so RecordInfo needs at least one element.
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        // Waits for the reply of the same device address, filling RecvBuf and msgDataLen. Any
        // nonzero result is returned unchanged.
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        // A mismatch between reply byte 6 and the sent command byte 0x3C returns ERR before the
        // status is read.
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        // Status 0x4E with byte 8 zero gives Bad_Parameter. Status 0x4E with a nonzero byte 8
        // falls through to the last branch and returns byte 8.
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            // Byte 8 is signed, so a device code of 0x90 comes back as -112.
            return RecvBuf[8] & 0xff;
        }
    }

    /**
     * Returns OK on the first success, otherwise the last failing code. Every failure, including
     * the last, is followed by a 200 ms sleep and a log line, so three failures sleep for 600 ms
     * in all. Calling the synchronized K720_S70WriteBlock_ex from here works because Java monitors
     * are reentrant.
     */
    public synchronized int K720_S70WriteBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {

        int nRet=0;
        for(int i=0;i<m_loop_time;i++){
            nRet=K720_S70WriteBlock_ex(MacAddr,SectorAddr,BlockAddr,BlockData,RecordInfo);
            if(nRet==OK)
                return nRet;
            // Any exception from the sleep, including an interrupt, is ignored, so the retries go
            // on.
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            Log.i(TAG,"try again K720_S70WriteBlock_ex");
        }
        return nRet;

    }

    private synchronized  int K720_S70WriteBlock_ex1(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
        int i, nRet;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];
        // Same frame and reply handling as K720_S70WriteBlock_ex. Before that, it returns
        // Bad_CommOpen if either static stream is null, flushes output, discards waiting input and
        // writes the frame to mOutputStream itself.
        if (mInputStream == null || mOutputStream == null) {
            ttce_log.e(TAG, "port not open");
            return Bad_CommOpen;
        }
        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15) {
            return Bad_Parameter;
        }
        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        } else {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }
        if (BlockAddr < 0 || BlockAddr > 15) {
            return Bad_Parameter;
        }
        if (SectorAddr < 0 || SectorAddr > 39) {
            return Bad_Parameter;
        }
        byte Addr;
        if (SectorAddr >= 0 && SectorAddr <= 31) {
            if (BlockAddr > 3) {
                return Bad_Parameter;
            }
            Addr = (byte) (SectorAddr * 4 + BlockAddr);
        } else {
            Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x34;
        SendBuf[7] = Addr;
        CopyArray(SendBuf, 8, BlockData, 0, 16);
        SendBuf[24] = 0x03;
        SendBuf[25] = CalXOR(SendBuf, 25);
        int nSendLen = 26;
        try {
            mOutputStream.flush();
            // Reads and throws away bytes already waiting, so stale input is not taken as the
            // answer to this frame. The scratch buffer is sized at available()+2048.
            int re=mInputStream.available();
            if (re> 0) {
                byte b[]=new byte[2048+re];
                re= mInputStream.read(b,0,2048 + re);
            }

            // Copies into a buffer of exactly 26 bytes, so write(buf) sends 26 bytes rather than
            // all 27 slots of SendBuf.
            byte [] buf =new byte[nSendLen];
            try{System.arraycopy(SendBuf, 0, buf, 0, nSendLen);} catch (Exception e) {}
            mOutputStream.write(buf);
            if (Debug)
                ttce_log.i(TAG, "Tx:" +  ByteArrayToString(SendBuf, nSendLen));
        } catch (IOException e) {
            e.printStackTrace();
            ttce_log.e(TAG, "error info:" + e.toString());

        }

        nRet = SendData(SendBuf, 26);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8] & 0xff;
        }
    }
	
	/******************************************************************************
				Function:    K720_S70InitValue

				Description: To change block content to the form
					of a value block

   Return Values
   0	:	Successful
   -200	:	Parameter error
******************************************************************************/
    public synchronized  int K720_S70InitValue(
            byte MacAddr,
            byte SectorAddr,
            byte BlockAddr,
            byte[] BlockData,
            String[] RecordInfo)
    {
        int i, nRet;
        byte Addr;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        if(BlockAddr<0 || BlockAddr>15){
            return Bad_Parameter;
        }
        if(SectorAddr<0 || SectorAddr>39){
            return Bad_Parameter;
        }
        if(SectorAddr>=0 && SectorAddr<=31 ){
            if(BlockAddr>3){
                return Bad_Parameter;
            }
            Addr=(byte)(SectorAddr*4+BlockAddr);
        }
        else {
            Addr=(byte)(128+(SectorAddr-32)*16+BlockAddr);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3C;
        // Command byte 0x35. Length 0x13 again covers 19 bytes, with 16 bytes of data built below.
        SendBuf[6] = 0x35;
        SendBuf[7] = Addr;
        // Builds 16 bytes from BlockData[0..3] only: the value, its bitwise inverse, the value
        // again, then four address bytes. For example, value 01 00 00 00 at address 0x05 gives 01
        // 00 00 00 FE FF FF FF 01 00 00 00 05 FA 05 FA.
        CopyArray(SendBuf, 8, BlockData, 0, 4);
        for (i = 0; i < 4; i++)
        {
            SendBuf[12+i] = (byte) ~BlockData[i];
        }
        CopyArray(SendBuf, 16, BlockData, 0, 4);
        // Positions 20 and 22 take Addr, and 21 and 23 take ~Addr.
        for(i=0;i<4;i++){
            if(i%2==0)
                SendBuf[20+i]=Addr;
            else
                SendBuf[20+i]=(byte)~Addr;
        }
        SendBuf[24] = 0x03;
        SendBuf[25] = CalXOR(SendBuf, 25);
        int nSendLen =26;
        nRet = SendData(SendBuf, 26);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8] & 0xff;
        }
    }
	
	/*****************************************************************************
				Function:    K720_S70Increment

				Description: Operate value block add value

   Return Values 
   0	:	Successful
   -200	:	Parameter error
******************************************************************************/
    public synchronized  int K720_S70Increment(
            byte MacAddr,
            byte SectorAddr,
            byte BlockAddr,
            byte[] BlockData,
            String[] RecordInfo)
    {
        int  i,nRet;
        byte Addr;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        if(BlockAddr<0 || BlockAddr>15){
            return Bad_Parameter;
        }
        if(SectorAddr<0 || SectorAddr>39){
            return Bad_Parameter;
        }
        if(SectorAddr>=0 && SectorAddr<=31 ){
            if(BlockAddr>3){
                return Bad_Parameter;
            }
            Addr=(byte)(SectorAddr*4+BlockAddr);
        }
        else {
            Addr=(byte)(128+(SectorAddr-32)*16+BlockAddr);
        }
        SendBuf[3] = 0x00;
        // Length 0x07 covers 0x3C 0x36, the address and a 4-byte operand. That gives a 14-byte
        // frame with ETX at index 12 and the checksum at 13.
        SendBuf[4] = 0x07;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x36;
        SendBuf[7] = Addr;
        // Only BlockData[0..3] are sent, in the order given.
        CopyArray(SendBuf, 8, BlockData, 0, 4);
        SendBuf[12] = 0x03;
        SendBuf[13] = CalXOR(SendBuf,13);
        int nSendLen =14;
        nRet = SendData(SendBuf, 14);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        // Decoded like the other commands: only status 80 gives OK.
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8] & 0xff;
        }
    }
	/********************************************************************************
				Function:    K720_S70Decrement

				Description: Operate value block subtract value

   Return Values 
   0	:	Successful
   -200	:	Parameter error
******************************************************************************/
    public synchronized  int K720_S70Decrement(
            byte MacAddr,
            byte SectorAddr,
            byte BlockAddr,
            byte[] BlockData,
            String[] RecordInfo)
    {
        int i, nRet;
        byte Addr;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        if(BlockAddr<0 || BlockAddr>15){
            return Bad_Parameter;
        }
        if(SectorAddr<0 || SectorAddr>39){
            return Bad_Parameter;
        }
        if(SectorAddr>=0 && SectorAddr<=31 ){
            if(BlockAddr>3){
                return Bad_Parameter;
            }
            Addr=(byte)(SectorAddr*4+BlockAddr);
        }
        else {
            Addr=(byte)(128+(SectorAddr-32)*16+BlockAddr);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x07;
        SendBuf[5] = 0x3C;
        // Same frame as K720_S70Increment except the second command byte is 0x37.
        SendBuf[6] = 0x37;
        SendBuf[7] = Addr;
        CopyArray(SendBuf, 8, BlockData, 0, 4);
        SendBuf[12] = 0x03;
        SendBuf[13] = CalXOR(SendBuf,13);
        int nSendLen =14;
        nRet = SendData(SendBuf, 14);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8] & 0xff;
        }
    }
/**********************************************************
              Halt Mode at ISO14443A PICC card

    Return Values:
    0	  :	Success
    -200  : Parameter error
***********************************************************/
    public synchronized  int K720_S70Halt(
            byte MacAddr,
            String[] RecordInfo)
    {
        int i, nRet;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        // Validates only MacAddr. Length 2 covers 0x3C 0x38, so ETX is at 7 and the checksum at 8
        // in a 9-byte frame.
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x38;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf,8);
        int nSendLen =9;
        nRet = SendData(SendBuf, 9);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8] & 0xff;
        }
    }

    /******************************************************************************
     Function:    K720_ULDetectCard

     Description: Detect if card reach
     Return Values:
     0	  :	Success
     -200 : Parameter error
     ******************************************************************************/
    public synchronized  int K720_ULDetectCard(
            byte MacAddr,
            String[] RecordInfo)
    {
        int i, nRet;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x02;
        // The first command byte is 0x3D here, so the echo check at reply byte 6 compares against
        // 0x3D, not 0x3C.
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x30;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf,8);
        int nSendLen =9;
        nRet = SendData(SendBuf, 9);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        // A reply echoing 0x3C instead of 0x3D returns ERR.
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8] & 0xff;
        }
    }
/********************************************************************************
			Function:    K720_ULGetCardID

			Description: Get card ID
			Return Values:
			0	  :	Success
			-200  : Parameter error
******************************************************************************/
    public synchronized  int K720_ULGetCardID(
            byte MacAddr,
            byte[] CardID,
            String[] RecordInfo)
    {
        int i, nRet;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x3D;
        // Same 9-byte frame as K720_ULDetectCard with second command byte 0x31.
        SendBuf[6] = 0x31;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf,8);
        int nSendLen =9;
        nRet = SendData(SendBuf, 9);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80){
            // Copies msgDataLen[0]-10 bytes from reply byte 8 into CardID. For example, a
            // msgDataLen[0] of 17 copies 7 bytes into CardID[0..6], so CardID must be at least
            // that long. CardID is written only on this path.
            CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
            return OK;
        }else {
            return RecvBuf[8] & 0xff;
        }
    }

/*
 * Builds command frames for a device addressed 0 to 15, sends them, and checks each reply, for
 * block read, write and halt commands and for the card commands whose names carry 15693 (UID,
 * read, write, select, info, lock status). Every public method takes the same path: validate the
 * address, then fill SendBuf with STX, two address digits, a two-byte data-area length, command
 * bytes, 0x03 and a CalXOR checksum, then call SendData. Only after a successful send is the frame
 * appended as text to RecordInfo[0], and then CommandEX_Addr fills RecvBuf and msgDataLen. A reply
 * is accepted only if byte 6 echoes the command byte sent at index 5 and byte 5 equals 0x50;
 * otherwise byte 8 becomes the return value. The methods are synchronized, so one object runs one
 * exchange at a time, but the read timeout is static and shared by all objects.
 */


    /**
     * Reads sector data for SectorAddr 0..15 into BlockData. Returns OK, Bad_Parameter, ERR, a
     * send or receive code passed through unchanged, or the device's byte 8.
     */
    public synchronized int K720_ULReadBlock(byte MacAddr, byte SectorAddr, byte[] BlockData, String[] RecordInfo)
    {
        // The frame uses 10 bytes: 5 header bytes, 3 data-area bytes, 0x03 and the checksum.
        byte[] SendBuf = new byte[11];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nRet;
        int i;
        int nSendLen;//发送的数据的长度

        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        // The address becomes two ASCII digits: 0..9 give 0x30 then 0x30+addr, and 10..15 give
        // 0x31 then 0x30+addr-10. For example, 12 becomes 0x31, 0x32.
        SendBuf[0] = STX;
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }
        if ((SectorAddr < 0) || (SectorAddr > 15))
        {
            return Bad_Parameter;
        }

        // The data-area length counts the bytes from index 5 up to the 0x03. Here 0x3D, 0x32 and
        // SectorAddr make 3.
        SendBuf[3] = 0x00;//数据区长度高位
        nSendLen = 10;
        SendBuf[4] = 0x03;//数据区长度低位
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x32;
        SendBuf[7] = SectorAddr;
        SendBuf[8] = 0x03;
        // CalXOR receives 9, the index of the checksum slot, which is also the number of bytes
        // before it.
        SendBuf[9] = CalXOR(SendBuf, 9);
        // If sending fails, its code is returned as is and RecordInfo[0] keeps its old content.
        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        // The log line is built only after a successful send. RecordInfo needs at least one
        // element, and its previous text is replaced by the hex of every sent byte.
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // RecordInfo is passed on, so the reply can be logged alongside. Any nonzero result
        // returns before the reply is inspected.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != 0)
        {
            return nRet;
        }

        // The reply must carry the command byte 0x3D at index 6, or the call returns ERR.
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        // Status 0x4E with a zero byte 8 maps to Bad_Parameter. Any other status besides 0x50
        // returns byte 8 itself.
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }

        // CopyArray takes the destination first. It copies msgDataLen[0]-10 bytes from RecvBuf[8],
        // so BlockData must be that long.
        CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
        return OK;
    }

    /**
     * Writes exactly 16 bytes from BlockData to SectorAddr, so BlockData needs at least 16 bytes.
     * Success is decided only by the reply status.
     */
    public synchronized int K720_ULWriteBlock(byte MacAddr, byte SectorAddr, byte[] BlockData, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[40];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }
        if ((SectorAddr < 0) || (SectorAddr > 15))
        {
            return Bad_Parameter;
        }


        SendBuf[3] = 0x00;
        // 0x13 is 19: the three bytes 0x3D, 0x33 and SectorAddr plus 16 data bytes.
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x33;
        SendBuf[7] = SectorAddr;
        //SendBuf[8-23] blockdata
        CopyArray(SendBuf, 8, BlockData, 0, 16);

        // The data occupies 8..23, so 0x03 follows at 24 and the checksum at 25, giving a 26-byte
        // frame.
        SendBuf[24] = 0x03;
        SendBuf[25] = CalXOR(SendBuf, 25);
        nSendLen = 26;//包长度为26

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // A nonzero receive result is returned before any reply byte is read.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != 0)
        {
            return nRet;
        }
        // The reply must echo 0x3D.
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }


        // No reply data is copied out on success.
        return OK;
    }

    /**
     * Sends the command 0x3D 0x34, which has no parameters, and checks only the reply status.
     */
    public synchronized int K720_ULHalt(byte MacAddr, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }


        SendBuf[3] = 0x00;
        // The length of 2 covers just the two command bytes.
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x34;
        SendBuf[7] = 0x03;
        // The checksum slot is at 8, so the frame is 9 bytes.
        SendBuf[8] = CalXOR(SendBuf, 8);
        nSendLen = 9;//包长度为9

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Uses the same timeout as the block commands.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }


        return OK;
    }

    /**
     * Requests a UID with command 0x48 0x30 and copies the reply payload into Uid, which must be
     * large enough.
     */
    public synchronized int K720_15693GetUid( byte MacAddr,  byte[] Uid, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度
        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }



        SendBuf[3] = 0x00;
        // The data area is only the two command bytes 0x48 and 0x30.
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x30;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf, 8);
        nSendLen = 9;//包长度为9

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // This overload is called without a timeout argument, so m_readtimeout does not apply here
        // or in the methods below.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }

        // Same size rule as the block read: msgDataLen[0]-10 bytes from index 8.
        CopyArray(Uid, 0, RecvBuf, 8, msgDataLen[0] - 10);

        return OK;
    }

    /**
     * Reads BlockLen blocks starting at BlockAddr, optionally addressed to the card with the
     * 8-byte Uid. Block bytes go to _BlockData and the count byte from the reply goes to
     * ReadBlockLen[0].
     */
    public synchronized int K720_15693ReadData( byte MacAddr,  boolean bUid,  byte[] Uid,
                                                 byte BlockAddr, byte BlockLen, byte[] _BlockData,
                                                 byte[] ReadBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }



        // n is how far the optional 8-byte UID pushes every field after index 7.
        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        SendBuf[3] = 0x00;
        // 5 counts the two command bytes, the flag byte, BlockAddr and BlockLen. Plus n for the
        // UID, that is 13.
        SendBuf[4] = (byte)(5 + n);//包长度
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x31;
        // With bUid the flag byte is 0x22 and Uid[0..7] fill 8..15, otherwise the flag is 0x02. If
        // Uid is shorter than 8, arraycopy throws and Bad_Parameter is returned.
        if (bUid == true)
        {
            SendBuf[7] = 0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {
                return Bad_Parameter;
            }

        }
        else
        {
            SendBuf[7] = 0x02;
        }
        SendBuf[8 + n] = BlockAddr;

        SendBuf[9 + n] = BlockLen;

        SendBuf[10 + n] = 0x03;
        SendBuf[11 + n] = CalXOR(SendBuf, 11 + n);
        // The frame is 12 bytes without a UID and 20 with one.
        nSendLen = 12 + n;

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }

        // The data-area length is read big-endian from bytes 3 and 4, masked with 0xFF so that
        // bytes above 0x7F do not become negative.
        int RecvLen = (RecvBuf[3] & 0xFF) * 256 + (RecvBuf[4] & 0xFF);


        // The data area runs from index 5 to RecvLen+4. Dropping 5..7 and its last byte leaves
        // RecvLen-4 block bytes. For example, RecvLen 12 copies bytes 8..15, and RecvBuf[16] becomes
        // ReadBlockLen[0].
        CopyArray(_BlockData, 0, RecvBuf, 8, RecvLen - 4);
        ReadBlockLen[0] = RecvBuf[RecvLen + 4];

        return OK;
    }


    /**
     * Writes BlockLen 4-byte blocks from _BlockData starting at BlockAddr, optionally to the card
     * with Uid. The reply's byte 8 goes to WriteBlockLen[0].
     */
    public synchronized int K720_15693WriteData( byte MacAddr,  boolean bUid,  byte[] Uid,
                                                  byte BlockAddr,  byte BlockLen, byte[] _BlockData,
                                                  byte[] WriteBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度
        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // The length is split into a high and a low byte. With a UID and BlockLen 2, 5+8+8=21
        // gives 0x00 and 0x15.
        SendBuf[3] = (byte)((5 + n + BlockLen * 4) / 256);
        SendBuf[4] = (byte)((5 + n + BlockLen * 4) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x32;
        if (bUid == true)
        {
            SendBuf[7] = 0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {
                return Bad_Parameter;
            }

        }
        else
        {
            SendBuf[7] = 0x02;
        }
        // The address and count follow the flag byte, or the UID when present.
        SendBuf[8 + n] = BlockAddr;

        SendBuf[9 + n] = BlockLen;


        // BlockLen*4 bytes go to 10+n onward. If _BlockData is shorter, Bad_Parameter is
        // returned and nothing is sent.
        try
        {
            System.arraycopy(_BlockData, 0, SendBuf, 10 + n, BlockLen * 4);
        }
        catch (Exception e)
        {
            return Bad_Parameter;
        }

        // The trailer follows the data. With a UID and BlockLen 2, 0x03 sits at 26 and the
        // checksum at 27, so 28 bytes are sent. The 300-byte buffer holds this only while
        // 12+n+4*BlockLen stays at most 300.
        SendBuf[10 + n + BlockLen * 4] = 0x03;
        SendBuf[11 + n + BlockLen * 4] = CalXOR(SendBuf, 11 + n + BlockLen * 4);
        nSendLen = 12 + n + BlockLen * 4;

        nRet = SendData(SendBuf, 12 + n + BlockLen * 4);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Without a timeout argument, as in the other 15693 methods.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }

        // Only byte 8 of the reply is returned, and only when the status is 0x50.
        WriteBlockLen[0] = RecvBuf[8];

        return OK;
    }

    /**
     * Sends 0x48 0x33 with the flag byte and an optional UID. No data comes back on success.
     */
    public synchronized int K720_15693ChooseCard( byte MacAddr,  boolean bUid,  byte[] Uid,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // The length is 3+n: two command bytes and the flag, giving 3 without a UID or 11 with
        // one.
        SendBuf[3] = (byte)((3 + n) / 256);
        SendBuf[4] = (byte)((3 + n) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x33;
        if (bUid == true)
        {
            SendBuf[7] = 0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {
                return Bad_Parameter;
            }

        }
        else
        {
            SendBuf[7] = 0x02;
        }


        // The trailer comes straight after the flag or UID, giving a frame of 10 or 18 bytes.
        SendBuf[8 + n] = 0x03;
        SendBuf[9 + n] = CalXOR(SendBuf, 9 + n);
        nSendLen = 10 + n;

        nRet = SendData(SendBuf, 10 + n);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // The reply is checked the same way as in the other methods.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }

        return OK;
    }

    /**
     * Same request layout as the select command but with command byte 0x34. Reply bytes go into
     * Message.
     */
    public synchronized int K720_15693GetMessage( byte MacAddr,  boolean bUid,  byte[] Uid,  byte[] Message,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // As with 0x33, the length is 3 without a UID or 11 with one.
        SendBuf[3] = (byte)((3 + n) / 256);
        SendBuf[4] = (byte)((3 + n) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x34;
        if (bUid == true)
        {
            SendBuf[7] = 0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {
                return Bad_Parameter;
            }

        }
        else
        {
            SendBuf[7] = 0x02;
        }


        SendBuf[8 + n] = 0x03;
        SendBuf[9 + n] = CalXOR(SendBuf, 9 + n);
        nSendLen = 10 + n;

        // 10+n is the same value as nSendLen.
        nRet = SendData(SendBuf, 10 + n);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Any nonzero receive result is passed straight back.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }

        // Always copies 15 bytes from RecvBuf[8], whatever the reply length. If Message holds
        // fewer than 15 bytes, arraycopy throws before writing and Bad_Parameter is returned.
        try
        {
            System.arraycopy(RecvBuf, 8, Message, 0, 15);
        }
        catch (Exception e)
        {
            return Bad_Parameter;
        }

        return OK;
    }

    /**
     * Requests lock status for BlockLen blocks from BlockAddr with command 0x48 0x35. The request
     * layout matches the read command and the reply is decoded the same way.
     */
    public synchronized int K720_15693ReadSafeBit( byte MacAddr,
                                                    boolean bUid,  byte[] Uid, byte BlockAddr,  byte BlockLen,
                                                    byte[] ReadBlockLen,  byte[] BlockLockStatus,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // The length is 5+n, as for the read command: 5 or 13.
        SendBuf[3] = (byte)((5 + n) / 256);
        SendBuf[4] = (byte)((5 + n) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x35;
        if (bUid == true)
        {
            SendBuf[7] = 0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {
                return Bad_Parameter;
            }

        }
        else
        {
            SendBuf[7] = 0x02;
        }


        SendBuf[8 + n] = BlockAddr;

        SendBuf[9 + n] = BlockLen;

        SendBuf[10 + n] = 0x03;
        SendBuf[11 + n] = CalXOR(SendBuf, 11 + n);
        nSendLen = 12 + n;

        // The frame is 12 bytes without a UID and 20 with one.
        nRet = SendData(SendBuf, 12 + n);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Without a timeout argument.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8] & 0xff;
        }

        // The length is decoded as in the read command. ReLen-4 status bytes start at index 8, and
        // the final data-area byte, at ReLen+4, is the count.
        int ReLen = (RecvBuf[3] & 0xFF) * 256 + (RecvBuf[4] & 0xFF);
        try
        {
            System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen - 4);
        }
        catch (Exception e)
        {
            return Bad_Parameter;
        }

        // For example, ReLen 7 copies status bytes 8..10 and takes the count from RecvBuf[11].
        ReadBlockLen[0] = RecvBuf[ReLen + 4];

        return OK;
    }

/*
 * Builds addressed command frames for a device numbered 0–15, sends them with SendData, and reads
 * the reply through CommandEX_Addr or K720_AckEnq. Each frame is STX, two ASCII address digits, a
 * two-byte length, the command and its data, ETX (3), and a check byte from CalXOR. Every method
 * follows the same order: check the address, fill the frame, send it, write a "TX: " hex trace
 * into RecordInfo[0], then check the reply's echoed command and status bytes. Buffers are local to
 * each call, and the methods are synchronized, so one exchange runs at a time per instance.
 */

    
	/**
	 * Sends command 'H','6' with WriteBit as its single data byte, optionally addressed to one tag
	 * by an 8-byte Uid, and maps the reply status to the return value.
	 */
	public synchronized int K720_15693WriteDSFID(byte MacAddr, boolean bUid, byte[] Uid, byte WriteBit,
                                                 String[] RecordInfo) {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];		//保存接收到的包的长度

        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
        // Encodes the address as two ASCII digits: for example, 7 becomes '0','7' and 12 becomes
        // 0x31,0x32, which is "12".
        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        } else {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + (MacAddr - 10));
        }

        int n = 0;
        if (bUid) {
            n = 8;
        } else {
            n = 0;
        }
        // The length counts the bytes from SendBuf[5] up to ETX: 'H', the command char, the flag
        // byte and WriteBit, plus 8 when a Uid is included. With bUid set this is 12, so
        // SendBuf[3]=0 and SendBuf[4]=12.
        SendBuf[3] = (byte) ((4 + n) / 256);
        SendBuf[4] = (byte) ((4 + n) % 256);
        SendBuf[5] = 'H';
        SendBuf[6] = '6';
        // Flag 0x22 puts the 8 Uid bytes at SendBuf[8..15], and every later index shifts by n;
        // flag 0x02 sends no Uid.
        if (bUid) {
            SendBuf[7] = 0x22;
            try {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            } catch (Exception e) {
                return Bad_Parameter;
            }
        } else {
            SendBuf[7] = 0x02;
        }
        SendBuf[8 + n] = WriteBit;
        SendBuf[9 + n] = 3;

        // The check byte follows ETX, so the total frame is 11+n bytes: 5 header bytes, 4+n
        // counted bytes, ETX and the check byte.
        SendBuf[10 + n] = CalXOR(SendBuf, 10 + n);
        int nSendLen = 11 + n;
        int nRet = SendData(SendBuf, 11 + n);

        if (nRet != OK)    //发送失败
        {
            return nRet;
        }
        // The trace is written only after a successful send, so on a send failure RecordInfo[0] is
        // left as the caller passed it.
        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功


        // msgDataLen[0] receives the length of the reply packet; RecordInfo is passed along with
        // it.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        // Byte 6 of the reply must echo the command class byte sent at SendBuf[5]; otherwise the
        // reply is treated as belonging to another command.
        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        // This case is checked before the generic non-'P' branch. Otherwise an 'N' reply with
        // status 0 would return 0, which equals OK.
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        // Any reply other than 'P' returns the device's status byte from RecvBuf[8] unchanged.
        if (RecvBuf[5] != 'P') {
            return RecvBuf[8] & 0xff;
        }

        return OK;
    }
    
    /**
     * Same frame and reply handling as K720_15693WriteDSFID, with command 'H','7' and WriteBit as
     * the data byte.
     */
    public synchronized int K720_15693WriteAFI(byte MacAddr, boolean bUid, byte[] Uid, byte WriteBit,
            String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = 0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = 0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	SendBuf[3] = (byte)((4+n)/256);
    	SendBuf[4] = (byte)((4+n)%256);
    	SendBuf[5] = 'H';
    	// Only the command char differs from the DSFID write; the length is still 4+n because one
    	// data byte follows.
    	SendBuf[6] = '7';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
	    		return Bad_Parameter;
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	SendBuf[8+n] = WriteBit;
    	SendBuf[9+n] = 3;
    	
    	SendBuf[10+n] = CalXOR(SendBuf,10+n);
    	int nSendLen = 11+n;
    	int nRet=SendData(SendBuf,11+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8] & 0xff;
        }

        return OK;      
    }
    
    /**
     * Same layout as the write commands, with command 'H',':' and LockAddress as the single data
     * byte.
     */
    public synchronized int K720_15693LockBlock(byte MacAddr, boolean bUid, byte[] Uid, byte LockAddress,
            String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = 0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = 0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	SendBuf[3] = (byte)((4+n)/256);
    	SendBuf[4] = (byte)((4+n)%256);
    	SendBuf[5] = 'H';
    	SendBuf[6] = ':';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
	    		return Bad_Parameter;
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	// LockAddress takes the data slot just after the optional Uid, at index 8 or 16.
    	SendBuf[8+n] = LockAddress;
    	SendBuf[9+n] = 3;
    	
    	SendBuf[10+n] = CalXOR(SendBuf,10+n);
    	int nSendLen = 11+n;
    	int nRet=SendData(SendBuf,11+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8] & 0xff;
        }

        return OK;           
    }
    
    /**
     * Sends command 'H',';', which carries no data byte, so the frame is one byte shorter than the
     * write commands. The reply rules are the same.
     */
    public synchronized int K720_15693LockAFI(byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = 0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = 0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	// With no data byte the counted length is 3+n, so ETX sits at 8+n and the frame is 10+n
    	// bytes; for example, 13 bytes when no Uid is sent.
    	SendBuf[3] = (byte)((3+n)/256);
    	SendBuf[4] = (byte)((3+n)%256);
    	SendBuf[5] = 'H';
    	SendBuf[6] = ';';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
	    		return Bad_Parameter;
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	SendBuf[8+n] = 3;
    	
    	SendBuf[9+n] = CalXOR(SendBuf,9+n);
    	int nSendLen = 10+n;
    	int nRet=SendData(SendBuf,10+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8] & 0xff;
        }

        return OK;       
    }
    
    /**
     * Identical to K720_15693LockAFI except for the command char '<'.
     */
    public synchronized int K720_15693LockDSFID(byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = 0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = 0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	SendBuf[3] = (byte)((3+n)/256);
    	SendBuf[4] = (byte)((3+n)%256);
    	SendBuf[5] = 'H';
    	SendBuf[6] = '<';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
	    		return Bad_Parameter;
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	SendBuf[8+n] = 3;
    	
    	SendBuf[9+n] = CalXOR(SendBuf,9+n);
    	int nSendLen = 10+n;
    	int nRet=SendData(SendBuf,10+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8] & 0xff;
        }

        return OK;           
    }
    
    
    /**
     * Sends the fixed 9-byte command 'G','0' and, on a 'P' reply, copies the answer that starts at
     * RecvBuf[8] into szATR.
     */
    public synchronized int K720_CPUCardPowerOn(byte MacAddr, byte[] szATR, String[] RecordInfo)
    {
    	byte[] SendBuf = new byte[11];
    	byte[] RecvBuf = new byte[40];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度

        SendBuf[0] =  STX;
        if(MacAddr <0 || MacAddr >15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
        if(MacAddr >=0 && MacAddr<=9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
	    }
	    else
	    {
	        SendBuf[1] = 0x31;
	        SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	    }
	    SendBuf[3]=0;
	    SendBuf[4]=2;
	    SendBuf[5]= 'G';
	    SendBuf[6]= '0';
	    SendBuf[7]= 3;    
	    
	    // The frame is fixed: length 2 counts 'G','0', so ETX is at 7 and the check byte is at 8.
	    SendBuf[8]= CalXOR(SendBuf,8);
	    
	    int nSendLen=9;
	    int nRet=SendData(SendBuf,9);
	    
	    if(nRet!=OK)    //发送失败
	    {
	        return nRet;
	    }
	   
	    RecordInfo[0] = "TX: ";
	    for(int i=0; i<nSendLen; i++)
	    {
	        RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
	    }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功    
        
        
	    nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen,RecordInfo);
	    if(nRet!=0) return nRet;	  
	    
	    if(RecvBuf[6]!= SendBuf[5])                //收发的命令必须一致
	    {
	        return ERR;
	    }
	
	    if(RecvBuf[5]=='N' && RecvBuf[8]==0){
	        return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
	    }
	        
	    if(RecvBuf[5]!= 'P')
	    {
	
	        return RecvBuf[8] & 0xff;
	    }  
	    // The copy length is the reply length minus 10 framing bytes. For example, a 30-byte reply
	    // copies 20 bytes, so szATR must hold at least that many. RecvBuf has 40 bytes, which
	    // bounds the reply.
	    CopyArray(szATR,0,RecvBuf,8,msgDataLen[0]-10);
	    return OK;   
    }
    
    /**
     * Wraps _datalen bytes of _APDUData in command 'G','3' with selector SCH. It returns the
     * reply's first data byte in RCH[0] and the remaining bytes in _exData, with their count in
     * recvlen[0].
     */
    public synchronized int K720_CPUAPDU(byte MacAddr, byte SCH,  int _datalen, byte[] _APDUData, byte[] RCH, byte[] _exData, int[] recvlen, String[] RecordInfo)
    {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	// Five counted bytes precede the APDU: 'G','3', SCH and the two APDU length bytes. A
    	// 5-byte APDU therefore gives templen 10.
    	int templen = 5+_datalen;  	    //LEN
    	
    	SendBuf[0] =  STX;
	    if(MacAddr <0 || MacAddr >15)     //地址范围0~15
	    {
	        return Bad_Parameter;
	    }
	    if(MacAddr >=0 && MacAddr<=9)
	    {
	        SendBuf[1] = 0x30;
	        SendBuf[2] = (byte)(0x30 + MacAddr);
	    }
	    else
	    {
	        SendBuf[1] = 0x31;
	        SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	    }
	    SendBuf[3]=(byte)(templen/256);
	    SendBuf[4]=(byte)(templen%256);
	    SendBuf[5]='G';
	    SendBuf[6]='3';
	    SendBuf[7]=SCH;
	    
	    // The APDU length is sent a second time, inside the payload, as high byte then low byte.
	    SendBuf[8]=(byte)(_datalen/256);
	    SendBuf[9]=(byte)(_datalen%256);
	    
	    // The APDU data starts at index 10. Since the frame is 12+_datalen bytes and SendBuf has
	    // 300, _datalen must not exceed 288.
	    CopyArray(SendBuf,10,_APDUData,0,_datalen);
	    SendBuf[10+_datalen]=3;
	    
	    SendBuf[11+_datalen]= CalXOR(SendBuf,11+_datalen);
	    
	    int nSendLen=12+_datalen;
	    // Frame size is 5 header bytes, plus templen, plus ETX and the check byte: 12+_datalen, or
	    // 17 for a 5-byte APDU.
	    int nRet=SendData(SendBuf,12+_datalen);
	    
	    if(nRet!=OK)    //发送失败
	    {
	        return nRet;
	    }
	   
	    RecordInfo[0] = "TX: ";
	    for(int i=0; i<nSendLen; i++)
	    {
	        RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
	    }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功 
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen,RecordInfo);
	    if(nRet!=0) return nRet;
	    
	    if(RecvBuf[6]!= SendBuf[5])                //收发的命令必须一致
	    {
	        return ERR;
	    }
	
	    if(RecvBuf[5]=='N' && RecvBuf[8]==0){
	        return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
	    }
	        
	    if(RecvBuf[5]!= 'P')
	    {
	
	        return RecvBuf[8] & 0xff;
	    }  
	    // On success RecvBuf[8] is reported through RCH rather than as a status. The APDU answer
	    // follows it from index 9.
	    RCH[0]=RecvBuf[8];
	    // Eleven bytes of the reply are not APDU data, so a 20-byte reply gives recvlen[0]=9.
	    // _exData must hold that many bytes.
	    recvlen[0]=msgDataLen[0]-11;
	    CopyArray(_exData,0,RecvBuf,9,recvlen[0]);
	    return OK;    
    }
    
    /**
     * Sends caller-supplied command bytes as-is in a frame, then completes the exchange with
     * K720_AckEnq instead of reading a data reply.
     */
    public synchronized int K720_SendCmd(byte MacAddr, byte[] p_Cmd, int length, String[] RecordInfo)
    {
    	// The frame is 7+length bytes, so length must be at most 13 to fit this 20-byte buffer.
    	// The length field carries the caller's length directly.
    	byte[] SendBuf = new byte[20];
    	byte[] RecvBuf = new byte[200];
    	
        SendBuf[0] = STX;
            
        if(MacAddr <0 || MacAddr >15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
            
        if(MacAddr >=0 && MacAddr<=9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + (MacAddr-10));
        }
        
        SendBuf[3] = (byte)(length/256);
        SendBuf[4] = (byte)(length%256);
        
        int i;
        for(i=0; i < length; i++)
        {
            SendBuf[5+i] = p_Cmd[i];
        }
        // ETX follows the command bytes directly, and the check byte covers everything before it.
        SendBuf[5+length] = 3;
        SendBuf[6+length] = CalXOR(SendBuf,6+length);    //计算异或
            
        int nSendLen = 7+length;
            
        int nRet=SendData(SendBuf,7+length);
            
        if(nRet != OK) //错误
        {
            return nRet;
        }
            
        RecordInfo[0] = "TX: ";
        for(i=0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功    
        
        // Any nonzero result from the acknowledge step is returned; no reply content reaches the
        // caller.
        nRet= K720_AckEnq(MacAddr,RecordInfo);
        if(nRet != 0) return nRet;

        return OK;
    }
    
    /**
     * Sends the status query 'R','F' and, on a reply whose byte 5 is 'S', copies three state bytes
     * into StateInfo.
     */
    public synchronized int K720_Query(byte MacAddr, byte[] StateInfo, String[] RecordInfo) {
    	byte[] SendBuf = new byte[20];
    	byte[] RecvBuf = new byte[40];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = 0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = 0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	SendBuf[3] = 0;
    	SendBuf[4] = 2;
    	SendBuf[5] = 'R';
    	SendBuf[6] = 'F';
    	SendBuf[7] = 3;
    	SendBuf[8] = CalXOR(SendBuf, 8);
    	
    	int nSendLen = 9;
    	int nRet=SendData(SendBuf,9);
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;
        
        // This reply uses byte 6 to echo the command char 'F', not the class byte as in the 'H'
        // and 'G' commands.
        if(RecvBuf[6]!='F') //查询指令必须相同
        {
        	return ERR;
        }
        // For this command the reply status sits at RecvBuf[7], and it is returned as-is when the
        // reply is not 'S'.
        if(RecvBuf[5]!='S')
        {
        	return RecvBuf[7] & 0xff;
        }
        // The three state bytes start at RecvBuf[7], the same position that holds the status byte
        // on failure. StateInfo needs at least 3 bytes.
        CopyArray(StateInfo, 0, RecvBuf, 7, 3);
        return OK;
    }
    
    /**
     * Sends the sensor query 'A','P' and copies four state bytes on an 'S' reply. It then waits
     * 150 ms before returning OK.
     */
    private synchronized int K720_SensorQuery_ex( byte MacAddr, byte[] StateInfo,String[] RecordInfo)
    {
    	byte[] SendBuf = new byte[20];
    	byte[] RecvBuf = new byte[40];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
        SendBuf[0] = STX;
            
        if(MacAddr <0 || MacAddr >15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
            
        if(MacAddr >=0 && MacAddr<=9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + (MacAddr-10));
        }
            
        SendBuf[3] = 0;    //长度
        SendBuf[4] = 2;
        // The length is 2, counting 'A','P'; the frame is a fixed 9 bytes like the other no-data
        // queries.
        SendBuf[5] = 'A';
        SendBuf[6] = 'P';
        SendBuf[7] = 3;
            
        SendBuf[8] = CalXOR(SendBuf,8);
            
        int nSendLen = 9;
        int nRet=SendData(SendBuf,9);
        if(nRet!=OK)    //发送失败
        {
            Debug=true;
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for(int i=0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
            	
        nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen,RecordInfo);
        Debug=true;
        if(nRet!=0) return nRet;
        // The reply must carry 'F' at byte 6 to count as an answer to this query.
        if(RecvBuf[6]!='F') //查询指令必须相同
        {
            return ERR;
        }    
        if(RecvBuf[5]!='S')   //第一个查询字为S表示成功
        {
            return RecvBuf[7] & 0xff;
        }    
        // Four bytes from RecvBuf[7] are copied, one more than K720_Query copies, so StateInfo
        // needs at least 4.
        CopyArray(StateInfo,0,RecvBuf,7,4);
        try
        {
            // The pause is taken only after a successful read; an interruption during it is caught
            // and ignored, and the method still returns OK.
            Thread.sleep(150);
        }
        catch(Exception e)
        {
        }
        return OK;  
    }

/*
 * Drives a card dispenser over a serial link using framed commands. Each frame is STX, two ASCII
 * address bytes, a two-byte length, the command letters, ETX and an XOR checksum. Public entry
 * points build and send the frame, then read the reply through CommandEX_Addr or ReceiveDatatest.
 * The higher-level card moves (K720_SendCard, K720_SendCard_ex, K720_Eject) read the status with
 * K720_SensorQuery, send an FC command, then poll the status until a channel bit changes or the
 * timeout ends. The moves address the device through the static m_MacAddr, which K720_AutoTestMac
 * sets, so that call has to succeed first for any address other than 0.
 */

	
	/// <summary>
	/// 查询设备状态信息 底层封装过，可能无效
	/// </summary>
	/// <param name="MacAddr"></param>
	/// <param name="StateInfo"></param>
	/// <param name="RecordInfo"></param>
	/// <returns></returns>
	public synchronized int K720_SensorQuery(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		// Retries K720_SensorQuery_ex up to m_loop_time times and returns the result of the last
		// try. It also sleeps after the final failure, so three failures cost about 900 ms plus
		// the query time.
		int nRet = ERR;
		boolean m_flag = false;
		
		for (int i = 0;i <m_loop_time ;i++){
			nRet = K720_SensorQuery_ex(MacAddr, StateInfo, RecordInfo);
			if(nRet == OK)
				break;
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return nRet;
	}
	
	/// <summary>
	/// 条码传感器初始化
	/// 参数1：机构地址 范围：0x00~0x0f
	/// 参数2：机器状态  
	/// </summary>
	/// <param name="MacAddr"></param>
	/// <param name="StateInfo"></param>
	/// <param name="RecordInfo"></param>
	/// <returns></returns>
    public synchronized int K720_CheckSetting(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
    {
        // StateInfo must hold at least 5 bytes and RecordInfo at least one element; RecordInfo[0]
        // is overwritten with the sent frame.
        byte[] SendBuf = new byte[20];
        byte nSendLen = 0;
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        int nRet = 0;

        // Tx: 02 30 30 00 02 46 52 03 15
        SendBuf[0] = STX;
        //check parameter
        if ((MacAddr < 0) || (MacAddr > 0x0f))
        {
            return Bad_Parameter;
        }
        // Example: address 12 gives 0x31 then 0x30 + 2 = 0x32, while address 3 gives 0x30 0x33.
        if ((MacAddr >= 0) && (MacAddr <= 9))          //addr range:0~9 --> 0x30 0x30~0x39
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }
        // data length high
        SendBuf[3] = 0;
        // data length  low
        SendBuf[4] = 2;
        // order
        SendBuf[5] = 'F';
        SendBuf[6] = 'R';
        // end
        SendBuf[7] = ((byte)0x03);
		
        // Checksum
        SendBuf[8] = CalXOR(SendBuf, 8);

        nSendLen = 9;
        //发送数据
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
            return nRet;

        // The log line is built only after SendData succeeds, so a failed send leaves RecordInfo
        // untouched.
        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen;i++ )
            RecordInfo[0] += ByteToString(SendBuf[i]);
        RecordInfo[0] += "\r\n";

        nRet =  CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if( nRet != 0 )
        return nRet;
		
        //Rx: 02 30 30 00 04 46 53 00 00 32 03 76
        if (RecvBuf[6] != SendBuf[6])
            return ERR;
        if (RecvBuf[5] != SendBuf[5])
        return RecvBuf[7] & 0xff;
			
        //	ReadReject：01
        //	Z1 传感器（检票口）：00
        //	Z2 传感器（进票输送）：02
	    //	Z3 传感器（暂留）：00
		//	Z4 传感器（暂留）：00
			
        CopyArray(StateInfo, 0, RecvBuf,7, 5);
				
        return 0;
    }
   /// <summary>
   ///  条码传感器初始化
   /// 参数1：机构地址  范围：0x00~0x0f
   /// 返回：返回ACK
   /// </summary>
   /// <param name="MacAddr"></param>
   /// <param name="RecordInfo"></param>
   /// <returns></returns>
    public synchronized int K720_AutoTestMac(byte MacAddr, String[] RecordInfo)
    {
        // Unlike the other commands, this method reads the reply itself: it expects a 3-byte ACK,
        // then answers with ENQ.
        byte[] SendBuf = new byte[20];
        byte nSendLen = 0;
        byte[] RecvBuf = new byte[200];
        int nRet = 0;

        // Tx: 02 30 31 00 02 52 53 03 37
        SendBuf[0] = STX;
        //check parameter
        if ((MacAddr < 0) || (MacAddr > 0x0f))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))          //addr range:0~9 --> 0x30 0x30~0x39
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }
        // data length high
        SendBuf[3] = 0;
        // data length  low
        SendBuf[4] = 2;
        // order
        SendBuf[5] = 'R';
        SendBuf[6] = 'S';
        // end
        SendBuf[7] = ((byte)0x03);
		
        // Checksum
        SendBuf[8] = CalXOR(SendBuf, 8);

        nSendLen = 9;
        //发送数据
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
            return nRet;

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen;i++ )
            RecordInfo[0] += ByteToString(SendBuf[i]);
        RecordInfo[0] += "\r\n";

        // Exactly 3 bytes are read: the ACK or NAK code followed by the two address bytes.
        nRet = ReceiveDatatest(RecvBuf, 3);
        if (nRet != OK)
            return nRet;

        // RecordInfo[0] is reassigned at each stage rather than appended to, so after success it
        // holds only the ENQ line.
        RecordInfo[0] = "RX: ";
        for (int i = 0; i < 3; i++)
            RecordInfo[0] += ByteToString(RecvBuf[i]);
        RecordInfo[0] += "\r\n";

        //Rx: 06 30 31
        if (RecvBuf[0] != ACK)
            return Bad_CheckAck;

        // Tx: 05 30 31
        SendBuf[0] = ENQ;
        nRet = SendData(SendBuf, 3);
		
        if (nRet != OK)
            return nRet;

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < 3; i++)
            RecordInfo[0] += ByteToString(SendBuf[i]);
        RecordInfo[0] += "\r\n";

        // Saved only after the full ACK and ENQ exchange, so later K720_SendCard and K720_Eject
        // calls target this address.
        m_MacAddr = MacAddr;
        return 0;
    }
	
	/// <summary>
	/// 读取版本号（单次）
	/// 参数1：机构地址  范围：0x00~0x0f
	/// </summary>
	/// <param name="MacAddr"></param>
	/// <param name="Version"></param>
	/// <param name="RecordInfo"></param>
	/// <returns></returns>
    private synchronized int K720_GetVersion_ex(byte MacAddr, byte[] Version, String[] RecordInfo)
    {
        // Single attempt without retry; K720_GetVersion wraps it.
        byte[] SendBuf = new byte[20];
        byte nSendLen = 0;
        byte[] RecvBuf = new byte[50];
        int[] msgDataLen = new int[2];
        int nRet = 0;

        SendBuf[0] = STX;
        //check parameter
        if ((MacAddr < 0) || (MacAddr > 0x0f))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))          //addr range:0~9 --> 0x30 0x30~0x39
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }
        // data length high
        SendBuf[3] = 0;
        // data length  low
        SendBuf[4] = 2;
        // order
        SendBuf[5] = 'G';
        SendBuf[6] = 'V';
        // end
        SendBuf[7] = ((byte)0x03);

        // Checksum
        SendBuf[8] = CalXOR(SendBuf, 8);

        nSendLen = 9;
        //发送数据
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
            return nRet;

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen;i++ )
            RecordInfo[0] += ByteToString(SendBuf[i]);
        RecordInfo[0] += "\r\n";

        nRet =  CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if( nRet != 0 )
        return nRet;

        // 版本信息从第8字节开始，去掉帧头和帧尾共10字节
        CopyArray(Version, 0, RecvBuf, 8, msgDataLen[0] - 10);

        return OK;
    }
	
	/**
	 * Tries the version read twice with no pause in between and returns the last result. On
	 * success it classifies the model by a case-insensitive search for the H-model marker in the
	 * whole Version buffer.
	 */
	public synchronized int K720_GetVersion(byte MacAddr, byte[] Version, String[] RecordInfo)
	{
		int nRet = 0;
		long m_startTime = 0,m_endTime = 0;
		
		
        for (int i = 0;i <2;i++){
			m_startTime = System.currentTimeMillis();
			nRet = K720_GetVersion_ex(MacAddr, Version, RecordInfo);
			m_endTime = System.currentTimeMillis();
			if(nRet != 0)
				continue;
			else	{
				// The whole Version array is converted, not only the bytes just copied, so
				// leftover bytes from an earlier call take part in the search.
				String m_version = ByteToString(Version,Version.length);
				if(m_version.toUpperCase().contains("TTCE-K750-H")){
					m_k750_h_flag = true;
					Log.i(TAG,	 "检测到当前设备为k750-h机型，版本号：" + m_version);
					ttce_log.i( "检测到当前设备为k750-h机型，版本号：" + m_version);
				}else {
					m_k750_h_flag = false;
					Log.i(TAG,	 "检测到当前设备为k750-b机型，版本号：" + m_version);
					ttce_log.i( "检测到当前设备为k750-b机型，版本号：" + m_version);
				}
				break;
			}
		}
		
		return nRet;
	}
	
	/// <summary>
    ///发卡  
    /// Description:执行“出卡”指令  根据当前机器状态发送控制命令，确保此指令一定可以使机器发卡至发卡口成功
    /// </summary>
    /// <param name="TimeOut"></param>
    /// <returns></returns>
    private synchronized int K720_SendCard(long TimeOut)
    {
        // TimeOut is in milliseconds, since it is compared against differences of
        // System.currentTimeMillis.
        byte[] cmd = new byte[3];
        byte[] Recv = new byte[10];
        int nRet = ERR;
        String[] RecordInfo = new String[2];	
		
		int m_count = 0;
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		
        // This first status snapshot drives every pre-check below. It is not re-read after the RS
        // recovery, so the channel checks see the state from before that command.
        nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
        if (nRet != OK)
        {
			ttce_log.e(TAG,"check machine status failed");
            return nRet;
        }
		
		//指令恢复
		if ((Recv[0] & 0x04) == 0x04)
		{
			try {
						Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
						e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK)
			{
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			
			try {
					Thread.sleep(1500);
			} catch (InterruptedException e) {
						e.printStackTrace();
			}
		}
		
        //判断通道有无卡
        if ((Recv[3] & (0x03)) != 0)        //1.0通道有卡   2.1通道有卡
        {
			ttce_log.w(TAG,"channel have card, stop send card");
            return HaveCard;
        }
			
		//Z7通道定位（卡箱内） 不满是卡箱为空
        if ((Recv[3] & 0x08) == 0x08)                    //卡箱为空
        {
			ttce_log.e(TAG,"card box empty");
            return CardBoxEmpty;
        }
		
        //发卡指令
        try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// FC7 is the dispense command; its three letters are why the length argument is 3.
		cmd[0] = 'F';
		cmd[1] = 'C';
		cmd[2] = '7';
		
        nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
        if (nRet != OK)
        {
			ttce_log.e(TAG,"send machine cmd failed");
            return nRet;
        }
		
		
		//wait for send card.
		m_startTime = System.currentTimeMillis();
	    m_endTime = System.currentTimeMillis();
		m_count = 0;
		
		// Each pass sleeps before polling, and the clock is read before the query, so one poll can
		// run just after the deadline. Failed queries are skipped without counting toward the
		// reset.
		while(m_endTime - m_startTime < TimeOut){
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			if(nRet != 0){
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
				continue;
			}
			
			// Bit 0x02 of status byte 3 ends the wait; the same bit decides success after the
			// loop.
			if((Recv[3] & 0x02) == 0x02){
				break;
			}
			
			// A poll counts as abnormal when both bits 0x08 and 0x02 of status byte 1 are clear.
			// Nothing resets m_count, so the fourth abnormal poll in this wait, whether
			// consecutive or not, sends RE, waits 2 s and returns null_respon.
			if( ((Recv[1] & 0x08) != 0x08) && ((Recv[1] & 0x02) != 0x02)){
				ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
				if(++m_count > 3)	{
					//连续多次异常后，强制重置发卡机
					ttce_log.e(TAG,"强制重置发卡机中....");
					cmd[0] = 'R';
					cmd[1] = 'E';
					nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
					if (nRet != OK){
						ttce_log.e(TAG,"强制重置发卡机失败");
						return nRet;
					}
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
					return null_respon;
				}			
			}
		}
	
		// Uses the last successful status. If every poll failed, Recv still holds the pre-command
		// snapshot, which passed the card check, so the result is MoveCardTimeOut.
		if ((Recv[3] & 0x02) == 0x02){
			//发卡成功
			ttce_log.i(TAG,"send card success");
			return OK;
		}
		else{
			//出卡超时
			ttce_log.e(TAG,"send card timeout return:" + MoveCardTimeOut);
			return MoveCardTimeOut;
		}
    }
	/// <summary>
    ///发卡  
    /// Description:不发送出卡指令，只记录模拟的报文，然后等待卡到达卡口
    /// </summary>
    /// <param name="TimeOut"></param>
    /// <returns></returns>
    private synchronized int K720_SendCard_ex(long TimeOut)
    {
        // Runs the same pre-checks and the same wait as K720_SendCard, but never writes the FC7
        // frame to the port. It only logs the frame exchange, then waits for an external action to
        // bring a card to the slot.
        byte[] cmd = new byte[3];
        byte[] Recv = new byte[10];
        int nRet = ERR;
        String[] RecordInfo = new String[2];	
		
		int m_count = 0;
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		
        nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
        if (nRet != OK)
        {
			ttce_log.e(TAG,"check machine status failed");
            return nRet;
        }
		
		//指令恢复
		if ((Recv[0] & 0x04) == 0x04)
		{
			try {
						Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
						e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK)
			{
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			
			try {
					Thread.sleep(1500);
			} catch (InterruptedException e) {
						e.printStackTrace();
			}
		}
		
        //判断通道有无卡
        if ((Recv[3] & (0x03)) != 0)        //1.0通道有卡   2.1通道有卡
        {
			ttce_log.w(TAG,"channel have card, stop send card");
            return HaveCard;
        }
			
		//Z7通道定位（卡箱内） 不满是卡箱为空
        if ((Recv[3] & 0x08) == 0x08)                    //卡箱为空
        {
			ttce_log.e(TAG,"card box empty");
            return CardBoxEmpty;
        }
		
        try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//仅组帧并记录模拟报文，不实际发送
		 byte[] m_cmd = new byte[100];
		m_cmd[0] = STX;
		if ((m_MacAddr >= 0) && (m_MacAddr <= 9))          //addr range:0~9 --> 0x30 0x30~0x39
        {
            m_cmd[1] = 0x30;
            m_cmd[2] = (byte)(0x30 + m_MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            m_cmd[1] = 0x31;
            m_cmd[2] = (byte)(0x30 + m_MacAddr - 10);
        }
		m_cmd[3] = 0x00;
		m_cmd[4] = 0x03;
		m_cmd[5] = 0x46;
		m_cmd[6] = 0x43;
		m_cmd[7] = 0x37;
		m_cmd[8] = 0x03;
		m_cmd[9] = CalXOR(m_cmd,9);
		
		ttce_log.i(TAG,"Tx:" + ByteArrayToString(m_cmd,10) + "--假数据");
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}
		// The ACK and ENQ log lines reuse m_cmd; only the first three bytes, code plus address,
		// are printed.
		m_cmd[0] = (byte)ACK;
		if ((m_MacAddr >= 0) && (m_MacAddr <= 9))          //addr range:0~9 --> 0x30 0x30~0x39
        {
            m_cmd[1] = 0x30;
            m_cmd[2] = (byte)(0x30 + m_MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            m_cmd[1] = 0x31;
            m_cmd[2] = (byte)(0x30 + m_MacAddr - 10);
        }
		ttce_log.i(TAG,"Rx:" + ByteArrayToString(m_cmd,3)  + "--假数据");
		
		
		try {
			Thread.sleep(5);
		} catch (Exception e) {
		}
		
		m_cmd[0] = ENQ;
		if ((m_MacAddr >= 0) && (m_MacAddr <= 9))          //addr range:0~9 --> 0x30 0x30~0x39
        {
            m_cmd[1] = 0x30;
            m_cmd[2] = (byte)(0x30 + m_MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            m_cmd[1] = 0x31;
            m_cmd[2] = (byte)(0x30 + m_MacAddr - 10);
        }
		
		ttce_log.i(TAG,"Tx:" + ByteArrayToString(m_cmd,3) + "--假数据");
		
		
		//wait for send card.
		m_startTime = System.currentTimeMillis();
	    m_endTime = System.currentTimeMillis();
		m_count = 0;
		
		// No abnormal-state counter or reset here: the loop waits only for bit 0x02 of status byte
		// 3, or for the timeout.
		while(m_endTime - m_startTime < TimeOut){
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			if(nRet != 0){
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
				continue;
			}
			
			if((Recv[3] & 0x02) == 0x02){
				break;
			}
		}
	
		if ((Recv[3] & 0x02) == 0x02){
			//发卡成功
			ttce_log.i(TAG,"send card success");
			return OK;
		}
		else{
			//出卡超时
			ttce_log.e(TAG,"send card timeout return:" + MoveCardTimeOut);
			return MoveCardTimeOut;
		}
    }

    /// <summary>
    /// 退卡/吞卡
    /// Description:执行“退卡”指令发送退卡指令，等待退卡至卡口，若掉卡，直接吞卡并返回错误代码
    /// </summary>
    /// <param name="_PM"></param>
    /// <param name="TimeOut"></param>
    /// <returns></returns>
    private synchronized int K720_Eject(byte _PM, long TimeOut)
    {
        // With _PM equal to 0x30 ('0'), it sends FC4 and also counts the card leaving the channel
        // as success. Any other value sends FC0 and waits for the channel to become empty.
        byte[] cmd = new byte[3];
        byte[] Recv = new byte[10];
        int nRet = ERR;
		int m_count = 0;
		String[] RecordInfo = new String[2];
        
		
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		
		
        nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
        if (nRet != OK)
        {
			ttce_log.e(TAG,"check machine status failed");
            return nRet;
        }
		
		//指令恢复
		if ((Recv[0] & 0x04) == 0x04)
		{
			try {
						Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
						e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK)
			{
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			
			try {
					Thread.sleep(1500);
			} catch (InterruptedException e) {
						e.printStackTrace();
			}
		}
					
		//判断通道有无卡
        if ((Recv[3] & (0x03)) == 0)         //无卡
        {
			ttce_log.w(TAG,"eject card failed, channel have card");
            return HaveNoCard;
        }

        try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
       	
		cmd[0] = 'F';
        cmd[1] = 'C';
		if (_PM == 0x30){
			cmd[2] = '4';                 //强行拿走
		}else {
			cmd[2] = '0';                 //正常退卡
		}
       
        nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
        if (nRet != OK)
        {
			ttce_log.e(TAG,"send machine cmd failed");
            return nRet;
        }
		
		//wait for eject card.
		m_startTime = System.currentTimeMillis();
	    m_endTime = System.currentTimeMillis();
		m_count = 0;
		
		// Same polling, timeout and abnormal-state reset rules as K720_SendCard, with the stop
		// condition chosen by _PM.
		while(m_endTime - m_startTime < TimeOut){
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			
			nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			if(nRet != 0){
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
				continue;
			}
			if (_PM == 0x30) 
			{
				// In FC4 mode, low bits equal to 0x01 stop the wait with the card at the slot.
				// Both bits clear while bit 0x02 of status byte 1 is clear returns OK at once, as
				// a card taken by hand.
				if ((Recv[3] & 0x03) == 0x01){
					break;
				}
				if (((Recv[3] & 0x03) == 0x00) && ((Recv[1] & 0x02) == 0x00) ) {
					ttce_log.i(TAG,"eject card success-force take card");
					return OK;
				}
					
			}else {
				// In FC0 mode, the wait ends only when both channel bits are clear.
				if((Recv[3] & 0x03) == 0x00)
					break; 
			}
        	
			if( ((Recv[1] & 0x08) != 0x08) && ((Recv[1] & 0x02) != 0x02)){
				ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
				if(++m_count > 3)	{
					//连续多次异常后，强制重置发卡机
					ttce_log.e(TAG,"强制重置发卡机中....");
					cmd[0] = 'R';
					cmd[1] = 'E';
					nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
					if (nRet != OK){
						ttce_log.e(TAG,"强制重置发卡机失败");
						return nRet;
					}
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
					return null_respon;
				}			
			}
		}
	
		// The final verdict re-reads the last status. In FC4 mode, either 0x01 or an empty channel
		// counts as success, without the byte 1 condition used inside the loop; anything else
		// gives EjectCardTimeout.
		if (_PM == 0x30){
			if ((Recv[3] & 0x03) == 0x01){
				ttce_log.i(TAG,"eject card success");
				return OK;  //退卡至卡口成功
			}
			if ((Recv[3] & 0x03) == 0x00){
				ttce_log.i(TAG,"eject card success-force take card");//客户已取走卡
				return OK;
			}
		}else{
			if ((Recv[3] & 0x03) == 0x00){
				ttce_log.i(TAG,"eject card success");
				return OK; 
			}
		}
		
		ttce_log.e(TAG,"eject card timeout return:" + EjectCardTimeout);
		return EjectCardTimeout;
    }

/*
 * Drives a card dispenser over a serial link by building short framed commands and polling a
 * sensor query until the card reaches the wanted place. The move entry points dispatch a one-byte
 * code to send, eject or retain routines. They wrap these in retries that fire when a retain ends
 * in null_respon, and can force a move before a second round. Retain routines read the status
 * bytes first, reset the device on a fault bit, send a two-letter command and poll every
 * m_sleeptime ms until the channel bits clear or the timeout ends. The _ex methods each build a
 * nine-byte frame for an address, send it and check the reply header, and all state shared between
 * calls lives in static fields.
 */


	 
	
	/**
	 * Moves a card in the channel into the retain box and waits up to TimeOut ms for the channel
	 * to clear. Early exits are the query error, HaveNoCard when bits 0x03 of Recv[3] are clear,
	 * or RetainBoxFull when Recv[0] bit 0x08 is set. These checks use the status read before any
	 * reset, so an RS reset does not refresh them.
	 */
	private synchronized int K720_RetainToRetainBox(long TimeOut) {
		
        byte[] cmd = new byte[3];

        byte[] Recv = new byte[10];
        int m_count=0;


        String[] RecordInfo = new String[2];

        // 取当前的时间戳
        long m_startTime = System.currentTimeMillis();
        long m_endTime = System.currentTimeMillis();

        // 先检查一下机器状态
        int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
          
        if (nRet != OK)
            {
            	ttce_log.e(TAG, "check machine status failed");
            
            	
                return nRet;
            }

        // Bit 0x04 of Recv[0] triggers the RS reset, followed by a 1500 ms wait before the next
        // command.
        if ((Recv[0] & 0x04) == 0x04)
        {
            // 设备故障，先复位
        	 try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }
            cmd[0] = 82;    // 'R'
            cmd[1] = 83;    // 'S'

            nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
            if (nRet != OK)
            {
            	ttce_log.e(TAG,"send machine cmd failed");
            	
                return nRet;
            }
            try { Thread.sleep(1500); } catch (InterruptedException e) { e.printStackTrace(); }
        }

        // 检查通道中是否有卡
        if ((Recv[3] & 0x03) == 0)
        {
        	ttce_log.w(TAG,"channel have no card, retain to retain box failed");
            
            return HaveNoCard;
        }

        // 检查回收箱中是否有空间保留卡
        if ((Recv[0] & 0x08) == 0x08)
        {
        	ttce_log.w(TAG,"retain box full, retain to retain box failed");
        	
            return RetainBoxFull;
        }
        
        
        
        try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }
        // 发命令回收卡
        cmd[0] = 67;    // 'C'
        cmd[1] = 80;    // 'P'
        nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
        if (nRet != OK)
        {
        	ttce_log.e(TAG,"send machine cmd failed");
            
            return nRet;
        }

        // 检查回收是否成功
        m_startTime = System.currentTimeMillis();
        m_endTime = System.currentTimeMillis();
        m_count=0;
        // A failed query is skipped, not fatal. While Recv[1] bit 0x04 or 0x01 is set the loop
        // keeps waiting. Any other state with a card still present counts once, and the fourth
        // such poll (m_count reaching 4) sends RE, waits 2000 ms and returns null_respon.
        while (m_endTime - m_startTime < TimeOut)
        {
        	try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }

            m_endTime = System.currentTimeMillis();

            nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
            if (nRet != 0)
            	{
            	ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
            	
            	continue;
            	}

            if ((Recv[3] & 0x03) != 0x00||(Recv[1] & 0x04)!=0x00)  //卡仍在通道中或正在回收，继续等待
            {

            	if((Recv[1] & 0x04)==0x04||(Recv[1] & 0x01)==0x01)
            		{
            		continue;  //处于回收卡中或回收失败状态
            		}
            		
            	ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
            	
            	m_count++;
            	if(m_count>3)
            		{
            		
            		ttce_log.e(TAG,"强制重置发卡机中....");
            		cmd[0] = 82;    // 'R'
                    cmd[1] = 69;    // 'E'

                    nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
                    if (nRet != OK)
                    {
                    	ttce_log.e(TAG,"强制重置发卡机失败");
                        return nRet;
                    }
                    
                    try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
                    
                    return null_respon;
            		}
            	
            	continue;
            }

            try { Thread.sleep(m_sleeptime); } catch (Exception e) {}
            break;
        }

        // Success is judged only from the last Recv contents; with a TimeOut of 0 the loop never
        // runs, and the precheck data, which showed a card, yields RetainRetainBoxTimeout.
        if ((Recv[3] & 0x03) == 0)
        {
        	ttce_log.i(TAG,"retain to retain box success");
            
            return OK;
        }
        else
            {
            ttce_log.e(TAG,"retain to retain box timeout return:"+RetainRetainBoxTimeout);
            
            return RetainRetainBoxTimeout;
            }
    
	}
	/**
	 * Moves the card back into the card box, refusing with CardBoxFull when Recv[2] bit 0x08 is
	 * set. If the channel is empty, flag false returns HaveNoCard. Flag true instead sends FC8 and
	 * waits up to EnterTimeOut ms for Recv[3] bit 0x02 before the DB command.
	 */
	public synchronized int K720_RetainToCardBox(boolean flag,long EnterTimeOut, long TimeOut){
		
		byte[] cmd = new byte[3];

        byte[] Recv = new byte[10];
        int m_count=0;


        String[] RecordInfo = new String[2];

        // 取当前的时间戳
        long m_startTime = System.currentTimeMillis();
        long m_endTime = System.currentTimeMillis();

        // 先检查一下机器状态
        int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
          
        if (nRet != OK)
            {
            	ttce_log.e(TAG, "check machine status failed");
            
            	
                return nRet;
            }

        if ((Recv[0] & 0x04) == 0x04)
        {
            // 设备故障，先复位
        	 try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }
            cmd[0] = 82;    // 'R'
            cmd[1] = 83;    // 'S'

            nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
            if (nRet != OK)
            {
            	ttce_log.e(TAG,"send machine cmd failed");
            	
                return nRet;
            }
            try { Thread.sleep(1500); } catch (InterruptedException e) { e.printStackTrace(); }
        }

        // 检查发卡箱中是否有空间保留卡
        if ((Recv[2] & 0x08) == 0x08)
        {
        	ttce_log.w(TAG,"card box full, retain to card box failed");
        	
            return CardBoxFull;
        }
        
      
        if ((Recv[3] & 0x03) == 0x00) //介质未在通道中
        {
            if (flag == false)
            {
            	ttce_log.w(TAG,"channel have no card, retain to card box failed");
            	
                    return HaveNoCard;
            }
            else
            {
                // 自动插卡，至指定位置
            	 try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }
                cmd[0]=70;//'F'
                cmd[1]=67;//'C'
                cmd[2]=56;//'8'
                nRet=K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
                if (nRet != OK)
                {
                	ttce_log.e(TAG,"send machine cmd failed");
                	
                    return nRet;
                }

                // 检查是否已入卡到通道
                m_startTime = System.currentTimeMillis();
                m_endTime = System.currentTimeMillis();
                // Unlike the later wait, a failed query here returns offline at once; ending the
                // loop without bit 0x02 gives EnterCardTimeOut.
                while (m_endTime - m_startTime < EnterTimeOut)
                {
                	try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }
                    m_endTime = System.currentTimeMillis();

                    nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
                    if (nRet != 0)
                    {
                    	ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
                        	return offline;
                    }

                	if ((Recv[3] & 0x02) == 0x02)
                    {
                		break;
                    }
                    
                }

                if ((Recv[3] & 0x02) != 0x02)
                {
                	ttce_log.e(TAG,"enter card timeout");
                	
                    return EnterCardTimeOut;
                }
            }
        }

        try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }
        // 发命令回收卡至发卡箱
        cmd[0] = 68;    // 'D'
        cmd[1] = 66;    // 'B'
        nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
        if (nRet != OK)
        {

        	ttce_log.e(TAG,"send machine cmd failed");
        	
            return nRet;
        }

        // 检查卡是否已回收至发卡箱
        m_startTime = System.currentTimeMillis();
        m_endTime = System.currentTimeMillis();
        m_count=0;
        // Same polling rule as the retain-box wait, except that the channel test masks Recv[3]
        // with 0x07, so bit 0x04 must also clear before success. The pause before leaving is also
        // 200 ms instead of m_sleeptime.
        while (m_endTime - m_startTime < TimeOut)
        {
        	try { Thread.sleep(m_sleeptime); } catch (InterruptedException e) { e.printStackTrace(); }

            m_endTime = System.currentTimeMillis();

            nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
            if (nRet != 0)
            	{
            	ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
            	
            	continue;
            	}

            if ((Recv[3] & 0x07) != 0x00||(Recv[1] & 0x04)!=0x00)  //卡仍在通道中或正在回收，继续等待
            {

            	if((Recv[1] & 0x04)==0x04||(Recv[1] & 0x01)==0x01)
            		{
            		continue;  //处于回收卡中或回收失败状态
            		}
            		
            	ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
            	
            	m_count++;
            	if(m_count>3)
            		{
            		
            		ttce_log.e(TAG,"强制重置发卡机中....");
            		cmd[0] = 82;    // 'R'
                    cmd[1] = 69;    // 'E'

                    nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
                    if (nRet != OK)
                    {
                    	ttce_log.e(TAG,"强制重置发卡机失败");
                        return nRet;
                    }
                    
                    try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
                    
                    return null_respon;
            		}
            	
            	continue;
            }

            try { Thread.sleep(200); } catch (Exception e) {}
            break;
        }

        if ((Recv[3] & 0x07) == 0x00)
        {
        	ttce_log.i(TAG,"retain to card box success");
            
            return OK;
        }
        else
            {
            ttce_log.e(TAG,"retain to card box timeout return:"+RetainCardBoxTimeout);
            
            return RetainCardBoxTimeout;
            }
    
		
		
		
	}
	//按_PM执行对应的移卡动作
	public synchronized int K720_MoveCard_ex1(byte _PM) {
	
		
		
	 // Maps the code to one action: 0x30 sends with SendCard_Time, and 0x31 or 0x32 eject with
	 // parameter 0x30 or 0x31. 0x33 retains to the retain box, and 0x34 retains to the card box
	 // with flag false, so an empty channel fails. Any other code returns Bad_Parameter without
	 // touching the device.
	 if(_PM==0x30){
			ttce_log.i(TAG,"start send card");
			return K720_SendCard(SendCard_Time);
		}
		else if(_PM==0x31){
			ttce_log.i(TAG,"start eject card to front");
			return K720_Eject((byte)0x30,EjectCard_Time);
		}
		else if(_PM==0x32){
			ttce_log.i(TAG,"start eject card");
			return K720_Eject((byte)0x31,EjectCard_Time);
		}
		else if(_PM==0x33){
			ttce_log.i(TAG,"start retain card to retain box");
			return K720_RetainToRetainBox(RetainCard_Time);
		}
		else if(_PM==0x34){
			ttce_log.i(TAG,"start retain card to card box");
			return K720_RetainToCardBox(false,0,RetainCard_Time);
		}
		else
			return Bad_Parameter;
	}
	
	
	//发卡机无响应时重试一次
	public synchronized int K720_MoveCard_ex(byte _PM) {
	
		int nRet=0;
		
		// Runs the move at most twice and retries only on null_respon; any other result, failures
		// included, is returned at once, and two null_respon results return that code.
		for(int i=0;i<2;i++){
		
			nRet= K720_MoveCard_ex1(_PM);
			if(nRet!=null_respon){
				return nRet;
			}
			else
				{
				Log.i(TAG, "发现发卡机无响应，尝试重置发卡机");
				try { Thread.sleep(200); } catch (Exception e) {}
				}
		}
		return nRet;
		
	}
	
	
	//第一次移动卡失败时，若设置了K750标志则先强制移动，然后重试一次
	public synchronized int K720_MoveCard(byte _PM) {
		
		int nRet=0;
		
		// Code 0x30 skips the second round, so a send gets only the two tries of K720_MoveCard_ex.
		if(_PM==0x30){
		return  K720_MoveCard_ex(_PM);
		}
		
		nRet=K720_MoveCard_ex(_PM);
		// Any other failed code gets one more K720_MoveCard_ex round, so a move can run up to four
		// times, while a failed force move ends it early with that code.
		if(nRet!=OK){
			
			if(m_k750_h_flag){ 
				ttce_log.i(TAG, "first move card timeout, try to force move to read position...");
				nRet=K720_ForceMove();
				if(nRet!=OK){
					ttce_log.e(TAG, "force move to read position failed");
					return nRet;
				}
			}
			
			return K720_MoveCard_ex(_PM);
		}
			
		return nRet;	
		
	}
	
	
	/**
	 * Reads one sensor query and maps its bits into index 0 of each output array, so each needs at
	 * least one slot. On a query error it returns that error and leaves the outputs unchanged. In
	 * each group the first matching test wins: Recv[0] with bits 0x04 and 0x02 both set reports
	 * FAULT, not READY_FAILED.
	 */
	public synchronized int K720_CheckCardPosition(byte[] DeviceStatus,byte[] TransportStatus,byte[] CardBoxStatus,byte[] RetainBoxStatus) {
		
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		int nRet=K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		
		if(nRet!=0)
			return nRet;

	
		//处理设备状态
		if((Recv[0] & 0x04)==0x04){//故障
			DeviceStatus[0]=FAULT;
		}
		else if((Recv[0] & 0x02)==0x02){
			DeviceStatus[0]=READY_FAILED;
		}
		else if((Recv[1] & 0x08) == 0x08){
			DeviceStatus[0]=SENDINGCARD;
		}
		else if((Recv[1] & 0x04) == 0x04){
			DeviceStatus[0]=RETAININGCARD;
		}
		else if((Recv[1] & 0x02) == 0x02){
			DeviceStatus[0]=SENDCARD_FAILED;
		}
		else if((Recv[1] & 0x01) == 0x01){
			DeviceStatus[0]=RETAINCARD_FAILED;
		}
		else {
			DeviceStatus[0]=IDLE;
		}
		
		//处理通道状态
		if((Recv[2] & 0x04) == 0x04){
			TransportStatus[0]=OVERLAP;
		}
		else if((Recv[2] & 0x02) == 0x02){
			TransportStatus[0]=JAM;
		}
		else if((Recv[3] & 0x02) == 0x02){
			TransportStatus[0]=MEDIAPRESENT;
		}
		else if(((Recv[3] & 0x03) == 0x00)){
			TransportStatus[0]=MEDIANOTPRESENT;
		}
		else if(((Recv[3] & 0x03) == 0x01)){
			TransportStatus[0]=MEDIAENTERING;
		}
		
		//处理发卡箱状态
		if((Recv[3] & 0x08) == 0x08){
				CardBoxStatus[0]=CARDBOXEMPTY;
		}
		else if((Recv[2] & 0x01) == 0x01){
			CardBoxStatus[0]=CARDBOXLESS;
		}
		else if(((Recv[0] & 0x01) == 0x01)&&((Recv[2] & 0x08) != 0x08)){
			CardBoxStatus[0]=CARDBOXNOTFULL;
		}
		else if((Recv[2] & 0x08) == 0x08){
			CardBoxStatus[0]=CARDBOXFULL;
		}
		else if(((Recv[3] & 0x08) != 0x08)&&((Recv[2] & 0x01) != 0x01)){
			CardBoxStatus[0]=CARDBOXMORE;
		}
	
		
		//处理回收箱状态
		if((Recv[0] & 0x08) == 0x08)
			RetainBoxStatus[0]=RETAINBOXFULL; 
		else 
			RetainBoxStatus[0]=RETAINBOXNOTFULL; 
		
		
		return nRet;
		
	}
	
	
	
	
	
	
	/**
	 * Sends command bytes 0x31 0x33 and passes 600 as an extra argument to CommandEX_Addr. An
	 * address outside 0 to 15 returns Bad_Parameter before anything is sent.
	 */
	public synchronized int K720_ForceMove_ex(byte MacAddr,String[] RecordInfo) {
		int nRet;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen;

		SendBuf[0] = STX;
		// 设备地址
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}
		} else
			return Bad_Parameter;
		// 数据长度字节
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		// 命令字节
		SendBuf[5] = 0x31;
		SendBuf[6] = 0x33;

		SendBuf[7] = 0x03;

		SendBuf[8] = CalXOR(SendBuf, 8);// 取校验字节
		nSendLen = 9;
		// 将发送数据发往串口
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != 0) {
			return nRet;
		}

		// RecordInfo[0] is replaced, not appended to, with TX: and each sent byte as ByteToString
		// renders it, and only after a successful send.
		RecordInfo[0] = "TX: ";

		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, 600);
		if(nRet!=0){
		return nRet;
		}

		

		// Byte 6 must echo the first command byte or ERR is returned. Byte 5 of 0x4e with byte 8
		// zero gives Bad_Parameter, and any byte 5 other than 0x50 returns byte 8, as 0 to
		// 255.
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 0x50)
			return RecvBuf[8] & 0xff;
		else
			return 0;

	}

	
	/**
	 * Same frame and reply checks as K720_ForceMove_ex, but with command bytes 0x31 0x31 and the
	 * shorter CommandEX_Addr call. On success it passes status, RecvBuf from index 8 and a count
	 * of msgDataLen[0]-10 to CopyArray, so status must hold that many bytes.
	 */
	public synchronized int K720_checkstatus_ex(byte MacAddr,byte[] status,String[] RecordInfo) {
		int nRet;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen;

		SendBuf[0] = STX;
		// 设备地址
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}
		} else
			return Bad_Parameter;
		// 数据长度字节
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		// 命令字节
		SendBuf[5] = 0x31;
		SendBuf[6] = 0x31;

		SendBuf[7] = 0x03;

		SendBuf[8] = CalXOR(SendBuf, 8);// 取校验字节
		nSendLen = 9;
		// 将发送数据发往串口
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != 0) {
			return nRet;
		}

		RecordInfo[0] = "TX: ";

		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet!=0){
		return nRet;
		}

	

		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 0x50)
			return RecvBuf[8] & 0xff;
		else{
			CopyArray(status, 0, RecvBuf, 8,msgDataLen[0]-10);
			return 0;
		}

	}
	
	/**
	 * Differs from K720_checkstatus_ex only in its second command byte, 0x32.
	 */
	public synchronized int K720_checkstatusvoltage_ex(byte MacAddr,byte[] status,String[] RecordInfo) {
		int nRet;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen;

		SendBuf[0] = STX;
		// 设备地址
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}
		} else
			return Bad_Parameter;
		// 数据长度字节
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		// 命令字节
		SendBuf[5] = 0x31;
		SendBuf[6] = 0x32;

		SendBuf[7] = 0x03;

		SendBuf[8] = CalXOR(SendBuf, 8);// 取校验字节
		nSendLen = 9;
		// 将发送数据发往串口
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != 0) {
			return nRet;
		}

		RecordInfo[0] = "TX: ";

		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet!=0){
		return nRet;
		}

	

		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 0x50)
			return RecvBuf[8] & 0xff;
		else{
			CopyArray(status, 0, RecvBuf, 8,msgDataLen[0]-10);
			return 0;
		}

	}
	
	
	
	/**
	 * Tries the status query up to three times, 200 ms apart, and returns the last code.
	 * RecordInfo is local, so the TX text is dropped.
	 */
	public synchronized int K720_checkstatus(byte[] status) {
		int nRet=0;
		String[] RecordInfo = new String[2];
		for(int i=0;i<3;i++){
			
		nRet=K720_checkstatus_ex(m_MacAddr, status, RecordInfo);
		if(nRet==OK)
			return nRet;
		else
		   try {Thread.sleep(200);} catch (Exception e) {}
		
		}
		
		return nRet;
	
	}

/*
 * Wraps card-dispenser commands addressed to the board at m_MacAddr and turns their integer
 * results into readable messages. The two synchronized methods call lower-level routines and pass
 * their int codes straight back, with 0 meaning success. ErrorCode is static and independent, and
 * maps such a code to text afterwards. K720_ForceMove first reads the card position and only sends
 * the move when the channel does not report empty; otherwise it returns HaveNoCard, which
 * ErrorCode maps to the "channel has no card" message. Because the methods lock the instance,
 * calls on one object run one at a time, while the address field is static and shared by every
 * instance.
 */
/**
 * Drives a K720 card dispenser over a serial link: status check with retries,
 * forced card move, and a lookup that turns numeric error codes into text in
 * Chinese or English.
 */

    
    /**状态查询，最多尝试3次，每次失败后等待200毫秒
     */
    public synchronized int K720_checkstatusvoltage(byte[] status)  {
        // nRet keeps only the latest attempt's result, so after three failures the caller gets the
        // third attempt's code, not the first.
        int nRet = 0;
        int i = 0;
        // Allocated once and handed to every attempt, so all attempts share the same two-slot
        // array; its contents are never returned to the caller.
        String[] RecordInfo = new String[2];
        for(i = 0; i < 3; i++) {         
            // The return value of this call alone decides success; the status array is passed
            // straight through to it.
            nRet = K720_checkstatusvoltage_ex(m_MacAddr, status, RecordInfo);
            // Success returns at once without sleeping; for example, a failure followed by a
            // success costs one attempt, one 200 ms pause and a second attempt.
            if (nRet == OK)
                return nRet;
            // The pause also runs after the third failure, so a call that fails every time spends
            // about 600 ms sleeping on top of the three attempts.
            try {
                Thread.sleep(200);
            }
            catch (Exception e) { };
        }
        // Reached only after three non-zero results in a row.
        return nRet;
    }

    /**
     *     功能：  检查通道内是否有卡，有卡时执行强制移卡动作
    */
    public synchronized int K720_ForceMove() {
        // Filled only by the forced-move call at the end; the position check is not given this
        // array.
        String[] RecordInfo = new String[2];
        int nRet = 0;
        // Each status buffer has two bytes, but only TransportStatus[0] is examined here; the
        // other three arrays are passed for K720_CheckCardPosition to write and are otherwise
        // unused.
        byte[] DeviceStatus = new byte [2];
        byte[] TransportStatus = new byte [2];
        byte[] CardBoxStatus = new byte [2];
        byte[] RetainBoxStatus = new byte [2];
        
        // Unlike K720_checkstatusvoltage, this check runs once with no retry, and it is not passed
        // m_MacAddr.
        nRet = K720_CheckCardPosition(DeviceStatus, TransportStatus, CardBoxStatus, RetainBoxStatus);
        // Any non-zero code from the position check, such as a serial error, is returned as is.
        // The caller therefore cannot tell whether a failure came from the check or from the move.
        if (nRet != 0)
            return nRet;
        
        // Only the first transport byte decides. When it equals MEDIANOTPRESENT the move is
        // skipped, and 164 is returned instead of a code from the device.
        if(TransportStatus[0] == MEDIANOTPRESENT)
        {
            return HaveNoCard;
        }
        // Reached only when the first transport byte is anything other than MEDIANOTPRESENT; the
        // move's own result is returned without translation or retry.
        return K720_ForceMove_ex(m_MacAddr, RecordInfo);
    } 
    
    // 错误处理
    /**
    	 * <p>
    	 * 说明：错误码显示错误信息，定义相应的显示信息。
    	 * </p>
    	 * 
    	 * @param Error_Code
    	 * @param LanguageFlag 0为中文，其他为英文
    	 * @return String
   */
    public static String ErrorCode(int Error_Code, int LanguageFlag) {
    	// Starts empty. In the Chinese branch an unlisted code leaves it empty, so callers there
    	// get "" rather than a fallback message.
    	String str = "";

    	// Only exactly 0 selects Chinese; 1, -1 or any other value gives English.
    	if(LanguageFlag == 0)
    	{
	    	// Negative codes cover parameter, framing and serial-port failures; zero and positive
	    	// codes cover command, power, card-type and box states. Codes that are not listed,
	    	// such as 9 or 15 to 32, fall through to default.
	    	switch (Error_Code) {
	    	
	    	// -3 appears only in this branch; passing -3 with English selected reaches the English
	    	// default message.
	    	case -3:
	    		str = "进卡超时";
	    		break;
	    	// -999 and -998 are listed but map to the empty string, the same result an unlisted
	    	// code gives in this branch.
	    	case -999:
	    		str = "";
	    		break;
	    		
	    	case -998:
	    		str = "";
	    		break;
	    	
	    	case -200:
	    		str = "参数错误";
	    		break;
	    	case -121:
	    		str = "STX验证错误";
	    		break;
	    	case -120:
	    		str = "ACK验证错误";
	    		break;
	    	//串口操作返回错误
	    	case -101:
	    		str = "串口打开错误";
	    		break;
	    	case -102:
	    		str = "串口参数设置错误";
	    		break;
	    	case -103:
	    		str = "串口读取数据错误";
	    		break;
	    	case -104:
	    		str = "串口读取数据长度错误";
	    		break;
	    	case -105:
	    		str = "串口关闭错误";
	    		break;
	    	case -106:
	    		str = "串口写入单个字节错误";
	    		break;    
	    	case -107:
	    		str = "串口写入多个字节错误";
	    		break; 	
	    	case -122:
	    		str = "无权限操作串口";
	    		break; 	
	    		
	    	case -1:
	    		str = "一般错误";
	    		break;
	    		
	    	// 0 is a message here, not success: ErrorCode(OK, 0) returns the undefined-command
	    	// text, so callers should check for 0 before translating.
	    	case 0:
	    		str = "未定义的命令";
	    		break;

	    		
	    	case 1:
	    		str = "命令参数错误";
	    		break;

	    	case 2:
	    		str = "命令数据错误";
	    		break;

	    	case 3:
	    		str = "命令不能执行";
	    		break;

	    	case 4:
	    		str = "命令执行失败";
	    		break;

	    	case 5:
	    		str = "电源错误，过高>13v";
	    		break;

	    	case 6:
	    		str = "电源错误，过低<10v";
	    		break;

	    	case 7:
	    		str = "主电源过低或不存在";
	    		break;

	    	case 8:
	    		str = "传感器异常";
	    		break;
	    	case 10:
	    		str = "卡片堵塞";
	    		break;	    		
	    	case 11:
	    		str = "打开闸门失败";
	    		break;
	    	case 12:
	    		str = "卡片异常，有长卡";
	    		break;
	    	case 13:
	    		str = "卡片异常，有短卡";
	    		break;
	    	case 14:
	    		str = "后进卡超时";
	    		break;	    		
	    		
	    	case 33:
	    		str = "CPU卡复位失败";
	    		break;

	    	case 34:
	    		str = "T=0的CPU卡片命令执行失败";
	    		break;

	    	case 35:
	    		str = "T=1的CPU卡片容量请求失败";
	    		break;

	    	case 36:
	    		str = "T=1的CPU卡片命令执行失败";
	    		break;
	    		
	    	case 48:
	    		str = "SAM卡片复位失败";
	    		break;

	    	case 49:
	    		str = "T=0的SAM卡命令执行失败";
	    		break;

	    	case 50:
	    		str = "T=1的SAM卡容量请求失败";
	    		break;

	    	case 51:
	    		str = "T=1的SAM卡命令执行失败";
	    		break;	    		

	    	case 64:
	    		str = "射频卡位置无卡,射频卡的操作命令不能执行";
	    		break;

	    	case 65:
	    		str = "寻卡失败";
	    		break;

	    	case 66:
	    		str = "读序列号失败";
	    		break;

	    	case 67:
	    		str = "验证密码错误";
	    		break;

	    	case 68:
	    		str = "选择卡片错误";
	    		break;

	    	case 69:
	    		str = "读数据失败";
	    		break;

	    	case 70:
	    		str = "写数据失败";
	    		break;

	    	case 73:
	    		str = "增值失败";
	    		break;

	    	case 74:
	    		str = "减值失败";
	    		break;	    		

	    	case 80:
	    		str = "IC卡位置无卡片，IC卡命令不能执行";
	    		break;

	    	case 81:
	    		str = "AT24系列卡读数据失败";
	    		break;

	    	case 82:
	    		str = "AT24系列卡写数据失败";
	    		break;

	    	case 83:
	    		str = "AT45DB041卡片复位失败";
	    		break;
	    		
	    	case 86:
	    		str = "AT88S1608卡片复位失败";
	    		break;
		    		
	    	case 87:
	    		str = "AT88S1608卡片密码校验错误";
	    		break;	    		
	    		     		
	    	case 88:
	    		str = "AT88S1608卡片读数据错误";
	    		break;
	    		
	    	case 89:
	    		str = "AT88S1608卡片写数据错误";
	    		break;
	    		
	    	case 90:
	    		str = "AT88S1608卡片写熔丝错误";
	    		break;
		    		
	    	case 91:
	    		str = "AT88S1608卡片初始化认证错误";
	    		break;
	    		
	    	case 92:
	    		str = "AT88S1608卡片校验认证错误";
	    		break;	 

	    	case 93:
	    		str = "AT88S102卡片复位错误";
	    		break;	 

	    	case 94:
	    		str = "AT88S102卡片校验密码错误";
	    		break;
		    		
	    	case 95:
	    		str = "AT88S102卡片报销";
	    		break;

	    	case 96:
	    		str = "AT88S102擦拭操作失败";
	    		break;

	    	case 97:
	    		str = "AT88S102写操作失败";
	    		break;

	    	case 98:
	    		str = "AT88S102设置密码错误";
	    		break;
	    		
	    	case 99:
	    		str = "AT88S1604复位错误";
	    		break;

	    	case 100:
	    		str = "AT88S1604校验密码错误";
	    		break;
		    		
	    	case 101:
	    		str = "AT88S1604卡片报销";
	    		break;

	    	case 102:
	    		str = "AT88S1604擦除错误";
	    		break;

	    	case 103:
	    		str = "AT88S1604写错误";
	    		break;

	    	case 104:
	    		str = "AT88S1604读错误";
	    		break;

	    	case 105:
	    		str = "SLE4442复位错误";
	    		break;

	    	case 106:
	    		str = "SLE4442卡片报销";
	    		break;

	    	case 107:
	    		str = "SLE4442卡片密码错误";
	    		break;

	    	case 112:
	    		str = "SLE4428复位失败";
	    		break;

	    	case 113:
	    		str = "SLE4428卡片报销";
	    		break;

	    	case 114:
	    		str = "SLE4428卡片密码校验错误";
	    		break;

	    	case 115:
	    		str = "SLE4428设置密码错误";
	    		break;	 
	    		
	    	case 128:
	    		str = "卡片离开射频位置";
	    		break;
	    		
	    	case 129:
	    		str = "卡片不支持CID";
	    		break;
	    		
	    	// 160 to 167 are the card-box and channel states; 164 is the value K720_ForceMove
	    	// returns as HaveNoCard.
	    	case 160:
	    		str = "发卡箱已空，不能发卡";
	    	break;
	    	    	
	    	case 161:
	    		str = "发卡箱已满，不能回收卡片到发卡箱";
	    	break;
	    	
			case 162:
		    		str = "回收箱已满，不能回收到回收箱";
		    		break;
		    		
			case 163:
			    	str = "通道有卡，不能做发卡动作";
			    	break;	    		
		    		
			case 164:
			    	str = "通道无卡，不能做弹卡、回收等动作";
			    	break;	
			    		
			case 165:
			    	str = "卡片移动超时，包括发卡、弹卡、回收等动作";
			    	break;			    	
			case 166:
			    	str = "回收到发卡箱时，前端进卡超时";
			    	break;
			case 167:
				str = "前端弹卡过程中，有强制取卡操作";
				break;

	    	// Leaves str empty, unlike the English default, which supplies a fixed message.
	    	default:
	    		break;
	    	}
    	}
    	else
    	{
	    	// Covers the same codes as the Chinese table except -3, -999 and -998, which are
	    	// absent here and so reach the default.
	    	switch (Error_Code) {
	    			    	
	    	case -200:
	    		str = "Bad Parameter";
	    		break;
	    	    			
	    	//串口操作返回错误
	    	case -101:
	    		str = "Open Serial Error";
	    		break;
	    	case -102:
	    		str = "Set Serial Parameter Error";
	    		break;
	    	case -103:
	    		str = "Read Data Error";
	    		break;
	    	case -104:
	    		str = "Read Data length Error";
	    		break;
	    	case -105:
	    		str = "Close Serial Error";
	    		break;
	    	case -106:
	    		str = "Write one byte Error";
	    		break;    
	    	case -107:
	    		str = "Write data Error";
	    		break; 	
	    	case -121:
	    		str = "STX Check Error";
	    		break; 	
	    	case -120:
	    		str = "ACK Check Error";
	    		break; 	
	    	case -122:
	    		str = "Have No Right Option Serial";
	    		break; 

		    	case -1:
		    		str = "Parameter Error";
		    		break;

		    	case 0:
		    		str = "Undefine Command";
		    		break;
		    		
		    	case 1:
		    		str = "Command Parameter Error";
		    		break;

		    	case 2:
		    		str = "Command Data Error";
		    		break;

		    	case 3:
		    		str = "Command Do not Excute";
		    		break;

		    	case 4:
		    		str = "Command Excute Failed";
		    		break;

		    	case 5:
		    		str = "Power Error, Vlotage is exceed 13V";
		    		break;

		    	case 6:
		    		str = "Power Error, Vlotage is less than 10V";
		    		break;

		    	case 7:
		    		str = "Main Power is low or not present";
		    		break;

		    	case 8:
		    		str = "Sensor Error";
		    		break;
		    	case 10:
		    		str = "Card jam";
		    		break;	    		
		    	case 11:
		    		str = "Open the valve failure";
		    		break;
		    	case 12:
		    		str = "Card Error,have long Card";
		    		break;
		    	case 13:
		    		str = "Card Error,have short Card";
		    		break;
		    	case 14:
		    		str = "Back Enter Card TimeOut";
		    		break;	    		
		    	
		    	case 33:
		    		str = "CPU Card Reset Failed";
		    		break;

		    	case 34:
		    		str = "T=0 CPU Card Command Excute Failed";
		    		break;

		    	case 35:
		    		str = "T=1 CPU Card request Memory Failed";
		    		break;

		    	case 36:
		    		str = "T=1 CPU Card Command Excute Failed";
		    		break;
		    		
		    	case 48:
		    		str = "SAM Card Reset Failed";
		    		break;

		    	case 49:
		    		str = "T=0 SAM Card Command Excute Failed";
		    		break;

		    	case 50:
		    		str = "T=1 SAM Card request Memory Failed";
		    		break;

		    	case 51:
		    		str = "T=1 SAM Card Command Excute Failed";
		    		break;	    		

		    	case 64:
		    		str = "No Card in RF Position,RF Option Command  Do not Excute";
		    		break;

		    	case 65:
		    		str = "Detect Card Failed";
		    		break;

		    	case 66:
		    		str = "Get Card ID Failed";
		    		break;

		    	case 67:
		    		str = "Verify PassWord Failed";
		    		break;

		    	case 68:
		    		str = "Choose Card Error";
		    		break;

		    	case 69:
		    		str = "Read Data Failed";
		    		break;

		    	case 70:
		    		str = "Write Data Failed";
		    		break;

		    	case 73:
		    		str = "Increase Value Failed";
		    		break;

		    	case 74:
		    		str = "Decrease Value Failed";
		    		break;	    		

		    	case 80:
		    		str = "IC Card Position have no Card，IC Card Command Do not Excute";
		    		break;

		    	case 81:
		    		str = "AT24 Type Card Read Data Failed";
		    		break;

		    	case 82:
		    		str = "AT24 Type Card Write Data Failed";
		    		break;

		    	case 83:
		    		str = "AT45DB041 Card Reset Failed";
		    		break;
		    		
		    	case 86:
		    		str = "AT88S1608 Card Reset Failed";
		    		break;
			    		
		    	case 87:
		    		str = "AT88S1608 Card Verify PassWord Error";
		    		break;	    		
			    		     		
		    	case 88:
		    		str = "AT88S1608 Card Read Data Error";
		    		break;
			    		
		    	case 89:
		    		str = "AT88S1608 Card Write Data Error";
		    		break;
			    		
		    	case 90:
		    		str = "AT88S1608 Card Write Fuse Error";
		    		break;
			    		
		    	case 91:
		    		str = "AT88S1608 Card Initialization Verify Error";
		    		break;
			    		
		    	case 92:
		    		str = "AT88S1608 Card Verify Authentication Error";
		    		break;	 

		    	case 93:
		    		str = "AT88S102 Card Reset Error";
		    		break;	 

		    	case 94:
		    		str = "AT88S102 Card Verify PassWord Error";
		    		break;
			    		
		    	case 95:
		    		str = "AT88S102 Card Damage";
		    		break;

		    	case 96:
		    		str = "AT88S102 Card Erase Option Failed";
		    		break;

		    	case 97:
		    		str = "AT88S102 Card Write Option Failed";
		    		break;

		    	case 98:
		    		str = "AT88S102 Card Set PassWord Error";
		    		break;
		    		
		    	case 99:
		    		str = "AT88S1604 Card Reset Error";
		    		break;

		    	case 100:
		    		str = "AT88S1604 Card Verify PassWord Error";
		    		break;
			    		
		    	case 101:
		    		str = "AT88S1604 Card Damage";
		    		break;

		    	case 102:
		    		str = "AT88S1604 Card Erase Option Failed";
		    		break;

		    	case 103:
		    		str = "AT88S1604 Card Write Option Failed";
		    		break;

		    	case 104:
		    		str = "AT88S1604 Card Read Option Failed";
		    		break;

		    	case 105:
		    		str = "SLE4442 Card Reset Error";
		    		break;

		    	case 106:
		    		str = "SLE4442 Card Damage";
		    		break;

		    	case 107:
		    		str = "SLE4442 Card PassWord Error";
		    		break;

		    	case 112:
		    		str = "SLE4428 Card Reset Error";
		    		break;

		    	case 113:
		    		str = "SLE4428 Card Damage";
		    		break;

		    	case 114:
		    		str = "SLE4428 Card Verify PassWord Error";
		    		break;

		    	case 115:
		    		str = "SLE4428 Card Set PassWord Error";
		    		break;	 
		    		
		    	case 128:
		    		str = "Card leave RF Position";
		    		break;
		    		
		    	case 129:
		    		str = "No Suuport CID";
		    		break;
		    		
		    	case 160:
		    		str = "card box empty";
		    	break;
		    	    	
		    	case 161:
		    		str = "card box full";
		    	break;
		    	
				case 162:
			    		str = "retain box full";
	    		break;
			    		
				case 163:
				    	str = "channel have card, do not send card";
			    	break;	    		
			    		
				// The value HaveNoCard takes, so a skipped forced move is reported with this text.
				case 164:
				    	str = "channel have no card, do not eject or retain card";
				    	break;	
				    		
				case 165:
				    	str = "move card timeout";
				    	break;			    	
				case 166:
				    	str = "enter card timeout";
				    	break;
				case 167:
					str = "force take card while eject card";
					break;

		    	// Any code not listed, including -3, -999, -998 and gaps such as 9, returns this
		    	// fixed text, so the English result is never empty.
		    	default:
		    		str = "Undefine Error Code";
		    		break;
		    	}
    	}
    	
    	// No state is read or kept, so the lookup works without an instance, an open port or a
    	// prior device call.
    	return str;
    }
}

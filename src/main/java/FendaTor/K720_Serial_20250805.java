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
	private static Context contex = null;
	
	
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
	public static void CopyContext(Context icontext)
	{
		contex = icontext;
	}
	
	public static void setlog(Context context,boolean isTxt, String dir) {
		ttce_log.init(context, isTxt, dir);
	}
	
	public static void open(String StrPort,int Baudate) throws SecurityException, IOException, InvalidParameterException {
		
		// The SerialPort constructor may throw SecurityException, IOException or
		// InvalidParameterException, and they reach the caller; the streams are only cached once
		// it succeeds.
		open_Serial = new SerialPort(new File(StrPort), Baudate, 0);
		
		mOutputStream = open_Serial.getOutputStream();
		mInputStream = open_Serial.getInputStream(); 
	}
	
	private static void CopyArray(byte[] dest, int destoffset,byte[] data, int offset, int legnth){
		// A length that came from a signed byte is taken back into 0–255, e.g. -56 becomes 200;
		// the same adjustment appears in SendData.
		if(legnth < 0)
			legnth += 256;
		for(int i = 0; i<legnth;i++){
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
		}
		
		return OK;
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
		}
		
		return OK;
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
		}
		
		return OK;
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
		if (RecvData[3 + len] != 0x03) {
			ttce_log.e(TAG, "check etx error");
			return Bad_CheckSTX;
		}

		return OK;
	}

}

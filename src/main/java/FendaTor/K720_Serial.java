/*
 * Static driver for a device on a serial port that frames its exchanges with single control bytes
 * such as ENQ, ACK and NAK. open() creates the port and stores its two streams in static fields.
 * SendData(), the ReceiveData variants and K720_AckEnq() all use those fields, so open() must run
 * first; until it does, each of them returns Bad_CommOpen. SendData() discards any unread input
 * before it writes, so the next receive sees only the reply to that write. K720_AckEnq() combines
 * the two: it reads a three-byte reply, checks that it starts with ACK, then sends ENQ followed by
 * the device address as two ASCII digits.
 */
package FendaTor;

import android.content.Context;
import android.util.Log;

import android_ttceserialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * All fields and methods are static, so the whole process shares one port, one pair of streams and
 * one context, and nothing here serializes access to them.
 */
public class K720_Serial {

		
	// 返回值定义
	static int ERR = -1;
	static int OK = 0x00;
	// 错误返回值定义

	static int NOCARD = 0x01;
	static int ERRCARD = 0x02;
	static int ERRRDCARD = 0x03;
	static int ERRWRCARD = 0x04;
	static int ERRCARDSEC = 0x05;
	static int ERRCARDKEY = 0x06;
	static int ERRCARDLOCKED = 0x07;
	static int ERRMSG = 0x08;
	static int ERRRFCARD = 0x09;
	static int ERRFORMAT = 0x0a;
	static int ERROVERFLOW = 0x0b;
	static int UNKNOWCARD = 0x0c;
	static int ERRCARDPOSITION = 0x0e;

	//mifareone 命令
	static int PAC_ADDRESS = 0x03FD;


	/**
	 * ENQ, EOT and STX are bytes because they are written into send buffers; ACK and NAK are ints
	 * that get compared with received bytes, which works because both values are below 0x80 and so
	 * keep their value when a byte is widened.
	 */
	static byte ENQ = 0x05;
	static int ACK = 0x06;
	static int NAK = 0x15;
	static byte EOT = 0x04;
	static int CAN = 0x18;
	static byte STX = 0x02;
	static int ETX = 0x03;
	static int US = 0x1f;
	
	static int JINKA_TIMEOUT = -3;
	
	
	/**
	 * These negative codes report failures of the host-side link, kept apart from the non-negative
	 * device status codes above and below.
	 */
	static int Bad_CommOpen = -101;
	static int Bad_CommSet = -102;
	static int Bad_CommTimeouts = -999;
	static int Bad_CommQueue = -998;
	static int Bad_CommClose = -105;
	static int Bad_SendByte = -106;
	static int Bad_SendData_Len = -107;
	static int Bad_ReceiveData_ReadFile = -103;
	static int Bad_ReceiveData_Len = -104;
	static int Bad_Parameter = -200;

	
	static int Bad_CheckAck = -120;
	static int Bad_CheckSTX = -121;
	static int Bad_HaveNoRight = -122;
	
	//卡片流转返回
	static int CardBoxEmpty = 0xa0;
	static int CardBoxFull = 0xa1;
	static int RetainBoxFull = 0xa2;
	static int HaveCard = 0xa3;
	static int HaveNoCard = 0xa4;
	static int MoveCardTimeOut = 0xa5;
	static int EnterCardTimeOut = 0xa6;
	static int Force_MoveCard = 0xa7;
	static int EjectCardTimeout = 0xa8;
	static int RetainCardBoxTimeout = 0xa9;
	static int RetainRetainBoxTimeout = 0xaa;
	static int offline = 0xab;
	static int null_respon = 0xac;
	
	//送卡超时
	static int SendCard_Time = 14000;
	//弹卡超时
	static int EjectCard_Time = 8000;
	//回收卡超时
	static int RetainCard_Time = 8000;
	
	//ESCROW REGISTER
	//Escrow position Status
	//电机状态
	static byte IDLE = 0x30;
	static byte FAULT = 0x31;
	static byte READY_FAILED = 0x32;
	static byte SENDINGCARD = 0x33;
	static byte RETAININGCARD = 0x34;
	static byte SENDCARD_FAILED = 0x35;
	static byte RETAINCARD_FAILED = 0x36;
	//Card Status
	//卡片位置
	static byte OVERLAP = 0x30;
	static byte JAM = 0x31;
	static byte MEDIAPRESENT = 0x32;
	static byte MEDIANOTPRESENT = 0x33;
	static byte MEDIAENTERING = 0x34;
	//CARDBOXSTATUS
	static byte CARDBOXEMPTY = 0x30;
	static byte CARDBOXLESS = 0x31;
	static byte CARDBOXMORE = 0x32;
	static byte CARDBOXNOTFULL = 0x33;
	static byte CARDBOXFULL = 0x34;
	//RETAINBOXSTATUS
	static byte RETAINBOXNOTFULL = 0x30;
	static byte RETAINBOXFULL = 0x31;

	
	private static String VERSION = "k720 android v20260310";
	/**
	 * Assigned only by open(); the streams below come from this port.
	 */
	private static SerialPort open_Serial; 
	
	private static InputStream mInputStream = null; 
	private static OutputStream mOutputStream = null; 
	private static Context contex = null;
	
	
	public static String TAG = "k7x0";
	private static String TAG1 ="Call Function";
	
	private static boolean Debug = true;
	
    public static byte m_MacAddr= 0x00;
    
    private static int m_sleeptime = 300;//芯片接卡时间
    private static int m_checktimeout = 120;
    private static int m_readtimeout = 450;//串口接收超时时间
    
    private static int m_loop_time = 3;//轮询卡箱状态次数
    
    private static boolean m_k750_h_flag = false;
    
 // 状态缓冲区
 	private static byte[] status_buffer = new byte[4];
    
    /**
     * Only stores the context; nothing else changes.
     */
    public static void CopyContext(Context context) // 更新主界面资源
	{
		contex = context;
	}

    /**
     * Stores the context, then passes the same arguments to ttce_log.init, which every later log
     * call goes through.
     */
    public static void setlog(Context context, boolean isDebug, String folder) {
       contex = context;
       ttce_log.init(context, isDebug, folder);
    }
    
    public static void setlog(Context context, boolean isDebug, String folder,int day) {
        contex = context;
        ttce_log.init(context, isDebug, folder,day);
     }
    
        /**
         * porta is used as a device file path; a new call replaces the static port and streams.
         */
        public static void open(String porta, int portb)
			throws SecurityException, IOException, InvalidParameterException {
		open_Serial = new SerialPort(new File(porta), portb, 0);
		mOutputStream = open_Serial.getOutputStream();
		mInputStream = open_Serial.getInputStream();	
	}
	
	private static void CopyArray(byte[] dest, int destoffset, byte[] data, int offset, int length)
	{
		// A negative length is read as an unsigned byte count, so -1 becomes 255 and -256 becomes
		// 0.
		if (length < 0) length = 256 + length;
		for (int i = 0; i < length; i++)  dest[i + destoffset] = data[i + offset];

	}
	
	private static void init_array(byte[] data, byte val) {
		for (int i = 0; i < data.length; i++) {
			data[i] = val;
		}
	}
	
	/**
	 * Only a port that was never opened gives a non-OK result; an IOException is logged and the
	 * method still returns OK.
	 */
	private static int SendData(byte[] Send_Data, int SendLength) { // 发送数据包
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		if (SendLength < 0)
			SendLength += 256;
		try {

			mOutputStream.flush();

			int avilableLen = mInputStream.available();
			if (avilableLen>0)//上次剩余串口数据清除干净
			{
				// The buffer is 2048 bytes larger than the count, so a single read can also take
				// bytes that arrive after available() was checked.
				byte[] dataBuf = new byte[avilableLen+2048];
				avilableLen = mInputStream.read(dataBuf, 0,
						dataBuf.length);
			}

			// Only the first SendLength bytes of Send_Data are written, even when the array is
			// longer.
			byte[] buf = new byte[SendLength];

			try {
				System.arraycopy(Send_Data, 0, buf, 0, SendLength);
			} catch (Exception e) {
			}

			mOutputStream.write(buf);

			if (Debug) {
				ttce_log.i(TAG,
						"Tx:" + ByteArrayToString(Send_Data, SendLength));
			}

		} catch (IOException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		}
		return OK;
	}

	/**
	 * Polls available() up to 201 times with a 10 ms sleep between checks (about 2 s) until the
	 * whole reply is buffered, then fills RecvData with at most six read calls.
	 */
	private static int ReceiveData(byte[] RecvData, int Recvlength) {
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}

		int i = 0;
		int receivecount = 0;
		try {
			for (i = 0; i <= 200; i++) {
				if (mInputStream.available() >= Recvlength) {
					break;
				}
				Thread.sleep(10);
			}
			// i passes 200 only when the loop ends without a break, meaning the bytes never
			// arrived.
			if (i > 200) {
				ttce_log.e(TAG, "check com data timeout");
				return Bad_ReceiveData_ReadFile;
			}
			i = 0;
			for (;;) {
				if (receivecount >= Recvlength)
					break;
				receivecount += mInputStream.read(RecvData, receivecount,
						Recvlength - receivecount);
				i++;
				if (i > 5) {
					// receive cmd timeout
					ttce_log.e(TAG, "receive com data timeout");
					return Bad_ReceiveData_ReadFile;
				}
			}
			// When Recvlength is zero or negative, the read loop stops at once with receivecount
			// 0, so that input ends here as a failure.
			if (receivecount < 1) {
				// failed
				ttce_log.e(TAG, "receive com data timeout");
				return Bad_ReceiveData_ReadFile;
			} else {
				if (Debug) {
					ttce_log.i(TAG,
							"Rx:" + ByteArrayToString(RecvData, Recvlength));
				}
				// success
			}

		} catch (IOException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		}
		return OK;
	}
	
	/**
	 * timeout is counted in 10 ms steps, e.g. timeout 50 gives 51 checks and 51 sleeps (about 0.5
	 * s), and timeout 0 still allows one check.
	 */
	private static int ReceiveData(byte[] RecvData, int Recvlength,
			int timeout) {
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}

		int i = 0;
		int receivecount = 0;
		try {
			// the first check always runs, then one more per elapsed timeout step
			for (i = 0;; i++) {
				if (mInputStream.available() >= Recvlength) {
					break;
				}
				Thread.sleep(10);
				if (i >= timeout) {
					ttce_log.e(TAG, "check com data timeout");
					return Bad_ReceiveData_ReadFile;
				}
			}
			i = 0;
			for (;;) {
				if (receivecount >= Recvlength)
					break;
				receivecount += mInputStream.read(RecvData, receivecount,
						Recvlength - receivecount);
				i++;
				if (i > 5) {
					// receive cmd timeout
					ttce_log.e(TAG, "receive com data timeout");
					return Bad_ReceiveData_ReadFile;
				}
			}
			if (receivecount < 1) {
				// failed
				ttce_log.e(TAG, "receive com data timeout");
				return Bad_ReceiveData_ReadFile;
			} else {
				if (Debug) {
					ttce_log.i(TAG,
							"Rx:" + ByteArrayToString(RecvData, Recvlength));
				}

				// success
			}

		} catch (IOException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
		}
		return OK;
	}
	
	/**
	 * Allows only six 10 ms polls (about 60 ms) before it gives up, far shorter than ReceiveData.
	 */
	private static int ReceiveDatatest(byte[] RecvData, int Recvlength) {
		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		int i = 0;
		int readcount = 0;
		int receivecount = 0;

		try {
			for (i = 0; i <= 5; i++) {
				if (mInputStream.available() >= Recvlength) {
					break;
				}
				Thread.sleep(10);
			}
			if (i > 5) {
				// receive cmd timeout
				return Bad_ReceiveData_ReadFile;
			}

			Log.i(TAG, "Recvlength = " + Recvlength + ", mInputStream.available() = "
					 + mInputStream.available());
			// When more bytes are buffered than requested, everything available is read into a
			// 1024-byte scratch array instead of RecvData.
			if (Recvlength < mInputStream.available()) {
				// more data than expected: drop a leading byte before the ACK
				byte[] data = new byte[1024];
				readcount = mInputStream.available();
				receivecount = mInputStream.read(data, 0, readcount);
				// If this pattern does not match, RecvData keeps its previous contents, but the
				// method still returns OK because receivecount counts the bytes that were read.
				if(data[0] != ACK && (data[1] == ACK)){
					 try {
						 System.arraycopy(data, 1, RecvData, 0, readcount-1);
					 } catch (Exception e){             
					 }
    			}
				Log.i(TAG, "data wrong:"+ByteArrayToString(data,readcount));
			} else {
				i = 0;
				for (;;) {
					if (receivecount >= Recvlength)
						break;
					receivecount += mInputStream.read(RecvData, receivecount,
							Recvlength - receivecount);
					i++;
					if (i > 5) {
						// receive cmd timeout
						return Bad_ReceiveData_ReadFile;
					}
				}
			}
			if (receivecount < 1) {
				// failed
				return Bad_ReceiveData_ReadFile;
			} else {
				if (Debug) {
					ttce_log.i(TAG,
							"Rx:" + ByteArrayToString(RecvData, Recvlength));
				}

				// success
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return OK;
	}
	
	/**
	 * XOR of the first length bytes, e.g. {0x02, 0x30, 0x03} gives 0x02^0x30^0x03 = 0x31.
	 */
	private static byte CalXOR(byte[] Data, int length) {
		byte XORValue = 0x00;
		for (int i = 0; i < length; i++)
			XORValue ^= Data[i];
		return XORValue;
	}
	
	/**
	 * Maps each byte straight to a char; bytes of 0x80 and above are sign-extended, so 0xFF
	 * becomes U+FFFF rather than U+00FF.
	 */
	public static String ByteToString(byte[] by,int len) {
		String str = "";
		char b = '\0';
		for (int i = 0; i < len; i++) {
			b = (char) by[i];
			str = str + b;
		}
		return str;
	}
	
	/**
	 * Two uppercase hex digits, zero-padded, e.g. 0x0A gives "0A" and (byte)-1 gives "FF".
	 */
	public static String ByteToString(byte by) {
		String str = "";
		String tmp;
		tmp = Integer.toHexString((int)by & 0xFF);
		if (tmp.length() == 1) tmp = "0" + tmp;
		str += tmp.toUpperCase();
		return str;
	}
	
	/**
	 * Each byte is followed by a space, including the last, e.g. {0x02, 0xAB} gives "02 AB ".
	 */
	public static String ByteArrayToString(byte[] by,int length) {
		String str = "";
		String tmp;
		for (int i = 0; i < length; i++) {
			tmp = Integer.toHexString((int)by[i] & 0xFF);
			if (tmp.length() == 1) tmp = "0" + tmp;
			str += tmp.toUpperCase() + " ";
		}
		return str;
	}
	
	/**
	 * RecordInfo[0] gets a hex trace appended, so it should start as a string; if it is null, the
	 * text begins with "null".
	 */
	private static int K720_AckEnq(byte MacAddr, String[] RecordInfo) {
		int re;
		byte[] SendBuf = new byte[3];
		byte[] Address = new byte[2];
		byte[] RecvBuf = new byte[10];

		if (mInputStream == null || mOutputStream == null) {
			ttce_log.e(TAG, "port not open");
			return Bad_CommOpen;
		}
		// Accepts only addresses 0 to 15, the range the two-digit encoding below can express.
		if ((MacAddr < 0) || (MacAddr > 15)) {
			// 地址异常
			ttce_log.e(TAG, "invalid mac address:" + MacAddr);
			return Bad_Parameter;
		}

		// Encodes the address as two ASCII decimal digits, e.g. 5 gives 0x30 0x35 ("05") and 12
		// gives 0x31 0x32 ("12").
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			Address[0] = 0x30;
			Address[1] = (byte) (0x30 + MacAddr);
		} else {
			Address[0] = 0x31;
			Address[1] = (byte) (0x30 + MacAddr - 0x0a);
		}
		// receive
		re = ReceiveData(RecvBuf, 3);
		if (re != OK) {
			ttce_log.e(TAG, "receive data return:" + re);
			return re;
		}
		// The reply is recorded before it is checked, so a NAK or an unexpected byte still appears
		// in the trace.
		RecordInfo[0] += "RX: ";
		RecordInfo[0] += ByteToString(RecvBuf[0]);
		RecordInfo[0] += ByteToString(RecvBuf[1]);
		RecordInfo[0] += ByteToString(RecvBuf[2]);
		RecordInfo[0] += "\r\n";
		if (RecvBuf[0] == NAK) {
			ttce_log.e(TAG, "check ack data error");
			// -11 is not one of the named return codes.
			return -11;
		}
		if (RecvBuf[0] != ACK) {
			ttce_log.e(TAG, "check ack data error, ack:" + RecvBuf[0]);
			return Bad_CheckAck;
		}
		// send

		SendBuf[0] = ENQ;
		SendBuf[1] = Address[0];
		SendBuf[2] = Address[1];
		re = SendData(SendBuf, 3);
		if (re != OK) {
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
}

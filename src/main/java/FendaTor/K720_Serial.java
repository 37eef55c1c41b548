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
import android.content.SharedPreferences;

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
	private static Context m_context = null;
	
	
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
		m_context = context;
	}

    /**
     * Stores the context, then passes the same arguments to ttce_log.init, which every later log
     * call goes through.
     */
    public static void setlog(Context context, boolean isDebug, String folder) {
       m_context = context;
       ttce_log.init(context, isDebug, folder);
    }
    
    public static void setlog(Context context, boolean isDebug, String folder,int day) {
        m_context = context;
        ttce_log.init(context, isDebug, folder,day);
     }
    
        /**
         * StrPort is used as a device file path; a new call closes the port opened before and
         * replaces the static port and streams.
         */
        public static void open(String StrPort, int Baudate)
			throws SecurityException, IOException, InvalidParameterException {
		if (open_Serial != null)
			open_Serial.close();
		open_Serial = new SerialPort(new File(StrPort), Baudate, 0);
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
	 * A port that was never opened gives Bad_CommOpen; an IOException is logged and gives
	 * Bad_SendData_Len.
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

			int availableLen = mInputStream.available();
			if (availableLen>0)//上次剩余串口数据清除干净
			{
				// The buffer is 2048 bytes larger than the count, so a single read can also take
				// bytes that arrive after available() was checked.
				byte[] dataBuf = new byte[availableLen+2048];
				availableLen = mInputStream.read(dataBuf, 0,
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
			return Bad_SendData_Len;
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
			return Bad_ReceiveData_ReadFile;
		} catch (InterruptedException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
			Thread.currentThread().interrupt();
			return Bad_ReceiveData_ReadFile;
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
			return Bad_ReceiveData_ReadFile;
		} catch (InterruptedException e) {
			e.printStackTrace();
			ttce_log.e(TAG, "error info:" + e.toString());
			Thread.currentThread().interrupt();
			return Bad_ReceiveData_ReadFile;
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
			return Bad_ReceiveData_ReadFile;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return Bad_ReceiveData_ReadFile;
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
		tmp = Integer.toHexString(by & 0xFF);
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
			tmp = Integer.toHexString(by[i] & 0xFF);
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

/*
 * Sends framed commands to a device addressed 0–15 over a serial port, reads its framed replies,
 * and keeps a text trace of every byte sent and received. Each command method builds a 9-byte
 * frame (STX, two ASCII address digits, a two-byte length, two command bytes, 0x03, a checksum)
 * and sends it. CommandEX_Addr then waits for a 3-byte acknowledgement, answers with ENQ plus the
 * address, and reads a 5-byte header followed by the body that header announces. All instances
 * share the static port, streams and timeouts, so the port must be opened before any command. The
 * synchronized methods serialize only calls made on the same instance.
 */

    
    /**
     * Finishes an exchange after the caller has sent a request frame. It reads and checks the
     * acknowledgement, polls the device with ENQ and its address, then reads the reply into
     * RecvData (header at 0–4, body from 5) and puts its total length in Recvlength[0].
     * RecordInfo[0] is appended to, so the caller must set it first. This overload reads with
     * ReceiveData's two-argument form, drains leftover input and checks the ETX byte.
     */
    private static int CommandEX_Addr(byte MacAddr, byte[] RecvData, int[] Recvlength, String[] RecordInfo)
    {
        int re = 0 ;
        int len = 0 ;
        byte[] Temp = new byte[4] ;
        byte[] Address = new byte[2] ;
        byte[] RecvBuf = new byte[500] ;

        if( mInputStream==null || mOutputStream==null )
        {
            ttce_log.e( TAG , "port not open" );
            return Bad_CommOpen ;
        }

        //有效性检验
        if( MacAddr<0 || MacAddr>15 ) {
            ttce_log.e( TAG , "invalid mac address:"+MacAddr );
            return Bad_Parameter;
        }

        // Encodes the address as two ASCII digits: 7 becomes 0x30,0x37 and 12 becomes 0x31,0x32.
        if( MacAddr>=0 && MacAddr<=9 ) {
            Address[0] = 0x30;
            Address[1] = (byte) (0x30 + MacAddr);
        }
        else
        {
            Address[0] = 0x31;
            Address[1] = (byte) ( 0x30 + MacAddr - 10 );
        }

        // Three bytes are read, but only the first decides the outcome; the other two are only
        // logged.
        re = ReceiveData( RecvBuf , 3 , m_checktimeout ) ;
        if(re!=OK)
        {
            ttce_log.e( TAG , "receive data return:"+re );
            return re;
        }
        RecordInfo[0] += "RX: ";
        {
            RecordInfo[0] += ByteToString( RecvBuf[0] );
            RecordInfo[0] += ByteToString( RecvBuf[1] );
            RecordInfo[0] += ByteToString( RecvBuf[2] );
            RecordInfo[0] += "\r\n";
        }
	    // A first byte of NAK gets its own code, -11, so callers can tell it apart from any other
	    // non-ACK byte, which gives Bad_CheckAck.
	    if( RecvBuf[0]==NAK )
        {
            ttce_log.e( TAG , "check ack data error" );
            return -11 ;
        }
        if( RecvBuf[0]!=ACK )
        {
            ttce_log.e( TAG , "check ack data error, ack:"+RecvBuf[0] );
            return Bad_CheckAck ;
        }

        Temp[0] = ENQ;
        Temp[1] = Address[0];
        Temp[2] = Address[1];

        re = SendData( Temp , 3 );
        if( re!=OK )
        {
            ttce_log.e( TAG , "send data error" );
            return re;
        }
        {
            RecordInfo[0] += "TX: ";
            RecordInfo[0] += ByteToString(Temp[0]);
            RecordInfo[0] += ByteToString(Temp[1]);
            RecordInfo[0] += ByteToString(Temp[2]);
            RecordInfo[0] += "\r\n";
        }

        // Short pause after the poll, before the reply header is read.
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The header is STX, the two address digits and a big-endian body length. On a failed read
        // the five buffer bytes are still logged, whatever they hold.
        re = ReceiveData( RecvBuf , 5 );
	    if( re!=OK )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e( TAG , "receive data error" );
            return re;
        }
	    
        if( RecvBuf[0]!=STX ) 
		{
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check stx data error, stx:" + RecvBuf[0]);
            return Bad_CheckSTX;
        }
	    // The reply must carry the same two address digits that were polled, otherwise the result
	    // is ERR.
	    if( RecvBuf[1]!=Address[0] || RecvBuf[2]!=Address[1] )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check mac address data error, mac address:"+RecvBuf[1]+","+RecvBuf[2]);
	        return ERR ;
        }

        //返回 数据长度
	    len = ((RecvBuf[3])&0xFF)*256 + (RecvBuf[4]&0xFF) + 2 ; //sta(1) + data  +  xor(1)
        // Rejects a length that cannot fit the 500-byte scratch buffer, or the caller's array once
        // its 5 header bytes are added. The card commands pass 40-byte arrays, so their body limit
        // is 35.
        if( len > RecvBuf.length || len + 5 > RecvData.length )
        {
            ttce_log.e( TAG , "invalid data length:"+len );
            return ERR ;
        }

        //返回 数据拷贝
        CopyArray( RecvData , 0 , RecvBuf , 0 , 5 );

	    re  =  ReceiveData( RecvBuf , len );
	    if( re!=OK )
        {
            ttce_log.e( TAG , "receive data error" );
            return re;
        }
        CopyArray( RecvData , 5 , RecvBuf , 0 , len );
	    {
            RecordInfo[0] += "RX: ";
            for(int i=0; i<len+5; i++) {
                RecordInfo[0] += ByteToString(RecvData[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        // Total frame length, header included; the card commands use it to size the data they copy
        // out.
        Recvlength[0]=len+5 ;
        //把串口中的余下的数据清掉
        try {
            if (mInputStream.available() > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    int length = mInputStream.available();
                    ttce_log.e(TAG ,"length:"+length);
                    if (length > 0) {
                        byte[] data = new byte[1024];
                        ReceiveData(data, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }

	    // The ETX sits two bytes before the end: for len 4 the frame spans indices 0–8 and index 7
	    // must be 0x03. This check runs after the drain, so a bad frame still leaves the input
	    // emptied. Bad_CheckSTX is reused as its code.
	    if( RecvData[len+3]!=ETX ) // ETX 不是0x03, 则验证错误
        {
            ttce_log.e( TAG , "check etx error" );
            return Bad_CheckSTX;
        }

        return OK ;
    }

    /**
     * Same exchange as the overload above, except the header and body reads use the caller's
     * timeout. It neither drains leftover input nor checks the ETX byte, and returns OK once the
     * body is read.
     */
    private static int CommandEX_Addr(byte MacAddr, byte[] RecvData, int[] Recvlength, String[] RecordInfo, int timeout)
    {
        int re = 0 ;
        int len = 0 ;
        byte[] Temp = new byte[4] ;
        byte[] Address = new byte[2] ;
        byte[] RecvBuf = new byte[500] ;

        if( mInputStream==null || mOutputStream==null )
        {
            ttce_log.e( TAG , "port not open" );
            return Bad_CommOpen ;
        }

        //有效性检验
        if( MacAddr<0 || MacAddr>15 ) {
            ttce_log.e( TAG , "invalid mac address:"+MacAddr );
            return Bad_Parameter;
        }

        if( MacAddr>=0 && MacAddr<=9 ) {
            Address[0] = 0x30;
            Address[1] = (byte) (0x30 + MacAddr);
        }
        else
        {
            Address[0] = 0x31;
            Address[1] = (byte) ( 0x30 + MacAddr - 10 );
        }

        re = ReceiveData( RecvBuf , 3 , m_checktimeout ) ;
        if(re!=OK)
        {
            ttce_log.e( TAG , "receive data return:"+re );
            return re;
        }
        RecordInfo[0] += "RX: ";
        {
            RecordInfo[0] += ByteToString( RecvBuf[0] );
            RecordInfo[0] += ByteToString( RecvBuf[1] );
            RecordInfo[0] += ByteToString( RecvBuf[2] );
            RecordInfo[0] += "\r\n";
        }
	    if( RecvBuf[0]==NAK )
        {
            ttce_log.e( TAG , "check ack data error" );
            return -11 ;
        }
        if( RecvBuf[0]!=ACK )
        {
            ttce_log.e( TAG , "check ack data error, ack:"+RecvBuf[0] );
            return Bad_CheckAck ;
        }

        Temp[0] = ENQ;
        Temp[1] = Address[0];
        Temp[2] = Address[1];

        re = SendData( Temp , 3 );
        if( re!=OK )
        {
            ttce_log.e( TAG , "send data error" );
            return re;
        }
        {
            RecordInfo[0] += "TX: ";
            RecordInfo[0] += ByteToString(Temp[0]);
            RecordInfo[0] += ByteToString(Temp[1]);
            RecordInfo[0] += ByteToString(Temp[2]);
            RecordInfo[0] += "\r\n";
        }

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        re = ReceiveData( RecvBuf , 5 , timeout);
	    if( re!=OK )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e( TAG , "receive data error" );
            return re;
        }

        if( RecvBuf[0]!=STX )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check stx data error, stx:" + RecvBuf[0]);
            return Bad_CheckSTX;
        }
        if( RecvBuf[1]!=Address[0] || RecvBuf[2]!=Address[1] )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check mac address data error, mac address:"+RecvBuf[1]+","+RecvBuf[2]);
            return ERR ;
        }

        //返回 数据长度
        len = ((RecvBuf[3])&0xFF)*256 + (RecvBuf[4]&0xFF) + 2 ; //sta(1) + data  +  xor(1)
        if( len > RecvBuf.length || len + 5 > RecvData.length )
        {
            ttce_log.e( TAG , "invalid data length:"+len );
            return ERR ;
        }

        //返回 数据拷贝
        CopyArray( RecvData , 0 , RecvBuf , 0 , 5 );

        re  =  ReceiveData( RecvBuf , len , timeout );
        if( re!=OK )
        {
            ttce_log.e( TAG , "receive data error" );
            return re;
        }
        CopyArray( RecvData , 5 , RecvBuf , 0 , len );
        {
            RecordInfo[0] += "RX: ";
            for(int i=0; i<len+5; i++) {
                RecordInfo[0] += ByteToString(RecvData[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        Recvlength[0]=len+5 ;

        return OK ;
    }
    
    //******************************************************************
    //打开 端口
    public synchronized int K720_CommOpen(String StrPort)
    {
        try
        {
            // Opens at a fixed 9600 baud; K720_CommOpenWithBaud takes the rate from the caller
            // instead.
            open(StrPort , 9600);
        }
        catch( InvalidParameterException e )
        {
            e.printStackTrace();
            return Bad_CommOpen;
        }
        catch( SecurityException e )
        {
            e.printStackTrace();
            return Bad_CommOpen;
        }
        catch( IOException e )
        {
            e.printStackTrace();
            return Bad_CommOpen;
        }
        return OK;
    }

    public synchronized int K720_CommOpenWithBaud(String StrPort, int Baudate)
    {
        try
        {
            open(StrPort, Baudate);
        }
        catch( InvalidParameterException ee )
        {
            System.out.println( "Open SecurityException" );
            ee.printStackTrace();
            return Bad_CommOpen;
        }
        catch( SecurityException e )
        {
            System.out.println( "Open IOException" );
            e.printStackTrace();
            return Bad_CommOpen;
        }
        catch( IOException e )
        {
            System.out.println( "Open InvalidParameterException" );
            e.printStackTrace();
            return Bad_CommOpen;
        }
        return OK;
    }

    public synchronized int K720_CommClose()
    {
        // Closing twice, or before opening, does nothing but return OK, because the reference is
        // cleared after the first close. The streams are cleared too, so later commands return
        // Bad_CommOpen.
        if( open_Serial!=null )
             open_Serial.close();

        //重新复位
        open_Serial = null;
        mInputStream = null;
        mOutputStream = null;

        return OK ;
    }

    /**
     * Writes the fixed VERSION string into strVersion[0]; the array must have at least one slot.
     */
    public synchronized int K720_GetDllVersion( String[] strVersion )
    {
        strVersion[0] = VERSION;
        return OK;
    }

    /**
     * Sends the ';' '0' command and reports the outcome. It returns OK when the reply's first data
     * byte (index 5) is 'P', and Bad_Parameter when that byte is 'N' with a zero status byte at
     * index 8. Otherwise it returns that status byte as 0 to 255, so values 0x80 and up keep
     * their value. A reply whose index 6 does not echo ';' gives ERR.
     */
    private synchronized int K720_S50DetectCard_ex(byte MacAddr, String[] RecordInfo)
    {
        int		nSendLen;
        byte[]	SendBuf = new byte[10];
        byte[]	RecvBuf = new byte[40];
        int[]	msgDataLen = new int[2];
        int		nRet;
        SendBuf[0] = STX;
        // The address is checked before anything is sent, so an invalid address leaves RecordInfo
        // untouched.
        if (MacAddr < 0 || MacAddr > 15)
            return Bad_Parameter;
        if (MacAddr >= 0 && MacAddr <= 9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }
        // Length 0x0002 counts the two command bytes; they are followed by the ETX and by a
        // checksum from CalXOR over bytes 0–7.
        SendBuf[3] = 0x00;	//command len
        SendBuf[4] = 0x02;	//data len
        SendBuf[5] = ';';	//command
        SendBuf[6] = '0';
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf, 8); //xor
        nSendLen = 9;
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
        {
            return nRet;
        }

        {
            // Assignment, not append, starts a fresh trace for this exchange, and CommandEX_Addr
            // appends its RX and TX lines to it. Nothing is recorded when SendData fails.
            RecordInfo[0] = "TX: ";
            for(int i=0; i<nSendLen; i++) {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != OK)
            return nRet;
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            return Bad_Parameter;
        if (RecvBuf[5] == 'P')
            return OK;
        return RecvBuf[8] & 0xff;
    }

    /**
     * Makes a single attempt, since the loop runs once. On failure it sleeps 200 ms before
     * returning the failure code, and an interrupted sleep is ignored.
     */
    public synchronized int K720_S50DetectCard(byte MacAddr, String[] RecordInfo)
    {
        int nRet = 0;
        for (int i = 0; i < 1; i++)
        {
            nRet = K720_S50DetectCard_ex(MacAddr, RecordInfo);
            if (nRet == OK)
                return nRet;
            try
            {
                Thread.sleep(200);
            }
            catch (Exception ee)
            {
            }
        }
        return nRet;
    }

    /**
     * Same exchange with command '4' '1'; on 'P', the reply bytes from index 8 up to the ETX are
     * copied into cardtype. It calls CommandEX_Addr without a timeout, so this path also drains
     * leftovers and checks ETX.
     */
    public synchronized int K720_AutoTestRFIDCard(byte MacAddr,  byte[ ] cardtype, String[] RecordInfo)
    {
        int		nSendLen;
        byte[]	SendBuf = new byte[10];	//xor=1 + data
        byte[]	RecvBuf = new byte[40];
        int[]   msgDataLen = new int[2];
        int		nRet;
        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15)
            return Bad_Parameter;
        if (MacAddr >= 0 && MacAddr <= 9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }

        SendBuf[3] = 0x00;	//command len
        SendBuf[4] = 0x02;	//data len
        SendBuf[5] = '4';	//command
        SendBuf[6] = '1';
        SendBuf[7] = 0x03;	//ETX
        SendBuf[8] = CalXOR(SendBuf, 8);

        nSendLen = 9;
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
        {
            return nRet;
        }
        {
            RecordInfo[0] = "TX: ";
            for(int i=0; i<nSendLen; i++) {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != OK)
            return nRet;
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            return Bad_Parameter;
        if (RecvBuf[5] == 'P')
        {
            // The count msgDataLen[0]-10 leaves out the 8 bytes before index 8 and the trailing
            // ETX and checksum. A 15-byte reply copies 5 bytes, indices 8–12, so cardtype must
            // hold that many.
            CopyArray(cardtype, 0, RecvBuf, 8, msgDataLen[0]-10);
            return OK;
        }
        return RecvBuf[8] & 0xff;

    }

    /**
     * Same as K720_S50DetectCard_ex but with command ';' '1'. On 'P' it copies the reply bytes
     * from index 8 up to the ETX into CardID, which must hold msgDataLen[0]-10 bytes.
     */
    private synchronized int K720_S50GetCardID_ex(byte MacAddr, byte[ ] CardID, String[] RecordInfo)
    {
        int		nSendLen;
        byte[]	SendBuf = new byte[10];	//xor=1 + data
        byte[]	RecvBuf = new byte[40];
        int[]   msgDataLen = new int[2];
        int		nRet;
        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15)
            return Bad_Parameter;
        if (MacAddr >= 0 && MacAddr <= 9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }

        SendBuf[3] = 0x00;	//command len
        SendBuf[4] = 0x02;	//data len
        SendBuf[5] = ';';	//command
        SendBuf[6] = '1';
        SendBuf[7] = 0x03;	//ETX
        SendBuf[8] = CalXOR(SendBuf, 8);

        nSendLen = 9;
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
        {
            return nRet;
        }
        {
            RecordInfo[0] = "TX: ";
            for(int i=0; i<nSendLen; i++) {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != OK)
            return nRet;
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            return Bad_Parameter;
        if (RecvBuf[5] == 'P')
        {
            CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0]-10);
            return OK;
        }
        return RecvBuf[8] & 0xff;
    }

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
			return RecvBuf[8] & 0xff;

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
			return RecvBuf[8] & 0xff;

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
			return RecvBuf[8] & 0xff;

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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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

/*
 * Builds fixed-layout command frames for a device addressed 0 to 15, sends them over the static
 * serial streams and interprets the reply. The commands cover sector key loading, block read and
 * write, value-block initialisation, increment and decrement. Every command method fills SendBuf
 * as STX, two address digits, a two-byte length, 0x3C, a command byte, the payload, 0x03 and a
 * CalXOR byte, then calls SendData and CommandEX_Addr. The public load, read and write methods
 * wrap their _ex counterparts in a retry loop, while the value commands run only once. Results
 * come back as int codes: OK, ERR, Bad_Parameter, Bad_CommOpen, or a byte copied from the reply.
 */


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
		if (MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;
		// Encodes the address as tens and units digits, each offset by 0x30. MacAddr 7 gives 0x30,
		// 0x37, and MacAddr 12 gives 0x31, 0x32.
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		// The length byte counts from SendBuf[5] up to the byte before 0x03. Here that is 0x3C,
		// 0x32, the sector, the key type and 6 key bytes, giving 10.
		SendBuf[4] = 10;
		SendBuf[5] = 0x3C;
		SendBuf[6] = 0x32;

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
				return RecvBuf[8] & 0xff;
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8] & 0xff;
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
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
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
		SendBuf[5] = 0x3C;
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
				return RecvBuf[8] & 0xff;
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8] & 0xff;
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
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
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
		SendBuf[5] = 0x3C;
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
				return RecvBuf[8] & 0xff;
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8] & 0xff;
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
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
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
		SendBuf[5] = 0x3C;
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
				return RecvBuf[8] & 0xff;
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8] & 0xff;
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
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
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
		SendBuf[5] = 0x3C;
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
				return RecvBuf[8] & 0xff;
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8] & 0xff;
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
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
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
		SendBuf[5] = 0x3C;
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
				return RecvBuf[8] & 0xff;
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8] & 0xff;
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
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = 0x31;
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
		SendBuf[5] = 0x3C;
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
				return RecvBuf[8] & 0xff;
			}
		} else if (RecvBuf[5] != 0x50) // 0x50;
		{
			return RecvBuf[8] & 0xff;
		} else
			return OK;
	}

/*
 * Builds request frames for a device at address 0–15, sends each one, and interprets the single
 * reply. The methods cover card commands (S70/UL halt, UL detect, ID, block read and write, and
 * 15693 UID, read, write and select). Every method follows the same path. It validates its byte
 * arguments, then fills a frame: STX, two ASCII address digits, a two-byte big-endian length,
 * command bytes and parameters, ETX 0x03, and a CalXOR check byte. It hands the frame to SendData,
 * writes the sent bytes into RecordInfo[0] as a "TX: " line, and passes RecvBuf to CommandEX_Addr
 * to collect the answer. Byte 6 of the reply must echo sent byte 5, byte 5 selects success or
 * failure, and byte 8 carries either the device's code or the start of the payload.
 */


    /**
     * Sends the two command bytes 60, 56 with no parameters and reads no payload. It returns OK
     * only for reply status 0x50. The method is synchronized, so on one instance no other
     * command's send and receive can interleave with this exchange.
     */
    public synchronized int K720_S70Halt (byte MacAddr, String[] RecordInfo)
    {
        int i, nRet,nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        // Addresses 0–9 encode as '0' then '0'+n, and 10–15 encode as '1' then '0'+(n-10); MacAddr
        // 12 gives 0x31, 0x32. A negative byte fails the check, so nothing is sent.
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            // The length field counts the bytes from index 5 up to, but not including, ETX. Here
            // that is only the two command bytes, so the high byte is 0 and the low byte is 2.
            SendBuf[4] = 2;
            SendBuf[5] = 60;
            SendBuf[6] = 56;
            SendBuf[7] = 0x03;
            // The check byte covers indices 0–7, from STX through ETX. It must be filled after
            // every other byte is set, or it would cover stale values.
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            // If sending fails, its code is returned unchanged and RecordInfo is left untouched,
            // because the TX line is only written after a successful send.
            if (nRet != OK)
                return nRet;
            // RecordInfo is a caller-owned one-element out-array. Index 0 is overwritten here,
            // then the array goes to CommandEX_Addr together with the reply buffer.
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
            // Any nonzero result from the receive step is returned unchanged, before the reply
            // bytes are examined. msgDataLen[0] is filled here; the UL ID/block and 15693 UID
            // methods use it as their copy length.
            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            // A reply whose byte 6 differs from the command byte at SendBuf[5] is rejected with
            // ERR, whatever its status.
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                // Status 0x4E with code 0 maps to Bad_Parameter. Status 0x4E with a nonzero code,
                // or any status other than 0x50, returns RecvBuf[8] as 0 to 255; a code byte
                // of 0xFF comes back as 255.
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Same exchange as K720_S70Halt, but with command bytes 61, 48. Success only means status
     * 0x50; no card data is copied out.
     */
    public synchronized int K720_ULDetectCard(byte MacAddr, String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 61;
            SendBuf[6] = 48;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Command bytes 61, 49. On status 0x50 the payload starting at RecvBuf[8] is copied into
     * CardID.
     */
    public synchronized int K720_ULGetCardID(byte MacAddr,byte[] CardID,String[] RecordInfo)
    {
        int i,nRet, nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 61;
            SendBuf[6] = 49;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    // The copy length is msgDataLen[0] minus 10, so CardID must hold at least that
                    // many bytes. For example, msgDataLen[0] of 17 copies 7 bytes from
                    // RecvBuf[8..14].
                    CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;
            }

        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Reads one block, chosen by SectorAddr, with command bytes 61, 50. The payload is copied into
     * BlockData on success.
     */
    public synchronized int K720_ULReadBlock (byte MacAddr, byte SectorAddr,byte[] BlockData,String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[11];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            // A SectorAddr outside 0–15 returns Bad_Parameter before anything is sent, leaving
            // RecordInfo as the caller set it.
            if (SectorAddr >= 0 && SectorAddr <= 15)
            {
                SendBuf[3] = 0;
                // Length 3 covers the two command bytes plus the sector byte at index 7. That
                // parameter pushes ETX to index 8 and the check byte to index 9, for 10 bytes in
                // all.
                SendBuf[4] = 3;
                SendBuf[5] = 61;
                SendBuf[6] = 50;
                SendBuf[7] = SectorAddr;
                SendBuf[8] = 0x03;
                SendBuf[9] = CalXOR(SendBuf,9);
                nSendLen = 10;
                nRet = SendData(SendBuf, nSendLen);
                if (nRet != OK)
                    return nRet;
                RecordInfo[0]="TX: ";
                for(i=0;i<nSendLen;i++)
                {
                    RecordInfo[0] += ByteToString(SendBuf[i]);
                }
                RecordInfo[0] += "\r\n";

                nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
                if (nRet != 0)
                    return nRet;
                if (RecvBuf[6] != SendBuf[5])
                    return ERR;
                else
                {
                    if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                    {
                        return Bad_Parameter;//命令行有错误
                    }
                    else if (RecvBuf[5] == 0x50)
                    {
                        // The copy length follows the same msgDataLen[0] - 10 rule as
                        // K720_ULGetCardID, so BlockData must be large enough for it.
                        CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
                        return OK;
                    }
                    else
                        return RecvBuf[8] & 0xff;

                }

            }
            else
                return Bad_Parameter;//命令参数不合法
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Writes 16 bytes from BlockData to the block chosen by SectorAddr, using command bytes 61,
     * 51. A successful write returns OK with no payload.
     */
    public synchronized int K720_ULWriteBlock (byte MacAddr, byte SectorAddr,byte[] BlockData,String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            if (SectorAddr >= 0 && SectorAddr <= 15)
            {
                SendBuf[3] = 0;
                // 19 = two command bytes + one sector byte + 16 data bytes.
                SendBuf[4] = 19;
                SendBuf[5] = 61;
                SendBuf[6] = 51;
                SendBuf[7] = SectorAddr;
                // Exactly 16 bytes are taken from the start of BlockData and placed at indices
                // 8–23, so BlockData must hold at least 16 bytes.
                CopyArray(SendBuf, 8, BlockData, 0,16);
                SendBuf[24] = 0x03;
                // ETX sits at index 24 and the check covers indices 0–24, giving a 26-byte frame.
                SendBuf[25] = CalXOR(SendBuf,25);
                nSendLen = 26;
                nRet = SendData(SendBuf, nSendLen);
                if (nRet != OK)
                    return nRet;
                RecordInfo[0]="TX: ";
                for(i=0;i<nSendLen;i++)
                {
                    RecordInfo[0] += ByteToString(SendBuf[i]);
                }
                RecordInfo[0] += "\r\n";

                nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
                if (nRet != 0)
                    return nRet;
                if (RecvBuf[6] != SendBuf[5])
                    return ERR;
                else
                {
                    if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                    {
                        return Bad_Parameter;//命令行有错误
                    }
                    else if (RecvBuf[5] == 0x50)
                    {
                        return OK;
                    }
                    else
                        return RecvBuf[8] & 0xff;
                }
            }
            else
                return Bad_Parameter;//命令参数不合法
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Command bytes 61, 52 with no parameters. Only the first 9 bytes of SendBuf are filled and
     * sent.
     */
    public synchronized int K720_ULHalt (byte MacAddr, String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 61;
            SendBuf[6] = 52;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;
            }

        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Command bytes 72, 48. On success the payload is copied into Uid using the msgDataLen[0] - 10
     * length.
     */
    public synchronized int K720_15693GetUid(byte MacAddr, byte[] Uid,String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 72;
            SendBuf[6] = 48;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            // This overload is called without m_readtimeout, so the wait here is whatever
            // CommandEX_Addr applies by default.
            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    CopyArray(Uid, 0, RecvBuf, 8, msgDataLen[0] - 10);
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;

            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Reads BlockLen blocks starting at BlockAddr, with command bytes 72, 49. It either addresses
     * a specific card by its 8-byte Uid (bUid true) or sends no UID.
     */
    public synchronized int K720_15693ReadData(byte MacAddr, boolean bUid, byte[] Uid,byte BlockAddr,byte BlockLen,byte[] _BlockData,byte[] ReadBlockLen, String[] RecordInfo)
    {
        int i,nRet,nSendLen,n,RecvLen;
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            // n is the number of UID bytes inserted after the flag byte at index 7. Every later
            // index and the frame length shift by n.
            if(bUid == true)
                n = 8;
            else
                n = 0;

            SendBuf[3] = 0;
            // Length 5+n covers the two command bytes, the flag, the optional 8 UID bytes, the
            // block address and the block count. That gives 13 with a UID and 5 without.
            SendBuf[4] = (byte) (5 + n);
            SendBuf[5] = 72;
            SendBuf[6] = 49;
            if(bUid == true)
            {
                // Flag 34 means UID bytes follow at indices 8–15; flag 2 means none follow. Only
                // the first 8 bytes of Uid are copied.
                SendBuf[7] = 34;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8,8);
                }
                catch(Exception e)
                {
                    return Bad_Parameter;
                }
            }
            else
                SendBuf[7] = 2;
            // With a UID, BlockAddr sits at 16, BlockLen at 17, ETX at 18 and the check byte at
            // 19, for 20 bytes in all. Without one, the same fields sit at 8–11 and the frame is
            // 12 bytes.
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] = BlockLen;
            SendBuf[10+n] = 0x03;
            SendBuf[11+n] = CalXOR(SendBuf,11+n);
            nSendLen = 12+n;
            nRet = SendData(SendBuf, 12+n);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    // The reply length is read from bytes 3 and 4 as an unsigned big-endian value.
                    // The masks stop sign extension, so 0x00, 0x14 gives 20.
                    RecvLen = (RecvBuf[3] & 0xFF) * 256 + (RecvBuf[4] & 0xFF);
                    // The reply is rejected with ERR and nothing is copied if the length is below
                    // 4, if RecvBuf[RecvLen+4] would fall outside the 300-byte buffer, or if
                    // RecvLen-4 data bytes would not fit in _BlockData.
                    if (RecvLen < 4 || RecvLen + 4 >= RecvBuf.length || RecvLen - 4 > _BlockData.length)
                        return ERR;
                    // The copy length comes from the reply's own length field, not from
                    // msgDataLen. RecvLen 20 copies 16 bytes from RecvBuf[8..23].
                    CopyArray(_BlockData, 0, RecvBuf, 8, RecvLen-4);
                    // The byte right after the data, at index RecvLen+4 (24 in that example), is
                    // stored in ReadBlockLen[0].
                    ReadBlockLen[0] = RecvBuf[RecvLen+4];
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Writes BlockLen blocks of 4 bytes each from _BlockData starting at BlockAddr, with command
     * bytes 72, 50. Addressing by Uid works the same way as in K720_15693ReadData.
     */
    public synchronized int K720_15693WriteData (byte MacAddr, boolean bUid, byte[] Uid,byte BlockAddr,byte BlockLen,byte[] _BlockData,byte[] WriteBlockLen, String[] RecordInfo)
    {
        int i,nRet,nSendLen,n;
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            if(bUid == true)
                n = 8;
            else
                n = 0;

            // The length 5+n+BlockLen*4 is split into high and low bytes because it can exceed
            // 255. With a UID and 4 blocks it is 29, giving 0 and 29. With no UID and 70 blocks it
            // is 285, giving 1 and 29.
            SendBuf[3] = (byte) ((5+n+BlockLen*4)/256);
            SendBuf[4] = (byte) ((5+n+BlockLen*4)%256);
            SendBuf[5] = 72;
            SendBuf[6] = 50;
            if(bUid == true)
            {
                SendBuf[7] = 34;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8,8);
                }
                catch(Exception e)
                {
                    return Bad_Parameter;
                }
            }
            else
                SendBuf[7] = 2;
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] = BlockLen;
            try
            {
                // BlockLen*4 bytes are taken from _BlockData and placed starting at index 10+n,
                // right after the block count.
                System.arraycopy(_BlockData, 0, SendBuf, 10+n, BlockLen*4);
            }
            catch(Exception e)
            {
                return Bad_Parameter;
            }
            // ETX and the check byte follow the data, making the frame 12+n+BlockLen*4 bytes long.
            // For example, a UID and 4 blocks give 36 bytes.
            SendBuf[10+n+BlockLen*4] = 0x03;
            SendBuf[11+n+BlockLen*4] = CalXOR(SendBuf,11+n+BlockLen*4);
            nSendLen = 12+n+BlockLen*4;
            nRet = SendData(SendBuf, 12+n+BlockLen*4);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    // On success the code byte at index 8 goes into WriteBlockLen[0], and the
                    // method returns OK. On other statuses the same byte is returned as the result
                    // instead.
                    WriteBlockLen[0] = RecvBuf[8];
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Selects a card with command bytes 72, 51 and no block parameters, optionally naming it by
     * its 8-byte Uid. Success only means status 0x50.
     */
    public synchronized int K720_15693ChooseCard (byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo)
    {
        int i,nRet,nSendLen,n;
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            if(bUid == true)
                n = 8;
            else
                n = 0;

            // Length 3+n (3 or 11) covers the two command bytes, the flag, and the UID when one is
            // sent, so the high byte here is always 0.
            SendBuf[3] = (byte) ((3+n)/256);
            SendBuf[4] = (byte) ((3+n)%256);
            SendBuf[5] = 72;
            SendBuf[6] = 51;
            if(bUid == true)
            {
                SendBuf[7] = 34;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8,8);
                }
                catch(Exception e)
                {
                    return Bad_Parameter;
                }
            }
            else
                SendBuf[7] = 2;
            // ETX sits at index 8+n, and the check byte covers everything before it, giving a
            // frame of 10 or 18 bytes.
            SendBuf[8+n] = 0x03;
            SendBuf[9+n] = CalXOR(SendBuf,9+n);
            nSendLen = 10+n;
            nRet = SendData(SendBuf, 10+n);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8] & 0xff;
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }


// Command builders for the K720 reader: each one sends a request, collects the reply
// and copies out its payload. Covers the ISO 15693 tag and lock operations and the
// contact CPU card power-on and APDU exchange.


	/**********************************************************************/
	/*
	 * ISO15693 获取标签信息
	 */
	/**********************************************************************/
	public synchronized int K720_15693GetMessage(byte MacAddr,
			boolean bUid, byte[] Uid, byte[] Message,
			String[] RecordInfo) 
	{
		int n, nRet, nSendLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		if (bUid) 
			n = 8;
		else 
			n = 0;

		SendBuf[3] = (byte) ((n + 0x03) / 256);
		SendBuf[4] = (byte) ((n + 0x03) % 256);
		SendBuf[5] = 'H';
		SendBuf[6] = '4';

		if (bUid) 
		{
			SendBuf[7] = '"';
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
		SendBuf[8 + n] = 0x03; // Etx
		SendBuf[9 + n] = CalXOR(SendBuf, 8 + n + 1); // Xor

		nSendLen = 8 + n + 2;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;

		try 
		{
			System.arraycopy(RecvBuf, 8, Message, 0, 15);
		}
		catch (Exception e)
		{
			return Bad_Parameter;
		}
		return OK; //操作成功
	}
	
	
	/**********************************************************************/
	/*
	 * ISO15693 读块防写属性
	 */
	/**********************************************************************/
	public synchronized int K720_15693ReadSafeBit(byte MacAddr,
			boolean bUid, byte[] Uid, byte BlockAddr,byte BlockLen,
			byte[] ReadBlockLen,byte[] BlockLockStatus,String[] RecordInfo) 
	{
		int n, nRet, nSendLen, ReLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		if (bUid) 
			n = 8;
		else 
			n = 0;

		SendBuf[3] = (byte) ((n + 0x05) / 256);
		SendBuf[4] = (byte) ((n + 0x05) % 256);
		SendBuf[5] = 'H';
		SendBuf[6] = '5';

		if (bUid) 
		{
			SendBuf[7] = '"';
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
		SendBuf[8 + n] =BlockAddr; //BlockAddr
		SendBuf[9 + n] =BlockLen; //Block Len
	
		SendBuf[10 + n] = 0x03; // Etx
		SendBuf[11 + n] = CalXOR(SendBuf, 10 + n + 1); // Xor

		nSendLen = 12 + n;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		
		ReLen=(RecvBuf[3]&0xff)*256+(RecvBuf[4]&0xff);
		if (ReLen + 4 >= RecvBuf.length)
			return ERR;
		try 
		{
			System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen-4);
		}
		catch (Exception e)
		{
			return Bad_Parameter;
		}
		ReadBlockLen[0]=RecvBuf[ReLen+4];
		return OK; //操作成功
	}
	
	/**********************************************************************/
	/*
	 * 写DSFID
	 */
	/**********************************************************************/
	public synchronized int K720_15693WriteDSFID(byte MacAddr,
			boolean bUid, byte[] Uid, byte WriteBit,String[] RecordInfo) 
	{
		int n, nRet, nSendLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		if (bUid) 
			n = 8;
		else 
			n = 0;

		SendBuf[3] = (byte) ((n + 0x04) / 256);
		SendBuf[4] = (byte) ((n + 0x04) % 256);
		SendBuf[5] = 'H';
		SendBuf[6] = '6';

		if (bUid) 
		{
			SendBuf[7] = '"';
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
		SendBuf[8 + n] =WriteBit; //WriteBit
		
	
		SendBuf[9 + n] = 0x03; // Etx
		SendBuf[10 + n] = CalXOR(SendBuf, 9 + n + 1); // Xor

		nSendLen = 11 + n;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		return OK;
		
	}
	
	
	/**********************************************************************/
	/*
	 * 写AFI
	 */
	/**********************************************************************/
	public synchronized int K720_15693WriteAFI(byte MacAddr,
			boolean bUid, byte[] Uid, byte WriteBit,String[] RecordInfo) 
	{
		int n, nRet, nSendLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		if (bUid) 
			n = 8;
		else 
			n = 0;

		SendBuf[3] = (byte) ((n + 0x04) / 256);
		SendBuf[4] = (byte) ((n + 0x04) % 256);
		SendBuf[5] = 'H';
		SendBuf[6] = '7';

		if (bUid) 
		{
			SendBuf[7] = '"';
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
		SendBuf[8 + n] =WriteBit; //WriteBit
		
	
		SendBuf[9 + n] = 0x03; // Etx
		SendBuf[10 + n] = CalXOR(SendBuf, 9 + n + 1); // Xor

		nSendLen = 11 + n;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		return OK;
		
	}
	
	
	
	/**********************************************************************/
	/*
	 * 锁定块
	 */
	/**********************************************************************/
	public synchronized int K720_15693LockBlock(byte MacAddr,
			boolean bUid, byte[] Uid, byte LockAddress,String[] RecordInfo) 
	{
		int n, nRet, nSendLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		if (bUid) 
			n = 8;
		else 
			n = 0;

		SendBuf[3] = (byte) ((n + 0x04) / 256);
		SendBuf[4] = (byte) ((n + 0x04) % 256);
		SendBuf[5] = 'H';
		SendBuf[6] = ':';

		if (bUid) 
		{
			SendBuf[7] = '"';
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
		SendBuf[8 + n] =LockAddress; //LockAddress
		
	
		SendBuf[9 + n] = 0x03; // Etx
		SendBuf[10 + n] = CalXOR(SendBuf, 9 + n + 1); // Xor

		nSendLen = 11 + n;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		return OK;
		
	}
	
	
	
	/**********************************************************************/
	/*
	 * 锁定AFI
	 */
	/**********************************************************************/
	public synchronized int K720_15693LockAFI(byte MacAddr,
			boolean bUid, byte[] Uid,String[] RecordInfo) 
	{
		int n, nRet, nSendLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		if (bUid) 
			n = 8;
		else 
			n = 0;

		SendBuf[3] = (byte) ((n + 0x03) / 256);
		SendBuf[4] = (byte) ((n + 0x03) % 256);
		SendBuf[5] = 'H';
		SendBuf[6] =  ';';

		if (bUid) 
		{
			SendBuf[7] = '"';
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
		SendBuf[8 + n] = 0x03; // Etx
		
		SendBuf[9 + n] = CalXOR(SendBuf, 8 + n + 1); // Xor

		nSendLen = 8 + n + 2;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		return OK;
		
	}
	
	
	
	
	/**********************************************************************/
	/*
	 * 锁定DSFID
	 */
	/**********************************************************************/
	public synchronized int K720_15693LockDSFID(byte MacAddr,
			boolean bUid, byte[] Uid,String[] RecordInfo) 
	{
		int n, nRet, nSendLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		if (bUid) 
			n = 8;
		else 
			n = 0;

		SendBuf[3] = (byte) ((n + 0x03) / 256);
		SendBuf[4] = (byte) ((n + 0x03) % 256);
		SendBuf[5] = 'H';
		SendBuf[6] =  '<';

		if (bUid) 
		{
			SendBuf[7] = '"';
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
		SendBuf[8 + n] = 0x03; // Etx
		
		SendBuf[9 + n] = CalXOR(SendBuf, 8 + n + 1); // Xor

		nSendLen = 8 + n + 2;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		return OK;
		
	}
	
	
	
	/**********************************************************************/
	/*
	 *  接触式CPU卡上电
	 */
	/**********************************************************************/
	public synchronized int K720_CPUCardPowerOn(byte MacAddr,
									byte[] szATR,String[] RecordInfo)  
	{
		int nRet, nSendLen;
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen=new int[2];
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		
		
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 'G';
		SendBuf[6] = '0';
		SendBuf[7] = 0x03; // Etx	
		SendBuf[8] = CalXOR(SendBuf, 8);// Xor
		nSendLen = 9;
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";

		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		
		int atrLen = msgDataLen[0] - 10;
		if (atrLen < 0 || 8 + atrLen > RecvBuf.length || szATR == null || atrLen > szATR.length)
			return ERR;
		CopyArray(szATR, 0,RecvBuf,8, atrLen);
		return OK; 
		
	}
	
	
	/**********************************************************************/
	/*
	 *  接触式CPU卡APDU命令
	 */
	/**********************************************************************/
	public synchronized int K720_CPUAPDU_ex(byte MacAddr,
			byte SCH,  int _datalen, byte[] _APDUData,
			byte[] RCH,byte[] _exData, 
			int[] recvlen,String[] RecordInfo) 
	{
		int templen,nRet,nSendLen;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen=new int[2];
		templen=5+_datalen;
		
		SendBuf[0] = STX; // Stx

		if ((MacAddr < 0x00) || (MacAddr > 0x0f))
			return Bad_Parameter;

		if ((MacAddr >= 0x00) && (MacAddr <= 0x09)) // 1 2 地址
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		
		
		SendBuf[3] = (byte)(templen/256);
		SendBuf[4] = (byte)(templen%256);
		SendBuf[5] = 'G';
		SendBuf[6] = '3';
		SendBuf[7] = SCH; // SCH
		
		SendBuf[8]= (byte)(_datalen/256);
		SendBuf[9]= (byte)(_datalen%256);
		
		CopyArray(SendBuf, 10, _APDUData, 0, _datalen);
			
			
		SendBuf[10+_datalen] = 0x03; // Etx
		SendBuf[11+_datalen] = CalXOR(SendBuf,11+_datalen); // Xor
		
		nSendLen=12+_datalen;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) 
		{
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";
		
		nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if (nRet != 0) 
			return nRet;
		if (RecvBuf[6] != SendBuf[5]) //命令一致性判断
			return ERR;
		if ((RecvBuf[5]=='N')&&(RecvBuf[8]==0))
			return Bad_Parameter; //返回参数不合法
		if(RecvBuf[5]!='P')
			return RecvBuf[8] & 0xff;
		
		RCH[0]=RecvBuf[8];
		int exLen = msgDataLen[0]-11;
		if (exLen < 0 || 9 + exLen > RecvBuf.length || _exData == null || exLen > _exData.length)
			return ERR;
		recvlen[0]=exLen;
		
		CopyArray(_exData, 0, RecvBuf,9, recvlen[0]);
		
		return OK;

	}

/*
 * Controls a serially attached device at address 0–15 by framing short commands, sending them,
 * checking the replies and decoding status bytes. Each frame is STX, two address characters, a
 * two-byte length, the payload, 0x03 and an XOR byte. The _ex methods each do one exchange, and
 * the public wrappers repeat them a few times. K720_AutoTestMac must succeed first, because it
 * stores the address in static m_MacAddr, which K720_SendCard then uses for its sensor queries and
 * commands. Every exchange writes a hex trace of its latest frame into RecordInfo[0], so callers
 * must pass an array with at least one slot.
 */

	
	/**
	 * Makes up to three attempts with no pause and returns the first OK or the last failure code.
	 */
	public synchronized int K720_CPUAPDU(byte MacAddr, byte SCH, int _datalen, byte[] _APDUData, byte[] RCH, byte[] _exData, int[] recvlen, String[] RecordInfo)
	{
		int nRet = 0;
	
		for(int i=0; i<3; i++)
		{
			nRet = K720_CPUAPDU_ex(MacAddr, SCH, _datalen, _APDUData, RCH, _exData, recvlen, RecordInfo);
			if(nRet==OK)
			{
				break;
			}
			ttce_log.e("apdu try again");
		}
		return nRet;
	}
	
	/**
	 * Sends the framed command and returns whatever K720_AckEnq reports. Example: length 3 puts
	 * 0x00,0x03 in bytes 3–4, the payload in bytes 5–7, 0x03 in byte 8 and the XOR of bytes 0–8 in
	 * byte 9, so 10 bytes are sent.
	 */
	public synchronized int K720_SendCmd(byte MacAddr, byte[] p_Cmd, int length, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[200];
		int nSendLen;
		int i;
		int nRet;
		
		SendBuf[0] = STX;
		// MacAddr is a signed byte, so values above 127 arrive negative and are also rejected
		// here.
		if (MacAddr < 0x00 || MacAddr > 0x0F)
		{
			return Bad_Parameter;
		}
		
		// The address becomes two ASCII digits: 5 becomes 0x30,0x35 and 12 becomes 0x31,0x32.
		if (MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30+(MacAddr-0x0A));
		}
		SendBuf[3] = (byte)(length/256);
		SendBuf[4] = (byte)(length%256);
		for(i=0; i<length; i++)
		{
			SendBuf[5+i] = p_Cmd[i];
		}
		SendBuf[5+length] = 0x03;
		SendBuf[5+length+1] = CalXOR(SendBuf,(6+length));
		nSendLen = 5+length+2;
		nRet = SendData(SendBuf, nSendLen);
		if(nRet!=OK)
			return nRet;
		
		// RecordInfo[0] is written only after SendData succeeds, so a failed send leaves the
		// caller's previous text in place.
		RecordInfo[0] = "TX: ";
		for(i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
	
		nRet = K720_AckEnq(MacAddr, RecordInfo);
		if(nRet != 0)
			return nRet;
		
		return OK;
	}
	
	
	
	/**
	 * Only when reply byte 5 is 'S' are the three status bytes from reply index 7 copied into
	 * StateInfo. Otherwise reply byte 7 is returned as the result code.
	 */
	public synchronized int K720_Query(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen;
		
		int nRet;
		
			SendBuf[0] = STX;
		if (MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		
		if (MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+(MacAddr-0x0A));
		}
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x52;	// Indicate that send R command to read device port status
		SendBuf[6]=0x46;
		SendBuf[7]=0x03;
	
		// The checksum covers bytes 0–7, from STX through 0x03, and sits in byte 8 to make the
		// 9-byte frame.
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		
		nRet = SendData(SendBuf, nSendLen);
		if(nRet!=OK)
			return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
				
		
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);  //应答帧
			if(nRet!=0)
				return nRet;
	
			if(RecvBuf[6]!=0x46)
			{
				return ERR;
			}
		
		if(RecvBuf[5]!='S')
			return RecvBuf[7] & 0xff;
		
		CopyArray(StateInfo, 0, RecvBuf, 7, 3);
		return OK;
	}
	
	/**
	 * Follows the same exchange as K720_Query with a different command pair and copies four status
	 * bytes. K720_SendCard reads bytes 0, 1 and 3 of the result.
	 */
	private synchronized int K720_SensorQuery_ex(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen;
		
		int nRet;
		
			SendBuf[0] = STX;
		if (MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		
		if (MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+(MacAddr-0x0A));
		}
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x41;	// Indicate that send A command to read device sensor status
		SendBuf[6]=0x50;
		SendBuf[7]=0x03;
	
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		
		nRet = SendData(SendBuf, nSendLen);
		if(nRet!=OK)
		{
			Debug = true;
			return nRet;
		}
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
				
		
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		Debug = true;
		if(nRet!=0)
			return nRet;
	
			if(RecvBuf[6]!=0x46)
			{
				return ERR;
			}
		
		if(RecvBuf[5]!='S')
			return RecvBuf[7] & 0xff;
		
		CopyArray(StateInfo, 0, RecvBuf, 7, 4);
		
		
		// This pause runs only after a good reply and spaces it from the next command.
		try {
			Thread.sleep(150);
		} catch (Exception e) {
		}
		
		return OK;
	}
	
	/**
	 * Makes up to m_loop_time attempts with m_sleeptime ms between them, 3 and 300 by default. A
	 * lasting failure therefore costs three exchanges plus 900 ms and returns the last code.
	 */
	public synchronized int K720_SensorQuery(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		int nRet = -1;
		boolean flag = false;
		for(int i=0; i<m_loop_time; i++)
		{
			nRet = K720_SensorQuery_ex(MacAddr, StateInfo, RecordInfo);
			if(nRet==OK)
				return nRet;
			
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return nRet;
	}
	
	public synchronized int K720_CheckSetting(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen;
		
		int nRet;
		
			SendBuf[0] = STX;
		if (MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		
		if (MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+(MacAddr-0x0A));
		}
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x46;
		SendBuf[6]=0x52;
		SendBuf[7]=0x03;
	
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		
		nRet = SendData(SendBuf, nSendLen);
		if(nRet!=OK)
			return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
						
		
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if(nRet!=0)
			return nRet;
	
			// Unlike the other queries, the reply is matched against the request's own command
			// bytes 5 and 6. On success, five bytes from reply index 7 go to StateInfo.
			if(RecvBuf[6]!=SendBuf[6])
			{
				return ERR;
			}
		
		if(RecvBuf[5]!=SendBuf[5])
			return RecvBuf[7] & 0xff;
		
		CopyArray(StateInfo, 0, RecvBuf, 7, 5);
		return OK;
	}
	
	
	/**
	 * Checks that the device at MacAddr answers with ACK, replies with ENQ, and only then records
	 * MacAddr in m_MacAddr.
	 */
	private synchronized int K720_AutoTestMac_ex(byte MacAddr, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[200];
		int i;
		int nRet;
		int nSendLen;
	
		// 设置命令帧
		SendBuf[0] = STX;
		if (MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		
		if (MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+(MacAddr-0x0A));
		}
		SendBuf[3] = 0x00; 
		SendBuf[4] = 0x02; 
		SendBuf[5] = 0x52;
		SendBuf[6]=0x53;
		SendBuf[7]=0x03;
	
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9; 
		
		nRet = SendData(SendBuf, nSendLen);
		if(nRet!=OK)
			return nRet;
		
		RecordInfo[0] = "TX: ";
		for(i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
	
		// 读取应答帧
		nRet = ReceiveDatatest(RecvBuf, 3);
		if(nRet!=OK)
			return nRet;
		
		// Each stage overwrites RecordInfo[0], so after success it holds only the ENQ
		// transmission.
		RecordInfo[0] = "RX: ";
		for(i=0; i<3; i++)
		{
			RecordInfo[0] += ByteToString(RecvBuf[i]);
		}
		RecordInfo[0] += "\r\n";
	
		if (RecvBuf[0] != ACK)	// 不是预期字节，返回
		{
			return Bad_CheckAck;
		}
	
		// Reuses the address in bytes 1–2 after ENQ, so three bytes are sent: ENQ plus the two
		// address characters.
		SendBuf[0] = ENQ;	
		nRet = SendData(SendBuf, 3);
		if(nRet!=0)
			return nRet;
		
		
		RecordInfo[0] = "TX: ";
		for(i=0; i<3; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		
		m_MacAddr = MacAddr;
		
	
		return OK;
	}
	
	
	/**
	 * Makes two attempts with no pause, so m_MacAddr is updated only if one of them succeeds.
	 */
	public synchronized int K720_AutoTestMac(byte MacAddr, String[] RecordInfo) {
		int nRet = 0;
		for(int i=0; i<2; i++) {
			nRet = K720_AutoTestMac_ex(MacAddr, RecordInfo);
			if(nRet==OK) {
				break;
			}
		}
		
		return nRet;
	}
	
	
	/**
	 * Matches K720_GetVersion_ex except for the second command byte, 0x56 instead of 0x52;
	 * K720_GetVersion uses this variant. Version receives msgDataLen[0]-10 bytes from reply index
	 * 8, so a 30-byte reply gives 20 bytes, and Version must be at least that long.
	 */
	private synchronized int K720_GetVersion_ex1(byte MacAddr, byte[] Version, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[50];
		int[] msgDataLen = new int[2];
		int nSendLen;
		int nRet;
		
		SendBuf[0] = STX;
		if (MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		
		if (MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+(MacAddr-0x0A));
		}
		SendBuf[3] = 0x00; 
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x47; //版本号获取
		SendBuf[6]= 0x56;
		SendBuf[7]=0x03;
	
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		
		nRet = SendData(SendBuf, nSendLen);
		if(nRet!=OK)
			return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
						
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if(nRet!=0)
			return nRet;
		
		CopyArray(Version, 0,  RecvBuf, 8, msgDataLen[0]-10);
		return OK;
	}
	
	public synchronized int K720_GetVersion_ex(byte MacAddr, byte[] Version, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[50];
		int[] msgDataLen = new int[2];
		int nSendLen;
		int nRet;
		
		SendBuf[0] = STX;
		if (MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		
		if (MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;	// MAC地址(h)
			SendBuf[2] = (byte)(0x30+(MacAddr-0x0A));
		}
		SendBuf[3] = 0x00; 
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x47; //版本号获取
		SendBuf[6]= 0x52;
		SendBuf[7]=0x03;
	
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		
		nRet = SendData(SendBuf, nSendLen);
		if(nRet!=OK)
			return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
						
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,RecordInfo);
		if(nRet!=0)
			return nRet;
		
		CopyArray(Version, 0,  RecvBuf, 8, msgDataLen[0]-10);
		return OK;
	}
	
	
	/**
	 * Makes up to two attempts, and each one also reads and logs the manufacture date whatever the
	 * version result. On success, m_k750_h_flag is set from whether the upper-cased version text
	 * contains the model marker tested below. If both attempts fail, the flag keeps its earlier
	 * value.
	 */
	public synchronized int K720_GetVersion(byte MacAddr, byte[] Version, String[] RecordInfo)
	{
		int nRet=0;
		long m_startTime, m_endTime;
		m_startTime = 0;
		m_endTime = 0;
		for(int i=0; i<2; i++)
		{
			m_startTime = System.currentTimeMillis();
			nRet = K720_GetVersion_ex1(MacAddr, Version, RecordInfo);
			m_endTime = System.currentTimeMillis();
			byte[] length = new byte[2];
			byte[] data = new byte[200];
			//获取主板出厂日期
			this.K720_GetMachineDate(length, data);
			ttce_log.i(TAG, "设备出厂日期："+ByteToString(data, length[0]));
						
			if(nRet!=0)
			{
				continue;
			}
            
			String str = ByteToString(Version,Version.length);
			if(str.toUpperCase().contains("TTCE-K750-H"))
			{
				m_k750_h_flag = true;
				Log.i(TAG, "检测到当前设备为k750-h机型，版本号："+str); 
				ttce_log.i("检测到当前设备为k750-h机型，版本号："+str); 
			}
			else
			{
				m_k750_h_flag = false;
				Log.i(TAG, "检测到当前设备为k750-b机型，版本号："+str); 
				ttce_log.i("检测到当前设备为k750-b机型，版本号："+str);
			}
			
			
			break;
		}
		
		return nRet;
	}
	
	/**
	 * Issues one card: it checks status, may reset, refuses when the channel is occupied or the
	 * box is empty, sends the issue command, then polls until a status bit shows the card moved or
	 * TimeOut ms pass.
	 */
	private synchronized int K720_SendCard(long TimeOut)
	{
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		int nRet;
		int m_count = 0;
		long m_startTime, m_endTime;
		m_startTime = 0;
		m_endTime = 0;
		String[] RecordInfo = new String[2];
		
		m_startTime = System.currentTimeMillis();
			
		
		m_endTime = System.currentTimeMillis();
		nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if(nRet != OK)
		{
			ttce_log.e(TAG, "check machine status failed");
			return nRet;
		}
		// When status byte 0 has bit 0x04, RS is sent, followed by a 1.5 s wait. The checks below
		// still use the status read before that command.
		if( (Recv[0] & 0x4)==0x04 )
		{
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = this.K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			
			if(nRet != OK)
			{
				ttce_log.e(TAG, "send machine cmd failed");
				return nRet;
			}
			
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		// Bits 0x01 or 0x02 of byte 3 stop the sequence with HaveCard, and bit 0x08 stops it with
		// CardBoxEmpty; both happen before any issue command is sent.
		if( (Recv[3] & 0x3)!=0 )
		{
			ttce_log.w(TAG, "channel have card, stop send card");
			return HaveCard;
		}
		
		if((Recv[3] & 0x8)==0x8)
		{
			ttce_log.e(TAG, "card box empty");
			return CardBoxEmpty;
		}
		
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	 
	
		cmd[0] = 'F';
		cmd[1] = 'C';
		cmd[2] = '7';
		nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
		
		if(nRet != OK)
		{
			ttce_log.e(TAG, "send machine cmd failed");
			return nRet;
		}
		
		
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		
		// m_endTime is taken before each query, so one more query still runs after the deadline
		// has passed.
		while( (m_endTime-m_startTime)<TimeOut)
		{
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			m_endTime = System.currentTimeMillis();
			
			nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			// Failed queries are only logged and retried; they neither count toward the reset nor
			// end polling early.
			if(nRet != 0)
			{
				ttce_log.e(TAG, "当前设备硬件驱动可能处于异常状态");
				continue;
			}
			
			if( (Recv[3] & 0x2)==0x02)
			{	
				break;
			}
			else
			{
				// Each poll where status byte 1 has neither bit 0x08 nor 0x02 raises m_count, and
				// the polls need not be consecutive. The fourth such poll sends RE, waits 2 s and
				// returns null_respon.
				if(((Recv[1] & 0x8)!=0x8 ) && ((Recv[1] & 0x2)!=0x2) )
				{//不是处于发卡状态 需要重置发卡机
					ttce_log.e(TAG, "当前设备不是处于发卡状态，需要重置发卡机");
					
					m_count++;
					if(m_count>3)
					{
						ttce_log.e(TAG, "强制重置发卡机中....");
						cmd[0] = 'R';
						cmd[1] = 'E';
						nRet = this.K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
						if(nRet!=OK)
						{
							ttce_log.e(TAG, "强制重置发卡机失败");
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

			} 
		}
			
		
		
		// The result comes from the last successful status read. With TimeOut at 0 or below,
		// polling is skipped and the pre-issue read decides.
		if( (Recv[3] & 0x2)==0x02)
		{
			ttce_log.i(TAG, "send card success");
			return OK;
		}
		else
		{
			ttce_log.e(TAG, "send card timeout return:"+MoveCardTimeOut );
			return MoveCardTimeOut;
		}
	}

/*
 * Drives a card dispenser over a serial link by sending short ASCII commands and then polling its
 * sensor status. K720_MoveCard is the entry point. It calls K720_MoveCard_ex, which retries
 * K720_MoveCard_ex1 when an operation ends in null_respon, and K720_MoveCard_ex1 picks the send,
 * eject or retain routine. Each routine reads status with K720_SensorQuery, sends "RS" if the
 * alarm bit is set, checks the card channel, sends its move command, and then polls every
 * m_sleeptime ms until a target bit pattern appears or the timeout runs out. All methods are
 * synchronized and share the static address m_MacAddr.
 */

	
	/**
	 * Checks status and clears an alarm, then refuses if the channel already holds a card or the
	 * box is empty. It logs an FC7 exchange without sending it, then polls until Recv[3] bit 0x02
	 * is set or TimeOut ms pass.
	 */
	private synchronized int K720_SendCard_ex(long TimeOut)
	{
	
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		
		// All later checks read the status bytes this query left in Recv. A non-OK result is
		// returned to the caller unchanged.
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}
		// After "RS" and a 1.5 s pause, the status is not read again, so the channel and box
		// checks below still use the bytes read before the reset.
		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Either of the two low bits counts as a card in the channel, so a card anywhere there
		// blocks a new dispense with HaveCard.
		if((Recv[3] & 0x03) != 0)		//通道有卡
		{
			ttce_log.w(TAG,"channel have card, stop send card");
			return HaveCard;
		}
		if((Recv[3] & 0x08) == 0x08)		//卡箱空
		{
			ttce_log.e(TAG,"card box empty");
			return CardBoxEmpty;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// 以下报文只写入日志，不发送
		byte[] m_cmd = new byte[100];
		// Frame layout in m_cmd: a lead byte, two ASCII address digits, length bytes 0 and 3,
		// three command characters, a trailing byte, then an XOR byte over the first nine bytes.
		// For m_MacAddr 12, the address bytes are 0x31 and 0x32.
		m_cmd [0] = STX;
		if(m_MacAddr>=0&&m_MacAddr<=9)
		{
			m_cmd [1] = 0x30;
			m_cmd [2] = (byte) (0x30+m_MacAddr);
		}
		else
		{
			m_cmd [1] = 0x31;
			m_cmd [2] = (byte) (0x30+m_MacAddr-10);
		}	
		m_cmd [3] = 0;
		m_cmd [4] = 3;
		m_cmd [5] = 'F';
		m_cmd [6] = 'C';
		m_cmd [7] = '7';
		m_cmd [8] = 3;
		m_cmd [9] = CalXOR(m_cmd,9);
		ttce_log.i(TAG, "Tx:"+ByteArrayToString(m_cmd, 10)+"--假数据");
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}
		m_cmd [0] = (byte) ACK;
		if(m_MacAddr>=0&&m_MacAddr<=9)
		{
			m_cmd [1] = 0x30;
			m_cmd [2] = (byte) (0x30+m_MacAddr);
		}
		else
		{
			m_cmd [1] = 0x31;
			m_cmd [2] = (byte) (0x30+m_MacAddr-10);
		}
		ttce_log.i(TAG, "Rx:"+ByteArrayToString(m_cmd, 3)+"--假数据");
		try {
			Thread.sleep(5);
		} catch (Exception e) {
		}
		m_cmd [0] = ENQ;
		if(m_MacAddr>=0&&m_MacAddr<=9)
		{
			m_cmd [1] = 0x30;
			m_cmd [2] = (byte) (0x30+m_MacAddr);
		}
		else
		{
			m_cmd [1] = 0x31;
			m_cmd [2] = (byte) (0x30+m_MacAddr-10);
		}
		ttce_log.i(TAG, "Tx:"+ByteArrayToString(m_cmd, 3)+"--假数据");
		
		// The start time is reset here, so the sensor check and the pauses above do not count
		// against TimeOut.
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			// A failed query only logs and the loop keeps polling, so Recv keeps its previous
			// contents for the test after the loop.
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}else
			{
				if((Recv[3] & 0x02) == 0x02)
				{
					break;
				}
			}
		}
		
		// The result comes from the last status seen, not from how the loop ended.
		if((Recv[3] & 0x02) == 0x02)
		{
			ttce_log.i(TAG, "send card success");
			return OK;
		}
		else
		{
			ttce_log.e(TAG, "send card timeout return:" + MoveCardTimeOut);
			return MoveCardTimeOut;
		}
	}
	
	/**
	 * 退卡
	 * @param _PM '0' 发送FC4并等待卡到位；其他值发送FC0并等待通道无卡
	 * @param TimeOut 等待超时(毫秒)
	 */
	private synchronized int K720_Eject(byte _PM, long TimeOut)
	{
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		// Same precheck as sending: a failed query is returned as is, and an alarm is cleared with
		// "RS" without reading the status again.
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}
		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// An empty channel means there is nothing to eject, so HaveNoCard is returned before any
		// move command.
		if((Recv[3] & 0x03) == 0)		//通道无卡
		{
			ttce_log.w(TAG,"eject card failed, channel have card");
			return HaveNoCard;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		cmd[0] = 'F';
		cmd[1] = 'C';
		// '0' sends "FC4" and any other byte sends "FC0". K720_MoveCard_ex1 passes 0x30 for '1'
		// and 0x31 for '2', so the front eject uses FC4 and the full eject uses FC0.
		if(_PM == '0') cmd[2] = '4';
		else cmd[2] = '0';
		nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"send machine cmd failed");
			return nRet;
		}
		
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}else
			{
				if(_PM == '0')
				{
					// For FC4, the wait ends when the two channel bits read exactly 01. If the
					// channel is empty and Recv[1] bit 0x02 is clear, the card was already taken
					// and OK returns at once.
					if((Recv[3] & 0x03) == 0x01)
					{
						break;
					}
					else if((Recv[3] & 0x03) == 0 && (Recv[1] & 0x02) == 0)
					{
						ttce_log.i(TAG, "eject card success-force take card");
						return OK;
					}
				}
				else
				{
					if((Recv[3] & 0x03) == 0)	//通道无卡
					{
						break;
					}
				}
				
				// While Recv[1] shows 0x08 or 0x02, the device counts as busy. Otherwise m_count
				// grows on each such poll.
				if((Recv[1] & 0x08) == 0x08 || (Recv[1] & 0x02) == 0x02)	
				{

				}
				else
				{
					ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
					// On the fourth poll without a busy bit, the device gets "RE" and a 2 s pause,
					// and the method returns null_respon so K720_MoveCard_ex repeats the whole
					// move. A failed "RE" returns its own error instead.
					if(++m_count>3)
					{
						ttce_log.e(TAG,"强制重置发卡机中....");
						cmd[0] = 'R';
						cmd[1] = 'E';
						nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
						if(nRet != OK){
							ttce_log.e(TAG,"强制重置发卡机失败");
							return nRet;
						}
						try 
						{
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						return null_respon;
					}
				}
			}
		}
		
		// Both FC4 outcomes, card at 01 or channel empty, count as OK. Anything else after the
		// loop becomes EjectCardTimeout.
		if(_PM == '0')
		{
			if((Recv[3] & 0x03) == 0x01)
			{
				ttce_log.i(TAG, "eject card success");
				return OK;
			}else if((Recv[3] & 0x03) == 0)
			{
				ttce_log.i(TAG, "eject card success-force take card");
				return OK;
			}
		}
		else 
		{
			if((Recv[3] & 0x03) == 0)
			{
				ttce_log.i(TAG, "eject card success");
				return OK;
			}
		}
		ttce_log.e(TAG, "eject card timeout return:" + EjectCardTimeout);
		return EjectCardTimeout;
	}

	/**
	 * Moves a card from the channel into the retain box with "CP", using the same precheck, busy
	 * check and reset pattern as the eject routine.
	 */
	private synchronized int K720_RetainToRetainBox(long TimeOut)
	{
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}
		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if((Recv[3] & 0x03) == 0)		//通道无卡
		{
			ttce_log.w(TAG,"channel have no card, retain to retain box failed");
			return HaveNoCard;
		}
		// Recv[0] bit 0x08 is read as retain box full and stops the move before any command is
		// sent.
		if((Recv[0] & 0x08) == 0x08)
		{
			ttce_log.w(TAG,"retain box full, retain to retain box failed");
			return RetainBoxFull;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		cmd[0] = 'C';
		cmd[1] = 'P';

		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"send machine cmd failed");
			return nRet;
		}
		
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}else
			{
				// The loop ends only when the channel bits and Recv[1] bit 0x04 are all clear, and
				// it pauses once more before the final check.
				if((Recv[3] & 0x03) == 0x00 && (Recv[1] & 0x04) == 0x00)	//通道无卡
				{
					try 
					{
						Thread.sleep(m_sleeptime);
					} catch (Exception e) {
					}
					break;
				}
				
				// Here Recv[1] bits 0x04 or 0x01 count as busy. Four polls without either trigger
				// the "RE" reset.
				if((Recv[1] & 0x04) == 0x04 || (Recv[1] & 0x01) == 0x01)	
				{

				}
				else
				{
					ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
					if(++m_count>3)
					{
						ttce_log.e(TAG,"强制重置发卡机中....");
						cmd[0] = 'R';
						cmd[1] = 'E';
						nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
						if(nRet != OK)
						{
							ttce_log.e(TAG,"强制重置发卡机失败");
							return nRet;
						}
						try 
						{
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						return null_respon;
					}
				}
			}
		}
		
		// Only the channel bits decide success, so a timed-out loop still returns OK if the last
		// status shows an empty channel.
		if((Recv[3] & 0x03) == 0)
		{
			ttce_log.i(TAG, "retain to retain box success");
			return OK;
		}
		else 
		{
			ttce_log.e(TAG, "retain to retain box timeout return:" + RetainRetainBoxTimeout);
			return RetainRetainBoxTimeout;
		}
		
	}
	
	/**
	 * With flag true and an empty channel, it first pulls a card in with "FC8" and waits up to
	 * EnterTimeOut ms for Recv[3] bit 0x02. It then sends "DB" and waits up to TimeOut ms for the
	 * low three bits of Recv[3] to clear.
	 */
	public synchronized int K720_RetainToCardBox(boolean flag,long EnterTimeOut,long TimeOut)
	{
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}

		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Card box full is checked before the channel, so a full box fails even with flag set.
		if((Recv[2] & 0x08) == 0x08)			//卡箱满卡
		{
			ttce_log.w(TAG,"card box full, retain to card box failed");
			return CardBoxFull;
		}
		
		if((Recv[3] & 0x03) == 0)		//通道无卡
		{
			// K720_MoveCard_ex1 passes flag false, so on that path an empty channel always returns
			// HaveNoCard.
			if(!flag)
			{
				ttce_log.w(TAG,"channel have no card, retain to card box failed");
				return HaveNoCard;
			}
			else 
			{
				try {
					Thread.sleep(m_sleeptime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				cmd[0] = 'F';
				cmd[1] = 'C';
				cmd[2] = '8';
				nRet = K720_SendCmd(m_MacAddr, cmd,3, RecordInfo);
				if(nRet != OK){
					ttce_log.e(TAG,"send machine cmd failed");
					return nRet;
				}
				
				m_startTime = System.currentTimeMillis();
				m_endTime = System.currentTimeMillis();
				while( m_endTime - m_startTime < EnterTimeOut )
				{
					try {
						Thread.sleep(m_sleeptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					m_endTime = System.currentTimeMillis();
					nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
					if(nRet != OK)
					{
						ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
						// Unlike the other loops, a failed query while waiting for intake returns
						// offline at once.
						return offline;
					}
					else if((Recv[3] & 0x02) == 0x02)
						break;
				}
				if((Recv[3] & 0x02) == 0x02)
				{
					
				}
				else 
				{
					ttce_log.e(TAG, "enter card timeout");
					return EnterCardTimeOut;
				}
			}
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		cmd[0] = 'D';
		cmd[1] = 'B';

		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if(nRet != OK)
		{
			ttce_log.e(TAG,"send machine cmd failed");
			return nRet;
		}
		
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}
			else
			{
				// This wait tests three channel bits (0x07) rather than two, plus Recv[1] bit
				// 0x04, and pauses 200 ms before leaving.
				if((Recv[3] & 0x07) == 0x00 && (Recv[1] & 0x04) == 0x00)	//通道无卡
				{
					try 
					{
						Thread.sleep(200);
					} catch (Exception e) {
					}
					break;
				}
				
				if((Recv[1] & 0x04) == 0x04 || (Recv[1] & 0x01) == 0x01)	
				{

				}
				else
				{
					ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
					if(++m_count>3)
					{
						ttce_log.e(TAG,"强制重置发卡机中....");
						cmd[0] = 'R';
						cmd[1] = 'E';
						nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
						if(nRet != OK)
						{
							ttce_log.e(TAG,"强制重置发卡机失败");
							return nRet;
						}
						try 
						{
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						return null_respon;
					}
				}
			}
		}
		
		// Success again depends only on the last status: all three low bits of Recv[3] clear.
		if((Recv[3] & 0x07) == 0)
		{
			ttce_log.i(TAG, "retain to card box success");
			return OK;
		}
		else 
		{
			ttce_log.e(TAG, "retain to card box timeout return:" + RetainCardBoxTimeout);
			return RetainCardBoxTimeout;
		}
	}
	
	
	/**
	 * Maps one ASCII code to a routine with its fixed timeout. Any code outside '0' to '4' returns
	 * Bad_Parameter, after writelocalconfig has already received it.
	 */
	public synchronized int K720_MoveCard_ex1(byte _PM)
	{
		writelocalconfig(_PM);
		if(_PM ==  '0')						//发卡
		{						
			ttce_log.i(TAG, "start send card");
			return K720_SendCard(SendCard_Time);
		}
		else if(_PM == '1')					//退卡到前端
		{	
			ttce_log.i(TAG, "start eject card to front");
			return K720_Eject((byte)0x30,EjectCard_Time);
		}
		else if(_PM == '2')					//退卡
		{	
			ttce_log.i(TAG, "start eject card");
			return K720_Eject((byte)0x31,EjectCard_Time);
		}
		else if(_PM == '3')					//吞卡
		{
			ttce_log.i(TAG, "start retain card to retain box");
			return K720_RetainToRetainBox(RetainCard_Time);
		}
		else if(_PM == '4')					//吞至卡箱
		{	
			ttce_log.i(TAG, "start retain card to card box");
			return K720_RetainToCardBox(false,0L,RetainCard_Time);
		}
		else
		{
			return Bad_Parameter;
		}
	}
	
	/**
	 * 发卡器控制(无响应时会重试)
	 * @param _PM
	 * PM='0'  表示发卡
	 * PM='1'  表示退卡到前端
	 * PM='2'  表示退卡
	 * PM='3'  表示将卡吞入卡的回收盒
	 * PM='4'  表示将卡吞入卡箱
	 */
	public synchronized int K720_MoveCard_ex(byte _PM)
	{
		// Makes at most two attempts and retries only on null_respon. Any other result, OK
		// included, returns at once, and after two null_respon results the second is returned.
		int nRet = 0;
		for(int i = 0;i < 2;i++)
		{
			nRet = K720_MoveCard_ex1(_PM);
			if(nRet != null_respon)
				return nRet;
			Log.i(TAG, "发现发卡机无响应，尝试重置发卡机");
			try 
			{
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		return nRet;
	}
	
	/**
	 * Dispensing ('0') gets only K720_MoveCard_ex's own retry. Other codes that fail are tried
	 * once more, after K720_ForceMove when m_k750_h_flag is set.
	 */
	public synchronized int K720_MoveCard(byte _PM)
	{
		int nRet = 0;
		if(_PM ==  '0')						//发卡
		{	
			return K720_MoveCard_ex(_PM);
		}
		else
		{
			nRet = K720_MoveCard_ex(_PM);
			if(nRet != OK)
			{
				if(m_k750_h_flag)
				{
					ttce_log.i(TAG, "first move card timeout, try to force move to read position...");
					if((nRet = K720_ForceMove()) == OK)
					{
						return K720_MoveCard_ex(_PM);
					}
					
					else
					{
						ttce_log.e(TAG, "force move to read position failed");
						return nRet;
					}
				}
				else 
				{
					// Without the flag, the move is repeated directly, so one failing move can
					// reach up to four K720_MoveCard_ex1 calls.
					return K720_MoveCard_ex(_PM);
				}
			}
			
		}
		return nRet;
	}

/*
 * Drives a K720 card dispenser over a serial link by building framed commands, sending them and
 * validating the framed reply. Each command method encodes a board address from 0 to 15 as two
 * ASCII digits and fills a frame of STX, address, length, command bytes, ETX and checksum. It then
 * calls SendData and then CommandEX_Addr, and checks the echoed command and the positive or
 * negative marker in the reply. Wrappers without an address use the shared m_MacAddr, and the
 * status checks retry up to three times. K720_ForceMove reads the sensors first, so the move
 * command is issued only when the channel holds a card.
 */

	
	/**
	 * Writes one code into element 0 of each output array, so each array needs at least one
	 * element. A nonzero K720_SensorQuery result is returned as is and leaves the arrays
	 * untouched.
	 */
	public synchronized int K720_CheckCardPosition_ex(byte[] DeviceStatus, byte[] TransportStatus, byte[] CardBoxStatus, byte[] RetainBoxStatus)
	{
		// Only Recv[0] to Recv[3] are decoded below.
		byte[] Recv = new byte[10]; 
		String[] RecordInfo = new String[2];
		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if(nRet != 0)
			return nRet;
		
	    // 发卡器状态：先看字节1的故障位，再看字节2的操作位
		if((Recv[0]&0x04) == 0x04)
			DeviceStatus[0] = FAULT;
		else if((Recv[0]&0x02) == 0x02)
			DeviceStatus[0] = READY_FAILED;
		else {
			// The operation bits of Recv[1] are tested from 0x08 down. With Recv[1]=0x0C the
			// result is SENDINGCARD, not RETAININGCARD, and with no bit set it is IDLE.
			if((Recv[1]&0x08) == 0x08)
				DeviceStatus[0] = SENDINGCARD;
			else if((Recv[1]&0x04) == 0x04)
				DeviceStatus[0] = RETAININGCARD;
			else if((Recv[1]&0x02) == 0x02)
				DeviceStatus[0] = SENDCARD_FAILED;
			else if((Recv[1]&0x01) == 0x01)
				DeviceStatus[0] = RETAINCARD_FAILED;
			else
				DeviceStatus[0] = IDLE;
		}
		
		// 通道状态
		if((Recv[2]&0x04) == 0x04) 
			TransportStatus[0] = OVERLAP;
		else if((Recv[2]&0x02) == 0x02)
			TransportStatus[0] = JAM;
		else if((Recv[3]&0x02) == 0x02)
			TransportStatus[0] = MEDIAPRESENT;
		else if((Recv[3]&0x03) == 0x00)
			TransportStatus[0] = MEDIANOTPRESENT;
		else if((Recv[3]&0x03) == 0x01)
			TransportStatus[0] = MEDIAENTERING;
		
		// 卡箱状态
		if((Recv[3]&0x08) == 0x08) 
			CardBoxStatus[0] = CARDBOXEMPTY;
		else if((Recv[2]&0x01) == 0x01)  
			CardBoxStatus[0] = CARDBOXLESS;
		else	if((Recv[0]&0x01) == 0x01 && (Recv[2]&0x08) == 0x00 )  
			CardBoxStatus[0] = CARDBOXNOTFULL;		
		else	if((Recv[2]&0x08) == 0x08 )  
			CardBoxStatus[0] = CARDBOXFULL;
		else	if((Recv[3]&0x08) == 0x00 && (Recv[2]&0x01) == 0x00)  
			CardBoxStatus[0] = CARDBOXMORE;
	

		// 回收箱状态
		if((Recv[0]&0x08) == 0x08) 
			RetainBoxStatus[0] = RETAINBOXFULL;	
		else 
			RetainBoxStatus[0] = RETAINBOXNOTFULL;
	

		// On success every output is assigned. In the channel chain, once Recv[3]&0x02 is clear,
		// Recv[3]&0x03 can only be 0 or 1, and the card box chain's last test holds whenever its
		// first two failed. Order decides overlaps: with Recv[0]=0x01 and Recv[2]=0x08 the box
		// reads CARDBOXFULL, because CARDBOXNOTFULL needs Recv[2]&0x08 clear.
		return nRet;
	}

	/**
	 * Builds a comma-joined Chinese description from status[0..3], read in turn as device,
	 * channel, card box and retain box codes, so status needs four elements. An unknown byte is
	 * printed as its decimal value followed by 未知状态; for example, 0x37 in status[0] gives "设备状态：55
	 * 未知状态".
	 */
	private synchronized String returnstatus(byte[] status)
	{
		int index;
		String str;
		str = "";	
		
		index = 0;
		
		switch(status[index])
		{
			case '0':  str = str + "设备状态：空闲"; break;
			case '1':  str = str + "设备状态：设备故障"; break;
			case '2':  str = str + "设备状态：准备卡失败"; break;
			case '3':  str = str + "设备状态：正在发卡"; break;
			case '4':  str = str + "设备状态：正在收卡"; break;
			case '5':  str = str + "设备状态：发卡出错"; break;
			case '6':  str = str + "设备状态：收卡出错"; break;
			default :  str = str + "设备状态：" +status[index]  + " 未知状态";break;
		}
			
		index = index + 1;
		
		str = str + ",";			
		switch(status[index])
		{
			case '0':  str = str + "通道状态：重叠卡"; break;
			case '1':  str = str + "通道状态：堵塞"; break;
			case '2':  str = str + "通道状态：读卡位有卡"; break;
			case '3':  str = str + "通道状态：通道无卡"; break;
			case '4':  str = str + "通道状态：前端有卡"; break;
			default :  str = str + "通道状态：" +status[index]  + " 未知状态"; break;
		}
		
		index = index + 1;
		str = str + ",";			
		switch(status[index])
		{
			case '0':  str = str + "卡箱状态：卡空"; break;
			case '1':  str = str + "卡箱状态：预空、少卡"; break;
			case '2':  str = str + "卡箱状态：足卡"; break;
			case '3':  str = str + "卡箱状态：预满"; break;
			case '4':  str = str + "卡箱状态：已满"; break;
			default :  str = str + "卡箱状态：" +status[index]  + " 未知状态"; break;
		}
		
		index = index + 1;
		str = str + ",";			
		switch(status[index])
		{
			case '0':  str = str + "回收箱状态：未满"; break;
			case '1':  str = str + "回收箱状态：已满"; break;
			default :  str = str + "回收箱状态：" +status[index]  + " 未知状态"; break;
		}
		
		return str;		
	}

	/**
	 * Gives the same result as K720_CheckCardPosition_ex, querying the board at m_MacAddr.
	 */
	public synchronized int K720_CheckCardPosition(byte[] DeviceStatus, byte[] TransportStatus, byte[] CardBoxStatus, byte[] RetainBoxStatus)
	{
		return K720_CheckCardPosition_ex(DeviceStatus, TransportStatus, CardBoxStatus, RetainBoxStatus);
	}

	/**
	 * Sends command 0x31 0x33 to the board at MacAddr and returns OK on a positive reply.
	 * RecordInfo[0] receives the sent frame as text and is then passed to CommandEX_Addr, which
	 * here gets 600 as an extra argument.
	 */
	public synchronized int K720_ForceMove_ex(byte MacAddr, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		
		   SendBuf[0] = STX;	
		
		// byte is signed, so any value from 0x80 upward is negative and is rejected here along
		// with 16–127.
		if(MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		   
		   //板子的地址
		if(MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			   SendBuf[1] = 0x30;
			   SendBuf[2] = (byte)(0x30 + MacAddr);
		}
		   else
		   {
			   SendBuf[1] = 0x31;
			   SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		   }
		   
		   
		   // The length counts the bytes between the length field and ETX, here just the two
		   // command bytes.
		   SendBuf[3] = 0x00;  //长度高
		   SendBuf[4] = 0x02;  //长度低
		   SendBuf[5] = 0x31;  //指令的字节
		   SendBuf[6] = 0x33;  //指令的字节
		   
		   SendBuf[7] = 0x03;
		   // CalXOR is passed 8, the number of bytes that precede this slot, so the checksum never
		   // counts itself.
		   SendBuf[8] = CalXOR(SendBuf,  8); //校验码
		   int nSendLen = 9;
		
		   int nRet = SendData(SendBuf, nSendLen);
		   if(nRet != OK)
		   {
			   return nRet;
		   }
		   
		   // The TX text is built only after SendData succeeded, so a failed send leaves
		   // RecordInfo[0] as the caller passed it.
		   RecordInfo[0] = "TX: ";  
		   for (int i = 0; i < nSendLen; i++)
		   {
			   RecordInfo[0] = RecordInfo[0] +  ByteToString(SendBuf[i]);
		   }
		   RecordInfo[0] = RecordInfo[0]  + "\r\n";  
		   
		   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, 600);
		   if(nRet != 0)
		   {
			   return nRet;
		   }	
		   // Byte 6 of the reply must echo the first command byte, and byte 5 is 0x50 for a
		   // positive reply and 0x4E for a negative one. A negative reply with byte 8 equal to 0
		   // maps to Bad_Parameter. Any other non-positive reply returns byte 8 as 0 to 255.
		   if(RecvBuf[6] != SendBuf[5])
           {
			   return ERR;
           }
           else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
           {
               return Bad_Parameter;
           }
           else
           {
               if(RecvBuf[5] == 0x50) //应答正确
               {
           		return OK;                	
               }
               else //错误码
            	return RecvBuf[8] & 0xff;
           }
	}
	

	/**
	 * Queries status at MacAddr with command 0x31 0x31. On success the reply from byte 8 on is
	 * copied into status, for msgDataLen[0] - 10 bytes taken from the length CommandEX_Addr
	 * reports, so status must be at least that long.
	 */
	public synchronized int K720_checkstatus_ex(byte MacAddr, byte[] status, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		
		   SendBuf[0] = STX;	
		
		if(MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		   
		   if(MacAddr >= 0x00 && MacAddr <= 0x09)
		   {
			   SendBuf[1] = 0x30;
			   SendBuf[2] = (byte)(0x30 + MacAddr);
		   }
		   else
		   {
			   SendBuf[1] = 0x31;
			   SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		   }
		   SendBuf[3] = 0x00;  //长度高
		   SendBuf[4] = 0x02;  //长度低
		   SendBuf[5] = 0x31;  //指令的字节
		   SendBuf[6] = 0x31;  //指令的字节
		   SendBuf[7] = 0x03;
		   SendBuf[8] = CalXOR(SendBuf,  8); //校验码
		   int nSendLen = 9;
		
		   int nRet = SendData(SendBuf, nSendLen);
		   if (nRet != OK)
		   {
			   return nRet;
		   }

		   RecordInfo[0] = "TX: ";  
		   for (int i = 0; i < nSendLen; i++)
		   {
			   RecordInfo[0] = RecordInfo[0] +  ByteToString(SendBuf[i]);
		   }
		   RecordInfo[0] = RecordInfo[0]  + "\r\n";  

		   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		   if(nRet != 0)
		   {
			   return nRet;
		   }
           if(RecvBuf[6] != SendBuf[5])
           {
        	   return ERR;
           }
           else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
           {
               return Bad_Parameter;
           }
           else
           {
               if(RecvBuf[5] == 0x50) //应答正确
               {
            	   CopyArray(status, 0, RecvBuf, 8, msgDataLen[0] - 10);
            	   return OK;
               }
               else //错误码序号
            	   return RecvBuf[8] & 0xff;
           }
	}

	/**
	 * Follows the same exchange and checks as K720_checkstatus_ex, but with command 0x31 0x32.
	 */
	public synchronized int K720_checkstatusvoltage_ex(byte MacAddr, byte[] status, String[] RecordInfo)
	{
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		
		   SendBuf[0] = STX;	
		
		if(MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		   
		   if(MacAddr >= 0x00 && MacAddr <= 0x09)
		   {
			   SendBuf[1] = 0x30;
			   SendBuf[2] = (byte)(0x30 + MacAddr);
		   }
		   else
		   {
			   SendBuf[1] = 0x31;
			   SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		   }
		   
		   SendBuf[3] = 0x00;  //长度高
		   SendBuf[4] = 0x02;  //长度低
		   SendBuf[5] = 0x31;  //指令的字节
		   SendBuf[6] = 0x32;  //指令的字节
		   
		   SendBuf[7] = 0x03;
		   SendBuf[8] = CalXOR(SendBuf,  8); //校验码
		   int nSendLen = 9;
		
		   int nRet = SendData(SendBuf, nSendLen);
		   if(nRet != OK)
		   {
			   return nRet;
		   }
		   
		   RecordInfo[0] = "TX: ";  
		   for (int i = 0; i < nSendLen; i++)
		   {
			   RecordInfo[0] = RecordInfo[0] +  ByteToString(SendBuf[i]);
		   }
		   RecordInfo[0] = RecordInfo[0]  + "\r\n";  
		   
		   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		   if(nRet != 0)
		   {
			   return nRet;
		   }			
           if(RecvBuf[6] != SendBuf[5])
           {
        	   return ERR;
           }
           else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
           {
               return Bad_Parameter;
           }
           else
           {
               if(RecvBuf[5] == 0x50) //应答正确
               {
            	   CopyArray(status, 0, RecvBuf, 8, msgDataLen[0] - 10);
            	   return OK;
               }
               else //错误码序号
            	   return RecvBuf[8] & 0xff;
           }
	}
	/**
	 * Makes up to three attempts at m_MacAddr, with a 200 ms pause after each failure including
	 * the last. It returns the first OK or else the last failure code. An interrupt during the
	 * pause is swallowed and the loop goes on.
	 */
	public synchronized int K720_checkstatus(byte[] status)
	{
		int nRet = 0;
		// RecordInfo is local, so the logged TX text is discarded.
		String[] RecordInfo = new String[2];
		for (int i = 0; i < 3; i++)
		{
			nRet = K720_checkstatus_ex(m_MacAddr, status, RecordInfo);
			if (nRet == OK)
			{
				return nRet;
			}
			try
			{  
				Thread.sleep(200);  
			}
			catch (Exception e)
			{
			}
		}
		return nRet;
	}
	
	/**
	 * Retries the voltage status query the same way K720_checkstatus does.
	 */
	public synchronized int K720_checkstatusvoltage(byte[] status)
	{
		int nRet = 0;
		String[] RecordInfo = new String[2];
		for (int i = 0; i < 3; i++)
		{
			nRet = K720_checkstatusvoltage_ex(m_MacAddr, status, RecordInfo);
			if (nRet == OK)
			{
				return nRet;
			}
			try
			{  
				Thread.sleep(200);  
			}
			catch (Exception e)
			{
			}
		}
		return nRet;
	}
	
	/**
	 * A failed sensor query returns its own code and an empty channel returns HaveNoCard (164);
	 * only otherwise is the move sent to m_MacAddr.
	 */
	public synchronized int K720_ForceMove()
	{
		int nRet;
		String[] RecordInfo = new String[2];
		// Only element 0 of each two-element array is written.
		byte DeviceStatus[] = new byte[2];
		byte TransportStatus[] = new byte[2];
		byte CardBoxStatus[] = new byte[2];
		byte RetainBoxStatus[] = new byte[2];
		
		nRet = K720_CheckCardPosition(DeviceStatus, TransportStatus, CardBoxStatus, RetainBoxStatus);
		if(nRet != 0)
			return nRet;
		
		if(TransportStatus[0] == MEDIANOTPRESENT)
			return HaveNoCard;
		
		return K720_ForceMove_ex(m_MacAddr, RecordInfo);
	}
    
	
	/**
	 * Reads the stored ID with command 0x90 0x30. Reply byte 8 is the ID length, masked to 0–255,
	 * and that many bytes from reply byte 9 on are copied into data, which must be large enough.
	 * length[0] gets the raw byte, so lengths above 127 read back negative unless masked with
	 * 0xFF.
	 */
	public synchronized int K720_GetMachineIDNum(byte MacAddr,byte[] length,byte[] data)
	{
    		byte[] SendBuf = new byte[10];
		// 300 bytes holds up to 255 ID bytes starting at offset 9.
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];
		String[] RecordInfo = new String[2];		
		
		   SendBuf[0] = STX;	
		
		if(MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		   
		   if(MacAddr >= 0x00 && MacAddr <= 0x09)
		   {
			   SendBuf[1] = 0x30;
			   SendBuf[2] = (byte)(0x30 + MacAddr);
		   }
		   else
		   {
			   SendBuf[1] = 0x31;
			   SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		   }
		   
		   
		   
		   SendBuf[3] = 0x00;  //长度高
		   SendBuf[4] = 0x02;  //长度低
		   SendBuf[5] = (byte)0x90;  //指令的字节
		   SendBuf[6] = 0x30;  //指令的字节
		   
		   SendBuf[7] = 0x03;
		   SendBuf[8] = CalXOR(SendBuf,  8); //校验码
		   int nSendLen = 9;
		   
		   int nRet = SendData(SendBuf, nSendLen);
		   if(nRet != OK)
		   {
			   return nRet;
		   }
		   // Unlike the status commands, no TX text is recorded; the local RecordInfo goes only to
		   // CommandEX_Addr.
		   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		   if(nRet != 0)
		   {
			   return nRet;
		   }			
           if(RecvBuf[6] != SendBuf[5])
           {
        	   return ERR;
           }
           else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
           {
               return Bad_Parameter;
           }
           else
           {
               if(RecvBuf[5] == 0x50) //应答正确
               {
            	   CopyArray(data, 0, RecvBuf, 9, RecvBuf[8] & 0xFF);
            	   length[0] = RecvBuf[8];
            	   return OK;
               }
               else //错误码序号
            	   return RecvBuf[8] & 0xff;
           }		
	}
	
	public synchronized int K720_GetMachineIDNum(byte[] length,byte[] data)
	{
		return K720_GetMachineIDNum(m_MacAddr, length, data);
	}

	/**
	 * Writes an ID of length bytes with command 0x90 0x31, placing the length byte and the data
	 * between the command and ETX. For length 4 the data fill slots 8–11, ETX goes in slot 12 and
	 * the checksum in slot 13, and 14 bytes are sent.
	 */
	public synchronized int K720_SetMachineIDNum(byte MacAddr,byte length,byte[] data)
	{
    		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];
		String[] RecordInfo = new String[2];	
		
		   SendBuf[0] = STX;	
		
		if(MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		   
		   if(MacAddr >= 0x00 && MacAddr <= 0x09)
		   {
			   SendBuf[1] = 0x30;
			   SendBuf[2] = (byte)(0x30 + MacAddr);
		   }
		   else
		   {
			   SendBuf[1] = 0x31;
			   SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		   }
		   

		   SendBuf[3] = 0x00;  //长度高
		   // The payload counted here is the two command bytes, the length byte and the data.
		   SendBuf[4] = (byte)(0x03+(length&0xFF));  //长度低
		   SendBuf[5] = (byte)0x90;  //指令的字节
		   SendBuf[6] = 0x31;  //指令的字节
		   SendBuf[7] = length;
		   try
		   {
	            System.arraycopy(data, 0, SendBuf, 8, length&0xFF);  
		   }
		   catch (Exception e)
		   {
	            return Bad_Parameter;
		   }
		   
		   // 长度按无符号字节处理
		   int dataLen = length & 0xFF;
		   // dataLen is at most 255, so ETX and the checksum land at slots 263 and 264 at most,
		   // inside the 300-byte buffer.
		   SendBuf[8+dataLen] = 0x03;
		   SendBuf[9+dataLen] = CalXOR(SendBuf,  9+dataLen); //校验码
		   int nSendLen = 10 + dataLen;
		   
		   int nRet = SendData(SendBuf, nSendLen);
		   if(nRet != OK)
		   {
			   return nRet;
		   }
		   
		   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		   if(nRet != 0)
		   {
			   return nRet;
		   }	
           if(RecvBuf[6] != SendBuf[5])
           {
        	   return ERR;
           }
           else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
           {
               return Bad_Parameter;
           }
           else
           {
               if(RecvBuf[5] == 0x50) //应答正确
               {
            	   return OK;
               }
               else //错误码
            	return RecvBuf[8] & 0xff;
           }		
	}	
	
	
	public synchronized int K720_SetMachineIDNum(byte length,byte[] data)
	{
		return K720_SetMachineIDNum(m_MacAddr, length, data);
	}

	//获取板子id号
	private synchronized int K720_GetMachineIDNum_ex(byte MacAddr,byte[] length,byte[] data)
	{
    	// Works like K720_GetMachineIDNum but sends command 0x91 0x30. Being private, it can be
    	// called only from within this class.
    	byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];
		String[] RecordInfo = new String[2];
		
		   SendBuf[0] = STX;	
		
		if(MacAddr < 0x00 || MacAddr > 0x0F)
			return Bad_Parameter;
		   
		   //板子的地址
		if(MacAddr >= 0x00 && MacAddr <= 0x09)
		{
			   SendBuf[1] = 0x30;
			   SendBuf[2] = (byte)(0x30 + MacAddr);
		}
		   else
		   {
			   SendBuf[1] = 0x31;
			   SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		   }
		   
		   
		   SendBuf[3] = 0x00;  //长度高
		   SendBuf[4] = 0x02;  //长度低
		   SendBuf[5] = (byte)0x91;  //指令的字节
		   SendBuf[6] = 0x30;  //指令的字节
		   
		   SendBuf[7] = 0x03;
		   SendBuf[8] = CalXOR(SendBuf,  8); //校验码
		   int nSendLen = 9;
		   
		   int nRet = SendData(SendBuf, nSendLen);
		   if(nRet != OK)
		   {
			   return nRet;
		   }
		   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		   if(nRet != 0)
		   {
			   return nRet;
		   }			
           if(RecvBuf[6] != SendBuf[5])
           {
        	   return ERR;
           }
           else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
           {
               return Bad_Parameter;
           }
           else
           {
               if(RecvBuf[5] == 0x50) //应答正确
               {
            	   CopyArray(data, 0, RecvBuf, 9, RecvBuf[8] & 0xFF);
            	   length[0] = RecvBuf[8];
            	   return OK;
               }
               else //错误码序号
            	   return RecvBuf[8] & 0xff;
           }
	}

/*
 * Exchanges framed serial commands with a card dispenser at address 0–15 to read and write its
 * serial string, its factory date and four 32-bit counters, and keeps running counts in Android
 * SharedPreferences. Each command method builds a frame of STX, two ASCII address digits, a
 * length, two command bytes, an optional payload, 0x03 and a CalXOR check byte. It sends the frame
 * with SendData, then reads the reply through CommandEX_Addr and checks the echoed command byte
 * and the status byte. writelocalconfig ties these together: it records device identity on first
 * use, restarts local counts when the serial changes, and otherwise counts locally, folding the
 * counts into the device counters once enough have built up.
 */


	/**
	 * Sends command 0x91 0x31 with a payload of length bytes. Byte 4 holds 3 plus the payload
	 * length. For 16 bytes that gives byte 4 = 19, payload at 8..23, 0x03 at 24, check byte at 25
	 * and SendLength 26.
	 */
	private synchronized int K720_SetMachineIDNum_ex(byte MacAddr, byte length, byte data[])
	{		
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int SendLength;
		int[] msgDataLen= new int[2];
		String[] RecordInfo = new String[2];
		int k,nRet;
		
	   SendBuf[0] = STX;
	   
	   // The address becomes two ASCII digits, so 7 sends '0','7' and 12 sends '1','2'; negative
	   // or above-15 values are refused before anything is sent.
	   if(MacAddr >=0 && MacAddr <= 15)
	   {
		   if(MacAddr >=0 && MacAddr <= 9)
		   {
			   SendBuf[1] = '0'; 
			   SendBuf[2] = (byte)('0' + MacAddr);		   
		   }
		   else
		   {
			   SendBuf[1] = '1'; 
			   SendBuf[2] = (byte)('0' + MacAddr - 10);
		   }
	   }
	   else
	   {
		   return Bad_Parameter;
	   }

	   SendBuf[3] = 0x00;
	   SendBuf[4] = (byte)(0x03 + (length & 0xff));
	   SendBuf[5] = (byte)0x91;
	   SendBuf[6] = 0x31;
	   SendBuf[7] = length;
		try{ 
			System.arraycopy(data, 0, SendBuf, 8, length & 0xff); 
		}catch(Exception e) { return Bad_Parameter; };
	   k = 8 + length;
	   SendBuf[k++] = 0x03;
	   SendBuf[k]   = CalXOR(SendBuf, k);
	   SendLength   = 9 + length + 1;
	   
	   nRet = SendData(SendBuf, SendLength);
	   if(nRet != OK){ return nRet;	}
	
	   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	   if(nRet != 0){ return nRet; }
	   
	   // The reply must echo the command byte sent at index 5, or the exchange counts as failed.
	   if(RecvBuf[6] != SendBuf[5])
		return ERR;
   
	   // Status 0x4E with a zero code means a parameter error; any other status besides 0x50
	   // returns byte 8 as the error code.
	   if((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
		return Bad_Parameter;
	   
	   if(RecvBuf[5] != 0x50)
		return RecvBuf[8] & 0xff;
	   
	   return OK;
	}

	/**
	 * Fetches the same area that K720_SetMachineIDNum_ex writes and decodes its first 16 bytes as
	 * four big-endian counts, in order: send, eject, retain-box, retain-to-card-box. For example,
	 * bytes 00 00 01 02 give 258.
	 */
	public synchronized int K720_ReadCount(byte MacAddr, long m_sendcount[], long m_ejectcount[], long m_retainboxcount[], long m_retaincardboxcount[])
	{
		int k, nRet;
		byte[] data = new byte[1024];
		byte[] length = new byte[2];
		
		nRet = K720_GetMachineIDNum_ex(MacAddr, length, data);
	    if(nRet != OK) { return nRet; }

	    k = 0;
	    m_sendcount[0] 			= (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//发卡计数
	    m_ejectcount[0] 		= (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//弹卡计数
	    m_retainboxcount[0] 	= (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//回收到废卡箱计数
	    m_retaincardboxcount[0] = (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//回收卡到发卡箱计数
	    ttce_log.i(TAG,"send card count:"+m_sendcount[0]
		    		+"\r\n"
		    		+"eject card count:"+m_ejectcount[0]
		    		+"\r\n"
		    		+"retain to retain box count:"+m_retainboxcount[0]
		    		+"\r\n"
		   			+"retain to card box count:"+m_retaincardboxcount[0]);

	    return OK;
	}
	/**
	 * Same read at the default address m_MacAddr.
	 */
	public synchronized int K720_ReadCount(long m_sendcount[], long m_ejectcount[], long m_retainboxcount[], long m_retaincardboxcount[])
	{
		return K720_ReadCount(m_MacAddr, m_sendcount, m_ejectcount, m_retainboxcount, m_retaincardboxcount );
	}
	/**
	 * Splits each count into four big-endian bytes, the reverse of K720_ReadCount, so 258 becomes
	 * 00 00 01 02; k ends at 16 and is sent as the payload length.
	 */
	private synchronized int K720_WriteCount(byte MacAddr, long m_sendcount, long m_ejectcount, long m_retainboxcount, long m_retaincardboxcount)
	{
		byte[] data = new byte[1024];
		int nRet = 0;

		int k = 0;	
		data[k] = (byte)(m_sendcount/(256*256*256));		k++;	//发卡计数
		data[k] = (byte)((m_sendcount/(256*256))%256);		k++;
		data[k] = (byte)((m_sendcount/256)%256);			k++;
		data[k] = (byte)(m_sendcount%256);					k++;
		data[k] = (byte)(m_ejectcount/(256*256*256));		k++;	//弹卡计数
		data[k] = (byte)((m_ejectcount/(256*256))%256);		k++;
		data[k] = (byte)((m_ejectcount/256)%256);			k++;
		data[k] = (byte)(m_ejectcount%256);					k++;
		data[k] = (byte)(m_retainboxcount/(256*256*256));	k++;	//回收到废卡箱计数
		data[k] = (byte)((m_retainboxcount/(256*256))%256);	k++;
		data[k] = (byte)((m_retainboxcount/256)%256);		k++;
		data[k] = (byte)(m_retainboxcount%256);				k++;
		data[k] = (byte)(m_retaincardboxcount/(256*256*256));	k++;	//回收卡到发卡箱计数
		data[k] = (byte)((m_retaincardboxcount/(256*256))%256);	k++;
		data[k] = (byte)((m_retaincardboxcount/256)%256);		k++;
		data[k] = (byte)(m_retaincardboxcount%256);				k++;
		
		nRet = K720_SetMachineIDNum_ex(MacAddr, (byte)k, data);
		return nRet;
	}
	private synchronized int K720_WriteCount(long m_sendcount, long m_ejectcount, long m_retainboxcount, long m_retaincardboxcount)
	{
		ttce_log.i(TAG,"发卡计数："+m_sendcount+", 弹卡计数："+m_ejectcount+", 回收到废卡箱计数："+m_retainboxcount+", 回收到发卡箱计数："+m_retaincardboxcount);
		return K720_WriteCount(m_MacAddr, m_sendcount, m_ejectcount, m_retainboxcount, m_retaincardboxcount);
	}

	/**
	 * Sends command 0x92 0x30 with no payload, so the frame is a fixed 9 bytes with length byte 2.
	 * On success, reply byte 8 is the payload length and the payload starts at byte 9. That length
	 * is returned in length[0] and the bytes go to data through CopyArray.
	 */
	public synchronized int K720_GetMachineDate(byte MacAddr, byte[] length, byte[] data)
	{		
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[300];
		int SendLength;
		int[] msgDataLen= new int[2];
		String[] RecordInfo = new String[2];
		int nRet;
		
	   SendBuf[0] = STX;
	   if(MacAddr >=0 && MacAddr <= 15)
	   {
		   if(MacAddr >=0 && MacAddr <= 9)
		   {
			   SendBuf[1] = '0'; 
			   SendBuf[2] = (byte)('0' + MacAddr);		   
		   }
		   else
		   {
			   SendBuf[1] = '1'; 
			   SendBuf[2] = (byte)('0' + MacAddr - 10);
		   }
	   }
	   else
	   {
		   return Bad_Parameter;
	   }

	   SendBuf[3] = 0x00;
	   SendBuf[4] = 0x02;
	   SendBuf[5] = (byte)0x92;
	   SendBuf[6] = 0x30;
	   SendBuf[7] = 0x03;
	   SendBuf[8] = CalXOR(SendBuf, 8);
	   SendLength = 9;
	   
	   nRet = SendData(SendBuf, SendLength);
	   if(nRet != OK){ return nRet;	}
	   
	   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	   if(nRet != 0){ return nRet; }
		
		if((RecvBuf[6] != SendBuf[5]))
			return ERR;
		
		if((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
			return Bad_Parameter;
		if(RecvBuf[5] != 0x50)
			return RecvBuf[8] & 0xff;
		
		CopyArray(data, 0, RecvBuf, 9, RecvBuf[8]&0xff);
		length[0] = RecvBuf[8];
		
	   return OK;
	}
	
	public synchronized int K720_GetMachineDate(byte[] length, byte[] data)
	{
		return K720_GetMachineDate(m_MacAddr, length, data);
	}
	/**
	 * Builds the same framed write as K720_SetMachineIDNum_ex, but with command bytes 0x92 0x31.
	 */
	private synchronized int K720_SetMachineDate(byte MacAddr, byte length, byte data[])
	{		
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int SendLength;
		int[] msgDataLen= new int[2];
		String[] RecordInfo = new String[2];
		int k,nRet;
		
	   SendBuf[0] = STX;
	   if(MacAddr >=0 && MacAddr <= 15)
	   {
		   if(MacAddr >=0 && MacAddr <= 9)
		   {
			   SendBuf[1] = '0'; 
			   SendBuf[2] = (byte)('0' + MacAddr);		   
		   }
		   else
		   {
			   SendBuf[1] = '1'; 
			   SendBuf[2] = (byte)('0' + MacAddr - 10);
		   }
	   }
	   else
	   {
		   return Bad_Parameter;
	   }

	   SendBuf[3] = 0x00;
	   SendBuf[4] = (byte)(0x03 + (length & 0xff));
	   SendBuf[5] = (byte)0x92;
	   SendBuf[6] = 0x31;
	   SendBuf[7] = length;
		try{ 
			System.arraycopy(data, 0, SendBuf, 8, length & 0xff); 
		} catch(Exception e) { return Bad_Parameter; };
	   k = 8 + length;
	   SendBuf[k++] = 0x03;
	   SendBuf[k]   = CalXOR(SendBuf, k);
	   SendLength   = 9 + length + 1;
	   
	   nRet = SendData(SendBuf, SendLength);
	   if(nRet != OK){ return nRet;	}
	
	   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	   if(nRet != 0){ return nRet; }
	   
	   if((RecvBuf[6] != SendBuf[5]))
		return ERR;
	   
	   if((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
		return Bad_Parameter;
	   if(RecvBuf[5] != 0x50)
		return RecvBuf[8] & 0xff;
   
	   return OK;
	}
	private synchronized int K720_SetMachineDate(byte length, byte data[])
	{
		return K720_SetMachineDate(m_MacAddr, length, data);
	}
	//累计本地计数，累计足够时写入发卡机；更换发卡机时重置本地配置
	//pm:当前打开发卡机的命令
	public synchronized int writelocalconfig(byte pm){
		// Without a Context no preferences can be opened, so nothing is counted and -1 is
		// returned.
		if(m_context == null) return -1;
		byte[] data = new byte[1024];
		byte[] length = new byte[100];
		boolean m_init = false;
		long [] m_sendcount		 = new long[2];
		long [] m_ejectcount	 = new long[2];
		long [] m_retainboxcount = new long[2];
		long [] m_retaincardboxcount = new long[2];
		long m_localsendcount = 0,m_localejectcount = 0,m_localretainboxcount = 0,m_localretaincardboxcount = 0;
		String strText = "";
		int nRet = 0;
		ttce_log.i(TAG, "writelocalconfig pm = 0x"+ByteToString(pm));
		SharedPreferences sharedPreferences = m_context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// The first call only records the device serial and date and sets to 1 the one counter
		// that pm selects. Counters not written here read back as 0 later. OK is returned even
		// when the device reads failed, with empty strings stored.
		m_init = sharedPreferences.getBoolean("init",false);
		if(!m_init){
			ttce_log.i(TAG, "检测到第一次使用当前配置");
			editor.putBoolean("init",true);
			if((nRet = K720_GetMachineIDNum(length, data)) == OK){
				editor.putString("id", ByteToString(data, length[0]));
				ttce_log.i(TAG, "设备序列号：" + ByteToString(data, length[0]));
			}else{
				editor.putString("id","");
				ttce_log.i(TAG, "获取设备序列号失败，默认为空");
			}
			
			// data is reset with init_array before it is reused for the date read.
			init_array(data,(byte)0);
			if((nRet = K720_GetMachineDate(length, data)) == OK){
				editor.putString("date", ByteToString(data, length[0]));
				ttce_log.i(TAG, "设备出厂日期：" + ByteToString(data, length[0]));
			}else{
				editor.putString("date","");
				ttce_log.i(TAG, "获取设备出厂日期失败，默认为空");
			}
			
			// pm mapping, used in every branch: 0x30 send, 0x31 or 0x32 eject, 0x33 retain to
			// retain box, 0x34 retain to card box.
			if(pm == 0x30){//发卡
				editor.putLong("sendcount",1);
				ttce_log.i(TAG, "写入当前本地发卡总计数：1");
			}else if(pm == 0x31 || pm == 0x32){//弹卡
				editor.putLong("ejectcount",1);
				ttce_log.i(TAG, "写入当前本地弹卡总计数：1");
			}else if(pm == 0x33){//回收到废卡箱
				editor.putLong("retainboxcount",1);
				ttce_log.i(TAG, "写入当前本地回收到废卡箱总计数：1");
			}else if(pm == 0x34){//回收到发卡箱
				editor.putLong("retaincardboxcount",1);
				ttce_log.i(TAG, "写入当前本地回收到发卡箱总计数：1");
			}else{
				ttce_log.e(TAG, "writelocalconfig传入参数异常：pm = " + pm);
			}
			
			editor.apply();
			return OK;
		}
		
		init_array(data,(byte)0);
		// The current serial is compared with the stored one to tell whether the dispenser was
		// replaced; a failed read is no sign of that.
		nRet = K720_GetMachineIDNum(length, data);
		ttce_log.i(TAG, "当前设备序列号："+ ByteToString(data, length[0]));
		strText = sharedPreferences.getString("id","");	
		ttce_log.i(TAG, "本地配置序列号："+ strText);
		
		//对比序列号,检测是否更换了发卡机
		if(nRet == OK && !strText.equals(ByteToString(data, length[0]))){//不一致，表示更换了发卡机
			ttce_log.i(TAG, "发现有更换发卡机记录，尝试更新本地配置信息");
			editor.putString("id", ByteToString(data, length[0]));	
			ttce_log.i(TAG, "写入设备序列号："+ ByteToString(data, length[0]));	
			init_array(data,(byte)0);
			if((nRet = K720_GetMachineDate(length, data)) == OK){
				editor.putString("date", ByteToString(data, length[0]));	
				ttce_log.i(TAG, "写入设备出厂日期："+ ByteToString(data, length[0]));
			}else{
				editor.putString("date","");
				ttce_log.i(TAG, "获取设备出厂日期失败，默认为空");
			}
			// The old dispenser's local counts are dropped; only this event is counted.
			editor.putLong("sendcount",0);
			editor.putLong("ejectcount",0);
			editor.putLong("retainboxcount",0);
			editor.putLong("retaincardboxcount",0);
			if(pm == 0x31 || pm == 0x32){//弹卡
				editor.putLong("ejectcount",1);
			}else if(pm == 0x33){//回收到废卡箱
				editor.putLong("retainboxcount",1);
			}else if(pm == 0x30){//发卡
				editor.putLong("sendcount",1);
			}else if(pm == 0x34){//回收到发卡箱
				editor.putLong("retaincardboxcount",1);
			}			
		}else{//相同，表示没更换发卡机了，可以记录计数
			ttce_log.i(TAG, "未发现有更换发卡机记录");
			m_localsendcount = sharedPreferences.getLong("sendcount", 0);//当前发卡计数
			ttce_log.i(TAG, "当前本地发卡计数：" + m_localsendcount);
			m_localejectcount = sharedPreferences.getLong("ejectcount", 0);//当前弹卡计数
			ttce_log.i(TAG, "当前本地弹卡计数：" + m_localejectcount);
			m_localretainboxcount = sharedPreferences.getLong("retainboxcount", 0);//当前回收到废卡箱计数
			ttce_log.i(TAG, "当前本地回收到废卡箱计数：" + m_localretainboxcount);
			m_localretaincardboxcount = sharedPreferences.getLong("retaincardboxcount", 0);//当前回收到发卡箱计数
			ttce_log.i(TAG, "当前本地回收到发卡箱计数：" + m_localretaincardboxcount);
			// Eject and retain-box events only grow the local counts. They reach the device only
			// when a send or retain-to-card-box event later triggers an upload.
			if(pm == 0x31 || pm == 0x32){//弹卡
				m_localejectcount++;
				editor.putLong("ejectcount",m_localejectcount);
			}else if(pm == 0x33){//回收到废卡箱
				m_localretainboxcount++;
				editor.putLong("retainboxcount",m_localretainboxcount);
			}else{//发卡
				if(pm == 0x30) m_localsendcount++;	
				else if(pm == 0x34) m_localretaincardboxcount++;
				// An upload adds all four local counts to the device totals by read, add and
				// write. For example, local send 9 plus one 0x30 event gives 10, and a device send
				// total of 100 is written back as 110.
				if(m_localsendcount >= 10 || m_localretaincardboxcount >= 10) {//上传本地计数
					nRet = K720_ReadCount(m_sendcount,m_ejectcount,m_retainboxcount,m_retaincardboxcount);
					if(0 == nRet){
						m_sendcount[0] += m_localsendcount;
						m_ejectcount[0] += m_localejectcount;
						m_retainboxcount[0] += m_localretainboxcount;
						m_retaincardboxcount[0] += m_localretaincardboxcount;
						nRet = K720_WriteCount(m_sendcount[0], m_ejectcount[0], m_retainboxcount[0], m_retaincardboxcount[0]);
						if(0 == nRet){
							// Only after the device accepts the write are all four local counts
							// cleared, so none is counted twice.
							ttce_log.i(TAG, "发卡机计数已上传成功，本地计数清0" );	
							editor.putLong("sendcount",0);
							editor.putLong("ejectcount",0);
							editor.putLong("retainboxcount",0);	
							editor.putLong("retaincardboxcount",0);	
						}else{
							ttce_log.e(TAG, "写入发卡机计数失败，错误码：" + nRet);	
							// On failure only the two counts changed in this call are saved; eject
							// and retain-box keep their stored values, so a later upload still
							// includes them.
							editor.putLong("sendcount",m_localsendcount);
							editor.putLong("retaincardboxcount",m_localretaincardboxcount);	
						}
					}else{
						ttce_log.e(TAG, "获取发卡机计数失败，错误码：" + nRet);	
						editor.putLong("sendcount",m_localsendcount);
						editor.putLong("retaincardboxcount",m_localretaincardboxcount);	
					}							
				}else{//不足以上传，保存到本地
					ttce_log.e(TAG, "当前本地发卡计数：" + m_localsendcount + ", 本地回收到发卡箱计数："+ m_localretaincardboxcount + "：不足以上传");
					editor.putLong("sendcount",m_localsendcount);
					editor.putLong("retaincardboxcount",m_localretaincardboxcount);	
				}
			}
		}	
		// apply writes all queued edits together, without waiting for the disk write.
		editor.apply();
		return OK;
	}

/*
 * Turns an integer status from a card dispensing and card reading device into readable message
 * text, in one of two languages picked by a flag. A single static method holds two parallel switch
 * tables, one Chinese and one English, and shares no state between calls. Negative codes cover
 * parameter, serial-port and reply-framing failures. Small positive codes cover command, power and
 * sensor faults. Higher hex codes cover card movement, chip-card, RF-card and card-box conditions.
 * The Chinese table has no default case, while the English table ends in a catch-all, so an
 * unknown code gives different results in the two languages.
 */
// Maps a numeric device error code to its message text, in Chinese or English depending on a language flag.


    /**
     * Returns the message for Error_Code in the language LanguageFlag selects: exactly 0 selects
     * the Chinese table, and every other value, such as 1, 2 or -1, selects English. For example,
     * ErrorCode(0xa0, 1) matches case 0xa0 (160) in the second switch and returns "card box
     * empty", while ErrorCode(0xa0, 0) returns the Chinese empty-card-box text. The code is
     * compared as an int, so a status byte held in a Java byte must be masked with 0xff first.
     * Otherwise 0xa0 arrives as -96 and matches no listed case.
     */
    public static String ErrorCode(int Error_Code ,int LanguageFlag) {
        // Starts as the empty string, and stays so whenever the Chinese switch finds no case,
        // because that switch has no default. Every assignment is a string literal, so the result
        // is never null.
        String msg = "";

        // Only the value 0 chooses Chinese. The else branch takes every other flag value, so an
        // unexpected flag yields English text rather than an error.
        if (LanguageFlag == 0) {
            // Codes missing from this table, such as 9, 0x0f or 0xa8, leave msg at its empty start
            // value.
            switch (Error_Code) {
                // -999 and -998 are listed but assign the empty string, so they return the same
                // text as an unmatched code. They have no English entry and reach the catch-all
                // there.
                case -999:
                    msg = "";
                    break;
                case -998:
                    msg = "";
                    break;
                // -200 is a bad-argument report. The -101 to -122 range covers the serial port:
                // open, parameter setting, read, read length, close, and single-byte and
                // multi-byte writes, then STX and ACK checks on the reply frame and lack of
                // permission on the port.
                case -200:
                    msg = "参数错误";
                    break;
                case -122:
                    msg = "无权限操作串口";
                    break;
                case -121:
                    msg = "STX验证错误";
                    break;
                case -120:
                    msg = "ACK验证错误";
                    break;
                case -107:
                    msg = "串口写入多个字节错误";
                    break;
                case -106:
                    msg = "串口写入单个字节错误";
                    break;
                case -105:
                    msg = "串口关闭错误";
                    break;
                case -104:
                    msg = "串口读取数据长度错误";
                    break;
                case -103:
                    msg = "串口读取数据错误";
                    break;
                case -102:
                    msg = "串口参数设置错误";
                    break;
                case -101:
                    msg = "串口打开错误";
                    break;
                // -3, a card-entry timeout, exists only in this table. In English it falls to the
                // default text.
                case -3:
                    msg = "进卡超时";
                    break;
                case -1:
                    msg = "一般错误";
                    break;
                // Codes 0 to 8 describe the outcome of a command sent to the device: undefined
                // command, bad parameter or data, cannot execute, execution failed, then supply
                // voltage above 13 V or below 10 V, missing main power, and a sensor fault.
                case 0:
                    msg = "未定义的命令";
                    break;
                case 1:
                    msg = "命令参数错误";
                    break;
                case 2:
                    msg = "命令数据错误";
                    break;
                case 3:
                    msg = "命令不能执行";
                    break;
                case 4:
                    msg = "命令执行失败";
                    break;
                case 5:
                    msg = "电源错误，过高>13v";
                    break;
                case 6:
                    msg = "电源错误，过低<10v";
                    break;
                case 7:
                    msg = "主电源过低或不存在";
                    break;
                case 8:
                    msg = "传感器异常";
                    break;
                // 0x0a to 0x0e cover card movement inside the unit: jam, gate opening failure,
                // over-long or short card, and a timeout on rear card entry.
                case 0x0a:
                    msg = "卡片堵塞";
                    break;
                case 0x0b:
                    msg = "打开闸门失败";
                    break;
                case 0x0c:
                    msg = "卡片异常，有长卡";
                    break;
                case 0x0d:
                    msg = "卡片异常，有短卡";
                    break;
                case 0x0e:
                    msg = "后进卡超时";
                    break;
                // 0x21-0x24 are CPU-card failures and 0x30-0x33 are SAM-card failures. Each group
                // is split into reset, a T=0 command, a T=1 capacity request and a T=1 command.
                case 0x21:
                    msg = "CPU卡复位失败";
                    break;
                case 0x22:
                    msg = "T=0的CPU卡片命令执行失败";
                    break;
                case 0x23:
                    msg = "T=1的CPU卡片容量请求失败";
                    break;
                case 0x24:
                    msg = "T=1的CPU卡片命令执行失败";
                    break;
                case 0x30:
                    msg = "SAM卡片复位失败";
                    break;
                case 0x31:
                    msg = "T=0的SAM卡命令执行失败";
                    break;
                case 0x32:
                    msg = "T=1的SAM卡容量请求失败";
                    break;
                case 0x33:
                    msg = "T=1的SAM卡命令执行失败";
                    break;
                // 0x40-0x4a are contactless RF card operations: no card in the RF position, card
                // search, serial-number read, key check, select, read, write, increment and
                // decrement. 0x47 and 0x48 are not defined and return the empty text.
                case 0x40:
                    msg = "射频卡位置无卡,射频卡的操作命令不能执行";
                    break;
                case 0x41:
                    msg = "寻卡失败";
                    break;
                case 0x42:
                    msg = "读序列号失败";
                    break;
                case 0x43:
                    msg = "验证密码错误";
                    break;
                case 0x44:
                    msg = "选择卡片错误";
                    break;
                case 0x45:
                    msg = "读数据失败";
                    break;
                case 0x46:
                    msg = "写数据失败";
                    break;
                case 0x49:
                    msg = "增值失败";
                    break;
                case 0x4a:
                    msg = "减值失败";
                    break;
                // 0x50-0x73 are contact memory-card errors, grouped by chip family and starting
                // with no card in the IC position. The gaps 0x54, 0x55 and 0x6c-0x6f are not
                // listed and return the empty text.
                case 0x50:
                    msg = "IC卡位置无卡片，IC卡命令不能执行";
                    break;
                case 0x51:
                    msg = "AT24系列卡读数据失败";
                    break;
                case 0x52:
                    msg = "AT24系列卡写数据失败";
                    break;
                case 0x53:
                    msg = "AT45DB041卡片复位失败";
                    break;
                case 0x56:
                    msg = "AT88S1608卡片复位失败";
                    break;
                case 0x57:
                    msg = "AT88S1608卡片密码校验错误";
                    break;
                case 0x58:
                    msg = "AT88S1608卡片读数据错误";
                    break;
                case 0x59:
                    msg = "AT88S1608卡片写数据错误";
                    break;
                case 0x5a:
                    msg = "AT88S1608卡片写熔丝错误";
                    break;
                case 0x5b:
                    msg = "AT88S1608卡片初始化认证错误";
                    break;
                case 0x5c:
                    msg = "AT88S1608卡片校验认证错误";
                    break;
                case 0x5d:
                    msg = "AT88S102卡片复位错误";
                    break;
                case 0x5e:
                    msg = "AT88S102卡片校验密码错误";
                    break;
                case 0x5f:
                    msg = "AT88S102卡片报销";
                    break;
                case 0x60:
                    msg = "AT88S102擦拭操作失败";
                    break;
                case 0x61:
                    msg = "AT88S102写操作失败";
                    break;
                case 0x62:
                    msg = "AT88S102设置密码错误";
                    break;
                case 0x63:
                    msg = "AT88S1604复位错误";
                    break;
                case 0x64:
                    msg = "AT88S1604校验密码错误";
                    break;
                case 0x65:
                    msg = "AT88S1604卡片报销";
                    break;
                case 0x66:
                    msg = "AT88S1604擦除错误";
                    break;
                case 0x67:
                    msg = "AT88S1604写错误";
                    break;
                case 0x68:
                    msg = "AT88S1604读错误";
                    break;
                case 0x69:
                    msg = "SLE4442复位错误";
                    break;
                case 0x6a:
                    msg = "SLE4442卡片报销";
                    break;
                case 0x6b:
                    msg = "SLE4442卡片密码错误";
                    break;
                case 0x70:
                    msg = "SLE4428复位失败";
                    break;
                case 0x71:
                    msg = "SLE4428卡片报销";
                    break;
                case 0x72:
                    msg = "SLE4428卡片密码校验错误";
                    break;
                case 0x73:
                    msg = "SLE4428设置密码错误";
                    break;
                // 0x80 and 0x81 report a card leaving the RF position and a card that does not
                // support CID.
                case 0x80:
                    msg = "卡片离开射频位置";
                    break;
                case 0x81:
                    msg = "卡片不支持CID";
                    break;
                // 0xa0-0xa7 describe the box-and-channel mechanism: supply box empty or full,
                // retain box full, channel occupied or empty, a move timeout, a front entry
                // timeout while returning a card to the supply box, and a forced take during
                // ejection. All of these are above 0x7f, so the byte-masking rule in the method
                // comment matters most here.
                case 0xa0:
                    msg = "发卡箱已空，不能发卡";
                    break;
                case 0xa1:
                    msg = "发卡箱已满，不能回收卡片到发卡箱";
                    break;
                case 0xa2:
                    msg = "回收箱已满，不能回收到回收箱";
                    break;
                case 0xa3:
                    msg = "通道有卡，不能做发卡动作";
                    break;
                case 0xa4:
                    msg = "通道无卡，不能做弹卡、回收等动作";
                    break;
                case 0xa5:
                    msg = "卡片移动超时，包括发卡、弹卡、回收等动作";
                    break;
                case 0xa6:
                    msg = "回收到发卡箱时，前端进卡超时";
                    break;
                case 0xa7:
                    msg = "前端弹卡过程中，有强制取卡操作";
                    break;
            }
        } else {
            // Mirrors the Chinese case list except that it omits -999, -998 and -3. Its default
            // gives every other code a fixed text, so this branch never returns an empty string.
            switch (Error_Code) {
                case -200:
                    msg = "Bad Parameter";
                    break;
                case -122:
                    msg = "Have No Right Option Serial";
                    break;
                case -121:
                    msg = "STX Check Error";
                    break;
                case -120:
                    msg = "ACK Check Error";
                    break;
                case -107:
                    msg = "Write data Error";
                    break;
                case -106:
                    msg = "Write one byte Error";
                    break;
                case -105:
                    msg = "Close Serial Error";
                    break;
                case -104:
                    msg = "Read Data length Error";
                    break;
                case -103:
                    msg = "Read Data Error";
                    break;
                case -102:
                    msg = "Set Serial Parameter Error";
                    break;
                case -101:
                    msg = "Open Serial Error";
                    break;
                case -1:
                    msg = "Parameter Error";
                    break;
                case 0:
                    msg = "Undefine Command";
                    break;
                case 1:
                    msg = "Command Parameter Error";
                    break;
                case 2:
                    msg = "Command Data Error";
                    break;
                case 3:
                    msg = "Command Do not Excute";
                    break;
                case 4:
                    msg = "Command Excute Failed";
                    break;
                case 5:
                    msg = "Power Error, Vlotage is exceed 13V";
                    break;
                case 6:
                    msg = "Power Error, Vlotage is less than 10V";
                    break;
                case 7:
                    msg = "Main Power is low or not present";
                    break;
                case 8:
                    msg = "Sensor Error";
                    break;
                case 0x0a:
                    msg = "Card jam";
                    break;
                case 0x0b:
                    msg = "Open the valve failure";
                    break;
                case 0x0c:
                    msg = "Card Error,have long Card";
                    break;
                case 0x0d:
                    msg = "Card Error,have short Card";
                    break;
                case 0x0e:
                    msg = "Back Enter Card TimeOut";
                    break;
                case 0x21:
                    msg = "CPU Card Reset Failed";
                    break;
                case 0x22:
                    msg = "T=0 CPU Card Command Excute Failed";
                    break;
                case 0x23:
                    msg = "T=1 CPU Card request Memory Failed";
                    break;
                case 0x24:
                    msg = "T=1 CPU Card Command Excute Failed";
                    break;
                case 0x30:
                    msg = "SAM Card Reset Failed";
                    break;
                case 0x31:
                    msg = "T=0 SAM Card Command Excute Failed";
                    break;
                case 0x32:
                    msg = "T=1 SAM Card request Memory Failed";
                    break;
                case 0x33:
                    msg = "T=1 SAM Card Command Excute Failed";
                    break;
                // Same RF group as the Chinese table. The gap at 0x47-0x48 reaches the default
                // text here instead of returning empty.
                case 0x40:
                    msg = "No Card in RF Position,RF Option Command  Do not Excute";
                    break;
                case 0x41:
                    msg = "Detect Card Failed";
                    break;
                case 0x42:
                    msg = "Get Card ID Failed";
                    break;
                case 0x43:
                    msg = "Verify PassWord Failed";
                    break;
                case 0x44:
                    msg = "Choose Card Error";
                    break;
                case 0x45:
                    msg = "Read Data Failed";
                    break;
                case 0x46:
                    msg = "Write Data Failed";
                    break;
                case 0x49:
                    msg = "Increase Value Failed";
                    break;
                case 0x4a:
                    msg = "Decrease Value Failed";
                    break;
                // Contact memory-card group. Unlisted codes inside 0x50-0x73 reach the default
                // below, where the Chinese branch returns empty for them.
                case 0x50:
                    msg = "IC Card Position have no Card，IC Card Command Do not Excute";
                    break;
                case 0x51:
                    msg = "AT24 Type Card Read Data Failed";
                    break;
                case 0x52:
                    msg = "AT24 Type Card Write Data Failed";
                    break;
                case 0x53:
                    msg = "AT45DB041 Card Reset Failed";
                    break;
                case 0x56:
                    msg = "AT88S1608 Card Reset Failed";
                    break;
                case 0x57:
                    msg = "AT88S1608 Card Verify PassWord Error";
                    break;
                case 0x58:
                    msg = "AT88S1608 Card Read Data Error";
                    break;
                case 0x59:
                    msg = "AT88S1608 Card Write Data Error";
                    break;
                case 0x5a:
                    msg = "AT88S1608 Card Write Fuse Error";
                    break;
                case 0x5b:
                    msg = "AT88S1608 Card Initialization Verify Error";
                    break;
                case 0x5c:
                    msg = "AT88S1608 Card Verify Authentication Error";
                    break;
                case 0x5d:
                    msg = "AT88S102 Card Reset Error";
                    break;
                case 0x5e:
                    msg = "AT88S102 Card Verify PassWord Error";
                    break;
                case 0x5f:
                    msg = "AT88S102 Card Damage";
                    break;
                case 0x60:
                    msg = "AT88S102 Card Erase Option Failed";
                    break;
                case 0x61:
                    msg = "AT88S102 Card Write Option Failed";
                    break;
                case 0x62:
                    msg = "AT88S102 Card Set PassWord Error";
                    break;
                case 0x63:
                    msg = "AT88S1604 Card Reset Error";
                    break;
                case 0x64:
                    msg = "AT88S1604 Card Verify PassWord Error";
                    break;
                case 0x65:
                    msg = "AT88S1604 Card Damage";
                    break;
                case 0x66:
                    msg = "AT88S1604 Card Erase Option Failed";
                    break;
                case 0x67:
                    msg = "AT88S1604 Card Write Option Failed";
                    break;
                case 0x68:
                    msg = "AT88S1604 Card Read Option Failed";
                    break;
                case 0x69:
                    msg = "SLE4442 Card Reset Error";
                    break;
                case 0x6a:
                    msg = "SLE4442 Card Damage";
                    break;
                case 0x6b:
                    msg = "SLE4442 Card PassWord Error";
                    break;
                case 0x70:
                    msg = "SLE4428 Card Reset Error";
                    break;
                case 0x71:
                    msg = "SLE4428 Card Damage";
                    break;
                case 0x72:
                    msg = "SLE4428 Card Verify PassWord Error";
                    break;
                case 0x73:
                    msg = "SLE4428 Card Set PassWord Error";
                    break;
                case 0x80:
                    msg = "Card leave RF Position";
                    break;
                case 0x81:
                    msg = "No Suuport CID";
                    break;
                // Card box and channel states. Some English texts are shorter than their Chinese
                // ones: 0xa6 says only "enter card timeout", without the context of returning a
                // card to the supply box.
                case 0xa0:
                    msg = "card box empty";
                    break;
                case 0xa1:
                    msg = "card box full";
                    break;
                case 0xa2:
                    msg = "retain box full";
                    break;
                case 0xa3:
                    msg = "channel have card, do not send card";
                    break;
                case 0xa4:
                    msg = "channel have no card, do not eject or retain card";
                    break;
                case 0xa5:
                    msg = "move card timeout";
                    break;
                case 0xa6:
                    msg = "enter card timeout";
                    break;
                case 0xa7:
                    msg = "force take card while eject card";
                    break;
                // Takes every code not listed above. That includes -3, -999, -998, gaps such as 9
                // or 0x47, and the negative values an unmasked status byte produces, for example
                // -96 in place of 0xa0.
                default:
                    msg = "Undefine Error Code";
                    break;
            }
        }
        // Single exit for both branches. msg holds a table entry, the untouched empty start value
        // from the Chinese branch, or the English catch-all text.
        return msg;
    }
}

/*
 * Controls a serially attached device at address 0–15 by framing short commands, sending them,
 * checking the replies and decoding status bytes. Each frame is STX, two address characters, a
 * two-byte length, the payload, 0x03 and an XOR byte. The _ex methods each do one exchange, and
 * the public wrappers repeat them a few times. K720_AutoTestMac must succeed first, because it
 * stores the address in static m_MacAddr, which K720_SendCard then uses for its sensor queries and
 * commands. Every exchange writes a hex trace of its latest frame into RecordInfo[0], so callers
 * must pass an array with at least one slot.
 */
package FendaTor;
import android.util.Log;

public class K720_Serial
{	
	/**
	 * OK and the negative codes come from framing and checks in this class, and CardBoxEmpty,
	 * HaveCard, MoveCardTimeOut and null_respon are returned only by K720_SendCard. Device codes
	 * taken from reply byte 7 are returned unchanged, so callers get device and local results as
	 * one int.
	 */
	static int ERR = -1;
	static int OK = 0;
	static byte ENQ = 0x05;
	static int ACK = 0x06;
	static byte STX = 0x02;
	static int Bad_Parameter = -200;
	static int Bad_CheckAck = -120;
	static int CardBoxEmpty = 0xa0;
	static int HaveCard = 0xa3;
	static int MoveCardTimeOut = 0xa5;
	static int null_respon = 0xac;
	public static String TAG="k7x0"; 
	private static boolean Debug = true;
	
	/**
	 * Address of the last device that answered K720_AutoTestMac_ex with ACK. K720_SendCard sends
	 * to this address, so it stays 0 until that test succeeds.
	 */
	public static byte m_MacAddr = 0;
	
	/**
	 * Pause in milliseconds between K720_SensorQuery retries and between the steps and polls of
	 * K720_SendCard; m_loop_time is the number of K720_SensorQuery attempts.
	 */
	private static int m_sleeptime = 300;
	private static int m_loop_time = 3;
	
	/**
	 * Written only by K720_GetVersion after a successful version read.
	 */
	private static boolean m_k750_h_flag = false;
	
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
			return RecvBuf[7];
		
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
			return RecvBuf[7];
		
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
			return RecvBuf[7];
		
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
		SendBuf[3] = (byte)0x00; 
		SendBuf[4] = 0x02;
		SendBuf[5] = (byte)0x47; //版本号获取
		SendBuf[6]= (byte)0x56;
		SendBuf[7]=(byte)0x03;
	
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
		SendBuf[3] = (byte)0x00; 
		SendBuf[4] = 0x02;
		SendBuf[5] = (byte)0x47; //版本号获取
		SendBuf[6]= (byte)0x52;
		SendBuf[7]=(byte)0x03;
	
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
	
}

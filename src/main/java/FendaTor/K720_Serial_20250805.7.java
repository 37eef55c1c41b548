/*
 * Drives a card dispenser over a serial link using framed commands. Each frame is STX, two ASCII
 * address bytes, a two-byte length, the command letters, ETX and an XOR checksum. Public entry
 * points build and send the frame, then read the reply through CommandEX_Addr or ReceiveDatatest.
 * The higher-level card moves (K720_SendCard, K720_SendCard_ex, K720_Eject) read the status with
 * K720_SensorQuery, send an FC command, then poll the status until a channel bit changes or the
 * timeout ends. The moves address the device through the static m_MacAddr, which K720_AutoTestMac
 * sets, so that call has to succeed first for any address other than 0.
 */
package FendaTor;
import android.util.Log;

public class K720_Serial_20250805
{
	// //////////////////////////////////定义错误编码//////////////////////////////////
	static int ERR 								= (-1);		// 错误 
	static int OK  								= 0;		// 成功
	
	static byte ENQ 							= (byte)(5); 				// The response control code is for query control codes.
	/**
	 * Declared int while ENQ and STX are byte; comparing it with a received byte still works
	 * because the value 6 is the same after sign extension.
	 */
	static int  ACK                             = (byte)(6);
	static byte STX								= (byte) 0x02;				// Start of command 
	/////////////////////////////////////新增错误代码////////////////////////////////////
	static int Bad_CheckAck = -120;
	/////////////////////////////////////////////////////////////////////////////////////////////
	static int Bad_Parameter = -200;
	static int CardBoxEmpty 		= 160;
	static int HaveCard          = 163;
	static int HaveNoCard 		= 164;
	static int MoveCardTimeOut 	= 165;
	static int EjectCardTimeout  = 168;
	static int null_respon       = 172;
	public static String TAG = "k7x0";
	/**
	 * Static, so one address is shared by every instance and thread; only K720_AutoTestMac changes
	 * it, and only after the ACK check passes.
	 */
	public static byte       m_MacAddr = (byte)(0x00);	// 终端地址 
	
	/**
	 * Milliseconds; also used as the pause between status polls in the card-moving loops.
	 */
	private static int m_sleeptime              = 300;    // 循环查询命令时，每次循环等待的时间
	private static int m_loop_time              = 3;      // 重复发送命令的次数
	/**
	 * Static and shared; K720_GetVersion rewrites it after every successful version read.
	 */
	private static boolean m_k750_h_flag        = false;  // 是否为h机型标志
	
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
            SendBuf[2] = (byte)((byte)(0x30) + MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)((byte)(0x30) + MacAddr - 10);
        }
        // data length high
        SendBuf[3] = 0;
        // data length  low
        SendBuf[4] = 2;
        // order
        SendBuf[5] = (byte)'F';
        SendBuf[6] = (byte)'R';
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
        return RecvBuf[7];
			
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
            SendBuf[2] = (byte)((byte)(0x30) + MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)((byte)(0x30) + MacAddr - 10);
        }
        // data length high
        SendBuf[3] = 0;
        // data length  low
        SendBuf[4] = 2;
        // order
        SendBuf[5] = (byte)'R';
        SendBuf[6] = (byte)'S';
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
            SendBuf[2] = (byte)((byte)(0x30) + MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)((byte)(0x30) + MacAddr - 10);
        }
        // data length high
        SendBuf[3] = 0;
        // data length  low
        SendBuf[4] = 2;
        // order
        SendBuf[5] = (byte)'G';
        SendBuf[6] = (byte)'V';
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
			cmd[0] = (byte)'R';
			cmd[1] = (byte)'S';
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
		cmd[0] = (byte)'F';
		cmd[1] = (byte)'C';
		cmd[2] = (byte)'7';
		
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
					cmd[0] = (byte)'R';
					cmd[1] = (byte)'E';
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
			cmd[0] = (byte)'R';
			cmd[1] = (byte)'S';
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
		m_cmd[0] = (byte)0x02;
		if ((m_MacAddr >= 0) && (m_MacAddr <= 9))          //addr range:0~9 --> 0x30 0x30~0x39
        {
            m_cmd[1] = 0x30;
            m_cmd[2] = (byte)((byte)(0x30) + m_MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            m_cmd[1] = 0x31;
            m_cmd[2] = (byte)((byte)(0x30) + m_MacAddr - 10);
        }
		m_cmd[3] = 0x00;
		m_cmd[4] = 0x03;
		m_cmd[5] = (byte)0x46;
		m_cmd[6] = (byte)0x43;
		m_cmd[7] = (byte)0x37;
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
            m_cmd[2] = (byte)((byte)(0x30) + m_MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            m_cmd[1] = 0x31;
            m_cmd[2] = (byte)((byte)(0x30) + m_MacAddr - 10);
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
            m_cmd[2] = (byte)((byte)(0x30) + m_MacAddr);
        }
        else                                           //addr range:10~15 --> 0x31 0x30~0x35
        {
            m_cmd[1] = 0x31;
            m_cmd[2] = (byte)((byte)(0x30) + m_MacAddr - 10);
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
			cmd[0] = (byte)'R';
			cmd[1] = (byte)'S';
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
       	
		cmd[0] = (byte)'F';
        cmd[1] = (byte)'C';
		if (_PM == 0x30){
			cmd[2] = (byte)'4';                 //强行拿走
		}else {
			cmd[2] = (byte)'0';                 //正常退卡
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
					cmd[0] = (byte)'R';
					cmd[1] = (byte)'E';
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
	
}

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
package FendaTor;
import android.util.Log;

public class K720_Serial_20250805 {

	/**
	 * Result codes: OK is success, while the negative values and the 161 to 172 values below let
	 * callers tell each failure apart.
	 */
	static int 	 ERR = -1 ;
	static int 	 OK = 0;
	
	static byte  STX = 0x02;
	
	static int Bad_Parameter = -200;
	
	
	/**
	 * Each of these is returned when a precheck or a poll finds the matching condition in the
	 * sensor bytes.
	 */
	static int CardBoxFull=161;
	static int RetainBoxFull=162;
	static int HaveNoCard=164;
	static int EnterCardTimeOut=166;
	static int RetainCardBoxTimeout=169;
	static int RetainRetainBoxTimeout=170;
	static int offline = 171;

	/**
	 * Returned only after the RE reset in a retain poll loop; K720_MoveCard_ex treats it as the
	 * one result worth trying again.
	 */
	static int null_respon = 172;
	
	/**
	 * Timeouts in milliseconds, compared against differences of System.currentTimeMillis; at 300
	 * ms per poll, 8000 allows about 26 sensor polls.
	 */
	static int SendCard_Time = 14000;
	static int EjectCard_Time = 8000;
	static int RetainCard_Time = 8000;
	
	
	//VT检测命令反馈
	static byte IDLE=0x30;
	/**
	 * Codes written by K720_CheckCardPosition; each group reuses the ASCII digits from 0x30 up, so
	 * a value only has meaning together with the array it came from.
	 */
	static byte FAULT=0x31;
	static byte READY_FAILED=0x32;
	static byte SENDINGCARD=0x33;
	static byte RETAININGCARD=0x34;
	static byte SENDCARD_FAILED=0x35;
	static byte RETAINCARD_FAILED=0x36;
	
	static byte OVERLAP=0x30;
	static byte JAM=0x31;
	static byte MEDIAPRESENT=0x32;
	static byte MEDIANOTPRESENT=0x33;
	static byte MEDIAENTERING=0x34;
	
	static byte CARDBOXEMPTY=0x30;
	static byte CARDBOXLESS=0x31;
	static byte CARDBOXMORE=0x32;
	static byte CARDBOXNOTFULL=0x33;
	static byte CARDBOXFULL=0x34;
	
	
	static byte RETAINBOXNOTFULL=0x30;
	static byte RETAINBOXFULL=0x31;
	
	

	public static String TAG = "k7x0";
	
	/**
	 * Device address used by every high-level method; the frame builders accept only 0 to 15 and
	 * return Bad_Parameter otherwise.
	 */
	public static byte m_MacAddr=0;
	
	/**
	 * Pause in ms before each command and between sensor polls, which sets how finely the wait
	 * loops notice a change.
	 */
	private static int m_sleeptime=300;
	
	/**
	 * When true, K720_MoveCard calls K720_ForceMove after a failed first move and before its
	 * retry.
	 */
	private static boolean m_k750_h_flag=false;

	 
	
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
	 if(_PM==(byte)0x30){
			ttce_log.i(TAG,"start send card");
			return K720_SendCard(SendCard_Time);
		}
		else if(_PM==(byte)0x31){
			ttce_log.i(TAG,"start eject card to front");
			return K720_Eject((byte)0x30,EjectCard_Time);
		}
		else if(_PM==(byte)0x32){
			ttce_log.i(TAG,"start eject card");
			return K720_Eject((byte)0x31,EjectCard_Time);
		}
		else if(_PM==(byte)0x33){
			ttce_log.i(TAG,"start retain card to retain box");
			return K720_RetainToRetainBox(RetainCard_Time);
		}
		else if(_PM==(byte)0x34){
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
		if(_PM==(byte)0x30){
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
		// zero gives Bad_Parameter, and any byte 5 other than 0x50 returns byte 8. That byte is
		// sign-extended, so values from 0x80 up come back negative.
		if (RecvBuf[6] != SendBuf[5])
			return ERR;
		if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 0x50)
			return RecvBuf[8];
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
			return RecvBuf[8];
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
			return RecvBuf[8];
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
	
	
	
	
}

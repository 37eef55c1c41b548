/*
 * Drives a K720 card dispenser over a serial link by building framed commands, sending them and
 * validating the framed reply. Each command method encodes a board address from 0 to 15 as two
 * ASCII digits and fills a frame of STX, address, length, command bytes, ETX and checksum. It then
 * calls SendData and then CommandEX_Addr, and checks the echoed command and the positive or
 * negative marker in the reply. Wrappers without an address use the shared m_MacAddr, and the
 * status checks retry up to three times. K720_ForceMove reads the sensors first, so the move
 * command is issued only when the channel holds a card.
 */
package FendaTor;

public class K720_Serial
{

	/**
	 * ERR is returned when the reply does not echo the command. Bad_Parameter covers an address
	 * outside 0–15 and also a negative reply whose error byte is 0. HaveNoCard is returned by
	 * K720_ForceMove when the channel is empty.
	 */
	static int ERR					= -1;
	static int OK					= 0;	
	/**
	 * Every frame starts with STX and ends with 0x03 (ETX) just before the checksum byte.
	 */
	static byte STX					= 0x02;
	static int Bad_Parameter        = -200;
	static int HaveNoCard           = 164;	
	// 设备状态
	static byte IDLE 				= 0x30;		// 空闲
	/**
	 * The device codes are ASCII digits, so IDLE through RETAINCARD_FAILED read as '0'–'6', the
	 * characters returnstatus switches on. The channel, card box and retain box groups restart at
	 * '0' because each is written to its own output array.
	 */
	static byte FAULT 				= 0x31;		// 设备故障
	static byte READY_FAILED 		= 0x32;		// 准备卡失败
	static byte SENDINGCARD 		= 0x33;		// 正在发卡
	static byte RETAININGCARD 		= 0x34;		// 正在收卡
	static byte SENDCARD_FAILED 	= 0x35;		// 发卡失败
	static byte RETAINCARD_FAILED   = 0x36;		// 收卡失败
	
	// 通道状态
	static byte OVERLAP 			= 0x30;		// 重叠卡
	static byte JAM 				= 0x31;		// 卡堵塞
	static byte MEDIAPRESENT 		= 0x32;		// 读卡位有卡
	static byte MEDIANOTPRESENT 	= 0x33;		// 通道无卡
	static byte MEDIAENTERING 		= 0x34;		// 前端有卡
	
	// 卡箱状态
	static byte CARDBOXEMPTY	 	= 0x30;		// 卡箱空
	static byte CARDBOXLESS  		= 0x31;		// 卡箱少卡
	static byte CARDBOXMORE  		= 0x32;     // 卡箱足
	static byte CARDBOXNOTFULL  	= 0x33;     // 卡箱预满
	static byte CARDBOXFULL  	    = 0x34;     // 卡箱满
	
	// 回收箱状态
	static byte RETAINBOXNOTFULL	= 0x30;     // 回收箱未满
	static byte RETAINBOXFULL       = 0x31;     // 回收箱满
	
	/**
	 * This is the default board address for every wrapper without a MacAddr parameter. Being
	 * static, one value is shared by all instances, while synchronized only locks the instance.
	 */
	public static byte  m_MacAddr = 0x00;
	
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
		   // maps to Bad_Parameter. Any other non-positive reply returns byte 8 as a signed value.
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
            	return RecvBuf[8];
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
            	   return RecvBuf[8];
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
            	   return RecvBuf[8];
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
            	   CopyArray(data, 0, RecvBuf, 9, (int)RecvBuf[8] & 0xFF);
            	   length[0] = RecvBuf[8];
            	   return OK;
               }
               else //错误码序号
            	   return RecvBuf[8];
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
		   SendBuf[4] = (byte)(0x03+((int) length&0xFF));  //长度低
		   SendBuf[5] = (byte)0x90;  //指令的字节
		   SendBuf[6] = 0x31;  //指令的字节
		   SendBuf[7] = length;
		   try
		   {
	            System.arraycopy(data, 0, SendBuf, 8, (int) length&0xFF);  
		   }
		   catch (Exception e)
		   {
		   }
		   
		   // 长度按无符号字节处理
		   int dataLen = (int) length & 0xFF;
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
            	return RecvBuf[8];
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
            	   CopyArray(data, 0, RecvBuf, 9, (int)RecvBuf[8] & 0xFF);
            	   length[0] = RecvBuf[8];
            	   return OK;
               }
               else //错误码序号
            	   return RecvBuf[8];
           }
	}
}

/*
 * Builds fixed-layout command frames for an S50/S70 card module at bus address 0 to 15, sends each
 * through SendData, reads the reply with CommandEX_Addr, and turns the reply into a return code.
 * Every method follows the same order: check the arguments, fill SendBuf, send it, write a hex TX
 * trace into RecordInfo[0], read the reply, then check the reply bytes. SendBuf holds STX, two
 * address digits, a two-byte length, two command bytes, the parameters, the byte 3, and then
 * CalXOR of all the bytes before it. The methods are synchronized, so on one instance two
 * send-and-reply exchanges never interleave across threads. Callers must pass a RecordInfo array
 * with at least one element.
 */
package FendaTor;

public class K720_Serial_back
{
	/**
	 * These are the shared return codes. OK means success, and ERR means the reply echoed a
	 * different command byte. Bad_Parameter marks rejected arguments, or a reply with 0x4E at
	 * RecvBuf[5] and 0 at RecvBuf[8]. Any other non-zero result comes either from SendData or
	 * CommandEX_Addr, or from the device byte RecvBuf[8].
	 */
	static int ERR = -1;
	static int OK = 0;
	/**
	 * STX is the first byte of every outgoing frame.
	 */
	static byte STX = 0x02;
	static int Bad_Parameter = -200;
	/* ----------------------------------------------------------------------------------------------
	 * 函数名称：K720_S50Halt
	 * 功能描述：让所有ready状态的S50卡进入halt状态，为下次寻卡做准备	
	 * 输入参数：MacAddr，模块地址
	 *           RecordInfo,用以记录操作信息
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 * ---------------------------------------------------------------------------------------------*/
	
	public synchronized int K720_S50Halt(byte MacAddr,String[] RecordInfo)
	{
		// The halt frame is 9 bytes, so it fits the 10-byte buffer. RecvBuf gives CommandEX_Addr
		// 40 bytes for the reply, and msgDataLen[0] is what the reading methods below use as the
		// reply length.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];	
		int nSendLen = 0;
		
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		// An address outside 0 to 15 returns before anything is sent, so RecordInfo is left
		// untouched.
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			// Addresses 10 to 15 become ASCII '1' plus a second digit: 12 gives 49 and 48+2 = 50.
			// Addresses 0 to 9 become '0' and '0'+n: 7 gives 0x30, 0x37.
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else{SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
	
		// Bytes 3 and 4 hold the count of bytes from SendBuf[5] through the last parameter. Here
		// that is only the two command bytes 0x3B, 0x38, hence 2.
		SendBuf[3] = 0;
		
		SendBuf[4] = 0x02;
		
		SendBuf[5] = 0x3B;
		
		SendBuf[6] = 0x38;
		
		// The byte 3 closes the body. CalXOR is given 8, so the checksum covers bytes 0 to 7 and
		// lands at index 8, making 9 bytes in all.
		SendBuf[7] = 3;		
		
		SendBuf[8] = CalXOR(SendBuf,8);
		
		nSendLen = 9;

		}
		
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		// A send failure passes through unchanged, and no TX trace is written.
		if(nRet != OK )
	  return nRet;
	
		// The trace is rebuilt from scratch with one ByteToString per sent byte. It is written
		// only after a successful send and before the reply is read, so CommandEX_Addr receives
		// the array already holding it.
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		// A read failure returns CommandEX_Addr's code unchanged.
		if(nRet != OK)
	 return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			// Reply byte 6 must echo the command byte SendBuf[5], here 0x3B. Anything else is
			// treated as a reply to another command.
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				// Status 0x4E with code 0 is mapped to Bad_Parameter, because returning RecvBuf[8]
				// would give 0 and read as OK.
				return Bad_Parameter;
			}else if(RecvBuf[5] != 0x50)
			{   
				// Any status other than 0x50 returns the device byte RecvBuf[8] as the result.
				// Status 0x50 falls through to OK.
				return RecvBuf[8];
			}
		}
	
		return OK;
	}
	
	
	
	
	/*------------------------------------------------------------------------------ 
	 *函数名称：K720_S70DetectCard 
	 *功能描述：寻找在天线范围内的S70卡           
	 *输入参数: MacAddr,模块地址  
	 *          RecordInfo,用以记录操作信息
	 *输出参数：无  
	 *返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70DetectCard(byte MacAddr,String[] RecordInfo)
	{		
		// This uses the same 9-byte layout as the halt frame, with command bytes 0x3C, 0x30. Every
		// S70 command here uses 0x3C as the byte the reply must echo.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];	
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else{SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}

			SendBuf[3] = 0;
			
			SendBuf[4] = 0x02;
			
			SendBuf[5] = 0x3C;
			
			SendBuf[6] = 0x30;
			
			SendBuf[7] = 3;
			
			SendBuf[8] = CalXOR(SendBuf,8);
			
			nSendLen = 9;
		}
		//发送指令
		nRet = SendData(SendBuf, 9);
		// SendData is given the literal 9, which equals nSendLen, and the trace loop uses
		// nSendLen.
		if(nRet != OK )
	  return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	 return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8];
			}
		}
	
		return OK;
					
	}
	

	/*------------------------------------------------------------------------------ 
	 *函数名称：K720_S70GetCardID()
	 *功能描述：对寻找到的卡片进行防冲突处理          
	 *输入参数:MacAddr,模块地址
	           RecordInfo,用以记录操作信息
	 *输出参数：CardID,卡号
	 *返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	
	public synchronized int K720_S70GetCardID(byte MacAddr,byte[] CardID,String[] RecordInfo)
	{
		// The command is 0x3C, 0x31. On success the card number is taken from the reply body, not
		// just from the status.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];	
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   
				SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);
			}
			else
			{
				SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	
			}
	
			SendBuf[3] = 0;
			
			SendBuf[4] = 0x02;
			
			SendBuf[5] = 0x3C;
			
			SendBuf[6] = 0x31;
			
			SendBuf[7] = 3;		
			
			SendBuf[8] = CalXOR(SendBuf,8);
			
			nSendLen = 9;
		}
		
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK )
		    return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	   return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8];
			}
		}
		
		// This copies msgDataLen[0]-10 bytes, starting at RecvBuf[8], into CardID, so CardID must
		// hold at least that many. For example, a reported length of 14 copies 4 bytes. Every
		// error path above returns before CardID is touched.
		CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0]-10);
		return OK;
		
	}
	
	
	
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70LoadSecKey
	 * 功能描述：把密码装载到模块中
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	 *			RecordInfo,用以记录操作信息
	 *		    SectorAddr,扇区地址
	 *			_KeyType,密码类型
	 *			_Key,秘钥(6字节)
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70LoadSecKey(byte MacAddr,byte SectorAddr,byte _KeyType,
			byte[] _Key,String[] RecordInfo)
	{
		// The frame is 17 bytes. Its length byte is 0x0A, which is 2 command bytes + sector + key
		// type + 6 key bytes. The byte 3 sits at index 15 and the checksum at 16.
		byte[] SendBuf = new byte[18];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
	
			SendBuf[3] = 0;
			
			SendBuf[4] = 0x0A;
			
			SendBuf[5] = 0x3C;
			
			SendBuf[6] = 0x32;
			
			// SectorAddr and _KeyType go into bytes 7 and 8 exactly as given.
			SendBuf[7] = SectorAddr;
			
			SendBuf[8] = _KeyType;

			// Exactly 6 key bytes are copied from _Key into bytes 9 to 14, so _Key needs at least
			// 6 elements.
			CopyArray(SendBuf, 9, _Key, 0, 6);

			SendBuf[15] = 3;
			
			SendBuf[16] = CalXOR(SendBuf,16);
			
			nSendLen = 17;
		}
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK )
		 return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	  return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8];
			}
		}
		return OK;
	}
	
	
	
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70ReadBlock
	 * 功能描述：读S70块数据区          
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
	           SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间(扇区0~31时为0~3)
	 * 输出参数：BlockData,返回数据
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70ReadBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,
			byte[] BlockData,String[] RecordInfo)
	{
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		byte Addr;
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);}
		}

		// Sector and block ranges are checked after the address digits are written but before any
		// send, so a bad value returns Bad_Parameter with nothing transmitted.
		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return  Bad_Parameter;
		}

		// Sectors 0 to 31 have 4 blocks each and map to absolute block Sector*4+Block, so sector 5
		// block 2 gives 22. Sectors 32 to 39 have 16 blocks each, numbered from 128, so sector 35
		// block 10 gives 3*16+128+10 = 186.
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			// Results from 128 to 255 overflow a signed byte. The cast keeps the low 8 bits, so
			// 186 is stored as -70 (0xBA), and the frame still carries the unsigned block number.
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;;
		
		// Length 3 counts the two command bytes 0x3C, 0x33 plus the one address byte.
		SendBuf[4] = 0x03;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x33;
		
		SendBuf[7] = Addr;
		
		SendBuf[8] = 3;
		
		SendBuf[9] = CalXOR(SendBuf,9);
		
		nSendLen = 10;
		
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
	   return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";				
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	  return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8];
			}
		}
		
		// The block data is copied from RecvBuf[8] onward, msgDataLen[0]-10 bytes, the same way as
		// in K720_S70GetCardID, so BlockData must be large enough for that count.
		CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0]-10);
		
		return OK;
	}
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70WriteBlock
	 * 功能描述：写S70数据至块数据区
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
			   SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间
	           BlockData,待写的数据
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70WriteBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,
			byte[] BlockData,String[] RecordInfo)
	{
		// The 26-byte frame carries one absolute block address and 16 data bytes. Its length 19 is
		// 2 command bytes + address + 16 data bytes.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		byte Addr;
		
		SendBuf[0] = STX;
		
		if((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
		}

		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return Bad_Parameter;
		}
		
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			// This uses the same sector-to-block mapping as the read, so a read and a write with
			// the same arguments address the same block.
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;;

		SendBuf[4] = 19;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x34;
		
		SendBuf[7] = Addr;

		// Exactly 16 bytes from BlockData fill bytes 8 to 23, so BlockData needs at least 16
		// elements.
		CopyArray(SendBuf, 8, BlockData, 0, 16);
		
		SendBuf[24] = 3;
		
		SendBuf[25] = CalXOR(SendBuf,25);
		
		nSendLen = 26;
		

		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
	   return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	  return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8];
			}
		}
	return OK;
	}
	
	
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70InitValue
	 * 功能描述：写初始值至S70块中
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
			   SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间
	           BlockData,初始值(4字节)
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70InitValue(byte MacAddr,byte SectorAddr,byte BlockAddr,
			byte[] BlockData,String[] RecordInfo)
	{
		
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		byte Addr;
		SendBuf[0] = STX;
		if((MacAddr < 0) || (MacAddr > 15))
		{		
			return Bad_Parameter;
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
		}

		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return Bad_Parameter;
		}
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;;
		
		// Length 19 matches the write command, because the 4-byte value is expanded below into a
		// full 16-byte block.
		SendBuf[4] = 19;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x35;
		
		SendBuf[7] = Addr;
		
		//值块格式：值、值取反、值，再接地址、地址取反交替
		CopyArray(SendBuf, 8, BlockData, 0, 4);
		
		// Bytes 8 to 11 hold the value, 12 to 15 its bitwise complement, and 16 to 19 the value
		// again. For example, value bytes 01 00 00 00 give FE FF FF FF in the middle copy. Only
		// the first 4 bytes of BlockData are read.
		for(int i=0; i < 4; i++)
			SendBuf[12+i] = (byte)(~BlockData[i]);
	
		CopyArray(SendBuf, 16, BlockData, 0, 4);
		
		// Bytes 20 to 23 alternate Addr and ~Addr. For example, block 22 (0x16) gives 0x16, 0xE9,
		// 0x16, 0xE9.
		for(int i=0; i<4; i++)
		{		
			if(i%2 == 0)
				SendBuf[20+i] = Addr;
			else
				SendBuf[20+i] = (byte)(~Addr);
		}
		
		SendBuf[24] = 3;
		
		// The checksum covers bytes 0 to 24, including the byte 3 at index 24, and is written at
		// index 25.
		SendBuf[25] = CalXOR(SendBuf,25);
		
		nSendLen = 26;

		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
		   return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);	
		}
		RecordInfo[0] += "\r\n";						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
		 return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8];
			}
		}
		return OK;
	}
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70Increment
	 * 功能描述：增值操作
    	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
			   SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间
	           BlockData,增值操作的值(4字节)
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70Increment(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,
			String[] RecordInfo)
	{
	
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		byte Addr;
		SendBuf[0] = STX;
		if((MacAddr < 0) || (MacAddr > 15))
		{		
			return Bad_Parameter;
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
		}

		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return Bad_Parameter;
		}
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;

		// Length 7 is the two command bytes 0x3C, 0x36 + address + 4 value bytes. Only the first 4
		// bytes of BlockData are sent, and the frame totals 14 bytes.
		SendBuf[4] = 7;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x36;
		
		SendBuf[7] = Addr;

		CopyArray(SendBuf, 8, BlockData, 0, 4);
		
		SendBuf[12 ] = 3;
		
		// The checksum covers bytes 0 to 12, including the byte 3 at index 12.
		SendBuf[13] = CalXOR(SendBuf,13);
		
		nSendLen = 14;

		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
		 return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);		
		}
		RecordInfo[0] += "\r\n";				
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
		 return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			// As with every command here, a reply whose byte 6 is not 0x3C is rejected before its
			// status is looked at.
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8];
			}
		}
		return OK;
	}
	
}

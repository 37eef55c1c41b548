package FendaTor;

// Command builders for the K720 reader: each one sends a request, collects the reply
// and copies out its payload. Covers the ISO 15693 tag and lock operations and the
// contact CPU card power-on and APDU exchange.
public class K720_Serial {
	/**********************************************************************/
	/*          错误码                                                    */
	/**********************************************************************/
	static int ERR = -1; // 通用错误
	static int OK = 0;

	static byte STX = 0x02;

	static int Bad_Parameter = -200; // 参数错误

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
			SendBuf[1] = (byte) 0x30;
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
		SendBuf[5] = (byte) 'H';
		SendBuf[6] = '4';

		if (bUid) 
		{
			SendBuf[7] = (byte) '"';
			try 
			{
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception e) 
			{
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
			return RecvBuf[8];

		try 
		{
			System.arraycopy(RecvBuf, 8, Message, 0, 15);
		}
		catch (Exception e)
		{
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
			SendBuf[1] = (byte) 0x30;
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
		SendBuf[5] = (byte) 'H';
		SendBuf[6] = '5';

		if (bUid) 
		{
			SendBuf[7] = (byte) '"';
			try 
			{
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception e) 
			{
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

		nSendLen = 11 + n + 2;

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
			return RecvBuf[8];
		
		ReLen=(int)(RecvBuf[3]&0xff)*256+(int)(RecvBuf[4]&0xff);
		if (ReLen + 4 >= RecvBuf.length)
			return ERR;
		try 
		{
			System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen-4);
		}
		catch (Exception e)
		{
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
			SendBuf[1] = (byte) 0x30;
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
		SendBuf[5] = (byte) 'H';
		SendBuf[6] = '6';

		if (bUid) 
		{
			SendBuf[7] = (byte) '"';
			try 
			{
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception e) 
			{
			}
		} 
		else 
		{
			SendBuf[7] = 0x02;
		}
		SendBuf[8 + n] =WriteBit; //WriteBit
		
	
		SendBuf[9 + n] = 0x03; // Etx
		SendBuf[10 + n] = CalXOR(SendBuf, 9 + n + 1); // Xor

		nSendLen = 10 + n + 2;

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
			return RecvBuf[8];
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
			SendBuf[1] = (byte) 0x30;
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
		SendBuf[5] = (byte) 'H';
		SendBuf[6] = '7';

		if (bUid) 
		{
			SendBuf[7] = (byte) '"';
			try 
			{
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception e) 
			{
			}
		} 
		else 
		{
			SendBuf[7] = 0x02;
		}
		SendBuf[8 + n] =WriteBit; //WriteBit
		
	
		SendBuf[9 + n] = 0x03; // Etx
		SendBuf[10 + n] = CalXOR(SendBuf, 9 + n + 1); // Xor

		nSendLen = 10 + n + 2;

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
			return RecvBuf[8];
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
			SendBuf[1] = (byte) 0x30;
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
		SendBuf[5] = (byte) 'H';
		SendBuf[6] = ':';

		if (bUid) 
		{
			SendBuf[7] = (byte) '"';
			try 
			{
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception e) 
			{
			}
		} 
		else 
		{
			SendBuf[7] = 0x02;
		}
		SendBuf[8 + n] =LockAddress; //LockAddress
		
	
		SendBuf[9 + n] = 0x03; // Etx
		SendBuf[10 + n] = CalXOR(SendBuf, 9 + n + 1); // Xor

		nSendLen = 10 + n + 2;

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
			return RecvBuf[8];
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
			SendBuf[1] = (byte) 0x30;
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
		SendBuf[5] = (byte) 'H';
		SendBuf[6] =  ';';

		if (bUid) 
		{
			SendBuf[7] = (byte) '"';
			try 
			{
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception e) 
			{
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
			return RecvBuf[8];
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
			SendBuf[1] = (byte) 0x30;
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
		SendBuf[5] = (byte) 'H';
		SendBuf[6] =  '<';

		if (bUid) 
		{
			SendBuf[7] = (byte) '"';
			try 
			{
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception e) 
			{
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
			return RecvBuf[8];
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
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		
		
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = (byte) 'G';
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
			return RecvBuf[8];
		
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
			SendBuf[1] = (byte) 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} 
		else 
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + (MacAddr - 0x0a));
		}
		
		
		SendBuf[3] = (byte)(templen/256);
		SendBuf[4] = (byte)(templen%256);
		SendBuf[5] = (byte) 'G';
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
			return RecvBuf[8];
		
		RCH[0]=RecvBuf[8];
		int exLen = msgDataLen[0]-11;
		if (exLen < 0 || 9 + exLen > RecvBuf.length || _exData == null || exLen > _exData.length)
			return ERR;
		recvlen[0]=exLen;
		
		CopyArray(_exData, 0, RecvBuf,9, recvlen[0]);
		
		return OK;

	}

}

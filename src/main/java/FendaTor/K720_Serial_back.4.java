/*
 * Builds framed serial commands for a card reader addressed by machine number 0–15, sends each
 * one, and checks the reply. It covers S70 decrement and halt, FM1208-K detect, ID, block read,
 * write and halt, and 15693 UID and block reads. Every public method takes the same path: validate
 * arguments, fill SendBuf, call SendData, record the sent bytes in RecordInfo[0], then call
 * CommandEX_Addr to fill RecvBuf and judge its status bytes. A frame is STX, two ASCII digits of
 * the machine number, a two-byte length, a two-character command, data, 0x03 and a CalXOR byte.
 * The methods are synchronized on the instance, so one send/receive pair finishes before another
 * starts.
 */
package FendaTor;

// K720 讀卡機類別
// 備註：
// 1.FM1208作動規則
// (1)K720_ULDetectCard -> 規則(0)
// (2)K720_ULReadBlock/K720_ULWriteBlock -> 規則(1)
// (3)K720_ULHalt -> 規則(2)
public class K720_Serial_back {
	/**
	 * Returned when RecvBuf[6] does not echo the command's first character. K720_15693ReadData
	 * also returns it when the reply length field is out of range.
	 */
	static int ERR = -1;
	static int OK = 0;
	static byte STX = 0x02;
	/**
	 * Returned both for argument range failures, before anything is sent, and for an 'N' reply
	 * whose error byte is 0. A caller therefore cannot tell which side rejected the input.
	 */
	static int Bad_Parameter = (int) (-200); // 輸入參數錯誤
	
	// K720_S70Decrement - 對指定區塊做減值運算
	public synchronized int K720_S70Decrement(byte MacAddr /* 機號(0~15) */,
	                                          byte SectorAddr /* 扇區位置(0~31 每扇區4區塊, 32~39 每扇區16區塊) */,
	                                          byte BlockAddr  /* 區塊位置(0~3 或 0~15) */,
	                                          byte[] BlockData /* 要被減算的資料(4 byte) */,
	                                          String[] RecordInfo)
	{
		byte SendBuf[] = new byte[27];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];

		int nRet = 0;
		byte Addr = 0;
		int nSendLen = 0;

		//起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		// The machine number becomes two ASCII digits: 7 gives '0','7', and 12 gives '1','2' (0x30
		// + 12 - 10).
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//區塊資訊
		if (BlockAddr <0 || BlockAddr >15)
		{
			// BlockAddr is first limited to 0–15, the most any sector allows; sectors 0–31 tighten
			// this to 0–3 below.
			return Bad_Parameter;
		}
		//扇區資料
		if (SectorAddr <0 || SectorAddr >39)
		{
			return Bad_Parameter;
		}
		if (SectorAddr >= 0 && SectorAddr <= 31)
		{
			if (BlockAddr > 3)
			{
				return Bad_Parameter;
			}
			// Four blocks per sector: sector 5, block 2 gives address 22, and the highest, sector
			// 31 block 3, gives 127.
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		}
		else
		{
			// Sectors 32–39 hold sixteen blocks each and start at 0x80. Sector 33, block 10 gives
			// 16 + 128 + 10 = 154, stored as 0x9A; sector 39 block 15 reaches 0xFF, so every
			// address fits one byte.
			Addr = (byte) ((SectorAddr - 32) * 16 + 0x80 + BlockAddr);
		}

		SendBuf[3] = 0;
		// Length 7 counts the two command characters, the block address and the four value bytes.
		SendBuf[4] = 0x7;
		SendBuf[5] = '<';
		SendBuf[6] = '7';
		SendBuf[7] = Addr;

		// The four value bytes sit at positions 8–11, between the address and the end code at 12,
		// so BlockData must hold at least four bytes.
		CopyArray(SendBuf, 8, BlockData, 0,4);
		//結束碼
		SendBuf[12] = 0x03;
		// CalXOR is given the 13 bytes before this slot, STX through the end code, and its result
		// closes the 14-byte frame.
		SendBuf[13] = CalXOR(SendBuf, 13);

		nSendLen = 14;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			// RecordInfo[0] is replaced, not appended to, and only after SendData reports OK; on a
			// send failure it keeps whatever the caller left there.
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}

		// CommandEX_Addr gets the same machine number and RecordInfo and fills RecvBuf and
		// msgDataLen; any nonzero result is passed straight up.
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}

		// The reply must echo the command's first character, here '<'; a mismatch gives ERR before
		// any status is read.
		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}

		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}

		// Any status other than 'P' returns the reader's error byte at RecvBuf[8]. Because it is
		// widened from a signed byte, values above 0x7F come back negative.
		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}

		// Decrement returns nothing to the caller but the status; success is just the 'P' reply.
		return OK;
	}
	
	// K720_S70Halt - S70卡片停止動作
	public synchronized int K720_S70Halt(byte MacAddr,String[] RecordInfo)
	{
		byte SendBuf[] = new byte[10];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];

		int nRet = 0;
		int nSendLen = 0;

		//起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//資料長度

		SendBuf[3] = 0;
		// Length 2 covers only the command pair '<','8'; no card address or data is sent.
		SendBuf[4] = 0x2;
		//指令

		SendBuf[5] = '<';
		SendBuf[6] = '8';
		//結束碼
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);

		nSendLen = 9;

		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}

		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}

		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}

		return OK;
	}

	// K720_ULDetectCard - 搜尋感應天線範圍內的FM1208-K卡片
	public synchronized int K720_ULDetectCard(byte MacAddr,String[] RecordInfo)
	{
		byte SendBuf[] = new byte[10];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];

		int nRet = 0;
		int nSendLen = 0;
		// 起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//資料長度
		SendBuf[3] = 0;
		SendBuf[4] = 0x2;
		//指令
		SendBuf[5] = '=';
		// Detection returns only a status; no card data is copied out, even on success.
		SendBuf[6] = '0';
		//結束碼
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}

		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}

		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}
		return OK;
	} 

	// K720_ULGetCardID - 取得FM1208-K卡片ID
	// 傳出參數
	//   byte CardID[]   # 卡片ID
	public synchronized int K720_ULGetCardID(byte MacAddr,byte[] CardID,String[] RecordInfo)
	{
		byte SendBuf[] = new byte[10];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];

		int nRet = 0;
		int nSendLen = 0;
		// 起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//資料長度
		SendBuf[3] = 0;
		SendBuf[4] = 0x2;
		//指令
		SendBuf[5] = '=';
		SendBuf[6] = '1';
		//結束碼
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);

		nSendLen = 9;
		nRet = SendData(SendBuf,nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}

		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}

		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}
		// On 'P' the ID is taken from RecvBuf[8] onward, msgDataLen[0] − 10 bytes, so CardID must
		// be at least that long.
		CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
		return OK;
	}
	
	// K720_ULReadBlock - 讀取FM1208-K卡片區塊資訊
	// 傳出參數
	//   byte BlockData[]   # (16 byte)
	public synchronized int K720_ULReadBlock(byte MacAddr,byte SectorAddr /* 扇區位置(0~15) */,
	                                         byte[] BlockData /* 區塊資料(16 byte) */,
	                                         String[] RecordInfo)
	{
		byte SendBuf[] = new byte[11];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];
		int nRet = 0;
		int nSendLen = 0;
		// 起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//區塊資料
		if (SectorAddr <0 || SectorAddr >15)
		{
			// Only 0–15 is accepted here, and SectorAddr is the single data byte, which is why the
			// length is 3.
			return Bad_Parameter;
		}
		//資料長度
		SendBuf[3] = 0;
		SendBuf[4] = 0x3;
		//指令
		SendBuf[5] = '=';
		SendBuf[6] = '2';
		SendBuf[7] = (byte) SectorAddr;
		//結束碼
		SendBuf[8] = 0x03;
		SendBuf[9] = CalXOR(SendBuf, 9);
		nSendLen = 10;
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}

		// Same copy rule as K720_ULGetCardID: BlockData must hold msgDataLen[0] − 10 bytes, which
		// the header expects to be 16.
		CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
		return OK;
	}

	// K720_ULWriteBlock - 寫入FM1208-K卡片區塊資訊
	public synchronized int K720_ULWriteBlock(byte MacAddr,byte SectorAddr /* 扇區位置(0~15) */,
	                                          byte[] BlockData /* 區塊資料(16 byte) */,
	                                          String[] RecordInfo)
	{
		byte SendBuf[] = new byte[30];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];

		int nRet = 0;
		int nSendLen = 0;
		// 起始碼
		SendBuf[0] = STX;
		//機號資料
		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//區塊資料
		if (SectorAddr <0 || SectorAddr >15)
		{
			return Bad_Parameter;
		}
		//資料長度
		SendBuf[3] = 0;
		// 0x13 = 19: two command characters, the sector byte and 16 data bytes.
		SendBuf[4] = 0x13;
		//指令
		SendBuf[5] = '=';
		SendBuf[6] = '3';
		SendBuf[7] = (byte) SectorAddr;
		// BlockData must supply 16 bytes for positions 8–23, so the end code lands at 24 and the
		// check byte at 25.
		CopyArray(SendBuf, 8, BlockData, 0, 16);
		//結束碼
		SendBuf[24] = 0x03;
		SendBuf[25] = CalXOR(SendBuf, 25);
		nSendLen = 26;
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}
		return OK;
	}
	
	// K720_ULHalt - MIFARE停止動作
	public synchronized int K720_ULHalt(byte MacAddr,String[] RecordInfo)
	{
		byte SendBuf[] = new byte[27];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];
		int nRet = 0;
		int nSendLen = 0;
		// 起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//資料長度

		SendBuf[3] = 0;
		SendBuf[4] = 2;
		//指令
		SendBuf[5] = '=';
		// '=','4' finishes the FM1208-K sequence; like the other status-only commands, it copies
		// nothing out.
		SendBuf[6] = '4';
		//結束碼
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);

		nSendLen = 9;
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}
		return OK;
	}

	// K720_15693GetUid - 取得15693卡片ID
	// 傳出參數
	//   byte Uid[]   # 卡片ID (8 byte)
	public synchronized int K720_15693GetUid(byte MacAddr,byte[] Uid,String[] RecordInfo)
	{
		byte SendBuf[] = new byte[10];
		byte RecvBuf[] = new byte[40];
		int msgDataLen[] = new int[2];
		int nRet = 0;
		int nSendLen = 0;
		// 起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//資料長度
		SendBuf[3] = 0;
		SendBuf[4] = 0x2;
		//指令
		SendBuf[5] = 'H';
		SendBuf[6] = '0';
		//結束碼
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);

		nSendLen = 9;
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}
		// Uid receives msgDataLen[0] − 10 bytes starting at RecvBuf[8]; the header comment expects
		// 8.
		CopyArray(Uid, 0, RecvBuf, 8, msgDataLen[0] - 10);

		return OK;
	}

	// K720_15693ReadData - 讀取15693卡片區段資訊
	public synchronized int K720_15693ReadData(byte MacAddr,          
	                                           boolean bUid,        /* 是否使用Uid */           
	                                           byte[] Uid,          /* 15693卡片ID */
	                                           byte BlockAddr,      /* 區塊位置 */       
	                                           byte BlockLen,       /* 讀取區塊資料長度 */
	                                           byte[] BlockData,    /* 區塊資料 */
	                                           byte[] ReadBlockLen, /* 讀取資料區塊長度 */
	                                           String[] RecordInfo)
	{
		byte SendBuf[] = new byte[30];
		byte RecvBuf[] = new byte[300];
		int msgDataLen[] = new int[2];
		int nRet = 0;
		int nSendLen = 0;
		// 起始碼
		SendBuf[0] = STX;
		//機號資料

		if (MacAddr <0 || MacAddr >15)
		{
			return Bad_Parameter;
		}
		if (MacAddr >= 0 && MacAddr <= 9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		//使用Uid時多送8 byte卡片ID
		int n = 0;
		// n shifts every later field, so a frame with a UID grows from 12 to 20 bytes.
		if (bUid)
		{
			n = 8;
		}
		else
		{
			n = 0;
		}
		//資料長度
		SendBuf[3] = 0;
		// 5 + n counts the command pair, the flag byte, BlockAddr and BlockLen, plus the 8 UID
		// bytes when they are used.
		SendBuf[4] = (byte) (5 + n);
		//指令
		SendBuf[5] = 'H';
		SendBuf[6] = '1';
		if (bUid)
		{
			// The flag byte is 0x22 when a UID follows and 0x02 when none does.
			SendBuf[7] = 0x22;
			try
			{
				// If Uid is null or shorter than 8 bytes, the exception is swallowed, the UID
				// slots stay zero and the frame is still sent.
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception ex)
			{

			}
		}
		else
		{
			SendBuf[7] = 0x02;
		}
		SendBuf[8 + n] = (byte) BlockAddr;
		SendBuf[9 + n] = (byte) BlockLen;
		//結束碼
		SendBuf[10 + n] = 0x03;
		// Without a UID the end code is at 10 and the check byte at 11; with one, they move to 18
		// and 19.
		SendBuf[11 + n] = CalXOR(SendBuf,11 + n);

		nSendLen = 12 + n;
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)
		{
			return nRet;
		}
		else
		{
			RecordInfo[0] ="TX: ";
			for (int i=0;i<nSendLen;i++) {
				RecordInfo[0]+=ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
		}

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
		{
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)
		{
			return Bad_Parameter;
		}
		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8];
		}
		// 回應資料長度，最後一個資料位元組為讀取區塊長度
		int Recvle = 256 * (RecvBuf[3] & 0xff) + (RecvBuf[4] & 0xff);
		// Guards every index used below. Recvle under 4 would give a negative copy, Recvle + 4
		// must stay inside the 300-byte RecvBuf, and the copy must fit BlockData.
		if (Recvle < 4 || Recvle + 4 >= RecvBuf.length || Recvle - 4 > BlockData.length)
		{
			return ERR;
		}
		// Example: Recvle 20 copies 16 bytes from RecvBuf[8..23] and reads ReadBlockLen from
		// RecvBuf[24].
		CopyArray(BlockData, 0, RecvBuf, 8, Recvle - 4);
		ReadBlockLen[0] = (byte) RecvBuf[Recvle + 4];
		return OK;
	}

}

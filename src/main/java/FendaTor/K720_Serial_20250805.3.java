/*
 * Builds and exchanges command frames with a K720 reader over serial for S50 and S70 cards: block
 * writes, value-block setup, increment, decrement, halt, card detection, card ID reads, sector key
 * loading and block reads. Each single-shot or _ex method checks the device address and fills a
 * frame: STX, two ASCII address digits, a two-byte length, a command byte, a parameter byte, the
 * payload, ETX and an XOR byte. It sends the frame with SendData, logs the sent bytes as hex in
 * RecordInfo[0], then reads and checks the reply through CommandEX_Addr. Public S70 wrappers retry
 * their _ex method with a pause between attempts.
 */
package FendaTor;

import android.util.Log;

// This file is one excerpt of a larger class (part 3 of 9). It holds the serial command
// methods for writing, initialising, incrementing and decrementing S50 blocks, halting,
// detecting and reading card IDs, loading sector keys, and reading S70 blocks. Members
// declared in the other parts that this excerpt calls:
//   private static void CopyArray(byte[] dest, int destoffset, byte[] data, int offset, int length)
//   private static int SendData(byte[] Send_Data, int SendLength)
//   private static byte CalXOR(byte[] Data, int length)
//   public static String ByteToString(byte by)
//   private static int CommandEX_Addr(byte MacAddr, byte[] RecvData, int[] Recvlength, String[] RecordInfo, int timeout)
public class K720_Serial_20250805
{

	/**
	 * Returned when the reply's echoed command byte differs from the one sent.
	 */
	static int ERR = -1;
	static int OK = 0;
	static byte STX = 0x02;//帧头

	/**
	 * Equals -200, outside the -128..127 range of the device error byte returned elsewhere, so it
	 * cannot be confused with a code from the reader.
	 */
	static int Bad_Parameter = (-100 - 100);

	public static String TAG="k7x0";

	/**
	 * Timeout passed to every CommandEX_Addr call here; being static, it is shared by all
	 * instances.
	 */
	private static int m_readtimeout = 450;

	/**
	 * Writes 16 bytes from BlockData to the S50 block at SectorAddr*4+BlockAddr, so BlockData must
	 * hold at least 16 bytes. Returns OK, a negative local code, or the reader's error byte.
	 */
	public synchronized int K720_S50WriteBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String[] RecordInfo)
	{

		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		SendBuf[0] = K720_Serial_20250805.STX;

		// Addresses 10..15 are sent as ASCII '1' plus the units digit, so 12 gives 0x31 0x32;
		// addresses 0..9 are sent as '0' plus the digit, so 7 gives 0x30 0x37.
		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		// Bytes 3..4 count from the command byte up to the byte before ETX: 0x13 = 19 = command,
		// parameter, address and 16 data bytes.
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x13;
		SendBuf[5] = (byte)0x3b;
		SendBuf[6] = 0x34;
		// No range check is made here; sector 2 block 1 gives address 9, and values above 127 wrap
		// when cast to byte.
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,16);

		SendBuf[24] = 0x03;
		// XOR check over the first 25 bytes, STX through ETX.
		SendBuf[25] = CalXOR(SendBuf,25);

		int nSendLen = 26;
		nRet = SendData(SendBuf,nSendLen);       // write the data
		if(nRet != OK)
			return nRet;

		// The TX log is built only after a successful send and overwrites any earlier content of
		// RecordInfo[0]; CommandEX_Addr receives the same array.
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		// Reply byte 6 must echo the command byte that was sent, otherwise the reply is treated as
		// an error.
		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			// A NAK whose error byte is zero is mapped to Bad_Parameter, so it is not returned as
			// 0, which would read as OK.
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		// Any status other than 0x50 (success) or 0x4E is returned as the raw error byte.
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		return OK;
	}



	/**
	 * Formats an S50 value block: the 4-byte value, its bitwise inverse, the value again, then the
	 * block address alternating with its inverse. Only the first 4 bytes of BlockData are used.
	 */
	public synchronized int K720_S50InitValue(byte MacAddr,byte SectorAddr,byte BlockAddr, byte[] BlockData, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x13;
		SendBuf[5] = (byte)0x3b;
		SendBuf[6] = 0x35;
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,4);
		for(int i=0;i<4;i++)
			SendBuf[12+i] = (byte)~BlockData[i];
		CopyArray(SendBuf,16,BlockData,0,4);
		// For block 9 the last four bytes are 0x09, 0xF6, 0x09, 0xF6.
		for(int i=0;i<4;i++)
		{
			if(i%2 == 0)
				SendBuf[20+i] = (byte)((SectorAddr*4 + BlockAddr));
			else
				SendBuf[20+i] = (byte)~((SectorAddr*4 + BlockAddr));
		}
		SendBuf[24] = 0x03;
		SendBuf[25] = CalXOR(SendBuf,25);

		int nSendLen = 26;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		return OK;
	}



	/**
	 * Sends a 4-byte operand from BlockData to increment the S50 block at SectorAddr*4+BlockAddr.
	 * The frame is 14 bytes, and the length field 0x07 covers command, parameter, address and the
	 * 4 operand bytes.
	 */
	public synchronized int K720_S50Increment(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x07;
		SendBuf[5] = (byte)0x3b;
		SendBuf[6] = 0x36;
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,4);
		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);

		int nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		return OK;
	}



	/**
	 * Uses the same frame layout and reply checks as K720_S50Increment, differing only in the
	 * parameter byte 0x37.
	 */
	public synchronized int K720_S50Decrement(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x07;
		SendBuf[5] = (byte)0x3b;
		SendBuf[6] = 0x37;
		SendBuf[7] = (byte)(SectorAddr*4 + BlockAddr);

		CopyArray(SendBuf,8,BlockData,0,4);

		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);

		int nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;


		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		return OK;
	}



	/**
	 * Sends a frame with no payload, so the length field is 2 (command and parameter only) and ETX
	 * sits at byte 7.
	 */
	public synchronized int K720_S50Halt(byte MacAddr, String[] RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = (byte)0x3b;
		SendBuf[6] = 0x38;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf,8);

		int nSendLen = 9;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;


		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		return OK;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Mifare I Functions
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	// - S70DetectCard
	// MacAddr				-      >0~15
	private synchronized int K720_S70DetectCard_ex(byte MacAddr,String []RecordInfo)
	{
		// One detect exchange with no payload; success means only that the reply carried 0x50, and
		// nothing is copied back.
		int nRet = 0;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = (byte)0x3c;
		SendBuf[6] = 0x30;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf,8);

		int nSendLen = 9;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		return OK;
	}

	/**
	 * Number of attempts made by the S70 retry wrappers.
	 */
	private static int m_loop_time = 3;
	/**
	 * Despite the loop, makes a single call to K720_S70DetectCard_ex and does not use m_loop_time.
	 * On failure it still sleeps 200 ms before returning the last code.
	 */
	public synchronized int K720_S70DetectCard(byte MacAddr,String []RecordInfo)
	{
		int nRet = 0;
		// single attempt only
		for(int i=0;i<1;i++)
		{
			nRet = K720_S70DetectCard_ex(MacAddr,RecordInfo);
			if(nRet == OK) break;
			try{
				Thread.sleep(200);
			}catch(Exception e)
			{
			}
		}
		return nRet;
	}

	// - S70GetCardID
	// MacAddr				-      >0~15
	private synchronized int K720_S70GetCardID_ex(byte MacAddr,byte[] CardID,String []RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];


		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else
			if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = (byte)0x3c;
		SendBuf[6] = 0x31;
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf,8);

		int nSendLen = 9;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;


		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		if(RecvBuf[5]!=0x50)
		{
			return 		RecvBuf[8];
		}

		// Copies msgDataLen[0]-10 bytes from reply offset 8 into CardID, so the ID length follows
		// the reply and CardID must be large enough to hold it.
		CopyArray(CardID,0,RecvBuf,8,msgDataLen[0]-10);
		return OK;
	}

	/**
	 * Tries up to m_loop_time (3) times, sleeping 200 ms after each failure, including the last,
	 * and returns the final code. An interrupted sleep is ignored.
	 */
	public synchronized int K720_S70GetCardID(byte MacAddr,byte[] CardID,String []RecordInfo)
	{
		int nRet = 0;
		for(int i=0;i<K720_Serial_20250805.m_loop_time;i++)
		{
			nRet = K720_S70GetCardID_ex(MacAddr,CardID,RecordInfo);
			if(nRet == OK) break;
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}
			Log.i(TAG, "try again K720_S70GetCardID_ex");
		}
		return nRet;
	}

	// - S70LoadSecKey
	// MacAddr			->0~15
	// _Key				->6 bytes of key data

	private synchronized  int K720_S70LoadSecKey_ex(byte MacAddr,byte SectorAddr,byte _KeyType,byte[] _Key,String []RecordInfo)
	{
		// The frame carries the sector, the key type and the first 6 bytes of _Key. Its length
		// 0x0a = 10 counts command, parameter, sector, key type and 6 key bytes, and the frame
		// totals 17 bytes.
		int nRet = 0;
		byte[] SendBuf = new byte[18];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else
			if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x0a;
		SendBuf[5] = (byte)0x3c;
		SendBuf[6] = 0x32;
		SendBuf[7] = (byte)SectorAddr;
		SendBuf[8] = (byte)_KeyType;

		CopyArray(SendBuf,9,_Key,0,6);
		SendBuf[15] = 0x03;
		SendBuf[16] = CalXOR(SendBuf,16);

		int nSendLen = 17;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}
		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		return OK;
	}

	/**
	 * Retries K720_S70LoadSecKey_ex the same way as K720_S70GetCardID; RecordInfo[0] ends up
	 * holding the log of the last attempt only.
	 */
	public synchronized int K720_S70LoadSecKey(byte MacAddr,byte SectorAddr,byte _KeyType,byte[] _Key,String []RecordInfo)
	{
		int nRet = 0;
		for(int i=0;i<K720_Serial_20250805.m_loop_time;i++)
		{
			nRet = K720_S70LoadSecKey_ex(MacAddr,SectorAddr,_KeyType,_Key,RecordInfo);
			if(nRet == OK) break;
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}
			Log.i(TAG, "try again K720_S70LoadSecKey_ex");
		}
		return nRet;
	}

	// Sectors 0~31 hold 4 blocks each, sectors 32~39 hold 16 blocks each
	private synchronized int K720_S70ReadBlock_ex(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String []RecordInfo)
	{
		int nRet = 0;
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = K720_Serial_20250805.STX;

		if((MacAddr<0) || (MacAddr>15))
			return Bad_Parameter;
		else if(MacAddr<0 || MacAddr>9)
		{
			SendBuf[1] = (byte)0x31;
			SendBuf[2] = (byte)(0x30 + MacAddr - 10);
		}
		else
		{
			SendBuf[1] = (byte)0x30;
			SendBuf[2] = (byte)(0x30 + MacAddr);
		}

		// Rejects out-of-range values before any frame is sent, returning Bad_Parameter.
		if((BlockAddr<0) || (BlockAddr>15))
			return Bad_Parameter;
		if((SectorAddr<0) || (SectorAddr>39))
			return Bad_Parameter;

		byte Addr = 0;
		// Sector 5 block 2 maps to 22. Sector 35 block 5 maps to (35-32)*16+0x80+5 = 181 (0xB5),
		// so the 16-block sectors start at 0x80, after the 32*4 blocks of the small sectors.
		if((SectorAddr>=0) && (SectorAddr<=31))
		{
			if(BlockAddr>3)
				return Bad_Parameter;
			Addr = (byte)(SectorAddr*4+ BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 0x80 + BlockAddr);
		}

		SendBuf[3] = 0x00;
		SendBuf[4] = 0x03;
		SendBuf[5] = (byte)0x3c;
		SendBuf[6] = 0x33;
		SendBuf[7] = Addr;
		SendBuf[8] = 0x03;
		SendBuf[9] = CalXOR(SendBuf,9);

		int nSendLen = 10;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
			return nRet;

		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, K720_Serial_20250805.m_readtimeout);
		if(nRet != 0)
			return nRet;

		if(RecvBuf[6]!=SendBuf[5])
			return ERR;

		if(RecvBuf[5]==0x4E)		//NAK
		{
			if(RecvBuf[8]==0x00)
				return Bad_Parameter;
			else
				return 		RecvBuf[8];
		}

		if(RecvBuf[5]!=0x50)
			return 		RecvBuf[8];

		// Copies the reply payload from offset 8 using the same length rule as the card ID read,
		// so BlockData must be large enough.
		CopyArray(BlockData,0,RecvBuf,8,msgDataLen[0]-10);
		return OK;
	}

	/**
	 * Retries the read up to m_loop_time times, with a 200 ms pause after each failure.
	 */
	public synchronized int K720_S70ReadBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String []RecordInfo)
	{
		int nRet = 0;
		for(int i=0;i<K720_Serial_20250805.m_loop_time;i++)
		{
			nRet = K720_S70ReadBlock_ex(MacAddr,SectorAddr,BlockAddr,BlockData,RecordInfo);
			if(nRet == OK) break;
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}
			Log.i(TAG, "try again K720_S70ReadBlock_ex");
		}
		return nRet;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
}

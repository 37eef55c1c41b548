/*
 * Builds and exchanges framed serial commands with a device addressed 0 to 15, one method per
 * command, each returning an int status. Every method fills a fresh frame: STX, two ASCII address
 * digits, a two-byte big-endian length of the command bytes, the command bytes, ETX 0x03, then a
 * trailing byte from CalXOR. After SendData succeeds, a hex "TX: " trace is written into
 * RecordInfo[0]. Most methods then call CommandEX_Addr to get the reply and its length, and check
 * fixed reply offsets. Methods are synchronized per instance, but m_MacAddr is static and shared
 * by all instances.
 */
package FendaTor;

public class K720_Serial_back 
{
	/**
	 * Status codes returned to callers; device error bytes are also returned as ints, so a caller
	 * may see these or any signed byte value.
	 */
	static int ERR = -1;
	static int OK = 0;
	static byte ENQ = 5;
	static int ACK = 6;
	static byte STX = 2;
	static int Bad_Parameter = -200;
	static int Bad_CheckAck = -120;
	private static boolean Debug = false;
	/**
	 * Only K720_AutoTestMac writes this, after a successful ACK/ENQ exchange.
	 */
	public static byte m_MacAddr = 0;

	/**
	 * Sends 'H','<' with sub command 0x22 plus an 8-byte Uid when bUid is set, or 0x02 alone. The
	 * reply must echo 'H' at byte 5 and carry 'P' there for OK. 'N' with 0x00 at byte 8 gives
	 * Bad_Parameter; any other non-'P' returns byte 8.
	 */
	public synchronized int K720_15693LockDSFID( byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo)
	{
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];
		

		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		// A byte above 15 or below zero was rejected above. So address 7 becomes '0','7' and
		// address 12 becomes '1','2'.
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		// set Length
		int n = 0;
		if( bUid )
			n = 8;
		else
			n = 0;
		// The length counts only the command bytes: 'H', '<' and the sub command make 3. The Uid
		// adds 8, giving 11 (0x00,0x0B) with a Uid and 3 without.
		SendBuf[3] = (byte) ( (3+n)/256 );
		SendBuf[4] = (byte) ( (3+n)%256 );	
		
		//set cmd
		SendBuf[5] = 'H';
		SendBuf[6] = '<';

		//set sub cmd
		if( bUid )
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
			}
		}
		else
			SendBuf[7] = 0x02 ;
		
		//set ETX 
		SendBuf[8+n] = 0x03;

		// With n = 8 the ETX sits at index 16 and this byte at 17, so the frame is 18 bytes.
		// Without a Uid it is 10 bytes.
		SendBuf[9+n] = CalXOR( SendBuf , 9+n );			
		nSendLen =10+n;

		nRet = SendData( SendBuf , nSendLen );
		
		if ( nRet == OK )
		{
			RecordInfo[0] = "TX: ";
			for(int i=0;i<nSendLen;i++)
			{
				RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
			}
			RecordInfo[0] = RecordInfo[0] + "\r\n";
			// RecordInfo is passed on so CommandEX_Addr can work with the trace that was just
			// built.
			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if ( nRet == 0 )
			{						
				// Reply byte 6 is compared with the sent command byte at index 5, so a reply to a
				// different command is reported as ERR.
				if( ( RecvBuf[6] != SendBuf[5]) )
					return ( ERR );
				if( ( RecvBuf[5] == 'N' ) && ( RecvBuf[8] == 0x00 ) )
					return ( Bad_Parameter );
				if ( RecvBuf[5] != 'P')
				{
					return ( RecvBuf[8] );
				}
				return ( OK );
			}
		}
		return ( nRet ); 
	}
	
	/**
	 * Sends 'G','0' and on a 'P' reply copies the bytes from reply offset 8 into szATR. Their
	 * count is msgDataLen[0] minus 10, with msgDataLen[0] as set by CommandEX_Addr.
	 */
	public synchronized int K720_CPUCardPowerOn(byte MacAddr, byte[] szATR, String[] RecordInfo)
	{
		
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		

		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		
		//set cmd
		SendBuf[5] = 'G';
		SendBuf[6] = '0';
		
		//set ETX 
		SendBuf[7] = 0x03;

		// Fixed 9-byte frame: ETX at 7, check byte at 8.
		SendBuf[8] = CalXOR( SendBuf , 8 );
		
		
		nSendLen = 9;

		nRet = SendData( SendBuf , nSendLen );
		
		if ( nRet == OK )
		{
			RecordInfo[0] = "TX: ";
			for(int i=0;i<nSendLen;i++)
			{
				RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
			}
			RecordInfo[0] = RecordInfo[0] + "\r\n";
			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if ( nRet == 0 )
			{						
				if( ( RecvBuf[6] != SendBuf[5]) )
					return ( ERR );
				if( ( RecvBuf[5] == 'N' ) && ( RecvBuf[8] == 0x00 ) )
					return ( Bad_Parameter );
				if ( RecvBuf[5] != 'P')
				{
					return ( RecvBuf[8] );
				}
				
				CopyArray( szATR, 0, RecvBuf , 8, msgDataLen[0]-10 );				
				
				return ( OK );
			}
		}

		return ( nRet );	
	}

	/**
	 * Sends 'G','3', the byte SCH, a two-byte APDU length and _datalen bytes of _APDUData. On a
	 * 'P' reply, byte 8 goes to RCH[0], and the following msgDataLen[0]-11 bytes go to _exData
	 * with that count in recvlen[0].
	 */
	public synchronized int K720_CPUAPDU(byte MacAddr, byte SCH, int _datalen, byte[] _APDUData, byte[] RCH, byte[] _exData, int[] recvlen, String[] RecordInfo)
	{
		
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];
		
		// Five fixed command bytes ('G','3', SCH and the two length bytes) plus the APDU. For
		// _datalen 5 this is 10 and the frame is 17 bytes; a 300-byte buffer holds up to 288 APDU
		// bytes.
		int templen = 5 + _datalen;
		

		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		
		SendBuf[3] = (byte)(templen/256);
		SendBuf[4] = (byte)(templen%256);
		
		//set cmd
		SendBuf[5] = 'G';
		SendBuf[6] = '3';
		
		SendBuf[7] = SCH;
		SendBuf[8] = (byte)(_datalen/256);
		SendBuf[9] = (byte)(_datalen%256);
		CopyArray( SendBuf, 10, _APDUData, 0, _datalen);
		
		//set ETX 
		SendBuf[10+_datalen] = 0x03;

		SendBuf[11+_datalen] = CalXOR( SendBuf , 11+_datalen );
		
		
		nSendLen = 12+_datalen;

		nRet = SendData( SendBuf , nSendLen );
		
		if ( nRet == OK )
		{
			RecordInfo[0] = "TX: ";
			for(int i=0;i<nSendLen;i++)
			{
				RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
			}
			RecordInfo[0] = RecordInfo[0] + "\r\n";
			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if ( nRet == 0 )
			{						
				if( ( RecvBuf[6] != SendBuf[5]) )
					return ( ERR );
				if( ( RecvBuf[5] == 'N' ) && ( RecvBuf[8] == 0x00 ) )
					return ( Bad_Parameter );
				if ( RecvBuf[5] != 'P')
				{
					return ( RecvBuf[8] );
				}
				
				RCH[0] = RecvBuf[8];
				// One less than the ATR case because byte 8 is taken as RCH and the data starts at
				// 9.
				recvlen[0] = msgDataLen[0]-11;
				CopyArray( _exData, 0, RecvBuf, 9, recvlen[0] );				
				
				return ( OK );
			}
		}

		return ( nRet );	
	}
	
	/**
	 * Frames caller-supplied command bytes p_Cmd[0..length) and completes the exchange with
	 * K720_AckEnq instead of reading a data reply. Since SendBuf is 20 bytes and the frame is
	 * 7+length, length must not exceed 13.
	 */
	public synchronized int K720_SendCmd(byte MacAddr, byte[] p_Cmd, int length,
			String[] RecordInfo)
	{
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[200];
		
		int i;

		SendBuf[0] = STX;

		// address
		if (MacAddr < 0 || MacAddr > 15)
			return (Bad_Parameter);
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = '0';
			SendBuf[2] = (byte) (0x30 + MacAddr);
		} else {
			SendBuf[1] = '1';
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[3] = (byte) (length / 256);
		SendBuf[4] = (byte) (length % 256);

		// set cmd
		for (i = 0; i < length; i++) {
			SendBuf[5+i] = p_Cmd[i];
		}
		

		// set ETX
		SendBuf[5+length] = 0x03;

		SendBuf[6+length] = CalXOR(SendBuf, 6+length);

		nSendLen = 7+length;

		nRet = SendData(SendBuf, nSendLen);

		if (nRet == OK) {
			RecordInfo[0] = "TX: ";
			for(i=0;i<nSendLen;i++)
			{
				RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
			}
			RecordInfo[0] = RecordInfo[0] + "\r\n";

			// Any non-zero result from K720_AckEnq is passed straight back; otherwise OK.
			nRet = K720_AckEnq(MacAddr, RecordInfo);
			
			if (nRet != 0)
				return (nRet);
			
			return (OK);
		}
		return (nRet);
	}
	
	/**
	 * Sends 'R','F'. Reply byte 6 must be 'F'. If byte 5 is 'S', the three bytes at offsets 7 to 9
	 * are copied to StateInfo; otherwise byte 7 is returned as the status.
	 */
	public synchronized int K720_Query(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];		

		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		
		//set cmd		
		SendBuf[5] = 'R';		
		SendBuf[6] = 'F';
		
		//set ETX 
		SendBuf[7] = 0x03;
		
		SendBuf[8] = CalXOR( SendBuf , 8 );			
		nSendLen = 9;
		
		nRet = SendData( SendBuf , nSendLen );
		
		if ( nRet == OK )
		{
			RecordInfo[0] = "TX: ";
			for(int i=0;i<nSendLen;i++)
			{
				RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
			}
			RecordInfo[0] = RecordInfo[0] + "\r\n";
			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if ( nRet == 0 )
			{						
				if( ( RecvBuf[6] != 'F') )
					return ( ERR );
				
				if ( RecvBuf[5] != 'S')
				{
					return ( RecvBuf[7] );
				}
				
				CopyArray( StateInfo, 0, RecvBuf , 7, 3 );				
				
				return ( OK );
			}
		}

		return ( nRet );	
	}
	
	/**
	 * Same frame and reply checks as K720_Query but with command 'A','P', copying four state
	 * bytes. It returns early on any send or receive failure.
	 */
	private synchronized int K720_SensorQuery_ex(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		
		int nRet = 0;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];		

		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		
		//set cmd		
		SendBuf[5] = 'A';		
		SendBuf[6] = 'P';
		
		//set ETX 
		SendBuf[7] = 0x03;
		
		SendBuf[8] = CalXOR( SendBuf , 8 );			
		int nSendLen = 9;	//length send to card reader
		
		nRet = SendData( SendBuf , nSendLen );
		
		if( nRet != OK)
		{
			 Debug = true;
			 return (nRet);
		}
		
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";
		
		nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);
		Debug = true;
		if ( nRet != 0 )
			return (nRet);
						
		if( ( RecvBuf[6] != 'F') )
			return ( ERR );
		
		if ( RecvBuf[5] != 'S')
		{
			return ( RecvBuf[7] );
		}
		
		CopyArray( StateInfo, 0, RecvBuf , 7, 4 );				
		
		// The 150 ms pause runs only after a successful read, before the next command can start.
		try {
			Thread.sleep(150);
		} catch (Exception e) {}

		return ( OK );

	}	
	

	/**
	 * Tries K720_SensorQuery_ex up to three times, returning the first OK or the last failure
	 * code. After each failed attempt it waits 300 ms, the third included, so a full failure costs
	 * about 900 ms of sleep.
	 */
	public synchronized int K720_SensorQuery(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		int nRet = -1;
		int i;
		for(i=0;i<3;i++)
		{
			nRet = K720_SensorQuery_ex(MacAddr, StateInfo, RecordInfo);
			if( nRet == OK )	
				break;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
			
		return ( nRet );	
	}
	
	/**
	 * Sends 'F','R' and needs the reply to echo both bytes at offsets 5 and 6. A mismatch at 6 is
	 * ERR; a mismatch at 5 returns byte 7. On success five bytes from offset 7 go to StateInfo.
	 */
	public synchronized int K720_CheckSetting(byte MacAddr, byte[] StateInfo, String[] RecordInfo)
	{
		
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];		

		//Send Command to Reader for Check the Setting
		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		
		//set cmd		
		SendBuf[5] = 'F';		
		SendBuf[6] = 'R';	
		
		//set ETX 
		SendBuf[7] = 0x03;

		SendBuf[8] = CalXOR( SendBuf , 8 );			
		nSendLen = 9;
		
		nRet = SendData( SendBuf , nSendLen );
		
		if ( nRet == OK )
		{
			RecordInfo[0] = "TX: ";
			for(int i=0;i<nSendLen;i++)
			{
				RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
			}
			RecordInfo[0] = RecordInfo[0] + "\r\n";
			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if ( nRet == 0 )
			{						
				if( ( RecvBuf[6] != SendBuf[6]) )
					return ( ERR );
				
				if ( RecvBuf[5] != SendBuf[5])
				{
					return ( RecvBuf[7] );
				}
				
				CopyArray( StateInfo, 0, RecvBuf , 7, 5 );				
				
				return ( OK );
			}
		}

		return ( nRet );	
	}
	
	/**
	 * Sends 'R','S' and reads exactly three raw bytes through ReceiveDatatest rather than
	 * CommandEX_Addr. It succeeds only if the first of them equals ACK.
	 */
	public synchronized int K720_AutoTestMac(byte MacAddr, String[] RecordInfo)
	{
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[200];
		int i;

		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		//set cmd		
		SendBuf[5] = 'R';		
		SendBuf[6] = 'S';		
		//set ETX 
		SendBuf[7] = 0x03;

		SendBuf[8] = CalXOR( SendBuf , 8 );	
		nSendLen = 9;
	
		nRet = SendData( SendBuf , nSendLen );
		if( nRet != OK )
		{
			return ( nRet );
		}
		
		RecordInfo[0] = "TX: ";
		for(i=0;i<nSendLen;i++)
		{
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";
		nRet = ReceiveDatatest( RecvBuf, 3 );
		if ( nRet != OK )
		{
			return (nRet);
		}
		
		// Each assignment to RecordInfo[0] replaces the previous trace. On success the caller
		// therefore sees only the last "TX: " line for the ENQ frame.
		RecordInfo[0] = "RX: ";
		int recvLen = 3;
		for(i=0;i<recvLen;i++)
		{
			RecordInfo[0] = RecordInfo[0] + ByteToString(RecvBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";
			
		if( ( RecvBuf[0] != ACK) )
		{
			return ( Bad_CheckAck );
		}
		
		// Only byte 0 is replaced, so the three bytes sent are ENQ followed by the same two
		// address digits built above.
		SendBuf[0] = ENQ;
		nRet = SendData( SendBuf , 3 );
		if( nRet != 0 )
		{
			return ( nRet );
		}	
		RecordInfo[0] = "TX: ";
		for(i=0;i<3;i++)
		{
			RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
		}
		RecordInfo[0] = RecordInfo[0] + "\r\n";
		// Recorded only after both the ACK check and the ENQ send succeed.
		m_MacAddr = MacAddr;
		return( OK );
	}

	/**
	 * Sends 'G','V'. When CommandEX_Addr returns 0, it copies msgDataLen[0]-10 bytes from reply
	 * offset 8 into Version.
	 */
	public synchronized int K720_GetVersion(byte MacAddr, byte[] Version, String[] RecordInfo)
	{
		
		int nRet = 0;
		int nSendLen = 0;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[50];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;			

		//address
		if ( MacAddr < 0 || MacAddr > 15 )
			return ( Bad_Parameter );
		if ( MacAddr >= 0 && MacAddr <= 9 )
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte)( 0x30 + MacAddr - 10);
		}
		
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		
		//set cmd
		SendBuf[5] = 'G';
		SendBuf[6] = 'V';
		
		//set ETX 
		SendBuf[7] = 0x03;

		SendBuf[8] = CalXOR( SendBuf , 8 );			
		
		
		nSendLen = 9;

		nRet = SendData( SendBuf , nSendLen );
		
		if ( nRet == OK )
		{
			RecordInfo[0] = "TX: ";
			for(int i=0;i<nSendLen;i++)
			{
				RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
			}
			RecordInfo[0] = RecordInfo[0] + "\r\n";
			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if ( nRet == 0 )
			{				
				// Unlike the other reply handlers, no command echo or 'P'/'N' status byte is
				// checked before copying.
				CopyArray( Version, 0, RecvBuf , 8, msgDataLen[0] -10 );				
				
				return ( OK );
			}
		}

		return ( nRet );	
	}
}

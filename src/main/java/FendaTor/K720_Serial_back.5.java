/*
 * Builds fixed-layout command frames for a reader at address 0 to 15, sends each one, and checks
 * the reply frame. Every public method follows the same path: it encodes the address as two ASCII
 * digits, writes a two-byte length, the command pair 'H' plus a per-method character and a UID
 * flag (followed by an optional 8-byte UID), then adds its arguments, 0x03 and a CalXOR byte. It
 * then calls SendData, records the sent bytes as text in RecordInfo[0], and passes RecordInfo on
 * to CommandEX_Addr to collect the reply in RecvBuf. All methods are synchronized, so on one
 * instance only one send-and-reply exchange runs at a time. The only shared state is the static
 * constants.
 */
package FendaTor;

public class K720_Serial_back {


	/**
	 * Returned when the reply's byte 6 does not echo the command byte 'H' that was sent.
	 */
	static int ERR = -1;
	static int OK = 0; 
	
	/**
	 * Returned for an address outside 0..15, and also when the reader replies 'N' with a zero code
	 * byte.
	 */
	static int	Bad_Parameter =(-200); 	// Parameter Errors
	/**
	 * First byte of every outgoing frame; the closing byte 0x03 is written inline by each method.
	 */
	static byte 	STX = 0x02;		

	


/**
 * Writes BlockLen blocks of 4 bytes each, taken from _BlockData, starting at BlockAddr, and stores
 * the reply's count byte in WriteBlockLen[0]. It returns OK, ERR, Bad_Parameter, a nonzero result
 * passed up from SendData or CommandEX_Addr, or the reader's code byte as a signed value.
 */
public synchronized  int K720_15693WriteData(byte MacAddr,	       //Reader address     //0-F
				  boolean bUid,			   //card uid is not be null ? 
			      byte[] Uid,              //card uid		        
				  byte BlockAddr,          //begin rw block address //0-255
			      byte BlockLen,
			      byte[] _BlockData,
		     	  byte[] WriteBlockLen,    //return block len is	write ok
				  String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;

	SendBuf[0] = STX;
	// Any address outside 0..15, including a negative byte, skips the whole exchange and returns
	// Bad_Parameter without sending.
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		// Two ASCII digits are used because the value never exceeds 15: for example, 7 gives
		// '0','7', and 0x0C gives 0x31 and 0x30+12-10, that is '1','2'.
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		// frame: STX, address(2), length(2), command(2), uid flag, [uid], data, ETX, BCC
		nSendLen = 12 + 8*(bUid?1:0) + BlockLen*4; 
		// The length field counts the bytes between the length field and the 0x03 byte, so 7 bytes
		// are left out: STX, the two address bytes, the two length bytes, 0x03 and the final byte.
		// With a UID and BlockLen 2, nSendLen is 12+8+8=28, so the field is 0 and 21.
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = '2';
		// With a UID, the flag is 0x22 and the UID fills indexes 8..15, which pushes every later
		// field 8 bytes to the right. Without one, the flag is 0x02 and no UID is sent.
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 // If Uid is null or shorter than 8 bytes, the exception is caught and those positions
			 // keep the zeros of the new buffer.
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		// In the 28-byte example, the block address is at 16, the count at 17, the data at 18..25,
		// 0x03 at 26 and the CalXOR byte at 27.
		SendBuf[8+8*(bUid?1:0)]= BlockAddr;
		SendBuf[9+8*(bUid?1:0)]= BlockLen;
		try{
		 // Copies exactly BlockLen*4 bytes. If _BlockData is too short, nothing is copied and the
		 // data positions remain zero.
		 System.arraycopy(_BlockData, 0, SendBuf, 10+8*(bUid?1:0), BlockLen*4);
		   }
		catch(Exception arraye)
		 {
		 }		
		SendBuf[10+8*(bUid?1:0)+BlockLen*4] = 0x03;
		// CalXOR is given every byte before the last one, through the 0x03 byte, so its result
		// must be written last.
		SendBuf[11+8*(bUid?1:0)+BlockLen*4]	= CalXOR( SendBuf, nSendLen-1 );

		// A failed send returns at once, before RecordInfo[0] is written, so the caller's log
		// entry is left as it was.
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		// Builds "TX: " followed by each sent byte as formatted by ByteToString, then ends with
		// CRLF.
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		// CommandEX_Addr receives the same RecordInfo after the TX text has been written, so it
		// sees that text first.
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		// Reply byte 6 must match 'H', which is the command byte sent at index 5.
		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		// Reply byte 5 is the status: 'P' means success. 'N' with a zero code maps to
		// Bad_Parameter, and any other status returns byte 8 unchanged, so codes of 0x80 and above
		// come back negative.
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];		
		// On success, reply byte 8 holds the count of blocks written.
		WriteBlockLen[0]= RecvBuf[8];

		return OK;
	}
	else
		return  Bad_Parameter;
}


/**
 * Sends command 'H','3' with only the UID flag and optional UID, and reports nothing beyond the
 * status.
 */
public synchronized int K720_15693ChooseCard(byte MacAddr,
				  boolean bUid, 
				  byte[] Uid,
		 		  String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;

	SendBuf[0] = STX;
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		// 10 bytes without a UID and 18 with one, so the length field is 3 or 11.
		nSendLen = 10+8*(bUid?1:0); 
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = '3';		
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8 + 8*(bUid?1:0)] = 0x03; 	 
		// 0x03 sits at index 8 or 16 and the CalXOR byte at 9 or 17, depending on bUid.
		SendBuf[9 + 8*(bUid?1:0)] = CalXOR( SendBuf, nSendLen-1 );
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];

		return OK;
	}
	else
		return  Bad_Parameter;
}


/**
 * Sends command 'H','4' and, on a 'P' reply, copies reply bytes 8..22 into Message.
 */
public synchronized int K720_15693GetMessage(byte MacAddr,
				  boolean bUid, 
				  byte[] Uid,
				  byte[] Message,
		 		  String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;

	SendBuf[0] = STX;
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		nSendLen = 10+8*(bUid?1:0); 
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = '4';		
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8 + 8*(bUid?1:0)] = 0x03; 	 
		SendBuf[9 + 8*(bUid?1:0)] = CalXOR( SendBuf, nSendLen-1 );
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];			

		try{
		 // Always copies 15 bytes whatever the reply length is. If Message holds fewer than 15
		 // bytes, nothing is copied, yet OK is still returned.
		 System.arraycopy(RecvBuf, 8, Message, 0, 15);
		   }
		catch(Exception arraye)
		 {
		 }
		return OK;
	}
	else
		return  Bad_Parameter;
}

/*
    MacAddr:  reader address
	BlockAddr : read block address 
	BlockLen  : read block length
	ReadBlockLen : return block length
	BlockLockStatus : return block bit lock status
*/

public synchronized int K720_15693ReadSafeBit(byte MacAddr,
							   boolean bUid,           //card unid is not be NULL
				               byte[] Uid,             //card unid	                
							   byte BlockAddr,		   //read begin block address
						       byte BlockLen,
				               byte[] ReadBlockLen,
							   byte[] BlockLockStatus,
					           String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;
	int ReLen;	
	
	SendBuf[0] = STX;
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		// Same layout as the write frame but with no data bytes, so it is 12 or 20 bytes long.
		nSendLen = 12+8*(bUid?1:0); 
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = '5';		
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+8*(bUid?1:0)]= BlockAddr;
		SendBuf[9+8*(bUid?1:0)]= BlockLen;			
		SendBuf[10+8*(bUid?1:0)] = 0x03; 	
		SendBuf[11+8*(bUid?1:0)] = CalXOR( SendBuf, nSendLen-1 );
		
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];	

		// Reads the reply's length field as two unsigned bytes, so a high byte of 0x80 or above
		// does not turn negative.
		ReLen = ((RecvBuf[3]&0xFF) * 256 + (RecvBuf[4]&0xFF) ) ;

		try{
		 // Takes ReLen-4 status bytes starting at reply index 8. For example, ReLen 10 copies
		 // indexes 8..13.
		 System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen-4);
		   }
		catch(Exception arraye)
		 {
		 }			
		// The count byte is read from just past the copied status bytes, at index ReLen+4, which
		// is 14 in the example above.
		ReadBlockLen[0]= RecvBuf[ReLen+4];
		return OK;	
	}
	else
		return  Bad_Parameter;
	
}

/**
 * Sends command 'H','6' with the single byte WriteBit after the optional UID, and returns only the
 * status outcome.
 */
public synchronized int K720_15693WriteDSFID(byte MacAddr,
							  boolean bUid,
							  byte[] Uid,
							  byte WriteBit,
							  String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;
	
	SendBuf[0] = STX;
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		// One argument byte makes the frame 11 or 19 bytes, so the length field is 4 or 12.
		nSendLen = 11+8*(bUid?1:0); 
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = '6';		
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+8*(bUid?1:0)]= WriteBit;
		SendBuf[9+8*(bUid?1:0)] = 0x03; 	
		SendBuf[10+8*(bUid?1:0)] = CalXOR( SendBuf, nSendLen-1 );
		
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];		

		return OK;			
	}
	else
		return  Bad_Parameter;	
	
}


/**
 * Identical frame and reply handling to K720_15693WriteDSFID; only the command character '7'
 * differs.
 */
public synchronized int K720_15693WriteAFI(byte MacAddr,
							  boolean bUid,
							  byte[] Uid,
							  byte WriteBit,
							  String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;
	
	SendBuf[0] = STX;
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		nSendLen = 11+8*(bUid?1:0); 
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = '7';		
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+8*(bUid?1:0)]= WriteBit;
		SendBuf[9+8*(bUid?1:0)] = 0x03; 	
		SendBuf[10+8*(bUid?1:0)] = CalXOR( SendBuf, nSendLen-1 );
		
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];		

		return OK;			
	}
	else
		return  Bad_Parameter;		
	
}

/**
 * Same one-argument frame as the two methods above, with command character ':' and LockAddress as
 * the argument byte.
 */
public synchronized int K720_15693LockBlock(byte MacAddr,
							  boolean bUid,
							  byte[]  Uid,
							  byte LockAddress,
							  String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;
	
	SendBuf[0] = STX;
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		nSendLen = 11+8*(bUid?1:0); 
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = ':';		
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+8*(bUid?1:0)]= LockAddress;
		SendBuf[9+8*(bUid?1:0)] = 0x03; 	
		SendBuf[10+8*(bUid?1:0)] = CalXOR( SendBuf, nSendLen-1 );
		
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];		

		return OK;			
	}
	else
		return  Bad_Parameter;		
}

/**
 * No argument byte follows the UID, so the frame is the 10 or 18 byte form used by the choose-card
 * method, with command ';'.
 */
public synchronized int K720_15693LockAFI(byte MacAddr,
							  boolean bUid,
							  byte[]  Uid,
							  String[] RecordInfo )
{
	byte[] SendBuf = new byte[300];
	byte[] RecvBuf = new byte[300];
	int[]  msgDataLen   = new int[2];
	int nSendLen;
	int nRet;
	int i;
	String s;
	
	SendBuf[0] = STX;
	if ( MacAddr >= 0x00 && MacAddr <= 0x0F )
	{
		if ( MacAddr >= 0x0 && MacAddr <= 0x9)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)( 0x30 + MacAddr );
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)( 0x30 + MacAddr - 0x0A );
		}
		// With no UID, 0x03 goes at index 8 and the CalXOR byte at index 9.
		nSendLen = 10+8*(bUid?1:0); 
		SendBuf[3] = (byte)( (nSendLen-7) / 256 );
		SendBuf[4] = (byte)( (nSendLen-7) % 256 );
		SendBuf[5] = 'H';
		SendBuf[6] = ';';		
		if ( bUid )
		{
			SendBuf[7] = 0x22;
			try{
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 }
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+8*(bUid?1:0)] = 0x03; 	
		SendBuf[9+8*(bUid?1:0)] = CalXOR( SendBuf, nSendLen-1 );
		
		nRet = SendData( SendBuf, nSendLen );
		if ( nRet != OK ) return nRet;
		
		RecordInfo[0] = "TX: ";
		for ( i = 0; i < nSendLen; i++ )
		{
			s = RecordInfo[0];
			RecordInfo[0] = s + ByteToString(SendBuf[i]);
		}
		s = RecordInfo[0];
		RecordInfo[0] = s + "\r\n";
			
		nRet = CommandEX_Addr( MacAddr,RecvBuf, msgDataLen, RecordInfo );
		if ( nRet != 0)	return nRet;

		if ( RecvBuf[6] != SendBuf[5] )	return ERR;
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8];		

		return OK;			
	}
	else
		return  Bad_Parameter;	
	
}


};

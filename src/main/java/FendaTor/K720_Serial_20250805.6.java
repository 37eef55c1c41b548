/*
 * Builds addressed command frames for a device numbered 0–15, sends them with SendData, and reads
 * the reply through CommandEX_Addr or K720_AckEnq. Each frame is STX, two ASCII address digits, a
 * two-byte length, the command and its data, ETX (3), and a check byte from CalXOR. Every method
 * follows the same order: check the address, fill the frame, send it, write a "TX: " hex trace
 * into RecordInfo[0], then check the reply's echoed command and status bytes. Buffers are local to
 * each call, and the methods are synchronized, so one exchange runs at a time per instance.
 */
package FendaTor;

public class K720_Serial_20250805 {
	/**
	 * Results are returned as ints: OK on success, ERR when the reply echoes a different command,
	 * and a negative parameter code or a device status byte otherwise.
	 */
	static int ERR = -1;
    static int OK = 0;

    static byte STX = 0x02;

    /**
     * A device status byte returned from RecvBuf[8] is a signed byte in -128..127, so -200 never
     * collides with one.
     */
    static int Bad_Parameter = -200;		//参数错

    private static boolean Debug = true;
    
	/**
	 * Sends command 'H','6' with WriteBit as its single data byte, optionally addressed to one tag
	 * by an 8-byte Uid, and maps the reply status to the return value.
	 */
	public synchronized int K720_15693WriteDSFID(byte MacAddr, boolean bUid, byte[] Uid, byte WriteBit,
                                                 String[] RecordInfo) {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];		//保存接收到的包的长度

        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
        // Encodes the address as two ASCII digits: for example, 7 becomes '0','7' and 12 becomes
        // 0x31,0x32, which is "12".
        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = (byte) 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        } else {
            SendBuf[1] = (byte) 0x31;
            SendBuf[2] = (byte) (0x30 + (MacAddr - 10));
        }

        int n = 0;
        if (bUid) {
            n = 8;
        } else {
            n = 0;
        }
        // The length counts the bytes from SendBuf[5] up to ETX: 'H', the command char, the flag
        // byte and WriteBit, plus 8 when a Uid is included. With bUid set this is 12, so
        // SendBuf[3]=0 and SendBuf[4]=12.
        SendBuf[3] = (byte) ((4 + n) / 256);
        SendBuf[4] = (byte) ((4 + n) % 256);
        SendBuf[5] = 'H';
        SendBuf[6] = '6';
        // Flag 0x22 puts the 8 Uid bytes at SendBuf[8..15], and every later index shifts by n;
        // flag 0x02 sends no Uid.
        if (bUid) {
            SendBuf[7] = 0x22;
            try {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            } catch (Exception e) {
            }
        } else {
            SendBuf[7] = 0x02;
        }
        SendBuf[8 + n] = WriteBit;
        SendBuf[9 + n] = 3;

        // The check byte follows ETX, so the total frame is 11+n bytes: 5 header bytes, 4+n
        // counted bytes, ETX and the check byte.
        SendBuf[10 + n] = CalXOR(SendBuf, 10 + n);
        int nSendLen = 11 + n;
        int nRet = SendData(SendBuf, 11 + n);

        if (nRet != OK)    //发送失败
        {
            return nRet;
        }
        // The trace is written only after a successful send, so on a send failure RecordInfo[0] is
        // left as the caller passed it.
        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功


        // msgDataLen[0] receives the length of the reply packet; RecordInfo is passed along with
        // it.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        // Byte 6 of the reply must echo the command class byte sent at SendBuf[5]; otherwise the
        // reply is treated as belonging to another command.
        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        // This case is checked before the generic non-'P' branch. Otherwise an 'N' reply with
        // status 0 would return 0, which equals OK.
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        // Any reply other than 'P' returns the device's status byte from RecvBuf[8] unchanged.
        if (RecvBuf[5] != 'P') {
            return RecvBuf[8];
        }

        return OK;
    }
    
    /**
     * Same frame and reply handling as K720_15693WriteDSFID, with command 'H','7' and WriteBit as
     * the data byte.
     */
    public synchronized int K720_15693WriteAFI(byte MacAddr, boolean bUid, byte[] Uid, byte WriteBit,
            String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = (byte)0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = (byte)0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	SendBuf[3] = (byte)((4+n)/256);
    	SendBuf[4] = (byte)((4+n)%256);
    	SendBuf[5] = 'H';
    	// Only the command char differs from the DSFID write; the length is still 4+n because one
    	// data byte follows.
    	SendBuf[6] = '7';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	SendBuf[8+n] = WriteBit;
    	SendBuf[9+n] = 3;
    	
    	SendBuf[10+n] = CalXOR(SendBuf,10+n);
    	int nSendLen = 11+n;
    	int nRet=SendData(SendBuf,11+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8];
        }

        return OK;      
    }
    
    /**
     * Same layout as the write commands, with command 'H',':' and LockAddress as the single data
     * byte.
     */
    public synchronized int K720_15693LockBlock(byte MacAddr, boolean bUid, byte[] Uid, byte LockAddress,
            String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = (byte)0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = (byte)0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	SendBuf[3] = (byte)((4+n)/256);
    	SendBuf[4] = (byte)((4+n)%256);
    	SendBuf[5] = 'H';
    	SendBuf[6] = ':';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	// LockAddress takes the data slot just after the optional Uid, at index 8 or 16.
    	SendBuf[8+n] = LockAddress;
    	SendBuf[9+n] = 3;
    	
    	SendBuf[10+n] = CalXOR(SendBuf,10+n);
    	int nSendLen = 11+n;
    	int nRet=SendData(SendBuf,11+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8];
        }

        return OK;           
    }
    
    /**
     * Sends command 'H',';', which carries no data byte, so the frame is one byte shorter than the
     * write commands. The reply rules are the same.
     */
    public synchronized int K720_15693LockAFI(byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = (byte)0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = (byte)0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	// With no data byte the counted length is 3+n, so ETX sits at 8+n and the frame is 10+n
    	// bytes; for example, 13 bytes when no Uid is sent.
    	SendBuf[3] = (byte)((3+n)/256);
    	SendBuf[4] = (byte)((3+n)%256);
    	SendBuf[5] = 'H';
    	SendBuf[6] = ';';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	SendBuf[8+n] = 3;
    	
    	SendBuf[9+n] = CalXOR(SendBuf,9+n);
    	int nSendLen = 10+n;
    	int nRet=SendData(SendBuf,10+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8];
        }

        return OK;       
    }
    
    /**
     * Identical to K720_15693LockAFI except for the command char '<'.
     */
    public synchronized int K720_15693LockDSFID(byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo) {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = (byte)0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = (byte)0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	
    	int n = 0;
    	if(bUid){
    		n = 8;
    	}else{
    		n = 0;
    	}
    	SendBuf[3] = (byte)((3+n)/256);
    	SendBuf[4] = (byte)((3+n)%256);
    	SendBuf[5] = 'H';
    	SendBuf[6] = '<';
    	if(bUid){
    		SendBuf[7] = 0x22;
    		try {
	    		System.arraycopy(Uid, 0, SendBuf, 8, 8);
    		} catch (Exception e) {
    		}
    	}else{
    		SendBuf[7] = 0x02;
    	}
    	SendBuf[8+n] = 3;
    	
    	SendBuf[9+n] = CalXOR(SendBuf,9+n);
    	int nSendLen = 10+n;
    	int nRet=SendData(SendBuf,10+n);
    	
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;

        if (RecvBuf[6] != SendBuf[5])                //收发的命令必须一致
        {
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
        }

        if (RecvBuf[5] != 'P') {
            return RecvBuf[8];
        }

        return OK;           
    }
    
    
    /**
     * Sends the fixed 9-byte command 'G','0' and, on a 'P' reply, copies the answer that starts at
     * RecvBuf[8] into szATR.
     */
    public synchronized int K720_CPUCardPowerOn(byte MacAddr, byte[] szATR, String[] RecordInfo)
    {
    	byte[] SendBuf = new byte[11];
    	byte[] RecvBuf = new byte[40];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度

        SendBuf[0] =  STX;
        if(MacAddr <0 || MacAddr >15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
        if(MacAddr >=0 && MacAddr<=9)
        {
            SendBuf[1] = (byte)0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
	    }
	    else
	    {
	        SendBuf[1] = (byte)0x31;
	        SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	    }
	    SendBuf[3]=0;
	    SendBuf[4]=2;
	    SendBuf[5]= 'G';
	    SendBuf[6]= '0';
	    SendBuf[7]= 3;    
	    
	    // The frame is fixed: length 2 counts 'G','0', so ETX is at 7 and the check byte is at 8.
	    SendBuf[8]= CalXOR(SendBuf,8);
	    
	    int nSendLen=9;
	    int nRet=SendData(SendBuf,9);
	    
	    if(nRet!=OK)    //发送失败
	    {
	        return nRet;
	    }
	   
	    RecordInfo[0] = "TX: ";
	    for(int i=0; i<nSendLen; i++)
	    {
	        RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
	    }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功    
        
        
	    nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen,RecordInfo);
	    if(nRet!=0) return nRet;	  
	    
	    if(RecvBuf[6]!= SendBuf[5])                //收发的命令必须一致
	    {
	        return ERR;
	    }
	
	    if(RecvBuf[5]=='N' && RecvBuf[8]==0){
	        return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
	    }
	        
	    if(RecvBuf[5]!= 'P')
	    {
	
	        return RecvBuf[8];
	    }  
	    // The copy length is the reply length minus 10 framing bytes. For example, a 30-byte reply
	    // copies 20 bytes, so szATR must hold at least that many. RecvBuf has 40 bytes, which
	    // bounds the reply.
	    CopyArray(szATR,0,RecvBuf,8,msgDataLen[0]-10);
	    return OK;   
    }
    
    /**
     * Wraps _datalen bytes of _APDUData in command 'G','3' with selector SCH. It returns the
     * reply's first data byte in RCH[0] and the remaining bytes in _exData, with their count in
     * recvlen[0].
     */
    public synchronized int K720_CPUAPDU(byte MacAddr, byte SCH,  int _datalen, byte[] _APDUData, byte[] RCH, byte[] _exData, int[] recvlen, String[] RecordInfo)
    {
    	byte[] SendBuf = new byte[300];
    	byte[] RecvBuf = new byte[300];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	// Five counted bytes precede the APDU: 'G','3', SCH and the two APDU length bytes. A
    	// 5-byte APDU therefore gives templen 10.
    	int templen = 5+_datalen;  	    //LEN
    	
    	SendBuf[0] =  STX;
	    if(MacAddr <0 || MacAddr >15)     //地址范围0~15
	    {
	        return Bad_Parameter;
	    }
	    if(MacAddr >=0 && MacAddr<=9)
	    {
	        SendBuf[1] = (byte)0x30;
	        SendBuf[2] = (byte)(0x30 + MacAddr);
	    }
	    else
	    {
	        SendBuf[1] = (byte)0x31;
	        SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	    }
	    SendBuf[3]=(byte)(templen/256);
	    SendBuf[4]=(byte)(templen%256);
	    SendBuf[5]='G';
	    SendBuf[6]='3';
	    SendBuf[7]=SCH;
	    
	    // The APDU length is sent a second time, inside the payload, as high byte then low byte.
	    SendBuf[8]=(byte)(_datalen/256);
	    SendBuf[9]=(byte)(_datalen%256);
	    
	    // The APDU data starts at index 10. Since the frame is 12+_datalen bytes and SendBuf has
	    // 300, _datalen must not exceed 288.
	    CopyArray(SendBuf,10,_APDUData,0,_datalen);
	    SendBuf[10+_datalen]=3;
	    
	    SendBuf[11+_datalen]= CalXOR(SendBuf,11+_datalen);
	    
	    int nSendLen=12+_datalen;
	    // Frame size is 5 header bytes, plus templen, plus ETX and the check byte: 12+_datalen, or
	    // 17 for a 5-byte APDU.
	    int nRet=SendData(SendBuf,12+_datalen);
	    
	    if(nRet!=OK)    //发送失败
	    {
	        return nRet;
	    }
	   
	    RecordInfo[0] = "TX: ";
	    for(int i=0; i<nSendLen; i++)
	    {
	        RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
	    }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功 
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen,RecordInfo);
	    if(nRet!=0) return nRet;
	    
	    if(RecvBuf[6]!= SendBuf[5])                //收发的命令必须一致
	    {
	        return ERR;
	    }
	
	    if(RecvBuf[5]=='N' && RecvBuf[8]==0){
	        return Bad_Parameter;                    //返回该错误说明收到的包的内容不符合协议，下位机不执行该命令
	    }
	        
	    if(RecvBuf[5]!= 'P')
	    {
	
	        return RecvBuf[8];
	    }  
	    // On success RecvBuf[8] is reported through RCH rather than as a status. The APDU answer
	    // follows it from index 9.
	    RCH[0]=RecvBuf[8];
	    // Eleven bytes of the reply are not APDU data, so a 20-byte reply gives recvlen[0]=9.
	    // _exData must hold that many bytes.
	    recvlen[0]=msgDataLen[0]-11;
	    CopyArray(_exData,0,RecvBuf,9,recvlen[0]);
	    return OK;    
    }
    
    /**
     * Sends caller-supplied command bytes as-is in a frame, then completes the exchange with
     * K720_AckEnq instead of reading a data reply.
     */
    public synchronized int K720_SendCmd(byte MacAddr, byte[] p_Cmd, int length, String[] RecordInfo)
    {
    	// The frame is 7+length bytes, so length must be at most 13 to fit this 20-byte buffer.
    	// The length field carries the caller's length directly.
    	byte[] SendBuf = new byte[20];
    	byte[] RecvBuf = new byte[200];
    	
        SendBuf[0] = STX;
            
        if(MacAddr <0 || MacAddr >15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
            
        if(MacAddr >=0 && MacAddr<=9)
        {
            SendBuf[1] = (byte)0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = (byte)0x31;
            SendBuf[2] = (byte)(0x30 + (MacAddr-10));
        }
        
        SendBuf[3] = (byte)(length/256);
        SendBuf[4] = (byte)(length%256);
        
        int i;
        for(i=0; i < length; i++)
        {
            SendBuf[5+i] = p_Cmd[i];
        }
        // ETX follows the command bytes directly, and the check byte covers everything before it.
        SendBuf[5+length] = 3;
        SendBuf[6+length] = CalXOR(SendBuf,6+length);    //计算异或
            
        int nSendLen = 7+length;
            
        int nRet=SendData(SendBuf,7+length);
            
        if(nRet != OK) //错误
        {
            return nRet;
        }
            
        RecordInfo[0] = "TX: ";
        for(i=0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功    
        
        // Any nonzero result from the acknowledge step is returned; no reply content reaches the
        // caller.
        nRet= K720_AckEnq(MacAddr,RecordInfo);
        if(nRet != 0) return nRet;

        return OK;
    }
    
    /**
     * Sends the status query 'R','F' and, on a reply whose byte 5 is 'S', copies three state bytes
     * into StateInfo.
     */
    public synchronized int K720_Query(byte MacAddr, byte[] StateInfo, String[] RecordInfo) {
    	byte[] SendBuf = new byte[20];
    	byte[] RecvBuf = new byte[40];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
    	SendBuf[0] = STX;
    	if(MacAddr < 0 || MacAddr > 15)     //地址范围0~15
    	{
    		return Bad_Parameter;
    	}
    	if(MacAddr >= 0 && MacAddr <= 9)
    	{
    		SendBuf[1] = (byte)0x30;
    		SendBuf[2] = (byte)(0x30+MacAddr);
    	}
    	else
    	{
    		SendBuf[1] = (byte)0x31;
    		SendBuf[2] = (byte)(0x30+(MacAddr-10));
    	}
    	SendBuf[3] = 0;
    	SendBuf[4] = 2;
    	SendBuf[5] = 'R';
    	SendBuf[6] = 'F';
    	SendBuf[7] = 3;
    	SendBuf[8] = CalXOR(SendBuf, 8);
    	
    	int nSendLen = 9;
    	int nRet=SendData(SendBuf,9);
    	if(nRet!=OK)    //发送失败
    	{
    		return nRet;
    	}
    	RecordInfo[0] = "TX: ";
    	for(int i=0; i < nSendLen; i++)
    	{
    		RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
    	}
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
        
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) return nRet;
        
        // This reply uses byte 6 to echo the command char 'F', not the class byte as in the 'H'
        // and 'G' commands.
        if(RecvBuf[6]!='F') //查询指令必须相同
        {
        	return ERR;
        }
        // For this command the reply status sits at RecvBuf[7], and it is returned as-is when the
        // reply is not 'S'.
        if(RecvBuf[5]!='S')
        {
        	return RecvBuf[7];
        }
        // The three state bytes start at RecvBuf[7], the same position that holds the status byte
        // on failure. StateInfo needs at least 3 bytes.
        CopyArray(StateInfo, 0, RecvBuf, 7, 3);
        return OK;
    }
    
    /**
     * Sends the sensor query 'A','P' and copies four state bytes on an 'S' reply. It then waits
     * 150 ms before returning OK.
     */
    private synchronized int K720_SensorQuery_ex( byte MacAddr, byte[] StateInfo,String[] RecordInfo)
    {
    	byte[] SendBuf = new byte[20];
    	byte[] RecvBuf = new byte[40];
    	int[] msgDataLen = new int[2];		//保存接收到的包的长度
    	
        SendBuf[0] = STX;
            
        if(MacAddr <0 || MacAddr >15)     //地址范围0~15
        {
            return Bad_Parameter;
        }
            
        if(MacAddr >=0 && MacAddr<=9)
        {
            SendBuf[1] = (byte)0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = (byte)0x31;
            SendBuf[2] = (byte)(0x30 + (MacAddr-10));
        }
            
        SendBuf[3] = 0;    //长度
        SendBuf[4] = 2;
        // The length is 2, counting 'A','P'; the frame is a fixed 9 bytes like the other no-data
        // queries.
        SendBuf[5] = 'A';
        SendBuf[6] = 'P';
        SendBuf[7] = 3;
            
        SendBuf[8] = CalXOR(SendBuf,8);
            
        int nSendLen = 9;
        int nRet=SendData(SendBuf,9);
        if(nRet!=OK)    //发送失败
        {
            Debug=true;
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for(int i=0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";      	//发送数据成功
            	
        nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen,RecordInfo);
        Debug=true;
        if(nRet!=0) return nRet;
        // The reply must echo 'P' at byte 6 to count as an answer to this query.
        if(RecvBuf[6]!='P') //查询指令必须相同
        {
            return ERR;
        }    
        if(RecvBuf[5]!='S')   //第一个查询字为S表示成功
        {
            return RecvBuf[7];
        }    
        // Four bytes from RecvBuf[7] are copied, one more than K720_Query copies, so StateInfo
        // needs at least 4.
        CopyArray(StateInfo,0,RecvBuf,7,4);
        try
        {
            // The pause is taken only after a successful read; an interruption during it is caught
            // and ignored, and the method still returns OK.
            Thread.sleep(150);
        }
        catch(Exception e)
        {
        }
        return OK;  
    }
}

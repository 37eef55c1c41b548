/*
 * Talks to a card-handling device over a framed serial protocol and turns its numeric results into
 * Chinese or English messages. The status query builds a nine-byte frame for one board address and
 * sends it. It logs the sent bytes into RecordInfo[0], lets CommandEX_Addr collect the reply, then
 * checks the reply's echo and type bytes before copying the status bytes out. The wrapper methods
 * use the shared static m_MacAddr. The instance methods are synchronized, so on one object a
 * request and its reply complete before another request starts.
 */
package FendaTor;

public class K720_Serial_back {      
	/**
	 * Return codes: OK means success, ERR means the reply did not echo the command, and
	 * Bad_Parameter covers both an out-of-range address and an 'N' reply whose error byte is zero.
	 */
	static int ERR = -1;
	static int OK = 0;
	static byte STX = 02;
	static int Bad_Parameter = -200;	
	/**
	 * Static, so every instance and both wrapper methods address the same board; it starts at 0.
	 */
	public static byte m_MacAddr = 0;     //板地址     
	
	//读取设备的状态
	public synchronized int K720_checkstatus_ex(byte MacAddr, byte[] status, String[] RecordInfo)
	{	
		// Returns OK and fills status on success. Otherwise it returns a negative code from this
		// class or from the calls it makes, or the device's error byte, all of which ErrorCode can
		// translate. RecordInfo needs at least one slot, and status must hold msgDataLen[0]-10
		// bytes.
		int nRet = 0;
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		// CommandEX_Addr writes the received reply length into element 0; element 1 is not read
		// here.
		int[] msgDataLen = new int[2];
		
		SendBuf[0] = STX;        //发送开始字节 STX=0x02H
		// Only addresses 0 to 15 are valid. Because byte is signed, any value above 0x7F arrives
		// negative and is rejected here too.
		if(MacAddr < 0x00 || MacAddr > 0x0F)
			return (Bad_Parameter);
		// The address goes out as two ASCII digits: address 5 becomes 0x30 0x35 ("05"), and
		// address 12 becomes 0x31 0x32 ("12").
		if(MacAddr >= 0x00  && MacAddr <= 0x09)
		{
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte)(0x30+MacAddr);
		}
		else
		{
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte)(0x30+MacAddr-10);
		}
		// Bytes 3-4 give a length of 2, covering the two command bytes 0x31 0x31 at 5-6, and byte
		// 7 holds the 0x03 end marker.
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;
		SendBuf[5] = 0x31;
		SendBuf[6] = 0x31;
		SendBuf[7] = 0x03;		
		// The check byte covers bytes 0-7, so it must be computed after every other byte is set.
		SendBuf[8] = CalXOR(SendBuf, 8);	//异或校验
		int nSendLen = 9;
		
		// A failed send returns before RecordInfo is written, so the caller's log slot keeps
		// whatever it held.
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
			return nRet;
		
		// The log is rebuilt from scratch on each call, so a retry overwrites the previous
		// attempt's text.
		RecordInfo[0] = "TX: ";		
		for (int i = 0; i < nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";
		
		// Any nonzero result from the receive step is passed straight back, and RecvBuf is not
		// inspected.
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if (nRet != 0)
			return(nRet);
	
		// Reply byte 6 must echo the command byte sent at position 5 (0x31); otherwise the reply
		// belongs to another request and ERR is returned.
		if(RecvBuf[6] != SendBuf[5])
			return(ERR);		
		
		// 0x4E is ASCII 'N' and 0x50 is 'P'. An 'N' reply with error byte 0 is remapped, because
		// returning 0 would read as OK to the caller.
		if(RecvBuf[5] == 0x4E  &&  RecvBuf[8] == 0x00)
			return(Bad_Parameter);
		
		// Any reply type other than 'P' returns byte 8 as the error. For example, 0x0A gives 10,
		// which ErrorCode reports as a card jam.
		if(RecvBuf[5] !=0x50)
			return(RecvBuf[8]);
		
		// Status starts at reply byte 8, and its length is the received length minus 10: a
		// received length of 14 yields 4 status bytes.
		CopyArray(status, 0, RecvBuf, 8, msgDataLen[0] -10);
		return(OK);	
	}	
	
	public synchronized int  K720_checkstatus(byte[] status)
	{
		int nRet = 0;
		String[] RecordInfo = new String[2];
		// Makes up to three attempts and returns the last result. A 200 ms pause follows every
		// failed attempt, including the third, so a total failure takes at least 600 ms. The local
		// RecordInfo log is discarded.
		for(int i=0; i<3; i++) 
		{
			nRet = K720_checkstatus_ex(m_MacAddr, status, RecordInfo);
			if(nRet == OK)
				return(nRet);
			else 
			{
				// An interruption during the pause is caught and ignored, so the loop continues.
				try {Thread.sleep(200);}catch(Exception error){}
			}			
		}
		return (nRet);		
	}
	
	//强制弹卡到机口
	public synchronized int K720_ForceMove()
	{	
		// Uses the shared address, discards the log and, unlike the status query, makes a single
		// attempt.
		int nRet = 0;
		String[] RecordInfo = new String[2];
		nRet = K720_ForceMove_ex (m_MacAddr, RecordInfo);
		return (nRet);
	}
	/**
	 * A stateless lookup. LanguageFlag 0 selects the Chinese table and any other value selects
	 * English. Small positive codes come from the device's reply byte, and negative ones come from
	 * this class or the serial layer. An unknown code yields an empty string in Chinese but
	 * "Undefine Error Code" in English.
	 */
	public static String ErrorCode(int Error_Code, int LanguageFlag) 
	{
		String ErrInfo = "";
		if (LanguageFlag == 0) 
		{
			switch (Error_Code) 
			{			
			case 0:	ErrInfo = "未定义的命令";break;
			case 1:	ErrInfo = "命令参数错误";break;
			case 2:	ErrInfo = "命令数据错误";break;
			case 3:	ErrInfo = "命令不能执行";break;
			case 4:	ErrInfo = "命令执行失败";break;
			case -1:ErrInfo = "一般错误";break;
			case -3:ErrInfo = "进卡超时";break;
			case 5: ErrInfo = "电源错误，过高>13v";break;
			case 6: ErrInfo = "电源错误，过低<10v";break;
			case 7: ErrInfo = "主电源过低或不存在";break;
			case 8: ErrInfo = "传感器异常";break;
			case 10: ErrInfo = "卡片堵塞";break;
			case 11: ErrInfo = "打开闸门失败";break;
			case 12: ErrInfo = "卡片异常，有长卡";break;
			case 13: ErrInfo = "卡片异常，有短卡";break;
			case 14: ErrInfo = "后进卡超时";break;
			// These two codes map to an empty string on purpose, which matches what an unlisted
			// code returns in this table.
			case -998: ErrInfo = "";break;
			case -999: ErrInfo = "";break;
			case -101: ErrInfo = "串口打开错误";break;
			case -102: ErrInfo = "串口参数设置错误";break;
			case -103: ErrInfo = "串口读取数据错误";break;
			case -104: ErrInfo = "串口读取数据长度错误";break;
			case -105: ErrInfo = "串口关闭错误";break;
			case -106: ErrInfo = "串口写入单个字节错误"; break;
			case -107: ErrInfo = "串口写入多个字节错误"; break;
			case -120: ErrInfo = "ACK验证错误";break;
			case -121: ErrInfo = "STX验证错误";break;
			case -122: ErrInfo = "无权限操作串口";break;
			case -200: ErrInfo = "参数错误";break;
			
			case 33:ErrInfo = "CPU卡复位失败";break;
			case 34:ErrInfo = "T=0的CPU卡片命令执行失败";break;
			case 35:ErrInfo = "T=1的CPU卡片容量请求失败";break;
			case 36:ErrInfo = "T=1的CPU卡片命令执行失败";break;
			case 48:ErrInfo = "SAM卡片复位失败";break;
			case 49:ErrInfo = "T=0的SAM卡命令执行失败";break;
			case 50:ErrInfo = "T=1的SAM卡容量请求失败";break;
			case 51:ErrInfo = "T=1的SAM卡命令执行失败";break;
			
	        case 64:ErrInfo = "射频卡位置无卡,射频卡的操作命令不能执行";break;
			case 65:ErrInfo = "寻卡失败";break;
			case 66:ErrInfo = "读序列号失败";break;
			case 67:ErrInfo = "验证密码错误";break;
			case 68:ErrInfo = "选择卡片错误";break;
			case 69:ErrInfo = "读数据失败";break;
			case 70:ErrInfo = "写数据失败";break;
			case 73:ErrInfo = "增值失败";break;
			case 74:ErrInfo = "减值失败";break;
			
			case 80:ErrInfo = "IC卡位置无卡片，IC卡命令不能执行";break;
			case 81:ErrInfo = "AT24系列卡读数据失败";break;
			case 82:ErrInfo = "AT24系列卡写数据失败";break;
			case 83:ErrInfo = "AT45DB041卡片复位失败";break;
			case 86:ErrInfo = "AT88S1608卡片复位失败";break;
			case 87:ErrInfo = "AT88S1608卡片密码校验错误";break;
			case 88:ErrInfo = "AT88S1608卡片读数据错误";break;
			case 89:ErrInfo = "AT88S1608卡片写数据错误";break;
			case 90:ErrInfo = "AT88S1608卡片写熔丝错误";break;
			case 91:ErrInfo = "AT88S1608卡片初始化认证错误";break;
			case 92:ErrInfo = "AT88S1608卡片校验认证错误";break;
			case 93:ErrInfo = "AT88S102卡片复位错误";break;
			case 94:ErrInfo = "AT88S102卡片校验密码错误";break;
			case 95:ErrInfo = "AT88S102卡片报销";break;
			case 96:ErrInfo = "AT88S102擦拭操作失败";break;
			case 97:ErrInfo = "AT88S102写操作失败";break;
			case 98:ErrInfo = "AT88S102设置密码错误";break;
			case 99:ErrInfo = "AT88S1604复位错误";break;
			case 100:ErrInfo = "AT88S1604校验密码错误";break;
			case 101:ErrInfo = "AT88S1604卡片报销";break;
			case 102:ErrInfo = "AT88S1604擦除错误";break;
			case 103:ErrInfo = "AT88S1604写错误";break;
			case 104:ErrInfo = "AT88S1604读错误";break;
			case 105:ErrInfo = "SLE4442复位错误";break;
			case 106:ErrInfo = "SLE4442卡片报销";break;
			case 107:ErrInfo = "SLE4442卡片密码错误";break;
			case 112:ErrInfo = "SLE4428复位失败";break;
			case 113:ErrInfo = "SLE4428卡片报销";break;
			case 114:ErrInfo = "SLE4428卡片密码校验错误";break;
			case 115:ErrInfo = "SLE4428设置密码错误";break;
			
			case 128:ErrInfo = "卡片离开射频位置";break;
			case 129:ErrInfo = "卡片不支持CID";break;
			
			case 160: ErrInfo = "发卡箱已空，不能发卡";break;
			case 161: ErrInfo = "发卡箱已满，不能回收卡片到发卡箱";break;
			case 162: ErrInfo = "回收箱已满，不能回收到回收箱";break;
			case 163: ErrInfo = "通道有卡，不能做发卡动作";break;
			case 164: ErrInfo = "通道无卡，不能做弹卡、回收等动作";break;
			case 165: ErrInfo = "卡片移动超时，包括发卡、弹卡、回收等动作";break;
			case 166: ErrInfo = "回收到发卡箱时，前端进卡超时";break;
			case 167: ErrInfo = "前端弹卡过程中，有强制取卡操作";break;
			
			default:break;
			}
		} 
		else 
		{
			// Reached for every nonzero LanguageFlag, not only for one specific English flag
			// value.
			switch (Error_Code) 
			{
			case 0:	ErrInfo = "Undefine Command";break;
			case 1:	ErrInfo = "Command Parameter Error";break;
			case 2:	ErrInfo = "Command Data Error";break;
			case 3:	ErrInfo = "Command Do not Excute";break;
			case 4:	ErrInfo = "Command Excute Failed";break;
			case -1:ErrInfo = "Parameter Error";break;
			case 5:	ErrInfo = "Undefine Command";break;
			case 6:	ErrInfo = "Power Error, Vlotage is exceed 13V";break;
			case 7:	ErrInfo = "Power Error, Vlotage is less than 10V";break;
			case 8: ErrInfo = "Sensor Error";break;
			case 10: ErrInfo = "Card jam";break;
			case 11: ErrInfo = "Open the valve failure";break;
			case 12: ErrInfo = "Card Error,have long Card";break;
			case 13: ErrInfo = "Card Error,have short Card";break;
			case 14: ErrInfo = "Back Enter Card TimeOut";break;
			case -101: ErrInfo = "Open Serial Error";break;
			case -102: ErrInfo = "Set Serial Parameter Error";break;
			case -103: ErrInfo = "Read Data Error";break;
			case -104: ErrInfo = "Read Data length Error";break;
			case -105: ErrInfo = "Close Serial Error";break;
			case -106: ErrInfo = "Write one byte Error"; break;
			case -107: ErrInfo = "Write data Error"; break;
			case -120: ErrInfo = "ACK Check Error";break;
			case -121: ErrInfo = "STX Check Error";break;
			case -122: ErrInfo = "Have No Right Option Serial";break;
			case -200: ErrInfo = "Bad Parameter";break;
			
			case 33:ErrInfo = "CPU Card Reset Failed";break;
			case 34:ErrInfo = "T=0 CPU Card Command Excute Failed";break;
			case 35:ErrInfo = "T=1 CPU Card request Memory Failed";break;
			case 36:ErrInfo = "T=1 CPU Card Command Excute Failed";break;
			case 48:ErrInfo = "SAM Card Reset Failed";break;
			case 49:ErrInfo = "T=0 SAM Card Command Excute Failed";break;
			case 50:ErrInfo = "T=1 SAM Card request Memory Failed";break;
			case 51:ErrInfo = "T=1 SAM Card Command Excute Failed";break;
			
	        case 64:ErrInfo = "No Card in RF Position,RF Option Command  Do not Excute";break;
			case 65:ErrInfo = "Detect Card Failed";break;
			case 66:ErrInfo = "Get Card ID Failed";break;
			case 67:ErrInfo = "Verify PassWord Failed";break;
			case 68:ErrInfo = "Choose Card Error";break;
			case 69:ErrInfo = "Read Data Failed";break;
			case 70:ErrInfo = "Write Data Failed";break;
			case 73:ErrInfo = "Increase Value Failed";break;
			case 74:ErrInfo = "Decrease Value Failed";break;
			
			case 80:ErrInfo = "IC Card Position have no Card，IC Card Command Do not Excute";break;
			case 81:ErrInfo = "AT24 Type Card Read Data Failed";break;
			case 82:ErrInfo = "AT24 Type Card Write Data Failed";break;
			case 83:ErrInfo = "AT45DB041 Card Reset Failed";break;
			case 86:ErrInfo = "AT88S1608 Card Reset Failed";break;
			case 87:ErrInfo = "AT88S1608 Card Verify PassWord Error";break;
			case 88:ErrInfo = "AT88S1608 Card Read Data Error";break;
			case 89:ErrInfo = "AT88S1608 Card Write Data Error";break;
			case 90:ErrInfo = "AT88S1608 Card Write Fuse Error";break;
			case 91:ErrInfo = "AT88S1608 Card Initialization Verify Error";break;
			case 92:ErrInfo = "AT88S1608 Card Verify Authentication Error";break;
			case 93:ErrInfo = "AT88S102 Card Reset Error";break;
			case 94:ErrInfo = "AT88S102 Card Verify PassWord Error";break;
			case 95:ErrInfo = "AT88S102 Card Damage";break;
			case 96:ErrInfo = "AT88S102 Card Erase Option Failed";break;
			case 97:ErrInfo = "AT88S102 Card Write Option Failed";break;
			case 98:ErrInfo = "AT88S102 Card Set PassWord Error";break;
			case 99:ErrInfo = "AT88S1604 Card Reset Error";break;
			case 100:ErrInfo = "AT88S1604 Card Verify PassWord Error";break;
			case 101:ErrInfo = "AT88S1604 Card Damage";break;
			case 102:ErrInfo = "AT88S1604 Card Erase Option Failed";break;
			case 103:ErrInfo = "AT88S1604 Card Write Option Failed";break;
			case 104:ErrInfo = "AT88S1604 Card Read Option Failed";break;
			case 105:ErrInfo = "SLE4442 Card Reset Error";break;
			case 106:ErrInfo = "SLE4442 Card Damage";break;
			case 107:ErrInfo = "SLE4442 Card PassWord Error";break;
			case 112:ErrInfo = "SLE4428 Card Reset Error";break;
			case 113:ErrInfo = "SLE4428 Card Damage";break;
			case 114:ErrInfo = "SLE4428 Card Verify PassWord Error";break;
			case 115:ErrInfo = "SLE4428 Card Set PassWord Error";break;
			
			case 128:ErrInfo = "Card leave RF Position";break;
			case 129:ErrInfo = "No Suuport CID";break;
			
			case 160: ErrInfo = "card box empty";break;
			case 161: ErrInfo = "card box full";break;
			case 162: ErrInfo = "retain box full";break;
			case 163: ErrInfo = "channel have card, do not send card";break;
			case 164: ErrInfo = "channel have no card, do not eject or retain card";break;
			case 165: ErrInfo = "move card timeout";break;
			case 166: ErrInfo = "enter card timeout";break;
			case 167: ErrInfo = "force take card while eject card";break;
			
			// Codes listed only in the Chinese table, such as -3, -998 and -999, fall through to
			// this text.
			default:ErrInfo = "Undefine Error Code";break;
			}
		}
		return ErrInfo;
	}	
}

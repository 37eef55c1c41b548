/*
 * Wraps card-dispenser commands addressed to the board at m_MacAddr and turns their integer
 * results into readable messages. The two synchronized methods call lower-level routines and pass
 * their int codes straight back, with 0 meaning success. ErrorCode is static and independent, and
 * maps such a code to text afterwards. K720_ForceMove first reads the card position and only sends
 * the move when the channel does not report empty; otherwise it returns HaveNoCard, which
 * ErrorCode maps to the "channel has no card" message. Because the methods lock the instance,
 * calls on one object run one at a time, while the address field is static and shared by every
 * instance.
 */
package FendaTor;

/**
 * Drives a K720 card dispenser over a serial link: status check with retries,
 * forced card move, and a lookup that turns numeric error codes into text in
 * Chinese or English.
 */
public class K720_Serial_20250805 {
    /**
     * Success value: K720_checkstatusvoltage compares against it, and K720_ForceMove tests the
     * literal 0. Any other value is returned unchanged for ErrorCode to translate.
     */
    static int OK = 0;
    /**
     * Returned by K720_ForceMove when the channel reads as empty; 164 is the same code ErrorCode
     * lists, so ErrorCode(HaveNoCard, 1) yields "channel have no card, do not eject or retain
     * card".
     */
    static int HaveNoCard = 164;
    /**
     * Compared only against the first byte of the transport status in K720_ForceMove; equality
     * means the channel is treated as empty and no move is sent.
     */
    static byte MEDIANOTPRESENT = 0x33;
    /**
     * Static and public, so one address is shared by every instance and every caller; it is read
     * again on each retry, so changing it between attempts changes the target of later attempts.
     */
    static public byte m_MacAddr = 0x00;   // 单板地址
    
    /**状态查询，最多尝试3次，每次失败后等待200毫秒
     */
    public synchronized int K720_checkstatusvoltage(byte[] status)  {
        // nRet keeps only the latest attempt's result, so after three failures the caller gets the
        // third attempt's code, not the first.
        int nRet = 0;
        int i = 0;
        // Allocated once and handed to every attempt, so all attempts share the same two-slot
        // array; its contents are never returned to the caller.
        String[] RecordInfo = new String[2];
        for(i = 0; i < 3; i++) {         
            // The return value of this call alone decides success; the status array is passed
            // straight through to it.
            nRet = K720_checkstatusvoltage_ex(m_MacAddr, status, RecordInfo);
            // Success returns at once without sleeping; for example, a failure followed by a
            // success costs one attempt, one 200 ms pause and a second attempt.
            if (nRet == OK)
                return nRet;
            // The pause also runs after the third failure, so a call that fails every time spends
            // about 600 ms sleeping on top of the three attempts.
            try {
                Thread.sleep(200);
            }
            catch (Exception e) { };
        }
        // Reached only after three non-zero results in a row.
        return nRet;
    }

    /**
     *     功能：  检查通道内是否有卡，有卡时执行强制移卡动作
    */
    public synchronized int K720_ForceMove() {
        // Filled only by the forced-move call at the end; the position check is not given this
        // array.
        String[] RecordInfo = new String[2];
        int nRet = 0;
        // Each status buffer has two bytes, but only TransportStatus[0] is examined here; the
        // other three arrays are passed for K720_CheckCardPosition to write and are otherwise
        // unused.
        byte[] DeviceStatus = new byte [2];
        byte[] TransportStatus = new byte [2];
        byte[] CardBoxStatus = new byte [2];
        byte[] RetainBoxStatus = new byte [2];
        
        // Unlike K720_checkstatusvoltage, this check runs once with no retry, and it is not passed
        // m_MacAddr.
        nRet = K720_CheckCardPosition(DeviceStatus, TransportStatus, CardBoxStatus, RetainBoxStatus);
        // Any non-zero code from the position check, such as a serial error, is returned as is.
        // The caller therefore cannot tell whether a failure came from the check or from the move.
        if (nRet != 0)
            return nRet;
        
        // Only the first transport byte decides. When it equals MEDIANOTPRESENT the move is
        // skipped, and 164 is returned instead of a code from the device.
        if(TransportStatus[0] == MEDIANOTPRESENT)
        {
            return HaveNoCard;
        }
        // Reached only when the first transport byte is anything other than MEDIANOTPRESENT; the
        // move's own result is returned without translation or retry.
        return K720_ForceMove_ex(m_MacAddr, RecordInfo);
    } 
    
    // 错误处理
    /**
    	 * <p>
    	 * 说明：错误码显示错误信息，定义相应的显示信息。
    	 * </p>
    	 * 
    	 * @param Error_Code
    	 * @param LanguageFlag 0为中文，其他为英文
    	 * @return String
   */
    public static String ErrorCode(int Error_Code, int LanguageFlag) {
    	// Starts empty. In the Chinese branch an unlisted code leaves it empty, so callers there
    	// get "" rather than a fallback message.
    	String str = "";

    	// Only exactly 0 selects Chinese; 1, -1 or any other value gives English.
    	if(LanguageFlag == 0)
    	{
	    	// Negative codes cover parameter, framing and serial-port failures; zero and positive
	    	// codes cover command, power, card-type and box states. Codes that are not listed,
	    	// such as 9 or 15 to 32, fall through to default.
	    	switch (Error_Code) {
	    	
	    	// -3 appears only in this branch; passing -3 with English selected reaches the English
	    	// default message.
	    	case -3:
	    		str = "进卡超时";
	    		break;
	    	// -999 and -998 are listed but map to the empty string, the same result an unlisted
	    	// code gives in this branch.
	    	case -999:
	    		str = "";
	    		break;
	    		
	    	case -998:
	    		str = "";
	    		break;
	    	
	    	case -200:
	    		str = "参数错误";
	    		break;
	    	case -121:
	    		str = "STX验证错误";
	    		break;
	    	case -120:
	    		str = "ACK验证错误";
	    		break;
	    	//串口操作返回错误
	    	case -101:
	    		str = "串口打开错误";
	    		break;
	    	case -102:
	    		str = "串口参数设置错误";
	    		break;
	    	case -103:
	    		str = "串口读取数据错误";
	    		break;
	    	case -104:
	    		str = "串口读取数据长度错误";
	    		break;
	    	case -105:
	    		str = "串口关闭错误";
	    		break;
	    	case -106:
	    		str = "串口写入单个字节错误";
	    		break;    
	    	case -107:
	    		str = "串口写入多个字节错误";
	    		break; 	
	    	case -122:
	    		str = "无权限操作串口";
	    		break; 	
	    		
	    	case -1:
	    		str = "一般错误";
	    		break;
	    		
	    	// 0 is a message here, not success: ErrorCode(OK, 0) returns the undefined-command
	    	// text, so callers should check for 0 before translating.
	    	case 0:
	    		str = "未定义的命令";
	    		break;

	    		
	    	case 1:
	    		str = "命令参数错误";
	    		break;

	    	case 2:
	    		str = "命令数据错误";
	    		break;

	    	case 3:
	    		str = "命令不能执行";
	    		break;

	    	case 4:
	    		str = "命令执行失败";
	    		break;

	    	case 5:
	    		str = "电源错误，过高>13v";
	    		break;

	    	case 6:
	    		str = "电源错误，过低<10v";
	    		break;

	    	case 7:
	    		str = "主电源过低或不存在";
	    		break;

	    	case 8:
	    		str = "传感器异常";
	    		break;
	    	case 10:
	    		str = "卡片堵塞";
	    		break;	    		
	    	case 11:
	    		str = "打开闸门失败";
	    		break;
	    	case 12:
	    		str = "卡片异常，有长卡";
	    		break;
	    	case 13:
	    		str = "卡片异常，有短卡";
	    		break;
	    	case 14:
	    		str = "后进卡超时";
	    		break;	    		
	    		
	    	case 33:
	    		str = "CPU卡复位失败";
	    		break;

	    	case 34:
	    		str = "T=0的CPU卡片命令执行失败";
	    		break;

	    	case 35:
	    		str = "T=1的CPU卡片容量请求失败";
	    		break;

	    	case 36:
	    		str = "T=1的CPU卡片命令执行失败";
	    		break;
	    		
	    	case 48:
	    		str = "SAM卡片复位失败";
	    		break;

	    	case 49:
	    		str = "T=0的SAM卡命令执行失败";
	    		break;

	    	case 50:
	    		str = "T=1的SAM卡容量请求失败";
	    		break;

	    	case 51:
	    		str = "T=1的SAM卡命令执行失败";
	    		break;	    		

	    	case 64:
	    		str = "射频卡位置无卡,射频卡的操作命令不能执行";
	    		break;

	    	case 65:
	    		str = "寻卡失败";
	    		break;

	    	case 66:
	    		str = "读序列号失败";
	    		break;

	    	case 67:
	    		str = "验证密码错误";
	    		break;

	    	case 68:
	    		str = "选择卡片错误";
	    		break;

	    	case 69:
	    		str = "读数据失败";
	    		break;

	    	case 70:
	    		str = "写数据失败";
	    		break;

	    	case 73:
	    		str = "增值失败";
	    		break;

	    	case 74:
	    		str = "减值失败";
	    		break;	    		

	    	case 80:
	    		str = "IC卡位置无卡片，IC卡命令不能执行";
	    		break;

	    	case 81:
	    		str = "AT24系列卡读数据失败";
	    		break;

	    	case 82:
	    		str = "AT24系列卡写数据失败";
	    		break;

	    	case 83:
	    		str = "AT45DB041卡片复位失败";
	    		break;
	    		
	    	case 86:
	    		str = "AT88S1608卡片复位失败";
	    		break;
		    		
	    	case 87:
	    		str = "AT88S1608卡片密码校验错误";
	    		break;	    		
	    		     		
	    	case 88:
	    		str = "AT88S1608卡片读数据错误";
	    		break;
	    		
	    	case 89:
	    		str = "AT88S1608卡片写数据错误";
	    		break;
	    		
	    	case 90:
	    		str = "AT88S1608卡片写熔丝错误";
	    		break;
		    		
	    	case 91:
	    		str = "AT88S1608卡片初始化认证错误";
	    		break;
	    		
	    	case 92:
	    		str = "AT88S1608卡片校验认证错误";
	    		break;	 

	    	case 93:
	    		str = "AT88S102卡片复位错误";
	    		break;	 

	    	case 94:
	    		str = "AT88S102卡片校验密码错误";
	    		break;
		    		
	    	case 95:
	    		str = "AT88S102卡片报销";
	    		break;

	    	case 96:
	    		str = "AT88S102擦拭操作失败";
	    		break;

	    	case 97:
	    		str = "AT88S102写操作失败";
	    		break;

	    	case 98:
	    		str = "AT88S102设置密码错误";
	    		break;
	    		
	    	case 99:
	    		str = "AT88S1604复位错误";
	    		break;

	    	case 100:
	    		str = "AT88S1604校验密码错误";
	    		break;
		    		
	    	case 101:
	    		str = "AT88S1604卡片报销";
	    		break;

	    	case 102:
	    		str = "AT88S1604擦除错误";
	    		break;

	    	case 103:
	    		str = "AT88S1604写错误";
	    		break;

	    	case 104:
	    		str = "AT88S1604读错误";
	    		break;

	    	case 105:
	    		str = "SLE4442复位错误";
	    		break;

	    	case 106:
	    		str = "SLE4442卡片报销";
	    		break;

	    	case 107:
	    		str = "SLE4442卡片密码错误";
	    		break;

	    	case 112:
	    		str = "SLE4428复位失败";
	    		break;

	    	case 113:
	    		str = "SLE4428卡片报销";
	    		break;

	    	case 114:
	    		str = "SLE4428卡片密码校验错误";
	    		break;

	    	case 115:
	    		str = "SLE4428设置密码错误";
	    		break;	 
	    		
	    	case 128:
	    		str = "卡片离开射频位置";
	    		break;
	    		
	    	case 129:
	    		str = "卡片不支持CID";
	    		break;
	    		
	    	// 160 to 167 are the card-box and channel states; 164 is the value K720_ForceMove
	    	// returns as HaveNoCard.
	    	case 160:
	    		str = "发卡箱已空，不能发卡";
	    	break;
	    	    	
	    	case 161:
	    		str = "发卡箱已满，不能回收卡片到发卡箱";
	    	break;
	    	
			case 162:
		    		str = "回收箱已满，不能回收到回收箱";
		    		break;
		    		
			case 163:
			    	str = "通道有卡，不能做发卡动作";
			    	break;	    		
		    		
			case 164:
			    	str = "通道无卡，不能做弹卡、回收等动作";
			    	break;	
			    		
			case 165:
			    	str = "卡片移动超时，包括发卡、弹卡、回收等动作";
			    	break;			    	
			case 166:
			    	str = "回收到发卡箱时，前端进卡超时";
			    	break;
			case 167:
				str = "前端弹卡过程中，有强制取卡操作";
				break;

	    	// Leaves str empty, unlike the English default, which supplies a fixed message.
	    	default:
	    		break;
	    	}
    	}
    	else
    	{
	    	// Covers the same codes as the Chinese table except -3, -999 and -998, which are
	    	// absent here and so reach the default.
	    	switch (Error_Code) {
	    			    	
	    	case -200:
	    		str = "Bad Parameter";
	    		break;
	    	    			
	    	//串口操作返回错误
	    	case -101:
	    		str = "Open Serial Error";
	    		break;
	    	case -102:
	    		str = "Set Serial Parameter Error";
	    		break;
	    	case -103:
	    		str = "Read Data Error";
	    		break;
	    	case -104:
	    		str = "Read Data length Error";
	    		break;
	    	case -105:
	    		str = "Close Serial Error";
	    		break;
	    	case -106:
	    		str = "Write one byte Error";
	    		break;    
	    	case -107:
	    		str = "Write data Error";
	    		break; 	
	    	case -121:
	    		str = "STX Check Error";
	    		break; 	
	    	case -120:
	    		str = "ACK Check Error";
	    		break; 	
	    	case -122:
	    		str = "Have No Right Option Serial";
	    		break; 

		    	case -1:
		    		str = "Parameter Error";
		    		break;

		    	case 0:
		    		str = "Undefine Command";
		    		break;
		    		
		    	case 1:
		    		str = "Command Parameter Error";
		    		break;

		    	case 2:
		    		str = "Command Data Error";
		    		break;

		    	case 3:
		    		str = "Command Do not Excute";
		    		break;

		    	case 4:
		    		str = "Command Excute Failed";
		    		break;

		    	case 5:
		    		str = "Power Error, Vlotage is exceed 13V";
		    		break;

		    	case 6:
		    		str = "Power Error, Vlotage is less than 10V";
		    		break;

		    	case 7:
		    		str = "Main Power is low or not present";
		    		break;

		    	case 8:
		    		str = "Sensor Error";
		    		break;
		    	case 10:
		    		str = "Card jam";
		    		break;	    		
		    	case 11:
		    		str = "Open the valve failure";
		    		break;
		    	case 12:
		    		str = "Card Error,have long Card";
		    		break;
		    	case 13:
		    		str = "Card Error,have short Card";
		    		break;
		    	case 14:
		    		str = "Back Enter Card TimeOut";
		    		break;	    		
		    	
		    	case 33:
		    		str = "CPU Card Reset Failed";
		    		break;

		    	case 34:
		    		str = "T=0 CPU Card Command Excute Failed";
		    		break;

		    	case 35:
		    		str = "T=1 CPU Card request Memory Failed";
		    		break;

		    	case 36:
		    		str = "T=1 CPU Card Command Excute Failed";
		    		break;
		    		
		    	case 48:
		    		str = "SAM Card Reset Failed";
		    		break;

		    	case 49:
		    		str = "T=0 SAM Card Command Excute Failed";
		    		break;

		    	case 50:
		    		str = "T=1 SAM Card request Memory Failed";
		    		break;

		    	case 51:
		    		str = "T=1 SAM Card Command Excute Failed";
		    		break;	    		

		    	case 64:
		    		str = "No Card in RF Position,RF Option Command  Do not Excute";
		    		break;

		    	case 65:
		    		str = "Detect Card Failed";
		    		break;

		    	case 66:
		    		str = "Get Card ID Failed";
		    		break;

		    	case 67:
		    		str = "Verify PassWord Failed";
		    		break;

		    	case 68:
		    		str = "Choose Card Error";
		    		break;

		    	case 69:
		    		str = "Read Data Failed";
		    		break;

		    	case 70:
		    		str = "Write Data Failed";
		    		break;

		    	case 73:
		    		str = "Increase Value Failed";
		    		break;

		    	case 74:
		    		str = "Decrease Value Failed";
		    		break;	    		

		    	case 80:
		    		str = "IC Card Position have no Card，IC Card Command Do not Excute";
		    		break;

		    	case 81:
		    		str = "AT24 Type Card Read Data Failed";
		    		break;

		    	case 82:
		    		str = "AT24 Type Card Write Data Failed";
		    		break;

		    	case 83:
		    		str = "AT45DB041 Card Reset Failed";
		    		break;
		    		
		    	case 86:
		    		str = "AT88S1608 Card Reset Failed";
		    		break;
			    		
		    	case 87:
		    		str = "AT88S1608 Card Verify PassWord Error";
		    		break;	    		
			    		     		
		    	case 88:
		    		str = "AT88S1608 Card Read Data Error";
		    		break;
			    		
		    	case 89:
		    		str = "AT88S1608 Card Write Data Error";
		    		break;
			    		
		    	case 90:
		    		str = "AT88S1608 Card Write Fuse Error";
		    		break;
			    		
		    	case 91:
		    		str = "AT88S1608 Card Initialization Verify Error";
		    		break;
			    		
		    	case 92:
		    		str = "AT88S1608 Card Verify Authentication Error";
		    		break;	 

		    	case 93:
		    		str = "AT88S102 Card Reset Error";
		    		break;	 

		    	case 94:
		    		str = "AT88S102 Card Verify PassWord Error";
		    		break;
			    		
		    	case 95:
		    		str = "AT88S102 Card Damage";
		    		break;

		    	case 96:
		    		str = "AT88S102 Card Erase Option Failed";
		    		break;

		    	case 97:
		    		str = "AT88S102 Card Write Option Failed";
		    		break;

		    	case 98:
		    		str = "AT88S102 Card Set PassWord Error";
		    		break;
		    		
		    	case 99:
		    		str = "AT88S1604 Card Reset Error";
		    		break;

		    	case 100:
		    		str = "AT88S1604 Card Verify PassWord Error";
		    		break;
			    		
		    	case 101:
		    		str = "AT88S1604 Card Damage";
		    		break;

		    	case 102:
		    		str = "AT88S1604 Card Erase Option Failed";
		    		break;

		    	case 103:
		    		str = "AT88S1604 Card Write Option Failed";
		    		break;

		    	case 104:
		    		str = "AT88S1604 Card Read Option Failed";
		    		break;

		    	case 105:
		    		str = "SLE4442 Card Reset Error";
		    		break;

		    	case 106:
		    		str = "SLE4442 Card Damage";
		    		break;

		    	case 107:
		    		str = "SLE4442 Card PassWord Error";
		    		break;

		    	case 112:
		    		str = "SLE4428 Card Reset Error";
		    		break;

		    	case 113:
		    		str = "SLE4428 Card Damage";
		    		break;

		    	case 114:
		    		str = "SLE4428 Card Verify PassWord Error";
		    		break;

		    	case 115:
		    		str = "SLE4428 Card Set PassWord Error";
		    		break;	 
		    		
		    	case 128:
		    		str = "Card leave RF Position";
		    		break;
		    		
		    	case 129:
		    		str = "No Suuport CID";
		    		break;
		    		
		    	case 160:
		    		str = "card box empty";
		    	break;
		    	    	
		    	case 161:
		    		str = "card box full";
		    	break;
		    	
				case 162:
			    		str = "retain box full";
	    		break;
			    		
				case 163:
				    	str = "channel have card, do not send card";
			    	break;	    		
			    		
				// The value HaveNoCard takes, so a skipped forced move is reported with this text.
				case 164:
				    	str = "channel have no card, do not eject or retain card";
				    	break;	
				    		
				case 165:
				    	str = "move card timeout";
				    	break;			    	
				case 166:
				    	str = "enter card timeout";
				    	break;
				case 167:
					str = "force take card while eject card";
					break;

		    	// Any code not listed, including -3, -999, -998 and gaps such as 9, returns this
		    	// fixed text, so the English result is never empty.
		    	default:
		    		str = "Undefine Error Code";
		    		break;
		    	}
    	}
    	
    	// No state is read or kept, so the lookup works without an instance, an open port or a
    	// prior device call.
    	return str;
    }
}

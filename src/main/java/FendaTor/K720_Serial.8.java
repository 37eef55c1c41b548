/*
 * Drives a card dispenser over a serial link by sending short ASCII commands and then polling its
 * sensor status. K720_MoveCard is the entry point. It calls K720_MoveCard_ex, which retries
 * K720_MoveCard_ex1 when an operation ends in null_respon, and K720_MoveCard_ex1 picks the send,
 * eject or retain routine. Each routine reads status with K720_SensorQuery, sends "RS" if the
 * alarm bit is set, checks the card channel, sends its move command, and then polls every
 * m_sleeptime ms until a target bit pattern appears or the timeout runs out. All methods are
 * synchronized and share the static address m_MacAddr.
 */
package FendaTor;
import android.util.Log;

public class K720_Serial
{	
	//操作成功
	static int OK = 0;
	//参数错误
	static int Bad_Parameter = -200;
	//指定命令执行时卡箱没卡，操作失败
	static int CardBoxEmpty = 160;
	//指定命令执行时卡箱满卡，操作失败
	static int CardBoxFull = 161;
	//指定命令执行时回收盒满卡，操作失败
	static int RetainBoxFull = 162;
	//指定命令执行时通道有卡，操作失败
	static int HaveCard = 163;
	//指定命令执行时通道没卡
	static int HaveNoCard = 164;
	//指定命令在指定时间内没有执行到指定位置
	static int MoveCardTimeOut = 165;
	//吞卡超时
	static int EnterCardTimeOut = 166;
	//退卡超时
	static int EjectCardTimeout = 168;
	//吞至卡箱超时
	static int RetainCardBoxTimeout = 169;
	//吞至回收盒超时
	static int RetainRetainBoxTimeout = 170;
	//发卡器掉线
	static int offline = 171;
	//发送的命令没有应答
	static int null_respon = 172;
	//发卡时间
	static int SendCard_Time = 14000;
    //退卡时间
	static int EjectCard_Time = 8000;
	//吞卡时间
	static int RetainCard_Time = 8000;
	
	public static String TAG = "k7x0";
	/**
	 * Device address passed to every query and command. Frames encode 0 to 9 as '0' plus the
	 * digit, and larger values as '1' plus the value minus 10.
	 */
	public static byte m_MacAddr = 0;
	/**
	 * Pause in milliseconds before each command and between status polls. With an 8000 ms timeout,
	 * the poll loops run roughly 26 or 27 times.
	 */
	private static int m_sleeptime = 300;
	/**
	 * When true, K720_MoveCard calls K720_ForceMove after a failed non-send move, before its
	 * second attempt.
	 */
	private static boolean m_k750_h_flag = false;
	
	/**
	 * Checks status and clears an alarm, then refuses if the channel already holds a card or the
	 * box is empty. It logs an FC7 exchange without sending it, then polls until Recv[3] bit 0x02
	 * is set or TimeOut ms pass.
	 */
	private synchronized int K720_SendCard_ex(long TimeOut)
	{
	
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		
		// All later checks read the status bytes this query left in Recv. A non-OK result is
		// returned to the caller unchanged.
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}
		// After "RS" and a 1.5 s pause, the status is not read again, so the channel and box
		// checks below still use the bytes read before the reset.
		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Either of the two low bits counts as a card in the channel, so a card anywhere there
		// blocks a new dispense with HaveCard.
		if((Recv[3] & 0x03) != 0)		//通道有卡
		{
			ttce_log.w(TAG,"channel have card, stop send card");
			return HaveCard;
		}
		if((Recv[3] & 0x08) == 0x08)		//卡箱空
		{
			ttce_log.e(TAG,"card box empty");
			return CardBoxEmpty;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// 以下报文只写入日志，不发送
		byte[] m_cmd = new byte[100];
		// Frame layout in m_cmd: a lead byte, two ASCII address digits, length bytes 0 and 3,
		// three command characters, a trailing byte, then an XOR byte over the first nine bytes.
		// For m_MacAddr 12, the address bytes are 0x31 and 0x32.
		m_cmd [0] = 2;
		if(m_MacAddr>=0&&m_MacAddr<=9)
		{
			m_cmd [1] = 0x30;
			m_cmd [2] = (byte) (0x30+m_MacAddr);
		}
		else
		{
			m_cmd [1] = 0x31;
			m_cmd [2] = (byte) (0x30+m_MacAddr-10);
		}	
		m_cmd [3] = 0;
		m_cmd [4] = 3;
		m_cmd [5] = 'F';
		m_cmd [6] = 'C';
		m_cmd [7] = '7';
		m_cmd [8] = 3;
		m_cmd [9] = CalXOR(m_cmd,9);
		ttce_log.i(TAG, "Tx:"+ByteArrayToString(m_cmd, 10)+"--假数据");
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}
		m_cmd [0] = 6;
		if(m_MacAddr>=0&&m_MacAddr<=9)
		{
			m_cmd [1] = 0x30;
			m_cmd [2] = (byte) (0x30+m_MacAddr);
		}
		else
		{
			m_cmd [1] = 0x31;
			m_cmd [2] = (byte) (0x30+m_MacAddr-10);
		}
		ttce_log.i(TAG, "Rx:"+ByteArrayToString(m_cmd, 3)+"--假数据");
		try {
			Thread.sleep(5);
		} catch (Exception e) {
		}
		m_cmd [0] = 5;
		if(m_MacAddr>=0&&m_MacAddr<=9)
		{
			m_cmd [1] = 0x30;
			m_cmd [2] = (byte) (0x30+m_MacAddr);
		}
		else
		{
			m_cmd [1] = 0x31;
			m_cmd [2] = (byte) (0x30+m_MacAddr-10);
		}
		ttce_log.i(TAG, "Tx:"+ByteArrayToString(m_cmd, 3)+"--假数据");
		
		// The start time is reset here, so the sensor check and the pauses above do not count
		// against TimeOut.
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			// A failed query only logs and the loop keeps polling, so Recv keeps its previous
			// contents for the test after the loop.
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}else
			{
				if((Recv[3] & 0x02) == 0x02)
				{
					break;
				}
			}
		}
		
		// The result comes from the last status seen, not from how the loop ended.
		if((Recv[3] & 0x02) == 0x02)
		{
			ttce_log.i(TAG, "send card success");
			return OK;
		}
		else
		{
			ttce_log.e(TAG, "send card timeout return:" + MoveCardTimeOut);
			return MoveCardTimeOut;
		}
	}
	
	/**
	 * 退卡
	 * @param _PM '0' 发送FC4并等待卡到位；其他值发送FC0并等待通道无卡
	 * @param TimeOut 等待超时(毫秒)
	 */
	private synchronized int K720_Eject(byte _PM, long TimeOut)
	{
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		// Same precheck as sending: a failed query is returned as is, and an alarm is cleared with
		// "RS" without reading the status again.
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}
		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// An empty channel means there is nothing to eject, so HaveNoCard is returned before any
		// move command.
		if((Recv[3] & 0x03) == 0)		//通道无卡
		{
			ttce_log.w(TAG,"eject card failed, channel have card");
			return HaveNoCard;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		cmd[0] = 'F';
		cmd[1] = 'C';
		// '0' sends "FC4" and any other byte sends "FC0". K720_MoveCard_ex1 passes 0x30 for '1'
		// and 0x31 for '2', so the front eject uses FC4 and the full eject uses FC0.
		if(_PM == '0') cmd[2] = '4';
		else cmd[2] = '0';
		nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"send machine cmd failed");
			return nRet;
		}
		
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}else
			{
				if(_PM == '0')
				{
					// For FC4, the wait ends when the two channel bits read exactly 01. If the
					// channel is empty and Recv[1] bit 0x02 is clear, the card was already taken
					// and OK returns at once.
					if((Recv[3] & 0x03) == 0x01)
					{
						break;
					}
					else if((Recv[3] & 0x03) == 0 && (Recv[1] & 0x02) == 0)
					{
						ttce_log.i(TAG, "eject card success-force take card");
						return OK;
					}
				}
				else
				{
					if((Recv[3] & 0x03) == 0)	//通道无卡
					{
						break;
					}
				}
				
				// While Recv[1] shows 0x08 or 0x02, the device counts as busy. Otherwise m_count
				// grows on each such poll.
				if((Recv[1] & 0x08) == 0x08 || (Recv[1] & 0x02) == 0x02)	
				{

				}
				else
				{
					ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
					// On the fourth poll without a busy bit, the device gets "RE" and a 2 s pause,
					// and the method returns null_respon so K720_MoveCard_ex repeats the whole
					// move. A failed "RE" returns its own error instead.
					if(++m_count>3)
					{
						ttce_log.e(TAG,"强制重置发卡机中....");
						cmd[0] = 'R';
						cmd[1] = 'E';
						nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
						if(nRet != OK){
							ttce_log.e(TAG,"强制重置发卡机失败");
							return nRet;
						}
						try 
						{
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						return null_respon;
					}
				}
			}
		}
		
		// Both FC4 outcomes, card at 01 or channel empty, count as OK. Anything else after the
		// loop becomes EjectCardTimeout.
		if(_PM == '0')
		{
			if((Recv[3] & 0x03) == 0x01)
			{
				ttce_log.i(TAG, "eject card success");
				return OK;
			}else if((Recv[3] & 0x03) == 0)
			{
				ttce_log.i(TAG, "eject card success-force take card");
				return OK;
			}
		}
		else 
		{
			if((Recv[3] & 0x03) == 0)
			{
				ttce_log.i(TAG, "eject card success");
				return OK;
			}
		}
		ttce_log.e(TAG, "eject card timeout return:" + EjectCardTimeout);
		return EjectCardTimeout;
	}

	/**
	 * Moves a card from the channel into the retain box with "CP", using the same precheck, busy
	 * check and reset pattern as the eject routine.
	 */
	private synchronized int K720_RetainToRetainBox(long TimeOut)
	{
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}
		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if((Recv[3] & 0x03) == 0)		//通道无卡
		{
			ttce_log.w(TAG,"channel have no card, retain to retain box failed");
			return HaveNoCard;
		}
		// Recv[0] bit 0x08 is read as retain box full and stops the move before any command is
		// sent.
		if((Recv[0] & 0x08) == 0x08)
		{
			ttce_log.w(TAG,"retain box full, retain to retain box failed");
			return RetainBoxFull;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		cmd[0] = 'C';
		cmd[1] = 'P';

		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"send machine cmd failed");
			return nRet;
		}
		
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}else
			{
				// The loop ends only when the channel bits and Recv[1] bit 0x04 are all clear, and
				// it pauses once more before the final check.
				if((Recv[3] & 0x03) == 0x00 && (Recv[1] & 0x04) == 0x00)	//通道无卡
				{
					try 
					{
						Thread.sleep(m_sleeptime);
					} catch (Exception e) {
					}
					break;
				}
				
				// Here Recv[1] bits 0x04 or 0x01 count as busy. Four polls without either trigger
				// the "RE" reset.
				if((Recv[1] & 0x04) == 0x04 || (Recv[1] & 0x01) == 0x01)	
				{

				}
				else
				{
					ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
					if(++m_count>3)
					{
						ttce_log.e(TAG,"强制重置发卡机中....");
						cmd[0] = 'R';
						cmd[1] = 'E';
						nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
						if(nRet != OK)
						{
							ttce_log.e(TAG,"强制重置发卡机失败");
							return nRet;
						}
						try 
						{
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						return null_respon;
					}
				}
			}
		}
		
		// Only the channel bits decide success, so a timed-out loop still returns OK if the last
		// status shows an empty channel.
		if((Recv[3] & 0x03) == 0)
		{
			ttce_log.i(TAG, "retain to retain box success");
			return OK;
		}
		else 
		{
			ttce_log.e(TAG, "retain to retain box timeout return:" + RetainRetainBoxTimeout);
			return RetainRetainBoxTimeout;
		}
		
	}
	
	/**
	 * With flag true and an empty channel, it first pulls a card in with "FC8" and waits up to
	 * EnterTimeOut ms for Recv[3] bit 0x02. It then sends "DB" and waits up to TimeOut ms for the
	 * low three bits of Recv[3] to clear.
	 */
	public synchronized int K720_RetainToCardBox(boolean flag,long EnterTimeOut,long TimeOut)
	{
		byte cmd[] = new byte[3];
		byte[] Recv = new byte[10];
		int m_count = 0;
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();
		
		int nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
		if(nRet != OK){
			ttce_log.e(TAG,"check machine status failed");
			return nRet;
		}

		if((Recv[0] & 0x04) == 0x04)			//发卡器有报警
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if(nRet != OK){
				ttce_log.e(TAG,"send machine cmd failed");
				return nRet;
			}
			try 
			{
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Card box full is checked before the channel, so a full box fails even with flag set.
		if((Recv[2] & 0x08) == 0x08)			//卡箱满卡
		{
			ttce_log.w(TAG,"card box full, retain to card box failed");
			return CardBoxFull;
		}
		
		if((Recv[3] & 0x03) == 0)		//通道无卡
		{
			// K720_MoveCard_ex1 passes flag false, so on that path an empty channel always returns
			// HaveNoCard.
			if(!flag)
			{
				ttce_log.w(TAG,"channel have no card, retain to card box failed");
				return HaveNoCard;
			}
			else 
			{
				try {
					Thread.sleep(m_sleeptime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				cmd[0] = 'F';
				cmd[1] = 'C';
				cmd[2] = '8';
				nRet = K720_SendCmd(m_MacAddr, cmd,3, RecordInfo);
				if(nRet != OK){
					ttce_log.e(TAG,"send machine cmd failed");
					return nRet;
				}
				
				m_startTime = System.currentTimeMillis();
				m_endTime = System.currentTimeMillis();
				while( m_endTime - m_startTime < EnterTimeOut )
				{
					try {
						Thread.sleep(m_sleeptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					m_endTime = System.currentTimeMillis();
					nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
					if(nRet != OK)
					{
						ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
						// Unlike the other loops, a failed query while waiting for intake returns
						// offline at once.
						return offline;
					}
					else if((Recv[3] & 0x02) == 0x02)
						break;
				}
				if((Recv[3] & 0x02) == 0x02)
				{
					
				}
				else 
				{
					ttce_log.e(TAG, "enter card timeout");
					return EnterCardTimeOut;
				}
			}
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		cmd[0] = 'D';
		cmd[1] = 'B';

		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if(nRet != OK)
		{
			ttce_log.e(TAG,"send machine cmd failed");
			return nRet;
		}
		
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		m_count = 0;
		while( m_endTime - m_startTime < TimeOut )
		{
			try 
			{
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			nRet = K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet != OK)
			{
				ttce_log.e(TAG,"当前设备硬件驱动可能处于异常状态");
			}
			else
			{
				// This wait tests three channel bits (0x07) rather than two, plus Recv[1] bit
				// 0x04, and pauses 200 ms before leaving.
				if((Recv[3] & 0x07) == 0x00 && (Recv[1] & 0x04) == 0x00)	//通道无卡
				{
					try 
					{
						Thread.sleep(200);
					} catch (Exception e) {
					}
					break;
				}
				
				if((Recv[1] & 0x04) == 0x04 || (Recv[1] & 0x01) == 0x01)	
				{

				}
				else
				{
					ttce_log.e(TAG,"当前设备不是处于发卡状态，需要重置发卡机");
					if(++m_count>3)
					{
						ttce_log.e(TAG,"强制重置发卡机中....");
						cmd[0] = 'R';
						cmd[1] = 'E';
						nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
						if(nRet != OK)
						{
							ttce_log.e(TAG,"强制重置发卡机失败");
							return nRet;
						}
						try 
						{
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						return null_respon;
					}
				}
			}
		}
		
		// Success again depends only on the last status: all three low bits of Recv[3] clear.
		if((Recv[3] & 0x07) == 0)
		{
			ttce_log.i(TAG, "retain to card box success");
			return OK;
		}
		else 
		{
			ttce_log.e(TAG, "retain to card box timeout return:" + RetainCardBoxTimeout);
			return RetainCardBoxTimeout;
		}
	}
	
	
	/**
	 * Maps one ASCII code to a routine with its fixed timeout. Any code outside '0' to '4' returns
	 * Bad_Parameter, after writelocalconfig has already received it.
	 */
	public synchronized int K720_MoveCard_ex1(byte _PM)
	{
		writelocalconfig(_PM);
		if(_PM ==  '0')						//发卡
		{						
			ttce_log.i(TAG, "start send card");
			return K720_SendCard(SendCard_Time);
		}
		else if(_PM == '1')					//退卡到前端
		{	
			ttce_log.i(TAG, "start eject card to front");
			return K720_Eject((byte)0x30,EjectCard_Time);
		}
		else if(_PM == '2')					//退卡
		{	
			ttce_log.i(TAG, "start eject card");
			return K720_Eject((byte)0x31,EjectCard_Time);
		}
		else if(_PM == '3')					//吞卡
		{
			ttce_log.i(TAG, "start retain card to retain box");
			return K720_RetainToRetainBox(RetainCard_Time);
		}
		else if(_PM == '4')					//吞至卡箱
		{	
			ttce_log.i(TAG, "start retain card to card box");
			return K720_RetainToCardBox(false,0L,RetainCard_Time);
		}
		else
		{
			return Bad_Parameter;
		}
	}
	
	/**
	 * 发卡器控制(无响应时会重试)
	 * @param _PM
	 * PM='0'  表示发卡
	 * PM='1'  表示退卡到前端
	 * PM='2'  表示退卡
	 * PM='3'  表示将卡吞入卡的回收盒
	 * PM='4'  表示将卡吞入卡箱
	 */
	public synchronized int K720_MoveCard_ex(byte _PM)
	{
		// Makes at most two attempts and retries only on null_respon. Any other result, OK
		// included, returns at once, and after two null_respon results the second is returned.
		int nRet = 0;
		for(int i = 0;i < 2;i++)
		{
			nRet = K720_MoveCard_ex1(_PM);
			if(nRet != null_respon)
				return nRet;
			Log.i(TAG, "发现发卡机无响应，尝试重置发卡机");
			try 
			{
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		return nRet;
	}
	
	/**
	 * Dispensing ('0') gets only K720_MoveCard_ex's own retry. Other codes that fail are tried
	 * once more, after K720_ForceMove when m_k750_h_flag is set.
	 */
	public synchronized int K720_MoveCard(byte _PM)
	{
		int nRet = 0;
		if(_PM ==  '0')						//发卡
		{	
			return K720_MoveCard_ex(_PM);
		}
		else
		{
			nRet = K720_MoveCard_ex(_PM);
			if(nRet != OK)
			{
				if(m_k750_h_flag)
				{
					ttce_log.i(TAG, "first move card timeout, try to force move to read position...");
					if((nRet = K720_ForceMove()) == OK)
					{
						return K720_MoveCard_ex(_PM);
					}
					
					else
					{
						ttce_log.e(TAG, "force move to read position failed");
						return nRet;
					}
				}
				else 
				{
					// Without the flag, the move is repeated directly, so one failing move can
					// reach up to four K720_MoveCard_ex1 calls.
					return K720_MoveCard_ex(_PM);
				}
			}
			
		}
		return nRet;
	}
}

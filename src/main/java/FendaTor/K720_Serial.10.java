/*
 * Exchanges framed serial commands with a card dispenser at address 0–15 to read and write its
 * serial string, its factory date and four 32-bit counters, and keeps running counts in Android
 * SharedPreferences. Each command method builds a frame of STX, two ASCII address digits, a
 * length, two command bytes, an optional payload, 0x03 and a CalXOR check byte. It sends the frame
 * with SendData, then reads the reply through CommandEX_Addr and checks the echoed command byte
 * and the status byte. writelocalconfig ties these together: it records device identity on first
 * use, restarts local counts when the serial changes, and otherwise counts locally, folding the
 * counts into the device counters once enough have built up.
 */
package FendaTor;

import android.content.Context;
import android.content.SharedPreferences;

public class K720_Serial {
	/**
	 * Return codes shared by every method; device error codes taken from reply byte 8 are passed
	 * through as they are.
	 */
	static int ERR = -1;															//执行失败
	static int OK = 0;																//执行成功
	static int Bad_Parameter = -200;												//参数错误
	static byte STX 		   = (byte)0x02; 										//开始位
	private static Context contex = null;
	public static String TAG = "k7x0";
	/**
	 * Address used by the overloads that take no MacAddr argument.
	 */
	public static byte m_MacAddr = 0x00;

	/**
	 * Sends command 0x91 0x31 with a payload of length bytes. Byte 4 holds 3 plus the payload
	 * length. For 16 bytes that gives byte 4 = 19, payload at 8..23, 0x03 at 24, check byte at 25
	 * and SendLength 26.
	 */
	private synchronized int K720_SetMachineIDNum_ex(byte MacAddr, byte length, byte data[])
	{		
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int SendLength;
		int[] msgDataLen= new int[2];
		String[] RecordInfo = new String[2];
		int k,nRet;
		
	   SendBuf[0] = STX;
	   
	   // The address becomes two ASCII digits, so 7 sends '0','7' and 12 sends '1','2'; negative
	   // or above-15 values are refused before anything is sent.
	   if(MacAddr >=0 && MacAddr <= 15)
	   {
		   if(MacAddr >=0 && MacAddr <= 9)
		   {
			   SendBuf[1] = (byte)'0'; 
			   SendBuf[2] = (byte)('0' + MacAddr);		   
		   }
		   else
		   {
			   SendBuf[1] = (byte)'1'; 
			   SendBuf[2] = (byte)('0' + MacAddr - 10);
		   }
	   }
	   else
	   {
		   return Bad_Parameter;
	   }

	   SendBuf[3] = 0x00;
	   SendBuf[4] = (byte)(0x03 + (length & 0xff));
	   SendBuf[5] = (byte)0x91;
	   SendBuf[6] = (byte)0x31;
	   SendBuf[7] = length;
		try{ 
			System.arraycopy(data, 0, SendBuf, 8, length & 0xff); 
		}catch(Exception e) {};
	   k = 8 + length;
	   SendBuf[k++] = (byte)0x03;
	   SendBuf[k]   = CalXOR(SendBuf, k);
	   SendLength   = 9 + length + 1;
	   
	   nRet = SendData(SendBuf, SendLength);
	   if(nRet != OK){ return nRet;	}
	
	   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	   if(nRet != 0){ return nRet; }
	   
	   // The reply must echo the command byte sent at index 5, or the exchange counts as failed.
	   if(RecvBuf[6] != SendBuf[5])
		return ERR;
   
	   // Status 0x4E with a zero code means a parameter error; any other status besides 0x50
	   // returns byte 8 as the error code.
	   if((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
		return Bad_Parameter;
	   
	   if(RecvBuf[5] != 0x50)
		return RecvBuf[8];
	   
	   return OK;
	}

	/**
	 * Fetches the same area that K720_SetMachineIDNum_ex writes and decodes its first 16 bytes as
	 * four big-endian counts, in order: send, eject, retain-box, retain-to-card-box. For example,
	 * bytes 00 00 01 02 give 258.
	 */
	public synchronized int K720_ReadCount(byte MacAddr, long m_sendcount[], long m_ejectcount[], long m_retainboxcount[], long m_retaincardboxcount[])
	{
		int k, nRet;
		byte[] data = new byte[1024];
		byte[] length = new byte[2];
		
		nRet = K720_GetMachineIDNum_ex(MacAddr, length, data);
	    if(nRet != OK) { return nRet; }

	    k = 0;
	    m_sendcount[0] 			= (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//发卡计数
	    m_ejectcount[0] 		= (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//弹卡计数
	    m_retainboxcount[0] 	= (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//回收到废卡箱计数
	    m_retaincardboxcount[0] = (data[k]&0xff)*256*256*256 + (data[k+1]&0xff)*256*256 + (data[k+2]&0xff)*256 + (data[k+3]&0xff);   k+=4;	//回收卡到发卡箱计数
	    ttce_log.i(TAG,"send card count:"+m_sendcount[0]
		    		+"\r\n"
		    		+"eject card count:"+m_ejectcount[0]
		    		+"\r\n"
		    		+"retain to retain box count:"+m_retainboxcount[0]
		    		+"\r\n"
		   			+"retain to card box count:"+m_retaincardboxcount[0]);

	    return OK;
	}
	/**
	 * Same read at the default address m_MacAddr.
	 */
	public synchronized int K720_ReadCount(long m_sendcount[], long m_ejectcount[], long m_retainboxcount[], long m_retaincardboxcount[])
	{
		return K720_ReadCount(m_MacAddr, m_sendcount, m_ejectcount, m_retainboxcount, m_retaincardboxcount );
	}
	/**
	 * Splits each count into four big-endian bytes, the reverse of K720_ReadCount, so 258 becomes
	 * 00 00 01 02; k ends at 16 and is sent as the payload length.
	 */
	private synchronized int K720_WriteCount(byte MacAddr, long m_sendcount, long m_ejectcount, long m_retainboxcount, long m_retaincardboxcount)
	{
		byte[] data = new byte[1024];
		int nRet = 0;

		int k = 0;	
		data[k] = (byte)(m_sendcount/(256*256*256));		k++;	//发卡计数
		data[k] = (byte)((m_sendcount/(256*256))%256);		k++;
		data[k] = (byte)((m_sendcount/256)%256);			k++;
		data[k] = (byte)(m_sendcount%256);					k++;
		data[k] = (byte)(m_ejectcount/(256*256*256));		k++;	//弹卡计数
		data[k] = (byte)((m_ejectcount/(256*256))%256);		k++;
		data[k] = (byte)((m_ejectcount/256)%256);			k++;
		data[k] = (byte)(m_ejectcount%256);					k++;
		data[k] = (byte)(m_retainboxcount/(256*256*256));	k++;	//回收到废卡箱计数
		data[k] = (byte)((m_retainboxcount/(256*256))%256);	k++;
		data[k] = (byte)((m_retainboxcount/256)%256);		k++;
		data[k] = (byte)(m_retainboxcount%256);				k++;
		data[k] = (byte)(m_retaincardboxcount/(256*256*256));	k++;	//回收卡到发卡箱计数
		data[k] = (byte)((m_retaincardboxcount/(256*256))%256);	k++;
		data[k] = (byte)((m_retaincardboxcount/256)%256);		k++;
		data[k] = (byte)(m_retaincardboxcount%256);				k++;
		
		nRet = K720_SetMachineIDNum_ex(MacAddr, (byte)k, data);
		return nRet;
	}
	private synchronized int K720_WriteCount(long m_sendcount, long m_ejectcount, long m_retainboxcount, long m_retaincardboxcount)
	{
		ttce_log.i(TAG,"发卡计数："+m_sendcount+", 弹卡计数："+m_ejectcount+", 回收到废卡箱计数："+m_retainboxcount+", 回收到发卡箱计数："+m_retaincardboxcount);
		return K720_WriteCount(m_MacAddr, m_sendcount, m_ejectcount, m_retainboxcount, m_retaincardboxcount);
	}

	/**
	 * Sends command 0x92 0x30 with no payload, so the frame is a fixed 9 bytes with length byte 2.
	 * On success, reply byte 8 is the payload length and the payload starts at byte 9. That length
	 * is returned in length[0] and the bytes go to data through CopyArray.
	 */
	public synchronized int K720_GetMachineDate(byte MacAddr, byte[] length, byte[] data)
	{		
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[300];
		int SendLength;
		int[] msgDataLen= new int[2];
		String[] RecordInfo = new String[2];
		int nRet;
		
	   SendBuf[0] = STX;
	   if(MacAddr >=0 && MacAddr <= 15)
	   {
		   if(MacAddr >=0 && MacAddr <= 9)
		   {
			   SendBuf[1] = (byte)'0'; 
			   SendBuf[2] = (byte)('0' + MacAddr);		   
		   }
		   else
		   {
			   SendBuf[1] = (byte)'1'; 
			   SendBuf[2] = (byte)('0' + MacAddr - 10);
		   }
	   }
	   else
	   {
		   return Bad_Parameter;
	   }

	   SendBuf[3] = 0x00;
	   SendBuf[4] = 0x02;
	   SendBuf[5] = (byte)0x92;
	   SendBuf[6] = (byte)0x30;
	   SendBuf[7] = 0x03;
	   SendBuf[8] = CalXOR(SendBuf, 8);
	   SendLength = 9;
	   
	   nRet = SendData(SendBuf, SendLength);
	   if(nRet != OK){ return nRet;	}
	   
	   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	   if(nRet != 0){ return nRet; }
		
		if((RecvBuf[6] != SendBuf[5]))
			return ERR;
		
		if((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
			return Bad_Parameter;
		if(RecvBuf[5] != 0x50)
			return RecvBuf[8];
		
		CopyArray(data, 0, RecvBuf, 9, RecvBuf[8]&0xff);
		length[0] = RecvBuf[8];
		
	   return OK;
	}
	
	public synchronized int K720_GetMachineDate(byte[] length, byte[] data)
	{
		return K720_GetMachineDate(m_MacAddr, length, data);
	}
	/**
	 * Builds the same framed write as K720_SetMachineIDNum_ex, but with command bytes 0x92 0x31.
	 */
	private synchronized int K720_SetMachineDate(byte MacAddr, byte length, byte data[])
	{		
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int SendLength;
		int[] msgDataLen= new int[2];
		String[] RecordInfo = new String[2];
		int k,nRet;
		
	   SendBuf[0] = STX;
	   if(MacAddr >=0 && MacAddr <= 15)
	   {
		   if(MacAddr >=0 && MacAddr <= 9)
		   {
			   SendBuf[1] = (byte)'0'; 
			   SendBuf[2] = (byte)('0' + MacAddr);		   
		   }
		   else
		   {
			   SendBuf[1] = (byte)'1'; 
			   SendBuf[2] = (byte)('0' + MacAddr - 10);
		   }
	   }
	   else
	   {
		   return Bad_Parameter;
	   }

	   SendBuf[3] = 0x00;
	   SendBuf[4] = (byte)(0x03 + (length & 0xff));
	   SendBuf[5] = (byte)0x92;
	   SendBuf[6] = (byte)0x31;
	   SendBuf[7] = length;
		try{ 
			System.arraycopy(data, 0, SendBuf, 8, length & 0xff); 
		} catch(Exception e) {};
	   k = 8 + length;
	   SendBuf[k++] = (byte)0x03;
	   SendBuf[k]   = CalXOR(SendBuf, k);
	   SendLength   = 9 + length + 1;
	   
	   nRet = SendData(SendBuf, SendLength);
	   if(nRet != OK){ return nRet;	}
	
	   nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	   if(nRet != 0){ return nRet; }
	   
	   if((RecvBuf[6] != SendBuf[5]))
		return ERR;
	   
	   if((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
		return Bad_Parameter;
	   if(RecvBuf[5] != 0x50)
		return RecvBuf[8];
   
	   return OK;
	}
	private synchronized int K720_SetMachineDate(byte length, byte data[])
	{
		return K720_SetMachineDate(m_MacAddr, length, data);
	}
	//累计本地计数，累计足够时写入发卡机；更换发卡机时重置本地配置
	//pm:当前打开发卡机的命令
	public synchronized int writelocalconfig(byte pm){
		// Without a Context no preferences can be opened, so nothing is counted and -1 is
		// returned.
		if(contex == null) return -1;
		byte[] data = new byte[1024];
		byte[] length = new byte[100];
		boolean m_init = false;
		long [] m_sendcount		 = new long[2];
		long [] m_ejectcount	 = new long[2];
		long [] m_retainboxcount = new long[2];
		long [] m_retaincardboxcount = new long[2];
		long m_count1 = 0,m_count2 = 0,m_count3 = 0,m_count4 = 0;
		String strText = "";
		int nRet = 0;
		ttce_log.i(TAG, "writelocalconfig pm = 0x"+ByteToString(pm));
		SharedPreferences sharedPreferences = contex.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// The first call only records the device serial and date and sets to 1 the one counter
		// that pm selects. Counters not written here read back as 0 later. OK is returned even
		// when the device reads failed, with empty strings stored.
		m_init = sharedPreferences.getBoolean("init",false);
		if(!m_init){
			ttce_log.i(TAG, "检测到第一次使用当前配置");
			editor.putBoolean("init",true);
			if((nRet = K720_GetMachineIDNum(length, data)) == OK){
				editor.putString("id", ByteToString(data, length[0]));
				ttce_log.i(TAG, "设备序列号：" + ByteToString(data, length[0]));
			}else{
				editor.putString("id","");
				ttce_log.i(TAG, "获取设备序列号失败，默认为空");
			}
			
			// data is reset with init_array before it is reused for the date read.
			init_array(data,(byte)0);
			if((nRet = K720_GetMachineDate(length, data)) == OK){
				editor.putString("date", ByteToString(data, length[0]));
				ttce_log.i(TAG, "设备出厂日期：" + ByteToString(data, length[0]));
			}else{
				editor.putString("date","");
				ttce_log.i(TAG, "获取设备出厂日期失败，默认为空");
			}
			
			// pm mapping, used in every branch: 0x30 send, 0x31 or 0x32 eject, 0x33 retain to
			// retain box, 0x34 retain to card box.
			if(pm == (byte)0x30){//发卡
				editor.putLong("sendcount",1);
				ttce_log.i(TAG, "写入当前本地发卡总计数：1");
			}else if(pm == (byte)0x31 || pm == (byte)0x32){//弹卡
				editor.putLong("ejectcount",1);
				ttce_log.i(TAG, "写入当前本地弹卡总计数：1");
			}else if(pm == (byte)0x33){//回收到废卡箱
				editor.putLong("retainboxcount",1);
				ttce_log.i(TAG, "写入当前本地回收到废卡箱总计数：1");
			}else if(pm == (byte)0x34){//回收到发卡箱
				editor.putLong("retaincardboxcount",1);
				ttce_log.i(TAG, "写入当前本地回收到发卡箱总计数：1");
			}else{
				ttce_log.e(TAG, "writelocalconfig传入参数异常：pm = " + pm);
			}
			
			editor.apply();
			return OK;
		}
		
		init_array(data,(byte)0);
		// The current serial is compared with the stored one to tell whether the dispenser was
		// replaced.
		K720_GetMachineIDNum(length, data);
		ttce_log.i(TAG, "当前设备序列号："+ ByteToString(data, length[0]));
		strText = sharedPreferences.getString("id","");	
		ttce_log.i(TAG, "本地配置序列号："+ strText);
		
		//对比序列号,检测是否更换了发卡机
		if(!strText.equals(ByteToString(data, length[0]))){//不一致，表示更换了发卡机
			ttce_log.i(TAG, "发现有更换发卡机记录，尝试更新本地配置信息");
			editor.putString("id", ByteToString(data, length[0]));	
			ttce_log.i(TAG, "写入设备序列号："+ ByteToString(data, length[0]));	
			init_array(data,(byte)0);
			if((nRet = K720_GetMachineDate(length, data)) == OK){
				editor.putString("date", ByteToString(data, length[0]));	
				ttce_log.i(TAG, "写入设备出厂日期："+ ByteToString(data, length[0]));
			}else{
				editor.putString("date","");
				ttce_log.i(TAG, "获取设备出厂日期失败，默认为空");
			}
			if(pm == (byte)0x31 || pm == (byte)0x32){//弹卡
				editor.putLong("ejectcount",1);
			}else if(pm == (byte)0x33){//回收到废卡箱
				editor.putLong("retainboxcount",1);
			}else if(pm == (byte)0x30){//发卡
				editor.putLong("sendcount",1);
			}else if(pm == (byte)0x34){//回收到发卡箱
				editor.putLong("retaincardboxcount",1);
			}			
		}else{//相同，表示没更换发卡机了，可以记录计数
			ttce_log.i(TAG, "未发现有更换发卡机记录");
			m_count1 = sharedPreferences.getLong("sendcount", 0);//当前发卡计数
			ttce_log.i(TAG, "当前本地发卡计数：" + m_count1);
			m_count2 = sharedPreferences.getLong("ejectcount", 0);//当前弹卡计数
			ttce_log.i(TAG, "当前本地弹卡计数：" + m_count2);
			m_count3 = sharedPreferences.getLong("retainboxcount", 0);//当前回收到废卡箱计数
			ttce_log.i(TAG, "当前本地回收到废卡箱计数：" + m_count3);
			m_count4 = sharedPreferences.getLong("retaincardboxcount", 0);//当前回收到发卡箱计数
			ttce_log.i(TAG, "当前本地回收到发卡箱计数：" + m_count4);
			// Eject and retain-box events only grow the local counts. They reach the device only
			// when a send or retain-to-card-box event later triggers an upload.
			if(pm == (byte)0x31 || pm == (byte)0x32){//弹卡
				m_count2++;
				editor.putLong("ejectcount",m_count2);
			}else if(pm == (byte)0x33){//回收到废卡箱
				m_count3++;
				editor.putLong("retainboxcount",m_count3);
			}else{//发卡
				if(pm == (byte)0x30) m_count1++;	
				else if(pm == (byte)0x34) m_count4++;
				// An upload adds all four local counts to the device totals by read, add and
				// write. For example, local send 9 plus one 0x30 event gives 10, and a device send
				// total of 100 is written back as 110.
				if(m_count1 >= 10 || m_count4 >= 10) {//上传本地计数
					nRet = K720_ReadCount(m_sendcount,m_ejectcount,m_retainboxcount,m_retaincardboxcount);
					if(0 == nRet){
						m_sendcount[0] += m_count1;
						m_ejectcount[0] += m_count2;
						m_retainboxcount[0] += m_count3;
						m_retaincardboxcount[0] += m_count4;
						nRet = K720_WriteCount(m_sendcount[0], m_ejectcount[0], m_retainboxcount[0], m_retaincardboxcount[0]);
						if(0 == nRet){
							// Only after the device accepts the write are all four local counts
							// cleared, so none is counted twice.
							ttce_log.i(TAG, "发卡机计数已上传成功，本地计数清0" );	
							editor.putLong("sendcount",0);
							editor.putLong("ejectcount",0);
							editor.putLong("retainboxcount",0);	
							editor.putLong("retaincardboxcount",0);	
						}else{
							ttce_log.e(TAG, "写入发卡机计数失败，错误码：" + nRet);	
							// On failure only the two counts changed in this call are saved; eject
							// and retain-box keep their stored values, so a later upload still
							// includes them.
							editor.putLong("sendcount",m_count1);
							editor.putLong("retaincardboxcount",m_count4);	
						}
					}else{
						ttce_log.e(TAG, "获取发卡机计数失败，错误码：" + nRet);	
						editor.putLong("sendcount",m_count1);
						editor.putLong("retaincardboxcount",m_count4);	
					}							
				}else{//不足以上传，保存到本地
					ttce_log.e(TAG, "当前本地发卡计数：" + m_count1 + ", 本地回收到发卡箱计数："+ m_count4 + "：不足以上传");
					editor.putLong("sendcount",m_count1);
					editor.putLong("retaincardboxcount",m_count4);	
				}
			}
		}	
		// apply writes all queued edits together, without waiting for the disk write.
		editor.apply();
		return OK;
	}
}

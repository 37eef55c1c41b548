/*
 * Sends framed commands to a device addressed 0–15 over a serial port, reads its framed replies,
 * and keeps a text trace of every byte sent and received. Each command method builds a 9-byte
 * frame (STX, two ASCII address digits, a two-byte length, two command bytes, 0x03, a checksum)
 * and sends it. CommandEX_Addr then waits for a 3-byte acknowledgement, answers with ENQ plus the
 * address, and reads a 5-byte header followed by the body that header announces. All instances
 * share the static port, streams and timeouts, so the port must be opened before any command. The
 * synchronized methods serialize only calls made on the same instance.
 */
package FendaTor;

import android_ttceserialport_api.SerialPort;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class K720_Serial {
    /**
     * Status codes returned by the methods. OK is 0 and the named failures are negative; the card
     * commands can also pass through a device status byte as a signed value.
     */
    static int ERR = -1 ;
    static int OK  =  0 ;
    static byte ENQ = 0x05 ;
    static int ACK = 0x06 ;
    static byte STX = 0x02 ;
    static int Bad_CommOpen = -101 ;
    static int Bad_Parameter = -200 ;
    static int Bad_CheckAck = -120 ;
    static int Bad_CheckSTX = -121 ;
    /**
     * Static, so one port is shared by every instance; CommandEX_Addr returns Bad_CommOpen while
     * either stream is null.
     */
    private static SerialPort open_Serial;
    private static InputStream mInputStream = null;
    private static OutputStream mOutputStream = null;
    public static String TAG = "k7x0";
    /**
     * Timeout passed to ReceiveData for the 3-byte acknowledgement. m_readtimeout is the one the
     * card commands pass for the reply header and body.
     */
    private static int m_checktimeout = 120;
    private static int m_readtimeout = 450;
    
    /**
     * Finishes an exchange after the caller has sent a request frame. It reads and checks the
     * acknowledgement, polls the device with ENQ and its address, then reads the reply into
     * RecvData (header at 0–4, body from 5) and puts its total length in Recvlength[0].
     * RecordInfo[0] is appended to, so the caller must set it first. This overload reads with
     * ReceiveData's two-argument form, drains leftover input and checks the ETX byte.
     */
    private static int CommandEX_Addr(byte MacAddr, byte[] RecvData, int[] Recvlength, String[] RecordInfo)
    {
        int re = 0 ;
        int len = 0 ;
        byte[] Temp = new byte[4] ;
        byte[] Address = new byte[2] ;
        byte[] RecvBuf = new byte[500] ;

        if( mInputStream==null || mOutputStream==null )
        {
            ttce_log.e( TAG , "port not open" );
            return Bad_CommOpen ;
        }

        //有效性检验
        if( MacAddr<0 || MacAddr>15 ) {
            ttce_log.e( TAG , "invalid mac address:"+MacAddr );
            return Bad_Parameter;
        }

        // Encodes the address as two ASCII digits: 7 becomes 0x30,0x37 and 12 becomes 0x31,0x32.
        if( MacAddr>=0 && MacAddr<=9 ) {
            Address[0] = 0x30;
            Address[1] = (byte) (0x30 + MacAddr);
        }
        else
        {
            Address[0] = 0x31;
            Address[1] = (byte) ( 0x30 + MacAddr - 10 );
        }

        // Three bytes are read, but only the first decides the outcome; the other two are only
        // logged.
        re = ReceiveData( RecvBuf , 3 , m_checktimeout ) ;
        if(re!=OK)
        {
            ttce_log.e( TAG , "receive data return:"+re );
            return re;
        }
        RecordInfo[0] += "RX: ";
        {
            RecordInfo[0] += ByteToString( RecvBuf[0] );
            RecordInfo[0] += ByteToString( RecvBuf[1] );
            RecordInfo[0] += ByteToString( RecvBuf[2] );
            RecordInfo[0] += "\r\n";
        }
	    // A first byte of 0x15 gets its own code, -11, so callers can tell it apart from any other
	    // non-ACK byte, which gives Bad_CheckAck.
	    if( RecvBuf[0]==0x15 )
        {
            ttce_log.e( TAG , "check ack data error" );
            return -11 ;
        }
        if( RecvBuf[0]!=ACK )
        {
            ttce_log.e( TAG , "check ack data error, ack:"+RecvBuf[0] );
            return Bad_CheckAck ;
        }

        Temp[0] = ENQ;
        Temp[1] = (byte)Address[0];
        Temp[2] = (byte)Address[1];

        re = SendData( Temp , 3 );
        if( re!=OK )
        {
            ttce_log.e( TAG , "send data error" );
            return re;
        }
        {
            RecordInfo[0] += "TX: ";
            RecordInfo[0] += ByteToString(Temp[0]);
            RecordInfo[0] += ByteToString(Temp[1]);
            RecordInfo[0] += ByteToString(Temp[2]);
            RecordInfo[0] += "\r\n";
        }

        // Short pause after the poll, before the reply header is read.
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The header is STX, the two address digits and a big-endian body length. On a failed read
        // the five buffer bytes are still logged, whatever they hold.
        re = ReceiveData( RecvBuf , 5 );
	    if( re!=OK )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e( TAG , "receive data error" );
            return re;
        }
	    
        if( RecvBuf[0]!=STX ) 
		{
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check stx data error, stx:" + RecvBuf[0]);
            return Bad_CheckSTX;
        }
	    // The reply must carry the same two address digits that were polled, otherwise the result
	    // is ERR.
	    if( RecvBuf[1]!=Address[0] || RecvBuf[2]!=Address[1] )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check mac address data error, mac address:"+RecvBuf[1]+","+RecvBuf[2]);
	        return ERR ;
        }

        //返回 数据长度
	    len = ((RecvBuf[3])&0xFF)*256 + (RecvBuf[4]&0xFF) + 2 ; //sta(1) + data  +  xor(1)
        // Rejects a length that cannot fit the 500-byte scratch buffer, or the caller's array once
        // its 5 header bytes are added. The card commands pass 40-byte arrays, so their body limit
        // is 35.
        if( len > RecvBuf.length || len + 5 > RecvData.length )
        {
            ttce_log.e( TAG , "invalid data length:"+len );
            return ERR ;
        }

        //返回 数据拷贝
        CopyArray( RecvData , 0 , RecvBuf , 0 , 5 );

	    re  =  ReceiveData( RecvBuf , len );
	    if( re!=OK )
        {
            ttce_log.e( TAG , "receive data error" );
            return re;
        }
        CopyArray( RecvData , 5 , RecvBuf , 0 , len );
	    {
            RecordInfo[0] += "RX: ";
            for(int i=0; i<len+5; i++) {
                RecordInfo[0] += ByteToString(RecvData[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        // Total frame length, header included; the card commands use it to size the data they copy
        // out.
        Recvlength[0]=len+5 ;
        //把串口中的余下的数据清掉
        try {
            if (mInputStream.available() > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    int length = mInputStream.available();
                    ttce_log.e(TAG ,"length:"+length);
                    if (length > 0) {
                        byte[] data = new byte[1024];
                        ReceiveData(data, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }

	    // The ETX sits two bytes before the end: for len 4 the frame spans indices 0–8 and index 7
	    // must be 0x03. This check runs after the drain, so a bad frame still leaves the input
	    // emptied. Bad_CheckSTX is reused as its code.
	    if( RecvData[len+3]!=0x03 ) // ETX 不是0x03, 则验证错误
        {
            ttce_log.e( TAG , "check etx error" );
            return Bad_CheckSTX;
        }

        return OK ;
    }

    /**
     * Same exchange as the overload above, except the header and body reads use the caller's
     * timeout. It neither drains leftover input nor checks the ETX byte, and returns OK once the
     * body is read.
     */
    private static int CommandEX_Addr(byte MacAddr, byte[] RecvData, int[] Recvlength, String[] RecordInfo, int timeout)
    {
        int re = 0 ;
        int len = 0 ;
        byte[] Temp = new byte[4] ;
        byte[] Address = new byte[2] ;
        byte[] RecvBuf = new byte[500] ;

        if( mInputStream==null || mOutputStream==null )
        {
            ttce_log.e( TAG , "port not open" );
            return Bad_CommOpen ;
        }

        //有效性检验
        if( MacAddr<0 || MacAddr>15 ) {
            ttce_log.e( TAG , "invalid mac address:"+MacAddr );
            return Bad_Parameter;
        }

        if( MacAddr>=0 && MacAddr<=9 ) {
            Address[0] = 0x30;
            Address[1] = (byte) (0x30 + MacAddr);
        }
        else
        {
            Address[0] = 0x31;
            Address[1] = (byte) ( 0x30 + MacAddr - 10 );
        }

        re = ReceiveData( RecvBuf , 3 , m_checktimeout ) ;
        if(re!=OK)
        {
            ttce_log.e( TAG , "receive data return:"+re );
            return re;
        }
        RecordInfo[0] += "RX: ";
        {
            RecordInfo[0] += ByteToString( RecvBuf[0] );
            RecordInfo[0] += ByteToString( RecvBuf[1] );
            RecordInfo[0] += ByteToString( RecvBuf[2] );
            RecordInfo[0] += "\r\n";
        }
	    if( RecvBuf[0]==0x15 )
        {
            ttce_log.e( TAG , "check ack data error" );
            return -11 ;
        }
        if( RecvBuf[0]!=ACK )
        {
            ttce_log.e( TAG , "check ack data error, ack:"+RecvBuf[0] );
            return Bad_CheckAck ;
        }

        Temp[0] = ENQ;
        Temp[1] = (byte)Address[0];
        Temp[2] = (byte)Address[1];

        re = SendData( Temp , 3 );
        if( re!=OK )
        {
            ttce_log.e( TAG , "send data error" );
            return re;
        }
        {
            RecordInfo[0] += "TX: ";
            RecordInfo[0] += ByteToString(Temp[0]);
            RecordInfo[0] += ByteToString(Temp[1]);
            RecordInfo[0] += ByteToString(Temp[2]);
            RecordInfo[0] += "\r\n";
        }

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        re = ReceiveData( RecvBuf , 5 , timeout);
	    if( re!=OK )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e( TAG , "receive data error" );
            return re;
        }

        if( RecvBuf[0]!=STX )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check stx data error, stx:" + RecvBuf[0]);
            return Bad_CheckSTX;
        }
        if( RecvBuf[1]!=Address[0] || RecvBuf[2]!=Address[1] )
        {
            {
                RecordInfo[0] += "RX: ";
                for(int i=0; i<5; i++) {
                    RecordInfo[0] += ByteToString(RecvBuf[i]);
                }
                RecordInfo[0] += "\r\n";
            }
            ttce_log.e(TAG , "check mac address data error, mac address:"+RecvBuf[1]+","+RecvBuf[2]);
            return ERR ;
        }

        //返回 数据长度
        len = ((RecvBuf[3])&0xFF)*256 + (RecvBuf[4]&0xFF) + 2 ; //sta(1) + data  +  xor(1)
        if( len > RecvBuf.length || len + 5 > RecvData.length )
        {
            ttce_log.e( TAG , "invalid data length:"+len );
            return ERR ;
        }

        //返回 数据拷贝
        CopyArray( RecvData , 0 , RecvBuf , 0 , 5 );

        re  =  ReceiveData( RecvBuf , len , timeout );
        if( re!=OK )
        {
            ttce_log.e( TAG , "receive data error" );
            return re;
        }
        CopyArray( RecvData , 5 , RecvBuf , 0 , len );
        {
            RecordInfo[0] += "RX: ";
            for(int i=0; i<len+5; i++) {
                RecordInfo[0] += ByteToString(RecvData[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        Recvlength[0]=len+5 ;

        return OK ;
    }
    
    //******************************************************************
    //打开 端口
    public synchronized int K720_CommOpen(String StrPort)
    {
        try
        {
            // Opens at a fixed 9600 baud; K720_CommOpenWithBaud takes the rate from the caller
            // instead.
            open(StrPort , 9600);
        }
        catch( InvalidParameterException e )
        {
            e.printStackTrace();
        }
        catch( SecurityException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        return OK;
    }

    public synchronized int K720_CommOpenWithBaud(String StrPort, int Baudate)
    {
        try
        {
            open(StrPort, Baudate);
        }
        catch( InvalidParameterException ee )
        {
            System.out.println( "Open SecurityException" );
            ee.printStackTrace();
        }
        catch( SecurityException e )
        {
            System.out.println( "Open IOException" );
            e.printStackTrace();
        }
        catch( IOException e )
        {
            System.out.println( "Open InvalidParameterException" );
            e.printStackTrace();
        }
        return OK;
    }

    public synchronized int K720_CommClose()
    {
        // Closing twice, or before opening, does nothing but return OK, because the reference is
        // cleared after the first close.
        if( open_Serial!=null )
             open_Serial.close();

        //重新复位
        open_Serial = null;

        return OK ;
    }

    //******************************************************************
    //获取 DLL 版本信息

    private static String VERSION = "k720 android v20260310";

    /**
     * Writes the fixed VERSION string into strVersion[0]; the array must have at least one slot.
     */
    public synchronized int K720_GetDllVersion( String[] strVersion )
    {
        strVersion[0] = VERSION;
        return OK;
    }

    /**
     * Sends the ';' '0' command and reports the outcome. It returns OK when the reply's first data
     * byte (index 5) is 'P', and Bad_Parameter when that byte is 'N' with a zero status byte at
     * index 8. Otherwise it returns that status byte as a signed int, so values 0x80 and up come
     * back negative. A reply whose index 6 does not echo ';' gives ERR.
     */
    private synchronized int K720_S50DetectCard_ex(byte MacAddr, String[] RecordInfo)
    {
        int		nSendLen;
        byte[]	SendBuf = new byte[10];
        byte[]	RecvBuf = new byte[40];
        int[]	msgDataLen = new int[2];
        int		nRet;
        SendBuf[0] = STX;
        // The address is checked before anything is sent, so an invalid address leaves RecordInfo
        // untouched.
        if (MacAddr < 0 || MacAddr > 15)
            return Bad_Parameter;
        if (MacAddr >= 0 && MacAddr <= 9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }
        // Length 0x0002 counts the two command bytes; they are followed by the ETX and by a
        // checksum from CalXOR over bytes 0–7.
        SendBuf[3] = 0x00;	//command len
        SendBuf[4] = 0x02;	//data len
        SendBuf[5] = ';';	//command
        SendBuf[6] = '0';
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf, 8); //xor
        nSendLen = 9;
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
        {
            return nRet;
        }

        {
            // Assignment, not append, starts a fresh trace for this exchange, and CommandEX_Addr
            // appends its RX and TX lines to it. Nothing is recorded when SendData fails.
            RecordInfo[0] = "TX: ";
            for(int i=0; i<nSendLen; i++) {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != OK)
            return nRet;
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            return Bad_Parameter;
        if (RecvBuf[5] == 'P')
            return OK;
        return (int) RecvBuf[8];
    }

    /**
     * Makes a single attempt, since the loop runs once. On failure it sleeps 200 ms before
     * returning the failure code, and an interrupted sleep is ignored.
     */
    public synchronized int K720_S50DetectCard(byte MacAddr, String[] RecordInfo)
    {
        int nRet = 0;
        for (int i = 0; i < 1; i++)
        {
            nRet = K720_S50DetectCard_ex(MacAddr, RecordInfo);
            if (nRet == OK)
                return nRet;
            try
            {
                Thread.sleep(200);
            }
            catch (Exception ee)
            {
            }
        }
        return nRet;
    }

    /**
     * Same exchange with command '4' '1'; on 'P', the reply bytes from index 8 up to the ETX are
     * copied into cardtype. It calls CommandEX_Addr without a timeout, so this path also drains
     * leftovers and checks ETX.
     */
    public synchronized int K720_AutoTestRFIDCard(byte MacAddr,  byte[ ] cardtype, String[] RecordInfo)
    {
        int		nSendLen;
        byte[]	SendBuf = new byte[10];	//xor=1 + data
        byte[]	RecvBuf = new byte[40];
        int[]   msgDataLen = new int[2];
        int		nRet;
        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15)
            return Bad_Parameter;
        if (MacAddr >= 0 && MacAddr <= 9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }

        SendBuf[3] = 0x00;	//command len
        SendBuf[4] = 0x02;	//data len
        SendBuf[5] = '4';	//command
        SendBuf[6] = '1';
        SendBuf[7] = 0x03;	//ETX
        SendBuf[8] = CalXOR(SendBuf, 8);

        nSendLen = 9;
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
        {
            return nRet;
        }
        {
            RecordInfo[0] = "TX: ";
            for(int i=0; i<nSendLen; i++) {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != OK)
            return nRet;
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            return Bad_Parameter;
        if (RecvBuf[5] == 'P')
        {
            // The count msgDataLen[0]-10 leaves out the 8 bytes before index 8 and the trailing
            // ETX and checksum. A 15-byte reply copies 5 bytes, indices 8–12, so cardtype must
            // hold that many.
            CopyArray(cardtype, 0, RecvBuf, 8, msgDataLen[0]-10);
            return OK;
        }
        return (int) RecvBuf[8];

    }

    /**
     * Same as K720_S50DetectCard_ex but with command ';' '1'. On 'P' it copies the reply bytes
     * from index 8 up to the ETX into CardID, which must hold msgDataLen[0]-10 bytes.
     */
    private synchronized int K720_S50GetCardID_ex(byte MacAddr, byte[ ] CardID, String[] RecordInfo)
    {
        int		nSendLen;
        byte[]	SendBuf = new byte[10];	//xor=1 + data
        byte[]	RecvBuf = new byte[40];
        int[]   msgDataLen = new int[2];
        int		nRet;
        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15)
            return Bad_Parameter;
        if (MacAddr >= 0 && MacAddr <= 9)
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }

        SendBuf[3] = 0x00;	//command len
        SendBuf[4] = 0x02;	//data len
        SendBuf[5] = ';';	//command
        SendBuf[6] = '1';
        SendBuf[7] = 0x03;	//ETX
        SendBuf[8] = CalXOR(SendBuf, 8);

        nSendLen = 9;
        nRet = SendData(SendBuf, nSendLen);
        if (nRet != OK)
        {
            return nRet;
        }
        {
            RecordInfo[0] = "TX: ";
            for(int i=0; i<nSendLen; i++) {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
        }

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != OK)
            return nRet;
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            return Bad_Parameter;
        if (RecvBuf[5] == 'P')
        {
            CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0]-10);
            return OK;
        }
        return (int) RecvBuf[8];
    }
}

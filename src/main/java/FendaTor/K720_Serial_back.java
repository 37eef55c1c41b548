/*
 * Holds one process-wide serial port for a K720 device and implements the host side of its framed
 * exchange. open() creates the port and stores its streams in static fields that every send,
 * receive and command helper reads, so open() must run before any exchange. CommandEX_Addr and
 * K720_AckEnq read a three-byte reply and require an ACK. They then answer with ENQ plus a
 * two-digit address, and CommandEX_Addr goes on to read a five-byte header and a length-driven
 * body into the caller's buffer. Each step appends hex text of the bytes exchanged to Record[0],
 * using the same converters that feed the debug log.
 */
package FendaTor;

import android.content.Context;
import android.util.Log;

import android_ttceserialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

// K720 serial-communication class: status and protocol constants, port open and close,
// low-level send and receive helpers, and byte-to-text conversion routines.
public class K720_Serial_back {

    // general result codes
    static int ERR = -1;
    static int OK = 0;
    static int NOCARD = 1;
    static int ERRCARD = 2;
    static int ERRRDCARD = 3;
    static int ERRWRCARD = 4;
    static int ERRCARDSEC = 5;
    static int ERRCARDKEY = 6;
    static int ERRCARDLOCKED = 7;
    static int ERRMSG = 8;
    static int ERRRFCARD = 9;
    static int ERRFORMAT = 10;
    static int ERROVERFLOW = 11;
    static int UNKNOWCARD = 12;
    static int ERRCARDPOSITION = 14;
    static int PAC_ADDRESS = 1021;

    // protocol control characters
    static byte ENQ = 5;
    /**
     * ACK, NAK, ETX and the others are ints while ENQ, EOT and STX are bytes, so a test such as
     * RecvData[0] != ACK promotes the byte to int; every value here is below 128, so the sign of
     * the byte does not change the result.
     */
    static int ACK = 6;
    static int NAK = 21;
    static byte EOT = 4;
    static int CAN = 24;
    static byte STX = 2;
    static int ETX = 3;
    static int US = 31;

    // communication error codes
    static int JINKA_TIMEOUT = -3;
    /**
     * Every helper returns this code when either stream is null.
     */
    static int Bad_CommOpen = -101;
    static int Bad_CommSet = -102;
    static int Bad_CommTimeouts = -999;
    static int Bad_CommQueue = -998;
    static int Bad_CommClose = -105;
    static int Bad_SendByte = -106;
    static int Bad_SendData_Len = -107;
    static int Bad_ReceiveData_ReadFile = -103;
    static int Bad_ReceiveData_Len = -104;
    static int Bad_Parameter = -200;
    static int Bad_CheckAck = -120;
    static int Bad_CheckSTX = -121;
    static int Bad_HaveNoRight = -122;

    // card box status codes
    static int CardBoxEmpty = 160;
    static int CardBoxFull = 161;
    static int RetainBoxFull = 162;
    static int HaveCard = 163;
    static int HaveNoCard = 164;
    static int MoveCardTimeOut = 165;
    static int EnterCardTimeOut = 166;
    static int Force_MoveCard = 167;

    // timeouts in milliseconds
    static int SendCard_Time = 14000;
    static int EjectCard_Time = 8000;
    static int RetainCard_Time = 8000;

    // machine state
    static byte IDLE = 48;
    static byte FAULT = 49;
    static byte READY_FAILED = 50;
    static byte SENDINGCARD = 51;
    static byte RETAININGCARD = 52;
    static byte SENDCARD_FAILED = 53;
    static byte RETAINCARD_FAILED = 54;

    // card position state
    static byte OVERLAP = 48;
    static byte JAM = 49;
    static byte MEDIAPRESENT = 50;
    static byte MEDIANOTPRESENT = 51;
    static byte MEDIAENTERING = 52;

    // card box fill state
    static byte CARDBOXEMPTY = 48;
    static byte CARDBOXLESS = 49;
    static byte CARDBOXMORE = 50;
    static byte CARDBOXNOTFULL = 51;
    static byte CARDBOXFULL = 52;

    // retain box fill state
    static byte RETAINBOXNOTFULL = 48;
    static byte RETAINBOXFULL = 49;

    /**
     * Returned unchanged by K720_GetDllVersion.
     */
    private static String VERSION = "k720 android v20240815";
    /**
     * The single shared port, static so every instance uses it; K720_CommClose closes it and sets
     * it to null.
     */
    private static SerialPort open_Serial;

    /**
     * Set by open(); while either stream is null the send, receive and command helpers return
     * Bad_CommOpen without touching the port.
     */
    private static InputStream mInputStream = null;	//input
    private static OutputStream mOutputStream = null;	//output
    private static Context m_context = null;
    public static String TAG = "k7x0";
    private static String TAG1 = "Call Function";
    /**
     * When true, SendData and ReceiveData log each frame as spaced hex.
     */
    private static boolean Debug = false;
    public static byte m_MacAddr = 0;
    private static int m_sleeptime = 500;

    /**
     * Keeps the given Context in the static m_context field, replacing any earlier one.
     */
    public static void CopyContext(Context context)
    {
        m_context = context;
    }

    /**
     * Does nothing when Value is false; otherwise builds a LocalCat from the context and company
     * and starts it, so each call with true starts a new one.
     */
    public static void setlog(Context context, boolean Value, String company)
    {
        if(Value == false)
            return;
        else {
            LocalCat m_log = new LocalCat(context,company);
            m_log.start();
        }
    }
    /*
     * 	open serial port
     */
    public static void open(String StrPort, int Baudate) throws SecurityException, IOException, InvalidParameterException
    {
        //close the port opened before, then open
        if(open_Serial != null)
            open_Serial.close();
        open_Serial = new SerialPort(new File(StrPort), Baudate, 0);
        //get out stream
        mOutputStream = open_Serial.getOutputStream();
        //get input stream
        mInputStream = open_Serial.getInputStream();
    }


    /*
     * 	copy array
     */
    private static void CopyArray(byte Dest[],int DestOffset, byte Data[], int DataOffset, int WantedLen)
    {
        // A negative WantedLen is treated as a sign-extended length byte, so -3 becomes 253
        // elements to copy.
        if(WantedLen <0 )
            WantedLen += 256;
        // Data[i+DataOffset] goes to Dest[i+DestOffset], with only Java's own bounds checks.
        for(int i=0; i<WantedLen;i++)
        {
            Dest[i+DestOffset] = Data[i+DataOffset];
        }
    }

    /*
     *
     *  Function:Data Sendding
     * param:      SendData -  send Data container
     * 				len - send length
     *  return value: 0 - success;<0 - fail
     */
    private static int SendData(byte SendData[], int len)
    {
        int i=0;
        if(mInputStream==null || mOutputStream == null)
        {
            Log.e(TAG, "port not open");
            return Bad_CommOpen; // open fail
        }

        // Same sign correction as CopyArray, so a length of -1 sends 255 bytes.
        if(len <0 )
            len += 256;

        try
        {
            mOutputStream.flush();

            // discard any stale input before sending
            int re=mInputStream.available();
            if(re>0)
            {
                // The buffer is 2048 bytes larger than available() reported and the read asks for
                // all of it, so input that arrived in between is drained as well; available() was
                // positive, so this read does not wait for data.
                byte[] b=new byte[re+2048];
                re=mInputStream.read(b,0,re+2048);
            }

            // Bytes are written one at a time after the stale input is gone, so the reply read
            // afterwards starts clean.
            for( i = 0;i<len;i++)
                mOutputStream.write(SendData[i]);

            if(Debug){
                Log.i(TAG, "Tx:" + ByteArrayToString(SendData, len));
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG,"error info:"+e.toString());
            return Bad_SendByte;
        }

        return OK;

    }
    /*
     *
     *  Function:Data Receive
     * param:	RecvData - receive Data container
     * 				len - receive length
     * return value:     0 - success;<0 - fail
     */

    private static int ReceiveData(byte RecvData[], int len)
    {
        int i=0,j=0;
        if(mInputStream==null || mOutputStream == null)
        {
            Log.e(TAG, "port not open");
            return Bad_CommOpen;// com port open fail
        }

        try {
            // Polls available() every 10 ms until the whole reply is buffered; after 200 polls,
            // roughly two seconds, it returns Bad_ReceiveData_ReadFile without reading anything.
            while (true) {
                if (mInputStream.available() >= len)
                    break;

                Thread.sleep(10);

                j++;
                if (j > 200) {
                    Log.e(TAG, "check com data timeout");
                    return Bad_ReceiveData_ReadFile; //com data ready fail
                }
            }

            // j is reused as the count of bytes stored; each read fills from offset j and asks
            // only for the remainder, so a reply split across reads lands contiguously.
            j = 0;
            while (true) {
                if (j >= len) //received the wanted length
                    break;

                j += mInputStream.read(RecvData, j, len - j);

                // i counts reads. The check comes after each read, so the reply must be complete
                // within five reads; a sixth read returns Bad_ReceiveData_ReadFile whatever it
                // got.
                i++;
                if (i > 5) {
                    Log.e(TAG, "receive com data timeout");
                    return Bad_ReceiveData_ReadFile; //recevie data fail
                }
            }

            // Only reached with j below 1 when len is 0: both loops exit at once, so a zero-length
            // request ends here with Bad_ReceiveData_ReadFile.
            if (j < 1) {
                // receive data size too small
                Log.e(TAG, "receive com data timeout");
                return Bad_ReceiveData_ReadFile;
            }
            if (Debug) {
                Log.i(TAG, "Rx:" + ByteArrayToString(RecvData, len));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG,"error info:"+e.toString());
            return Bad_ReceiveData_ReadFile;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Log.e(TAG,"error info:"+e.toString());
            Thread.currentThread().interrupt();
            return Bad_ReceiveData_ReadFile;
        }

        return OK; //receive data sucess
    }

    /**
     * Same two-phase read as ReceiveData, but it waits only five 10 ms polls, about 50 ms, for the
     * data to be buffered, and logs nothing on failure.
     */
    private static int ReceiveDatatest(byte RecvData[], int len)
    {

        int i=0,j=0;
        if(mInputStream==null || mOutputStream == null)
        {
            Log.e(TAG, "port not open");
            return Bad_CommOpen;// com port open fail
        }

        try {
            while (true) {
                if (mInputStream.available() >= len)
                    break;

                Thread.sleep(10);

                i++;
                if (i > 5) {
                    // check com data timeout
                    return Bad_ReceiveData_ReadFile; //com data ready fail
                }
            }

            // i is reset so the read phase gets its own allowance of five reads after the polling
            // phase used the counter.
            i = 0;
            j = 0;
            while (true) {
                if (j >= len) //received the wanted length
                    break;

                j += mInputStream.read(RecvData, j, len - j);

                i++;
                if (i > 5) {
                    return Bad_ReceiveData_ReadFile; //recevie data fail
                }
            }

            if (j < 1) {
                return Bad_ReceiveData_ReadFile;
            }
            if (Debug) {
                Log.i(TAG, "Rx:" + ByteArrayToString(RecvData, len));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return Bad_ReceiveData_ReadFile;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return Bad_ReceiveData_ReadFile;
        }

        return OK; //receive data sucess
    }


    /*
     *
     *  Fucntion:Calucate Xor
     *  param:  data -  calculate container
     * 				length	- calculate length
     *  return value:type:byte	 - xor
     */
    private static byte CalXOR(byte Data[], int length)
    {

        // XOR of the first length bytes, starting from 0; for example {0x02, 0x03} gives 0x01, and
        // a length of 0 gives 0.
        int i = 0;
        byte XORValue = 0;
        for( i = 0; i < length; i ++)
        {
            XORValue = (byte) (XORValue ^ Data[i]);
        }
        return XORValue;
    }

    /**
     * Casts each byte straight to a char, so bytes 0..127 come out as ASCII, while a negative byte
     * such as -1 is sign-extended to U+FFFF.
     */
    public static String ByteToString(byte[] by,int len)
    {
        String str = "";
        char ch = 0;
        int i = 0;

        for( i = 0;i<len;i++ )
        {
            ch = (char)by[i];
            str += ch;
        }
        return str;
    }

    public static String ByteToString(byte by)
    {
        String str = "";
        // Masking with 0xff makes -1 print as FF rather than FFFFFFFF; the result is padded to two
        // digits (5 becomes 05) and uppercased, with no separator, unlike ByteArrayToString.
        str =Integer.toHexString(by & 0xff);
        if(str.length() == 1)
            str = "0" + str;
        str = str.toUpperCase();
        return str;
    }

    /**
     * Formats each byte like the single-byte ByteToString and adds a space after each, so {5, -1}
     * gives "05 FF " with a trailing space.
     */
    public static String ByteArrayToString(byte[] by, int len)
    {
        int i = 0;
        String str = "";

        for(i =0;i<len;i++)
        {
            String tmp;
            tmp  = Integer.toHexString(by[i] & 0xff);
            if(tmp.length() == 1)
                tmp = "0" + tmp;
            tmp = tmp.toUpperCase();
            tmp += " ";
            str += tmp;

        }
        return str;
    }


    /**
     * First half of a command exchange for the device at MacAddr: waits for a three-byte reply,
     * appends it to Record[0], and answers an ACK with ENQ and the address. If Record[0] is null,
     * Java's string concatenation makes the text start with "null".
     */
    private static int K720_AckEnq(byte MacAddr,String[] Record)
    {
        byte Temp[] = new byte[3];
        byte Address[] = new byte[2] ;
        byte RecvData[] = new byte[10];
        int Recvlength;
        int Re;

        if(mInputStream==null || mOutputStream == null)
        {
            Log.e(TAG, "port not open");
            return Bad_CommOpen;// com port open fail
        }

        // Only 0..15 is accepted because the address is sent as two ASCII decimal digits.
        if((MacAddr<0) || (MacAddr>15))
        {
            Log.e(TAG, "invalid mac address:"+MacAddr);
            return Bad_Parameter;
        }

        // Encodes the address as two ASCII digits: 7 becomes 0x30,0x37 ("07") and 12 becomes
        // 0x31,0x32 ("12").
        if((MacAddr>=0) && (MacAddr<=9))
        {
            Address[0] = 0x30;
            Address[1] = (byte) (0x30 + (MacAddr));
        }
        else
        {
            Address[0] = 0x31;
            Address[1] = (byte) (0x30 + (MacAddr-10));
        }

        // Three bytes are read, but only the first is checked; the other two are only recorded.
        Recvlength = 1+2;
        Re = ReceiveData(RecvData,Recvlength);
        if(Re!=0)
        {
            Log.e(TAG, "receive data return:"+Re);
            return Re;//receive data fail
        }

        Record[0] += "RX: ";
        Record[0] += ByteToString(RecvData[0]);
        Record[0] += ByteToString(RecvData[1]);
        Record[0] += ByteToString(RecvData[2]);
        Record[0] += "\r\n";

        // NAK yields -11, kept distinct from Bad_CheckAck, which covers any other first byte
        // that is not ACK.
        if(RecvData[0] == NAK)
        {
            // NAK Error
            Log.e(TAG, "check ack data error");
            return -11;
        }
        else
        {
            if(RecvData[0] != ACK)
            {
                Log.e(TAG, "check ack data error, ack:"+RecvData[0]);
                return Bad_CheckAck; // Check Ack Error
            }

            Temp[0] = ENQ;
            Temp[1] = Address[0];
            Temp[2] = Address[1];


            Re = SendData(Temp,3);
            if(Re!=0)
            {
                Log.e(TAG, "send data error");
                return Re;
            }

            Record[0] += "TX: ";
            Record[0] += ByteToString(Temp[0]);
            Record[0] += ByteToString(Temp[1]);
            Record[0] += ByteToString(Temp[2]);
            Record[0] += "\r\n";
        }

        return OK;
    }

    /**
     * Reads one whole frame: the same ACK and ENQ handshake as K720_AckEnq, then a five-byte
     * header (STX, two address digits, two length bytes), then the body. On success RecvData holds
     * the header followed by the body, and RecvLen[0] is their total length.
     */
    private static int CommandEX_Addr(byte MacAddr, byte RecvData[], int[] RecvLen, String[] Record)
    {
        int Recvlength,Re,Length ;
        byte Temp[] = new byte[4];
        byte Address[] = new byte[2];
        // RecvBuf is reused for every stage, and its 500 bytes cap the body length checked below.
        byte RecvBuf[] = new byte[500];

        if(mInputStream==null || mOutputStream == null)
        {
            Log.e(TAG, "port not open");
            return Bad_CommOpen;// com port open fail
        }

        if((MacAddr<0) || (MacAddr>15))
        {
            Log.e(TAG, "invalid mac address:"+MacAddr);
            return Bad_Parameter;
        }

        if((MacAddr>=0) && (MacAddr<=9))
        {
            Address[0] = 0x30;
            Address[1] = (byte) (0x30 + MacAddr);
        }
        else
        {
            Address[0] = 0x31;
            Address[1] = (byte) (0x30 + (MacAddr-10));
        }

        Recvlength = 1+2;
        Re = ReceiveData(RecvBuf,Recvlength);
        if(Re!=0)
        {
            Log.e(TAG, "receive data return:"+Re);
            return Re;//receive data fail
        }

        Record[0] += "RX: ";
        Record[0] += ByteToString(RecvBuf[0]);
        Record[0] += ByteToString(RecvBuf[1]);
        Record[0] += ByteToString(RecvBuf[2]);
        Record[0] += "\r\n";

        if(RecvBuf[0] == NAK)
        {
            // NAK Error
            Log.e(TAG, "check ack data error");
            return -11;
        }
        else
        {
            if(RecvBuf[0] != ACK)
            {
                Log.e(TAG, "check ack data error, ack:"+RecvBuf[0]);
                return Bad_CheckAck; // Check Ack Error
            }

            Temp[0] = ENQ;
            Temp[1] = Address[0];
            Temp[2] = Address[1];


            Re = SendData(Temp,3);
            if(Re!=0)
            {
                Log.e(TAG, "send data error");
                return Re;
            }

            Record[0] += "TX: ";
            Record[0] += ByteToString(Temp[0]);
            Record[0] += ByteToString(Temp[1]);
            Record[0] += ByteToString(Temp[2]);
            Record[0] += "\r\n";
        }

        // A 30 ms pause separates sending ENQ from waiting for the header; an interrupt only
        // prints a trace, and the exchange continues.
        try {
            Thread.sleep(30);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        Recvlength = 2+3;
        Re = ReceiveData(RecvBuf,Recvlength);
        if(Re!=0)
        {
            // On a failed header read, all five header slots are still dumped into Record[0],
            // whatever they hold.
            Record[0] += "RX: ";
            for(int i=0; i<Recvlength; i++)
            {
                Record[0] += ByteToString(RecvBuf[i]);
            }

            Record[0] += "\r\n";
            Log.e(TAG, "receive data error");
            return Re;
        }

        // Each header check records the raw header before returning, so Record[0] shows what
        // actually arrived.
        if(RecvBuf[0] != STX)
        {
            Record[0] += "RX: ";
            for(int i=0; i<Recvlength; i++)
            {
                Record[0] += ByteToString(RecvBuf[i]);
            }

            Record[0] += "\r\n";
            Log.e(TAG, "check stx data error, stx:"+RecvBuf[0]);
            return Bad_CheckSTX;
        }

        // The echoed address must match the two digits sent with ENQ; a mismatch returns ERR
        // rather than a Bad_ code.
        if((RecvBuf[1] != Address[0]) || (RecvBuf[2] != Address[1]))
        {
            Record[0] += "RX: ";
            for(int i=0; i<Recvlength; i++)
            {
                Record[0] += ByteToString(RecvBuf[i]);
            }

            Record[0] += "\r\n";
            Log.e(TAG, "check mac address data error, mac address:"+RecvBuf[1]+","+RecvBuf[2]);
            return ERR;
        }

        // payload length from the header, plus ETX and checksum
        Length = (RecvBuf[3]&0xFF)*256+(RecvBuf[4]&0xFF)+2;

        // Example: length bytes 0x00,0x03 give Length 3+2 = 5, so RecvData needs at least 10
        // bytes. The 0xFF masks keep a byte such as 0x80 at 128 instead of -128, and the first
        // test caps Length at RecvBuf's 500.
        if((Length > RecvBuf.length) || (Length + 5 > RecvData.length))
        {
            Record[0] += "RX: ";
            for(int i=0; i<Recvlength; i++)
            {
                Record[0] += ByteToString(RecvBuf[i]);
            }

            Record[0] += "\r\n";
            Log.e(TAG, "receive data length error, length:"+Length);
            return Bad_ReceiveData_Len;
        }

        // Saves the five header bytes at the front of RecvData before the body read overwrites
        // RecvBuf.
        CopyArray(RecvData, 0, RecvBuf, 0, Recvlength);

        Recvlength = Length;
        Re = ReceiveData(RecvBuf,Recvlength);
        if(Re!=0)
        {
            Log.e(TAG, "receive data error");
            return Re;
        }
        // The body was read into RecvBuf from offset 0 and is placed after the header, starting at
        // RecvData[5].
        CopyArray(RecvData, 5,RecvBuf,0,Recvlength);

        // The whole frame, header plus body, goes into a single RX line.
        Record[0] += "RX: ";
        for(int i=0; i<Recvlength+5; i++)
        {
            Record[0] += ByteToString(RecvData[i]);
        }

        Record[0] += "\r\n";

        // For example, a body of 5 bytes (3 payload plus ETX and checksum) gives RecvLen[0] = 10.
        RecvLen[0] = 5+Recvlength;

        return OK;
    }


    /**
     * Opens Port at 9600 baud through open(), replacing the shared port fields. Exceptions are
     * printed and give Bad_CommOpen; otherwise the method returns Com, which is OK.
     */
    public synchronized int K720_CommOpen(String Port)
    {
        int Com;
        Com = OK;
        try
        {
            open(Port, 9600);
        } catch (InvalidParameterException e)
        {
            e.printStackTrace(); return Bad_CommOpen;
        } catch (SecurityException e)
        {
            e.printStackTrace(); return Bad_CommOpen;
        } catch (IOException e)
        {
            e.printStackTrace();
            return Bad_CommOpen;
        }
        return Com;
    }

    /**
     * Same as K720_CommOpen, but with the baud rate chosen by the caller.
     */
    public synchronized int K720_CommOpenWithBaud(String Port,int Baud)
    {
        int Com;
        Com = OK;
        try
        {
            open(Port, Baud);
        } catch (InvalidParameterException e)
        {
            System.out.println("Open SecurityException");
            e.printStackTrace(); return Bad_CommOpen;
        } catch (SecurityException e)
        {
            System.out.println("Open IOException");
            e.printStackTrace(); return Bad_CommOpen;
        } catch (IOException e)
        {
            System.out.println("Open InvalidParameterException");
            e.printStackTrace();
            return Bad_CommOpen;
        }
        return Com;
    }


    /**
     * Closes the shared port if one exists and clears open_Serial and the streams, so the next
     * open() creates a new SerialPort; a second call finds null and skips close().
     */
    public synchronized int K720_CommClose()
    {
        int Com;
        Com = OK;
        if(open_Serial != null)
            open_Serial.close();
        open_Serial = null;
        mInputStream = null;
        mOutputStream = null;
        return Com;
    }

    /**
     * Writes the version text into Version[0], so the caller's array needs at least one element.
     */
    public synchronized int K720_GetDllVersion(String[] Version)
    {
        Version[0]=VERSION;
        return OK;
    }

/*
 * Builds command frames for a device at address 0 to 15, sends them, and turns each reply into an
 * int result. The operations are S50 card detection, ID reads, key loading, block reads and
 * writes, and value-block set-up, increment and decrement. Every method runs the same steps: check
 * MacAddr; fill SendBuf with STX, two address digits, a two-byte length, a command and parameter
 * byte, any data, 0x03 and a CalXOR check byte; send with SendData; log the sent bytes in
 * RecordInfo[0]; read the reply through CommandEX_Addr. The methods are synchronized on the
 * instance, so one send-and-reply pair finishes before another call starts.
 */


	public synchronized int K720_S50DetectCard(byte MacAddr,
			String[] RecordInfo) {
		// Sends command 0x3b with parameter 0x30 and no data. It can return OK, Bad_Parameter,
		// ERR, a failure code from SendData or CommandEX_Addr, or the device's error byte. Unlike
		// the other methods, a failing status is not returned early: it is kept in nRet and
		// reaches the final return.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				// Addresses are sent as two decimal ASCII digits. For example, 7 becomes 0x30
				// 0x37, and 12 takes the else branch to give 0x31 0x32. Values outside 0 to 15,
				// including negative bytes, are rejected before anything is sent.
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			// The length counts the bytes from B1 up to, but not including, the 0x03 end byte.
			// Here that is just B1 and B2, so 2.
			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x02; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x30; // B2 参数
			SendBuf[7] = 0x03; // end
			// CalXOR works over indices 0 to 7, which covers STX through the end byte. The check
			// byte goes at index 8, which gives a 9-byte frame.
			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = SendData(SendBuf, nSendLen);
			if (nRet != OK) {
				return nRet;
			} else {
				// Logging happens only after a successful send. It overwrites RecordInfo[0], so
				// the caller must pass an array of at least one element, and any earlier text
				// there is lost.
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}
			// msgDataLen and RecvBuf are filled by this call. Both are read below only when it
			// returns 0.
			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					// Reached when RecvBuf[6] does not echo the B1 command byte that was sent
					// (0x3b here). The reply's status is then ignored and the general ERR is
					// returned.
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					// The status byte RecvBuf[5] is checked first. Status 0x4e with code 0x00 maps
					// to Bad_Parameter. Any other status except 0x50 yields the device code in
					// RecvBuf[8], and 0x50 means success.
					nRet = Bad_Parameter;
				} else if (RecvBuf[5] != 0x50) {
					// The byte widens to int with its sign, so a code of 0x30 returns 48 while a
					// code of 0x85 returns -123.
					nRet = RecvBuf[8];
				} else {
					nRet = OK;
				}
			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	public synchronized int K720_AutoTestRFIDCard(byte MacAddr,
			byte[] cardtype, String[] RecordInfo) {
		
		// Sends command 0x34 with parameter 0x31. On success it copies the reply data into
		// cardtype.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x02; // LCL
			SendBuf[5] = 0x34; // B1 命令
			SendBuf[6] = 0x31; // B2 参数
			SendBuf[7] = 0x03; // end
			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = SendData(SendBuf, nSendLen);
			if (nRet != OK) {
				return nRet;
			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}
			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;
				} else if (RecvBuf[5] != 0x50) {
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK;
					// Copies msgDataLen[0] - 10 bytes, starting at RecvBuf[8], into cardtype. For
					// example, a value of 11 copies one byte, so cardtype must be at least that
					// long.
					CopyArray(cardtype, 0, RecvBuf, 8, msgDataLen[0] - 10);
				}
			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	// 取S50卡ID号
	public synchronized int K720_S50GetCardID(byte MacAddr, byte[] CardID,
			String[] RecordInfo) {
		// Sends command 0x3b with parameter 0x31. On success the reply data from RecvBuf[8] onward
		// is copied into CardID.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x02; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x31; // B2 参数
			SendBuf[7] = 0x03; // end
			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = SendData(SendBuf, nSendLen);
			if (nRet != OK) {
				return nRet;

			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}
			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;
				} else if (RecvBuf[5] != 0x50) {
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK;
					// CardID must hold msgDataLen[0] - 10 bytes. Nothing is copied unless the
					// status was 0x50.
					CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
				}
			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	// 加载密码
	public synchronized int K720_S50LoadSecKey(byte MacAddr, byte SectorAddr,
			byte _KeyType, byte[] _Key, String[] RecordInfo) {
		// Builds a 17-byte frame. LCL 0x0A (10) counts B1, B2, the sector address, the key type
		// and six key bytes.
		byte[] SendBuf = new byte[18];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x0A; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x32; // B2 参数
			SendBuf[7] = SectorAddr; // 扇区地址
			SendBuf[8] = _KeyType;
			// Only the first six bytes of _Key are sent, at indices 9 to 14, so _Key needs at
			// least six elements.
			CopyArray(SendBuf, 9, _Key, 0, 6); // 复制密码
			SendBuf[15] = 0x03; // end
			// The check byte covers indices 0 to 15, which includes the end byte just written at
			// index 15.
			SendBuf[16] = CalXOR(SendBuf, 16);
			int nSendLen = 17;
			nRet = SendData(SendBuf, nSendLen); // 发送数据
			if (nRet != OK) {
				return nRet;
			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}

			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}
				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;// 错误的参数
				} else if (RecvBuf[5] != 0x50) {
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK; // 命令成功执行。
				}
			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	// 读取块数据
	public synchronized int K720_S50ReadBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		// Sends command 0x3b with parameter 0x33 in a 10-byte frame. LCL 3 counts B1, B2 and one
		// block address.
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x03; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x33; // B2 读卡块
			// Sectors hold four blocks, so sector 3, block 2 gives absolute block 14. The sum is
			// narrowed to a byte.
			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr); // 块的绝对地址
			SendBuf[8] = 0x03; // end
			SendBuf[9] = CalXOR(SendBuf, 9);
			int nSendLen = 10;
			nRet = SendData(SendBuf, nSendLen); // 发送数据
			if (nRet != OK) {
				return nRet;
			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}

			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;// 错误的参数
				} else if (RecvBuf[5] != 0x50) {
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK; // 命令成功执行。
					// The block contents start at RecvBuf[8]. msgDataLen[0] - 10 bytes go into
					// BlockData.
					CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
				}

			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	// 写块数据
	public synchronized int K720_S50WriteBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		// Sends command 0x3b with parameter 0x34 in a 26-byte frame. LCL 0x13 (19) counts B1, B2,
		// the block address and 16 data bytes.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x13; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x34; // B2 写卡块
			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
			// Sixteen bytes of BlockData fill indices 8 to 23. This leaves index 0x18 (24) for the
			// end byte and 0x19 (25) for the check byte.
			CopyArray(SendBuf, 8, BlockData, 0, 0x10); // 复制块数据
			SendBuf[0x18] = 0x03; // end
			SendBuf[0x19] = CalXOR(SendBuf, 0x19);
			int nSendLen = 0x1a;
			nRet = SendData(SendBuf, nSendLen); // 发送数据
			if (nRet != OK) {
				return nRet;
			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}

			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;// 错误的参数
				} else if (RecvBuf[5] != 0x50) {
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK; // 命令成功执行。
				}
			}

		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	// 初始化值块：数值、数值取反、数值，再加地址与地址取反
	public synchronized int K720_S50InitValue(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		// Builds the same 26-byte shape as a block write, but with parameter 0x35. Only four value
		// bytes come from BlockData; the other twelve data bytes are derived from them and from
		// the block address.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x13; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x35; // B2 初始化值块
			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
			CopyArray(SendBuf, 8, BlockData, 0, 4); // 复制数值
			for (int i = 0; i < 4; i++) {
				// Indices 12 to 15 hold the bitwise inverse of the value. For example, value bytes
				// 01 00 00 00 are stored as FE FF FF FF.
				SendBuf[0x0c + i] = (byte) ~(BlockData[i]);
			}

			CopyArray(SendBuf, 0x10, BlockData, 0, 4); // 复制数值

			for (int i = 0; i < 4; i++) {
				if (i % 2 == 0) {
					// Even slots at indices 20 and 22 get the absolute block address, and odd
					// slots get its inverse. For block 14 (0x0E) that is 0E F1 0E F1.
					SendBuf[0x14 + i] = (byte) (SectorAddr * 4 + BlockAddr);
				} else {
					SendBuf[0x14 + i] = (byte) ~(SectorAddr * 4 + BlockAddr);
				}
			}
			SendBuf[0x18] = 0x03; // end
			SendBuf[0x19] = CalXOR(SendBuf, 0x19);

			int nSendLen = 0x1a;
			nRet = SendData(SendBuf, nSendLen); // 发送数据
			if (nRet != OK) {
				return nRet;
			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}

			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;// 错误的参数
				} else if (RecvBuf[5] != 0x50) {
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK; // 命令成功执行。
				}
			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	// 值块加值，只返回命令成功与否
	public synchronized int K720_S50Increment(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		// Sends parameter 0x36 with the block address and four value bytes. LCL is 7 and the frame
		// is 14 bytes, even though SendBuf is 27 long. The reply data is not read back, so only a
		// status code is returned.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x07; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x36; // B2 加值
			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
			CopyArray(SendBuf, 8, BlockData, 0, 4); // 复制数值

			SendBuf[0x0C] = 0x03; // end
			SendBuf[0x0D] = CalXOR(SendBuf, 0x0D);

			int nSendLen = 0x0E;
			nRet = SendData(SendBuf, nSendLen); // 发送数据
			if (nRet != OK) {
				return nRet;
			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}

			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;// 错误的参数
				} else if (RecvBuf[5] != 0x50) {
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK; // 命令成功执行。
				}

			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

	// 值块减值，只返回命令成功与否
	public synchronized int K720_S50Decrement(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
		// Same frame as K720_S50Increment, except that B2 is 0x37. The four bytes of BlockData at
		// indices 8 to 11 are the amount, and only a status code is returned.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;
		// "0"-"F"和0-15的对应。
		int nRet;
		if (MacAddr >= 0x00 && MacAddr <= 0x0f) {
			// 根据传进来的数字改变。
			if (MacAddr >= 0x00 && MacAddr <= 0x09) {
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte) (0x30 + MacAddr);
			} else {
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte) (0x30 + MacAddr - 10);
			}

			SendBuf[3] = 0x00; // LCH
			SendBuf[4] = 0x07; // LCL
			SendBuf[5] = 0x3b; // B1 命令
			SendBuf[6] = 0x37; // B2 减值
			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
			CopyArray(SendBuf, 8, BlockData, 0, 4); // 复制数值

			SendBuf[0x0C] = 0x03; // end
			SendBuf[0x0D] = CalXOR(SendBuf, 0x0D);

			int nSendLen = 0x0E;
			nRet = SendData(SendBuf, nSendLen); // 发送数据
			if (nRet != OK) {
				return nRet;
			} else {
				RecordInfo[0] = "TX: ";
				for (int i = 0; i < nSendLen; i++) {
					RecordInfo[0] += ByteToString(SendBuf[i]);
				}
				RecordInfo[0] += "\r\n"; // 记录发送的数据
			}

			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0) {
				return nRet;
			} else {
				// 指令有无加载成功
				if (RecvBuf[6] == SendBuf[5])
				{
				} else {
					return ERR;
				}

				// 检查错误码
				if (RecvBuf[5] == 0x4e && RecvBuf[8] == 0x00) {
					nRet = Bad_Parameter;// 错误的参数
				} else if (RecvBuf[5] != 0x50) {
					// Device error codes are returned straight away, as 0 to 255. A 0x4e
					// status with code 0x00 falls through to return Bad_Parameter instead.
					return RecvBuf[8] & 0xff;
				} else {
					nRet = OK; // 命令成功执行。
				}

			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}

/*
 * Builds fixed-layout command frames for an S50/S70 card module at bus address 0 to 15, sends each
 * through SendData, reads the reply with CommandEX_Addr, and turns the reply into a return code.
 * Every method follows the same order: check the arguments, fill SendBuf, send it, write a hex TX
 * trace into RecordInfo[0], read the reply, then check the reply bytes. SendBuf holds STX, two
 * address digits, a two-byte length, two command bytes, the parameters, the byte 3, and then
 * CalXOR of all the bytes before it. The methods are synchronized, so on one instance two
 * send-and-reply exchanges never interleave across threads. Callers must pass a RecordInfo array
 * with at least one element.
 */

	/* ----------------------------------------------------------------------------------------------
	 * 函数名称：K720_S50Halt
	 * 功能描述：让所有ready状态的S50卡进入halt状态，为下次寻卡做准备	
	 * 输入参数：MacAddr，模块地址
	 *           RecordInfo,用以记录操作信息
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 * ---------------------------------------------------------------------------------------------*/
	
	public synchronized int K720_S50Halt(byte MacAddr,String[] RecordInfo)
	{
		// The halt frame is 9 bytes, so it fits the 10-byte buffer. RecvBuf gives CommandEX_Addr
		// 40 bytes for the reply, and msgDataLen[0] is what the reading methods below use as the
		// reply length.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];	
		int nSendLen = 0;
		
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		// An address outside 0 to 15 returns before anything is sent, so RecordInfo is left
		// untouched.
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			// Addresses 10 to 15 become ASCII '1' plus a second digit: 12 gives 49 and 48+2 = 50.
			// Addresses 0 to 9 become '0' and '0'+n: 7 gives 0x30, 0x37.
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else{SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
	
		// Bytes 3 and 4 hold the count of bytes from SendBuf[5] through the last parameter. Here
		// that is only the two command bytes 0x3B, 0x38, hence 2.
		SendBuf[3] = 0;
		
		SendBuf[4] = 0x02;
		
		SendBuf[5] = 0x3B;
		
		SendBuf[6] = 0x38;
		
		// The byte 3 closes the body. CalXOR is given 8, so the checksum covers bytes 0 to 7 and
		// lands at index 8, making 9 bytes in all.
		SendBuf[7] = 3;		
		
		SendBuf[8] = CalXOR(SendBuf,8);
		
		nSendLen = 9;

		}
		
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		// A send failure passes through unchanged, and no TX trace is written.
		if(nRet != OK )
	  return nRet;
	
		// The trace is rebuilt from scratch with one ByteToString per sent byte. It is written
		// only after a successful send and before the reply is read, so CommandEX_Addr receives
		// the array already holding it.
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		// A read failure returns CommandEX_Addr's code unchanged.
		if(nRet != OK)
	 return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			// Reply byte 6 must echo the command byte SendBuf[5], here 0x3B. Anything else is
			// treated as a reply to another command.
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				// Status 0x4E with code 0 is mapped to Bad_Parameter, because returning RecvBuf[8]
				// would give 0 and read as OK.
				return Bad_Parameter;
			}else if(RecvBuf[5] != 0x50)
			{   
				// Any status other than 0x50 returns the device byte RecvBuf[8] as the result.
				// Status 0x50 falls through to OK.
				return RecvBuf[8] & 0xff;
			}
		}
	
		return OK;
	}
	
	
	
	
	/*------------------------------------------------------------------------------ 
	 *函数名称：K720_S70DetectCard 
	 *功能描述：寻找在天线范围内的S70卡           
	 *输入参数: MacAddr,模块地址  
	 *          RecordInfo,用以记录操作信息
	 *输出参数：无  
	 *返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70DetectCard(byte MacAddr,String[] RecordInfo)
	{		
		// This uses the same 9-byte layout as the halt frame, with command bytes 0x3C, 0x30. Every
		// S70 command here uses 0x3C as the byte the reply must echo.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];	
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else{SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}

			SendBuf[3] = 0;
			
			SendBuf[4] = 0x02;
			
			SendBuf[5] = 0x3C;
			
			SendBuf[6] = 0x30;
			
			SendBuf[7] = 3;
			
			SendBuf[8] = CalXOR(SendBuf,8);
			
			nSendLen = 9;
		}
		//发送指令
		nRet = SendData(SendBuf, 9);
		// SendData is given the literal 9, which equals nSendLen, and the trace loop uses
		// nSendLen.
		if(nRet != OK )
	  return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	 return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8] & 0xff;
			}
		}
	
		return OK;
					
	}
	

	/*------------------------------------------------------------------------------ 
	 *函数名称：K720_S70GetCardID()
	 *功能描述：对寻找到的卡片进行防冲突处理          
	 *输入参数:MacAddr,模块地址
	           RecordInfo,用以记录操作信息
	 *输出参数：CardID,卡号
	 *返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	
	public synchronized int K720_S70GetCardID(byte MacAddr,byte[] CardID,String[] RecordInfo)
	{
		// The command is 0x3C, 0x31. On success the card number is taken from the reply body, not
		// just from the status.
		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];	
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   
				SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);
			}
			else
			{
				SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	
			}
	
			SendBuf[3] = 0;
			
			SendBuf[4] = 0x02;
			
			SendBuf[5] = 0x3C;
			
			SendBuf[6] = 0x31;
			
			SendBuf[7] = 3;		
			
			SendBuf[8] = CalXOR(SendBuf,8);
			
			nSendLen = 9;
		}
		
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK )
		    return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	   return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8] & 0xff;
			}
		}
		
		// This copies msgDataLen[0]-10 bytes, starting at RecvBuf[8], into CardID, so CardID must
		// hold at least that many. For example, a reported length of 14 copies 4 bytes. Every
		// error path above returns before CardID is touched.
		CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0]-10);
		return OK;
		
	}
	
	
	
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70LoadSecKey
	 * 功能描述：把密码装载到模块中
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	 *			RecordInfo,用以记录操作信息
	 *		    SectorAddr,扇区地址
	 *			_KeyType,密码类型
	 *			_Key,秘钥(6字节)
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70LoadSecKey(byte MacAddr,byte SectorAddr,byte _KeyType,
			byte[] _Key,String[] RecordInfo)
	{
		// The frame is 17 bytes. Its length byte is 0x0A, which is 2 command bytes + sector + key
		// type + 6 key bytes. The byte 3 sits at index 15 and the checksum at 16.
		byte[] SendBuf = new byte[18];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
	
			SendBuf[3] = 0;
			
			SendBuf[4] = 0x0A;
			
			SendBuf[5] = 0x3C;
			
			SendBuf[6] = 0x32;
			
			// SectorAddr and _KeyType go into bytes 7 and 8 exactly as given.
			SendBuf[7] = SectorAddr;
			
			SendBuf[8] = _KeyType;

			// Exactly 6 key bytes are copied from _Key into bytes 9 to 14, so _Key needs at least
			// 6 elements.
			CopyArray(SendBuf, 9, _Key, 0, 6);

			SendBuf[15] = 3;
			
			SendBuf[16] = CalXOR(SendBuf,16);
			
			nSendLen = 17;
		}
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK )
		 return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	  return nRet ;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8] & 0xff;
			}
		}
		return OK;
	}
	
	
	
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70ReadBlock
	 * 功能描述：读S70块数据区          
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
	           SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间(扇区0~31时为0~3)
	 * 输出参数：BlockData,返回数据
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70ReadBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,
			byte[] BlockData,String[] RecordInfo)
	{
		byte[] SendBuf = new byte[11];
		byte[] RecvBuf = new byte[40];
		byte Addr;
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr >15)
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);}
		}

		// Sector and block ranges are checked after the address digits are written but before any
		// send, so a bad value returns Bad_Parameter with nothing transmitted.
		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return  Bad_Parameter;
		}

		// Sectors 0 to 31 have 4 blocks each and map to absolute block Sector*4+Block, so sector 5
		// block 2 gives 22. Sectors 32 to 39 have 16 blocks each, numbered from 128, so sector 35
		// block 10 gives 3*16+128+10 = 186.
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			// Results from 128 to 255 overflow a signed byte. The cast keeps the low 8 bits, so
			// 186 is stored as -70 (0xBA), and the frame still carries the unsigned block number.
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;;
		
		// Length 3 counts the two command bytes 0x3C, 0x33 plus the one address byte.
		SendBuf[4] = 0x03;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x33;
		
		SendBuf[7] = Addr;
		
		SendBuf[8] = 3;
		
		SendBuf[9] = CalXOR(SendBuf,9);
		
		nSendLen = 10;
		
		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
	   return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";				
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	  return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8] & 0xff;
			}
		}
		
		// The block data is copied from RecvBuf[8] onward, msgDataLen[0]-10 bytes, the same way as
		// in K720_S70GetCardID, so BlockData must be large enough for that count.
		CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0]-10);
		
		return OK;
	}
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70WriteBlock
	 * 功能描述：写S70数据至块数据区
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
			   SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间
	           BlockData,待写的数据
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70WriteBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,
			byte[] BlockData,String[] RecordInfo)
	{
		// The 26-byte frame carries one absolute block address and 16 data bytes. Its length 19 is
		// 2 command bytes + address + 16 data bytes.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		byte Addr;
		
		SendBuf[0] = STX;
		
		if((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;		
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
		}

		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return Bad_Parameter;
		}
		
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			// This uses the same sector-to-block mapping as the read, so a read and a write with
			// the same arguments address the same block.
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;;

		SendBuf[4] = 19;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x34;
		
		SendBuf[7] = Addr;

		// Exactly 16 bytes from BlockData fill bytes 8 to 23, so BlockData needs at least 16
		// elements.
		CopyArray(SendBuf, 8, BlockData, 0, 16);
		
		SendBuf[24] = 3;
		
		SendBuf[25] = CalXOR(SendBuf,25);
		
		nSendLen = 26;
		

		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
	   return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++) 
			RecordInfo[0] += ByteToString(SendBuf[i]);
		RecordInfo[0] += "\r\n";		
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
	  return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8] & 0xff;
			}
		}
	return OK;
	}
	
	
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70InitValue
	 * 功能描述：写初始值至S70块中
	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
			   SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间
	           BlockData,初始值(4字节)
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70InitValue(byte MacAddr,byte SectorAddr,byte BlockAddr,
			byte[] BlockData,String[] RecordInfo)
	{
		
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		byte Addr;
		SendBuf[0] = STX;
		if((MacAddr < 0) || (MacAddr > 15))
		{		
			return Bad_Parameter;
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
		}

		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return Bad_Parameter;
		}
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;;
		
		// Length 19 matches the write command, because the 4-byte value is expanded below into a
		// full 16-byte block.
		SendBuf[4] = 19;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x35;
		
		SendBuf[7] = Addr;
		
		//值块格式：值、值取反、值，再接地址、地址取反交替
		CopyArray(SendBuf, 8, BlockData, 0, 4);
		
		// Bytes 8 to 11 hold the value, 12 to 15 its bitwise complement, and 16 to 19 the value
		// again. For example, value bytes 01 00 00 00 give FE FF FF FF in the middle copy. Only
		// the first 4 bytes of BlockData are read.
		for(int i=0; i < 4; i++)
			SendBuf[12+i] = (byte)(~BlockData[i]);
	
		CopyArray(SendBuf, 16, BlockData, 0, 4);
		
		// Bytes 20 to 23 alternate Addr and ~Addr. For example, block 22 (0x16) gives 0x16, 0xE9,
		// 0x16, 0xE9.
		for(int i=0; i<4; i++)
		{		
			if(i%2 == 0)
				SendBuf[20+i] = Addr;
			else
				SendBuf[20+i] = (byte)(~Addr);
		}
		
		SendBuf[24] = 3;
		
		// The checksum covers bytes 0 to 24, including the byte 3 at index 24, and is written at
		// index 25.
		SendBuf[25] = CalXOR(SendBuf,25);
		
		nSendLen = 26;

		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
		   return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);	
		}
		RecordInfo[0] += "\r\n";						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
		 return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8] & 0xff;
			}
		}
		return OK;
	}
	/*------------------------------------------------------------------------------
	 * 函数名称：K720_S70Increment
	 * 功能描述：增值操作
    	 * 输入参数：MacAddr,模块地址必须在0~15之间
	           RecordInfo,用以记录操作信息
			   SectorAddr,扇区地址必须在0~39之间
	           BlockAddr,块地址必须在0~15之间
	           BlockData,增值操作的值(4字节)
	 * 输出参数：无
	 * 返 回 值：0,操作成功
	 *          其他,操作失败
	 *------------------------------------------------------------------------------*/
	public synchronized int K720_S70Increment(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,
			String[] RecordInfo)
	{
	
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		int nSendLen = 0;
		int nRet = OK;//接受返回值
		byte Addr;
		SendBuf[0] = STX;
		if((MacAddr < 0) || (MacAddr > 15))
		{		
			return Bad_Parameter;
		}
		else
		{
			if(MacAddr < 0 || MacAddr > 9)	
			{   SendBuf[1] = 49; SendBuf[2] = (byte)(48+MacAddr-10);}
			else {SendBuf[1] = 0x30;SendBuf[2] = (byte)(48+MacAddr);	}
		}

		if((BlockAddr < 0 || BlockAddr > 15 ) || (SectorAddr < 0 || SectorAddr > 39))
		{
			return Bad_Parameter;
		}
		if(SectorAddr >= 0 && SectorAddr <= 31)
		{
			if(BlockAddr >3) return Bad_Parameter;
			Addr = (byte)(SectorAddr*4 + BlockAddr);
		}
		else
		{
			Addr = (byte)((SectorAddr-32)*16 + 128 + BlockAddr);
		}
		
		
		SendBuf[3] = 0;

		// Length 7 is the two command bytes 0x3C, 0x36 + address + 4 value bytes. Only the first 4
		// bytes of BlockData are sent, and the frame totals 14 bytes.
		SendBuf[4] = 7;
		
		SendBuf[5] = 0x3C;
		
		SendBuf[6] = 0x36;
		
		SendBuf[7] = Addr;

		CopyArray(SendBuf, 8, BlockData, 0, 4);
		
		SendBuf[12 ] = 3;
		
		// The checksum covers bytes 0 to 12, including the byte 3 at index 12.
		SendBuf[13] = CalXOR(SendBuf,13);
		
		nSendLen = 14;

		//发送指令
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
		 return nRet;
	
		RecordInfo[0] = "TX: ";
		for(int i=0; i<nSendLen; i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);		
		}
		RecordInfo[0] += "\r\n";				
						
		//读取模块应答
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		if(nRet != OK)
		 return nRet;
		
		//判断指令是否一致
		if(RecvBuf[6] != SendBuf[5])
		{
			// As with every command here, a reply whose byte 6 is not 0x3C is rejected before its
			// status is looked at.
			return ERR;
		}
		else
		{
			//指令发送成功，返回错误码
			if((RecvBuf[5] == 0x4E)&&(RecvBuf[8] == 0x00))
			{  
				return Bad_Parameter;
			}
			else if(RecvBuf[5] != 0x50)
			{   
				return RecvBuf[8] & 0xff;
			}
		}
		return OK;
	}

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
// K720 讀卡機類別
// 備註：
// 1.FM1208作動規則
// (1)K720_ULDetectCard -> 規則(0)
// (2)K720_ULReadBlock/K720_ULWriteBlock -> 規則(1)
// (3)K720_ULHalt -> 規則(2)

	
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

		// Any status other than 'P' returns the reader's error byte at RecvBuf[8]. It is masked to
		// 0 to 255, so values above 0x7F keep their value.
		if (RecvBuf[5] != 'P')
		{
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
		SendBuf[7] = SectorAddr;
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
			return RecvBuf[8] & 0xff;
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
		SendBuf[7] = SectorAddr;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
			return RecvBuf[8] & 0xff;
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
				// If Uid is null or shorter than 8 bytes, Bad_Parameter is returned and nothing
				// is sent.
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			}
			catch (Exception ex)
			{
				return Bad_Parameter;
			}
		}
		else
		{
			SendBuf[7] = 0x02;
		}
		SendBuf[8 + n] = BlockAddr;
		SendBuf[9 + n] = BlockLen;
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
			return RecvBuf[8] & 0xff;
		}
		// 回應資料長度，最後一個資料位元組為讀取區塊長度
		int RecvLen = 256 * (RecvBuf[3] & 0xff) + (RecvBuf[4] & 0xff);
		// Guards every index used below. RecvLen under 4 would give a negative copy, RecvLen + 4
		// must stay inside the 300-byte RecvBuf, and the copy must fit BlockData.
		if (RecvLen < 4 || RecvLen + 4 >= RecvBuf.length || RecvLen - 4 > BlockData.length)
		{
			return ERR;
		}
		// Example: RecvLen 20 copies 16 bytes from RecvBuf[8..23] and reads ReadBlockLen from
		// RecvBuf[24].
		CopyArray(BlockData, 0, RecvBuf, 8, RecvLen - 4);
		ReadBlockLen[0] = RecvBuf[RecvLen + 4];
		return OK;
	}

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
		

	


/**
 * Writes BlockLen blocks of 4 bytes each, taken from _BlockData, starting at BlockAddr, and stores
 * the reply's count byte in WriteBlockLen[0]. It returns OK, ERR, Bad_Parameter, a nonzero result
 * passed up from SendData or CommandEX_Addr, or the reader's code byte as 0 to 255.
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
			 // If Uid is null or shorter than 8 bytes, Bad_Parameter is returned.
			 System.arraycopy(Uid, 0, SendBuf, 8, 8);
			   }
			catch(Exception arraye)
			 {
			 return Bad_Parameter;
			 }
		}
		else
			SendBuf[7] = 0x02;
		// In the 28-byte example, the block address is at 16, the count at 17, the data at 18..25,
		// 0x03 at 26 and the CalXOR byte at 27.
		SendBuf[8+8*(bUid?1:0)]= BlockAddr;
		SendBuf[9+8*(bUid?1:0)]= BlockLen;
		try{
		 // Copies exactly BlockLen*4 bytes. If _BlockData is too short, Bad_Parameter is
		 // returned and nothing is sent.
		 System.arraycopy(_BlockData, 0, SendBuf, 10+8*(bUid?1:0), BlockLen*4);
		   }
		catch(Exception arraye)
		 {
		 return Bad_Parameter;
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
		// Bad_Parameter, and any other status returns byte 8 as 0 to 255, so codes of 0x80 and
		// above keep their value.
		if ( RecvBuf[5] == 'N' && RecvBuf[8] == 0 ) return Bad_Parameter;
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;		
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
			 return Bad_Parameter;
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
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;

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
			 return Bad_Parameter;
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
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;			

		try{
		 // Always copies 15 bytes whatever the reply length is. If Message holds fewer than 15
		 // bytes, nothing is copied and Bad_Parameter is returned.
		 System.arraycopy(RecvBuf, 8, Message, 0, 15);
		   }
		catch(Exception arraye)
		 {
		 return Bad_Parameter;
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
			 return Bad_Parameter;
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
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;	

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
		 return Bad_Parameter;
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
			 return Bad_Parameter;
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
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;		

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
			 return Bad_Parameter;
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
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;		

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
			 return Bad_Parameter;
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
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;		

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
			 return Bad_Parameter;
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
		if ( RecvBuf[5] != 'P'  ) return RecvBuf[8] & 0xff;		

		return OK;			
	}
	else
		return  Bad_Parameter;	
	
}

/*
 * Builds and exchanges framed serial commands with a device addressed 0 to 15, one method per
 * command, each returning an int status. Every method fills a fresh frame: STX, two ASCII address
 * digits, a two-byte big-endian length of the command bytes, the command bytes, ETX 0x03, then a
 * trailing byte from CalXOR. After SendData succeeds, a hex "TX: " trace is written into
 * RecordInfo[0]. Most methods then call CommandEX_Addr to get the reply and its length, and check
 * fixed reply offsets. Methods are synchronized per instance, but m_MacAddr is static and shared
 * by all instances.
 */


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
				return Bad_Parameter;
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
					return ( RecvBuf[8] & 0xff );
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
					return ( RecvBuf[8] & 0xff );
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
					return ( RecvBuf[8] & 0xff );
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
					return ( RecvBuf[7] & 0xff );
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
			return ( RecvBuf[7] & 0xff );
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
					return ( RecvBuf[7] & 0xff );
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
				// Unlike the other reply handlers, no command echo is checked before copying; a
				// reply that is not 'P' gives its error code as the others do.
				if ( RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00 )
					return ( Bad_Parameter );
				if ( RecvBuf[5] != 0x50 )
					return ( RecvBuf[8] & 0xff );
				CopyArray( Version, 0, RecvBuf , 8, msgDataLen[0] -10 );				
				
				return ( OK );
			}
		}

		return ( nRet );	
	}

/*
 * Moves cards through a card-handling device and reports its sensor state. Each move first reads a
 * 10-byte status with K720_SensorQuery and sends a short ASCII command with K720_SendCmd. It then
 * re-reads the status every m_sleeptime ms until the expected sensor pattern appears or the
 * timeout runs out. K720_MoveCard is the entry point: it dispatches through K720_MoveCard_ex and,
 * for every move except sending, runs K720_ForceMove once and retries after a timeout. All calls
 * use the static address m_MacAddr and are synchronized on the instance, so callers sharing one
 * object run one at a time.
 */


	/**
	 * Dispenses a card from the card box into the channel. It refuses with HaveCard if either
	 * channel sensor (Recv[3] bits 0x03) sees a card, and with CardBoxEmpty if Recv[3] bit 0x08 is
	 * set. Otherwise it sends "FC7" and succeeds once the middle sensor (bit 0x02) reports a card.
	 */
	private synchronized int K720_SendCard(long TimeOut) {

		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		// get current time,compare time
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		// A failed status read aborts before any command is sent. Every later check reads this
		// Recv snapshot.
		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "check machine status failed");
			return nRet;
		}

		// if bad card check status ,context0 bit2
		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// After the "RS" reset the status is not read again, so the channel and card-box
			// checks below still use the snapshot taken before the reset.
			cmd[0] = 'R';
			cmd[1] = 'S';
			// bad card
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK) {
				Log.e(TAG, "send machine cmd failed");
				return nRet;
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// if channel have card,can not send again
		if ((Recv[3] & 0x03) != 0) {
			Log.w(TAG, "channel have card, stop send card");
			return HaveCard;
		}

		// if card box empty
		if ((Recv[3] & 0x08) == 0x08) {
			Log.e(TAG, "card box empty");
			return CardBoxEmpty;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cmd[0] = 'F';
		cmd[1] = 'C';
		cmd[2] = '7';

		nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "send machine cmd failed");
			return nRet;
		}

		// start send card and reset sense
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		// Each pass sleeps 500 ms and then re-reads the status, so the 14000 ms send timeout
		// allows about 28 reads. The result is judged from the last snapshot only, so a card seen
		// on the final read counts as success even if the loop ended by timeout.
		while (m_endTime - m_startTime < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			// when MID sensor on, stop reset
			if ((Recv[3] & 0x02) == 0x02) {
				break;
			}
		}
		// if MID sensor on, send card success
		if ((Recv[3] & 0x02) == 0x02) {
			Log.i(TAG, "send card success");
			return OK;
		} else {
			Log.e(TAG, "send card timeout");
			return MoveCardTimeOut;
		}
	}

	// --------------------------------------------------------------
	// 函数：K720_Eject
	// 描述：推卡到前端或返卡
	// 参数： PM:推卡方式
	// nTimeout --- 超时时间，毫秒为单位
	// 返回：0 - 成功
	// 通道中没有卡 - HaveNoCard
	// 移动卡超时 - MoveCardTimeOut
	// 其他 - 通讯错误码
	private synchronized int K720_Eject(byte _PM, long TimeOut) {
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		// get current time,compare time
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		// Same status gate and fault reset as in K720_SendCard, but here a card must be present in
		// the channel.
		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "check machine status failed");
			return nRet;
		}

		// if bad card check status ,context0 bit2
		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			// bad card
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK) {
				Log.e(TAG, "send machine cmd failed");
				return nRet;
			}
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// if channel have no card,can not eject card
		if ((Recv[3] & 0x03) == 0) {
			Log.w(TAG, "eject card failed, channel have card");
			return HaveNoCard;
		}

		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cmd[0] = 'F';
		cmd[1] = 'C';
		// '0' moves the card to the front entry, otherwise eject it
		if (_PM == '0') {
			cmd[2] = '4';
		} else {
			cmd[2] = '0';
		}

		// _PM '0' sends "FC4" and anything else sends "FC0"; K720_MoveCard_ex maps its '1' and '2'
		// onto these two.
		nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "send machine cmd failed");
			return nRet;
		}

		// start eject card and reset sense
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();

		// A front move ends when only sensor bit 0x01 is set, which the code treats as the card
		// resting at the entry hole. An eject ends once both channel bits are clear.
		while (m_endTime - m_startTime < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			// move to card hole
			if (_PM == '0') {
				// A channel that is empty while the send-failed flag (Recv[1] bit 0x02) is clear
				// counts as the card already having been taken from the front, so this returns OK
				// at once.
				if ((Recv[3] & 0x03) == 1)// entry card hole have card
				break;
				// force eject card
				if ((Recv[3] & 0x03) == 0 && (Recv[1] & 0x02) == 0) {
					Log.i(TAG, "move card success-force take card");
					return OK;
				}
			} else {
				// wait until no sensor in the channel sees the card
				if ((Recv[3] & 0x03) != 0)
					continue;
				break;
			}
		}
		// Repeats the loop's exit tests on the last snapshot, because the loop may also end by
		// timeout with a matching state.
		if (_PM == '0') {
			// check eject to front success
			if ((Recv[3] & 0x03) == 1) {
				Log.i(TAG, "move card success");
				return OK;
			}
			// force eject card
			if ((Recv[3] & 0x03) == 0 && (Recv[1] & 0x02) == 0) {
				Log.i(TAG, "move card success-force take card");
				return OK;
			}
		} else {
			// check eject to back success
			if ((Recv[3] & 0x03) == 0) {
				Log.i(TAG, "move card success");
				return OK;
			}
		}

		Log.e(TAG, "move card timeout");
		return MoveCardTimeOut;
	}

	/**
	 * Sends "CP" to move the card in the channel into the retain box, after checking that a card
	 * is present and the retain-box-full bit (Recv[0] bit 0x08) is clear.
	 */
	private synchronized int K720_RetainToRetainBox(long TimeOut) {
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		// get current time,compare time
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "check machine status failed");
			return nRet;
		}

		// if bad card check status ,context0 bit2
		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			// bad card
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK) {
				Log.e(TAG, "send machine cmd failed");
				return nRet;
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// if channel have no card,can not retain card
		if ((Recv[3] & 0x03) == 0) {
			Log.w(TAG, "channel have no card, retain to retain box failed");
			return HaveNoCard;
		}

		// if RETAIN full
		if ((Recv[0] & 0x08) == 0x08) {
			Log.w(TAG, "retain box full, retain to retain box failed");
			return RetainBoxFull;
		}
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Only reached when a card is in the channel and the retain box is not full.
		cmd[0] = 'C';
		cmd[1] = 'P';

		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "send machine cmd failed");
			return nRet;
		}

		// start retain card and reset sense
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		// Exits when the channel is empty and the retaining flag (Recv[1] bit 0x04) is clear. The
		// extra sleep before the break gives the device time before the final check.
		while (m_endTime - m_startTime < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			// wait until the channel is empty and the device is no longer retaining
			if ((Recv[3] & 0x03) == 0) {
				if ((Recv[1] & 0x04) == 0) {
					try {
						Thread.sleep(m_sleeptime);
					} catch (Exception e) {
					}
					break;
				}
			}
		}
		// retain card failed flag set
		if ((Recv[1] & 0x01) == 0x01) {
			// The retain-failed flag (Recv[1] bit 0x01) is checked first, so it yields
			// MoveCardTimeOut even when the channel already reads empty.
			Log.i(TAG, "retain to ratain box failed");
			return MoveCardTimeOut;
		} else {
			// check card left the channel
			if ((Recv[3] & 0x03) == 0) {
				Log.i(TAG, "move card success");
				return OK;
			}
		}

		Log.e(TAG, "move card timeout");
		return MoveCardTimeOut;
	}

	/**
	 * Returns a card to the card box with "DB". When the channel is empty and flag is true, it
	 * first sends "FC8" and waits up to EnterTimeOut for the middle sensor, giving
	 * EnterCardTimeOut if no card arrives. K720_MoveCard_ex always passes false and 0, so that
	 * path runs only for direct callers.
	 */
	public synchronized int K720_RetainToCardBox(boolean flag,
			long EnterTimeOut, long TimeOut) {
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		// get current time,compare time
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "check machine status failed");
			return nRet;
		}

		// if bad card check status ,context0 bit2
		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cmd[0] = 'R';
			cmd[1] = 'S';
			// bad card
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK) {
				Log.e(TAG, "send machine cmd failed");
				return nRet;
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// if card box full
		if ((Recv[2] & 0x08) == 0x08) {
			// Card-box-full (Recv[2] bit 0x08) is checked before the channel, so a full box
			// refuses even when the channel holds no card.
			Log.w(TAG, "card box full, retain to card box failed");
			return CardBoxFull;
		}

		// With flag false, an empty channel gives HaveNoCard. With a card already present, the
		// intake step is skipped and "DB" is sent directly.
		if ((Recv[3] & 0x03) == 0) {// channel no card
			if (flag == false) {
				// if channel have no card,can not retain card
				Log.w(TAG, "channel have no card, retain to card box failed");
				return HaveNoCard;
			} else {
				// 进卡后等待卡到位
				try {
					Thread.sleep(m_sleeptime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cmd[0] = 'F';
				cmd[1] = 'C';
				cmd[2] = '8';
				nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
				if (nRet != OK) {
					Log.e(TAG, "send machine cmd failed");
					return nRet;
				}

				// start enter card to check sensor
				m_startTime = System.currentTimeMillis();
				m_endTime = System.currentTimeMillis();

				// An EnterTimeOut of zero or less skips polling, so the check below sees the
				// pre-command snapshot.
				while (m_endTime - m_startTime < EnterTimeOut)
				{
					try {
						Thread.sleep(m_sleeptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					m_endTime = System.currentTimeMillis();
					K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
					if ((Recv[3] & 0x02) == 0x02) {
						break;
					}
				}
				if ((Recv[3] & 0x02) != 0x02)// MID have no card
				{
					Log.e(TAG, "enter card timeout");
					return EnterCardTimeOut;
				}
			}
		}

		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Sent both for a card already in the channel and for one just taken in.
		cmd[0] = 'D';
		cmd[1] = 'B';

		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if (nRet != OK) {
			Log.e(TAG, "send machine cmd failed");
			return nRet;
		}

		// start retain card and reset sense
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		while (m_endTime - m_startTime < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			// Masks 0x07, so bit 0x04 of Recv[3] must also be clear. This is stricter than the
			// 0x03 test used for the retain box, and the same mask decides success below.
			if ((Recv[3] & 0x07) == 0) {
				if ((Recv[1] & 0x04) == 0) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
					break;
				}
			}
		}

		// retain card failed flag set
		if ((Recv[1] & 0x01) == 0x01) {
			Log.i(TAG, "retain to card box failed");
			return MoveCardTimeOut;
		} else {
			// check card left the channel
			if ((Recv[3] & 0x07) == 0) {
				Log.i(TAG, "move card success");
				return OK;
			}
		}
		Log.e(TAG, "move card timeout");
		return MoveCardTimeOut;
	}

	/**
	 * Maps '0' to send, '1' to front move, '2' to eject, '3' to retain box and '4' to card box,
	 * each with its fixed timeout. Any other byte returns Bad_Parameter without touching the
	 * device.
	 */
	public synchronized int K720_MoveCard_ex(byte _PM) {
		if (_PM == '0') {
			Log.i(TAG, "start send card");
			return K720_SendCard(SendCard_Time);
		} else if (_PM == '1') {
			Log.i(TAG, "start eject card to front");
			return K720_Eject((byte)'0', EjectCard_Time);
		}
		else if (_PM == '2') {
			Log.i(TAG, "start eject card");
			return K720_Eject((byte)'1', EjectCard_Time);
		} else if (_PM == '3') {
			Log.i(TAG, "start retain card to retain box");
			return K720_RetainToRetainBox(RetainCard_Time);
		} else if (_PM == '4') {
			Log.i(TAG, "start retain card to card box");
			return K720_RetainToCardBox(false, 0, RetainCard_Time);
		} else {
			return Bad_Parameter;
		}
	}

	/**
	 * Sends ('0') are never retried. For other moves, only MoveCardTimeOut starts the retry. For
	 * example, '2' times out, K720_ForceMove returns OK, and the second eject's result is returned
	 * whatever it is. Bad_Parameter and communication errors pass through unchanged.
	 */
	public synchronized int K720_MoveCard(byte _PM) {
		int nRet = 0;
		if (_PM == '0') {
			return K720_MoveCard_ex(_PM);
		} else {
			nRet = K720_MoveCard_ex(_PM);

			if (nRet == MoveCardTimeOut)// retry
			{
				Log.i(TAG, "first move card timeout, try to force move to read position...");
				nRet = K720_ForceMove();
				if (nRet != OK) {
					Log.e(TAG, "force move to read position failed");
					return nRet;
				}

				return K720_MoveCard_ex(_PM);
			} else {
				return nRet;
			}
		}
	}

	/**
	 * Decodes one status read into index 0 of the four caller arrays, each of which must have at
	 * least one element. On a failed read nothing is written.
	 */
	public synchronized int K720_CheckCardPosition(byte[] DeviceStatus,
			byte[] TransportStatus, byte[] CardBoxStatus, byte[] RetainBoxStatus) {

		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		// Each chain picks the first matching test, so a fault outranks every Recv[1] activity
		// flag. The transport tests cover all four values of Recv[3] & 0x03, and the card-box
		// chain's last branch is reached only when both its tests already hold, so every output is
		// always written. For example, Recv[0]=0x01, Recv[2]=0, Recv[3]=0 gives CARDBOXNOTFULL;
		// with Recv[0]=0 it gives CARDBOXMORE.
		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != 0)
			return nRet;

		// get status
		if ((Recv[0] & 0x04) == 0x04) {
			// //FAULT
			DeviceStatus[0] = FAULT;
		} else if ((Recv[0] & 0x02) == 0x02) {
			DeviceStatus[0] = READY_FAILED;
		} else if ((Recv[1] & 0x08) == 0x08) {
			DeviceStatus[0] = SENDINGCARD;
		} else if ((Recv[1] & 0x04) == 0x04) {
			DeviceStatus[0] = RETAININGCARD;
		} else if ((Recv[1] & 0x02) == 0x02) {
			DeviceStatus[0] = SENDCARD_FAILED;
		} else if ((Recv[1] & 0x01) == 0x01) {
			DeviceStatus[0] = RETAINCARD_FAILED;
		} else {
			DeviceStatus[0] = IDLE;
		}

		// 通道卡状态
		if ((Recv[2] & 0x04) == 0x04) {
			// //OVERLAP
			TransportStatus[0] = OVERLAP;
		} else if ((Recv[2] & 0x02) == 0x02) {
			// //JAM
			TransportStatus[0] = JAM;
		} else if ((Recv[3] & 0x02) == 0x02) {
			// //MEDIAPRESENT
			TransportStatus[0] = MEDIAPRESENT;
		} else if ((Recv[3] & 0x03) == 0) {
			// //MEDIANOTPRESENT
			TransportStatus[0] = MEDIANOTPRESENT;
		} else if ((Recv[3] & 0x03) == 1) {
			// //MEDIAENTERING
			TransportStatus[0] = MEDIAENTERING;
		}

		// 卡箱状态
		if ((Recv[3] & 0x08) == 0x08) {
			// 卡箱空
			CardBoxStatus[0] = CARDBOXEMPTY;
		} else if ((Recv[2] & 0x01) == 0x01) {
			// 卡箱内卡少
			CardBoxStatus[0] = CARDBOXLESS;
		} else if (((Recv[0] & 0x01) == 0x01) && ((Recv[2] & 0x08) == 0)) {
			// 卡箱未满
			CardBoxStatus[0] = CARDBOXNOTFULL;
		} else if ((Recv[2] & 0x08) == 0x08) {
			// 卡箱满
			CardBoxStatus[0] = CARDBOXFULL;
		} else if (((Recv[3] & 0x08) == 0) && ((Recv[2] & 0x01) == 0)) {
			// 卡箱内卡多
			CardBoxStatus[0] = CARDBOXMORE;
		}

		// 回收箱状态
		if ((Recv[0] & 0x08) == 0x08) {
			// 回收箱已满
			RetainBoxStatus[0] = RETAINBOXFULL;
		} else {
			RetainBoxStatus[0] = RETAINBOXNOTFULL;
		}

		// nRet is zero here, since any failure returned earlier.
		return nRet;
	}

	/**
	 * Builds the 9-byte frame STX, two address digits, 0x00, 0x02, '1', '3', 0x03 and an XOR check
	 * byte. It sends the frame, then reads the reply through CommandEX_Addr and maps the reply's
	 * status bytes to a result code.
	 */
	public synchronized int K720_ForceMove_ex(byte MacAddr, String[] RecordInfo) {

		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX; // 0x02
		// Range is checked after STX is stored, so an out-of-range address returns before anything
		// is sent.
		if (MacAddr < 0 || MacAddr > 15) {
			return Bad_Parameter;
		}
		// The address becomes two ASCII digits, for example 12 gives '1','2' and 7 gives '0','7'.
		if (MacAddr >= 0 && MacAddr <= 9) {
			SendBuf[1] = '0';
			SendBuf[2] = (byte) ('0' + MacAddr);
		} else {
			SendBuf[1] = '1';
			SendBuf[2] = (byte) ('0' + (MacAddr - 10));
		}

		SendBuf[3] = 0x00; // 消息发出源
		SendBuf[4] = 0x02; // 指示指令段开始
		SendBuf[5] = '1'; // 指令代码
		SendBuf[6] = '3'; // ASCII格式的指令代码
		SendBuf[7] = 0x03; // 指示指令段结束
		// The check byte is computed from the first 8 bytes and fills the ninth, which is why
		// nSendLen is 9.
		SendBuf[8] = CalXOR(SendBuf, 8);
		int nSendLen = 9;
		int nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) {
			return nRet;
		}
		// The TX trace is recorded only after SendData succeeds; a send failure leaves
		// RecordInfo[0] unchanged.
		RecordInfo[0] = "TX: ";
		for (int i = 0; i < nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";

		// The reply must echo the command byte '1' at index 6, or the result is ERR.
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo); // 接收应答帧
		if (nRet != 0) {
			return nRet;
		}

		// 消息头
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		// 指出执行失败及失败原因
		if ((RecvBuf[5] == 'N') && (RecvBuf[8] == 0)) {
			// An 'N' reply with a zero reason byte is reported as a parameter error.
			return Bad_Parameter; // 参数填写错误
		}

		// 失败时返回错误码
		if (RecvBuf[5] != 'P') {
			// Any other non-'P' reply returns RecvBuf[8] as the code. For example, 'N' with reason
			// 5 returns 5, and 0xA0 returns 160.
			return RecvBuf[8] & 0xff;
		}
		return OK;
	}

/*
 * Talks to a card-handling device over a framed serial protocol and turns its numeric results into
 * Chinese or English messages. The status query builds a nine-byte frame for one board address and
 * sends it. It logs the sent bytes into RecordInfo[0], lets CommandEX_Addr collect the reply, then
 * checks the reply's echo and type bytes before copying the status bytes out. The wrapper methods
 * use the shared static m_MacAddr. The instance methods are synchronized, so on one object a
 * request and its reply complete before another request starts.
 */

	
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
			return(RecvBuf[8] & 0xff);
		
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
			case 5:	ErrInfo = "Power Error, Vlotage is exceed 13V";break;
			case 6:	ErrInfo = "Power Error, Vlotage is less than 10V";break;
			case 7:	ErrInfo = "Main Power is low or not present";break;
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

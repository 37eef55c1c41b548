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
    private static Context contex = null;
    public static String TAG = "k7x0";
    private static String TAG1 = "Call Function";
    /**
     * When true, SendData and ReceiveData log each frame as spaced hex.
     */
    private static boolean Debug = false;
    public static byte m_MacAddr = 0;
    private static int m_sleeptime = 500;

    /**
     * Keeps the given Context in the static contex field, replacing any earlier one.
     */
    public static void CopyContext(Context context)
    {
        contex = context;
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
        //open
        open_Serial = new SerialPort(new File(StrPort), Baudate, 0);
        //get out stream
        mOutputStream = open_Serial.getOutputStream();
        //get input stream
        mInputStream = open_Serial.getInputStream();
    }


    /*
     * 	copy array
     */
    private static void CopyArray(byte Dest[],int DestOffset, byte Data[], int Llength, int WantedLen)
    {
        // A negative WantedLen is treated as a sign-extended length byte, so -3 becomes 253
        // elements to copy.
        if(WantedLen <0 )
            WantedLen += 256;
        // Llength is the source offset: Data[i+Llength] goes to Dest[i+DestOffset], with only
        // Java's own bounds checks.
        for(int i=0; i<WantedLen;i++)
        {
            Dest[i+DestOffset] = Data[i+Llength];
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
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Log.e(TAG,"error info:"+e.toString());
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
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return OK; //receive data sucess
    }


    /*
     *
     *  Fucntion:Calucate Xor
     *  param:  data -  calculate container
     * 				lengh	- calculate length
     *  return value:type:byte	 - xor
     */
    private static byte CalXOR(byte Data[], int lengh)
    {

        // XOR of the first lengh bytes, starting from 0; for example {0x02, 0x03} gives 0x01, and
        // a lengh of 0 gives 0.
        int i = 0;
        byte XORValue = 0;
        for( i = 0; i < lengh; i ++)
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
        str =Integer.toHexString(((int)by & 0xff));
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
            String Testby;
            Testby  = Integer.toHexString(((int)by[i]& 0xff));
            if(Testby.length() == 1)
                Testby = "0" + Testby;
            Testby = Testby.toUpperCase();
            Testby += " ";
            str += Testby;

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

        // 0x15 has the same value as the NAK field and yields -11, kept distinct from
        // Bad_CheckAck, which covers any other first byte that is not ACK.
        if(RecvData[0] == 0x15)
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

        if(RecvBuf[0] == 0x15)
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
     * only printed, and the method returns Com, which is OK on every path.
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
            e.printStackTrace(); return Com;
        } catch (SecurityException e)
        {
            e.printStackTrace(); return Com;
        } catch (IOException e)
        {
            e.printStackTrace();
            return Com;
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
            e.printStackTrace(); return Com;
        } catch (SecurityException e)
        {
            System.out.println("Open IOException");
            e.printStackTrace(); return Com;
        } catch (IOException e)
        {
            System.out.println("Open InvalidParameterException");
            e.printStackTrace();
            return Com;
        }
        return Com;
    }


    /**
     * Closes the shared port if one exists and clears open_Serial so the next open() creates a new
     * SerialPort; a second call finds null and skips close().
     */
    public synchronized int K720_CommClose()
    {
        int Com;
        Com = OK;
        if(open_Serial != null)
            open_Serial.close();
        open_Serial = null;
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

}

/*
 * Builds binary command frames for a card device addressed by a number from 0 to 15 and turns its
 * replies into integer result codes. The commands write 16-byte card blocks, set up and change
 * value blocks, halt a card, detect a card and read a card ID. Every command method takes the same
 * path. It checks its arguments, then fills a frame of STX, two ASCII address digits, a two-byte
 * length, two command bytes, any data, ETX and a checksum. It sends the frame with SendData,
 * records the sent bytes in RecordInfo[0], waits for the reply through CommandEX_Addr, and decodes
 * the reply's status bytes. Shared state is static: the two streams, the reply timeout and the
 * retry count.
 */
package FendaTor;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Has no instance fields. The command methods lock the instance, while the streams and settings
 * they use are static and shared by all instances.
 */
public class K720_Serial_20250805 {


    /**
     * ERR is returned when reply byte 6 does not echo the command byte sent. OK is returned only
     * when reply byte 5 equals 80.
     */
    static int ERR = -1;
    static int OK = 0;
    /**
     * Start byte written at index 0 of every frame built here.
     */
    static byte STX = (byte) 0x02;
    /**
     * Returned only by K720_S70WriteBlock_ex1, when either stream is null.
     */
    static int Bad_CommOpen = -101;
    /**
     * Returned for any out-of-range argument before anything is sent. It is also returned when the
     * reply has status 0x4E and a zero byte 8.
     */
    static int Bad_Parameter = -200;

    /**
     * Static, so every instance shares them. Only K720_S70WriteBlock_ex1 touches them directly
     * here.
     */
    private static InputStream mInputStream = null;
    private static OutputStream mOutputStream = null;
    public static String TAG = "k7x0";
    /**
     * Only gates the Tx log line in K720_S70WriteBlock_ex1.
     */
    private static boolean Debug = true;
    /**
     * Passed unchanged as the last argument of every CommandEX_Addr call, so changing it alters
     * the reply wait of every command.
     */
    private static int m_readtimeout=450;
    /**
     * Attempt count for K720_S70WriteBlock: 3 means at most three frames, with a 200 ms pause
     * after each failure.
     */
    private static int m_loop_time=3;

    private synchronized  int K720_S70WriteBlock_ex(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
        int i, nRet;
        // Only the first 26 of the 27 slots are filled and sent. msgDataLen is an output that
        // CommandEX_Addr fills.
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        // Device address encoding: 0–9 becomes '0' then '0'+n, and 10–15 becomes '1' then
        // '0'+(n-10). For example, 12 gives 0x31 0x32.
        if (MacAddr < 0 || MacAddr > 15) {
            return Bad_Parameter;
        }
        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        } else {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }
        if (BlockAddr < 0 || BlockAddr > 15) {
            return Bad_Parameter;
        }
        if (SectorAddr < 0 || SectorAddr > 39) {
            return Bad_Parameter;
        }
        byte Addr;
        // Sectors 0–31 hold four blocks each, so the linear address is sector*4+block: sector 5,
        // block 2 gives 22, and sector 31, block 3 gives 127. Sectors 32–39 hold sixteen blocks
        // starting at 128. Sector 33, block 1 gives 145, stored in the byte as 0x91, and sector
        // 39, block 15 gives 255 (0xFF).
        if (SectorAddr >= 0 && SectorAddr <= 31) {
            if (BlockAddr > 3) {
                return Bad_Parameter;
            }
            Addr = (byte) (SectorAddr * 4 + BlockAddr);
        } else {
            Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
        }
        SendBuf[3] = 0x00;
        // Length 0x13 (19) counts the two command bytes 0x3C 0x34, the address byte and 16 data
        // bytes. ETX and the checksum are not counted.
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x34;
        SendBuf[7] = Addr;
        // Copies BlockData[0..15] into SendBuf[8..23], so BlockData must hold at least 16 bytes.
        CopyArray(SendBuf, 8, BlockData, 0, 16);
        SendBuf[24] = 0x03;
        // Checksum from CalXOR over bytes 0–24, which takes in STX and ETX. It fills the last byte
        // of the 26-byte frame.
        SendBuf[25] = CalXOR(SendBuf, 25);
        int nSendLen = 26;
        // A send failure returns its code at once and leaves RecordInfo[0] unchanged.
        nRet = SendData(SendBuf, 26);
        if (nRet != OK) {
            return nRet;
        }
        // Built only after a successful send. RecordInfo[0] is replaced by "TX: ", each sent byte
        // through ByteToString, and a CRLF, so RecordInfo needs at least one element.
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        // Waits for the reply of the same device address, filling RecvBuf and msgDataLen. Any
        // nonzero result is returned unchanged.
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        // A mismatch between reply byte 6 and the sent command byte 0x3C returns ERR before the
        // status is read.
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        // Status 0x4E with byte 8 zero gives Bad_Parameter. Status 0x4E with a nonzero byte 8
        // falls through to the last branch and returns byte 8.
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            // Byte 8 is signed, so a device code of 0x90 comes back as -112.
            return RecvBuf[8];
        }
    }

    /**
     * Returns OK on the first success, otherwise the last failing code. Every failure, including
     * the last, is followed by a 200 ms sleep and a log line, so three failures sleep for 600 ms
     * in all. Calling the synchronized K720_S70WriteBlock_ex from here works because Java monitors
     * are reentrant.
     */
    public synchronized int K720_S70WriteBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {

        int nRet=0;
        for(int i=0;i<m_loop_time;i++){
            nRet=K720_S70WriteBlock_ex(MacAddr,SectorAddr,BlockAddr,BlockData,RecordInfo);
            if(nRet==OK)
                return nRet;
            // Any exception from the sleep, including an interrupt, is ignored, so the retries go
            // on.
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            Log.i(TAG,"try again K720_S70WriteBlock_ex");
        }
        return nRet;

    }

    private synchronized  int K720_S70WriteBlock_ex1(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
        int i, nRet;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];
        // Same frame and reply handling as K720_S70WriteBlock_ex. Before that, it returns
        // Bad_CommOpen if either static stream is null, flushes output, discards waiting input and
        // writes the frame to mOutputStream itself.
        if (mInputStream == null || mOutputStream == null) {
            ttce_log.e(TAG, "port not open");
            return Bad_CommOpen;
        }
        SendBuf[0] = STX;
        if (MacAddr < 0 || MacAddr > 15) {
            return Bad_Parameter;
        }
        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte) (0x30 + MacAddr);
        } else {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }
        if (BlockAddr < 0 || BlockAddr > 15) {
            return Bad_Parameter;
        }
        if (SectorAddr < 0 || SectorAddr > 39) {
            return Bad_Parameter;
        }
        byte Addr;
        if (SectorAddr >= 0 && SectorAddr <= 31) {
            if (BlockAddr > 3) {
                return Bad_Parameter;
            }
            Addr = (byte) (SectorAddr * 4 + BlockAddr);
        } else {
            Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x34;
        SendBuf[7] = Addr;
        CopyArray(SendBuf, 8, BlockData, 0, 16);
        SendBuf[24] = 0x03;
        SendBuf[25] = CalXOR(SendBuf, 25);
        int nSendLen = 26;
        try {
            mOutputStream.flush();
            // Reads and throws away bytes already waiting, so stale input is not taken as the
            // answer to this frame. The scratch buffer is sized at available()+2048.
            int re=mInputStream.available();
            if (re> 0) {
                byte b[]=new byte[2048+re];
                re= mInputStream.read(b,0,2048 + re);
            }

            // Copies into a buffer of exactly 26 bytes, so write(buf) sends 26 bytes rather than
            // all 27 slots of SendBuf.
            byte [] buf =new byte[nSendLen];
            try{System.arraycopy(SendBuf, 0, buf, 0, nSendLen);} catch (Exception e) {}
            mOutputStream.write(buf);
            if (Debug)
                ttce_log.i(TAG, "Tx:" +  ByteArrayToString(SendBuf, nSendLen));
        } catch (IOException e) {
            e.printStackTrace();
            ttce_log.e(TAG, "error info:" + e.toString());

        }

        nRet = SendData(SendBuf, 26);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8];
        }
    }
	
	/******************************************************************************
				Function:    K720_S70InitValue

				Description: To change block content to the form
					of a value block

   Return Values
   0	:	Successful
   -200	:	Parameter error
******************************************************************************/
    public synchronized  int K720_S70InitValue(
            byte MacAddr,
            byte SectorAddr,
            byte BlockAddr,
            byte[] BlockData,
            String[] RecordInfo)
    {
        int i, nRet;
        byte Addr;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        if(BlockAddr<0 || BlockAddr>15){
            return Bad_Parameter;
        }
        if(SectorAddr<0 || SectorAddr>39){
            return Bad_Parameter;
        }
        if(SectorAddr>=0 && SectorAddr<=31 ){
            if(BlockAddr>3){
                return Bad_Parameter;
            }
            Addr=(byte)(SectorAddr*4+BlockAddr);
        }
        else {
            Addr=(byte)(128+(SectorAddr-32)*16+BlockAddr);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3C;
        // Command byte 0x35. Length 0x13 again covers 19 bytes, with 16 bytes of data built below.
        SendBuf[6] = 0x35;
        SendBuf[7] = Addr;
        // Builds 16 bytes from BlockData[0..3] only: the value, its bitwise inverse, the value
        // again, then four address bytes. For example, value 01 00 00 00 at address 0x05 gives 01
        // 00 00 00 FE FF FF FF 01 00 00 00 05 FA 05 FA.
        CopyArray(SendBuf, 8, BlockData, 0, 4);
        for (i = 0; i < 4; i++)
        {
            SendBuf[12+i] = (byte) ~BlockData[i];
        }
        CopyArray(SendBuf, 16, BlockData, 0, 4);
        // Positions 20 and 22 take Addr, and 21 and 23 take ~Addr.
        for(i=0;i<4;i++){
            if(i%2==0)
                SendBuf[20+i]=Addr;
            else
                SendBuf[20+i]=(byte)~Addr;
        }
        SendBuf[24] = 0x03;
        SendBuf[25] = CalXOR(SendBuf, 25);
        int nSendLen =26;
        nRet = SendData(SendBuf, 26);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8];
        }
    }
	
	/*****************************************************************************
				Function:    K720_S70Increment

				Description: Operate value block add value

   Return Values 
   0	:	Successful
   -200	:	Parameter error
******************************************************************************/
    public synchronized  int K720_S70Increment(
            byte MacAddr,
            byte SectorAddr,
            byte BlockAddr,
            byte[] BlockData,
            String[] RecordInfo)
    {
        int  i,nRet;
        byte Addr;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        if(BlockAddr<0 || BlockAddr>15){
            return Bad_Parameter;
        }
        if(SectorAddr<0 || SectorAddr>39){
            return Bad_Parameter;
        }
        if(SectorAddr>=0 && SectorAddr<=31 ){
            if(BlockAddr>3){
                return Bad_Parameter;
            }
            Addr=(byte)(SectorAddr*4+BlockAddr);
        }
        else {
            Addr=(byte)(128+(SectorAddr-32)*16+BlockAddr);
        }
        SendBuf[3] = 0x00;
        // Length 0x07 covers 0x3C 0x36, the address and a 4-byte operand. That gives a 14-byte
        // frame with ETX at index 12 and the checksum at 13.
        SendBuf[4] = 0x07;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x36;
        SendBuf[7] = Addr;
        // Only BlockData[0..3] are sent, in the order given.
        CopyArray(SendBuf, 8, BlockData, 0, 4);
        SendBuf[12] = 0x03;
        SendBuf[13] = CalXOR(SendBuf,13);
        int nSendLen =14;
        nRet = SendData(SendBuf, 14);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        // Decoded like the other commands: only status 80 gives OK.
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8];
        }
    }
	/********************************************************************************
				Function:    K720_S70Decrement

				Description: Operate value block subtract value

   Return Values 
   0	:	Successful
   -200	:	Parameter error
******************************************************************************/
    public synchronized  int K720_S70Decrement(
            byte MacAddr,
            byte SectorAddr,
            byte BlockAddr,
            byte[] BlockData,
            String[] RecordInfo)
    {
        int i, nRet;
        byte Addr;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        if(BlockAddr<0 || BlockAddr>15){
            return Bad_Parameter;
        }
        if(SectorAddr<0 || SectorAddr>39){
            return Bad_Parameter;
        }
        if(SectorAddr>=0 && SectorAddr<=31 ){
            if(BlockAddr>3){
                return Bad_Parameter;
            }
            Addr=(byte)(SectorAddr*4+BlockAddr);
        }
        else {
            Addr=(byte)(128+(SectorAddr-32)*16+BlockAddr);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x07;
        SendBuf[5] = 0x3C;
        // Same frame as K720_S70Increment except the second command byte is 0x37.
        SendBuf[6] = 0x37;
        SendBuf[7] = Addr;
        CopyArray(SendBuf, 8, BlockData, 0, 4);
        SendBuf[12] = 0x03;
        SendBuf[13] = CalXOR(SendBuf,13);
        int nSendLen =14;
        nRet = SendData(SendBuf, 14);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8];
        }
    }
/**********************************************************
              Halt Mode at ISO14443A PICC card

    Return Values:
    0	  :	Success
    -200  : Parameter error
***********************************************************/
    public synchronized  int K720_S70Halt(
            byte MacAddr,
            String[] RecordInfo)
    {
        int i, nRet;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        // Validates only MacAddr. Length 2 covers 0x3C 0x38, so ETX is at 7 and the checksum at 8
        // in a 9-byte frame.
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x3C;
        SendBuf[6] = 0x38;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf,8);
        int nSendLen =9;
        nRet = SendData(SendBuf, 9);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";
        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8];
        }
    }

    /******************************************************************************
     Function:    K720_ULDetectCard

     Description: Detect if card reach
     Return Values:
     0	  :	Success
     -200 : Parameter error
     ******************************************************************************/
    public synchronized  int K720_ULDetectCard(
            byte MacAddr,
            String[] RecordInfo)
    {
        int i, nRet;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x02;
        // The first command byte is 0x3D here, so the echo check at reply byte 6 compares against
        // 0x3D, not 0x3C.
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x30;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf,8);
        int nSendLen =9;
        nRet = SendData(SendBuf, 9);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        // A reply echoing 0x3C instead of 0x3D returns ERR.
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80)
            return OK;
        else {
            return RecvBuf[8];
        }
    }
/********************************************************************************
			Function:    K720_ULGetCardID

			Description: Get card ID
			Return Values:
			0	  :	Success
			-200  : Parameter error
******************************************************************************/
    public synchronized  int K720_ULGetCardID(
            byte MacAddr,
            byte[] CardID,
            String[] RecordInfo)
    {
        int i, nRet;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int [] msgDataLen=new int[2];

        SendBuf[0] = STX;
        if(MacAddr<0 || MacAddr>15){
            return Bad_Parameter;
        }
        if(MacAddr>=0 && MacAddr<=9){
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30+MacAddr);
        }else{
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30+MacAddr-10);
        }
        SendBuf[3] = 0x00;
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x3D;
        // Same 9-byte frame as K720_ULDetectCard with second command byte 0x31.
        SendBuf[6] = 0x31;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf,8);
        int nSendLen =9;
        nRet = SendData(SendBuf, 9);
        if (nRet != OK) {
            return nRet;
        }
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++) {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        nRet=CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo,m_readtimeout);
        if (nRet!= 0) {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
            return ERR;
        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00) {
            return Bad_Parameter;
        }
        if (RecvBuf[5] == 80){
            // Copies msgDataLen[0]-10 bytes from reply byte 8 into CardID. For example, a
            // msgDataLen[0] of 17 copies 7 bytes into CardID[0..6], so CardID must be at least
            // that long. CardID is written only on this path.
            CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
            return OK;
        }else {
            return RecvBuf[8];
        }
    }

}

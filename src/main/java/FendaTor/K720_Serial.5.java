/*
 * Builds request frames for a device at address 0–15, sends each one, and interprets the single
 * reply. The methods cover card commands (S70/UL halt, UL detect, ID, block read and write, and
 * 15693 UID, read, write and select). Every method follows the same path. It validates its byte
 * arguments, then fills a frame: STX, two ASCII address digits, a two-byte big-endian length,
 * command bytes and parameters, ETX 0x03, and a CalXOR check byte. It hands the frame to SendData,
 * writes the sent bytes into RecordInfo[0] as a "TX: " line, and passes RecvBuf to CommandEX_Addr
 * to collect the answer. Byte 6 of the reply must echo sent byte 5, byte 5 selects success or
 * failure, and byte 8 carries either the device's code or the start of the payload.
 */
package FendaTor;

public class K720_Serial {

    /**
     * Returned when the address or sector lies outside 0–15, or when the reply status is 0x4E with
     * a zero code byte. A device code is returned as a sign-extended byte in the range -128..127,
     * so -200 never coincides with one.
     */
    static int Bad_Parameter = -200;
    static int OK = 0;
    /**
     * Returned when the reply's byte 6 does not echo the command byte sent at index 5.
     * K720_15693ReadData also returns it when the reply's length field is out of range.
     */
    static int ERR = -1;
    /**
     * Starts every frame. Every frame ends with 0x03 followed by the check byte.
     */
    static byte STX = 0x02;
    /**
     * Read timeout passed to CommandEX_Addr by K720_S70Halt and the K720_UL* methods. The 15693
     * methods call the overload without it.
     */
    private static int m_readtimeout = 450;

    /**
     * Sends the two command bytes 60, 56 with no parameters and reads no payload. It returns OK
     * only for reply status 0x50. The method is synchronized, so on one instance no other
     * command's send and receive can interleave with this exchange.
     */
    public synchronized int K720_S70Halt (byte MacAddr, String[] RecordInfo)
    {
        int i, nRet,nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        // Addresses 0–9 encode as '0' then '0'+n, and 10–15 encode as '1' then '0'+(n-10); MacAddr
        // 12 gives 0x31, 0x32. A negative byte fails the check, so nothing is sent.
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            // The length field counts the bytes from index 5 up to, but not including, ETX. Here
            // that is only the two command bytes, so the high byte is 0 and the low byte is 2.
            SendBuf[4] = 2;
            SendBuf[5] = 60;
            SendBuf[6] = 56;
            SendBuf[7] = 0x03;
            // The check byte covers indices 0–7, from STX through ETX. It must be filled after
            // every other byte is set, or it would cover stale values.
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            // If sending fails, its code is returned unchanged and RecordInfo is left untouched,
            // because the TX line is only written after a successful send.
            if (nRet != OK)
                return nRet;
            // RecordInfo is a caller-owned one-element out-array. Index 0 is overwritten here,
            // then the array goes to CommandEX_Addr together with the reply buffer.
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";
            // Any nonzero result from the receive step is returned unchanged, before the reply
            // bytes are examined. msgDataLen[0] is filled here; the UL ID/block and 15693 UID
            // methods use it as their copy length.
            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            // A reply whose byte 6 differs from the command byte at SendBuf[5] is rejected with
            // ERR, whatever its status.
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                // Status 0x4E with code 0 maps to Bad_Parameter. Status 0x4E with a nonzero code,
                // or any status other than 0x50, returns RecvBuf[8] as a signed int; a code byte
                // of 0xFF would come back as -1.
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8];
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Same exchange as K720_S70Halt, but with command bytes 61, 48. Success only means status
     * 0x50; no card data is copied out.
     */
    public synchronized int K720_ULDetectCard(byte MacAddr, String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 61;
            SendBuf[6] = 48;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8];
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Command bytes 61, 49. On status 0x50 the payload starting at RecvBuf[8] is copied into
     * CardID.
     */
    public synchronized int K720_ULGetCardID(byte MacAddr,byte[] CardID,String[] RecordInfo)
    {
        int i,nRet, nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 61;
            SendBuf[6] = 49;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    // The copy length is msgDataLen[0] minus 10, so CardID must hold at least that
                    // many bytes. For example, msgDataLen[0] of 17 copies 7 bytes from
                    // RecvBuf[8..14].
                    CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
                    return OK;
                }
                else
                    return RecvBuf[8];
            }

        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Reads one block, chosen by SectorAddr, with command bytes 61, 50. The payload is copied into
     * BlockData on success.
     */
    public synchronized int K720_ULReadBlock (byte MacAddr, byte SectorAddr,byte[] BlockData,String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[11];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            // A SectorAddr outside 0–15 returns Bad_Parameter before anything is sent, leaving
            // RecordInfo as the caller set it.
            if (SectorAddr >= 0 && SectorAddr <= 15)
            {
                SendBuf[3] = 0;
                // Length 3 covers the two command bytes plus the sector byte at index 7. That
                // parameter pushes ETX to index 8 and the check byte to index 9, for 10 bytes in
                // all.
                SendBuf[4] = 3;
                SendBuf[5] = 61;
                SendBuf[6] = 50;
                SendBuf[7] = SectorAddr;
                SendBuf[8] = 0x03;
                SendBuf[9] = CalXOR(SendBuf,9);
                nSendLen = 10;
                nRet = SendData(SendBuf, nSendLen);
                if (nRet != OK)
                    return nRet;
                RecordInfo[0]="TX: ";
                for(i=0;i<nSendLen;i++)
                {
                    RecordInfo[0] += ByteToString(SendBuf[i]);
                }
                RecordInfo[0] += "\r\n";

                nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
                if (nRet != 0)
                    return nRet;
                if (RecvBuf[6] != SendBuf[5])
                    return ERR;
                else
                {
                    if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                    {
                        return Bad_Parameter;//命令行有错误
                    }
                    else if (RecvBuf[5] == 0x50)
                    {
                        // The copy length follows the same msgDataLen[0] - 10 rule as
                        // K720_ULGetCardID, so BlockData must be large enough for it.
                        CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
                        return OK;
                    }
                    else
                        return RecvBuf[8];

                }

            }
            else
                return Bad_Parameter;//命令参数不合法
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Writes 16 bytes from BlockData to the block chosen by SectorAddr, using command bytes 61,
     * 51. A successful write returns OK with no payload.
     */
    public synchronized int K720_ULWriteBlock (byte MacAddr, byte SectorAddr,byte[] BlockData,String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            if (SectorAddr >= 0 && SectorAddr <= 15)
            {
                SendBuf[3] = 0;
                // 19 = two command bytes + one sector byte + 16 data bytes.
                SendBuf[4] = 19;
                SendBuf[5] = 61;
                SendBuf[6] = 51;
                SendBuf[7] = SectorAddr;
                // Exactly 16 bytes are taken from the start of BlockData and placed at indices
                // 8–23, so BlockData must hold at least 16 bytes.
                CopyArray(SendBuf, 8, BlockData, 0,16);
                SendBuf[24] = 0x03;
                // ETX sits at index 24 and the check covers indices 0–24, giving a 26-byte frame.
                SendBuf[25] = CalXOR(SendBuf,25);
                nSendLen = 26;
                nRet = SendData(SendBuf, nSendLen);
                if (nRet != OK)
                    return nRet;
                RecordInfo[0]="TX: ";
                for(i=0;i<nSendLen;i++)
                {
                    RecordInfo[0] += ByteToString(SendBuf[i]);
                }
                RecordInfo[0] += "\r\n";

                nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
                if (nRet != 0)
                    return nRet;
                if (RecvBuf[6] != SendBuf[5])
                    return ERR;
                else
                {
                    if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                    {
                        return Bad_Parameter;//命令行有错误
                    }
                    else if (RecvBuf[5] == 0x50)
                    {
                        return OK;
                    }
                    else
                        return RecvBuf[8];
                }
            }
            else
                return Bad_Parameter;//命令参数不合法
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Command bytes 61, 52 with no parameters. Only the first 9 bytes of SendBuf are filled and
     * sent.
     */
    public synchronized int K720_ULHalt (byte MacAddr, String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 61;
            SendBuf[6] = 52;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo, m_readtimeout);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8];
            }

        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Command bytes 72, 48. On success the payload is copied into Uid using the msgDataLen[0] - 10
     * length.
     */
    public synchronized int K720_15693GetUid(byte MacAddr, byte[] Uid,String[] RecordInfo)
    {
        int i,nRet,nSendLen;
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = 72;
            SendBuf[6] = 48;
            SendBuf[7] = 0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            nSendLen = 9;
            nRet = SendData(SendBuf, nSendLen);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            // This overload is called without m_readtimeout, so the wait here is whatever
            // CommandEX_Addr applies by default.
            nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
                return ERR;
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    CopyArray(Uid, 0, RecvBuf, 8, msgDataLen[0] - 10);
                    return OK;
                }
                else
                    return RecvBuf[8];

            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Reads BlockLen blocks starting at BlockAddr, with command bytes 72, 49. It either addresses
     * a specific card by its 8-byte Uid (bUid true) or sends no UID.
     */
    public synchronized int K720_15693ReadData(byte MacAddr, boolean bUid, byte[] Uid,byte BlockAddr,byte BlockLen,byte[] _BlockData,byte[] ReadBlockLen, String[] RecordInfo)
    {
        int i,nRet,nSendLen,n,Recvle;
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            // n is the number of UID bytes inserted after the flag byte at index 7. Every later
            // index and the frame length shift by n.
            if(bUid == true)
                n = 8;
            else
                n = 0;

            SendBuf[3] = 0;
            // Length 5+n covers the two command bytes, the flag, the optional 8 UID bytes, the
            // block address and the block count. That gives 13 with a UID and 5 without.
            SendBuf[4] = (byte) (5 + n);
            SendBuf[5] = 72;
            SendBuf[6] = 49;
            if(bUid == true)
            {
                // Flag 34 means UID bytes follow at indices 8–15; flag 2 means none follow. Only
                // the first 8 bytes of Uid are copied.
                SendBuf[7] = 34;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8,8);
                }
                catch(Exception e)
                {

                }
            }
            else
                SendBuf[7] = 2;
            // With a UID, BlockAddr sits at 16, BlockLen at 17, ETX at 18 and the check byte at
            // 19, for 20 bytes in all. Without one, the same fields sit at 8–11 and the frame is
            // 12 bytes.
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] = BlockLen;
            SendBuf[10+n] = 0x03;
            SendBuf[11+n] = CalXOR(SendBuf,11+n);
            nSendLen = 12+n;
            nRet = SendData(SendBuf, 12+n);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    // The reply length is read from bytes 3 and 4 as an unsigned big-endian value.
                    // The masks stop sign extension, so 0x00, 0x14 gives 20.
                    Recvle = (RecvBuf[3] & 0xFF) * 256 + (RecvBuf[4] & 0xFF);
                    // The reply is rejected with ERR and nothing is copied if the length is below
                    // 4, if RecvBuf[Recvle+4] would fall outside the 300-byte buffer, or if
                    // Recvle-4 data bytes would not fit in _BlockData.
                    if (Recvle < 4 || Recvle + 4 >= RecvBuf.length || Recvle - 4 > _BlockData.length)
                        return ERR;
                    // The copy length comes from the reply's own length field, not from
                    // msgDataLen. Recvle 20 copies 16 bytes from RecvBuf[8..23].
                    CopyArray(_BlockData, 0, RecvBuf, 8, Recvle-4);
                    // The byte right after the data, at index Recvle+4 (24 in that example), is
                    // stored in ReadBlockLen[0].
                    ReadBlockLen[0] = RecvBuf[Recvle+4];
                    return OK;
                }
                else
                    return RecvBuf[8];
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Writes BlockLen blocks of 4 bytes each from _BlockData starting at BlockAddr, with command
     * bytes 72, 50. Addressing by Uid works the same way as in K720_15693ReadData.
     */
    public synchronized int K720_15693WriteData (byte MacAddr, boolean bUid, byte[] Uid,byte BlockAddr,byte BlockLen,byte[] _BlockData,byte[] WriteBlockLen, String[] RecordInfo)
    {
        int i,nRet,nSendLen,n;
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            if(bUid == true)
                n = 8;
            else
                n = 0;

            // The length 5+n+BlockLen*4 is split into high and low bytes because it can exceed
            // 255. With a UID and 4 blocks it is 29, giving 0 and 29. With no UID and 70 blocks it
            // is 285, giving 1 and 29.
            SendBuf[3] = (byte) ((5+n+BlockLen*4)/256);
            SendBuf[4] = (byte) ((5+n+BlockLen*4)%256);
            SendBuf[5] = 72;
            SendBuf[6] = 50;
            if(bUid == true)
            {
                SendBuf[7] = 34;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8,8);
                }
                catch(Exception e)
                {

                }
            }
            else
                SendBuf[7] = 2;
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] = BlockLen;
            try
            {
                // BlockLen*4 bytes are taken from _BlockData and placed starting at index 10+n,
                // right after the block count.
                System.arraycopy(_BlockData, 0, SendBuf, 10+n, BlockLen*4);
            }
            catch(Exception e)
            {

            }
            // ETX and the check byte follow the data, making the frame 12+n+BlockLen*4 bytes long.
            // For example, a UID and 4 blocks give 36 bytes.
            SendBuf[10+n+BlockLen*4] = 0x03;
            SendBuf[11+n+BlockLen*4] = CalXOR(SendBuf,11+n+BlockLen*4);
            nSendLen = 12+n+BlockLen*4;
            nRet = SendData(SendBuf, 12+n+BlockLen*4);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    // On success the code byte at index 8 goes into WriteBlockLen[0], and the
                    // method returns OK. On other statuses the same byte is returned as the result
                    // instead.
                    WriteBlockLen[0] = RecvBuf[8];
                    return OK;
                }
                else
                    return RecvBuf[8];
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }

    /**
     * Selects a card with command bytes 72, 51 and no block parameters, optionally naming it by
     * its 8-byte Uid. Success only means status 0x50.
     */
    public synchronized int K720_15693ChooseCard (byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo)
    {
        int i,nRet,nSendLen,n;
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0 && MacAddr <= 15)
        {
            if (MacAddr >= 0 && MacAddr <= 9)
            {
                SendBuf[1] = 0x30;
                SendBuf[2] = (byte)(0x30 + MacAddr);
            }
            else
            {
                SendBuf[1] = 0x31;
                SendBuf[2] = (byte)(0x30 + MacAddr - 10);
            }

            if(bUid == true)
                n = 8;
            else
                n = 0;

            // Length 3+n (3 or 11) covers the two command bytes, the flag, and the UID when one is
            // sent, so the high byte here is always 0.
            SendBuf[3] = (byte) ((3+n)/256);
            SendBuf[4] = (byte) ((3+n)%256);
            SendBuf[5] = 72;
            SendBuf[6] = 51;
            if(bUid == true)
            {
                SendBuf[7] = 34;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8,8);
                }
                catch(Exception e)
                {

                }
            }
            else
                SendBuf[7] = 2;
            // ETX sits at index 8+n, and the check byte covers everything before it, giving a
            // frame of 10 or 18 bytes.
            SendBuf[8+n] = 0x03;
            SendBuf[9+n] = CalXOR(SendBuf,9+n);
            nSendLen = 10+n;
            nRet = SendData(SendBuf, 10+n);
            if (nRet != OK)
                return nRet;
            RecordInfo[0]="TX: ";
            for(i=0;i<nSendLen;i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf,msgDataLen, RecordInfo);
            if (nRet != 0)
                return nRet;
            if (RecvBuf[6] != SendBuf[5])
            {
                return ERR;//命令未找到对应机子返回
            }
            else
            {
                if (RecvBuf[5] == 0x4E && RecvBuf[8]==0)
                {
                    return Bad_Parameter;//命令行有错误
                }
                else if (RecvBuf[5] == 0x50)
                {
                    return OK;
                }
                else
                    return RecvBuf[8];
            }
        }
        else
            return Bad_Parameter;//命令参数不合法
    }
}

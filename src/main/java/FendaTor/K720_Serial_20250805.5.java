/*
 * Builds command frames for a device addressed 0 to 15, sends them, and checks each reply, for
 * block read, write and halt commands and for the card commands whose names carry 15693 (UID,
 * read, write, select, info, lock status). Every public method takes the same path: validate the
 * address, then fill SendBuf with STX, two address digits, a two-byte data-area length, command
 * bytes, 0x03 and a CalXOR checksum, then call SendData. Only after a successful send is the frame
 * appended as text to RecordInfo[0], and then CommandEX_Addr fills RecvBuf and msgDataLen. A reply
 * is accepted only if byte 6 echoes the command byte sent at index 5 and byte 5 equals 0x50;
 * otherwise byte 8 becomes the return value. The methods are synchronized, so one object runs one
 * exchange at a time, but the read timeout is static and shared by all objects.
 */
package FendaTor;

public class K720_Serial_20250805
{
    /**
     * Returned when the reply does not echo, at index 6, the command byte sent at index 5.
     */
    static int ERR = (-1);//通讯异常
    static int OK = 0;//命令执行成功
    static byte STX = 0x02;//帧头

    /**
     * Returned before anything is sent when an address is out of range. Also returned after a
     * reply whose status byte is 0x4E and whose byte 8 is zero.
     */
    static int Bad_Parameter = (-200); //参数错误


    /**
     * Timeout passed to CommandEX_Addr only by the block read, block write and halt methods.
     * Because it is static, changing it affects every instance.
     */
    private static int m_readtimeout = 450;

    /**
     * Reads sector data for SectorAddr 0..15 into BlockData. Returns OK, Bad_Parameter, ERR, a
     * send or receive code passed through unchanged, or the device's byte 8.
     */
    public synchronized int K720_ULReadBlock(byte MacAddr, byte SectorAddr, byte[] BlockData, String[] RecordInfo)
    {
        // The frame uses 10 bytes: 5 header bytes, 3 data-area bytes, 0x03 and the checksum.
        byte[] SendBuf = new byte[11];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nRet;
        int i;
        int nSendLen;//发送的数据的长度

        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        // The address becomes two ASCII digits: 0..9 give 0x30 then 0x30+addr, and 10..15 give
        // 0x31 then 0x30+addr-10. For example, 12 becomes 0x31, 0x32.
        SendBuf[0] = STX;
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }
        if ((SectorAddr < 0) || (SectorAddr > 15))
        {
            return Bad_Parameter;
        }

        // The data-area length counts the bytes from index 5 up to the 0x03. Here 0x3D, 0x32 and
        // SectorAddr make 3.
        SendBuf[3] = 0x00;//数据区长度高位
        nSendLen = 10;
        SendBuf[4] = 0x03;//数据区长度低位
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x32;
        SendBuf[7] = SectorAddr;
        SendBuf[8] = 0x03;
        // CalXOR receives 9, the index of the checksum slot, which is also the number of bytes
        // before it.
        SendBuf[9] = CalXOR(SendBuf, 9);
        // If sending fails, its code is returned as is and RecordInfo[0] keeps its old content.
        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        // The log line is built only after a successful send. RecordInfo needs at least one
        // element, and its previous text is replaced by the hex of every sent byte.
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // RecordInfo is passed on, so the reply can be logged alongside. Any nonzero result
        // returns before the reply is inspected.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != 0)
        {
            return nRet;
        }

        // The reply must carry the command byte 0x3D at index 6, or the call returns ERR.
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        // Status 0x4E with a zero byte 8 maps to Bad_Parameter. Any other status besides 0x50
        // returns byte 8 itself.
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }

        // CopyArray takes the destination first. It copies msgDataLen[0]-10 bytes from RecvBuf[8],
        // so BlockData must be that long.
        CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
        return OK;
    }

    /**
     * Writes exactly 16 bytes from BlockData to SectorAddr, so BlockData needs at least 16 bytes.
     * Success is decided only by the reply status.
     */
    public synchronized int K720_ULWriteBlock(byte MacAddr, byte SectorAddr, byte[] BlockData, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[40];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }
        if ((SectorAddr < 0) || (SectorAddr > 15))
        {
            return Bad_Parameter;
        }


        SendBuf[3] = 0x00;
        // 0x13 is 19: the three bytes 0x3D, 0x33 and SectorAddr plus 16 data bytes.
        SendBuf[4] = 0x13;
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x33;
        SendBuf[7] = SectorAddr;
        //SendBuf[8-23] blockdata
        CopyArray(SendBuf, 8, BlockData, 0, 16);

        // The data occupies 8..23, so 0x03 follows at 24 and the checksum at 25, giving a 26-byte
        // frame.
        SendBuf[24] = 0x03;
        SendBuf[25] = CalXOR(SendBuf, 25);
        nSendLen = 26;//包长度为26

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // A nonzero receive result is returned before any reply byte is read.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != 0)
        {
            return nRet;
        }
        // The reply must echo 0x3D.
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }


        // No reply data is copied out on success.
        return OK;
    }

    /**
     * Sends the command 0x3D 0x34, which has no parameters, and checks only the reply status.
     */
    public synchronized int K720_ULHalt(byte MacAddr, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }


        SendBuf[3] = 0x00;
        // The length of 2 covers just the two command bytes.
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x3D;
        SendBuf[6] = 0x34;
        SendBuf[7] = 0x03;
        // The checksum slot is at 8, so the frame is 9 bytes.
        SendBuf[8] = CalXOR(SendBuf, 8);
        nSendLen = 9;//包长度为9

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Uses the same timeout as the block commands.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo, m_readtimeout);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }


        return OK;
    }

    /**
     * Requests a UID with command 0x48 0x30 and copies the reply payload into Uid, which must be
     * large enough.
     */
    public synchronized int K720_15693GetUid( byte MacAddr,  byte[] Uid, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度
        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }



        SendBuf[3] = 0x00;
        // The data area is only the two command bytes 0x48 and 0x30.
        SendBuf[4] = 0x02;
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x30;
        SendBuf[7] = 0x03;
        SendBuf[8] = CalXOR(SendBuf, 8);
        nSendLen = 9;//包长度为9

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // This overload is called without a timeout argument, so m_readtimeout does not apply here
        // or in the methods below.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }

        // Same size rule as the block read: msgDataLen[0]-10 bytes from index 8.
        CopyArray(Uid, 0, RecvBuf, 8, msgDataLen[0] - 10);

        return OK;
    }

    /**
     * Reads BlockLen blocks starting at BlockAddr, optionally addressed to the card with the
     * 8-byte Uid. Block bytes go to _BlockData and the count byte from the reply goes to
     * ReadBlockLen[0].
     */
    public synchronized int K720_15693ReadData( byte MacAddr,  boolean bUid,  byte[] Uid,
                                                 byte BlockAddr, byte BlockLen, byte[] _BlockData,
                                                 byte[] ReadBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }



        // n is how far the optional 8-byte UID pushes every field after index 7.
        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        SendBuf[3] = 0x00;
        // 5 counts the two command bytes, the flag byte, BlockAddr and BlockLen. Plus n for the
        // UID, that is 13.
        SendBuf[4] = (byte)(5 + n);//包长度
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x31;
        // With bUid the flag byte is 0x22 and Uid[0..7] fill 8..15, otherwise the flag is 0x02. If
        // Uid is shorter than 8, arraycopy throws, the exception is ignored, and those bytes stay
        // zero.
        if (bUid == true)
        {
            SendBuf[7] = (byte)0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {

            }

        }
        else
        {
            SendBuf[7] = (byte)0x02;
        }
        SendBuf[8 + n] = BlockAddr;

        SendBuf[9 + n] = BlockLen;

        SendBuf[10 + n] = 0x03;
        SendBuf[11 + n] = CalXOR(SendBuf, 11 + n);
        // The frame is 12 bytes without a UID and 20 with one.
        nSendLen = 12 + n;

        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }

        // The data-area length is read big-endian from bytes 3 and 4, masked with 0xFF so that
        // bytes above 0x7F do not become negative.
        int Recvle = (int)(RecvBuf[3] & 0xFF) * 256 + (int)(RecvBuf[4] & 0xFF);


        // The data area runs from index 5 to Recvle+4. Dropping 5..7 and its last byte leaves
        // Recvle-4 block bytes. For example, Recvle 12 copies bytes 8..15, and RecvBuf[16] becomes
        // ReadBlockLen[0].
        CopyArray(_BlockData, 0, RecvBuf, 8, Recvle - 4);
        ReadBlockLen[0] = RecvBuf[Recvle + 4];

        return OK;
    }


    /**
     * Writes BlockLen 4-byte blocks from _BlockData starting at BlockAddr, optionally to the card
     * with Uid. The reply's byte 8 goes to WriteBlockLen[0].
     */
    public synchronized int K720_15693WriteData( byte MacAddr,  boolean bUid,  byte[] Uid,
                                                  byte BlockAddr,  byte BlockLen, byte[] _BlockData,
                                                  byte[] WriteBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度
        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // The length is split into a high and a low byte. With a UID and BlockLen 2, 5+8+8=21
        // gives 0x00 and 0x15.
        SendBuf[3] = (byte)((5 + n + BlockLen * 4) / 256);
        SendBuf[4] = (byte)((5 + n + BlockLen * 4) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x32;
        if (bUid == true)
        {
            SendBuf[7] = (byte)0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {

            }

        }
        else
        {
            SendBuf[7] = (byte)0x02;
        }
        // The address and count follow the flag byte, or the UID when present.
        SendBuf[8 + n] = BlockAddr;

        SendBuf[9 + n] = BlockLen;


        // BlockLen*4 bytes go to 10+n onward. If _BlockData is shorter, the exception is ignored
        // and those bytes stay zero.
        try
        {
            System.arraycopy(_BlockData, 0, SendBuf, 10 + n, BlockLen * 4);
        }
        catch (Exception e)
        {

        }

        // The trailer follows the data. With a UID and BlockLen 2, 0x03 sits at 26 and the
        // checksum at 27, so 28 bytes are sent. The 300-byte buffer holds this only while
        // 12+n+4*BlockLen stays at most 300.
        SendBuf[10 + n + BlockLen * 4] = 0x03;
        SendBuf[11 + n + BlockLen * 4] = CalXOR(SendBuf, 11 + n + BlockLen * 4);
        nSendLen = 12 + n + BlockLen * 4;

        nRet = SendData(SendBuf, 12 + n + BlockLen * 4);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Without a timeout argument, as in the other 15693 methods.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }

        // Only byte 8 of the reply is returned, and only when the status is 0x50.
        WriteBlockLen[0] = RecvBuf[8];

        return OK;
    }

    /**
     * Sends 0x48 0x33 with the flag byte and an optional UID. No data comes back on success.
     */
    public synchronized int K720_15693ChooseCard( byte MacAddr,  boolean bUid,  byte[] Uid,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // The length is 3+n: two command bytes and the flag, giving 3 without a UID or 11 with
        // one.
        SendBuf[3] = (byte)((3 + n) / 256);
        SendBuf[4] = (byte)((3 + n) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x33;
        if (bUid == true)
        {
            SendBuf[7] = (byte)0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {

            }

        }
        else
        {
            SendBuf[7] = (byte)0x02;
        }


        // The trailer comes straight after the flag or UID, giving a frame of 10 or 18 bytes.
        SendBuf[8 + n] = 0x03;
        SendBuf[9 + n] = CalXOR(SendBuf, 9 + n);
        nSendLen = 10 + n;

        nRet = SendData(SendBuf, 10 + n);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // The reply is checked the same way as in the other methods.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }

        return OK;
    }

    /**
     * Same request layout as the select command but with command byte 0x34. Reply bytes go into
     * Message.
     */
    public synchronized int K720_15693GetMessage( byte MacAddr,  boolean bUid,  byte[] Uid,  byte[] Message,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // As with 0x33, the length is 3 without a UID or 11 with one.
        SendBuf[3] = (byte)((3 + n) / 256);
        SendBuf[4] = (byte)((3 + n) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x34;
        if (bUid == true)
        {
            SendBuf[7] = (byte)0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {

            }

        }
        else
        {
            SendBuf[7] = (byte)0x02;
        }


        SendBuf[8 + n] = 0x03;
        SendBuf[9 + n] = CalXOR(SendBuf, 9 + n);
        nSendLen = 10 + n;

        // 10+n is the same value as nSendLen.
        nRet = SendData(SendBuf, 10 + n);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Any nonzero receive result is passed straight back.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }

        // Always copies 15 bytes from RecvBuf[8], whatever the reply length. If Message holds
        // fewer than 15 bytes, arraycopy throws before writing, the exception is ignored, and
        // Message keeps its old content.
        try
        {
            System.arraycopy(RecvBuf, 8, Message, 0, 15);
        }
        catch (Exception e)
        {

        }

        return OK;
    }

    /**
     * Requests lock status for BlockLen blocks from BlockAddr with command 0x48 0x35. The request
     * layout matches the read command and the reply is decoded the same way.
     */
    public synchronized int K720_15693ReadSafeBit( byte MacAddr,
                                                    boolean bUid,  byte[] Uid, byte BlockAddr,  byte BlockLen,
                                                    byte[] ReadBlockLen,  byte[] BlockLockStatus,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int nRet, i;
        int[] msgDataLen = new int[2];//收到数据的数据实际值
        int nSendLen;//发送的包长度

        SendBuf[0] = STX;
        //验证参数
        if ((MacAddr < 0) || (MacAddr > 15))
        {
            return Bad_Parameter;
        }
        if ((MacAddr >= 0) && (MacAddr <= 9))
        {
            SendBuf[1] = 0x30;
            SendBuf[2] = (byte)(0x30 + MacAddr);
        }
        else
        {
            SendBuf[1] = 0x31;
            SendBuf[2] = (byte)(0x30 + MacAddr - 10);
        }

        int n = 0;
        if (bUid == true)
        {
            n = 8;
        }
        else
        {
            n = 0;
        }

        // The length is 5+n, as for the read command: 5 or 13.
        SendBuf[3] = (byte)((5 + n) / 256);
        SendBuf[4] = (byte)((5 + n) % 256);
        SendBuf[5] = 0x48;
        SendBuf[6] = 0x35;
        if (bUid == true)
        {
            SendBuf[7] = (byte)0x22;
            try
            {
                System.arraycopy(Uid, 0, SendBuf, 8, 8);
            }
            catch (Exception e)
            {

            }

        }
        else
        {
            SendBuf[7] = (byte)0x02;
        }


        SendBuf[8 + n] = BlockAddr;

        SendBuf[9 + n] = BlockLen;

        SendBuf[10 + n] = 0x03;
        SendBuf[11 + n] = CalXOR(SendBuf, 11 + n);
        nSendLen = 12 + n;

        // The frame is 12 bytes without a UID and 20 with one.
        nRet = SendData(SendBuf, 12 + n);

        if (nRet != OK)
        {
            return nRet;
        }

        //发送记录
        RecordInfo[0] = "TX: ";
        for (i = 0; i < nSendLen; i++)
        {
            RecordInfo[0] = RecordInfo[0] + ByteToString(SendBuf[i]);
        }
        RecordInfo[0] = RecordInfo[0] + "\r\n";

        // Without a timeout argument.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0)
        {
            return nRet;
        }
        if (RecvBuf[6] != SendBuf[5])
        {
            return ERR;
        }
        if ((RecvBuf[5] == 0x4E) && (RecvBuf[8] == 0x00))
        {
            return Bad_Parameter;
        }
        if (RecvBuf[5] != 0x50)
        {
            return RecvBuf[8];
        }

        // The length is decoded as in the read command. ReLen-4 status bytes start at index 8, and
        // the final data-area byte, at ReLen+4, is the count.
        int ReLen = (int)(RecvBuf[3] & 0xFF) * 256 + (int)(RecvBuf[4] & 0xFF);
        try
        {
            System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen - 4);
        }
        catch (Exception e)
        {

        }

        // For example, ReLen 7 copies status bytes 8..10 and takes the count from RecvBuf[11].
        ReadBlockLen[0] = RecvBuf[ReLen + 4];

        return OK;
    }



}

/*
 * Builds command frames for a device at address 0 to 15, sends them, and turns each reply into an
 * int result. The operations are S50 card detection, ID reads, key loading, block reads and
 * writes, and value-block set-up, increment and decrement. Every method runs the same steps: check
 * MacAddr; fill SendBuf with STX, two address digits, a two-byte length, a command and parameter
 * byte, any data, 0x03 and a CalXOR check byte; send with SendData; log the sent bytes in
 * RecordInfo[0]; read the reply through CommandEX_Addr. The methods are synchronized on the
 * instance, so one send-and-reply pair finishes before another call starts.
 */
package FendaTor;

public class K720_Serial_back {
	
	//通用错误返回
	static int	ERR	=	-1;
	//没有错误信息
	static int	OK	=	0;
	//帧起始符
	static byte STX	= 0x02;

	//错误的参数返回
	static int		Bad_Parameter = -200;   ///< For bad parameters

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
			int nRet = SendData(SendBuf, nSendLen);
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
			int nRet = SendData(SendBuf, nSendLen);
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
					return RecvBuf[8];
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
			int nRet = SendData(SendBuf, nSendLen);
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
					return RecvBuf[8];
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
			int nRet = SendData(SendBuf, nSendLen); // 发送数据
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
					return RecvBuf[8];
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
			int nRet = SendData(SendBuf, nSendLen); // 发送数据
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
					return RecvBuf[8];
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
			int nRet = SendData(SendBuf, nSendLen); // 发送数据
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
					return RecvBuf[8];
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
			int nRet = SendData(SendBuf, nSendLen); // 发送数据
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
					return RecvBuf[8];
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
			int nRet = SendData(SendBuf, nSendLen); // 发送数据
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
					return RecvBuf[8];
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
			int nRet = SendData(SendBuf, nSendLen); // 发送数据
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
					// Device error codes are returned straight away as signed values. A 0x4e
					// status with code 0x00 falls through to return Bad_Parameter instead.
					return RecvBuf[8];
				} else {
					nRet = OK; // 命令成功执行。
				}

			}
		} else {
			return Bad_Parameter;
		}
		return nRet;
	}
}

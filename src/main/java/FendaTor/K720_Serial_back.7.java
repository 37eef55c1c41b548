/*
 * Moves cards through a card-handling device and reports its sensor state. Each move first reads a
 * 10-byte status with K720_SensorQuery and sends a short ASCII command with K720_SendCmd. It then
 * re-reads the status every m_sleeptime ms until the expected sensor pattern appears or the
 * timeout runs out. K720_MoveCard is the entry point: it dispatches through K720_MoveCard_ex and,
 * for every move except sending, runs K720_ForceMove once and retries after a timeout. All calls
 * use the static address m_MacAddr and are synchronized on the instance, so callers sharing one
 * object run one at a time.
 */
package FendaTor;
import android.util.Log;

public class K720_Serial_back {
	// 错误宏定义
	static int ERR = -1;
	static int OK = 0;
	static byte STX = 0x02;

	static int Bad_Parameter = -200;// 本库中参数错误返回

	/**
	 * Device-level results returned by the move methods. Any other non-zero result comes straight
	 * from K720_SensorQuery, K720_SendCmd or K720_ForceMove.
	 */
	static int CardBoxEmpty = 160;// 卡箱空
	static int CardBoxFull = 161;// 卡箱满
	static int RetainBoxFull = 162;// 回收箱满
	static int HaveCard = 163;// 通道中已有卡，不能发卡
	static int HaveNoCard = 164;// 通道中没有卡
	static int MoveCardTimeOut = 165;// 移动卡超时
	static int EnterCardTimeOut = 166;// 进卡超时

	/**
	 * Timeouts in milliseconds that K720_MoveCard_ex passes to the move methods; each one bounds
	 * only the polling phase that follows the move command.
	 */
	static int SendCard_Time = 14000;
	static int EjectCard_Time = 8000;
	static int RetainCard_Time = 8000;

	/**
	 * Values written to DeviceStatus[0] by K720_CheckCardPosition; they are the ASCII digits '0'
	 * to '6'.
	 */
	static byte IDLE = 0x30;
	static byte FAULT = 0x31;
	static byte READY_FAILED = 0x32;
	static byte SENDINGCARD = 0x33;
	static byte RETAININGCARD = 0x34;
	static byte SENDCARD_FAILED = 0x35;
	static byte RETAINCARD_FAILED = 0x36;

	// //通道卡状态
	static byte OVERLAP = 0x30;// 重叠
	static byte JAM = 0x31;// 卡堵塞
	static byte MEDIAPRESENT = 0x32;// 有卡在位
	static byte MEDIANOTPRESENT = 0x33;// 无卡
	static byte MEDIAENTERING = 0x34;// 进卡

	// //卡箱状态
	static byte CARDBOXEMPTY = 0x30;
	static byte CARDBOXLESS = 0x31;
	static byte CARDBOXMORE = 0x32;
	static byte CARDBOXNOTFULL = 0x33;
	static byte CARDBOXFULL = 0x34;
	/**
	 * These reuse the codes 0x30 and 0x31 of CARDBOXEMPTY and CARDBOXLESS, so a value means
	 * something only together with the output array it was written to.
	 */
	static byte RETAINBOXNOTFULL = 0x30;
	static byte RETAINBOXFULL = 0x31;
	public static String TAG = "k7x0";

	/**
	 * Every command in this class goes to this address; K720_ForceMove_ex accepts addresses 0 to
	 * 15.
	 */
	public static byte m_MacAddr = 0;

	/**
	 * Used both as the polling interval and as the pause before each command is sent.
	 */
	private static int m_sleeptime = 500;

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
			// 5 returns 5, and a byte above 0x7F comes out negative.
			return RecvBuf[8];
		}
		return OK;
	}
}

/*
 * Talks to a card dispenser and reader over Android USB host bulk transfers. K720_OpenRU finds the
 * device by vendor and product ID, claims its first interface and keeps the connection and two
 * endpoints in static fields that every later call reads. Each command method checks the address
 * and builds a frame: STX, two ASCII address digits, a two-byte length, command bytes, ETX and an
 * XOR check byte. It then passes the frame to SendAndRecvData, which does the ACK and ENQ
 * handshake and reads the reply, or to K720_AckEnq, which stops after the ENQ. A reply is accepted
 * only when byte 6 echoes the command byte and byte 5 reports success, and only then is payload
 * copied into caller arrays; the card movement methods chain a sensor query, a movement command
 * and a timed polling loop, all addressed through m_MacAddr.
 */
package FendaTor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Every public method returns an int code. OK means success, a negative constant below means a
 * host-side or transport failure, and a positive card-control code means a refused or timed-out
 * movement. Otherwise the device's own error byte, taken from reply position 8, is returned.
 */
public class K720_USB {

	// 返回值定义
	static int OK = 0x00;
	/**
	 * ERR is returned when the reply's command echo at byte 6 does not match what was sent. Device
	 * error bytes are passed through as 0 to 255, so a device code can be numerically equal to
	 * one of the card-control codes.
	 */
	static int ERR = -1;
	/**
	 * STX is written at frame byte 0, and a reply whose byte 0 differs yields WRONGBAGHEAD. ETX is
	 * an int and is cast to byte wherever it is written just before the check byte.
	 */
	static byte STX = 0x02;
	static int ETX = 0x03;
	static int NOUSBSERVICE = -99;
	static int NOHIDDEVICE = -100;
	static int NOHIDINTERFACE = -101;
	static int OPENHIDHANDLEFAILED = -102;
	static int HIDDEVICEHASCLOSED = -103;
	static int CLOSEHIDDEVICEFAILED = -104;
	static int SENDDATATIMEOUT = -105;
	static int RECEIVEDATATIMEOUT = -106;
	static int WRONG_BCC = -113;// bcc验证错误
	static int RECEIVEACKTIMEOUT = -109;
	static int HIDDEVICEHASOOPENED = -107;
	static int WRONGBAGHEAD = -108;// 包头不对
	static int SENDENQTIMEOUT = -110;
	static int ACKERR = -111;
	static int Bad_Parameter = -114;// 参数不匹配
	static int HasNoRight = -115;// 没有权限

	static int APDUCMDFAILED = -123;
	static int APDUCMDFAILED_WrongCardType = -124;

	static byte[] RandData = new byte[100];
	static byte[] Data_95 = new byte[20];
	static byte[] timearray = new byte[20];
	static byte[] CDOL1_Data = new byte[100];
	static int CDOLlength = 0;
	static byte[] Track_2Data = new byte[100];
	static byte[] AIP = new byte[4];
	static byte[] Data_7C = new byte[2];
	static int Track_2length = 0;
	static byte[] PBOC_5F34 = new byte[10];
	static byte[] PBOC_5F24 = new byte[10];
	static byte[] PBOC_9B02 = new byte[3];
	static int len10 = 0;
	static byte MeoneyType = 0;

	static boolean TeZhiVersion = false;

	/**
	 * Set only after the interface has been claimed. Null means the device was never opened, and
	 * every transfer path then returns HIDDEVICEHASCLOSED. Being static, the handle and both
	 * endpoints are shared by every instance of the class.
	 */
	static UsbDeviceConnection HidHandle = null;
	/**
	 * Endpoints are chosen by index, not by direction: endpoint 1 of the claimed interface is
	 * written to and endpoint 0 is read from.
	 */
	static UsbEndpoint epOut;
	static UsbEndpoint epIn;
	static int Vendor_ID = 0x5131;
	static int Product_ID = 0x2007;
	/**
	 * Timeouts in milliseconds apply to each single bulkTransfer call, so a long multi-packet
	 * reply can take several ReadTimeOut periods in total.
	 */
	static int ReadTimeOut = 8000;
	static int WriteTimeOut = 2000;
	/**
	 * Every bulkTransfer moves exactly this many bytes. Frames longer than this are split into
	 * consecutive 64-byte chunks, and the device learns the real length from the frame header, not
	 * from the transfer size.
	 */
	static int BulkTransfer_Length = 64;

	static String TAG = "K720_USB";

	// 控制相关的常量
	static int CardBoxEmpty = 0xa0; // 卡箱中没有卡
	static int CardBoxFull = 0xa1; // 卡箱满
	static int RetainBoxFull = 0xa2; // 回收盒满
	static int HaveCard = 0xa3; // 机器内部已有卡
	static int HaveNoCard = 0xa4; // 机器内部没有卡
	static int MoveCardTimeOut = 0xa5; // 送卡出卡动作超时
	static int EnterCardTimeOut = 0xa6;
	/**
	 * Per-attempt timeouts in milliseconds, passed to the movement routines by K720_MoveCard_ex.
	 * Each bounds only the polling loop after the movement command, not the query and pauses
	 * before it.
	 */
	static int SendCard_Time = 15000; // 15s
	static int EjectCard_Time = 4000; // 4s
	static int RetainCard_Time = 4000; // 4s

	// 重要状态值定义
	// device status
	static byte IDLE = 0x30; // 空闲
	static byte FAULT = 0x31; // 故障
	static byte READY_FAILED = 0x32; // 准备失败
	static byte SENDINGCARD = 0x33; // 正在送卡
	static byte RETAININGCARD = 0x34; // 正在回收卡
	static byte SENDCARD_FAILED = 0x35; // 送卡失败
	static byte RETAINCARD_FAILED = 0x36; // 回收卡失败
	// transport status
	static byte OVERLAP = 0x30; // 重叠卡
	static byte JAM = 0x31; // 卡堵
	static byte MEDIAPRESENT = 0x32; // 卡片在读卡位
	static byte MEDIANOTPRESENT = 0x33; // 无卡
	static byte MEDIAENTERING = 0x34; // 卡正在读卡位
	// card box status
	static byte CARDBOXEMPTY = 0x30;
	static byte CARDBOXLESS = 0x31;
	static byte CARDBOXMORE = 0x32;
	static byte CARDBOXNOTFULL = 0x33;
	static byte CARDBOXFULL = 0x34;
	// retain box status
	static byte RETAINBOXNOTFULL = 0x30;
	static byte RETAINBOXFULL = 0x31;

	private static boolean Debug = false; // 调试标志
	/**
	 * Address used by every method that takes no address parameter: movement, ForceMove and the
	 * checkstatus wrappers. It must lie in 0 to 15, or those calls fail with Bad_Parameter from
	 * the command they build.
	 */
	public static byte m_MacAddr = 0; // 设备地址

	/**
	 * Pause in milliseconds before each movement command and between sensor polls. It also sets
	 * the polling granularity, so a card that arrives just after a poll is seen up to this long
	 * later.
	 */
	private static int m_sleeptime = 300; // 默认发送指令后的等待时间 ms

	/**
	 * Returns NOUSBSERVICE, NOHIDDEVICE, NOHIDINTERFACE or OPENHIDHANDLEFAILED for the step that
	 * fails, checked in that order. On OK the connection is stored in HidHandle and the endpoints
	 * in epOut and epIn. The IDs are supplied by K720_OpenRU.
	 */
	private synchronized int Open_Hid_Device(Context context, int Vendor_id, int Product_id) {
		UsbDevice mUsbDevice = null;
		UsbInterface mInterface = null;

		int i = 0;
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null)
			return NOUSBSERVICE;

		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		ArrayList<String> USBDeviceList = new ArrayList<String>();

		// Takes the first device in the map whose vendor and product IDs both match. With several
		// identical devices attached, which one is chosen depends on the map's iteration order.
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			USBDeviceList.add("" + device.getVendorId());
			USBDeviceList.add("" + device.getProductId());

			if ((device.getVendorId() == Vendor_id) && (device.getProductId() == Product_id)) {
				mUsbDevice = device;
				break;
			}
		}

		if (mUsbDevice == null)
			return NOHIDDEVICE;

		// 只使用第一个接口
		for (i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
			UsbInterface inf = mUsbDevice.getInterface(i);
			mInterface = inf;
			break;
		}
		if (mInterface == null)
			return NOHIDINTERFACE;

		UsbDeviceConnection connection = null;
		// requestPermission only posts the request and returns at once, so the open below is
		// attempted without waiting for the user's answer.
		if (!manager.hasPermission(mUsbDevice)) {

			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
					new Intent("com.android.example.USB_PERMISSION"), 0);
			manager.requestPermission(mUsbDevice, mPermissionIntent);
		}

		connection = manager.openDevice(mUsbDevice); // 打开设备
		if (connection == null)
			return OPENHIDHANDLEFAILED;

		// With force set to true, the claim detaches any kernel driver bound to the interface. If
		// the claim fails, the new connection is closed and HidHandle keeps its previous value.
		if (connection.claimInterface(mInterface, true)) {
			HidHandle = connection;
			if (mInterface.getEndpoint(1) != null) {
				epOut = mInterface.getEndpoint(1);
			}
			if (mInterface.getEndpoint(0) != null) {
				epIn = mInterface.getEndpoint(0);
			}
			return OK;

		} else {
			connection.close();
			return OPENHIDHANDLEFAILED;
		}
	}

	// Close HID Device
	private synchronized int Close_Hid_Device(UsbDeviceConnection connection) {

		// K720_CloseRU passes HidHandle here, so HIDDEVICEHASCLOSED means no open has succeeded
		// yet.
		if (connection != null) {
			connection.close();
			return OK;
		} else {
			return HIDDEVICEHASCLOSED;
		}
	}

	/**
	 * Plain element loop with no bounds checks. Unlike the System.arraycopy calls elsewhere it is
	 * never wrapped in a try, so an undersized destination throws out of the calling method.
	 */
	private synchronized void CopyArray(byte[] dest, int destoffset, byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++)
			dest[i + destoffset] = data[i + offset];
	}

	private synchronized void InitArray(byte[] ArrayData) {
		for (int i = 0; i < ArrayData.length; i++)
			ArrayData[i] = 0;
	}

	// Calculate bcc
	private synchronized byte CalXOR(byte[] Data, int length) {
		// XOR of bytes 0 through length-1; every caller sets length to cover STX up to and
		// including ETX. For K720_GetVersion at address 0, the bytes 02 30 30 00 02 47 56 03 fold
		// to 0x12, which becomes the last frame byte.
		byte value = 0;
		for (int i = 0; i < length; i++)
			value ^= Data[i];
		return value;
	}

	// Send data to HID Device
	private synchronized int SendAndRecvData(byte[] SendBuf, int SendLength, byte[] RecvBuf, int[] RecvLen) {
		// Performs one full exchange: write the frame, read an ACK whose first byte must be 0x06
		// (ASCII ACK), write an ENQ, then read the response frame into RecvBuf. RecvLen[0] receives
		// the total response length. That is the big-endian length field at bytes 3 and 4 plus 7,
		// for STX, two address bytes, two length bytes, ETX and the check byte. RecvBuf must hold
		// that many bytes or CopyArray throws.
		int re = 0;
		int i = 0;
		int RecvLength = 0;
		byte[] SendData = new byte[65];
		byte[] RecvData = new byte[500];

		// Clearing the caller's buffer first means an early failure leaves zeros rather than bytes
		// from an earlier reply.
		InitArray(RecvBuf);
		// 只记录包头，数据部分可能含有密钥
		Log.e(TAG, "Send:" + K720_Serial.ByteArrayToString(SendBuf, SendLength < 7 ? SendLength : 7));

		if (HidHandle == null)
			return HIDDEVICEHASCLOSED;

		// Frames of 64 bytes or more go out as full chunks, each of which must report exactly 64
		// bytes written, then one partial chunk for the remainder. A 70-byte frame becomes one
		// full chunk and a second transfer carrying 6 bytes. For the partial chunk, only a
		// negative result counts as failure.
		if (SendLength >= 64) {

			for (i = 0; i < (SendLength / BulkTransfer_Length); i++) {

				CopyArray(SendData, 0, SendBuf, i * BulkTransfer_Length, BulkTransfer_Length);

				re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);

				if (re != BulkTransfer_Length) {
					return SENDDATATIMEOUT;
				}
			}
			if ((SendLength % BulkTransfer_Length) != 0) {

				CopyArray(SendData, 0, SendBuf, i * BulkTransfer_Length, (SendLength % BulkTransfer_Length));

				re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
				if (re < 0) {
					return SENDDATATIMEOUT;
				}
			}

		} else {

			// Short frames travel in a single 64-byte transfer. SendData is freshly allocated, so
			// the bytes after the check byte are zero.
			CopyArray(SendData, 0, SendBuf, 0, SendLength);

			re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
			
			if (re != BulkTransfer_Length) {
				return SENDDATATIMEOUT;
			}
		}

		// Only the first byte of the acknowledgement packet is examined. A negative result from
		// bulkTransfer means nothing arrived within ReadTimeOut.
		re = HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length, ReadTimeOut);
		if (re < 0) {
			return RECEIVEACKTIMEOUT;
		}
		Log.e(TAG, "Recv:" + K720_Serial.ByteToString(RecvData[0]));
		
		if (RecvData[0] != 0x06) {
			return ACKERR;
		}

		// The ENQ packet is 0x05 (ASCII ENQ) followed by the same two address bytes as the frame.
		// Zeroing first removes the frame bytes left over from the send step.
		InitArray(SendData);
		SendData[0] = 0x05;
		SendData[1] = SendBuf[1];
		SendData[2] = SendBuf[2];

		re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
		if (re < 0) {
			return SENDDATATIMEOUT;
		}
		Log.e(TAG, "Send:" + K720_Serial.ByteArrayToString(SendData, 3));
		
		InitArray(RecvData);
		re = HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length, ReadTimeOut);
		if (re < 0) {
			return RECEIVEDATATIMEOUT;
		}
		// The four branches turn the signed length bytes into unsigned values, giving the same
		// result as (b3 & 0xFF) * 256 + (b4 & 0xFF) + 7. For length bytes 0x00 and 0x85, b4 is
		// -123, becomes 133, and RecvLength is 140.
		if ((RecvData[3] < 0) && (RecvData[4] >= 0)) {
			RecvLength = (RecvData[3] + 256) * 256 + RecvData[4] + 5 + 2;
		} else if ((RecvData[3] >= 0) && (RecvData[4] < 0)) {
			RecvLength = RecvData[3] * 256 + (RecvData[4] + 256) + 5 + 2;
		} else if ((RecvData[3] < 0) && (RecvData[4] < 0)) {
			RecvLength = (RecvData[3] + 256) * 256 + (RecvData[4] + 256) + 5 + 2;
		} else {
			RecvLength = RecvData[3] * 256 + RecvData[4] + 5 + 2;
		}

		// Longer responses arrive in several packets. The first 64 bytes are already in RecvData,
		// then full packets follow with a 50 ms pause after each, then one partial packet. For
		// RecvLength 135 that is one more full packet at offset 64 and a 7-byte tail at offset
		// 128.
		if (RecvLength > BulkTransfer_Length) {
			CopyArray(RecvBuf, 0, RecvData, 0, BulkTransfer_Length);

			for (i = 0; i < ((RecvLength - BulkTransfer_Length) / BulkTransfer_Length); i++) {
				InitArray(RecvData);
				re = HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length, ReadTimeOut);
				if (re != BulkTransfer_Length) {
					return RECEIVEDATATIMEOUT;
				} else {
					CopyArray(RecvBuf, (i + 1) * BulkTransfer_Length, RecvData, 0, BulkTransfer_Length);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// After the loop, i counts the extra full packets, so (i + 1) * 64 is the offset just
			// past them. Only the remainder bytes of the tail packet are copied.
			if ((RecvLength % BulkTransfer_Length) != 0) {
				InitArray(RecvData);
				re = HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length, ReadTimeOut);
				if (re < 0) {
					return RECEIVEDATATIMEOUT;
				} else {
					CopyArray(RecvBuf, (i + 1) * BulkTransfer_Length, RecvData, 0, (RecvLength % BulkTransfer_Length));
				}
			}
		} else {
			CopyArray(RecvBuf, 0, RecvData, 0, RecvLength);
		}

		// The length is reported and the data logged even when the header check below fails.
		RecvLen[0] = RecvLength;
		Log.e(TAG, "Recv:" + K720_Serial.ByteArrayToString(RecvBuf, RecvLength));
		if (RecvBuf[0] != STX)
			return WRONGBAGHEAD;

		return OK;
	}

	/**
	 * Uses the same send path and ACK/ENQ handshake as SendAndRecvData, but returns as soon as the
	 * ENQ is written and reads no response frame. Callers use it for commands whose outcome is
	 * observed some other way, such as movements checked by later sensor polling.
	 */
	private synchronized int K720_AckEnq(byte[] SendBuf, int SendLength) {
		int re = 0;
		int i = 0;
		int RecvLength = 0;
		byte[] SendData = new byte[65];
		byte[] RecvData = new byte[500];
		Log.e(TAG, "Send:" + K720_Serial.ByteArrayToString(SendBuf, SendLength));
		if (HidHandle == null)
			return HIDDEVICEHASCLOSED;

		if (SendLength >= 64) {

			for (i = 0; i < (SendLength / BulkTransfer_Length); i++) {
				CopyArray(SendData, 0, SendBuf, i * BulkTransfer_Length, BulkTransfer_Length);

				re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);

				if (re != BulkTransfer_Length) {
					return SENDDATATIMEOUT;
				}

			}
			if ((SendLength % BulkTransfer_Length) != 0) {

				CopyArray(SendData, 0, SendBuf, i * BulkTransfer_Length, (SendLength % BulkTransfer_Length));

				re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
				if (re < 0) {
					return SENDDATATIMEOUT;
				}
			}

		} else {
			CopyArray(SendData, 0, SendBuf, 0, SendLength);

			re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
			if (re != BulkTransfer_Length) {
				return SENDDATATIMEOUT;
			}
		}

		// receive ACK
		re = HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length, ReadTimeOut);
		if (re < 0) {
			return RECEIVEACKTIMEOUT;
		}
		Log.e(TAG, "Recv:" + K720_Serial.ByteArrayToString(RecvData, 3));
		
		if (RecvData[0] != 0x06) {
			return ACKERR;
		}

		// send ENQ
		InitArray(SendData);
		SendData[0] = 0x05;
		SendData[1] = SendBuf[1];
		SendData[2] = SendBuf[2];

		re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
		if (re < 0) {
			return SENDDATATIMEOUT;
		}
		Log.e(TAG, "Send:" + K720_Serial.ByteArrayToString(SendData, 3));
		
		return OK;
	}

	/**
	 * Must succeed before any other call. Opens the device with the fixed Vendor_ID and Product_ID
	 * and returns Open_Hid_Device's code unchanged.
	 */
	public synchronized int K720_OpenRU(Context context) {
		int re = 0;
		re = Open_Hid_Device(context, Vendor_ID, Product_ID);

		return re;
	}

	/**
	 * Closes whatever connection HidHandle holds. Returns HIDDEVICEHASCLOSED if no open has ever
	 * succeeded.
	 */
	public synchronized int K720_CloseRU() {
		int re = 0;
		re = Close_Hid_Device(HidHandle);
		return re;
	}

	/**
	 * Sends command 'G','V' and copies the reply payload into Version: Recvlen[0] - 10 bytes from
	 * reply byte 8, so a 17-byte reply yields 7 bytes. If Version is too small, System.arraycopy
	 * throws before copying anything. The exception is swallowed, and OK is still returned with
	 * Version untouched.
	 */
	public synchronized int K720_GetVersion(byte MacAddr, byte[] Version) {
		int nRet = OK;
		int nSendLen = OK;
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];

		// Addresses are limited to 0 to 15 because they are sent as two ASCII decimal digits: 7
		// becomes '0','7' and 12 becomes '1','2'.
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[0] = STX;
		SendBuf[3] = 0;
		// The length field counts the bytes from position 5 up to, but not including, ETX. Here
		// that is the two command bytes.
		SendBuf[4] = 2;
		SendBuf[5] = 'G';
		SendBuf[6] = 'V';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		// The reply must echo the sent command byte at position 6, otherwise ERR.
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		// A status other than 'P' at byte 5 returns the device's error byte at position 8 as a
		// signed int.
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, Version, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Same frame and reply handling as K720_GetVersion, but with command bytes '1','0'. The reply
	 * payload from byte 8 goes into Version.
	 */
	public synchronized int K720_GetHardVersion(byte MacAddr, byte[] Version) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];

		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}
		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '1';
		SendBuf[6] = '0';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, Version, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Command ';','0' carries no data, so the result is only the status check: OK when the device
	 * answers 'P'. All K720_S50 methods share the ';' command group, and all K720_S70 methods
	 * share the '<' group.
	 */
	public synchronized int K720_S50DetectCard(byte MacAddr) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];

		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = ';';
		SendBuf[6] = 0x30;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Command ';','1'. On success, Recvlen[0] - 10 bytes from reply byte 8 are copied into _CardID.
	 * If _CardID is shorter, nothing is copied but OK is still returned.
	 */
	public synchronized int K720_S50GetCardID(byte MacAddr, byte[] _CardID) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];

		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = ';';
		SendBuf[6] = 0x31;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, _CardID, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * The frame body is ';','2', sector, key type and exactly six key bytes, so the length field
	 * is 10 and the check byte sits at position 16. SectorAddr and _KEYType are sent without
	 * validation. If _KEY holds fewer than six bytes, the copy throws, the exception is swallowed
	 * and the frame is still sent.
	 */
	public synchronized int K720_S50LoadSecKey(byte MacAddr, byte SectorAddr, byte _KEYType, byte[] _KEY) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 10;
		SendBuf[5] = ';';
		SendBuf[6] = 0x32;
		SendBuf[7] = SectorAddr;
		SendBuf[8] = _KEYType;

		try {
			System.arraycopy(_KEY, 0, SendBuf, 9, 6);
		} catch (Exception e) {
		}
		;

		SendBuf[15] = 3;
		SendBuf[16] = CalXOR(SendBuf, 16);
		nSendLen = 17;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * The block is addressed absolutely as SectorAddr * 4 + BlockAddr, with no range check; sector
	 * 3, block 2 gives block 14. The length field 3 covers ';','3' and the address byte. Read data
	 * lands in _BlockData under the same copy rule as K720_S50GetCardID.
	 */
	public synchronized int K720_S50ReadBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 3;
		SendBuf[5] = ';';
		SendBuf[6] = 0x33;
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
		SendBuf[8] = 3;
		SendBuf[9] = CalXOR(SendBuf, 9);
		nSendLen = 10;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, _BlockData, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Length 19 is the two command bytes, the address byte and exactly 16 data bytes at positions
	 * 8 to 23. ETX follows at 24 and the check byte at 25, giving a 26-byte frame.
	 */
	public synchronized int K720_S50WriteBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = ';';
		SendBuf[6] = 0x34;
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 16);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		SendBuf[24] = 3;
		SendBuf[25] = CalXOR(SendBuf, 25);
		nSendLen = 26;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Builds the 16-byte body in this order: the four value bytes, their bitwise complement, the
	 * four value bytes again, then the block address, its complement, the address and its
	 * complement. With value 01 00 00 00 at sector 1, block 1, the body is 01 00 00 00 FE FF FF FF
	 * 01 00 00 00 05 FA 05 FA.
	 */
	public synchronized int K720_S50InitValue(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = ';';
		SendBuf[6] = 0x35;
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		// This loop reads _BlockData directly, outside any try. An array shorter than four bytes
		// therefore throws out of the method, whereas the arraycopy calls around it return
		// Bad_Parameter.
		for (int i = 0; i < 4; i++)
			SendBuf[12 + i] = (byte) ~_BlockData[i];

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 16, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		for (int i = 0; i < 4; i++) {
			if ((i % 2) == 0)
				SendBuf[20 + i] = (byte) (SectorAddr * 4 + BlockAddr);
			else
				SendBuf[20 + i] = (byte) ~(SectorAddr * 4 + BlockAddr);
		}
		SendBuf[24] = 3;
		SendBuf[25] = CalXOR(SendBuf, 25);
		nSendLen = 26;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Length 7 covers ';','6', the absolute block address and a 4-byte operand taken from the
	 * start of _BlockData, making a 14-byte frame.
	 */
	public synchronized int K720_S50Increment(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 7;
		SendBuf[5] = ';';
		SendBuf[6] = 0x36;
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		SendBuf[12] = 3;
		SendBuf[13] = CalXOR(SendBuf, 13);
		nSendLen = 14;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Identical layout to K720_S50Increment, with sub-command '7' instead of '6'.
	 */
	public synchronized int K720_S50Decrement(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 7;
		SendBuf[5] = ';';
		SendBuf[6] = 0x37;
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		SendBuf[12] = 3;
		SendBuf[13] = CalXOR(SendBuf, 13);
		nSendLen = 14;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Command ';','8' carries no data and succeeds when the device answers 'P'.
	 */
	public synchronized int K720_S50Halt(byte MacAddr) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = ';';
		SendBuf[6] = 0x38;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Same as K720_S50DetectCard but in the '<' command group.
	 */
	public synchronized int K720_S70DetectCard(byte MacAddr) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '<';
		SendBuf[6] = 0x30;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Command '<','1'. Copies the reply payload into _CardID with the same length rule and
	 * swallowed-exception behaviour as the S50 variant.
	 */
	public synchronized int K720_S70GetCardID(byte MacAddr, byte[] _CardID) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '<';
		SendBuf[6] = 0x31;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, _CardID, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Same 17-byte layout as K720_S50LoadSecKey, with '<' as the group byte. The sector byte is
	 * sent as given, without the range checks the S70 block methods apply.
	 */
	public synchronized int K720_S70LoadSecKey(byte MacAddr, byte SectorAddr, byte _KEYType, byte[] _KEY) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 10;
		SendBuf[5] = '<';
		SendBuf[6] = 0x32;
		SendBuf[7] = SectorAddr;
		SendBuf[8] = _KEYType;

		try {
			System.arraycopy(_KEY, 0, SendBuf, 9, 6);
		} catch (Exception e) {
		}
		;

		SendBuf[15] = 3;
		SendBuf[16] = CalXOR(SendBuf, 16);
		nSendLen = 17;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Unlike the S50 variant, the address is validated and mapped. Sectors 0 to 31 hold four
	 * blocks each, at SectorAddr * 4 + BlockAddr. Sectors 32 to 39 hold sixteen blocks each,
	 * starting at 128: sector 35, block 10 maps to 128 + 48 + 10 = 186, sent as byte 0xBA. Sector
	 * 39, block 15 gives 255, the largest address that fits in one byte.
	 */
	public synchronized int K720_S70ReadBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		byte Addr = 0;
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		// Any failed check returns Bad_Parameter before anything is sent. BlockAddr above 3 is
		// rejected only for sectors 0 to 31.
		if ((BlockAddr < 0) || (BlockAddr > 15)) {
			return Bad_Parameter;
		}

		if ((SectorAddr < 0) || (SectorAddr > 39)) {
			return Bad_Parameter;
		}

		if ((SectorAddr >= 0) && (SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 3;
		SendBuf[5] = '<';
		SendBuf[6] = 0x33;
		SendBuf[7] = Addr;
		SendBuf[8] = 3;
		SendBuf[9] = CalXOR(SendBuf, 9);
		nSendLen = 10;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, _BlockData, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Address mapping and checks are the same as in K720_S70ReadBlock. The body is the mapped
	 * address plus 16 data bytes, giving the same 26-byte frame as K720_S50WriteBlock.
	 */
	public synchronized int K720_S70WriteBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		byte Addr = 0;
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		if ((BlockAddr < 0) || (BlockAddr > 15)) {
			return Bad_Parameter;
		}

		if ((SectorAddr < 0) || (SectorAddr > 39)) {
			return Bad_Parameter;
		}

		if ((SectorAddr >= 0) && (SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = '<';
		SendBuf[6] = 0x34;
		SendBuf[7] = Addr;

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 16);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		SendBuf[24] = 3;
		SendBuf[25] = CalXOR(SendBuf, 25);
		nSendLen = 26;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Validates and maps the address as in K720_S70ReadBlock and sends the mapped address at
	 * position 7. The value-block body is then assembled in the same order as in
	 * K720_S50InitValue.
	 */
	public synchronized int K720_S70InitValue(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		byte Addr = 0;
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		if ((BlockAddr < 0) || (BlockAddr > 15)) {
			return Bad_Parameter;
		}

		if ((SectorAddr < 0) || (SectorAddr > 39)) {
			return Bad_Parameter;
		}

		if ((SectorAddr >= 0) && (SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = '<';
		SendBuf[6] = 0x35;
		SendBuf[7] = Addr;

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		for (int i = 0; i < 4; i++)
			SendBuf[12 + i] = (byte) (~_BlockData[i]);

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 16, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		for (int i = 0; i < 4; i++) {
			if ((i % 2) == 0)
				SendBuf[20 + i] = Addr;
			else
				SendBuf[20 + i] = (byte) ~Addr;
		}
		SendBuf[24] = 3;
		SendBuf[25] = CalXOR(SendBuf, 25);
		nSendLen = 26;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Sends the mapped address plus a 4-byte operand from _BlockData as '<','6', in a 14-byte
	 * frame.
	 */
	public synchronized int K720_S70Increment(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		byte Addr = 0;
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		if ((BlockAddr < 0) || (BlockAddr > 15)) {
			return Bad_Parameter;
		}

		if ((SectorAddr < 0) || (SectorAddr > 39)) {
			return Bad_Parameter;
		}

		if ((SectorAddr >= 0) && (SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 7;
		SendBuf[5] = '<';
		SendBuf[6] = 0x36;
		SendBuf[7] = Addr;

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		SendBuf[12] = 3;
		SendBuf[13] = CalXOR(SendBuf, 13);
		nSendLen = 14;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Same as K720_S70Increment, with sub-command '7'.
	 */
	public synchronized int K720_S70Decrement(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		byte Addr = 0;
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		if ((BlockAddr < 0) || (BlockAddr > 15)) {
			return Bad_Parameter;
		}

		if ((SectorAddr < 0) || (SectorAddr > 39)) {
			return Bad_Parameter;
		}

		if ((SectorAddr >= 0) && (SectorAddr <= 31)) {
			if (BlockAddr > 3)
				return Bad_Parameter;
			Addr = (byte) (SectorAddr * 4 + BlockAddr);
		} else {
			Addr = (byte) (128 + (SectorAddr - 32) * 16 + BlockAddr);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 7;
		SendBuf[5] = '<';
		SendBuf[6] = 0x37;
		SendBuf[7] = Addr;

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		SendBuf[12] = 3;
		SendBuf[13] = CalXOR(SendBuf, 13);
		nSendLen = 14;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Command '<','8' carries no data.
	 */
	public synchronized int K720_S70Halt(byte MacAddr) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '<';
		SendBuf[6] = 0x38;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	// UL操作
	public synchronized int K720_ULDetectCard(byte MacAddr) {

		// The UL methods use the '=' command group. Detection sends '=','0' and reports only the
		// status.
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}
		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '=';
		SendBuf[6] = 0x30;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Command '=','1'. The payload goes into _CardID by the usual copy of Recvlen[0] - 10 bytes
	 * from byte 8.
	 */
	public synchronized int K720_ULGetCardID(byte MacAddr, byte[] _CardID) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '=';
		SendBuf[6] = 0x31;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, _CardID, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Command '=','2'. BlockAddr is sent unchanged, with no mapping or range check, and the reply
	 * data is copied into _BlockData.
	 */
	public synchronized int K720_ULReadBlock(byte MacAddr, byte BlockAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 3;
		SendBuf[5] = '=';
		SendBuf[6] = 0x32;
		SendBuf[7] = BlockAddr;
		SendBuf[8] = 3;
		SendBuf[9] = CalXOR(SendBuf, 9);
		nSendLen = 10;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, _BlockData, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Builds an '=','3' frame, in the same command group as the UL methods: the SectorAddr byte as
	 * given, then 16 bytes from _BlockData, in a 26-byte frame.
	 */
	public synchronized int K720_WriteBlock(byte MacAddr, byte SectorAddr, byte[] _BlockData) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 19;
		SendBuf[5] = '=';
		SendBuf[6] = 0x33;
		SendBuf[7] = SectorAddr;

		try {
			System.arraycopy(_BlockData, 0, SendBuf, 8, 16);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		;

		SendBuf[24] = 3;
		SendBuf[25] = CalXOR(SendBuf, 25);
		nSendLen = 26;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	/**
	 * Command '=','4' carries no data.
	 */
	public synchronized int K720_ULHalt(byte MacAddr) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '=';
		SendBuf[6] = 0x34;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		return OK;
	}

	// CPU卡操作
	// 1:上电
	public synchronized int K720_CPUCardPowerOn(byte MacAddr, byte[] _Atr) {

		// Command 'G','0'. On success the reply payload from byte 8 is copied into _Atr.
		// K720_GetVersion and K720_CPUAPDU also use the 'G' group and differ only in the second
		// command byte.
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'G';
		SendBuf[6] = 0x30;
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, _Atr, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	// 2:传递APDU指令
	public synchronized int K720_CPUAPDU(byte MacAddr, byte SCH, int _dataLen, byte[] _APDUData, byte[] RCH,
			byte[] _exData, int[] _exdataLen) {
		// The length field is 5 + _dataLen, covering 'G','3', the SCH byte, a two-byte big-endian
		// data length and the data; ETX and the check byte follow the data. With _dataLen 5 the
		// length field is 10 and the frame 17 bytes. From _dataLen 52 the frame reaches 64 bytes
		// and is sent in chunks, and SendBuf limits _dataLen to 488.
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[500];
		byte[] RecvBuf = new byte[500];
		int[] Recvlen = new int[2];

		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = (byte) ((5 + _dataLen) / 256);
		SendBuf[4] = (byte) ((5 + _dataLen) % 256);

		SendBuf[5] = 'G';
		SendBuf[6] = '3';
		SendBuf[7] = SCH;
		SendBuf[8] = (byte) (_dataLen / 256);
		SendBuf[9] = (byte) (_dataLen % 256);

		try {
			System.arraycopy(_APDUData, 0, SendBuf, 10, _dataLen);
		} catch (Exception e) {
		}
		;

		SendBuf[10 + _dataLen] = 3;
		SendBuf[11 + _dataLen] = CalXOR(SendBuf, 11 + _dataLen);
		nSendLen = 12 + _dataLen;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		// On success, reply byte 8 goes to RCH[0], and the Recvlen[0] - 11 bytes from byte 9 go to
		// _exData with that count in _exdataLen[0]. A 20-byte reply gives 9 data bytes. Any
		// exception in this block is swallowed, so the outputs may be only partly set while OK is
		// returned.
		try {
			RCH[0] = RecvBuf[8];
			_exdataLen[0] = Recvlen[0] - 11;
			System.arraycopy(RecvBuf, 9, _exData, 0, Recvlen[0] - 11);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	// 3:发送指令
	public synchronized int K720_SendCmd(byte MacAddr, byte[] p_Cmd, int CmdLen) {
		// Wraps arbitrary command bytes in a frame whose length field is CmdLen and sends it
		// through K720_AckEnq, so no reply data is returned. For 'F','C','7' the frame is STX, two
		// address digits, 00 03, F C 7, ETX and the check byte, 10 bytes in all. SendBuf holds 50
		// bytes, so CmdLen can be at most 43.
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];

		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = (byte) (CmdLen / 256);
		SendBuf[4] = (byte) (CmdLen % 256);

		try {
			System.arraycopy(p_Cmd, 0, SendBuf, 5, CmdLen);
		} catch (Exception e) {
		}
		;

		SendBuf[CmdLen + 5] = 3;
		SendBuf[CmdLen + 6] = CalXOR(SendBuf, CmdLen + 6);
		nSendLen = CmdLen + 7;

		nRet = K720_AckEnq(SendBuf, nSendLen);

		return nRet;
	}

	/**
	 * Command 'R','F'. This reply uses a different status convention: byte 6 must be 'F' and byte
	 * 5 'S' for success. The copy into StateInfo starts at byte 7, one earlier than most methods,
	 * and takes Recvlen[0] - 9 bytes.
	 */
	public synchronized int K720_Query(byte MacAddr, byte[] StateInfo) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'R';
		SendBuf[6] = 'F';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != 'F') {
			return ERR;
		}

		if (RecvBuf[5] != 'S') // 获取状态数据成功
		{
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 7, StateInfo, 0, Recvlen[0] - 9);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Command 'A','P', with the same 'S' and 'F' reply checks and copy from byte 7 as K720_Query.
	 * The movement methods and K720_CheckCardPosition pass a 10-byte array and read its bytes 0 to
	 * 3 as sensor bit masks. When this call fails, StateInfo keeps whatever it held before.
	 */
	public synchronized int K720_SensorQuery(byte MacAddr, byte[] StateInfo) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'A';
		SendBuf[6] = 'P';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != 'F') {
			return ERR;
		}

		if (RecvBuf[5] != 'S') // 获取状态数据成功
		{
			return RecvBuf[8] & 0xff;
		}

		try {
			Log.e(TAG, "Recvlen[0] - 9 = " + (Recvlen[0] - 9));
			System.arraycopy(RecvBuf, 7, StateInfo, 0, Recvlen[0] - 9);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Command 'F','R'. Success requires reply bytes 5 and 6 to echo both sent command bytes, and
	 * then exactly five bytes from byte 7 are copied into StateInfo.
	 */
	public synchronized int K720_CheckSetting(byte MacAddr, byte[] StateInfo) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'F';
		SendBuf[6] = 'R';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[6]) {
			return ERR;
		}

		if (RecvBuf[5] != SendBuf[5]) // 获取状态数据成功
		{
			return RecvBuf[8] & 0xff;
		}

		try {
			Log.e(TAG, "Recvlen[0] - 9 = " + (Recvlen[0] - 9));
			System.arraycopy(RecvBuf, 7, StateInfo, 0, 5);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Sends 'R','S' with its own transfers instead of K720_AckEnq. It uses a fixed 2000 ms write
	 * timeout and an 800 ms wait for the ACK, and requires exactly 64 bytes written for the ENQ as
	 * well. The 64-byte SendBuf is sent as it stands, so everything after the check byte is zero,
	 * and no reply frame is read.
	 */
	public synchronized int K720_AutoTestMac(byte MacAddr) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[64];
		byte[] EnqBuf = new byte[64];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'R';
		SendBuf[6] = 'S';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		Log.e(TAG, "Send:" + K720_Serial.ByteArrayToString(SendBuf, nSendLen));
		
		if (HidHandle == null)
			return HIDDEVICEHASCLOSED;

		nRet = HidHandle.bulkTransfer(epOut, SendBuf, BulkTransfer_Length, WriteTimeOut);
		if (nRet != BulkTransfer_Length) {
			return SENDDATATIMEOUT;
		}

		// receive ACK
		nRet = HidHandle.bulkTransfer(epIn, RecvBuf, BulkTransfer_Length, 800);
		if (nRet < 0) {
			return RECEIVEACKTIMEOUT;
		}
		if (RecvBuf[0] != 0x06) {
			return ACKERR;
		}

		// send ENQ
		EnqBuf[0] = 0x05;
		EnqBuf[1] = SendBuf[1];
		EnqBuf[2] = SendBuf[2];

		nRet = HidHandle.bulkTransfer(epOut, EnqBuf, BulkTransfer_Length, WriteTimeOut);
		if (nRet != BulkTransfer_Length) {
			return SENDDATATIMEOUT;
		}

		return OK;
	}

	/**
	 * Sends 'C','N' and copies the reply payload from byte 8 into StateInfo.
	 */
	public synchronized int K720_GetCountSum(byte MacAddr, byte[] StateInfo) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'C';
		SendBuf[6] = 'N';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;
		
		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		try {
			System.arraycopy(RecvBuf, 8, StateInfo, 0, Recvlen[0] - 10);
		} catch (Exception e) {
		}
		;

		return OK;
	}

	/**
	 * Sends 'C','L' through K720_AckEnq and returns the handshake result.
	 */
	public synchronized int K720_ClearSendCount(byte MacAddr, byte[] StateInfo) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'C';
		SendBuf[6] = 'L';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = K720_AckEnq(SendBuf, nSendLen);
		if (nRet != OK) {
			return nRet;
		}

		return OK;
	}

	public synchronized int K720_ClearRecycleCount(byte MacAddr, byte[] StateInfo) {

		// Returns the K720_AckEnq handshake result; no reply data is read.
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = 'C';
		SendBuf[6] = 'L';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = K720_AckEnq(SendBuf, nSendLen);
		if (nRet != OK) {
			return nRet;
		}

		return OK;
	}

	// 4：发卡
	private synchronized int K720_SendCard(long TimeOut) {
		// Moves a card from the card box to the read position. The first sensor reading decides
		// the checks before the move. Bit 0x04 of byte 0, the transport fault flag in
		// K720_CheckCardPosition, triggers an 'R','S' command and a 1.5 s pause. A card already in
		// the transport (byte 3 bits 0x03) returns HaveCard, and an empty card box (byte 3 bit
		// 0x08) returns CardBoxEmpty. Otherwise 'F','C','7' is sent and the sensors are polled
		// until byte 3 bit 0x02 shows the card at the read position.
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		int nRet = K720_SensorQuery(m_MacAddr, Recv);
		if (nRet != OK) {
			return nRet;
		}

		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2);
			if (nRet != OK) {
				return nRet;
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if ((Recv[3] & 0x03) != 0) {
			return HaveCard;
		}

		if ((Recv[3] & 0x08) == 0x08) {
			return CardBoxEmpty;
		}

		// 送卡到读卡位
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cmd[0] = 'F';
		cmd[1] = 'C';
		cmd[2] = '7';
		nRet = K720_SendCmd(m_MacAddr, cmd, 3);
		if (nRet != OK) {
			return nRet;
		}

		// The timer starts only after the command has been handed over. With the 15000 ms from
		// K720_MoveCard_ex and 300 ms pauses there are at most about 50 polls, and fewer in
		// practice because each query also spends time on USB.
		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		while ((m_endTime - m_startTime) < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();

			// The query result is ignored. A failed poll leaves Recv with the previous reading, so
			// the loop simply carries on until the deadline.
			K720_SensorQuery(m_MacAddr, Recv);
			if ((Recv[3] & 0x02) == 0x02) // 卡片到达读卡位
				break;
		}

		// Decided from the last reading, so a card reported at the read position by the final poll
		// counts as success even if the deadline has passed.
		if ((Recv[3] & 0x02) == 0x02) // 卡片到达读卡位
			return OK;
		else {
			return MoveCardTimeOut;
		}
	}

	// 5：吐卡
	private synchronized int K720_Eject(byte _PM, long TimeOut) {
		// Moves a card that is already in the machine. _PM '0' sends 'F','C','4' and succeeds when
		// byte 3 bits 0x03 read 0x01. Any other _PM sends 'F','C','0' and succeeds when those bits
		// read 0x00, meaning no card on the path. Returns HaveNoCard when the first reading shows
		// no card, and first resets after a transport fault, as K720_SendCard does.
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		int nRet = K720_SensorQuery(m_MacAddr, Recv);
		if (nRet != OK) {
			return nRet;
		}

		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2);
			if (nRet != OK) {
				return nRet;
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if ((Recv[3] & 0x03) == 0x00) {
			return HaveNoCard;
		}

		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 出卡操作
		cmd[0] = 'F';
		cmd[1] = 'C';
		// _PM is compared with the character '0'. K720_MoveCard_ex passes '0' for its case '1' and
		// '1' for its case '2'.
		if (_PM == '0')
			cmd[2] = '4';
		else
			cmd[2] = '0';
		nRet = K720_SendCmd(m_MacAddr, cmd, 3);
		if (nRet != OK) {
			return nRet;
		}

		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		while ((m_endTime - m_startTime) < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();

			K720_SensorQuery(m_MacAddr, Recv);
			if (_PM == '0') {
				if ((Recv[3] & 0x03) == 0x01)
					break;
			} else {
				if ((Recv[3] & 0x03) == 0x00) // 卡片被吐出卡口或者卡片已经不在传送路径上
					break;
			}
		}

		// Only the last reading is checked. If the loop ended at the deadline without the expected
		// bits, MoveCardTimeOut is returned.
		if (_PM == '0') {
			if ((Recv[3] & 0x03) == 0x01)
				return OK;
		} else {
			if ((Recv[3] & 0x03) == 0x00)
				return OK;
		}

		return MoveCardTimeOut;
	}

	// 6:回收到回收盒
	private synchronized int K720_RetainToRetainBox(long TimeOut) {
		// Sends 'C','P' to move the card in the machine to the retain box, then polls until byte 3
		// bits 0x03 show no card. Refuses with HaveNoCard when no card is present, and with
		// RetainBoxFull when byte 0 bit 0x08 (the retain box full flag in K720_CheckCardPosition)
		// is set. The no-card check comes first, so an empty machine reports HaveNoCard even when
		// the box is full.
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		int nRet = K720_SensorQuery(m_MacAddr, Recv);
		if (nRet != OK) {
			return nRet;
		}

		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2);
			if (nRet != OK) {
				return nRet;
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if ((Recv[3] & 0x03) == 0x00) // 机器内无卡
		{
			return HaveNoCard;
		}

		if ((Recv[0] & 0x08) == 0x08) {
			return RetainBoxFull;
		}

		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 回收操作
		cmd[0] = 'C';
		cmd[1] = 'P';
		nRet = K720_SendCmd(m_MacAddr, cmd, 2);
		if (nRet != OK) {
			return nRet;
		}

		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		while ((m_endTime - m_startTime) < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();

			K720_SensorQuery(m_MacAddr, Recv);
			if ((Recv[3] & 0x03) == 0x00) {
				break;
			}
		}

		if ((Recv[3] & 0x03) == 0x00) {
			return OK;
		}
		return MoveCardTimeOut;
	}

	// 7:卡箱回收
	public synchronized int K720_RetainToCardBox(boolean flag, long EnterTimeOut, long TimeOut) {
		// Returns a card to the card box with 'D','B'. A full card box (byte 2 bit 0x08) is
		// refused with CardBoxFull before anything moves. With no card inside, flag false gives
		// HaveNoCard. Flag true first sends 'F','C','8' and waits up to EnterTimeOut for byte 3
		// bit 0x02, returning EnterCardTimeOut if it never appears. The return is complete when
		// byte 3 bits 0x03 read 0x00 within TimeOut.
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		int nRet = K720_SensorQuery(m_MacAddr, Recv);
		if (nRet != OK) {
			return nRet;
		}

		if ((Recv[0] & 0x04) == 0x04) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			cmd[0] = 'R';
			cmd[1] = 'S';
			nRet = K720_SendCmd(m_MacAddr, cmd, 2);
			if (nRet != OK) {
				return nRet;
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if ((Recv[2] & 0x08) == 0x08) // 卡箱满
		{
			return CardBoxFull;
		}

		if ((Recv[3] & 0x03) == 0x00) {
			if (flag == false) {
				return HaveNoCard;
			} else {
				// 卡片到读卡位
				try {
					Thread.sleep(m_sleeptime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cmd[0] = 'F';
				cmd[1] = 'C';
				cmd[2] = '8';
				nRet = K720_SendCmd(m_MacAddr, cmd, 3);
				if (nRet != OK) {
					return nRet;
				}

				m_startTime = System.currentTimeMillis();
				m_endTime = System.currentTimeMillis();
				while ((m_endTime - m_startTime) < EnterTimeOut) {
					try {
						Thread.sleep(m_sleeptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					m_endTime = System.currentTimeMillis();
					K720_SensorQuery(m_MacAddr, Recv);
					if ((Recv[3] & 0x02) == 0x02)
						break;
				}

				// Checked on the last reading only. Once the card has been drawn in, execution
				// falls through to the card-box command below.
				if ((Recv[3] & 0x02) != 0x02) {
					return EnterCardTimeOut;
				}
			}
		}

		// 回收到卡箱
		try {
			Thread.sleep(m_sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cmd[0] = 'D';
		cmd[1] = 'B';
		nRet = K720_SendCmd(m_MacAddr, cmd, 2);
		if (nRet != OK) {
			return nRet;
		}

		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		while ((m_endTime - m_startTime) < TimeOut) {
			try {
				Thread.sleep(m_sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_endTime = System.currentTimeMillis();
			K720_SensorQuery(m_MacAddr, Recv);
			if ((Recv[3] & 0x03) == 0x00) {
				break;
			}
		}

		if ((Recv[3] & 0x03) == 0x00) {
			return OK;
		}

		return MoveCardTimeOut;
	}

	/**
	 * _PM is an ASCII digit. '0' moves a card to the read position, '1' and '2' eject using the
	 * two modes of K720_Eject, '3' retains to the retain box, and '4' returns the card to the card
	 * box without drawing one in. Anything else yields Bad_Parameter. Each call makes a single
	 * attempt with the fixed timeouts above.
	 */
	public synchronized int K720_MoveCard_ex(byte _PM) {
		if (_PM == '0') {
			return K720_SendCard(SendCard_Time);
		} else if (_PM == '1') {
			return K720_Eject((byte) '0', EjectCard_Time);
		} else if (_PM == '2') {
			return K720_Eject((byte) '1', EjectCard_Time);
		} else if (_PM == '3') {
			return K720_RetainToRetainBox(RetainCard_Time);
		} else if (_PM == '4') {
			return K720_RetainToCardBox(false, 0, RetainCard_Time);
		} else {
			return Bad_Parameter;
		}
	}

	/**
	 * Adds one recovery attempt for '1' to '4'. If the first try ends in MoveCardTimeOut,
	 * K720_ForceMove is sent; when it returns OK, the same move is tried once more and the second
	 * result is returned. A failing ForceMove returns its own code instead. Case '0' is never
	 * retried, and other results such as HaveNoCard are returned at once.
	 */
	public synchronized int K720_MoveCard(byte _PM) {
		int nRet = OK;
		
		if (_PM == '0') {
			return K720_MoveCard_ex(_PM);
		}
		
		nRet = K720_MoveCard_ex(_PM);
		if (nRet  == MoveCardTimeOut)
		{
		    Log.i(TAG, "first move card timeout, try to force move to read position...");
		    nRet = K720_ForceMove();
	        
	        if (nRet == OK)
	        {
	            nRet = K720_MoveCard_ex(_PM);
	        }
	        else
	        {
	            Log.e(TAG, "force move to read position failed");
	        }
		}
		
		return nRet ;	
	}

	// 查询卡位
	public synchronized int K720_CheckCardPosition(byte[] DeviceStatus, byte[] TransportStatus, byte[] CardBoxStatus,
			byte[] RetainBoxStatus) {
		// Turns one 'A','P' sensor reading into four status values. Each is taken from the first
		// matching flag in a fixed priority order, so a fault in byte 0 hides any motion flags in
		// byte 1. The arrays are written only when the query succeeds; on failure its code is
		// returned and they are left untouched.
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		int nRet = K720_SensorQuery(m_MacAddr, Recv);
		if (nRet != 0) {
			return nRet;
		}

		if ((Recv[0] & 0x04) == 0x04) // 传送路径故障
        {
			DeviceStatus[0] = FAULT;
        }
		else if ((Recv[0] & 0x02) == 0x02) // 准备失败
        {
			DeviceStatus[0] = READY_FAILED;
        }
		else if ((Recv[1] & 0x08) == 0x08) // 正在送卡
        {
			DeviceStatus[0] = SENDINGCARD;
        }
		else if ((Recv[1] & 0x04) == 0x04) // 正在回收卡
        {
			DeviceStatus[0] = RETAININGCARD;
        }
		else if ((Recv[1] & 0x02) == 0x02) // 送卡失败
        {
			DeviceStatus[0] = SENDCARD_FAILED;
        }
		else if ((Recv[1] & 0x01) == 0x01) // 回收卡失败
        {
			DeviceStatus[0] = RETAINCARD_FAILED;
        }
		else
        {
			DeviceStatus[0] = IDLE;
        }

		// Transport status is always set. When neither overlap nor jam is flagged, byte 3 bits
		// 0x03 read 2 or 3 for present, 0 for no card and 1 for entering.
		if ((Recv[2] & 0x04) == 0x04) // 重叠卡
        {
			TransportStatus[0] = OVERLAP;
        }
		else if ((Recv[2] & 0x02) == 0x02) // 卡堵
        {
			TransportStatus[0] = JAM;
        }
		else if ((Recv[3] & 0x02) == 0x02) // 卡片在在读卡位
        {
			TransportStatus[0] = MEDIAPRESENT;
        }
		else if ((Recv[3] & 0x03) == 0x00) // 无卡
        {
			TransportStatus[0] = MEDIANOTPRESENT;
        }
		else if ((Recv[3] & 0x03) == 0x01) // 卡正在读卡位
        {
			TransportStatus[0] = MEDIAENTERING;
        }

		// By the time the last branch is reached its condition is always true, so the card box
		// status is always set. Bytes 0, 2 and 3 all zero give CARDBOXMORE. Setting only bit 0x01
		// of byte 0 gives CARDBOXNOTFULL. Bit 0x08 of byte 3 overrides everything and gives
		// CARDBOXEMPTY.
		if ((Recv[3] & 0x08) == 0x08) // 卡箱无卡
        {
			CardBoxStatus[0] = CARDBOXEMPTY;
        }
		else if ((Recv[2] & 0x01) == 0x01) // 卡箱少卡
        {
			CardBoxStatus[0] = CARDBOXLESS;
        }
		else if (((Recv[0] & 0x01) == 0x01) && ((Recv[2] & 0x08) == 0x00)) // 卡箱未满
        {
			CardBoxStatus[0] = CARDBOXNOTFULL;
        }
		else if ((Recv[2] & 0x08) == 0x08) // 卡箱满
        {
			CardBoxStatus[0] = CARDBOXFULL;
        }
		else if (((Recv[3] & 0x08) == 0x00) && ((Recv[2] & 0x01) == 0x00)) // 卡箱多卡
        {
			CardBoxStatus[0] = CARDBOXMORE;
        }

		if ((Recv[0] & 0x08) == 0x08) // 回收盒满
        {
			RetainBoxStatus[0] = RETAINBOXFULL;
        }
		else
        {
			RetainBoxStatus[0] = RETAINBOXNOTFULL;
        }

		return nRet;
	}

	// ISO15693 卡操作

	public synchronized int K720_15693GetUid(byte MacAddr, byte[] Uid) {

		// The ISO15693 operations use the 'H' command group, and the sub-header selects the
		// operation. The else branch for the address digits relies on the range check for 10 to
		// 15. Command 'H','0' takes no data. An 'N' reply with error byte 0 is reported as
		// Bad_Parameter rather than as the raw code.
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[10];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
        {
			return Bad_Parameter;
        }

		if ((MacAddr >= 0) && (MacAddr <= 9))
        {
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
        }
		else
        {
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

		SendBuf[3] = 0; // LengthHB
		SendBuf[4] = 0x02; // LengthLB
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '0'; // Sub-header
		SendBuf[7] = (byte) ETX;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

        if (RecvBuf[5] == 'N')
        {
            if (RecvBuf[8] == 0x00)
                return Bad_Parameter;	
        }

		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}

		// Copies Recvlen - 10 bytes from byte 8 with CopyArray, which is unguarded, so Uid must
		// hold that many bytes; an 18-byte reply yields 8 bytes.
		CopyArray(Uid, 0, RecvBuf, 8, msgDataLen[0] - 10);

		return OK;
	}
	
	/**
	 * Reads BlockLen blocks starting at BlockAddr with 'H','1'. With bUid, the flag byte becomes
	 * 0x22 and eight UID bytes are inserted at positions 8 to 15, shifting every later field by n
	 * = 8. Without it, the flag is 0x02 and the frame is 12 bytes. The length field 5 + n covers
	 * header, sub-header, flag, address and count, plus the UID.
	 */
	public synchronized int K720_15693ReadData(byte MacAddr, boolean bUid, byte[] Uid, byte BlockAddr, byte BlockLen, byte[] _BlockData, byte[] ReadBlockLen) {
		 
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[30];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
        {
			return Bad_Parameter;
        }

		if ((MacAddr >= 0) && (MacAddr <= 9))
        {
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
        }
		else
        {
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = 0; // LengthHB
		SendBuf[4] = (byte) (5+n); // LengthLB
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '1'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		
		SendBuf[8+n] = BlockAddr;
		SendBuf[9+n] = BlockLen;
		SendBuf[10+n] = (byte) ETX;
		SendBuf[11+n] = CalXOR(SendBuf, 11+n);
		nSendLen = 12+n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

			// RecvLen is the reply's length field and counts bytes 5 to RecvLen + 4. The block data
			// is bytes 8 to RecvLen + 3, and the final counted byte holds the number of blocks
			// read. With RecvLen 12 that is 8 data bytes, with the count at byte 16. CopyArray is
			// unguarded, so _BlockData must hold RecvLen - 4 bytes.
			int RecvLen = (RecvBuf[3]&0xff)*256+(RecvBuf[4]&0xff);
			CopyArray(_BlockData, 0, RecvBuf, 8, RecvLen - 4);
			ReadBlockLen[0] = RecvBuf[RecvLen+4];

		return OK;
	}

	/**
	 * Writes BlockLen four-byte blocks. The length field is 5 + n + BlockLen * 4, and the data
	 * follows the count byte. Without a UID and with BlockLen 2, the length field is 13 and the
	 * frame 20 bytes. SendBuf limits BlockLen to 72 without a UID and 70 with one.
	 */
	public synchronized int K720_15693WriteData(byte MacAddr, boolean bUid, byte[] Uid, byte BlockAddr, byte BlockLen, byte[] _BlockData, byte[] WriteBlockLen) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
        {
			return Bad_Parameter;
        }

		if ((MacAddr >= 0) && (MacAddr <= 9))
        {
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
        }
		else
        {
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
        }

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((5 + n + (BlockLen*4)) / 256);
		SendBuf[4] = (byte) ((5 + n + (BlockLen*4)) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '2'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+n] = BlockAddr;
		SendBuf[9+n] = BlockLen;
		try {
			System.arraycopy(_BlockData, 0, SendBuf, 10+n, BlockLen*4);
		} catch (Exception e) {
			return Bad_Parameter;
		}
		SendBuf[10+n+(BlockLen*4)] = (byte) ETX;
		SendBuf[11+n+(BlockLen*4)] = CalXOR(SendBuf, 11+n+(BlockLen*4));
		nSendLen = 12+n+(BlockLen*4);

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

			// On success, reply byte 8 is reported through WriteBlockLen[0].
			WriteBlockLen[0] = RecvBuf[8];
			
		return OK;
	}
	
	/**
	 * Sends 'H','3' with only the flag byte and the optional UID, so the length field is 3 + n and
	 * the frame 10 or 18 bytes.
	 */
	public synchronized int K720_15693ChooseCard(byte MacAddr, boolean bUid, byte[] Uid) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((3+n) / 256);
		SendBuf[4] = (byte) ((3+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '3'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+n] = (byte) ETX;
		SendBuf[9+n] = CalXOR(SendBuf, 9+n);
		nSendLen = 10+n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

		return OK;
	}
	
	/**
	 * Sends 'H','4' with the same body as K720_15693ChooseCard. On success exactly 15 bytes from
	 * reply byte 8 are copied into Message. If Message holds fewer than 15 bytes, it is left
	 * untouched and Bad_Parameter is returned.
	 */
	public synchronized int K720_15693GetMessage(byte MacAddr, boolean bUid, byte[] Uid, byte[] Message) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ( (3+n) / 256);
		SendBuf[4] = (byte) ((3+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '4'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+n] = (byte) ETX;
		SendBuf[9+n] = CalXOR(SendBuf, 9+n);
		nSendLen = 10+n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

			try {
				System.arraycopy(RecvBuf, 8, Message, 0, 15);
			} catch (Exception e) {
				return Bad_Parameter;
			}

		return OK;
	}
	
	/**
	 * Sends 'H','5' with the same request layout and reply parsing as K720_15693ReadData. The
	 * per-block bytes go into BlockLockStatus through a guarded arraycopy, and the final counted
	 * byte goes into ReadBlockLen[0].
	 */
	public synchronized int K720_15693ReadSafeBit(byte MacAddr, boolean bUid, byte[] Uid, byte BlockAddr, byte BlockLen, byte[] ReadBlockLen,byte[] BlockLockStatus) {   
		

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((5+n) / 256);
		SendBuf[4] = (byte) ((5+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '5'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;   
		
		SendBuf[8+n] = BlockAddr;
		SendBuf[9+n] = BlockLen;                    //开始块号、块数目
		SendBuf[10+n] = (byte) ETX;
		SendBuf[11+n] = CalXOR(SendBuf, 11+n);  //bcc校验
		nSendLen = 12 + n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}
	        int ReLen = (RecvBuf[3]&0xff)*256+(RecvBuf[4]&0xff);
	        
			try {
				System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen - 4);
			} catch (Exception e) {
				return Bad_Parameter;
			}
			ReadBlockLen[0] = RecvBuf[4+ReLen];

		return OK;                     
	}
	
	/**
	 * Sends 'H','6' with one value byte after the optional UID, so the length field is 4 + n and
	 * the frame 11 or 19 bytes.
	 */
	public synchronized int K720_15693WriteDSFID(byte MacAddr, boolean bUid, byte[] Uid, byte WriteBit) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((4+n) / 256);
		SendBuf[4] = (byte) ((4+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '6'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+n] = WriteBit;                    //待写入值
		SendBuf[9+n] = (byte) ETX; 
		SendBuf[10+n] = CalXOR(SendBuf, 10+n);

		nSendLen = 11 + n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

		return OK;                     
	}
	
	/**
	 * Same layout as K720_15693WriteDSFID, with sub-header '7'.
	 */
	public synchronized int K720_15693WriteAFI(byte MacAddr, boolean bUid, byte[] Uid, byte WriteBit) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((4+n) / 256);
		SendBuf[4] = (byte) ((4+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '7'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+n] = WriteBit;                    //待写入值
		SendBuf[9+n] = (byte) ETX; 
		SendBuf[10+n] = CalXOR(SendBuf, 10+n);

		nSendLen = 11 + n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

		return OK;                     
	}
	
	/**
	 * Same one-value-byte layout with sub-header ':', where the byte is LockAddress.
	 */
	public synchronized int K720_15693LockBlock(byte MacAddr, boolean bUid, byte[] Uid, byte LockAddress) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((4+n) / 256);
		SendBuf[4] = (byte) ((4+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = ':'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;  
		SendBuf [8 + n] = LockAddress;                    //待lock值
		SendBuf [9 + n] = (byte) ETX; 
		SendBuf [10 + n] = CalXOR(SendBuf, 10+n);

		nSendLen = 11 + n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

		return OK;                     
	}
	
	/**
	 * Sends 'H',';' with no value byte, like K720_15693ChooseCard.
	 */
	public synchronized int K720_15693LockAFI(byte MacAddr, boolean bUid, byte[] Uid) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((3+n) / 256);
		SendBuf[4] = (byte) ((3+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = ';'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+n] = (byte) ETX; 
		SendBuf[9+n] = CalXOR(SendBuf, 9+n); 

		nSendLen = 10 + n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

		return OK;                     
	}
	
	/**
	 * Sends 'H','<' with no value byte.
	 */
	public synchronized int K720_15693LockDSFID(byte MacAddr, boolean bUid, byte[] Uid) {

		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int[] msgDataLen = new int[2];

		SendBuf[0] = STX;

		if ((MacAddr < 0) || (MacAddr > 15))
		{
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9))
		{
			SendBuf[1] = '0'; // 转换地址为ASCII
			SendBuf[2] = (byte) ('0' + MacAddr);
		}
		else
		{
			SendBuf[1] = '1'; // 转换地址为ASCII
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		int n = 0;
		if (bUid)
			n = 8;
		else
			n = 0;
		

		SendBuf[3] = (byte) ((3+n) / 256);
		SendBuf[4] = (byte) ((3+n) % 256);
		SendBuf[5] = 'H'; // Header
		SendBuf[6] = '<'; // Sub-header
		if (bUid)
		{
			SendBuf[7] = 0x22;
			try {
				System.arraycopy(Uid, 0, SendBuf, 8, 8);
			} catch (Exception e) {
				return Bad_Parameter;
			}
		}
		else
			SendBuf[7] = 0x02;
		SendBuf[8+n] = (byte) ETX; 
		SendBuf[9+n] = CalXOR(SendBuf, 9+n); 

		nSendLen = 10 + n;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, msgDataLen); // 发送命令
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}

		 if (RecvBuf[5] == 'N')
	        {
	            if (RecvBuf[8] == 0x00)
	                return Bad_Parameter;	
	        }

			if (RecvBuf[5] != 'P') {
				return RecvBuf[8] & 0xff;
			}

		return OK;                     
	}
	
	/**
	 * Command '1','3' carries no data and is answered through the normal 'P' check. K720_MoveCard
	 * sends it via K720_ForceMove before retrying a timed-out movement.
	 */
	public synchronized int K720_ForceMove_ex(byte MacAddr) {
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];

		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '1';
		SendBuf[6] = '3';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}
		return OK;
	}
	
	/**
	 * Command '1','1'. On success, Recvlen[0] - 10 bytes from reply byte 8 go into status by the
	 * usual guarded copy.
	 */
	public synchronized int K720_checkstatus_ex(byte MacAddr, byte[] status) {
		int re = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '1';
		SendBuf[6] = '1';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		re = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (re != OK) {
			return re;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}
		else
		{
			 try
		        {
		            System.arraycopy(RecvBuf, 8, status, 0, Recvlen[0] - 10);
		        }
		        catch (Exception e)
		        {
		        }
		        ;
		}

		return OK;
	}
	
	/**
	 * Command '1','2'; otherwise identical to K720_checkstatus_ex.
	 */
	public synchronized int K720_checkstatusvoltage_ex(byte MacAddr, byte[] status) {
		int re = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '1';
		SendBuf[6] = '2';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		re = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (re != OK) {
			return re;
		}
		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}
		else
		{
			 try
		        {
		            System.arraycopy(RecvBuf, 8, status, 0, Recvlen[0] - 10);
		        }
		        catch (Exception e)
		        {
		        }
		        ;
		}

		return OK;
	}
	
	/**
	 * Uses m_MacAddr so that K720_MoveCard can call it without an address.
	 */
	public synchronized int K720_ForceMove() {
		return K720_ForceMove_ex(m_MacAddr);
	}
	
	/**
	 * Tries K720_checkstatus_ex up to three times on m_MacAddr, pausing 200 ms after each failure,
	 * and returns the last result. Two failures followed by a success return OK after about 400 ms
	 * of pauses. The pause also follows a third failure before returning.
	 */
	public synchronized int K720_checkstatus(byte[] status) {
		int re = OK;
		for (int i = 0; i < 3; i++) {
			re = K720_checkstatus_ex(m_MacAddr, status);
			if (re == 0) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		return re;
	}
	
	/**
	 * Same three-attempt retry, around K720_checkstatusvoltage_ex.
	 */
	public synchronized int K720_checkvoltage(byte[] status) {
		int re = OK;
		for (int i = 0; i < 3; i++) {
			re = K720_checkstatusvoltage_ex(m_MacAddr, status);
			if (re == 0) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		return re;
	}
	
	/**
	 * Command '4','1'. On success the reply payload from byte 8 is copied into cardtype.
	 */
	public synchronized int K720_AutoTestRFIDCard(byte MacAddr,byte[] cardtype) {
		int nRet = OK;
		int nSendLen = OK;

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		int[] Recvlen = new int[2];
		if ((MacAddr < 0) || (MacAddr > 15)) {
			return Bad_Parameter;
		}

		if ((MacAddr >= 0) && (MacAddr <= 9)) {
			SendBuf[1] = 0x30;
			SendBuf[2] = (byte) (0x30 + MacAddr);
		}
		if ((MacAddr >= 10) && (MacAddr <= 15)) {
			SendBuf[1] = 0x31;
			SendBuf[2] = (byte) (0x30 + MacAddr - 10);
		}

		SendBuf[0] = STX;
		SendBuf[3] = 0;
		SendBuf[4] = 2;
		SendBuf[5] = '4';
		SendBuf[6] = '1';
		SendBuf[7] = 3;
		SendBuf[8] = CalXOR(SendBuf, 8);
		nSendLen = 9;

		nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
		if (nRet != OK) {
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5]) {
			return ERR;
		}
		if (RecvBuf[5] != 'P') {
			return RecvBuf[8] & 0xff;
		}
		else
		{
			 try
		        {
		            System.arraycopy(RecvBuf, 8, cardtype, 0, Recvlen[0] - 10);
		        }
		        catch (Exception e)
		        {
		        }
		        ;
		}
		
		return OK;
	}
}

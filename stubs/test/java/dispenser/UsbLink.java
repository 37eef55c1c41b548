/*
 * Stand-in for the USB cable (part of the dispenser stand-in): a Robolectric shadow of
 * UsbDeviceConnection whose bulk transfers carry the drivers' bytes to and from the dispenser
 * stand-in in 64-byte packets, and the registration of the dispenser as a UsbDevice (vendor 0x5131,
 * product 0x2007, interface 0 with endpoint 0 IN and endpoint 1 OUT). Tests name it in
 * @Config(shadows = UsbLink.class) and call attach() first.
 */
package dispenser;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbLink extends ShadowUsbDeviceConnection {

	static final int PACKET = 64;

	private static Dispenser device;
	private static final ArrayDeque<byte[]> in = new ArrayDeque<>();

	/** Plugs the dispenser in: registers it with the UsbManager, permission granted. */
	public static void attach(Context context, Dispenser dispenser) {
		device = dispenser;
		in.clear();
		UsbInterface usbInterface = new UsbInterface(0, 0, "dispenser", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "dispenser", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x5131, 0x2007, 0, 0, 0,
				"stand-in", "dispenser", "1.0", new UsbConfiguration[] { configuration }, "1",
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			if (buffer[0] == Dispenser.STX)
				in.clear();
			for (int i = 0; i < length; i++) {
				byte[] answer = device.input(buffer[i]);
				for (int p = 0; answer != null && p < answer.length; p += PACKET)
					in.add(Arrays.copyOfRange(answer, p, p + PACKET));
			}
			return length;
		}
		byte[] packet = in.poll();
		if (packet == null)
			return -1;
		System.arraycopy(packet, 0, buffer, 0, Math.min(length, PACKET));
		return PACKET;
	}
}

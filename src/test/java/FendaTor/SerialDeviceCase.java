/*
 * Base class for the serial driver tests. Before each test it resets K720_Serial's static address,
 * puts a new Dispenser behind a SerialLink and opens the driver on its port. After each test it
 * closes the driver first, then the link.
 */
package FendaTor;

import static org.junit.Assert.assertEquals;

import dispenser.Dispenser;
import dispenser.SerialLink;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** K720_Serial opened on the dispenser stand-in over a fresh pty for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SerialDeviceCase {

	protected final Dispenser device = new Dispenser();
	protected final K720_Serial k720 = new K720_Serial();
	protected final String[] info = new String[2];
	protected SerialLink link;

	@Before
	public void open() throws Exception {
		// m_MacAddr is static. Without this reset, a test that set another address, such as
		// AutoTestMac to 3, would leave the next test talking to that address.
		K720_Serial.m_MacAddr = 0;
		link = new SerialLink(device);
		assertEquals(0, k720.K720_CommOpen(link.port()));
	}

	@After
	public void close() throws Exception {
		// The driver is closed before the link, so it still holds the port while closing.
		k720.K720_CommClose();
		link.close();
	}
}

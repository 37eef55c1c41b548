/*
 * Tests K720_Serial's port handling, addressing, status, card movement, raw commands, machine ID
 * and counters against a Dispenser on the pty that SerialDeviceCase opens. The counting tests pass
 * a Context through CopyContext, after which dispenses and ejects are tallied in the MyPrefs
 * SharedPreferences. They reset CopyContext to null at the end so that later tests run without
 * local counting.
 */
package FendaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import dispenser.Dispenser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class K720SerialTest extends SerialDeviceCase {

	@Test
	public void portOpensAnswersAndCloses() {
		String[] dll = new String[1];
		assertEquals(0, k720.K720_GetDllVersion(dll));
		assertEquals("k720 android v20260310", dll[0]);
		assertEquals(0, k720.K720_SensorQuery((byte) 0, new byte[4], info));
		assertEquals(0, k720.K720_CommClose());
	}

	@Test
	public void openingAMissingPortFailsInEveryVersion() {
		// The port name with a suffix names no node. Every open variant, including those of the
		// two other driver classes, answers -101.
		String missing = link.port() + "-missing";
		assertEquals(-101, k720.K720_CommOpen(missing));
		assertEquals(-101, k720.K720_CommOpenWithBaud(missing, 115200));
		assertEquals(-101, new K720_Serial_20250805().K720_CommOpen(missing));
		assertEquals(-101, new K720_Serial_back().K720_CommOpen(missing));
	}

	@Test
	public void autoTestMacSetsTheAddressThatAnswers() {
		// The device answers only at address 3. The failed test at 5 leaves the static m_MacAddr
		// at 0, and only a successful test stores its address for later calls.
		device.address = 3;
		assertNotEquals(0, k720.K720_AutoTestMac((byte) 5, info));
		assertEquals(0, K720_Serial.m_MacAddr);
		assertEquals(0, k720.K720_AutoTestMac((byte) 3, info));
		assertEquals(3, K720_Serial.m_MacAddr);
		assertEquals(0, k720.K720_SensorQuery((byte) 3, new byte[4], info));
	}

	@Test
	public void getVersionReturnsTheDeviceText() {
		// The buffer is sized to the version text, so no padding has to be trimmed before
		// comparing.
		byte[] version = new byte[device.version.length()];
		assertEquals(0, k720.K720_GetVersion((byte) 0, version, info));
		assertEquals(device.version, new String(version, StandardCharsets.US_ASCII));
	}

	@Test
	public void statusFollowsTheChannelAndTheBox() {
		byte[] dev = new byte[1], channel = new byte[1], box = new byte[1], retain = new byte[1];
		assertEquals(0, k720.K720_CheckCardPosition(dev, channel, box, retain));
		assertArrayEquals(new byte[] { '0', '3', '2', '0' }, new byte[] { dev[0], channel[0], box[0], retain[0] });

		// With one card, the dispense empties the box. The channel byte changes from '3' to '2'
		// and the box byte from '2' to '0', and the test pins sensor byte 3 to 0x0A.
		device.boxCount = 1;
		assertEquals(0, k720.K720_MoveCard((byte) '0'));
		assertEquals(0, k720.K720_CheckCardPosition(dev, channel, box, retain));
		assertArrayEquals(new byte[] { '0', '2', '0', '0' }, new byte[] { dev[0], channel[0], box[0], retain[0] });
		byte[] sensors = new byte[4];
		assertEquals(0, k720.K720_SensorQuery((byte) 0, sensors, info));
		assertEquals(0x08 | 0x02, sensors[3]);
	}

	@Test
	public void movesCardsAndRefusesWhatTheStateForbids() {
		// Traces one card path after another. An eject with no card fails. A dispense leaves 1
		// card in the box, the card goes to the front, ForceMove brings it back, and '4' returns
		// it, making 2. A dispense and a retain follow, then a dispense and an eject, leaving 0
		// cards, so the last dispense fails with 0xa0, the card-box-empty code.
		device.boxCount = 2;
		assertEquals(0xa4, k720.K720_MoveCard((byte) '2'));
		assertEquals(0, k720.K720_MoveCard((byte) '0'));
		assertEquals(Dispenser.READ, device.position);
		assertEquals(1, device.boxCount);
		assertEquals(0, k720.K720_MoveCard((byte) '1'));
		assertEquals(Dispenser.FRONT, device.position);
		assertEquals(0, k720.K720_ForceMove());
		assertEquals(Dispenser.READ, device.position);
		assertEquals(0, k720.K720_MoveCard((byte) '4'));
		assertEquals(2, device.boxCount);
		assertEquals(0, k720.K720_MoveCard((byte) '0'));
		assertEquals(0, k720.K720_MoveCard((byte) '3'));
		assertEquals(1, device.retainCount);
		assertEquals(Dispenser.NONE, device.position);
		assertEquals(0, k720.K720_MoveCard((byte) '0'));
		assertEquals(0, k720.K720_MoveCard((byte) '2'));
		assertEquals(Dispenser.NONE, device.position);
		assertEquals(0xa0, k720.K720_MoveCard((byte) '0'));
	}

	@Test
	public void sendCmdMovesTheCard() {
		// The raw bytes 'F','C','7' with length 3 move a card just as MoveCard('0') does, leaving
		// 19 cards in the box.
		assertEquals(0, k720.K720_SendCmd((byte) 0, new byte[] { 'F', 'C', '7' }, 3, info));
		assertEquals(Dispenser.READ, device.position);
		assertEquals(19, device.boxCount);
	}

	@Test
	public void machineIdIsSetAndReadBackAndTheDateRead() {
		byte[] length = new byte[1], data = new byte[64];
		assertEquals(0, k720.K720_SetMachineIDNum((byte) 4, new byte[] { 'T', 'T', '0', '7' }));
		// Length 8 with a one-byte array is refused with -200.
		assertEquals(-200, k720.K720_SetMachineIDNum((byte) 8, new byte[] { 'X' }));
		assertEquals(0, k720.K720_GetMachineIDNum(length, data));
		assertEquals("TT07", new String(data, 0, length[0], StandardCharsets.US_ASCII));
		assertEquals(0, k720.K720_GetMachineDate(length, data));
		assertArrayEquals(device.date, Arrays.copyOf(data, length[0]));
	}

	@Test
	public void readCountAndLocalCountingUploadOnTheTenthSend() {
		// Ten dispenses and nine ejects, since the tenth card is not ejected, add 10 and 9 to the
		// device's 100 and 50, giving 110 and 59. The first dispense leaves sendcount at 1 in the
		// preferences. After the tenth dispense, both stored counts are back at 0.
		device.counters = new long[] { 100, 50, 7, 3 };
		long[] sent = new long[1], ejected = new long[1], retained = new long[1], toBox = new long[1];
		assertEquals(0, k720.K720_ReadCount(sent, ejected, retained, toBox));
		assertArrayEquals(new long[] { 100, 50, 7, 3 }, new long[] { sent[0], ejected[0], retained[0], toBox[0] });

		Context context = RuntimeEnvironment.getApplication();
		K720_Serial.CopyContext(context);
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		for (int i = 1; i <= 10; i++) {
			assertEquals(0, k720.K720_MoveCard((byte) '0'));
			if (i == 1)
				assertEquals(1, prefs.getLong("sendcount", 0));
			if (i < 10)
				assertEquals(0, k720.K720_MoveCard((byte) '2'));
		}
		assertEquals(0, k720.K720_ReadCount(sent, ejected, retained, toBox));
		assertArrayEquals(new long[] { 110, 59, 7, 3 }, new long[] { sent[0], ejected[0], retained[0], toBox[0] });
		assertEquals(0, prefs.getLong("sendcount", -1));
		assertEquals(0, prefs.getLong("ejectcount", -1));
		K720_Serial.CopyContext(null);
	}

	@Test
	public void localCountsKeepTheIdWhenItsReadFailsAndRestartOnANewDispenser() {
		Context context = RuntimeEnvironment.getApplication();
		K720_Serial.CopyContext(context);
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// One dispense and eject store the dispenser's id in the preferences.
		assertEquals(0, k720.K720_MoveCard((byte) '0'));
		assertEquals(0, k720.K720_MoveCard((byte) '2'));
		String id = prefs.getString("id", null);
		// Moving the device to address 5 leaves the driver, still at 0, with no answer. The failed
		// move must keep the stored id.
		device.address = 5;
		assertNotEquals(0, k720.K720_MoveCard((byte) '0'));
		assertEquals(id, prefs.getString("id", null));

		device.address = 0;
		// A dispenser with another machine ID restarts the local counts. This dispense makes
		// sendcount 1, and the eject made before for the old id no longer counts, so ejectcount is
		// 0.
		device.machineId = "K720-000999".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0, k720.K720_MoveCard((byte) '0'));
		assertEquals(1, prefs.getLong("sendcount", -1));
		assertEquals(0, prefs.getLong("ejectcount", -1));
		K720_Serial.CopyContext(null);
	}
}

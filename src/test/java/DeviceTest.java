/*
 * Drives Device against a ShadowFtdiChip and checks what the chip records. It covers the port
 * settings sent by open, a command looped back through bulk OUT and IN, and refused commands
 * before open and after close. A third test goes through D2xxManager and FT_Device directly to
 * check the baud divisor for 9600.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device's jobs on a stand-in chip: open, exchange a command, close.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void opensAt115200And8N1AndLoopsCommandsBack()
	{
		ShadowFtdiChip chip = ShadowFtdiChip.attach(mContext, "CSFRT-0001", 0x1000);
		Device device = new Device(mContext);
		byte[] command = {0x10, 0x20, 0x30};
		byte[] answer = new byte[3];

		// Before open, the test expects -1 from sendCommand.
		assertEquals(-1, device.sendCommand(command, answer, 100));
		assertEquals(0, device.open());
		// The divisor for 115200 is (24000000 + 57600) / 115200 = 208 eighths, and 208 >> 3 = 26 =
		// 0x1A. Because 208 & 7 = 0, the fraction code is 0, so the value is 0x001A and the index
		// is 0.
		assertEquals(0x001A, chip.mBaudValue);
		assertEquals(0, chip.mBaudIndex);
		// 8 data bits, no parity (bits 8-10), 1 stop bit (bits 11-12)
		assertEquals(8, chip.mDataValue);
		assertEquals(0, chip.mFlowValue);
		assertEquals(0, chip.mFlowIndex);

		assertEquals(0, device.sendCommand(command, answer, 1000));
		assertArrayEquals(command, answer);
		// The chip echoes only three bytes, so a four-byte answer cannot fill, and the test
		// expects -2.
		assertEquals(-2, device.sendCommand(command, new byte[4], 100));
		// bytes beyond the answer stay for the next one
		assertEquals(0, device.sendCommand(command, new byte[2], 1000));
		byte[] rest = new byte[1];
		// An empty command sends nothing, and the answer is the 0x30 left over from the two-byte
		// exchange.
		assertEquals(0, device.sendCommand(new byte[0], rest, 100));
		assertEquals(0x30, rest[0]);

		// A second close must be harmless.
		device.close();
		device.close();
		assertEquals(-1, device.sendCommand(command, answer, 100));
	}

	@Test
	public void openFailsWithoutAnXSeriesDeviceWithTheSerialPrefix()
	{
		Device device = new Device(mContext);

		assertEquals(-1, device.open());
		// Neither chip has both traits. The first has the prefix but bcdDevice 7.00, which
		// getDeviceType maps to FT_DEVICE_2232H. The second is X-series, but its serial number
		// starts otherwise.
		ShadowFtdiChip.attach(mContext, "CSFRT-0002", 0x0700);
		ShadowFtdiChip.attach(mContext, "OTHER-0003", 0x1000);
		assertEquals(-1, device.open());
	}

	@Test
	public void baudDivisorPutsTheEighthsCodeInBits14To16() throws Exception
	{
		ShadowFtdiChip chip = ShadowFtdiChip.attach(mContext, "CSFRT-0004", 0x1000);
		D2xxManager manager = D2xxManager.getInstance(mContext);
		manager.createDeviceInfoList(mContext);
		FT_Device ftDevice = manager.openByIndex(mContext, 0);

		assertEquals(true, ftDevice.setBaudRate(9600));
		// For 9600, (24000000 + 4800) / 9600 = 2500. 2500 >> 3 = 312 = 0x138, and 2500 & 7 = 4
		// picks code 1, giving 1 << 14 = 0x4000 and a total of 0x4138.
		assertEquals(0x4138, chip.mBaudValue);
		// an X-series device has no FT2232H EEPROM
		assertNull(ftDevice.eepromRead());
		ftDevice.close();
	}
}

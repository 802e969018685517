/*
 * Checks the EEPROM path of FT_Device on a ShadowFtdiChip attached with bcdDevice 0x0700. It
 * covers a blank EEPROM reading as the defaults, a round trip of the settings fields, refused
 * writes that leave every word untouched, the checksum word, and user area sizes that follow the
 * string descriptors. Each test opens index 0 in openFt2232h, and assertFieldsEqual compares
 * public fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.ftdi.j2xx.FT_EEPROM;
import com.ftdi.j2xx.FT_EEPROM_2232HPQ;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EEPROM jobs of an FT2232H, reached through FT_Device on a stand-in chip.
 */
@RunWith(RobolectricTestRunner.class)
public class FtDeviceEepromTest
{
	private ShadowFtdiChip mChip;
	private FT_Device mDevice;

	@Before
	public void openFt2232h() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		mChip = ShadowFtdiChip.attach(context, "FT2232H-0001", 0x0700);
		D2xxManager manager = D2xxManager.getInstance(context);
		// Exactly one listed device makes index 0 the chip just attached.
		assertEquals(1, manager.createDeviceInfoList(context));
		mDevice = manager.openByIndex(context, 0);
	}

	@Test
	public void blankEepromReadsAsTheDefaults() throws Exception
	{
		assertFieldsEqual(new FT_EEPROM_2232HPQ(), mDevice.eepromRead());
	}

	@Test
	public void programmedSettingsReadBack() throws Exception
	{
		FT_EEPROM_2232HPQ written = new FT_EEPROM_2232HPQ();
		written.A_UART = false;
		written.A_FIFO = true;
		written.A_LoadVCP = true;
		written.A_LoadD2XX = false;
		written.B_UART = false;
		written.B_FastSerial = true;
		written.PowerSaveEnable = true;
		written.AL_DriveCurrent = 3;
		written.AH_DriveCurrent = 1;
		written.BL_DriveCurrent = 2;
		written.BH_DriveCurrent = -1;
		written.AL_SlowSlew = true;
		written.AH_SchmittInput = true;
		written.BL_SlowSlew = true;
		written.BH_SchmittInput = true;
		written.TPRDRV = 2;
		// setUSBConfig keeps MaxPower / 2 in one byte, so 100 is stored as 50 and getUSBConfig
		// doubles it back. An odd value would lose its low bit.
		written.MaxPower = 100;
		written.SelfPowered = true;
		written.PullDownEnable = true;
		written.SerNumEnable = true;
		written.Manufacturer = "Maker";
		written.Product = "Board";
		written.SerialNumber = "CSFRT-0001";

		assertEquals(0, mDevice.eepromWrite(written));
		// readEeprom starts from the defaults, so the UART flags stay set beside the mode it reads.
		written.A_UART = true;
		written.B_UART = true;
		written.BH_DriveCurrent = 0;
		assertFieldsEqual(written, mDevice.eepromRead());
	}

	@Test
	public void refusedSettingsLeaveTheEepromAsItWas()
	{
		// The copy is taken before any write, so the last assertion shows that no refused write
		// reached a single word.
		int[] before = mChip.mEeprom.clone();
		FT_EEPROM_2232HPQ settings = new FT_EEPROM_2232HPQ();
		settings.VendorId = 0;

		assertEquals(2, mDevice.eepromWrite(settings));
		// A plain FT_EEPROM is the wrong class for this device and gives 1.
		assertEquals(1, mDevice.eepromWrite(new FT_EEPROM()));
		// a product name too long for the string area
		settings = new FT_EEPROM_2232HPQ();
		settings.Product = "Robot controller board, second revision, with two motor ports";
		assertEquals(1, mDevice.eepromWrite(settings));
		assertArrayEquals(before, mChip.mEeprom);
	}

	@Test
	public void userAreaFollowsTheSerialNumberString()
	{
		FT_EEPROM_2232HPQ settings = new FT_EEPROM_2232HPQ();
		settings.SerNumEnable = true;
		settings.SerialNumber = "CSFRT-0001";
		assertEquals(0, mDevice.eepromWrite(settings));
		// checksum of words 0-126
		assertEquals(0x707F, mChip.mEeprom[127]);

		// the serial string takes words 79-89: 91 words are reserved, 35 are the user's
		int size = mDevice.eepromGetUserAreaSize();
		// 35 free words are 70 bytes. The serial number "CSFRT-0001" needs 2 + 2 * 10 = 22 bytes,
		// the 11 words 79-89.
		assertEquals(70, size);
		byte[] data = {1, 2, 3, 4, 5};
		assertEquals(5, mDevice.eepromWriteUserArea(data));
		assertArrayEquals(data, mDevice.eepromReadUserArea(5));
		// One byte over the area is refused with 0.
		assertEquals(0, mDevice.eepromWriteUserArea(new byte[size + 1]));
		assertNull(mDevice.eepromReadUserArea(0));

		// with the serial number off, the user area follows the product string
		settings.SerNumEnable = false;
		assertEquals(0, mDevice.eepromWrite(settings));
		assertEquals(5, mDevice.eepromWriteUserArea(data));
		// The common settings still read back after the user area write.
		assertEquals(0x0403, mDevice.eepromRead().VendorId);

		// on a 64-word EEPROM the string pointers carry bit 7; the serial string takes words 15-25
		mChip.mEeprom[12] = 0x46;
		settings.SerNumEnable = true;
		assertEquals(0, mDevice.eepromWrite(settings));
		assertEquals(70, mDevice.eepromGetUserAreaSize());
		settings.SerNumEnable = false;
		assertEquals(0, mDevice.eepromWrite(settings));
		// With the serial number off, none is read back.
		assertEquals("", mDevice.eepromRead().SerialNumber);
	}

	private static void assertFieldsEqual(FT_EEPROM expected, FT_EEPROM actual) throws IllegalAccessException
	{
		// getFields includes the public fields inherited from FT_EEPROM, and reading a subclass
		// field from a plain FT_EEPROM throws, so actual must be an FT_EEPROM_2232HPQ.
		for (Field field : FT_EEPROM_2232HPQ.class.getFields())
		{
			assertEquals(field.getName(), field.get(expected), field.get(actual));
		}
	}
}

/*
 * Runs the public API end to end and prints each result. It opens Device on an X-series chip and
 * sends "PING". It then attaches an FT2232H-type chip, finds it by type in D2xxManager's list and
 * programs its EEPROM strings. Last, it reads the settings back and writes and reads five bytes of
 * the user area.
 */
import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.ftdi.j2xx.FT_EEPROM_2232HPQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of the README: a command to the board, then the EEPROM of an FT2232H, both on the
 * stand-in chip of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();

		ShadowFtdiChip.attach(context, "CSFRT-0001", 0x1000);
		Device device = new Device(context);
		System.out.println("open: " + device.open());
		// The answer has the same length as "PING", so the whole echo fills it.
		byte[] answer = new byte[4];
		int result = device.sendCommand("PING".getBytes("US-ASCII"), answer, 1000);
		System.out.println("sendCommand: " + result + ", answer: " + new String(answer, "US-ASCII"));
		device.close();

		ShadowFtdiChip.attach(context, "FT2232H-0001", 0x0700);
		D2xxManager manager = D2xxManager.getInstance(context);
		FT_Device ftDevice = null;
		// Both chips stay attached, so each rebuilt list holds two devices. Their order follows
		// the UsbManager map, so the device is found by its type, not by a fixed index.
		for (int i = 0; i < manager.createDeviceInfoList(context); i++)
		{
			if (manager.getDeviceInfoListDetail(i).type == D2xxManager.FT_DEVICE_2232H)
			{
				ftDevice = manager.openByIndex(context, i);
			}
		}
		FT_EEPROM_2232HPQ settings = new FT_EEPROM_2232HPQ();
		settings.SerNumEnable = true;
		settings.Manufacturer = "CSF";
		settings.Product = "Robot board";
		settings.SerialNumber = "FT2232H-0001";
		// The constructor's VendorId and ProductId are kept, so 0 means the write went through.
		System.out.println("eepromWrite: " + ftDevice.eepromWrite(settings));
		FT_EEPROM_2232HPQ read = (FT_EEPROM_2232HPQ) ftDevice.eepromRead();
		System.out.println("eepromRead: vendor " + Integer.toHexString(read.VendorId) + ", product "
				+ Integer.toHexString(read.ProductId) + ", " + read.Manufacturer + ", " + read.Product + ", "
				+ read.SerialNumber);
		System.out.println("user area size: " + ftDevice.eepromGetUserAreaSize());
		System.out.println("eepromWriteUserArea: " + ftDevice.eepromWriteUserArea("hello".getBytes("US-ASCII")));
		// Five bytes fit the user area; a length of 0 or more than the area would give null.
		System.out.println("eepromReadUserArea: " + new String(ftDevice.eepromReadUserArea(5), "US-ASCII"));
		ftDevice.close();
	}
}

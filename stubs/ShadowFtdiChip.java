import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for an FTDI chip, not the chip itself: a Robolectric shadow of UsbDeviceConnection,
 * named in robolectric.properties. attach() plugs a chip into the context's UsbManager; each
 * connection to it then answers the chip's vendor requests (reset, flow, baud, data, EEPROM word
 * read and write), keeping what it was told and a 128-word EEPROM (blank: 0xFFFF), and loops the
 * bytes written on bulk OUT back on bulk IN behind the two modem status bytes.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowFtdiChip
{
	private static final int MAX_PACKET_SIZE = 64;
	// The chips attached, by device name.
	private static final Map<String, ShadowFtdiChip> CHIPS = new HashMap<String, ShadowFtdiChip>();

	@RealObject
	private UsbDeviceConnection mConnection;

	/** What the chip was told: the value and index of each setting request. */
	public int mBaudValue = -1;
	public int mBaudIndex = -1;
	public int mDataValue = -1;
	public int mFlowValue = -1;
	public int mFlowIndex = -1;
	public final int[] mEeprom = new int[128];
	private final ByteArrayOutputStream mLoopback = new ByteArrayOutputStream();

	public ShadowFtdiChip()
	{
		Arrays.fill(mEeprom, 0xFFFF);
	}

	/**
	 * Attaches a chip, with permission granted.
	 *
	 * @param bcdDevice 0x1000 for an X-series chip, 0x0700 for an FT2232H.
	 */
	public static ShadowFtdiChip attach(Context context, String serialNumber, int bcdDevice)
	{
		UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 45);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		String name = "/dev/bus/usb/001/" + serialNumber;
		UsbDevice device = new UsbDevice.Builder(name, 0x0403, 0x6010, 0, 0, 0, "FTDI", null,
				String.format("%x.%02x", bcdDevice >> 8, bcdDevice & 0xFF),
				new UsbConfiguration[] {configuration}, serialNumber, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName)
					{
						return serialNumber;
					}
				});
		ShadowFtdiChip chip = new ShadowFtdiChip();
		CHIPS.put(name, chip);
		ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
		usbManager.addOrUpdateUsbDevice(device, true);
		return chip;
	}

	/** The chip that this connection reaches. */
	private ShadowFtdiChip chip()
	{
		UsbDevice device = ReflectionHelpers.getField(mConnection, "mDevice");
		return CHIPS.get(device.getDeviceName());
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force)
	{
		// Always true here, unlike Android, where claiming the interface can fail and return
		// false.
		return true;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout)
	{
		ShadowFtdiChip chip = chip();
		if (requestType == 0xC0 && request == 0x90 && index < chip.mEeprom.length && length >= 2)
		{
			buffer[0] = (byte) chip.mEeprom[index];
			buffer[1] = (byte) (chip.mEeprom[index] >> 8);
			return 2;
		}
		if (requestType != 0x40)
		{
			return -1;
		}
		switch (request)
		{
			case 0x00:
				chip.mLoopback.reset();
				return 0;
			case 0x02:
				chip.mFlowValue = value;
				chip.mFlowIndex = index;
				return 0;
			case 0x03:
				chip.mBaudValue = value;
				chip.mBaudIndex = index;
				return 0;
			case 0x04:
				chip.mDataValue = value;
				return 0;
			case 0x91:
				if (index >= chip.mEeprom.length)
				{
					return -1;
				}
				chip.mEeprom[index] = value & 0xFFFF;
				return 0;
			default:
				return -1;
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		ByteArrayOutputStream loopback = chip().mLoopback;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
		{
			loopback.write(buffer, 0, length);
			return length;
		}
		byte[] pending = loopback.toByteArray();
		// timeout is ignored: an IN transfer returns at once, just the two status bytes when
		// nothing is pending, where Android blocks until data comes or the timeout ends.
		int count = Math.max(0, Math.min(pending.length, Math.min(length, MAX_PACKET_SIZE) - 2));
		buffer[0] = 0x01;
		buffer[1] = 0x60;
		System.arraycopy(pending, 0, buffer, 2, count);
		loopback.reset();
		loopback.write(pending, count, pending.length - count);
		return 2 + count;
	}
}

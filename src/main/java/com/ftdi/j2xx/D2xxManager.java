package com.ftdi.j2xx;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Lists the FTDI devices attached through Android's USB host API and opens them.
 */
public class D2xxManager
{
	public static final byte FT_DATA_BITS_8           = 8;
	public static final byte FT_STOP_BITS_1           = 0;
	public static final byte FT_PARITY_NONE           = 0;
	public static final short FT_FLOW_NONE            = 0;

	public static final int FT_DEVICE_UNKNOWN         = 3;
	public static final int FT_DEVICE_2232H           = 6;
	public static final int FT_DEVICE_X_SERIES        = 9;

	private static final int FTDI_VENDOR_ID           = 0x0403;

	private static D2xxManager mInstance = null;

	/**
	 * Kept parallel to mDeviceInfoList: entry i of both is the same device, which openByIndex
	 * relies on.
	 */
	private final List<UsbDevice> mDevices = new ArrayList<UsbDevice>();
	private final List<FtDeviceInfoListNode> mDeviceInfoList = new ArrayList<FtDeviceInfoListNode>();

	/**
	 * Thrown when the driver cannot reach the USB host or a device.
	 */
	public static class D2xxException extends Exception
	{
		public D2xxException(String message)
		{
			super(message);
		}
	}

	/**
	 * What the device list tells of one device.
	 */
	public static class FtDeviceInfoListNode
	{
		public int type;
		public String serialNumber;
	}

	private D2xxManager()
	{
	}

	/**
	 * Gives the one driver instance.
	 *
	 * @param	context global context.
	 */
	public static synchronized D2xxManager getInstance(Context context) throws D2xxException
	{
		// Checked on every call, so a context without the USB host service throws even after the
		// instance exists.
		if (context.getSystemService(Context.USB_SERVICE) == null)
		{
			throw new D2xxException("No USB host service.");
		}
		if (mInstance == null)
		{
			mInstance = new D2xxManager();
		}
		return mInstance;
	}

	/**
	 * Rebuilds the list of attached FTDI devices that the app has permission for.
	 *
	 * @return the number of devices listed.
	 */
	public synchronized int createDeviceInfoList(Context context)
	{
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		// Both lists are cleared and filled together, so an index from an earlier list may now
		// name another device.
		mDevices.clear();
		mDeviceInfoList.clear();
		for (UsbDevice usbDevice : usbManager.getDeviceList().values())
		{
			// Devices without permission get no index at all.
			if (usbDevice.getVendorId() == FTDI_VENDOR_ID && usbManager.hasPermission(usbDevice))
			{
				FtDeviceInfoListNode deviceInfo = new FtDeviceInfoListNode();
				deviceInfo.type = getDeviceType(usbDevice);
				deviceInfo.serialNumber = usbDevice.getSerialNumber();
				mDevices.add(usbDevice);
				mDeviceInfoList.add(deviceInfo);
			}
		}
		return mDevices.size();
	}

	/**
	 * @return the information of the listed device, or null when the index is out of range.
	 */
	public synchronized FtDeviceInfoListNode getDeviceInfoListDetail(int index)
	{
		if (index < 0 || index >= mDeviceInfoList.size())
		{
			return null;
		}
		return mDeviceInfoList.get(index);
	}

	/**
	 * Opens the listed device.
	 *
	 * @return the open device, or null on failure.
	 */
	public synchronized FT_Device openByIndex(Context context, int index)
	{
		if (index < 0 || index >= mDevices.size())
		{
			return null;
		}
		UsbDevice usbDevice = mDevices.get(index);
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Only interface 0 is claimed. A null connection from openDevice leaves the new device
		// closed, so null is returned.
		FT_Device ftDevice = new FT_Device(usbManager.openDevice(usbDevice), usbDevice.getInterface(0),
				mDeviceInfoList.get(index).type);
		return ftDevice.isOpen() ? ftDevice : null;
	}

	/**
	 * The device type follows bcdDevice, which Android gives as the version.
	 */
	private static int getDeviceType(UsbDevice usbDevice)
	{
		// bcdDevice 0x0700 reads "7.00" and 0x1000 reads "10.00"; any other version is
		// FT_DEVICE_UNKNOWN.
		switch (String.valueOf(usbDevice.getVersion()))
		{
			case "7.00":
				return FT_DEVICE_2232H;
			case "10.00":
				return FT_DEVICE_X_SERIES;
			default:
				return FT_DEVICE_UNKNOWN;
		}
	}
}

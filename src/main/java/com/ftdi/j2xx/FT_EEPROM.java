package com.ftdi.j2xx;

/**
 * EEPROM settings that every FTDI device has.
 */
public class FT_EEPROM
{
	public short VendorId = 0;
	public short ProductId = 0;
	public boolean SerNumEnable = false;
	public String Manufacturer = "";
	public String Product = "";
	public String SerialNumber = "";
	// word 4
	public short MaxPower = 0;
	public boolean SelfPowered = false;
	public boolean RemoteWakeup = false;
	// word 5
	public boolean PullDownEnable = false;
}

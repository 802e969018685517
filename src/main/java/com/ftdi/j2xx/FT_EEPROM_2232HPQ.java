/*
 * Holds the EEPROM settings of an FT2232H-type device on top of the common ones: the mode and
 * driver flags of channels A and B, power saving, drive current, slew and Schmitt input for each
 * of AL, AH, BL and BH, and TPRDRV. FT_Device.eepromWrite takes it, and the tests cast the result
 * of eepromRead to it.
 */
package com.ftdi.j2xx;

/**
 * EEPROM settings of FT2232H-type devices; the defaults set both channels to UART.
 */
public class FT_EEPROM_2232HPQ extends FT_EEPROM
{
	public boolean A_UART = true;
	public boolean A_FIFO = false;
	public boolean A_FIFOTarget = false;
	public boolean A_FastSerial = false;
	public boolean A_LoadVCP = false;
	public boolean A_LoadD2XX = true;

	public boolean B_UART = true;
	public boolean B_FIFO = false;
	public boolean B_FIFOTarget = false;
	public boolean B_FastSerial = false;
	public boolean B_LoadVCP = false;
	public boolean B_LoadD2XX = true;

	public boolean PowerSaveEnable = false;

	// Drive current levels 0-3; -1 is written as 0.
	public byte AL_DriveCurrent = 0;
	public boolean AL_SlowSlew = false;
	public boolean AL_SchmittInput = false;
	public byte AH_DriveCurrent = 0;
	public boolean AH_SlowSlew = false;
	public boolean AH_SchmittInput = false;
	public byte BL_DriveCurrent = 0;
	public boolean BL_SlowSlew = false;
	public boolean BL_SchmittInput = false;
	public byte BH_DriveCurrent = 0;
	public boolean BH_SlowSlew = false;
	public boolean BH_SchmittInput = false;

	public short TPRDRV = 0;

	/**
	 * Setting non-zero VendorId and ProductId here lets a fresh object pass eepromWrite, which
	 * returns 2 while the inherited zeros are kept.
	 */
	public FT_EEPROM_2232HPQ()
	{
		VendorId = 0x0403;
		ProductId = 0x6042;
	}
}

package com.talvevio;

import android.content.Context;

/**
 * A channel to the external flash. Device types: 0 = USB OTG, 1 = audio, 2 = torch.
 */
public interface FlashComm {

	/**
	 * deviceHandler is the UsbDevice for USB OTG and the Camera for the torch.
	 */
	public boolean init(Context context, Object deviceHandler);

	public boolean unInit();

	public int getDeviceType();

	/**
	 * Returns the number of bytes received into buffer; a good reply fills all 8.
	 */
	public int readResult(byte[] buffer, int timeout);

	public boolean controlTransfer(byte[] data, int length, int timeout);

	/**
	 * Plays a sine tone of the given frequency; audio channel only.
	 */
	public boolean transferSinTone(int freq);
}

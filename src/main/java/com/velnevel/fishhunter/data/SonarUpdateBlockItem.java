package com.velnevel.fishhunter.data;

/**
 * A single block of a sonar update transfer.
 */
public class SonarUpdateBlockItem {

	public byte[] upperAddressByte = new byte[1];

	public byte[] lowerAddressByte = new byte[1];

	/**
	 * Fixed 64-byte payload. The address is split into two single bytes.
	 */
	public byte[] blockBytes = new byte[64];

	public int checksum;

}

/*
 * Bundles one ping's colour column, depth info, weed and fish arrays and water temperature in
 * public fields; isValid reports whether the fields it requires are set.
 */
package com.velnevel.fishhunter.data;

public class SonarPingData {

	public int[] colorIntColumn;

	public SonarDepthInfo sonarDepthInfo;

	public int[] weedPositionsArray;

	public int[] fishPositionArray;

	public int[] fishSizesArray;

	public float waterTemperature;

	public int[] singleIntArray;

	public float[] fishPositionsArrayV2;

	public int[] fishSizesArrayV2;

	public int[] fishMaxIntensityArrayV2;

	public float[] fishPossiblyPositionsArray;

	public int[] fishPossiblySizesArray;

	public int[] fishPossiblyMaxIntensityArray;

	/**
	 * Requires nine fields to be non-null but does not check weedPositionsArray, fishPositionArray
	 * or fishSizesArray. No lengths are checked, so empty arrays pass.
	 */
	public boolean isValid() {
		boolean result = colorIntColumn != null && sonarDepthInfo != null
				&& fishPositionsArrayV2 != null && fishSizesArrayV2 != null
				&& fishMaxIntensityArrayV2 != null
				&& fishPossiblyPositionsArray != null
				&& fishPossiblySizesArray != null
				&& fishPossiblyMaxIntensityArray != null
				&& singleIntArray != null;
		return result;
	}

}

/*
 * Public depth, position, index and weed values with no validation; every field starts at zero.
 */
package com.velnevel.fishhunter.data;

public class SonarDepthInfo {

	public float depth;

	public int surfaceEndPosition;

	public int depthPosition;

	public int depthIndex;

	public int rangeIndex;

	public int blankIndex;

	public float weedHeight;

	public int weedType;

}

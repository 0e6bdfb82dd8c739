/*
 * Holds an int key, an int fkMyPins and an image name behind plain getters and setters; the ints
 * start at 0 and the name at null until set.
 */
package com.velnevel.fishhunter.data;

public class TempPinImageData {

	public int getPkTempPinImages() {
		return pkTempPinImages;
	}

	public void setPkTempPinImages(int pkTempPinImages) {
		this.pkTempPinImages = pkTempPinImages;
	}

	public int getFkMyPins() {
		return fkMyPins;
	}

	public void setFkMyPins(int fkMyPins) {
		this.fkMyPins = fkMyPins;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	private int pkTempPinImages;
	private int fkMyPins;
	private String imageName;

}

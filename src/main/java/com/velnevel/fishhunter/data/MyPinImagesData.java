/*
 * Links one image name to a pin through an integer foreign key, alongside its own integer primary
 * key, with plain getters and setters.
 */
package com.velnevel.fishhunter.data;

public class MyPinImagesData {
	private int pkMyPinImages;
	private int fkPin;
	private String imageName;
	
	public int getPkMyPinImages() {
		return pkMyPinImages;
	}
	public void setPkMyPinImages(int pkMyPinImages) {
		this.pkMyPinImages = pkMyPinImages;
	}
	public int getFkPin() {
		return fkPin;
	}
	public void setFkPin(int fkPin) {
		this.fkPin = fkPin;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}

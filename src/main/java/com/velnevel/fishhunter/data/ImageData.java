/*
 * Holds one image record as four plain mutable fields, each with a getter and setter that store
 * and return the value unchanged. Nothing is validated, so a new instance has a null name and a
 * zero timestamp, size and status.
 */
package com.velnevel.fishhunter.data;

/**
 * One row of the t_images table (image_name, creation_timestamp, image_size, status).
 */
public class ImageData {

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public double getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(double creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public int getImageSize() {
		return imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	private String imageName;
	private double creationTimestamp;
	private int imageSize;
	private int status;

}

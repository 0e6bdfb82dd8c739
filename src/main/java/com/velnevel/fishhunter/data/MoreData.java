package com.velnevel.fishhunter.data;

/**
 * One row of the More menu: its label and, for some rows, an icon.
 */
public class MoreData {

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
		this.imgPresent = true;
	}

	public boolean isImgPresent() {
		return imgPresent;
	}

	private String itemName;
	private int imageId;
	private boolean imgPresent;

}

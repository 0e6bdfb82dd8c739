package com.velnevel.fishhunter.data;

/**
 * One row of the species or bait list: built from the server JSON by
 * CommonFunctions.createSpeciesDataFromJsonObject / createBaitDataFromJsonObject and
 * highlighted when the user picks it in SpeciesBaitActivity.
 */
public class DetailData {

	public int getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setBaitWiki(String baitWiki) {
		this.baitWiki = baitWiki;
	}

	public boolean isHighLighted() {
		return highLighted;
	}

	public void setHighLight(boolean highLight) {
		this.highLighted = highLight;
	}

	private int pk;
	private String name;
	private String imageName;
	private String baitWiki;
	private boolean highLighted;

}

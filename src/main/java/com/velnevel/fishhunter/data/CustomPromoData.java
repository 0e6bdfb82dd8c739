/*
 * Holds one promotional entry as mutable fields with plain getters and setters: a name, content
 * text, an image name, a link URL, an integer position, an integer index and an attached
 * CatchData. No method checks or changes a value, so any field left unset stays null or 0.
 */
package com.velnevel.fishhunter.data;

public class CustomPromoData {
	private String adNameString;
	private String adContentString;
	private String adImageNameString;
	private String promoUrlString;
	/**
	 * Plain int, so an entry whose position was never set reads as 0 rather than as missing.
	 */
	private int adPosition;
	private int refObjIdx;
	private CatchData catchData;


	public String getAdNameString() {
		return adNameString;
	}
	public void setAdNameString(String adNameString) {
		this.adNameString = adNameString;
	}
	public String getAdContentString() {
		return adContentString;
	}
	public void setAdContentString(String adContentString) {
		this.adContentString = adContentString;
	}
	public String getAdImageNameString() {
		return adImageNameString;
	}
	public void setAdImageNameString(String adImageNameString) {
		this.adImageNameString = adImageNameString;
	}
	public String getPromoUrlString() {
		return promoUrlString;
	}
	public void setPromoUrlString(String promoUrlString) {
		this.promoUrlString = promoUrlString;
	}
	public int getAdPosition() {
		return adPosition;
	}
	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}
	public int getRefObjIdx() {
		return refObjIdx;
	}
	public void setRefObjIdx(int refObjIdx) {
		this.refObjIdx = refObjIdx;
	}
	public CatchData getCatchData() {
		return catchData;
	}
	public void setCatchData(CatchData catchData) {
		this.catchData = catchData;
	}
}

/*
 * Holds seven strings describing a species. The getters and setters store and return references
 * with no checks or copying, and every field starts null. There is no constructor, so an instance
 * is filled field by field through the setters.
 */
package com.velnevel.fishhunter.data;

public class SpeciesDetailData {

	/**
	 * These have no access modifier, so classes in the same package can also read and write them
	 * directly, bypassing the setters.
	 */
	String speciesName;
	String waterType;
	String speciesGroup;
	String picture;
	String speciesWikiName;
	String speciesHabitat;
	String speciesBait;

	public String getSpeciesName() {
		return speciesName;
	}

	public String getWaterType() {
		return waterType;
	}

	public String getSpeciesGroup() {
		return speciesGroup;
	}

	public String getPicture() {
		return picture;
	}

	public String getSpeciesWikiName() {
		return speciesWikiName;
	}

	public String getSpeciesHabitat() {
		return speciesHabitat;
	}

	public String getSpeciesBait() {
		return speciesBait;
	}

	public void setSpeciesName(String speciesName) {
		this.speciesName = speciesName;
	}

	public void setWaterType(String waterType) {
		this.waterType = waterType;
	}

	public void setSpeciesGroup(String speciesGroup) {
		this.speciesGroup = speciesGroup;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setSpeciesWikiName(String speciesWikiName) {
		this.speciesWikiName = speciesWikiName;
	}

	public void setSpeciesHabitat(String speciesHabitat) {
		this.speciesHabitat = speciesHabitat;
	}

	public void setSpeciesBait(String speciesBait) {
		this.speciesBait = speciesBait;
	}

}

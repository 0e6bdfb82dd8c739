/*
 * Holds a help category: a title, a double creation timestamp and a list of HelpItemModel entries,
 * each with its own subject, content, timestamp and integer help type. The list starts as a
 * synchronized ArrayList. setHelpItemsList replaces it with whatever list is passed, so the
 * synchronization holds only while the default list is kept.
 */
package com.velnevel.fishhunter.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HelpData {
	private String helpCategoryTitle;
	private double creationTimestamp;
	private List<HelpItemModel> helpItemsList = Collections.synchronizedList(new ArrayList<HelpItemModel>());
	


	public String getHelpCategoryTitle() {
		return helpCategoryTitle;
	}

	public double getCreationTimestamp() {
		return creationTimestamp;
	}


	public List<HelpItemModel> getHelpItemsList() {
		return helpItemsList;
	}


	public void setHelpItemsList(List<HelpItemModel> helpItemsList) {
		this.helpItemsList = helpItemsList;
	}

	public void setHelpCategoryTitle(String helpCategoryTitle) {
		this.helpCategoryTitle = helpCategoryTitle;
	}

	public void setCreationTimestamp(double creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * An inner (non-static) class, so each instance needs an enclosing HelpData and is built as
	 * helpData.new HelpItemModel().
	 */
	public class HelpItemModel{
		String helpItemSubject;
		String helpItemContent;
		double creationTimestamp;
		int helpType;

		public HelpItemModel(){}

		public String getHelpItemSubject() {
			return helpItemSubject;
		}



		public String getHelpItemContent() {
			return helpItemContent;
		}



		public double getCreationTimestamp() {
			return creationTimestamp;
		}


		public int getHelpType() {
			return helpType;
		}

		public void setHelpItemSubject(String helpItemSubject) {
			this.helpItemSubject = helpItemSubject;
		}

		public void setHelpItemContent(String helpItemContent) {
			this.helpItemContent = helpItemContent;
		}

		public void setCreationTimestamp(double creationTimestamp) {
			this.creationTimestamp = creationTimestamp;
		}

		public void setHelpType(int helpType) {
			this.helpType = helpType;
		}
	}
}

/*
 * Holds the tags and diary items gathered for one diary, and both start as empty lists. The
 * getters return the lists themselves and the setters replace them by reference. Changes made
 * through a returned list or a passed-in list are therefore shared with this holder.
 */
package com.mivavan.diary.backup.model;

import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Tags;

import java.util.ArrayList;

public class DiaryParser {
	private ArrayList<Tags> mArrayAllTags;
	
	private ArrayList<DiaryItem> mArrayDiaryItem;
	
	public DiaryParser() {
		mArrayAllTags = new ArrayList<Tags>();
		mArrayDiaryItem = new ArrayList<DiaryItem>();
	}

	public ArrayList<Tags> getArrayTags() {
		return mArrayAllTags;
	}

	public ArrayList<DiaryItem> getmArrayDiaryItem() {
		return mArrayDiaryItem;
	}

	public void setArrayDiaryItem(ArrayList<DiaryItem> arrayDiaryItem) {
		this.mArrayDiaryItem = arrayDiaryItem;
	}

	

	public void setArrayTags(ArrayList<Tags> arrayTags) {
		this.mArrayAllTags = arrayTags;
	}
	
	
}

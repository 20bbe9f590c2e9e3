package com.mivavan.diary.core.model;

/**
 * Store widget information to widget 4 * 4 
 */
public class Widget44Infor {
	/**
	 * A value of -1 marks a field as unset.
	 */
	public int _widget_id = -1;
	public long _diary_id = -1;
	public int _current_diary_item = -1; // position of current diary of widget
											// list
	
	/**
	 * Returns true if any of the widget fields is still unset.
	 */
	public boolean isEmpty(){
		if(_widget_id == -1 || _diary_id == -1 || _current_diary_item == -1){
			return true;
		}
		return false;
	}
}

/*
 * Holds a widget id, a diary id and a current item index, each -1 until set; isEmpty is true while
 * any one is still -1.
 */
package com.mivavan.diary.model;

public class Widget44Infor {
    public int _widget_id = -1;
    public long _diary_id = -1;
    public int _current_diary_item = -1;

    public boolean isEmpty(){
        return _widget_id == -1 || _diary_id == -1 || _current_diary_item == -1;
    }
}

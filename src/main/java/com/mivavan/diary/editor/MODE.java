/*
 * States of the editor's input area, as passed to setMode and the toolbar.
 */
package com.mivavan.diary.editor;

public enum MODE {
    OFF, TITLE, CONTENT, TAGS, MOOD, WEATHER, ATTACHMENT, EDITING
}

/*
 * The interface's only member is the SOURCE enum, which names the diary format a backup came from;
 * classes that implement it can use SOURCE unqualified.
 */
package com.mivavan.diary.backup.model;

public interface KeyParserXml {
	enum SOURCE{
		//BetterDiary
		BETTER_DIARY,
		//Diaro
		DIARO
	}
}

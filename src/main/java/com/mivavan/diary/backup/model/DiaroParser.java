/*
 * Container for entries, locations, tags and attachments, each kept in its own public list. The
 * constructor creates every list empty, so callers can add records right away without null checks.
 */
package com.mivavan.diary.backup.model;

import java.util.ArrayList;

public class DiaroParser {
	public ArrayList<DiaroEntry> mArrayEntries;
	public ArrayList<DiaroLocation> mArrayLocations;
	public ArrayList<DiaroTag> mArrayTags;
	public ArrayList<DiaroAttachment> mArrayAttachments;

	public DiaroParser() {
		mArrayEntries = new ArrayList<DiaroEntry>();
		mArrayLocations = new ArrayList<DiaroLocation>();
		mArrayTags = new ArrayList<DiaroTag>();
		mArrayAttachments = new ArrayList<DiaroAttachment>();
	}
}

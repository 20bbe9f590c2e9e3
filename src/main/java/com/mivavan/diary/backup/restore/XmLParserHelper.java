/*
 * Reads a backup XML stream into model objects through one pull parser that the constructor builds
 * over the given stream. One of two top-level readers walks the stream once: getAllDiaroTable
 * handles tables typed diaro_entries, diaro_locations, diaro_tags and diaro_attachments, and
 * getAllDiaryTable handles diary_tags, diary_attachments and diary_entries. Each top-level reader
 * scans for table start tags and chooses a per-table reader from the tag's first attribute. That
 * reader consumes events up to the matching table end tag, then hands control back to the scan.
 * Every per-table reader follows one pattern: clear a text buffer at each start tag, keep the
 * latest text, and on each end tag copy the buffer into the field named by that tag; for diary
 * backups, entry references to tags and attachments are resolved against lists read from earlier
 * tables.
 */
package com.mivavan.diary.backup.restore;

import android.content.Context;
import android.text.TextUtils;

import com.mivavan.diary.backup.model.DiaroAttachment;
import com.mivavan.diary.backup.model.DiaroEntry;
import com.mivavan.diary.backup.model.DiaroLocation;
import com.mivavan.diary.backup.model.DiaroParser;
import com.mivavan.diary.backup.model.DiaroTag;
import com.mivavan.diary.backup.model.DiaryParser;
import com.mivavan.diary.backup.model.KeyParserXml;
import com.mivavan.diary.backup.util.MyUtil;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.Tags;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance supports a single pass over its input. Once a top-level reader has run to the end
 * of the document, the parser stays at END_DOCUMENT, so a second top-level call on the same
 * instance skips its loop and returns empty results.
 */
public class XmLParserHelper implements KeyParserXml {
    /**
     * The top-level readers pass this same parser to the per-table readers. Each table reader
     * therefore advances the position that the outer loop resumes from.
     */
    private XmlPullParser mParser;
    private Context mContext;

    /**
     * The factory is namespace aware, so getName returns local names, and those are what the tag
     * comparisons below match against.
     */
    XmlPullParserFactory mFactory;

    public XmLParserHelper(Context context, InputStream myInput) {
        this.mContext = context;

        try {
            mFactory = XmlPullParserFactory.newInstance();
            mFactory.setNamespaceAware(true);
            mParser = mFactory.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream itself, for
            // example from an XML declaration.
            mParser.setInput(myInput, null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear search for the first attachment whose mHash equals media, ignoring case; returns its
     * index or -1. An empty or null media never matches, and neither does an entry with an empty
     * mHash. Example: media "A1B2" against hashes ["x", "a1b2"] returns 1.
     */
    private int getIndexDiaryMedia(String media, ArrayList<DiaryMedia> arrayDiaryMedia) {
        for (int i = 0; i < arrayDiaryMedia.size(); i++) {
            if (!TextUtils.isEmpty(media) && !TextUtils.isEmpty(arrayDiaryMedia.get(i).mHash)) {
                if (media.equalsIgnoreCase(arrayDiaryMedia.get(i).mHash)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same search as getIndexDiaryMedia, matched against each tag's uuid; with duplicate uuids the
     * earliest one wins. Example: tag "T9" against uuids ["", "t9", "T9"] returns 1, because the
     * empty uuid is skipped and "t9" matches when case is ignored.
     */
    private int getIndexDiaryTag(String tag, ArrayList<Tags> arrayTagKey) {
        for (int i = 0; i < arrayTagKey.size(); i++) {
            if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(arrayTagKey.get(i).getUuid())) {
                if (tag.equalsIgnoreCase(arrayTagKey.get(i).getUuid())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads the rows of an attachment table, starting on its table start tag. Each r element
     * begins a new DiaroAttachment, which is added to the list at </r>. If the parser is not on a
     * table start tag, require throws, the catch prints it, and an empty list is returned; a parse
     * or I/O error partway through returns the rows completed so far.
     */
    public ArrayList<DiaroAttachment> getAllDiaroAttachments(XmlPullParser parser) {
        ArrayList<DiaroAttachment> arrayList = new ArrayList<DiaroAttachment>();
        try {
            parser.require(XmlPullParser.START_TAG, null, "table");

            int event = parser.getEventType();
            DiaroAttachment object = null;
            // Every field is set from the most recent TEXT event, cleared at each opening tag, so
            // an element with no text gets "".
            String temp = "";

            while (true) {
                String currTag = parser.getName();
                // getName returns null for TEXT events, so the name is replaced with "" before the
                // table test.
                if (currTag == null) {
                    currTag = "";
                }
                // Returning here, before next(), leaves the parser on </table>, and the caller's
                // own next() then steps past it.
                if (event == XmlPullParser.END_TAG && currTag.equalsIgnoreCase("table")) {
                    return arrayList;
                }
                // Holds the same name as currTag. It is read only in the START_TAG and END_TAG
                // cases, where getName is non-null.
                String nextTag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        temp = "";
                        if (nextTag.equalsIgnoreCase("r")) {
                            object = new DiaroAttachment();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Trimming turns whitespace-only text between elements into "" and strips
                        // padding from values; for example " 2048 \n" becomes "2048" before
                        // size_bytes is parsed.
                        temp = (parser.getText().trim());
                        if (temp.equalsIgnoreCase("\n")) {
                            temp = "";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (nextTag.equalsIgnoreCase("uid")) {
                            object.mUid = temp;
                        } else if (nextTag.equalsIgnoreCase("entry_uid")) {
                            object.mEntryUid = temp;
                        } else if (nextTag.equalsIgnoreCase("type")) {
                            object.mType = temp;
                        } else if (nextTag.equalsIgnoreCase("filename")) {
                            object.mFileName = temp;
                        } else if (nextTag.equalsIgnoreCase("size_bytes")) {
                            // An empty or non-numeric size_bytes or position throws
                            // NumberFormatException. That exception is unchecked and matches
                            // neither catch here nor in getAllDiaroTable, so it leaves both
                            // methods.
                            object.mSizeBytes = Long.parseLong(temp);
                        } else if (nextTag.equalsIgnoreCase("position")) {
                            object.mPosition = Integer.parseInt(temp);
                        } else if (nextTag.equalsIgnoreCase("r") && object != null) {
                            arrayList.add(object);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Same table loop as getAllDiaroAttachments, filling DiaroEntry rows. The tags and
     * primary_photo_uid values are stored as raw strings and are not split.
     */
    public ArrayList<DiaroEntry> getAllDiaroEntries(XmlPullParser parser) {
        ArrayList<DiaroEntry> arrayList = new ArrayList<DiaroEntry>();
        try {
            parser.require(XmlPullParser.START_TAG, null, "table");

            int event = parser.getEventType();
            DiaroEntry object = null;
            String temp = "";

            while (true) {
                String currentTag = parser.getName();
                if (currentTag == null) {
                    currentTag = "";
                }
                if (event == XmlPullParser.END_TAG && currentTag.equalsIgnoreCase("table")) {
                    return arrayList;
                }
                String nextTag = parser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        temp = "";
                        if (nextTag.equalsIgnoreCase("r")) {
                            object = new DiaroEntry();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // The text is not trimmed, and only text exactly equal to "\n" or "\n"
                        // followed by three spaces is cleared; "\n" with two spaces, or a tab,
                        // stays in temp. Example: <title> Trip </title> stores " Trip " with its
                        // spaces. Whitespace between elements does no harm either way, since the
                        // next start tag clears temp.
                        temp = parser.getText();
                        if (temp.equalsIgnoreCase("\n")) {
                            temp = "";
                        }
                        if (temp.equalsIgnoreCase("\n   ")) {
                            temp = "";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (nextTag.equalsIgnoreCase("uid")) {
                            object.mUid = temp;
                        } else if (nextTag.equalsIgnoreCase("date")) {
                            // date needs plain integer text: "1500000000000" parses, while "" or
                            // "1.5e12" throws NumberFormatException, which neither catch handles.
                            object.mDate = Long.parseLong(temp);
                        } else if (nextTag.equalsIgnoreCase("title")) {
                            object.mTitle = temp;
                        } else if (nextTag.equalsIgnoreCase("text")) {
                            object.mText = temp;
                        } else if (nextTag.equalsIgnoreCase("location_uid")) {
                            object.mLocationUid = temp;
                        } else if (nextTag.equalsIgnoreCase("tags")) {
                            object.mArrayTag = temp;
                        } else if (nextTag.equalsIgnoreCase("tag_count")) {
                            // tag_count and photo_count also need integer text, and a value above
                            // Integer.MAX_VALUE throws as well.
                            object.mTagCount = Integer.parseInt(temp);
                        } else if (nextTag.equalsIgnoreCase("photo_count")) {
                            object.mPhotoCount = Integer.parseInt(temp);
                        } else if (nextTag.equalsIgnoreCase("primary_photo_uid")) {
                            object.mArrayPhotoUid = temp;
                        } else if (nextTag.equalsIgnoreCase("r") && object != null) {
                            arrayList.add(object);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Same loop as the other Diaro readers. The lat and long values go through Double.parseDouble,
     * and an empty value is skipped, leaving the field unset.
     */
    public ArrayList<DiaroLocation> getAllDiaroLocations(XmlPullParser parser) {
        ArrayList<DiaroLocation> arrayList = new ArrayList<DiaroLocation>();
        try {
            parser.require(XmlPullParser.START_TAG, null, "table");

            int event = parser.getEventType();
            DiaroLocation object = null;
            String temp = "";

            while (true) {
                String currTag = parser.getName();
                if (currTag == null) {
                    currTag = "";
                }
                if (event == XmlPullParser.END_TAG && currTag.equalsIgnoreCase("table")) {
                    return arrayList;
                }
                String nextTag = parser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        temp = "";
                        if (nextTag.equalsIgnoreCase("r")) {
                            object = new DiaroLocation();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        temp = parser.getText();
                        if (temp.equalsIgnoreCase("\n")) {
                            temp = "";
                        }
                        if (temp.equalsIgnoreCase("\n   ")) {
                            temp = "";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (nextTag.equalsIgnoreCase("uid")) {
                            object.mUid = temp;
                        } else if (nextTag.equalsIgnoreCase("address")) {
                            object.mAddress = temp;
                        } else if (nextTag.equalsIgnoreCase("lat")) {
                            if (!temp.trim().isEmpty()) {
                                // Double.parseDouble ignores surrounding whitespace, so " 48.85 "
                                // parses to 48.85, but non-numeric text still throws
                                // NumberFormatException.
                                object.mLat = Double.parseDouble(temp);
                            }
                        } else if (nextTag.equalsIgnoreCase("long")) {
                            if (!temp.trim().isEmpty()) {
                                object.mLong = Double.parseDouble(temp);
                            }
                        } else if (nextTag.equalsIgnoreCase("r") && object != null) {
                            arrayList.add(object);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Reads all data of a Diaro backup.
     */

    public DiaroParser getAllDiaroTable() {
        DiaroParser diaro = new DiaroParser();
        int eventType;
        try {
            eventType = mParser.getEventType();
            // Runs until END_DOCUMENT. The table readers consume the events inside the four known
            // table types, so for those tables this loop sees only the events outside them.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nextTag = mParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (nextTag.equalsIgnoreCase("table")) {
                            // The table type comes from the first attribute by position, so that
                            // attribute's name is never checked.
                            String currType = mParser.getAttributeValue(0);
                            // Matching ignores case, so DIARO_ENTRIES also matches. A table of any
                            // other type is not handed off: its inner events pass through this
                            // loop without effect, and the result fields stay as DiaroParser set
                            // them. If one type appears twice, the later table's list replaces the
                            // earlier one.
                            if (currType.equalsIgnoreCase("diaro_entries")) {
                                diaro.mArrayEntries = getAllDiaroEntries(mParser);
                            } else if (currType.equalsIgnoreCase("diaro_locations")) {
                                diaro.mArrayLocations = getAllDiaroLocations(mParser);
                            } else if (currType.equalsIgnoreCase("diaro_tags")) {
                                diaro.mArrayTags = getAllDiaroTags(mParser);
                            } else if (currType.equalsIgnoreCase("diaro_attachments")) {
                                diaro.mArrayAttachments = getAllDiaroAttachments(mParser);
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = mParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result is returned even after a caught parse or I/O error, so it may hold only the
        // tables read before the failure.
        return diaro;
    }

    /**
     * Same table loop as the other Diaro readers, for rows that carry only uid and title.
     */
    public ArrayList<DiaroTag> getAllDiaroTags(XmlPullParser parser) {
        ArrayList<DiaroTag> arrayList = new ArrayList<DiaroTag>();
        try {
            parser.require(XmlPullParser.START_TAG, null, "table");

            int event = parser.getEventType();
            DiaroTag object = null;
            String temp = "";

            while (true) {
                String currTag = parser.getName();
                if (currTag == null) {
                    currTag = "";
                }
                if (event == XmlPullParser.END_TAG && currTag.equalsIgnoreCase("table")) {
                    return arrayList;
                }
                String nextTag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        temp = "";
                        if (nextTag.equalsIgnoreCase("r")) {
                            object = new DiaroTag();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        temp = parser.getText();
                        if (temp.equalsIgnoreCase("\n")) {
                            temp = "";
                        }
                        if (temp.equalsIgnoreCase("\n   ")) {
                            temp = "";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (nextTag.equalsIgnoreCase("uid")) {
                            object.mUid = temp;
                        } else if (nextTag.equalsIgnoreCase("title")) {
                            object.mTitle = temp;
                        } else if (nextTag.equalsIgnoreCase("r") && object != null) {
                            arrayList.add(object);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayList;
    }


    /**
     * Reads attachment items into the DiaryMedia lookup list used by getAllDiaryEntries. Items are
     * delimited by item elements rather than r. uid and type are collected into locals, and at
     * </item> an entry is added only if both are non-empty.
     */
    public ArrayList<DiaryMedia> getAllDiaryAttachments(XmlPullParser parser) {
        ArrayList<DiaryMedia> arrayAttachment = new ArrayList<DiaryMedia>();
        try {
            parser.require(XmlPullParser.START_TAG, null, "table");
            int event = parser.getEventType();
            String uid = "";
            String type = "";
            String temp = "";
            while (true) {
                String currTag = parser.getName();
                if (currTag == null) {
                    currTag = "";
                }
                if (event == XmlPullParser.END_TAG && currTag.equalsIgnoreCase("table")) {   // kiem tra xem đủ table chưa
                    return arrayAttachment;
                }
                String nextTag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        temp = "";
                        if (nextTag.equalsIgnoreCase("item")) {
                        }
                        break;
                    case XmlPullParser.TEXT:
                        temp = parser.getText().trim();
                        if (temp.equalsIgnoreCase("\n")) {
                            temp = "";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (nextTag.equalsIgnoreCase("uid")) {
                            uid = temp;
                        } else if (nextTag.equalsIgnoreCase("type")) {
                            // The type text is mapped through
                            // MyUtil.getMimeTypeFromTypeAttachment. If the mapped value is empty
                            // or null, the TextUtils.isEmpty check at </item> rejects the item.
                            type = MyUtil.getMimeTypeFromTypeAttachment(temp);
                        } else if (nextTag.equalsIgnoreCase("item")) {
                            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(type)) {
                                // The mapped type is passed first and the uid second, the same
                                // order getAllDiaryEntries uses when it copies mMimetype and mHash
                                // into a new DiaryMedia.
                                arrayAttachment.add(new DiaryMedia(type, uid));
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayAttachment;
    }

    /**
     * Builds DiaryItem objects from item rows and resolves each tag and media reference against
     * arrayTagUid and arrayDiaryMedia. A tags or medias start tag opens a fresh list, each tag or
     * media child appends a copy of the matched lookup entry, and the closing tags or medias tag
     * attaches that list to the current item. A reference with no match is dropped without notice,
     * so the lookup lists must be filled before this runs.
     */
    public ArrayList<DiaryItem> getAllDiaryEntries(XmlPullParser parser, ArrayList<Tags> arrayTagUid, ArrayList<DiaryMedia> arrayDiaryMedia) {
        ArrayList<DiaryItem> arrayEntry = new ArrayList<DiaryItem>();
        try {
            parser.require(XmlPullParser.START_TAG, null, "table");
            int event = parser.getEventType();
            DiaryItem objectEntry = null;
            String temp = "";
            ArrayList<Tags> arrayTags = null;
            ArrayList<DiaryMedia> arrayMedias = null;
            while (true) {
                String currTag = parser.getName();
                if (currTag == null) {
                    currTag = "";
                }
                if (event == XmlPullParser.END_TAG && currTag.equalsIgnoreCase("table")) { // kiem tra xem đủ table chưa
                    return arrayEntry;
                }
                String nextTag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        temp = "";
                        if (nextTag.equalsIgnoreCase("item")) {
                            objectEntry = new DiaryItem();
                        } else if (nextTag.equalsIgnoreCase("tags")) {
                            arrayTags = new ArrayList<Tags>();
                        } else if (nextTag.equalsIgnoreCase("medias")) {
                            arrayMedias = new ArrayList<DiaryMedia>();
                        }
                        break;
                    case XmlPullParser.TEXT:

                        temp = parser.getText();
                        if (temp.equalsIgnoreCase("\n")) {
                            temp = "";

                        } else if (temp.equalsIgnoreCase("\n   ")) {
                            temp = "";

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (nextTag.equalsIgnoreCase("uid")) {
                            // Each field is set through a DiaryItem setter when its closing tag
                            // arrives, so the order of fields inside an item does not matter.
                            objectEntry.setUuid(temp);
                        } else if (nextTag.equalsIgnoreCase("title")) {
                            objectEntry.setTitle(temp);
                        } else if (nextTag.equalsIgnoreCase("date")) {
                            long temp2 = Long.parseLong(temp);
                            objectEntry.setTimeCreated(temp2);

                        } else if (nextTag.equalsIgnoreCase("content")) {
                            objectEntry.setContent(temp);
                        } else if (nextTag.equalsIgnoreCase("content_visible")) {
                            objectEntry.setContent_visible(temp);
                        } else if (nextTag.equalsIgnoreCase("location_address")) {
                            objectEntry.setLocation(temp);
                        } else if (nextTag.equalsIgnoreCase("location_lat")) {
                            if (!temp.trim().isEmpty()) {
                                double temp2 = Double.parseDouble(temp);
                                objectEntry.setLatitude(temp2);
                            }
                        } else if (nextTag.equalsIgnoreCase("location_long")) {
                            if (!temp.trim().isEmpty()) {
                                double temp2 = Double.parseDouble(temp);
                                objectEntry.setLongitude(temp2);
                            }
                        } else if (nextTag.equalsIgnoreCase("mood")) {
                            // mood and weather need integer text. Empty text throws
                            // NumberFormatException, which passes through both catches and out of
                            // the method.
                            int temp2 = Integer.parseInt(temp);
                            objectEntry.setMoodId(temp2);
                        } else if (nextTag.equalsIgnoreCase("weather")) {
                            objectEntry.setWeather(Integer.parseInt(temp));
                        } else if (nextTag.equalsIgnoreCase("tags")) {
                            if (arrayTags != null) {
                                objectEntry.setArrayListTags(arrayTags);
                            }
                        } else if (nextTag.equalsIgnoreCase("tag")) {
                            // The tag text is looked up as an id. A match copies that tag's uuid
                            // and key into a new Tags instead of reusing the lookup object.
                            // Example: text "t9" with lookup uuid "T9" and key "Work" appends a
                            // Tags with uuid "T9" and key "Work", keeping the lookup's casing.
                            int index = getIndexDiaryTag(temp, arrayTagUid);
                            if (index != -1) {
                                String uidTag = arrayTagUid.get(index).getUuid();
                                String keyTag = arrayTagUid.get(index).getKey();
                                Tags objectTag = new Tags();
                                objectTag.setUuid(uidTag);
                                objectTag.setKey(keyTag);
                                if (arrayTagUid != null) {
                                    arrayTags.add(objectTag);
                                }
                            }
                        } else if (nextTag.equalsIgnoreCase("medias")) {
                            if (arrayMedias != null) {
                                objectEntry.setAssetLists(arrayMedias);
                            }
                        } else if (nextTag.equalsIgnoreCase("media")) {
                            // Media references are resolved the same way. A match builds a new
                            // DiaryMedia from the lookup's mMimetype and mHash and sets sync to 0
                            // on that copy only; for example, text "ab" matching hash "AB" stores
                            // "AB".
                            int index = getIndexDiaryMedia(temp, arrayDiaryMedia);
                            if (index != -1) {
                                String uidMedia = arrayDiaryMedia.get(index).mHash;
                                String typeMedia = arrayDiaryMedia.get(index).mMimetype;
                                DiaryMedia objectDiaryMedia = new DiaryMedia(typeMedia, uidMedia);
                                objectDiaryMedia.sync = 0;
                                if (arrayMedias != null)
                                    arrayMedias.add(objectDiaryMedia);
                            }
                        } else if (nextTag.equalsIgnoreCase("item")) {
                            // The DiaryItem created at <item> is added to the result at its
                            // closing tag.
                            if (objectEntry != null) {
                                arrayEntry.add(objectEntry);
                            }
                        }
                        break;

                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayEntry;
    }

    /**
     * Top-level reader for diary backups, dispatching tables the same way getAllDiaroTable does.
     * Document order matters: entries are resolved against the tags and attachments read by the
     * time the diary_entries table is reached. If those tables come later in the document, the
     * entries get the initial empty lookup lists, and every reference is dropped.
     */
    public DiaryParser getAllDiaryTable() {
        DiaryParser diaryTable = new DiaryParser();
        // These lists start empty so that a missing table still leaves a non-null lookup list for
        // the entries and non-null values for the result.
        ArrayList<Tags> arrayTags = new ArrayList<Tags>();
        ArrayList<DiaryItem> arrayListDiaryItem = new ArrayList<DiaryItem>();
        ArrayList<DiaryMedia> arrayDiaryAttachment = new ArrayList<DiaryMedia>();
        try {
            int event;
            event = mParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String nextTag = mParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (nextTag.equalsIgnoreCase("table")) {
                            String currType = mParser.getAttributeValue(0);
                            if (currType.equalsIgnoreCase("diary_tags")) {
                                arrayTags = getAllDiaryTags(mParser);
                            } else if (currType.equalsIgnoreCase("diary_attachments")) {
                                arrayDiaryAttachment = getAllDiaryAttachments(mParser);
                            } else if (currType.equalsIgnoreCase("diary_entries")) {
                                arrayListDiaryItem = getAllDiaryEntries(mParser, arrayTags, arrayDiaryAttachment);

                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = mParser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only tags and entries go into the result. The attachment list serves only as lookup
        // data, and the entries' medias lists already hold copies of it. This point is also
        // reached after a caught parse or I/O error, storing whatever was read up to then.
        diaryTable.setArrayTags(arrayTags);
        diaryTable.setArrayDiaryItem(arrayListDiaryItem);

        return diaryTable;
    }

    /**
     * Reads tag items; the title element becomes the tag's key through setKey, and
     * getAllDiaryEntries later copies that key into each referenced tag. Duplicate uuids are all
     * kept in the list, but lookups always resolve to the first one.
     */
    public ArrayList<Tags> getAllDiaryTags(XmlPullParser parser) {
        ArrayList<Tags> arrayTag = new ArrayList<Tags>();
        try {
            parser.require(XmlPullParser.START_TAG, null, "table");

            int event = parser.getEventType();
            Tags objectTags = null;
            String temp = "";

            while (true) {
                String currTag = parser.getName();
                if (currTag == null) {
                    currTag = "";
                }
                if (event == XmlPullParser.END_TAG && currTag.equalsIgnoreCase("table")) { // kiem tra xem đủ table chưa
                    return arrayTag;
                }
                String nextTag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        temp = "";
                        if (nextTag.equalsIgnoreCase("item")) {
                            objectTags = new Tags();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        temp = parser.getText();
                        if (temp.equalsIgnoreCase("\n")) {
                            temp = "";
                        }
                        if (temp.equalsIgnoreCase("\n   ")) {
                            temp = "";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (nextTag.equalsIgnoreCase("uid")) {
                            objectTags.setUuid(temp);
                        } else if (nextTag.equalsIgnoreCase("title")) {
                            objectTags.setKey(temp);
                        } else if (nextTag.equalsIgnoreCase("item")) {
                            if (objectTags != null) {
                                arrayTag.add(objectTags);
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayTag;
    }
}

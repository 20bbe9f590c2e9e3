/*
 * Runs diary backup and restore on background AsyncTasks and reports each outcome through one
 * shared Callback on a process-wide singleton. Backup reads a diary's tags from the database and
 * takes its entries, keeping one per uuid. It collects their media, writes all of it into a
 * temporary XML file built with DOM, and lets MyZipCoder pack that file and the cached media into
 * a zip. Restore opens an archive through MyZipEncoder and picks one of two tasks by RestoreItem
 * source. Each task inserts only entries whose uuid is not already in the target diary.
 * setCallback must be called before doBackup or doRestore, because every task calls its callback
 * in onPreExecute.
 */
package com.mivavan.diary.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.mivavan.diary.backup.model.DiaroAttachment;
import com.mivavan.diary.backup.model.DiaroEntry;
import com.mivavan.diary.backup.model.DiaroLocation;
import com.mivavan.diary.backup.model.DiaroParser;
import com.mivavan.diary.backup.model.DiaroTag;
import com.mivavan.diary.backup.model.DiaryParser;
import com.mivavan.diary.backup.model.KeyParserXml;
import com.mivavan.diary.backup.restore.MyZipEncoder;
import com.mivavan.diary.backup.util.MyUtil;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.Tags;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BackupHelper implements KeyParserXml {
    private final Context mContext;
    /**
     * Lazily created under a class lock. The context passed on the first get call is kept for the
     * life of the process, and the contexts passed on later calls are ignored.
     */
    private static BackupHelper instance = null;
    /**
     * Read when a task is built, so a callback set afterwards does not reach a task that is
     * already running.
     */
    Callback mCallBack;

    private BackupHelper(Context context) {
        mContext = context;
    }

    public static BackupHelper get(Context context) {
        synchronized (BackupHelper.class) {
            if (instance == null)
                instance = new BackupHelper(context);
            return instance;
        }
    }

    /**
     * Each call starts a new task, so two quick calls run two backups that both write the same
     * temporary XML file name.
     */
    public void doBackup(Diary diaryBackUp) {
        MyAsynBackupTask mTask = new MyAsynBackupTask(mContext, diaryBackUp,
                mCallBack);
        mTask.execute();
    }

    /**
     * A source other than DIARO or BETTER_DIARY starts no task, and no callback method is called.
     */
    public void doRestore(RestoreItem restoreItem) {
        if (restoreItem.getSource() == SOURCE.DIARO) {
            MyAsynRestoresSourceDiaroTask mTask = new MyAsynRestoresSourceDiaroTask(
                    mContext, restoreItem, mCallBack);
            mTask.execute();
        } else if (restoreItem.getSource() == SOURCE.BETTER_DIARY) {
            MyAsynRestoresSourceDiaryTask mTask = new MyAsynRestoresSourceDiaryTask(
                    mContext, restoreItem, mCallBack);
            mTask.execute();
        }
    }

    public void setCallback(Callback callBack) {
        mCallBack = callBack;
    }

    /**
     * Backs up one diary: on the worker it builds the XML and the zip, and on the main thread it
     * reports success or failure.
     */
    private class MyAsynBackupTask extends AsyncTask<Void, Void, Boolean> {
        private Context _context;
        private Diary _diaryBackUp;
        private Callback _callBack;

        public MyAsynBackupTask(Context context, Diary diaryBackup,
                Callback callBack) {
            super();
            _diaryBackUp = diaryBackup;
            _context = context;
            _callBack = callBack;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays false when external storage is not writable, so that case is reported as a
            // failure without any exception.
            boolean result = false;
            File fXml = null;
            try {
                if (MyUtil.isExternalStorageWritable()) {
                    // Tags come from the database for the diary id, not from the entries. The XML
                    // therefore lists every tag of the diary, even one that no entry uses.
                    ArrayList<Tags> arrayTags = getAllTagsFromArrayDiary(
                            _context, _diaryBackUp);
                    ArrayList<DiaryItem> arrayItems = getAllDiaryItemFromArrayDiary(_diaryBackUp);
                    ArrayList<DiaryMedia> arrayMedias = getAllMediasFromArrayDiary(arrayItems);

                    MyZipCoder zipCoder = new MyZipCoder(_context);
                    fXml = createXmlByDom(_context, arrayItems, arrayMedias,
                            arrayTags);
                    // The zip name is derived from the diary title by MyUtil; the XML is zipped
                    // before the finally block deletes it.
                    result = zipCoder.createZip(
                            MyUtil.generateCurrentTimeName(_diaryBackUp
                                    .getTitle()), fXml, arrayMedias);
                }

            } catch (Exception e) {
                // Any exception, including one from building the XML, leaves result false and is
                // only printed.
                e.printStackTrace();
            } finally {
                // The temporary XML is removed whether or not zipping succeeded; it is null only
                // when external storage was not writable or the XML could not be written.
                if (fXml != null)
                    fXml.delete();

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread once doInBackground returns.
            if (result)
                _callBack.successed();
            else
                _callBack.failed();
        }

        @Override
        protected void onPreExecute() {
            _callBack.preExcute();
        }
    }

    /**
     * Restores an archive in this app's own format into the diary chosen by the RestoreItem.
     */
    private class MyAsynRestoresSourceDiaryTask extends
            AsyncTask<Void, Void, Boolean> {
        private Context _context;
        private Callback _callBack;
        private RestoreItem _restoreItem;

        public MyAsynRestoresSourceDiaryTask(Context context,
                RestoreItem restoreDiary, Callback callBack) {
            super();
            _context = context;
            _restoreItem = restoreDiary;
            _callBack = callBack;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            try {
            MyZipEncoder myZipEncoder = new MyZipEncoder(_context,
                    _restoreItem.getPath());

            // Parsing happens before the diary id check, so a broken archive fails through the
            // catch block even when the id is -1.
            DiaryParser diaryParser = myZipEncoder.getListDiaryTables();
            ArrayList<DiaryItem> mArrayItems = diaryParser.getmArrayDiaryItem();
            ArrayList<Tags> mArrayTags = diaryParser.getArrayTags();
            long mDiaryId = _restoreItem.getDiaryId();

            // A diary id of -1 means no target diary; the archive is still opened and parsed, but
            // nothing is inserted and failure is reported.
            if (mDiaryId != -1) {

                // First pass: each archive tag is inserted only when no tag in the target diary
                // matches its uuid and title and none has its title as keyword.
                for (Tags restoreTag : mArrayTags) {
                    String onAppTagId = restoreTag.getUuid();
                    String onAppTagTitle = restoreTag.getKey();
                    Tags tagOnApp = DbHelper.getInstance(_context).isTagsExistsDiary(
                            onAppTagId, onAppTagTitle, mDiaryId);
                    // A tag of the same name already in the diary is reused, not added twice.
                    if (tagOnApp.getId() == -1 && DbHelper.getInstance(_context).getTagByKeyword(onAppTagTitle, mDiaryId) == null) {
                        DbHelper.getInstance(_context).insertTag(restoreTag,
                                mDiaryId);
                    }
                }

                // The target diary's current entries are loaded once, so entries inserted in this
                // loop are not compared with later archive entries that carry the same uuid.
                Diary exitsDiary = DbHelper.getInstance(_context).getDiaryById(
                        mDiaryId, true);
                ArrayList<DiaryItem> arrayItems = exitsDiary
                        .getArrayListDiaryItem();

                for (DiaryItem restoreItem : mArrayItems) {
                    boolean isExitst = checkUuidIsExist(restoreItem.getUuid(),
                            arrayItems);
                    if (!isExitst) {
                        // Second pass: each tag on a new entry gets the id of the matching tag in
                        // the target diary, as found by uuid and title, before the entry is
                        // inserted.
                        for (int i = 0; i < restoreItem.getArrayListTags()
                                .size(); i++) {
                            String onAppTagId = restoreItem.getArrayListTags()
                                    .get(i).getUuid();
                            String onAppTagTitle = restoreItem
                                    .getArrayListTags().get(i).getKey();
                            Tags tagOnApp = DbHelper.getInstance(_context)
                                    .isTagsExistsDiary(onAppTagId,
                                            onAppTagTitle, mDiaryId);
                            restoreItem.getArrayListTags().get(i)
                                    .setId(tagOnApp.getId());
                        }
                        // The first attachment's hash becomes the poster; an entry without
                        // attachments keeps its parsed poster.
                        if (!restoreItem.getAssetLists().isEmpty())
                            restoreItem.setPoster(restoreItem.getAssetLists()
                                    .get(0).mHash);
                        // Marked as needing sync; when an account is logged in, the entry is
                        // credited to that account rather than to whoever wrote the archive.
                        restoreItem.setNeedSync(1);
                        if (Config.get(_context).isLogin()) {
                            restoreItem.setCreateBy(Config.get(_context)
                                    .getAccountId());
                            restoreItem.setCreateName(Config.get(_context)
                                    .getNameAccount());
                            restoreItem.setCreateImagePath(Config
                                    .get(_context).getPathAvatarOnWeb());
                        }
                        // The uuid is remapped only after the duplicate check, which compares the
                        // archive's own uuid with the target diary's entries.
                        restoreItem.setUuid(uuidForDiary(restoreItem.getUuid(), mDiaryId));
                        DbHelper.getInstance(_context).insertDiaryItem(
                                restoreItem, mDiaryId);
                    }
                }
                result = true;
            } else
                result = false;
            } catch (Exception e) {
                // Any failure partway leaves the tags and entries inserted before it in place;
                // there is no rollback.
                result = false;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
                _callBack.successed();
            else
                _callBack.failed();
        }

        @Override
        protected void onPreExecute() {
            _callBack.preExcute();
        }
    }

    /**
     * Restores a Diaro export, turning its entries, locations, tags and attachments into this
     * app's DiaryItem records.
     */
    private class MyAsynRestoresSourceDiaroTask extends
            AsyncTask<Void, Void, Boolean> {
        private Context _context;
        private Callback _callBack;
        private RestoreItem _restoreItem;

        public MyAsynRestoresSourceDiaroTask(Context context,
                RestoreItem restoreDiaro, Callback callBack) {
            super();
            _context = context;
            _restoreItem = restoreDiaro;
            _callBack = callBack;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            try {
                MyZipEncoder myZipEncoder = new MyZipEncoder(_context,
                        _restoreItem.getPath());
                DiaroParser diaroParser = myZipEncoder.getListDiaroTable();
                long mDiaryId = _restoreItem.getDiaryId();
                // A diary id of -1 reports failure.
                if (mDiaryId != -1) {
                    Diary exitsDiaro = DbHelper.getInstance(_context)
                            .getDiaryById(mDiaryId, true);
                    ArrayList<DiaryItem> arrayItems = exitsDiaro
                            .getArrayListDiaryItem();
                    // Entries are matched against the target diary by Diaro uid,
                    // case-insensitively; an entry with an empty uid is always inserted.
                    for (DiaroEntry entry : diaroParser.mArrayEntries) {

                        boolean isExitst = checkUuidIsExist(entry.mUid,
                                arrayItems);
                        if (!isExitst) {
                            DiaryItem mEntry = new DiaryItem();
                            mEntry.setIdDiary(mDiaryId);
                            mEntry.setUuid(entry.mUid);
                            mEntry.setTimeCreated(entry.mDate);
                            mEntry.setTitle(entry.mTitle);
                            // The plain text becomes HTML here, and further down it is wrapped
                            // again with the attachment list by makeHtmlContent.
                            mEntry.setContent(MyUtil
                                    .convertToHTMLText(entry.mText));
                            // The preview is trimmed text capped below 500 characters: a
                            // 600-character text keeps its first 498, a 500-character one also
                            // drops to 498, and a 499-character one is unchanged.
                            String mContent_visible = entry.mText;
                            if (!TextUtils.isEmpty(mContent_visible)) {
                                mContent_visible = mContent_visible.trim();
                                if (mContent_visible.length() >= 500)
                                    mContent_visible = mContent_visible
                                            .substring(0, 500 - 2);
                            }
                            mEntry.setContent_visible(mContent_visible);

                            // The location is found by uid, case-insensitively, across all parsed
                            // locations; if several match, the last one wins.
                            String mLocationUid = entry.mLocationUid;
                            if (!TextUtils.isEmpty(mLocationUid)) {
                                for (DiaroLocation mLocation : diaroParser.mArrayLocations) {
                                    if (!TextUtils.isEmpty(mLocation.mUid))
                                        if (mLocation.mUid
                                                .equalsIgnoreCase(mLocationUid)) {
                                            mEntry.setLocation(mLocation.mAddress);
                                            mEntry.setLatitude(mLocation.mLat);
                                            mEntry.setLongitude(mLocation.mLong);
                                        }
                                }
                            }
                            String arrayTag = entry.mArrayTag;
                            int tagCount = entry.mTagCount;
                            // Tags are resolved, and inserted if needed, before the entry itself,
                            // so a failure after this call leaves those tags in the diary.
                            mEntry.setArrayListTags(getTagsToDiaryItem(
                                    _context, mDiaryId, arrayTag, tagCount,
                                    diaroParser));
                            mEntry.setAssetLists(getAttachmentsToDiaryItem(
                                    diaroParser, entry.mUid));
                            // The poster is the hash of the first kept attachment, which is the
                            // new uuid given to the image.
                            if (!mEntry.getAssetLists().isEmpty())
                                mEntry.setPoster(mEntry.getAssetLists().get(0).mHash);
                            mEntry.setContent(MyUtil.makeHtmlContent(
                                    mEntry.getContent(), mEntry.getAssetLists()));
                            mEntry.setNeedSync(1);
                            // Diaro data carries no mood here, so -1 is stored.
                            mEntry.setMoodId(-1);
                            if (Config.get(_context).isLogin()) {
                                mEntry.setCreateBy(Config.get(_context).getAccountId());
                                mEntry.setCreateName(Config.get(_context).getNameAccount());
                                mEntry.setCreateImagePath(Config.get(_context).getPathAvatarOnWeb());
                            }
                            // As in the other restore task, the uuid is remapped only after the
                            // duplicate check on the Diaro uid.
                            mEntry.setUuid(uuidForDiary(entry.mUid, mDiaryId));
                            DbHelper.getInstance(_context).insertDiaryItem(
                                    mEntry, mDiaryId);
                        }
                    }
                    result = true;
                } else
                    result = false;
            } catch (Exception e) {
                result = false;
                e.printStackTrace();

            }
            return result;
        }

        /**
         * idDiaryItem is given the target diary id by its caller. Returns the diary's Tags for the
         * entry, creating any that are missing. Yields an empty list when tagCount is not positive
         * or the tag string is empty.
         */
        private ArrayList<Tags> getTagsToDiaryItem(Context context,
                long idDiaryItem, String arrayTag, int tagCount,
                DiaroParser diaroParser) {
            ArrayList<Tags> mTags = new ArrayList<Tags>();
            if (tagCount > 0 && !TextUtils.isEmpty(arrayTag)) {
                ArrayList<String> arrayTagString = new ArrayList<String>();
                // The first comma piece is dropped, and the list is used only when the other
                // pieces number exactly tagCount. For ",a,b" with count 2, split gives "", "a",
                // "b", so "a" and "b" are used. With count 3, no tags are used. A trailing comma
                // adds no piece, because split drops trailing empty strings.
                String[] tmp = arrayTag.split(",");
                if ((tmp.length - 1) == tagCount) {
                    for (int i = 1; i <= tagCount; i++) {
                        arrayTagString.add(tmp[i]);
                    }
                }
                if (!arrayTagString.isEmpty()) {
                    for (String id : arrayTagString) {
                        // Each id is looked up among the parsed Diaro tags by uid,
                        // case-insensitively; a Diaro tag with an empty uid or title is never
                        // used.
                        for (DiaroTag diaroTag : diaroParser.mArrayTags) {
                            if (!TextUtils.isEmpty(diaroTag.mUid)
                                    && !TextUtils.isEmpty(diaroTag.mTitle)) {
                                if (id.equalsIgnoreCase(diaroTag.mUid)) {
                                    Tags currentTags = DbHelper.getInstance(
                                            context).isTagsExistsDiary(id,
                                            diaroTag.mTitle, idDiaryItem);
                                    // A tag of the same name already in the diary is reused.
                                    if (currentTags.getId() == -1 && DbHelper.getInstance(context).getTagByKeyword(diaroTag.mTitle, idDiaryItem) != null)
                                        currentTags = DbHelper.getInstance(context).getTagByKeyword(diaroTag.mTitle, idDiaryItem);
                                    // Still -1 means no tag matched by uuid, title or keyword, so
                                    // the Diaro tag is inserted and the row returned by insertTag
                                    // replaces the placeholder.
                                    if (currentTags.getId() == -1) {
                                        currentTags.setUuid(diaroTag.mUid);
                                        currentTags.setKey(diaroTag.mTitle);
                                        currentTags = DbHelper.getInstance(
                                                context).insertTag(currentTags,
                                                idDiaryItem);
                                    }
                                    // One Tags object is added per match, so an id listed twice,
                                    // or a uid shared by two Diaro tags, adds the tag more than
                                    // once.
                                    mTags.add(currentTags);
                                }
                            }

                        }
                    }
                }
            }
            return mTags;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {

                _callBack.successed();
            } else
                _callBack.failed();
        }

        @Override
        protected void onPreExecute() {
            _callBack.preExcute();
        }
    }

    /**
     * Keeps the first entry of each uuid, compared case-insensitively, in the original order.
     * Entries with an empty uuid are all kept, since isContainDiaryItem never matches them.
     */
    private ArrayList<DiaryItem> getAllDiaryItemFromArrayDiary(Diary diaryBackUp) {
        ArrayList<DiaryItem> listItems = new ArrayList<DiaryItem>();
        ArrayList<DiaryItem> arrayItems = diaryBackUp.getArrayListDiaryItem();
        for (DiaryItem diaryItem : arrayItems) {
            if (!isContainDiaryItem(diaryItem.getUuid(), listItems)) {
                listItems.add(diaryItem);
            }
        }
        return listItems;
    }

    /**
     * Media come only from the entries that were kept; an attachment that appears in two entries
     * is listed twice.
     */
    private ArrayList<DiaryMedia> getAllMediasFromArrayDiary(
            ArrayList<DiaryItem> listItems) {
        ArrayList<DiaryMedia> listMedias = new ArrayList<DiaryMedia>();
        for (DiaryItem diaryItem : listItems) {
            listMedias.addAll(diaryItem.getAssetLists());
        }
        return listMedias;
    }

    /**
     * Same rule as for entries: the first tag of each uuid is kept, and tags without a uuid all
     * pass through; createXmlByDom later drops those.
     */
    private ArrayList<Tags> getAllTagsFromArrayDiary(Context context,
            Diary diaryBackUp) {
        ArrayList<Tags> mTags = new ArrayList<Tags>();
        ArrayList<Tags> arrayTags = DbHelper.getInstance(context)
                .getTagsByDiary(diaryBackUp.getId(), false);
        for (Tags tags : arrayTags) {
            if (!isContainTags(tags.getUuid(), mTags)) {
                mTags.add(tags);
            }
        }
        return mTags;
    }

    /**
     * An empty uuid never counts as existing, so such an entry is always inserted by the restore
     * tasks.
     */
    private boolean checkUuidIsExist(String uuid, ArrayList<DiaryItem> arrayItems) {
        if (!TextUtils.isEmpty(uuid)) {
            for (DiaryItem item : arrayItems) {
                if (!TextUtils.isEmpty(item.getUuid())) {
                    if (uuid.equalsIgnoreCase(item.getUuid())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * An entry whose uuid is already taken by another diary is a copy: it gets a uuid derived from
     * the original and the target diary, so a second restore into the same diary adds nothing.
     */
    private String uuidForDiary(String uuid, long diaryId) {
        // The pair maps to a fixed version 3 (MD5 name-based) UUID, so restoring the same entry
        // into diary 5 always yields the same value, hashed from "<uuid>:5" in the platform
        // charset.
        if (TextUtils.isEmpty(uuid) || !DbHelper.getInstance(mContext).existsItemByUuid(uuid))
            return uuid;
        return UUID.nameUUIDFromBytes((uuid + ":" + diaryId).getBytes()).toString();
    }

    /**
     * Case-insensitive uuid lookup; an empty uuid on either side never matches.
     */
    private boolean isContainDiaryItem(String inDiaryUuid,
            ArrayList<DiaryItem> list) {
        boolean result = false;
        for (DiaryItem item : list) {
            if (!TextUtils.isEmpty(inDiaryUuid)
                    && !TextUtils.isEmpty(item.getUuid())) {
                if (inDiaryUuid.equalsIgnoreCase(item.getUuid())) {
                    return true;
                }
            }

        }
        return result;
    }

    /**
     * Same rule as isContainDiaryItem, applied to tags.
     */
    private boolean isContainTags(String inTagsUuid, ArrayList<Tags> list) {
        boolean result = false;
        for (Tags item : list) {
            if (!TextUtils.isEmpty(inTagsUuid)
                    && !TextUtils.isEmpty(item.getUuid())) {
                if (inTagsUuid.equalsIgnoreCase(item.getUuid())) {
                    return true;
                }
            }

        }
        return result;
    }

    private ArrayList<DiaryMedia> getAttachmentsToDiaryItem(DiaroParser parser,
            String parentUuidEntry) {
        ArrayList<DiaryMedia> mArray = new ArrayList<DiaryMedia>();
        ArrayList<DiaroAttachment> mListAttachment = parser.mArrayAttachments;
        for (DiaroAttachment diaroAttachment : mListAttachment) {
            // An attachment whose image was not in the zip has no new id and is left out.
            if (!TextUtils.isEmpty(diaroAttachment.mEntryUid) && !TextUtils.isEmpty(diaroAttachment.mNewUUid)) {
                if (diaroAttachment.mEntryUid
                        .equalsIgnoreCase(parentUuidEntry)) {
                    DiaryMedia media = new DiaryMedia("image/*",
                            diaroAttachment.mNewUUid);
                    media.sync = 0;
                    mArray.add(media);
                }
            }
        }
        return mArray;
    }

    /**
     * Writes one XML document: a backup root holding three table elements, diary_tags,
     * diary_attachments and diary_entries, in that order. Entries refer to tags by uuid and to
     * media by hash.
     */
    private File createXmlByDom(Context context,
            ArrayList<DiaryItem> arrayDairyItems,
            ArrayList<DiaryMedia> arrayMedia, ArrayList<Tags> arrayTag)
            throws ParserConfigurationException, TransformerException {
        File backupFolder;
        File fXmlFile;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document document = dBuilder.newDocument();

        Element rootElement = document.createElement("backup");
        document.appendChild(rootElement);
        // tags
        Element tableElementTags = document.createElement("table");
        tableElementTags.setAttribute("name", "diary_tags");
        // Tags with an empty uuid or key are left out, so an entry can still reference a tag uuid
        // that does not appear in this table.
        for (Tags item : arrayTag) {
            if (!TextUtils.isEmpty(item.getUuid())
                    && !TextUtils.isEmpty(item.getKey())) {
                Element elementItem = document.createElement("item");
                // uid
                Element uid = document.createElement("uid");
                uid.appendChild(document.createTextNode(item.getUuid()));
                Element tag = document.createElement("title");
                tag.appendChild(document.createTextNode(item.getKey()));
                elementItem.appendChild(uid);
                elementItem.appendChild(tag);
                tableElementTags.appendChild(elementItem);
            }
        }
        rootElement.appendChild(tableElementTags);

        // attachements
        Element tableElementAttachements = document.createElement("table");
        tableElementAttachements.setAttribute("name", "diary_attachments");
        for (DiaryMedia diaryAttachment : arrayMedia) {
            if (!TextUtils.isEmpty(diaryAttachment.mHash)
                    && !TextUtils.isEmpty(diaryAttachment.mMimetype)) {
                // Attachments whose mimetype MyUtil maps to "undefine" are left out of the table
                // but stay in the entries' media lists.
                String attachemtType = MyUtil
                        .getTypeAttachemnt(diaryAttachment.mMimetype);
                if (!attachemtType.equalsIgnoreCase("undefine")) {

                    Element elementItem = document.createElement("item");
                    // uid
                    Element uid = document.createElement("uid");
                    uid.appendChild(document.createTextNode(diaryAttachment.mHash));
                    Element type = document.createElement("type");
                    type.appendChild(document.createTextNode(attachemtType));
                    elementItem.appendChild(uid);
                    elementItem.appendChild(type);
                    tableElementAttachements.appendChild(elementItem);
                }
            }
        }
        rootElement.appendChild(tableElementAttachements);

        // diary entries
        Element tableElementDiaryEntries = document.createElement("table");
        tableElementDiaryEntries.setAttribute("name", "diary_entries");
        for (DiaryItem diaryItem : arrayDairyItems) {
            Element elementItem = document.createElement("item");
            // The item is mutated: a missing uuid is given a random one and a missing title
            // becomes empty, and these changes stay on the caller's objects.
            if (TextUtils.isEmpty(diaryItem.getUuid())) {
                diaryItem.setUuid(UUID.randomUUID().toString());
            }
            // uid
            Element uid = document.createElement("uid");
            uid.appendChild(document.createTextNode(diaryItem.getUuid()));
            // title
            if (TextUtils.isEmpty(diaryItem.getTitle())) {
                diaryItem.setTitle("");
            }
            Element title = document.createElement("title");
            title.appendChild(document.createTextNode(diaryItem.getTitle()));

            // date
            Element date = document.createElement("date");
            date.appendChild(document.createTextNode(String
                    .valueOf(diaryItem.getTimeCreated())));

            // content
            Element content = document.createElement("content");
            content.appendChild(document.createTextNode(diaryItem.getContent()));
            Element contentVisible = document.createElement("content_visible");
            contentVisible.appendChild(document.createTextNode(TextUtils.isEmpty(diaryItem
                    .getContent_visible()) ? "" : diaryItem.getContent_visible()));

            // location_address
            if (TextUtils.isEmpty(diaryItem.getLocation())) {
                diaryItem.setLocation("");

            }
            Element location_address = document
                    .createElement("location_address");
            location_address.appendChild(document.createTextNode(String
                    .valueOf(diaryItem.getLocation())));

            // location_lat
            Element location_lat = document.createElement("location_lat");
            location_lat.appendChild(document.createTextNode(String
                    .valueOf(diaryItem.getLatitude())));

            // location_long
            Element location_long = document.createElement("location_long");
            location_long.appendChild(document.createTextNode(String
                    .valueOf(diaryItem.getLongitude())));

            // mood
            Element mood = document.createElement("mood");
            mood.appendChild(document.createTextNode(String.valueOf(diaryItem
                    .getMoodId())));
            // weather
            Element weather = document.createElement("weather");
            weather.appendChild(document.createTextNode(String
                    .valueOf(diaryItem.getWeather())));

            // tags
            Element tags = document.createElement("tags");

            // Each entry's tags are queried from the database by entry id and diary id, so the
            // output depends on the stored rows, not on the in-memory tag list.
            ArrayList<Tags> diaryTags = DbHelper.getInstance(context)
                    .getTagsByDiaryItemId(diaryItem.getId(),
                            diaryItem.getIdDiary());
            for (Tags mTag : diaryTags) {
                Element tag = document.createElement("tag");
                tag.appendChild(document.createTextNode(mTag.getUuid()));
                tags.appendChild(tag);
            }
            // medias
            Element medias = document.createElement("medias");
            ArrayList<DiaryMedia> arrayMedias = diaryItem.getAssetLists();
            for (DiaryMedia diaryMedia : arrayMedias) {
                Element media = document.createElement("media");
                media.appendChild(document.createTextNode(diaryMedia.mHash));
                medias.appendChild(media);
            }

            elementItem.appendChild(uid);
            elementItem.appendChild(title);
            elementItem.appendChild(date);
            elementItem.appendChild(content);
            elementItem.appendChild(contentVisible);
            elementItem.appendChild(location_address);
            elementItem.appendChild(location_lat);
            elementItem.appendChild(location_long);
            elementItem.appendChild(mood);
            elementItem.appendChild(weather);
            elementItem.appendChild(tags);
            elementItem.appendChild(medias);
            tableElementDiaryEntries.appendChild(elementItem);

        }
        rootElement.appendChild(tableElementDiaryEntries);
        // The XML goes to the same folder as the zips under a fixed name, so each backup
        // overwrites the previous temporary file.
        backupFolder = new File(Environment.getExternalStorageDirectory()
                + MyZipCoder.FOLDER_DIARY_BACKUP_PATH);
        if (!backupFolder.exists())
            backupFolder.mkdirs();

        fXmlFile = new File(backupFolder,
                MyZipCoder.NAME_BACKUP_TEMP_XML);

        TransformerFactory transformerFactory = TransformerFactory
                .newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(fXmlFile);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        transformer.transform(domSource, streamResult);
        return fXmlFile;
    }

    /**
     * AsyncTask invokes all three methods on the main thread: preExcute before the work starts,
     * then exactly one of successed or failed.
     */
    public static interface Callback {

        void successed();

        void failed();

        void preExcute();

    }
}

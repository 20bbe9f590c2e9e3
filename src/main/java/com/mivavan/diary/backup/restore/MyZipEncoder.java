/*
 * Reads a zip backup from a file path into parser result objects and caches its image entries
 * under fresh random UUIDs. Each public method reopens the file, reads every non-directory entry
 * fully into memory, and picks a handler from the MIME type that MimeTypeMap gives for the entry's
 * extension. XML entries are parsed by XmLParserHelper into the result. Image entries are matched
 * against attachments of the result parsed so far. Entries are handled in archive order, so an
 * image read before the XML entry is checked against the freshly constructed parser, not the
 * parsed data.
 */
package com.mivavan.diary.backup.restore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.mivavan.diary.backup.model.DiaroParser;
import com.mivavan.diary.backup.model.DiaryParser;
import com.mivavan.diary.backup.util.MyUtil;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.MediaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyZipEncoder {
	private Context mContext;
	private String mZipFilePath;
	
	public MyZipEncoder(Context mContext, String mZipFilePath) {
		this.mContext = mContext;
		this.mZipFilePath = mZipFilePath;
	}

	/**
	 * Scans every item and every asset in order and returns (item index, asset index) of the first
	 * asset whose mHash equals the given string ignoring case, skipping empty hashes. A match on
	 * the second asset of the third item gives (2, 1); no match gives (-1, -1).
	 */
	private Pair<Integer, Integer> getDiaryItemByAttachmentUuid(ArrayList<DiaryItem> mArrayDiaryItem,String uuidAttachment)
	{
		
		for (int i = 0; i < mArrayDiaryItem.size(); i++) {
			DiaryItem diaryItem = mArrayDiaryItem.get(i);
			ArrayList<DiaryMedia> mArray =  diaryItem.getAssetLists();
			for (int j = 0; j < mArray.size(); j++) {
				
				if(!TextUtils.isEmpty(mArray.get(j).mHash))
				{
					if(uuidAttachment.equalsIgnoreCase(mArray.get(j).mHash))
					{
						return new Pair<Integer, Integer>(i, j);
					}
				}
			}
		}
		return new Pair<Integer, Integer>(-1, -1);
	}
	
	public DiaroParser getListDiaroTable() throws IOException
	{
		DiaroParser mParserDiaroTable = new DiaroParser();
		ZipInputStream zis = null;
		
		try {
			
			FileInputStream fis = new FileInputStream(mZipFilePath);
			zis = new ZipInputStream(fis);
			ZipEntry ze = null;
			ByteArrayOutputStream os = null;
			InputStream is = null;

			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}
				String name = ze.getName();

				os = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int read;
				// read returns -1 at the end of the current entry, not of the archive, so this
				// gathers exactly one entry's bytes.
				while ((read = zis.read(buff)) != -1) {
					os.write(buff, 0, read);
				}
				byte[] byteData = os.toByteArray();

				String extension = MyUtil.getExtension(name);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);


				// Entries without a known MIME type are dropped, though their bytes were already
				// read.
				if (TextUtils.isEmpty(mimeType)) {
					continue;
				}
				
				if(MyUtil.isXml(mimeType))
				{
					is = new ByteArrayInputStream(byteData);
					// A second XML entry would replace the whole result, losing any mNewUUid
					// values set by earlier images.
					mParserDiaroTable = new XmLParserHelper(mContext, is).getAllDiaroTable();
				}
				else if(MyUtil.isImg(mimeType))
				{		
						String hash = MyUtil.getNameAttachment(name);
						String uuidAttachment = "";
						// A new UUID is made for every image, even when nothing matches and it
						// goes unused.
						String newHash = UUID.randomUUID().toString();
						if (!TextUtils.isEmpty(hash)) {
							// The loop does not stop at a match: every attachment with this file
							// name gets the same newHash, and uuidAttachment keeps the mUid of the
							// last match.
							for (int i = 0; i < mParserDiaroTable.mArrayAttachments.size(); i++) {
								if(!TextUtils.isEmpty(mParserDiaroTable.mArrayAttachments.get(i).mFileName))
								{
									if (mParserDiaroTable.mArrayAttachments.get(i).mFileName
											.equalsIgnoreCase(hash)) {

										uuidAttachment = mParserDiaroTable.mArrayAttachments
												.get(i).mUid;

										mParserDiaroTable.mArrayAttachments.get(i).mNewUUid = newHash;

									} 
								}
							}
							
						}
						
						// The image is cached only when a matching attachment had a non-empty
						// mUid; the cache key is newHash, which is also stored in mNewUUid.
						if(!TextUtils.isEmpty(uuidAttachment))
						{
							is = new ByteArrayInputStream(byteData);
							CacheManager.getInstance().putInputStream(newHash, is,
									MediaData.getCacheExt("image/*"));
						}
										
				}

			}
			zis.close();
		} catch (Exception e) {
			// Any failure, including XML parsing errors, reaches the caller as an IOException
			// wrapping the cause.
			throw new IOException(e);
		} finally {
			// Closes again after the normal close in the try; the IOException here is ignored so
			// it cannot hide the one being thrown.
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException ignored) {
				}
			}
		}
		return mParserDiaroTable;
	}
	
	public DiaryParser getListDiaryTables() throws IOException
	{
		DiaryParser mParserDiaryTable = new DiaryParser();
		ZipInputStream zis = null;
		
		try {
			
			FileInputStream fis = new FileInputStream(mZipFilePath);
			zis = new ZipInputStream(fis);
			ZipEntry ze = null;
			ByteArrayOutputStream os = null;
			InputStream is = null;

			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}
				String name = ze.getName();

				os = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int read;
				while ((read = zis.read(buff)) != -1) {
					os.write(buff, 0, read);
				}
				byte[] byteData = os.toByteArray();

				String extension = MyUtil.getExtension(name);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);


				if (TextUtils.isEmpty(mimeType)) {
					continue;
				}
				
				if(MyUtil.isXml(mimeType))
				{
					is = new ByteArrayInputStream(byteData);
					mParserDiaryTable = new XmLParserHelper(mContext, is).getAllDiaryTable();
				}
				else if(MyUtil.isImg(mimeType))
				{		
						// Unlike the Diaro path, the extension is stripped before matching,
						// because asset hashes are compared without it.
						String hash = MyUtil.removeIntension(MyUtil.getNameAttachment(name));
						
						if (!TextUtils.isEmpty(hash)) {

							ArrayList<DiaryItem> mArrayDiaryItem = mParserDiaryTable.getmArrayDiaryItem();
							
							Pair<Integer, Integer> mPair = getDiaryItemByAttachmentUuid(
									mArrayDiaryItem, hash);

							String newHash = UUID.randomUUID().toString();
							
							// Only the first asset with this hash is updated; other assets sharing
							// it keep the old value.
							if (mPair.first != -1 && mPair.second != -1) {

								Pair<String, String> mPairHash = new Pair<String, String>(
										hash, newHash);

								String content = mArrayDiaryItem.get(
										mPair.first).getContent();

								// The old and new hash are handed over as a pair so the item's
								// content is rewritten with newHash.
								String replaceContent = MyUtil.replaceHash(
										content, mPairHash);

								mArrayDiaryItem.get(mPair.first).setContent(
										replaceContent);
								
								
								
								// Asset hash, rewritten content and cache key now all use newHash,
								// so the restored item refers to the cached image.
								mArrayDiaryItem.get(mPair.first).getAssetLists().get(mPair.second).mHash = newHash;
								
								is = new ByteArrayInputStream(byteData);
								CacheManager.getInstance().putInputStream(newHash, is,
										MediaData.getCacheExt("image/*"));
								
							}
						}
										
				}

			}
			zis.close();
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException ignored) {
				}
			}
		}
		return mParserDiaryTable;
	}
}

/*
 * Holds one diary entry: its text, timestamps, sync ids, mood, weather, temperature, location,
 * step count, creator, tags and media list. It turns that state into other forms. The context
 * fields go to and from a JSON string. The mood, weather and author become HTML fragments that
 * reference drawable resources and the cached avatar. The entry becomes a share Intent that
 * carries the media cache files. It also loads its poster bitmap into the adapter's shared memory
 * cache. Display helpers read Config and EditorHelper, so they need a live Context.
 */
package com.mivavan.diary.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.mivavan.diary.R;
import com.mivavan.diary.fragment.DiaryItemAdapter;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.diary.weather.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryItem{
	private String poster;
	private long mId = -1;
	private long mIdDiary;
	private String mTitle;
	private String mContent;
	/**
	 * Both timestamps start at construction time, so a new entry counts as created and edited now
	 * until the setters override them.
	 */
	private long mTimeCreated = System.currentTimeMillis();
	private long mTimeEdit = System.currentTimeMillis();
	/**
	 * -1 is the unset weather id; setWeatherWithForeCast also writes -1 for forecast code 3200.
	 */
	private int mWeather = -1;
	/**
	 * The default -1 lies outside the emoji array, so getMoodDrawable falls back to the generic
	 * mood icon.
	 */
	private int mMoodId = -1;	
	private long mServerID = 0;	
	private int mNeedSync = 0;
	private String mLocation;
	private double mLatitude;
	private double mLongitude;
	private long mTimeLastSync;
	private long idserverDiary;
	private String mCreateName;
	private String mCreateImagePath = "";
	private String mCreateBy;
	private String mContent_visible;
	private int mStepCount;
	private ArrayList<DiaryMedia> assetLists = new ArrayList<>();
	/**
	 * -1000 marks "no temperature reading"; formateTemperature returns an empty string for it.
	 */
	private float mTemperature = -1000;
	private ArrayList<Tags> mArrayListTags = new ArrayList<>();



	/**
	 * Formats the stored Celsius value in the unit chosen in Config: 0 means Celsius, any other
	 * value means Fahrenheit via NetworkUtils.
	 */
	private String formateTemperature(Context context){
		if (mTemperature != -1000){
			Config mConfig = Config.get(context);
			if (mConfig.getWeatherTemperatureUnit() == 0){
				// The cast truncates rather than rounds, e.g. 21.7 becomes "21°C".
				return ((int)mTemperature) + "\u00B0C";
			}else{
				return NetworkUtils.convertCelciusToFahrenheit(mTemperature) + "\u00B0F";
			}
		}
		return "";
		
	}

	/**
	 * Writes only the context fields (place, coordinates, mood, temperature, weather, steps) under
	 * the keys that convertJsontoContext reads back.
	 */
	public String convertContextToJson(){
		JSONObject object = new JSONObject();
		try {
			object.put("address", getLocation());
			object.put("lat", getLatitude());
			object.put("lng", getLongitude());
			object.put("mood", getMoodId());
			object.put("temperature", getTemperature());
			object.put("weather", getWeather());
			object.put("steps", getStepCount());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * Reads each value as a string and parses it. A value that fails to parse only skips that
	 * field. A malformed string, or a missing key other than address, reaches the outer catch, so
	 * the fields after it keep their current values.
	 */
	public void convertJsontoContext(String convertContext){
		try {
			JSONObject object = new JSONObject(convertContext);
			// A missing address is caught here, so parsing continues with the coordinates.
			try{
			setLocation(object.getString("address"));
			}catch(JSONException e){
			}
			try{
				setLatitude(Double.parseDouble(object.getString("lat")));
			}catch (NumberFormatException ex){
				
			}
			try{
				setLongitude(Double.parseDouble(object.getString("lng")));
			}catch (NumberFormatException ex){
				
			}
			
			try{
				setMoodId(Integer.parseInt(object.getString("mood")));
			}catch (NumberFormatException ex){
				
			}
			
			try{
				setTemperature(Float.parseFloat(object.getString("temperature")));
			}catch (NumberFormatException ex){
				
			}
			try{
				setWeather(Integer.parseInt(object.getString("weather")));
			}catch (NumberFormatException ex){
				
			}
			try{
				setStepCount(Integer.parseInt(object.getString("steps")));
			}catch (NumberFormatException ex){
				
			}
		} catch (JSONException e) {
		}
		
	}

	/**
	 * Returns "" unless isShowDetailAuthor allows it. Otherwise it returns an img tag for the
	 * cached avatar followed by the creator name, both HTML-escaped; String.valueOf turns a null
	 * name into the text "null".
	 */
	public String genAuthor(Context c,Diary diary){
		if(!isShowDetailAuthor(c,diary)){
			return "";
		}
		return String.format(
				"<img src='%s'/> %s",
					TextUtils.htmlEncode(String.valueOf(getPathAvatarCache(c))),
					TextUtils.htmlEncode(String.valueOf(getCreateName())));
	}
	
	public String genMoodHtml(Context c){
		Mood mood = EditorHelper.getMood(c, getMoodId());
		if(mood!=null){
			// The image points at a packaged drawable by its resource name; an id that
			// EditorHelper cannot resolve yields "".
			return String.format("%s <img src='file:///android_res/drawable/%s.png'/>", mood.getFeeling(c),mood.mIconResName);
		}
		return "";
	}
	/**
	 * Builds a text/html share: the title is the subject, the content is rendered to styled text,
	 * and any media files already in the cache are attached as streams.
	 */
	public Intent genShareIntent(Context c){
		Intent intent=new Intent();
		intent.setType("text/html");
		
		intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
		
		String content=getContent();
		if(!TextUtils.isEmpty(content)){
			// Inline image tags are removed before rendering, so the text extra carries no image
			// markup; media travels as streams instead.
			String text=content.replaceAll("<img[^>]*?>", "");
			intent.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(text));
		}
		// The multiple-send action is chosen because the media list is non-empty, not because
		// files were found, so the stream list can still be empty.
		if(assetLists!=null && assetLists.size() > 0){
			ArrayList<Uri> uris= new ArrayList<Uri>();
			for (MediaData m : assetLists) {
				File f=m.getCacheFile(c);
				if(f.exists()){
				uris.add(Uri.fromFile(f));
				}
			}
			
			intent.putExtra(Intent.EXTRA_STREAM,uris);
			
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			
		}else{
			intent.setAction(Intent.ACTION_SEND);
		}
		return intent;
	}
	/**
	 * Produces "icon name temperature"; the temperature part is empty when no reading is stored.
	 */
	public String genWeatherHtml(Context c){
		Weather weather = EditorHelper.getWeather(c, getWeather());
		if(weather != null){
			return String.format(
					"<img src='file:///android_res/drawable/%s.png'/> %s %s",
					weather.mIconResName,
					weather.mName,
					formateTemperature(c));
		}
		
		return "";
	}
	
	public ArrayList<Tags> getArrayListTags() {
		return mArrayListTags;
	}
	public ArrayList<DiaryMedia> getAssetLists() {
		return assetLists;
	}
	public String getContent() {
		return mContent;
	}
	public String getContent_visible() {
		return mContent_visible;
	}
	public String getCreateBy() {
		return mCreateBy;
	}
	public String getCreateImagePath() {
		return mCreateImagePath;
	}
	/**
	 * An empty path or the literal string "null" falls back to a name-based cache key, e.g.
	 * creator "abc" gives "101abc".
	 */
	public String getCreateImagePathCache() {
		if(TextUtils.isEmpty(getCreateImagePath()) || getCreateImagePath().equals("null")){
			return "101"+getCreateName();
		}
		return getCreateImagePath();
	}
	public String getCreateName() {
		return mCreateName;
	}

	public long getId() {
		return mId;
	}
	public long getIdDiary() {
		return mIdDiary;
	}

	public long getIdserverDiary() {
		return idserverDiary;
	}

	public double getLatitude() {
		return mLatitude;
	}
	/**
	 * Collects the media hashes in list order; an empty list gives an empty result, never null.
	 */
	public List<String> getListAssetPost(){
		List<String> listAsset=new ArrayList<String>();
		if(!assetLists.isEmpty()){
			for (DiaryMedia diaryAsset : assetLists) {
				listAsset.add(diaryAsset.mHash);
			}
		}
		return listAsset;
	}
	public String getLocation() {
		return mLocation;
	}
	public double getLongitude() {
		return mLongitude;

	}
	/**
	 * Picks the emoji drawable indexed by the mood id, e.g. id 3 uses entry 3. Out-of-range ids
	 * fall back to icon_mood, and the typed array is recycled on both paths.
	 */
	public Drawable getMoodDrawable(Context context) {
		TypedArray emoij = context.getResources().obtainTypedArray(R.array.array_emoij);
		Drawable drawable;
		if (mMoodId < 0 || mMoodId >= emoij.length()) {
			drawable = context.getResources().getDrawable(R.drawable.icon_mood);
			emoij.recycle();
		} else {
			drawable = emoij.getDrawable(mMoodId);
			emoij.recycle();
		}
		return drawable;
	}
	public int getMoodId() {
		return mMoodId;
	}
	public int getNeedSync() {
		return mNeedSync;
	}
	/**
	 * Maps the key from getCreateImagePathCache to a file path in ImageLoader's cache.
	 */
	public String getPathAvatarCache(Context c){
		ImageLoader mLoader = new ImageLoader(c,R.drawable.icon_add);
		return mLoader.getFileCachePath(getCreateImagePathCache());
		
		
	}

	public String getPoster() {
		return poster;
	}

	public long getServerId() {
		return mServerID;
	}

	public int getStepCount() {
		return mStepCount;
	}

	public float getTemperature() {
		return mTemperature;
	}

	public long getTimeCreated() {
		return mTimeCreated;
	}

	public long getTimeEdit() {
		return mTimeEdit;
	}

	public long getTimeLastSync() {
		return mTimeLastSync;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getWeather() {
		return mWeather;
	}

	/**
	 * The author line needs all of these: a logged-in user, a known creator and a non-null diary
	 * that is being shared.
	 */
	public boolean isShowDetailAuthor(Context c,Diary diary){
		return Config.get(c).isLogin() &&  !TextUtils.isEmpty(getCreateBy()) && diary !=null && diary.isSharing();
	}
	/**
	 * Decodes the poster only when it has a name and is not already in DiaryItemAdapter's static
	 * cache, keyed by the poster string. A null decode result is not cached, so a later call tries
	 * again.
	 */
	public void loadTimelinePhoto(final Context c){ 
		if(!TextUtils.isEmpty(poster) && DiaryItemAdapter.getBitmapFromMemCache(poster) == null){
			
			Bitmap b = EditorHelper.loadPosterToBitmap(c, mId, getPoster());
			if (b != null) {
				 DiaryItemAdapter.addBitmapToMemoryCache(poster, b);
			}
		}
	}

	public void setArrayListTags(ArrayList<Tags> arrayTags) {
		this.mArrayListTags = arrayTags;
	}

	public void setAssetLists(ArrayList<DiaryMedia> listAssets) {
		this.assetLists = listAssets;
	}

	public void setContent(String mContent) {
		this.mContent = mContent;
	}

	public void setContent_visible(String mContent_visible) {
		this.mContent_visible = mContent_visible;
	}

	public void setCreateBy(String createBy) {
		this.mCreateBy = createBy;
	}
	
	public void setCreateImagePath(String mCreateImagePath) {
		this.mCreateImagePath = mCreateImagePath;
	}

	public void setCreateName(String mCreateName) {
		this.mCreateName = mCreateName;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public void setIdDiary(long idDiary) {
		this.mIdDiary = idDiary;
	}

	public void setIdserverDiary(long idserverDiary) {
		
		this.idserverDiary = idserverDiary;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}
	
	public void setMoodId(int moodId) {
		this.mMoodId = moodId;
	}

	public void setNeedSync(int needSync) {
		this.mNeedSync = needSync;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public void setServerId(long serverId) {
		this.mServerID = serverId;
	}

	public void setStepCount(int stepCount) {
		this.mStepCount = stepCount;
	}

	public void setTemperature(float temperature) {
		this.mTemperature = temperature;
	}

	public void setTimeCreated(long timeCreated) {
		this.mTimeCreated = timeCreated;
	}

	public void setTimeEdit(long timeEdit) {
		this.mTimeEdit = timeEdit;
	}

	public void setTimeLastSync(long timeLastSync) {
		this.mTimeLastSync = timeLastSync;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public void setWeather(int weatherId) {
		this.mWeather = weatherId;
	}
	
	// Maps a forecast condition code to the app's weather id.
	public void setWeatherWithForeCast(int forecoret){
		// Several codes share one id, e.g. 0, 23 and 24 all give 2, and 3200 resets to the unset
		// -1. Codes not listed leave mWeather unchanged.
		switch (forecoret) {
		case 0:
		case 23:
		case 24:
			setWeather(2);
			break;
		case 25:
			setWeather(4);
			break;
		case 1:
		case 2:
		case 3:
		case 45:
		case 47:
			setWeather(7);
			break;
		case 4:
		case 37:
		case 38:
		case 39:
			setWeather(8);
			break;
					
		case 5:
		case 6:
			setWeather(10);
			break;
		case 7:
		case 10:
		case 41:
		case 43:
		case 46:
			setWeather(16);
			break;
		case 8:
		case 14:
			setWeather(12);
			break;
			
		case 9:
			setWeather(13);
			break;
		case 11:
		case 12:
			setWeather(18);
			break;
		case 13:
		case 15:
		case 16:
			setWeather(5);
			break;
		case 17:
		case 18:
			setWeather(21);
			break;
			
		case 19:
			setWeather(19);
			break;
			
		case 20:
		case 21:
		case 22:
			setWeather(20);
			break;
		
		case 26:
		case 27:
		case 28:
		case 44:
			setWeather(17);
			break;
		case 29:
			setWeather(15);
			break;
		case 30:
			setWeather(9);
			break;
		case 31:
		case 33:
			setWeather(1);
			break;
		case 32:
			setWeather(0);
			break;
		case 34:
			setWeather(6);
			break;
		case 3200:
			setWeather(-1);
			break;
		case 35:
			setWeather(22);
			break;
		case 36:
			setWeather(3);
			break;
		case 40:
			setWeather(14);
			break;
		case 42:
			setWeather(11);
					break;
		default:
			break;
		}
	}	
	@Override
	public String toString() {
		// Returns the title as the text form, which is null until a title is set.
		return getTitle();
	}

}

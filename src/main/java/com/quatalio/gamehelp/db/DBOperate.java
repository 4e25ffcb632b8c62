/*
 * Stores and reads two kinds of records through the app's ContentResolver: download entries keyed
 * by "apkid" and gift entries keyed by "gift_id". Callers get the shared DBOperate from
 * getInstance, which must run before any other method because it sets the static resolver those
 * methods use. Download rows are written by insertDownData, which inserts a new row or hands off
 * to updateDownInfo. The query methods map five columns back into AppDetailInfo objects, and the
 * state column is never read back. Gift rows are inserted only when their id is absent, and they
 * are read back with every stored field.
 */
package com.quatalio.gamehelp.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.db.CustomeTables.DOWNLOADMAGAGER_Table;
import com.quatalio.gamehelp.db.CustomeTables.GiftInfo_Table;

import java.util.ArrayList;
import java.util.List;

public class DBOperate {

	public static final String TAG = "DBOperate";
	private static DBOperate instance;
	private static final Object syncObj = new Object();
	/**
	 * Shared by all instances and set only once, when the first instance is created; every query,
	 * insert, update and delete below goes through it.
	 */
	private static ContentResolver contentResolver;
	/**
	 * Reassigned from MyApplication on every getInstance call, but the resolver is taken from it
	 * only on the first call.
	 */
	private static Context context;
	
	/**
	 * Refreshes context on every call; the instance and resolver are created only while instance
	 * is still null, so later calls return the same object.
	 */
	public static DBOperate getInstance(){
		context = MyApplication.getInstance();
		if(instance==null){
			synchronized (syncObj) {
				instance = new DBOperate();
				contentResolver = context.getContentResolver();
			}
			return instance;
		}else {
			return instance;
		}
	}
	
	/**
	 * @param info
	 * 插入下载数据的时候
	 */
	public void insertDownData(AppDetailInfo info){
		// Selection arguments must be strings, so the int id is turned into text (42 becomes
		// "42"), the same form stored in the apkid column.
		Cursor cursor = contentResolver.query(DOWNLOADMAGAGER_Table.CONTENT_URI, null,
				"apkid=?",
				new String[]{""+info.getId()}, null);
		
		// No row with this apkid means insert; an existing row is rewritten through updateDownInfo
		// with the same state "1", so a second insertDownData for id 42 updates rather than
		// duplicates.
		if(cursor!=null&&cursor.getCount()<=0){
			ContentValues values = new ContentValues();
			// Concatenating with "" turns a null getter result into the text "null", so that text,
			// not SQL NULL, is what gets stored.
			values.put("apkid", ""+info.getId());
			values.put("apkname", ""+info.getGame_name());
			values.put("apkicon", ""+info.getGame_icon());
			values.put("downloadurl", ""+info.getDownload_address());
			values.put("packagename", ""+info.getPackage_name());
			// State "1" is the value queryDowningDate filters on.
			values.put("state", "1");
			contentResolver.insert(DOWNLOADMAGAGER_Table.CONTENT_URI, values);
		}else{
			updateDownInfo(info,"1");
		}
		cursor.close();
	}
	
	/**
	 * @param downUrl
	 * 通过下载链接查询数据库信息
	 */
	public AppDetailInfo queryInfoByUrl(String downUrl){
		AppDetailInfo aDetailInfo = null;
		Cursor cursor = contentResolver.query(DOWNLOADMAGAGER_Table.CONTENT_URI, null, "downloadurl=?", new String[]{
			""+downUrl}, null);
		if(cursor!=null&&cursor.getCount()!=0){
			if(cursor.moveToFirst()){
				do {
					AppDetailInfo info = new AppDetailInfo(); 
					// Read by column name, so these names must match what insertDownData and
					// updateDownInfo write.
					info.setId(cursor.getInt(cursor.getColumnIndex("apkid")));
					info.setGame_name(cursor.getString(cursor.getColumnIndex("apkname")));
					info.setGame_icon(cursor.getString(cursor.getColumnIndex("apkicon")));
					info.setDownload_address(cursor.getString(cursor.getColumnIndex("downloadurl")));
					info.setPackage_name(cursor.getString(cursor.getColumnIndex("packagename")));
					aDetailInfo = info;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}else {
			cursor.close();
		}
		return aDetailInfo;
	}
	
	/**
	 * @param pagename
	 * 通过包名查询数据库信息
	 */
	public AppDetailInfo queryInfoByPag(String pagename){
		AppDetailInfo aDetailInfo = null;
		Cursor cursor = contentResolver.query(DOWNLOADMAGAGER_Table.CONTENT_URI, null, "packagename=?", 
				new String[]{""+pagename}, null);
		if(cursor!=null&&cursor.getCount()!=0){
			if(cursor.moveToFirst()){
				do {
					AppDetailInfo info = new AppDetailInfo(); 
					info.setId(cursor.getInt(cursor.getColumnIndex("apkid")));
					info.setGame_name(cursor.getString(cursor.getColumnIndex("apkname")));
					info.setGame_icon(cursor.getString(cursor.getColumnIndex("apkicon")));
					info.setDownload_address(cursor.getString(cursor.getColumnIndex("downloadurl")));
					info.setPackage_name(cursor.getString(cursor.getColumnIndex("packagename")));
					aDetailInfo = info;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}else {
			cursor.close();
		}
		return aDetailInfo;
	}
	
	/**
	 * @param id
	 * 通过id查询数据
	 */
	public AppDetailInfo queryInfoById(int id){
		AppDetailInfo aDetailInfo = null;
		Cursor cursor = contentResolver.query(DOWNLOADMAGAGER_Table.CONTENT_URI, null, "apkid=?", new String[]{
			""+id}, null);
		if(cursor!=null&&cursor.getCount()!=0){
			if(cursor.moveToFirst()){
				do {
					AppDetailInfo info = new AppDetailInfo(); 
					info.setId(cursor.getInt(cursor.getColumnIndex("apkid")));
					info.setGame_name(cursor.getString(cursor.getColumnIndex("apkname")));
					info.setGame_icon(cursor.getString(cursor.getColumnIndex("apkicon")));
					info.setDownload_address(cursor.getString(cursor.getColumnIndex("downloadurl")));
					info.setPackage_name(cursor.getString(cursor.getColumnIndex("packagename")));
					aDetailInfo = info;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}else {
			cursor.close();
		}
		return aDetailInfo;
	}
	
	
	/**
	 * 查询所有下载过的数据
	 */
	public List<AppDetailInfo> queryAllDownDate(){
		List<AppDetailInfo> dates = new ArrayList<AppDetailInfo>();
		Cursor cursor = contentResolver.query(DOWNLOADMAGAGER_Table.CONTENT_URI, null, null, null, null);
		if(cursor!=null&&cursor.getCount()!=0){
			if(cursor.moveToFirst()){
				do {
					AppDetailInfo info = new AppDetailInfo();
					info.setId(cursor.getInt(cursor.getColumnIndex("apkid")));
					info.setGame_name(cursor.getString(cursor.getColumnIndex("apkname")));
					info.setGame_icon(cursor.getString(cursor.getColumnIndex("apkicon")));
					info.setDownload_address(cursor.getString(cursor.getColumnIndex("downloadurl")));
					info.setPackage_name(cursor.getString(cursor.getColumnIndex("packagename")));
					dates.add(info);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}else {
			cursor.close();
		}
		return dates;
	}
	
	/**
	 * 查询状态为1（正在下载）的信息
	 */
	public List<AppDetailInfo> queryDowningDate(){
		List<AppDetailInfo> dates = new ArrayList<AppDetailInfo>();
		Cursor cursor = contentResolver.query(DOWNLOADMAGAGER_Table.CONTENT_URI, null, "state=?", 
				new String[]{"1"}, null);
		if(cursor!=null&&cursor.getCount()!=0){
			if(cursor.moveToFirst()){
				do {
					AppDetailInfo info = new AppDetailInfo();
					info.setId(cursor.getInt(cursor.getColumnIndex("apkid")));
					info.setGame_name(cursor.getString(cursor.getColumnIndex("apkname")));
					info.setGame_icon(cursor.getString(cursor.getColumnIndex("apkicon")));
					info.setDownload_address(cursor.getString(cursor.getColumnIndex("downloadurl")));
					info.setPackage_name(cursor.getString(cursor.getColumnIndex("packagename")));
					dates.add(info);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}else {
			cursor.close();
		}
		return dates;
	}
	
	/**
	 * @param value
	 * 根据apkid删除下载信息
	 */
	public void deleteDownDataById(String value){
		contentResolver.delete(DOWNLOADMAGAGER_Table.CONTENT_URI, "apkid=?",new String[]{value} );
		
	}
	
	/**
	 * Rewrites all five columns plus state on every row whose apkid equals info's id. It never
	 * inserts, so it changes nothing when no such row exists.
	 */
	public void updateDownInfo(AppDetailInfo info, String state){
		ContentValues values = new ContentValues();
		values.put("apkid", ""+info.getId());
		values.put("apkname", ""+info.getGame_name());
		values.put("apkicon", ""+info.getGame_icon());
		values.put("downloadurl", ""+info.getDownload_address());
		values.put("packagename", ""+info.getPackage_name());
		values.put("state", state);
		contentResolver.update(DOWNLOADMAGAGER_Table.CONTENT_URI, values, "apkid=?", new String[]{""+info.getId()});
	}
	
	/**
	 * 插入礼包详情信息
	 */
	public void insertGiftData(GiftInfo info){
		Cursor cursor = context.getContentResolver().query(GiftInfo_Table.CONTENT_URI, null,
				"gift_id=?",
				new String[]{""+info.getId()}, null);
		if(cursor!=null&&cursor.getCount()<=0){
			
			ContentValues values = new ContentValues();
			// An id of 0 leaves gift_id out of the row. Each null string field below is likewise
			// left out instead of being written as null.
			if(info.getId()!=0){
				values.put("gift_id",info.getId());
			}
			if(info.getGame_icon()!=null){
				values.put("gameIcon",info.getGame_icon());
			}
			if(info.getGame_name()!=null){
				values.put("gameName", info.getGame_name());
			}
			if(info.getGiftbag_name()!=null){
				values.put("giftname", info.getGiftbag_name());
			}
			if(info.getStarttime()!=null){
				values.put("startTime", info.getStarttime());
			}
			if(info.getEndtime()!=null){
				values.put("endTime", info.getEndtime());
			}
			if(info.getUsed()!=null){
				// Used is stored under the column name "numner", and queryGift and queryGiftDate
				// read it back under that same name.
				values.put("numner", info.getUsed());
			}
			if(info.getIntro()!=null){
				values.put("intro", info.getIntro());
			}
			if(info.getUse_way()!=null){
				values.put("useIntro", info.getUse_way());
			}
			if(info.getKey()!=null){
				values.put("key", info.getKey());
			}
			contentResolver.insert(GiftInfo_Table.CONTENT_URI, values);
		}
		cursor.close();
	}
	
	/**
	 * @param id
	 * 根据id值查询礼包数据
	 */
	public GiftInfo queryGift(int id){
		GiftInfo info = null;
		Cursor cursor = contentResolver.query(GiftInfo_Table.CONTENT_URI, null, "gift_id=?",
				new String[]{""+id}, null);
		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			info = new GiftInfo();
			info.setId(cursor.getInt(cursor.getColumnIndex("gift_id")));
			info.setGame_icon(cursor.getString(cursor.getColumnIndex("gameIcon")));
			info.setGame_name(cursor.getString(cursor.getColumnIndex("gameName")));
			info.setGiftbag_name(cursor.getString(cursor.getColumnIndex("giftname")));
			info.setStarttime(cursor.getString(cursor.getColumnIndex("startTime")));
			info.setEndtime(cursor.getString(cursor.getColumnIndex("endTime")));
			info.setUsed(cursor.getString(cursor.getColumnIndex("numner")));
			info.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
			info.setUse_way(cursor.getString(cursor.getColumnIndex("useIntro")));
			info.setKey(cursor.getString(cursor.getColumnIndex("key")));
			cursor.close();
		}else {
			cursor.close();
		}
		return info;
	}
	
	/**
	 * 查询所有礼包数据
	 */
	public List<GiftInfo> queryGiftDate(){
		List<GiftInfo> infos =new ArrayList<GiftInfo>(); 
		Cursor cursor = contentResolver.query(GiftInfo_Table.CONTENT_URI, null, null, null, null);
		if(cursor!=null&&cursor.getCount()!=0){
			if(cursor.moveToFirst()){
				do {
					GiftInfo info = new GiftInfo();
					info.setId(cursor.getInt(cursor.getColumnIndex("gift_id")));
					info.setGame_icon(cursor.getString(cursor.getColumnIndex("gameIcon")));
					info.setGame_name(cursor.getString(cursor.getColumnIndex("gameName")));
					info.setGiftbag_name(cursor.getString(cursor.getColumnIndex("giftname")));
					info.setStarttime(cursor.getString(cursor.getColumnIndex("startTime")));
					info.setEndtime(cursor.getString(cursor.getColumnIndex("endTime")));
					info.setUsed(cursor.getString(cursor.getColumnIndex("numner")));
					info.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
					info.setUse_way(cursor.getString(cursor.getColumnIndex("useIntro")));
					info.setKey(cursor.getString(cursor.getColumnIndex("key")));
					infos.add(info);
				} while (cursor.moveToNext());
			} 
			cursor.close();
		}else {
			cursor.close();
		}
		return infos;
	}
	
	/**
	 * 根据Id值删除礼包数据
	 */
	public void deleteGiftDataByTime(String id){
		contentResolver.delete(GiftInfo_Table.CONTENT_URI, "gift_id=?", new String[]{id});
	}
}

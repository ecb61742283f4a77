/*
 * Stores wearable readings in four SQLite tables (steps, calories, sleep, heartRate), each holding
 * an integer timestamp key and one integer data value, and reads them back as ranges, totals,
 * latest values and chart series. Several methods pick the table by sensor code: 1 steps, 2 heart
 * rate, 3 sleep, 4 calories. Every method opens the database through SQLiteOpenHelper and closes
 * it before returning, so no connection is kept between calls. Query bounds are UTC seconds plus
 * the default time zone's offset, and getLastHeart subtracts that offset, so stored timestamps are
 * handled as local-time seconds.
 */
package com.dialog.wearableshcs.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * SQLiteOpenHelper calls onCreate when HCS.db does not exist yet and onUpgrade when the stored
 * version is below CURRENT_VERSION, both from inside getWritableDatabase or getReadableDatabase.
 */
public class DBAdapter extends SQLiteOpenHelper {
	
	/**
	 * Kept only so resetDB can delete the database file.
	 */
	private Context context;
	public static final String DATABASE_NAME = "HCS.db";
	/**
	 * Raising this makes onUpgrade run once for each version between the device's stored version
	 * and this one.
	 */
	public static final int CURRENT_VERSION = 2;
	
	public static final String TAG = "DBAdapter";
	
	public DBAdapter(Context context){
		super(context, DATABASE_NAME, null, CURRENT_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
		// All four tables share one shape, and timestamp is the primary key, so a later replace()
		// at the same second overwrites the earlier row instead of adding one.
		db.execSQL("create table steps (timestamp integer primary key, data integer)");
		db.execSQL("create table calories (timestamp integer primary key, data integer)");
		db.execSQL("create table sleep (timestamp integer primary key, data integer)");
		db.execSQL("create table heartRate (timestamp integer primary key, data integer)");
		}
		catch(SQLException e){
			// execSQL throws if a table already exists; the error is logged and the create
			// statements after the failing one in this block are skipped.
			Log.e(TAG, "onCreate: DATABASE ALREADY INITIALISED. THIS SHOULD NOT HAPPEN");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Walks every version from oldVersion + 1 up to newVersion so each upgrade step runs once
		// and in order; for example, 1 to 2 runs case 2 once.
		for(int v=(oldVersion + 1); v<=newVersion; v++){
			switch(v){
			// Moving to version 2 deletes the whole database file, discarding all stored readings.
			case 2: resetDB(); break;
			default: break;
			}
		}
	}
	public void resetDB(){
		context.deleteDatabase(DATABASE_NAME);
	}
	/**
	 * Replaces everything newer than blockTime with the given block: rows with timestamp strictly
	 * greater than blockTime are deleted, then each pair timestamps[i], data[i] is upserted. For
	 * example, with blockTime 1000 and rows at 900, 1100 and 1200, writing 1100 and 1300 leaves
	 * 900, the new 1100 and 1300. timestamps must be at least as long as data. An unknown sensor
	 * code returns false before the database is opened.
	 */
	public boolean putHistoricalData(int sensor, int blockTime, int[] timestamps, int data[]){
		String tableName = "";
		switch (sensor){
		case 1: tableName = "steps"; break;
		case 2: tableName = "heartRate"; break;
		case 3: tableName = "sleep"; break;
		case 4: tableName = "calories"; break;
		default: return false;
		}
		// One ContentValues is reused; both keys are overwritten on every pass, so no value
		// carries over between rows.
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();
			
		// The delete and all inserts commit together; setTransactionSuccessful must come before
		// endTransaction, otherwise endTransaction rolls everything back.
		db.beginTransaction();
		db.delete(tableName, "timestamp > ?", new String[]{String.valueOf(blockTime)});
		for(int i=0; i<data.length; i++){
			values.put("timestamp", timestamps[i]);
			values.put("data", data[i]);
			db.replace(tableName, null, values);
			}
		db.setTransactionSuccessful();
		db.endTransaction();
		
		db.close();
		return true;
	}
	/**
	 * Upserts one step reading; replace overwrites any row at the same timestamp. The result of
	 * replace is not checked, so the method returns true in every case.
	 */
	public boolean putStepData(int timestamp, int data){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("data", data);
		Log.d(TAG, "Put step data: " + String.valueOf(timestamp) + " Data: " + String.valueOf(data));
		db.replace("steps", null, values);
		db.close();
		return true;
	}
	/**
	 * Returns the newest step timestamp, or 0 when the cursor has no row. With no alias, the
	 * result column is named by the expression text "MAX(timestamp)".
	 */
	public int getLatestSteps(){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT MAX(timestamp) FROM steps", null);
		int timestamp = 0;
		if(cur.moveToFirst()){
			timestamp = cur.getInt(cur.getColumnIndex("MAX(timestamp)"));
		}
		cur.close();
		db.close();
		return timestamp;
	}
	/**
	 * Returns two parallel lists: index 0 holds timestamps and index 1 holds data for rows with
	 * startTimestamp <= timestamp <= endTimestamp, since BETWEEN includes both ends. The quoted
	 * bounds get numeric affinity against the integer column. With no matching rows, both lists
	 * are empty.
	 */
	public ArrayList<ArrayList> getRangedSteps(int startTimestamp, int endTimestamp){
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		ArrayList<Integer> timestamps = new ArrayList<Integer>();
		ArrayList<Integer> data = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
		String stmt = "SELECT * FROM steps WHERE timestamp BETWEEN '" + startTimestamp + "' AND '" + endTimestamp + "'";
		Cursor cur = db.rawQuery(stmt, null);
		// On an empty result, moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs.
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			timestamps.add(cur.getInt(cur.getColumnIndex("timestamp")));
			data.add(cur.getInt(cur.getColumnIndex("data")));
			cur.moveToNext();
		}
		cur.close();
		db.close();
		result.add(timestamps); result.add(data);
		
		return result;
	}
	public boolean putCaloriesData(int timestamp, int data){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("data", data);
		Log.d(TAG, "Put calories data: " + String.valueOf(timestamp) + " Data: " + String.valueOf(data));
		db.replace("calories", null, values);
		db.close();
		return true;
	}
	public int getLatestCalories(){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT MAX(timestamp) FROM calories", null);
		int timestamp = 0;
		if(cur.moveToFirst()){
			timestamp = cur.getInt(cur.getColumnIndex("MAX(timestamp)"));
		}
		cur.close();
		db.close();
		return timestamp;
	}
	/**
	 * Same two-list shape and inclusive range as getRangedSteps, read from calories.
	 */
	public ArrayList<ArrayList> getRangedCalories(int startTimestamp, int endTimestamp){
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		ArrayList<Integer> timestamps = new ArrayList<Integer>();
		ArrayList<Integer> data = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
		String stmt = "SELECT * FROM calories WHERE timestamp BETWEEN '" + startTimestamp + "' AND '" + endTimestamp + "'";
		Cursor cur = db.rawQuery(stmt, null);
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			timestamps.add(cur.getInt(cur.getColumnIndex("timestamp")));
			data.add(cur.getInt(cur.getColumnIndex("data")));
			cur.moveToNext();
		}
		cur.close();
		result.add(timestamps); result.add(data);
		db.close();
		return result;
	}
	public boolean putHeartRateData(int timestamp, int data){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("data", data);
		Log.d(TAG, "Put Heart data: " + String.valueOf(timestamp) + " Data: " + String.valueOf(data));
		db.replace("HeartRate", null, values);
		db.close();
		return true;
	}
	public int getLatestHeart(){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT MAX(timestamp) FROM heartRate", null);
		int timestamp = 0;
		if(cur.moveToFirst()){
			timestamp = cur.getInt(cur.getColumnIndex("MAX(timestamp)"));
		}
		cur.close();
		db.close();
		return timestamp;
	}
	/**
	 * Same two-list shape and inclusive range as getRangedSteps, read from the heart rate table;
	 * SQLite table names are case-insensitive.
	 */
	public ArrayList<ArrayList> getRangedHeartRate(int startTimestamp, int endTimestamp){
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		ArrayList<Integer> timestamps = new ArrayList<Integer>();
		ArrayList<Integer> data = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
		String stmt = "SELECT * FROM HeartRate WHERE timestamp BETWEEN '" + startTimestamp + "' AND '" + endTimestamp + "'";
		Cursor cur = db.rawQuery(stmt, null);
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			timestamps.add(cur.getInt(cur.getColumnIndex("timestamp")));
			data.add(cur.getInt(cur.getColumnIndex("data")));
			cur.moveToNext();
		}
		cur.close();
		db.close();
		result.add(timestamps); result.add(data);
		return result;
	}
	public boolean putSleepData(int timestamp, int data){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("data", data);
		Log.d(TAG, "Put sleep data: " + String.valueOf(timestamp) + " Data: " + String.valueOf(data));
		db.replace("sleep", null, values);
		db.close();
		return true;
	}
	public int getLatestSleep(){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT MAX(timestamp) FROM sleep", null);
		int timestamp = 0;
		if(cur.moveToFirst()){
			timestamp = cur.getInt(cur.getColumnIndex("MAX(timestamp)"));
		}
		cur.close();
		db.close();
		return timestamp;
	}
	/**
	 * Same two-list shape and inclusive range as getRangedSteps, read from sleep.
	 */
	public ArrayList<ArrayList> getRangedSleep(int startTimestamp, int endTimestamp){
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		ArrayList<Integer> timestamps = new ArrayList<Integer>();
		ArrayList<Integer> data = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
		String stmt = "SELECT * FROM sleep WHERE timestamp BETWEEN '" + startTimestamp + "' AND '" + endTimestamp + "'";
		Cursor cur = db.rawQuery(stmt, null);
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			timestamps.add(cur.getInt(cur.getColumnIndex("timestamp")));
			data.add(cur.getInt(cur.getColumnIndex("data")));
			cur.moveToNext();
		}
		cur.close();
		db.close();
		result.add(timestamps); result.add(data);
		return result;
		}
	/**
	 * Dispatches to the ranged reader for the sensor code. An unknown code returns an empty outer
	 * list with no inner lists.
	 */
	public ArrayList<ArrayList> getRangedSensor(int startTimestamp, int endTimestamp, int sensor){
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		
		switch(sensor){
		case 1: result = getRangedSteps(startTimestamp, endTimestamp); break;
		case 2: result = getRangedHeartRate(startTimestamp, endTimestamp); break;
		case 3: result = getRangedSleep(startTimestamp, endTimestamp); break;
		case 4: result = getRangedCalories(startTimestamp, endTimestamp); break;
		default: break;
		}
		
		return result;
	}
	/**
	 * Builds a chart series for one sensor: fixed time slots with default values, filled in from a
	 * grouped query. Returns [slot timestamps, slot values]. day counts days back from today: 0 or
	 * any negative value means today.
	 */
	public ArrayList<ArrayList<Integer>> getChartData(int sensor, int day){
		ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> timestamps = new ArrayList<Integer>();
		ArrayList<Integer> stored = new ArrayList<Integer>();
		int offset = getOffsetFromUtc();
		Calendar c = Calendar.getInstance();
		if(day>0)
			c.add(Calendar.DAY_OF_YEAR, -day);
		
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Local midnight of the chosen day as UTC epoch seconds; dayEnd is 24 hours later.
		Long dayStart = c.getTime().getTime()/1000L;
		Long dayEnd = dayStart + 86400;
		// The sleep window runs from 22:00 of the previous day to 10:00 of the chosen day, so day
		// 0 on a Tuesday gives Monday 22:00 to Tuesday 10:00.
		c.add(Calendar.DAY_OF_YEAR, -1);
		c.add(Calendar.HOUR_OF_DAY, 22);
		Long sleepStart = c.getTime().getTime()/1000L;
		c.add(Calendar.HOUR_OF_DAY, 12);
		Long sleepEnd = c.getTime().getTime()/1000L;
		
		Calendar now = Calendar.getInstance();
		// Local midnight 29 days ago, so the window up to today spans 30 local days, matching the
		// 30 heart-rate slots.
		now.add(Calendar.DAY_OF_YEAR, -29);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		Long secondsHistoryFrom = now.getTime().getTime()/1000L;
		
		String stmt = "";
		String[] args = null;
		String tableName = "";
		switch(sensor){
		case 1: tableName = "steps"; break;
		case 2: tableName = "heartRate"; break;
		case 3: tableName = "sleep"; break;
		case 4: tableName = "calories"; break;
		default: break;		
		}
		// Sleep uses one-minute slots: i is built from the hour and minute, rows strictly inside
		// the sleep window are kept, and each row's data goes into slot i.
		if(sensor == 3){
			Log.d(TAG, "sleepStart: " + String.valueOf(sleepStart + offset));
			Log.d(TAG, "sleepEnd: " + String.valueOf(sleepEnd + offset));
			stmt = "SELECT (strftime('%H', datetime((timestamp+7200), 'unixepoch')) * 60) "
					+ "+ (strftime('%M', datetime(timestamp, 'unixepoch'))) as i, data FROM '" + tableName 
				+ "' WHERE timestamp > " + String.valueOf(sleepStart + offset) + " AND timestamp < " + String.valueOf(sleepEnd + offset)
				+ " GROUP BY i ORDER BY i ASC";
			// 1440 one-minute slots starting at sleepStart, each defaulting to 4 until a row fills
			// it.
			for(int i = 0; i<1440;i++){
				timestamps.add((i * 60) + sleepStart.intValue());
				stored.add(4);
			}
		}
		else if(sensor == 2){
			// i is a day index measured from 29 days before now, with SQLite's strftime('%s')
			// giving the current time, shifted by the offset like the stored timestamps. A
			// reading on today's local day gives i = 29. Readings with data of 0 or less are left
			// out.
			stmt = "SELECT min(data) as minimal, max(data) as maximal, (timestamp / 86400 - ((strftime('%s') + ?) / 86400 - 29)) as i FROM '" + tableName + "' WHERE data > 0 AND timestamp > " + String.valueOf(secondsHistoryFrom + offset) + " GROUP BY i ORDER BY i ASC";
			// Binds the offset to the ? in the strftime expression, so "now" is shifted the same
			// way as the stored timestamps.
			args = new String[]{String.valueOf(offset)};
			// 30 daily slots from secondsHistoryFrom, each defaulting to 0.
			for(int i = 0; i<30;i++){
				timestamps.add((i * 86400) + secondsHistoryFrom.intValue());
				stored.add(0);
			}
			
		}
		else{
			// Steps and calories are summed into 15-minute buckets, i = hour * 4 + minute / 15
			// with integer division; a reading at 13:47 falls in bucket 13 * 4 + 47 / 15 = 52 + 3
			// = 55. Both day bounds are exclusive.
			stmt = "SELECT SUM(data) as data, (strftime('%H', datetime(timestamp, 'unixepoch')) * 4) "
					+ "+ (strftime('%M', datetime(timestamp, 'unixepoch')) / 15) as i FROM '" + tableName 
					+ "' WHERE timestamp > " + String.valueOf(dayStart + offset) + " AND timestamp < " + String.valueOf(dayEnd + offset)
					+ " GROUP BY i ORDER BY i ASC";
			// 96 quarter-hour slots covering the local day from dayStart.
			for(int i = 0; i<96;i++){
				timestamps.add((i * 15 * 60) + dayStart.intValue());
				stored.add(0);
			}
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery(stmt, args);
		cur.moveToFirst();
		// getColumnIndex returns -1 for a column the chosen query lacks; each branch below reads
		// only the columns its own query produces.
		int iNum = cur.getColumnIndex("i");
		int dataNum = cur.getColumnIndex("data");
		int minimalNum = cur.getColumnIndex("minimal");
		int maximalNum = cur.getColumnIndex("maximal");
		while(cur.isAfterLast() == false){
			if(sensor == 2){
				// Rows arrive ordered by i, so the first i of 30 or more, which comes from a
				// reading dated after today's local day, ends the loop.
				if(cur.getInt(iNum) < 30){
					// daily minimum in the upper 16 bits, maximum in the lower 16 bits
					stored.set(cur.getInt(iNum), ((cur.getInt(minimalNum)<<16 | cur.getInt(maximalNum))));	
				}
				else break;
			}
			else{
				// The query's i indexes the slot list directly.
				stored.set(cur.getInt(iNum), cur.getInt(dataNum));
			}
			cur.moveToNext();
		}
		cur.close();
		result.add(timestamps);
		result.add(stored);
		db.close();
		return result;
	}
	/**
	 * Returns {data, timestamp} of the newest heart reading, with the timestamp converted back to
	 * UTC, or {0, 0} when the table is empty. timestamp is the primary key, so at most one row
	 * matches the MAX.
	 */
	public int[] getLastHeart(){
		int result[]={0, 0};
		SQLiteDatabase db = this.getReadableDatabase();
		String stmt = "SELECT * FROM heartRate WHERE timestamp = (SELECT MAX(timestamp) FROM heartRate)";
		Cursor cur = db.rawQuery(stmt, null);
		cur.moveToFirst();
		while(cur.isAfterLast() == false){	
			result[0] = cur.getInt(cur.getColumnIndexOrThrow("data"));
			result[1] = cur.getInt(cur.getColumnIndexOrThrow("timestamp"));
			// Subtracts the offset that was in force at the stored time rather than the current
			// one.
			result[1] -= getOffsetFromUtc(result[1]);
			cur.moveToNext();
		}
		cur.close();
		db.close();
		return result;
	}
	/**
	 * Sums data over every row of steps (code 1) or calories (code 4) into an int; only these two
	 * codes name a table.
	 */
	public Integer getTotal(int sensor){
		String tableName = "";
		if(sensor == 1) tableName = "steps";
		else if(sensor == 4) tableName = "calories";
		SQLiteDatabase db = this.getReadableDatabase();
		String stmt = "SELECT * FROM " + tableName;
		Cursor cur = db.rawQuery(stmt, null);
		cur.moveToFirst();
		int total = 0;
		while(cur.isAfterLast() == false){
			total += cur.getInt(cur.getColumnIndexOrThrow("data"));
			cur.moveToNext();
		}
		cur.close();
		db.close();
		return total;
	}
	/**
	 * Current offset of the default time zone in seconds, including daylight saving; UTC+1 gives
	 * 3600.
	 */
	public int getOffsetFromUtc(){
		return TimeZone.getDefault().getOffset(new Date().getTime())/1000;
	}
	public int getOffsetFromUtc(int timestamp){
		// Multiplying by 1000L widens to long first, so seconds-to-milliseconds cannot overflow
		// int.
		return TimeZone.getDefault().getOffset(timestamp*1000L)/1000;
	}
	/**
	 * Deletes rows with timestamp strictly greater than blockTime from the named table, like the
	 * first step of putHistoricalData but without inserting anything.
	 */
	public void cleanDatabase(int blockTime, String table){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table, "timestamp > ?", new String[]{String.valueOf(blockTime)});
		db.close();
	}
}

/*
 * Wraps one SQLite table of records waiting to be sent to the server. Callers create the adapter
 * and call open() before insert, delete or getAll, then close() when done. The helper creates the
 * table the first time the database is opened. getAll returns rows in key_id order, so the oldest
 * pending records come first.
 */
package com.renvovan.mall.logic.score;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地SQLite表：待提交到服务端的数据（支付记录等），提交成功后删除。
 * 每行：key_id（自增主键）、content（数据的JSON文本）、cls_name（数据的类名）。
 */
public class DBAdapter
{
	private static final String DB_NAME = "rainbowchat_mall.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "mall_local_data";

	public static final String KEY_ID = "key_id";
	public static final String CONTENT = "content";
	public static final String CLS_NAME = "cls_name";

	private final DatabaseHelper helper;
	/**
	 * This is null until open() runs, and every data method uses it.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context context)
	{
		this.helper = new DatabaseHelper(context);
	}

	public DBAdapter open()
	{
		db = helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		helper.close();
	}

	/** 插入一行，返回其key_id（失败时为-1） */
	public long insert(String content, String clsName)
	{
		ContentValues v = new ContentValues();
		v.put(CONTENT, content);
		v.put(CLS_NAME, clsName);
		return db.insert(TABLE, null, v);
	}

	public boolean delete(String keyId)
	{
		// Returns false when no row has that key, for example when the row was already deleted.
		return db.delete(TABLE, KEY_ID + "=?", new String[] { keyId }) > 0;
	}

	/** 所有行（key_id、content、cls_name） */
	public Cursor getAll()
	{
		// The caller owns the returned Cursor and must close it.
		return db.query(TABLE, new String[] { KEY_ID, CONTENT, CLS_NAME }, null, null, null, null, KEY_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// AUTOINCREMENT keeps key_id values from being reused after rows are deleted, so a
			// stale key can never match a newer row.
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ CONTENT + " TEXT NOT NULL, " + CLS_NAME + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}

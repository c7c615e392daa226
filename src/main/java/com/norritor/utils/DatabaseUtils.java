package com.norritor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norritor.bean.json.UserBean;
import com.norritor.bean.json.report.ParametersBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the cached profile of each member (the UserBean as JSON) and the user
 * actions collected for the statistics upload.
 */
public class DatabaseUtils {

	private static final String	DB_NAME			= "norritor.db";
	private static final int		DB_VERSION		= 1;
	private static final String	TABLE_USER		= "user";
	private static final String	TABLE_ACTION	= "actions";
	/** The text columns that tell one action from another. */
	private static final String[]	ACTION_KEYS		= { "Contentpage", "page", "parentOpration", "sex", "type" };

	private static DBHelper		sHelper;

	private static class DBHelper extends SQLiteOpenHelper {
		final Context	mContext;

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_USER + " (memberId INTEGER PRIMARY KEY, json TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_ACTION + " (Contentpage TEXT, page TEXT, parentOpration TEXT,"
					+ " sex TEXT, type TEXT, count INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** One helper per application, so the database stays open between the frequent calls. */
	private static synchronized SQLiteDatabase getDb(Context context) {
		Context app = context.getApplicationContext();
		if (sHelper == null || sHelper.mContext != app) {
			sHelper = new DBHelper(app);
		}
		return sHelper.getWritableDatabase();
	}

	/** Stores (or replaces) the member's profile. */
	public static void updateUserInfo(Context context, int memberId, String userJson) {
		ContentValues values = new ContentValues();
		values.put("memberId", memberId);
		values.put("json", userJson);
		getDb(context).insertWithOnConflict(TABLE_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The member's stored profile, null when there is none. */
	public static UserBean readUserInfoFromDB(Context context, int memberId) {
		Cursor c = getDb(context).query(TABLE_USER, new String[] { "json" }, "memberId = ?",
				new String[] { String.valueOf(memberId) }, null, null, null);
		try {
			return c.moveToFirst() ? JSONUtls.toObj(c.getString(0), UserBean.class) : null;
		} finally {
			c.close();
		}
	}

	/** Records an action: a new row, or the count of the same action raised. */
	public static synchronized void updateAction2DB(Context context, ParametersBean bean) {
		SQLiteDatabase db = getDb(context);
		String[] values = { bean.Contentpage, bean.page, bean.parentOpration, bean.sex, bean.type };
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < ACTION_KEYS.length; i++) {
			if (i > 0) {
				where.append(" AND ");
			}
			if (values[i] == null) {
				where.append(ACTION_KEYS[i]).append(" IS NULL");
			} else {
				where.append(ACTION_KEYS[i]).append(" = ?");
				args.add(values[i]);
			}
		}
		String[] whereArgs = args.toArray(new String[args.size()]);
		Cursor c = db.query(TABLE_ACTION, new String[] { "count" }, where.toString(), whereArgs,
				null, null, null);
		int count = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		ContentValues cv = new ContentValues();
		if (count >= 0) {
			cv.put("count", count + bean.count);
			db.update(TABLE_ACTION, cv, where.toString(), whereArgs);
		} else {
			for (int i = 0; i < ACTION_KEYS.length; i++) {
				cv.put(ACTION_KEYS[i], values[i]);
			}
			cv.put("count", bean.count);
			db.insert(TABLE_ACTION, null, cv);
		}
	}

	/** Every recorded action; an empty list when there are none. */
	public static List<ParametersBean> readRepActions(Context context) {
		List<ParametersBean> list = new ArrayList<ParametersBean>();
		Cursor c = getDb(context).query(TABLE_ACTION, new String[] { "Contentpage", "page",
				"parentOpration", "sex", "type", "count" }, null, null, null, null, null);
		while (c.moveToNext()) {
			ParametersBean bean = new ParametersBean();
			bean.Contentpage = c.getString(0);
			bean.page = c.getString(1);
			bean.parentOpration = c.getString(2);
			bean.sex = c.getString(3);
			bean.type = c.getString(4);
			bean.count = c.getInt(5);
			list.add(bean);
		}
		c.close();
		return list;
	}

	/** Empties the action table once the actions have been sent. */
	public static void deleteActionsFromDB(Context context) {
		getDb(context).delete(TABLE_ACTION, null, null);
	}
}

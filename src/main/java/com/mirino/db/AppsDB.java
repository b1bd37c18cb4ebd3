/*
 * Caches AppInfo rows in a SQLite table keyed by package name. The helper and the read and write
 * handles are opened lazily on first use and kept in fields. closeAll closes them and sets them
 * back to null, so the next call reopens them. Reads go through getCursor, then getNext repeatedly
 * until it returns null, and callers close the cursor themselves, as add does.
 */
package com.mirino.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirino.AppStores.L;

public class AppsDB {
	String TAG = L.TAG + this.getClass().getSimpleName();
	Context m_context;
	dbhApps m_dbh;
	SQLiteDatabase m_dbr;
	SQLiteDatabase m_dbw;
	String m_table;

	public AppsDB(Context c) {
		m_context = c;
	}

	public void add(AppInfo ai) {
		Cursor cu = getCursor(ai.pkgName);
		AppInfo tmp = getNext(cu);
		if (cu != null) {
			cu.close();
		}

		// an existing entry that already has its similar list is kept
		if (tmp != null && tmp.similar != null) {
			// The similar column is not null and add writes "" for a missing list, so any row read
			// back has a non-null similar and an existing package is never overwritten here.
			return;
		}

		ContentValues cv = null;
		try {
			if (m_dbh == null) {
				m_dbh = new dbhApps(m_context);
			}
			if (m_dbw == null) {
				m_dbw = m_dbh.getWritableDatabase();
			}
			cv = new ContentValues();
			cv.put(dbhApps.NAME, ai.name);
			cv.put(dbhApps.MARKETURL, ai.marketURL);
			cv.put(dbhApps.IMGURL, ai.imgURL);
			cv.put(dbhApps.PKGNAME, ai.pkgName);

			if (ai.similar == null) {
				cv.put(dbhApps.SIMILAR, "");
			} else {
				cv.put(dbhApps.SIMILAR, ai.similar);
			}
			// CONFLICT_REPLACE on the pkgname primary key replaces a row with the same package
			// instead of failing; any exception is only logged.
			m_dbw.insertWithOnConflict(dbhApps.TABLE, null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
		}
	}

	/**
	 * A null pkg selects every row; otherwise the package is bound as the ? argument. A failed
	 * query returns null, which getNext treats as no rows.
	 */
	public Cursor getCursor(String pkg) {
		Cursor cu = null;
		try {
			if (m_dbh == null) {
				m_dbh = new dbhApps(m_context);
			}
			if (m_dbr == null) {
				m_dbr = m_dbh.getReadableDatabase();
			}
			String Q;
			String[] args = null;
			if (pkg == null) {
				Q = "select * from " + dbhApps.TABLE + ";";
			} else {
				Q = "select * from " + dbhApps.TABLE + " WHERE "
						+ dbhApps.PKGNAME + " = ?;";
				args = new String[] { pkg };
			}
			cu = m_dbr.rawQuery(Q, args);
			/*
			 * if pkg is null get all entries, if pkg is not null get only the
			 * matching one
			 */
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			cu = null;
		}
		return cu;
	}

	public AppInfo getNext(Cursor cu) {
		AppInfo ai = null;

		if (cu != null && cu.moveToNext()) {
			// Column indexes follow the order created in onCreate: name, marketURL, imgURL,
			// pkgname, similar. The constructor also trims pkgname.
			ai = new AppInfo(cu.getString(0), cu.getString(1), cu.getString(2),
					cu.getString(3));
			ai.similar = cu.getString(4);
		}
		return ai;
	}

	public void closeAll() {
		if (m_dbr != null) {
			m_dbr.close();
			m_dbr = null;
		}
		if (m_dbw != null) {
			m_dbw.close();
			m_dbw = null;
		}
		if (m_dbh != null) {
			m_dbh.close();
			m_dbh = null;
		}
	}

	public class dbhApps extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "appinfo.db";
		private static final int DATABASE_VERSION = 1;
		public static final String TABLE = "appinfo";

		public static final String NAME = "name";
		public static final String MARKETURL = "marketURL";
		public static final String IMGURL = "imgURL";
		public static final String PKGNAME = "pkgname";
		public static final String SIMILAR = "similar";

		public static final String ID = "id";

		Context m_context;

		dbhApps(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			m_context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String q = "create table " + TABLE + "( " + NAME + " text"
					+ " not null," + MARKETURL + " text not null," + IMGURL
					+ " text not null," + PKGNAME + " text not null primary key,"
					+ SIMILAR + " text not null" + ");";
			Log.d(TAG, "onCreate: " + q);

			db.execSQL(q);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
			// Runs only when the stored version is below DATABASE_VERSION. For versions other than
			// 1 and 2, q stays null and nothing is executed.
			if (oldv < newv) {
				String q = null;
				if (oldv == 1) {
					q = "alter table " + m_table + " add note text;";
				}
				if (oldv == 2) {
					q = "";
				} // add the next upgrade text here
				Log.d(TAG, "onUpgrade\t: " + q);
				if (q != null) {
					db.execSQL(q);
				}
			}
		}
	}
}

/*
 * Keeps one table, multi_dev_main (id, title), opened writable in the constructor and held until
 * closeDB. Groups are read ordered by id, deleted by id and moved by rewriting their id.
 */
package com.pelmetra.avtechdvr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The multi-device groups (DeviceList's third list). A group's id is also its place in the list:
 * DeviceListEdit.checkMultiDevDrop renumbers the ids when groups are dragged into a new order.
 */
public class MultiDevDB extends SQLiteOpenHelper
{
	private static final String DB_NAME = "multi_dev.db";
	private SQLiteDatabase db;

	public MultiDevDB(Context ctx)
	{
		super(ctx, DB_NAME, null, 1);
		// Opening here creates the file and runs onCreate on first use, so the methods can use db
		// directly.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE multi_dev_main (id INTEGER PRIMARY KEY, title TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public void closeDB()
	{
		close();
	}

	public void ChangeMainId(int from, int to)
	{
		db.execSQL("UPDATE multi_dev_main SET id=? WHERE id=?", new Object[] { to, from });
	}

	/** The groups in list order (by id). */
	public MultiDevItemOO[] GetMultiDevList()
	{
		Cursor c = db.rawQuery("SELECT id, title FROM multi_dev_main ORDER BY id", null);
		MultiDevItemOO[] moo = new MultiDevItemOO[c.getCount()];
		// The array is sized from the cursor count and filled in row order.
		for(int I=0; c.moveToNext(); I++)
		{
			moo[I] = new MultiDevItemOO();
			moo[I].id = c.getInt(0);
			moo[I].Title = c.getString(1);
		}
		c.close();
		return moo;
	}

	public void DeleteMultiDev(int id)
	{
		db.execSQL("DELETE FROM multi_dev_main WHERE id=?", new Object[] { id });
	}
}

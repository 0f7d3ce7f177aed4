/*
 * Keeps the local chat store in SQLite: four tables (CHAT, USER, CHATGROUP, RECORD) with indexes,
 * created at schema version 1, plus static helpers that read or write rows as ContentValues. The
 * query helpers copy every column as a string into a ContentValues keyed by column name and return
 * null when nothing matches. Most helpers close the SQLiteDatabase they receive before returning,
 * so callers pass a freshly opened handle for each call and must not reuse it afterwards. Status
 * value 1 is what the pending-record helpers select and what the server-record helpers exclude.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public final class ChatDatabase extends SQLiteOpenHelper {
	private String chatTableSql = "CREATE TABLE IF NOT EXISTS CHAT (_chatID INTEGER PRIMARY KEY AUTOINCREMENT, refType INTEGER, refID INTEGER, lastMessageID INTEGER, lockedJsonStr VARCHAR)";
	private String userTableSql = "CREATE TABLE IF NOT EXISTS USER (_userID INTEGER PRIMARY KEY AUTOINCREMENT, facebookID INTEGER, userName VARCHAR, email VARCHAR, lastSeen VARCHAR, status INTEGER, type INTEGER, number VARCHAR, fullImageURL VARCHAR, filePath VARCHAR, imageURL VARCHAR)";
	private String groupTableSql = "CREATE TABLE IF NOT EXISTS CHATGROUP (_groupID INTEGER PRIMARY KEY AUTOINCREMENT,  groupName VARCHAR, ownerID INTEGER, dateTime VARCHAR, users VARCHAR, fullImageURL VARCHAR, filePath VARCHAR, imageURL VARCHAR)";
	/**
	 * RECORD has no primary key, so _messageID can repeat, and deleteRecord and updateRecord act
	 * on every row that matches.
	 */
	private String recordTableSql = "CREATE TABLE IF NOT EXISTS RECORD (_messageID INTEGER, senderID INTEGER, chatID INTEGER, content VARCHAR, dateTime VARCHAR, status INTEGER, contentType INTEGER, imageURL VARCHAR)";
	private Context context = null;

	public ChatDatabase(Context context, String dbName) {
		// The schema version is fixed at 1 and onUpgrade is empty, so the CREATE statements only
		// run through onCreate when the database file is new.
		super(context, dbName, null, 1);
		this.context = context;
		// If a database file named ChatList.db exists, it is deleted on every construction, before
		// any helper call.
		File oldChatDb = this.context.getDatabasePath("ChatList.db");
		if (oldChatDb.exists()) {
			this.context.deleteDatabase("ChatList.db");
		}
	}

	/**
	 * Returns the USER row whose _userID equals userID, or null. The query limit of "1" means the
	 * while loop runs at most once.
	 */
	public static ContentValues getUser(SQLiteDatabase db, String userID) {
		ContentValues ret = null;
		Cursor c = db.query("USER", null, "_userID=?", new String[]{userID}, null, null, null, "1");
		ContentValues row = new ContentValues();
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				for (int a = 0; c.getColumnCount() > a; a++) {
					row.put(c.getColumnName(a), c.getString(a));
				}
			}
			c.close();
			db.close();
			ret = row;
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	public static ContentValues getChatByRef(SQLiteDatabase db, String refID, String refType) {
		ContentValues ret = null;
		// The ids are bound as strings, and SQLite applies the INTEGER columns' affinity so that
		// "5" matches a stored 5.
		Cursor c = db.query("CHAT", null, "refID=? and refType=?", new String[]{refID, refType}, null, null, null, "1");
		ContentValues row = new ContentValues();
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				for (int a = 0; c.getColumnCount() > a; a++) {
					row.put(c.getColumnName(a), c.getString(a));
				}
			}
			c.close();
			db.close();
			ret = row;
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	/**
	 * The filter is chosen by which arguments are present. A null msgID queries nothing and
	 * returns null. With neither status nor chatID, the row is matched by id alone. A non-null
	 * status wins over chatID, so msgID "5", status "1" and chatID "3" match only _messageID=5 AND
	 * status=1.
	 */
	public static ContentValues getRecordByIdAndStatus(SQLiteDatabase db, String msgID, String status, String chatID) {
		ContentValues ret = null;
		if (msgID == null) {
			db.close();
		} else if (status == null && chatID == null) {
			Cursor c = db.query("RECORD", null, "_messageID=?", new String[]{msgID}
					, null, null, null, "1");
			ContentValues row = new ContentValues();
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					for (int a = 0; c.getColumnCount() > a; a++) {
						row.put(c.getColumnName(a), c.getString(a));
					}
				}
				c.close();
				db.close();
				ret = row;
			} else {
				c.close();
				db.close();
			}
		} else if (status != null) {
			Cursor c = db.query("RECORD", null, "_messageID=? AND status=?", new String[]{msgID, status}
					, null, null, null, "1");
			ContentValues row = new ContentValues();
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					for (int a = 0; c.getColumnCount() > a; a++) {
						row.put(c.getColumnName(a), c.getString(a));
					}
				}
				c.close();
				db.close();
				ret = row;
			} else {
				c.close();
				db.close();
			}
		} else if (chatID != null) {
			Cursor c = db.query("RECORD", null, "_messageID=? AND chatID=?", new String[]{msgID, chatID}
					, null, null, null, "1");
			ContentValues row = new ContentValues();
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					for (int a = 0; c.getColumnCount() > a; a++) {
						row.put(c.getColumnName(a), c.getString(a));
					}
				}
				c.close();
				db.close();
				ret = row;
			} else {
				c.close();
				db.close();
			}
		}
		return ret;
	}

	/**
	 * values supplies the bind arguments for the single _chatID placeholder, so it must hold
	 * exactly one element.
	 */
	public static ContentValues getChatById(SQLiteDatabase db, String[] values) {
		ContentValues ret = null;
		Cursor c = db.query("CHAT", null, "_chatID=?", values, null, null, null, "1");
		ContentValues row = new ContentValues();
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				for (int a = 0; c.getColumnCount() > a; a++) {
					row.put(c.getColumnName(a), c.getString(a));
				}
			}
			c.close();
			db.close();
			ret = row;
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	/**
	 * Joins with commas the _userID values of users lacking a name or an image URL; for example,
	 * ids 3 and 7 give "3,7". Returns null when every user is complete.
	 */
	public static String getIncompleteUserIds(SQLiteDatabase db) {
		String ret = null;
		// Empty strings count as missing alongside NULL.
		Cursor c = db.query("USER", new String[]{"_userID"}, "imageURL is null or imageURL = ? or userName is null or userName = ?", new String[]{"", ""}, null, null, null);
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				db.close();
			} else {
				int docCount = c.getCount();
				Boolean isFirst = true;

				if (docCount != 0) {
					c.moveToFirst();
					for (int x = 0; x < docCount; ++x) {
						for (int a = 0; c.getColumnCount() > a; a++) {
							if (c.getColumnName(a).equalsIgnoreCase("_userID")) {
								if (isFirst) {
									ret = c.getString(a);
									isFirst = false;
								} else {
									ret += "," + c.getString(a);
								}
							}
						}
						c.moveToNext();
					}
				}
				c.close();
				db.close();
			}
		} else {
			c.close();
		}
		return ret;
	}

	/**
	 * byMaxMsgId false returns records after msgID, while true returns records with positive ids
	 * below msgID. isASC sets the order, and a limit of zero or less means no limit. For example,
	 * msgID "10", byMaxMsgId true, isASC false and limit 20 yields up to 20 records with ids from
	 * 9 downward. An empty result gives null, not an empty list.
	 */
	public static ArrayList getRecords(SQLiteDatabase db, String chatID, boolean byMaxMsgId, String msgID, boolean isASC, int limit) {
		Cursor c;
		ArrayList ret = new ArrayList();
		if (!byMaxMsgId) {
			if (isASC) {
				c = db.query("RECORD", null, "chatID=? AND _messageID>?", new String[]{chatID, msgID}, null, null, "_messageID ASC", limit > 0 ? String.valueOf(limit) : null);
			} else {
				c = db.query("RECORD", null, "chatID=? AND _messageID>?", new String[]{chatID, msgID}, null, null, "_messageID DESC", limit > 0 ? String.valueOf(limit) : null);
			}
		} else {
			if (isASC) {
				c = db.query("RECORD", null, "chatID=? AND _messageID > 0 AND _messageID<?", new String[]{chatID, msgID}, null, null, "_messageID ASC", limit > 0 ? String.valueOf(limit) : null);
			} else {
				c = db.query("RECORD", null, "chatID=? AND _messageID > 0 AND _messageID<?", new String[]{chatID, msgID}, null, null, "_messageID DESC", limit > 0 ? String.valueOf(limit) : null);
			}
		}
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				db.close();
				ret = null;
			} else {
				int docCount = c.getCount();

				if (docCount != 0) {
					c.moveToFirst();
					for (int x = 0; x < docCount; ++x) {
						ContentValues row = new ContentValues();
						for (int a = 0; c.getColumnCount() > a; a++) {
							row.put(c.getColumnName(a), c.getString(a));
						}
						ret.add(row);
						c.moveToNext();
					}
				}
				c.close();
				db.close();
			}
		} else {
			c.close();
			db.close();
			ret = null;
		}
		return ret;
	}

	/**
	 * If rec carries a status, only rows matching both that _messageID and that status are
	 * deleted; otherwise every row with the _messageID is removed.
	 */
	public static void deleteRecord(SQLiteDatabase db, ContentValues rec) {
		if (rec.containsKey("status")) {
			db.delete("RECORD", "_messageID=? and status=?", new String[]{rec.getAsString("_messageID"), rec.getAsString("status")});
		} else {
			db.delete("RECORD", "_messageID=?", new String[]{rec.getAsString("_messageID")});
		}
		db.close();
	}

	public static int countRecords(SQLiteDatabase db, String chatID, String status) {
		int count = 0;
		Cursor c = null;
		if (chatID != null) {
			// COUNT(*) yields a single row, so the count is read from its first column. A null
			// chatID counts across all chats.
			c = db.query("RECORD", new String[]{"COUNT(*)"}, "chatID = ? AND status = ?", new String[]{chatID, status}, null, null, null, "1");
			if (c.getCount() > 0) {
				c.moveToNext();
				count = c.getInt(0);
				c.close();
				db.close();
			} else {
				c.close();
				db.close();
				count = 0;
			}
		} else {
			c = db.query("RECORD", new String[]{"COUNT(*)"}, "status = ?", new String[]{status}, null, null, null, "1");
			if (c.getCount() > 0) {
				c.moveToNext();
				count = c.getInt(0);
				c.close();
				db.close();
			} else {
				c.close();
				db.close();
				count = 0;
			}
		}
		return count;
	}

	public static ContentValues getGroup(SQLiteDatabase db, String groupID) {
		ContentValues ret = null;
		Cursor c = db.query("CHATGROUP", null, "_groupID=?", new String[]{groupID}, null, null, null, "1");
		ContentValues row = new ContentValues();
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				for (int a = 0; c.getColumnCount() > a; a++) {
					row.put(c.getColumnName(a), c.getString(a));
				}
			}
			c.close();
			db.close();
			ret = row;
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	/**
	 * Returns records with status 1 and a positive _messageID in ascending id order, or null
	 * rather than an empty list when there are none.
	 */
	public static ArrayList getPendingRecords(SQLiteDatabase db) {
		ArrayList ret = null;
		ArrayList lstRec = new ArrayList();
		Cursor c = db.query("RECORD", null, "_messageID>? AND status=?", new String[]{"0", "1"}, null, null, "_messageID ASC", null);
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				db.close();
			} else {
				int docCount = c.getCount();

				if (docCount != 0) {
					c.moveToFirst();
					for (int x = 0; x < docCount; ++x) {
						ContentValues row = new ContentValues();
						for (int a = 0; c.getColumnCount() > a; a++) {
							row.put(c.getColumnName(a), c.getString(a));
						}
						lstRec.add(row);
						c.moveToNext();
					}
				}
				c.close();
				db.close();
				ret = lstRec;
			}
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	public static void insertUser(SQLiteDatabase db, ContentValues data) {
		db.insert("USER", null, data);
		db.close();
	}

	/**
	 * Moves every RECORD row from oldStatus to newStatus, restricted to one chat when chatID is
	 * given. If either status is null, nothing is written but the database is still closed.
	 */
	public static void updateRecordStatus(SQLiteDatabase db, String chatID, String oldStatus, String newStatus) {
		if (newStatus != null && oldStatus != null) {
			ContentValues data = new ContentValues();
			data.put("status", newStatus);
			if (chatID != null) {
				db.update("RECORD", data, "chatID=? and status=?", new String[]{chatID, oldStatus});
			} else {
				db.update("RECORD", data, "status=?", new String[]{oldStatus});
			}
			db.close();
		} else {
			db.close();
		}
	}

	/**
	 * Matches the message with this id only when its status is not 1.
	 */
	public static ContentValues getServerRecord(SQLiteDatabase db, String messageID) {
		ContentValues ret = null;
		Cursor c = db.query("RECORD", null, "status!=1 and _messageID=?", new String[]{messageID}, null, null, null, "1");
		ContentValues row = new ContentValues();
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				for (int a = 0; c.getColumnCount() > a; a++) {
					row.put(c.getColumnName(a), c.getString(a));
				}
			}
			c.close();
			db.close();
			ret = row;
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	/**
	 * Lists chats with the highest lastMessageID first. Unlike getRecords, it returns an empty
	 * list rather than null when CHAT has no rows.
	 */
	public static ArrayList getAllChats(SQLiteDatabase db) {
		ArrayList ret = new ArrayList();
		Cursor c = db.query("CHAT", null, null, null, null, null, "lastMessageID DESC");
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				db.close();
			} else {
				int docCount = c.getCount();

				if (docCount != 0) {
					c.moveToFirst();
					for (int x = 0; x < docCount; ++x) {
						ContentValues row = new ContentValues();
						for (int a = 0; c.getColumnCount() > a; a++) {
							row.put(c.getColumnName(a), c.getString(a));
						}
						ret.add(row);
						c.moveToNext();
					}
				}
				c.close();
				db.close();
			}
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	public static void updateUser(SQLiteDatabase db, ContentValues data) {
		// The update runs only when data holds _userID, which serves both as the WHERE key and as
		// one of the written values.
		if (data.containsKey("_userID")) {
			db.update("USER", data, "_userID=?", new String[]{data.getAsString("_userID")});
			db.close();
		}
	}

	/**
	 * Gives the highest _chatID, or 0 when CHAT is empty.
	 */
	public static int getLastChatId(SQLiteDatabase db) {
		int chatID = 0;
		Cursor c = db.query("CHAT", new String[]{"_chatID"}, null, null, null, null, "_chatID DESC", "1");
		if (c.getCount() > 0) {
			c.moveToNext();
			chatID = c.getInt(0);
			c.close();
			db.close();
		} else {
			c.close();
			db.close();
		}
		return chatID;
	}

	/**
	 * Returns the first imageURL found for userID, or null. Later rows never overwrite an earlier
	 * value.
	 */
	public static String getUserImageURL(SQLiteDatabase db, String userID) {
		String ret = null;
		Cursor c = db.query("USER", new String[]{"imageURL"}, "_userID = ?", new String[]{userID}, null, null, null);
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				db.close();
			} else {
				int docCount = c.getCount();

				if (docCount != 0) {
					c.moveToFirst();
					for (int x = 0; x < docCount; ++x) {
						for (int a = 0; c.getColumnCount() > a; a++) {
							if (c.getColumnName(a).equalsIgnoreCase("imageURL")) {
								if (ret == null) {
									ret = c.getString(a);
								}
							}
						}
						c.moveToNext();
					}
				}
				c.close();
				db.close();
			}
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	public static void insertGroup(SQLiteDatabase db, ContentValues data) {
		db.insert("CHATGROUP", null, data);
		db.close();
	}

	/**
	 * Gives the highest _messageID among records whose status is not 1, or 0 when there are none.
	 */
	public static int getLastServerMessageId(SQLiteDatabase db) {
		int msgID = 0;
		Cursor c = db.query("RECORD", new String[]{"_messageID"}, "status!=?", new String[]{"1"}, null, null, "_messageID DESC", "1");
		if (c.getCount() > 0) {
			c.moveToNext();
			msgID = c.getInt(0);
			c.close();
			db.close();
		} else {
			c.close();
			db.close();
		}
		return msgID;
	}

	public static void updateGroup(SQLiteDatabase db, ContentValues data) {
		if (data.containsKey("_groupID")) {
			db.update("CHATGROUP", data, "_groupID=?", new String[]{data.getAsString("_groupID")});
			db.close();
		}
	}

	/**
	 * Gives the highest _messageID in RECORD regardless of status, or 0 when the table is empty.
	 */
	public static int getLastMessageId(SQLiteDatabase db) {
		int msgID = 0;
		Cursor c = db.query("RECORD", new String[]{"_messageID"}, null, null, null, null, "_messageID DESC", "1");
		if (c.getCount() > 0) {
			c.moveToNext();
			msgID = c.getInt(0);
			c.close();
			db.close();
		} else {
			c.close();
			db.close();
		}
		return msgID;
	}

	public static void insertRecord(SQLiteDatabase db, ContentValues data) {
		db.insert("RECORD", null, data);
		db.close();
	}

	/**
	 * Returns the lowest-id record with status 1, or null.
	 */
	public static ContentValues getFirstPendingRecord(SQLiteDatabase db) {
		ContentValues ret = null;
		Cursor c = db.query("RECORD", null, "status=?", new String[]{"1"}, null, null, "_messageID ASC", "1");
		ContentValues row = new ContentValues();
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				for (int a = 0; c.getColumnCount() > a; a++) {
					row.put(c.getColumnName(a), c.getString(a));
				}
			}
			c.close();
			db.close();
			ret = row;
		} else {
			c.close();
			db.close();
		}
		return ret;
	}

	public static void updateRecord(SQLiteDatabase db, ContentValues data) {
		if (data.containsKey("_messageID")) {
			db.update("RECORD", data, "_messageID=?", new String[]{data.getAsString("_messageID")});
			db.close();
		}
	}

	public static void insertChat(SQLiteDatabase db, ContentValues data) {
		db.insert("CHAT", null, data);
		db.close();
	}

	public static void updateChat(SQLiteDatabase db, ContentValues data) {
		if (data.containsKey("_chatID")) {
			db.update("CHAT", data, "_chatID=?", new String[]{data.getAsString("_chatID")});
			db.close();
		}
	}

	/**
	 * Every table and index is created in a single transaction. Any exception is caught, and
	 * endTransaction then rolls the whole batch back because setTransactionSuccessful was never
	 * reached.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(chatTableSql);
			db.execSQL(userTableSql);
			db.execSQL(groupTableSql);
			db.execSQL(recordTableSql);
			// These CREATE INDEX statements lack IF NOT EXISTS and rely on onCreate running once
			// per new database file.
			db.execSQL("CREATE INDEX chat_chatID ON CHAT(_chatID)");
			db.execSQL("CREATE INDEX chat_refType ON CHAT(refType)");
			db.execSQL("CREATE INDEX chat_refID ON CHAT(refID)");
			db.execSQL("CREATE INDEX chat_lockedJsonStr ON CHAT(lockedJsonStr)");
			db.execSQL("CREATE INDEX chat_lastMessageID ON CHAT(lastMessageID)");
			db.execSQL("CREATE INDEX user__userID ON USER(_userID)");
			db.execSQL("CREATE INDEX user_facebookID ON USER(facebookID)");
			db.execSQL("CREATE INDEX user_userName ON USER(userName)");
			db.execSQL("CREATE INDEX user_status ON USER(status)");
			db.execSQL("CREATE INDEX user_type ON USER(type)");
			db.execSQL("CREATE INDEX chatgroup_groupID ON CHATGROUP(_groupID)");
			db.execSQL("CREATE INDEX RECORD_messageID ON RECORD(_messageID)");
			db.execSQL("CREATE INDEX RECORD_senderID ON RECORD(senderID)");
			db.execSQL("CREATE INDEX RECORD__chatID ON RECORD(chatID)");
			db.execSQL("CREATE INDEX RECORD_dateTime ON RECORD(dateTime)");
			db.execSQL("CREATE INDEX RECORD_status ON RECORD(status)");
			db.execSQL("CREATE INDEX RECORD_contentType ON RECORD(contentType)");
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

/*
 * Gives the app read access to a song database that ships as an asset and is copied into the app's
 * database folder. getInstance builds one shared helper. Its constructor opens the database once
 * so that SQLiteOpenHelper calls onCreate or onUpgrade, which only set flags. It then closes the
 * database and, if a flag is set, overwrites the file with the asset and stamps user_version 5.
 * The query methods fill placeholders such as $SONGNUM in SQL text, run the result through
 * executeQuery, and turn the cursor into numbers, strings or grouped result objects.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SongDatabaseHelper extends SQLiteOpenHelper {
	
	private Context context = null;
	/**
	 * The constructor sets this before any copy, and copyDatabase and setDatabaseVersion both
	 * write to this path.
	 */
	private static File databaseFile = null;
	private boolean copyRequired = false; 
	private boolean upgradeRequired = false;
	private static SongDatabaseHelper instance = null;
	/**
	 * Raised in onOpen and lowered in close; the helper's own connection is only closed when the
	 * count returns to zero.
	 */
	private int openCount = 0;
	
	private SongDatabaseHelper(Context context) {
		super(context,"APKLiedboek.db",null,5);
		this.context = context;
		SQLiteDatabase database = null;
		
		try {
			// Opening here makes SQLiteOpenHelper compare the stored version with 5. It calls
			// onCreate for a new file or onUpgrade for an older one, which sets the flags checked
			// below.
			database = this.getReadableDatabase();
			if (database!=null) {
				// This close takes openCount from 1 back to 0, so the helper's connection is
				// released before the file beneath it is replaced.
				close();
			}
			
			databaseFile = context.getDatabasePath("APKLiedboek.db");
			
			if (copyRequired==true) {
				Utils.logMessage(getClass().toString(), "SQLDBHelper", "should create database by copying");
				copyDatabase();
			} 
			
			if (upgradeRequired==true) {
				Utils.logMessage(getClass().toString(), "SQLDBHelper", "should upgrade database");
				upgradeDatabase();
			} else {
				Utils.logMessage(getClass().toString(), "SQLDBHelper", "DB is present and up to date");
			}
			
		} catch (SQLiteException e) {	
		} finally {
			if (database!=null && database.isOpen()==true) {
				database.close();
			}			
		}

	}
	
	/**
	 * On any failure this logs and returns null, and every caller in this class checks for null
	 * and returns its own empty value (0, "", an empty list or null). A returned cursor belongs to
	 * the caller, who must close it.
	 */
	private Cursor executeQuery(String query) {
		try {			
			return this.getReadableDatabase().rawQuery(query, null);
		} catch (Exception ex) {
			Utils.logMessage(getClass().toString(), "executeQuery", ex.getMessage());
			return null; 
		}
	}
	
	/**
	 * Being synchronized keeps two threads from each building a helper. The application context is
	 * stored so the shared instance does not hold on to the caller's context.
	 */
	public static synchronized SongDatabaseHelper getInstance(Context context) {
		if (instance==null) {		
			//use the application context
			instance = new SongDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private void upgradeDatabase() {
		return;
	}

	/**
	 * Overwrites the database file with the asset copy. After a full copy user_version is written as 5 so
	 * the next open matches the helper version and no further copy is triggered.
	 */
	private void copyDatabase() {
		Utils.logMessage(getClass().toString(), "copyDatabase", "copying database");
		
		InputStream inputStream = null; 
		OutputStream outputStream = null; 
		
		AssetManager assetManager = context.getResources().getAssets();
				
		try {
			//open the database as a stream
			inputStream = assetManager.open("APKLiedboek.db");
			
			//open an output stream to a new file
			outputStream = new FileOutputStream(databaseFile);
			
			//transfer bytes from input file to output file
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 only at end of stream. Writing just length bytes keeps a short final
			// chunk from also writing leftover bytes from the previous one, for example 300 bytes
			// read into the 1024-byte buffer.
			while ((length = inputStream.read(buffer))!=-1) {
				outputStream.write(buffer,0,length);
			}
			
		} catch (IOException e) {
			// A failed copy leaves no file, so the next start copies again.
			databaseFile.delete();
			// Returning here skips the version stamp below and leaves copyRequired set.
			return;
		} finally {
			if (inputStream!=null) {
				try {
					inputStream.close();
				} catch (IOException ex) {}
			}
			
			if (outputStream!=null) {
				try {
					outputStream.close();
				} catch (IOException ex) {}
			}
		}
		
		setDatabaseVersion();
		copyRequired = false; 
	}

	private void setDatabaseVersion() {
		SQLiteDatabase database = null;
		try {
			// The file is opened directly by path rather than through the helper, so neither
			// onOpen nor openCount is touched.
			database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			database.execSQL("PRAGMA user_version = 5");
		} catch (SQLiteException e) {
		} finally {
			if (database!=null && database.isOpen()==true) {
				database.close();
			}
		}	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only a flag is set here; the real content arrives when the constructor copies the asset
		// over the file after closing it.
		copyRequired = true;
	}
		
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any stored version below 5 leads to the whole file being replaced by the asset copy.
		copyRequired = true; 
		upgradeRequired = true; 
	}
	
	@Override
	public synchronized void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		openCount++;
		//enable foreign key constraints when the database is writable
		if (db.isReadOnly()==false) {			
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	@Override
	public synchronized void close() {
		// For example, one onOpen followed by one close moves the count 1 to 0 and closes the
		// connection; an extra close would take it below zero without closing again.
		openCount--;
		if (openCount==0) super.close();
	}
	
	public int getMaxVerseNumber(int songType, int songNum, int songId) {
				
		// The join with Line means that only verses with at least one line count toward the
		// maximum.
		String selectString = "select max(Verse.Verse_Num) from Song "
				+"join Verse on Song.Song_id = Verse.Song_id "
				+"join Line on Verse.Verse_id = Line.Verse_id "
				+"where Song_Num = $SONGNUM and Song_type = $SONGTYPE";

		// The values are ints turned into text, so each substitution can only insert digits and a
		// minus sign.
		selectString = selectString.replace("$SONGNUM", String.valueOf(songNum));
		selectString = selectString.replace("$SONGTYPE", String.valueOf(songType));
				
		// A songId of -1 leaves out the id filter, so the result covers every version sharing this
		// number and type; any other id narrows it to one Song row.
		if (songId!=-1) {
			selectString += "\n and Song.Song_id = $SONGID";
			selectString = selectString.replace("$SONGID", String.valueOf(songId));
		}
		
		Utils.logMessage(getClass().toString(), "getNumberOfVerses","query=" + selectString);
		
		Cursor cursor = executeQuery(selectString);
		int result = 0;
		if (cursor==null) return 0;
						
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		} else {
			Utils.logMessage(getClass().toString(), "getNumberOfVerses", "ERROR getting count");
		}		
		
		cursor.close();
		
		return result; 
	}
	
	public String getSongName(int songType,int songNum,int songId) {
		
		String songNameSelect = "select Song.Song_Name from Song\n" +
				"where Song.Song_Num = $SONGNUM\n" +
				"and Song.Song_Type = $SONGTYPE";
		
		songNameSelect = songNameSelect.replace("$SONGNUM",String.valueOf(songNum));
		songNameSelect = songNameSelect.replace("$SONGTYPE",String.valueOf(songType));
		
		if (songId!=-1) {
			songNameSelect += "\n and Song.Song_id = $SONGID";
			songNameSelect = songNameSelect.replace("$SONGID",String.valueOf(songId));
		}
		
		Utils.logMessage(getClass().toString(), "getSongName", "query=" + songNameSelect);
				
		Cursor cursor = executeQuery(songNameSelect);
		
		String result = "";
		// An empty string is returned both when the query fails and when no row matches. With
		// songId -1 and several versions, the first row's name wins.
		if (cursor==null) return result;
			
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		
		cursor.close();
		return result;
	}
	
	public int getNumberOfSongVersions(int type,int songNum) {
		
		// Counts the Song rows that share a number and type, i.e. how many versions of that song
		// exist. count(Song_Name) skips rows whose name is NULL.
		String selectString = "select count(Song_Name) from Song where Song_Num = $SONGNUM and Song_Type = $SONGTYPE";
		
		selectString = selectString.replace("$SONGNUM", String.valueOf(songNum));
		selectString = selectString.replace("$SONGTYPE", String.valueOf(type));
		
		Utils.logMessage(getClass().toString(), "getNumberOfSongVersions","query=" + selectString);
		
		Cursor cursor = executeQuery(selectString);
		int result = 0;
		if (cursor==null) return 0;
						
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		} else {
			Utils.logMessage(getClass().toString(), "getNumberOfSongVersions", "ERROR getting count");
		}		
		
		cursor.close();
		
		return result; 		
	}
	
	/**
	 * Lists the versions of the songs from minSongNum to maxSongNum; both bounds are inclusive.
	 */
	public ArrayList<ReadingPosition> getSongVersions(int type, int minSongNum, int maxSongNum) {
		String selectString = "select Song.Song_id, Song.Song_Name, Song.Song_Num  from Song  "  
								+"\nwhere Song.Song_Type = $SONGTYPE"
								+"\nand Song.Song_Num >= $SONGMIN and Song.Song_Num <= $SONGMAX ";
		
		selectString = selectString.replace("$SONGMIN", String.valueOf(minSongNum));
		selectString = selectString.replace("$SONGMAX", String.valueOf(maxSongNum));
		selectString = selectString.replace("$SONGTYPE", String.valueOf(type));
		
		Utils.logMessage(getClass().toString(), "getSongVersions","query=" + selectString);
		
		ArrayList<ReadingPosition> results = new ArrayList<ReadingPosition>();
		
		Cursor cursor = executeQuery(selectString);
		if (cursor==null) return results; 
						
		cursor.moveToFirst();
		
		ReadingPosition pos;
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing and the list comes back empty. Otherwise each Song row becomes one
		// ReadingPosition.
		while (cursor.isAfterLast()==false) {
			pos = new ReadingPosition();
			pos.songId = cursor.getInt(0); //song id
			pos.songName = cursor.getString(1); //song name
			pos.songNumber = cursor.getInt(2); //song num
			results.add(pos);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return results;
	}

	/**
	 * Select the lowest number song for a given type in the database
	 * @param type the song type to search
	 * @return the first song number
	 */
	public int getFirstSongNumber(int type) {
		String selectString = "select min(Song_Num) from Song where Song_Type = $SONGTYPE";
				
		selectString = selectString.replace("$SONGTYPE", String.valueOf(type));
			
		Cursor cursor = executeQuery(selectString);
		int result = 0;
		if (cursor==null) return 0;
						
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		} else {
			Utils.logMessage(getClass().toString(), "getNumberOfVerses", "ERROR getting count");
		}		
				
		cursor.close();
				
		return result; 
	}

	/**
	 * Get the highest song number for a given type in the database
	 * @param type the song type to query
	 * @return the last song number
	 */
	public int getMaxSongNumber(int type) {
		String selectString = "select max(Song_Num) from Song where Song_Type = $SONGTYPE";
			
		selectString = selectString.replace("$SONGTYPE", String.valueOf(type));
	
		Cursor cursor = executeQuery(selectString);
		int result = 0;
		if (cursor==null) return 0;
					
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		} else {
			Utils.logMessage(getClass().toString(), "getNumberOfVerses", "ERROR getting count");
		}		
			
		cursor.close();
			
		return result; 
	}
	
	public ItemList getLinesForSong(int type, int songNum, int songId) {
				
		String selectString = "select Verse_Num, Line_Item from Song " +
						  "\njoin Verse on Song.Song_id = Verse.Song_id\n" +
						  "join Line on Verse.Verse_id = Line.Verse_id\n" +
						  "where Song.Song_Type = $SONGTYPE\n" +
						  "and Song.Song_Num = $SONGNUM ";
	
		if (songId!=-1) {
			selectString += "\n and Song.Song_id = $SONGID";			
			selectString = selectString.replace("$SONGID", String.valueOf(songId));
		}
		
		// $SONGID was already replaced above, and the placeholders are all distinct, so the order
		// of these replacements does not change the query.
		selectString = selectString.replace("$SONGNUM",String.valueOf(songNum));
		selectString = selectString.replace("$SONGTYPE",String.valueOf(type));
			
		Utils.logMessage(getClass().toString(), "getLinesForSong", "query=" + selectString);
		
		int lastVerseNum = -1;
		Cursor cursor;
		int verseNum; String lineItem; 
		Song songVerse = null;
		
		cursor = executeQuery(selectString);
		if (cursor==null) return null;
						
		cursor.moveToFirst();		
		ItemList list = new ItemList();
		// Consecutive rows with the same Verse_Num are gathered into one Song. For example, rows
		// (1,a), (1,b), (2,c) give verse 1 with lines a and b, then verse 2 with line c.
		while (cursor.isAfterLast()==false) {			
			verseNum = cursor.getInt(0);
					
			// A change in verse number closes the verse being built and starts the next one.
			if (verseNum!=lastVerseNum) {
				if (songVerse!=null) {
					list.addItem(songVerse);
				}
				songVerse = new Song(); //start a new verse on this line
				songVerse.verseNumber = verseNum;
				lastVerseNum = verseNum;
			} 

			lineItem = cursor.getString(1);
			if (songVerse!=null) {
				songVerse.addLine(lineItem);
			}
				
							
			cursor.moveToNext();
		}
		
		// The last verse is added after the loop, because no later row triggers its addition
		// inside the loop.
		list.addItem(songVerse);
		cursor.close();
		
		return list;
	}

	/**
	 * Get the lines for a given song and verse number
	 * @param type the type of songs to ensure is used
	 * @param songNum the song number to use
	 * @param verseNum the verse number to use
	 * @param songId the Id of the song to use
	 * @return an ArrayList of strings containing the lines for the given verse, or null if the query failed
	 */
	public List<String> getLinesForVerse(int type, int songNum, int verseNum, int songId) {
		String selectString = "";  
		
		// Both branches build the same base query; a songId other than -1 only adds the id filter.
		if (songId!=-1) {
			 selectString = "select Line.Line_Item from Song join Verse\n"
					+ "on Song.Song_id = Verse.Song_id\n"
					+ "join Line \n"
					+ "on Verse.Verse_id = Line.Verse_id\n"
					+ "where Song_Num = $SONGNUM\n"
					+ "and Song_type = $SONGTYPE\n"
					+ "and Verse.Verse_Num = $VERSENUM";
			
			selectString += "\n and Song.Song_id = $SONGID";
			selectString = selectString.replace("$SONGID", String.valueOf(songId));
			
		} else {
			selectString = "select Line.Line_Item from Song join Verse\n"
						+ "on Song.Song_id = Verse.Song_id\n"
						+ "join Line \n"
						+ "on Verse.Verse_id = Line.Verse_id\n"
						+ "where Song_Num = $SONGNUM\n"
						+ "and Song_type = $SONGTYPE\n"
						+ "and Verse.Verse_Num = $VERSENUM";
		}
		
		selectString = selectString.replace("$SONGNUM", String.valueOf(songNum));
		selectString = selectString.replace("$SONGTYPE", String.valueOf(type));
		selectString = selectString.replace("$VERSENUM", String.valueOf(verseNum));
		
		
		Utils.logMessage(getClass().toString(), "getLinesForVerse", "query=" + selectString);
		
		Cursor cursor = executeQuery(selectString);
		if (cursor==null) return null;

		ArrayList<String> lines = new ArrayList<String>();
		cursor.moveToFirst();
		while (cursor.isAfterLast()==false) {
			lines.add(cursor.getString(0));			
			cursor.moveToNext();
		}
		cursor.close();
					
		return lines;
	}
	
	public ArrayList<SearchResultItem> searchForWord(String word, int type, int limitCount) {
		
		// The % on both sides of the keyword makes LIKE match it anywhere within a line.
		String queryString = "select Song.Song_id, Song.Song_Num, Song.Song_Name, Verse.Verse_Num, Line.Line_Item from Song "+
				 	"\njoin Verse on Song.Song_id = Verse.Song_id\n" +
					"join Line  on Verse.Verse_id = Line.Verse_id\n" +
					"where Line_Item like '%$KEYWORD%'\n"+
					"and Song_type = $SONGTYPE";
		
		//escape quotes so the keyword stays inside the string literal
		queryString = queryString.replace("$KEYWORD", word.replace("'", "''"));
		queryString = queryString.replace("$SONGTYPE", String.valueOf(type));
		
		// A limitCount of -1 means no limit clause is added.
		if (limitCount!=-1) {
			queryString += "\nlimit $RESULTLIMIT";
			queryString = queryString.replace("$RESULTLIMIT", String.valueOf(limitCount));
		}
		
		Utils.logMessage(getClass().toString(), "searchForWord", "query=" + queryString);
		
		Cursor cursor = executeQuery(queryString);
		if (cursor==null) return new ArrayList<SearchResultItem>();
		
		return readSearchResults(cursor, type);
	}

	/**
	 * Any query passed here must return these columns in order: song id, song number, song name,
	 * verse number and line. Consecutive rows with the same song id become one SearchResultItem,
	 * and each row adds one verse hit.
	 */
	private ArrayList<SearchResultItem> readSearchResults(Cursor cursor, int requestType) {
		cursor.moveToFirst();
		int counter = 0; 
		ArrayList<SearchResultItem> results = new ArrayList<SearchResultItem>();
		
		int lastId = -1;
		SearchResultItem resultItem = null; 
		
		while (cursor.isAfterLast()==false) {
			
			int id = cursor.getInt(0);
			if (id!=lastId) {
				if (resultItem!=null) {
					results.add(resultItem);
				}				
				resultItem = new SearchResultItem();
				resultItem.songNum = cursor.getInt(1);
				resultItem.songTitle = cursor.getString(2);
				resultItem.songType = requestType;
				lastId = id;
			}
			resultItem.addVerse(cursor.getInt(3), cursor.getString(4));
			
			// counter counts rows (hits), not songs. For example, rows for song 7 verse 1, song 7
			// verse 3 and song 9 verse 2 give two items and 3 hits.
			counter = counter + 1;
			cursor.moveToNext();
		}
		
		if (resultItem!=null) {
			results.add(resultItem);
		}			
				
		cursor.close();
		
		Utils.logMessage(getClass().toString(), "readSearchResults", "found " + String.valueOf(counter) + " hits");
		return results;
	}
	
	public ArrayList<SearchResultItem> advanceSearch(ArrayList<String> words, int type,  Utils.ContentKind contentType, int resultCount) {
		String queryTemplate = "";
				
		// No words gives an empty list, and one word falls back to the plain single-keyword
		// search.
		if (words.size()<1) return new ArrayList<SearchResultItem>();
		if (words.size()==1) return searchForWord(words.get(0), type, resultCount);
		
		// The word count and content kind choose the asset template. With more than two words only
		// the first three are used, e.g. four words fill $KEYWORD1 to $KEYWORD3 and drop the
		// fourth.
		if (words.size()==2 && contentType==Utils.ContentKind.VERSE) {
						
			Utils.logMessage(getClass().toString(), "advanceSearch", "reading SQL_AdvanceSearchVerse2Keys.sql assests");
			queryTemplate = Utils.readAssetText(context, "SQL_AdvanceSearchVerse2Keys.sql");
			Utils.logMessage(getClass().toString(), "advanceSearch", "query template=" + queryTemplate);			
			
			queryTemplate = queryTemplate.replace("$KEYWORD1", escapeQuotes(words.get(0)));
			queryTemplate = queryTemplate.replace("$KEYWORD2", escapeQuotes(words.get(1)));
		} else if (words.size()>2 && contentType==Utils.ContentKind.VERSE) {
			
			Utils.logMessage(getClass().toString(), "advanceSearch", "reading SQL_AdvanceSearchVerse3Keys.sql assests");
			queryTemplate = Utils.readAssetText(context, "SQL_AdvanceSearchVerse3Keys.sql");
			Utils.logMessage(getClass().toString(), "advanceSearch", "query template=" + queryTemplate);
			queryTemplate = queryTemplate.replace("$KEYWORD1", escapeQuotes(words.get(0)));
			queryTemplate = queryTemplate.replace("$KEYWORD2", escapeQuotes(words.get(1)));
			queryTemplate = queryTemplate.replace("$KEYWORD3", escapeQuotes(words.get(2)));
		} else if (words.size()==2 && contentType==Utils.ContentKind.SONG) {
			
			Utils.logMessage(getClass().toString(), "advanceSearch", "reading SQL_AdvanceSearchLied2Keys.sql assests");
			queryTemplate = Utils.readAssetText(context, "SQL_AdvanceSearchLied2Keys.sql");
			Utils.logMessage(getClass().toString(), "advanceSearch", "query template=" + queryTemplate);
			queryTemplate = queryTemplate.replace("$KEYWORD1", escapeQuotes(words.get(0)));
			queryTemplate = queryTemplate.replace("$KEYWORD2", escapeQuotes(words.get(1)));
			
		} else if (words.size()>2 && contentType==Utils.ContentKind.SONG) {
			
			Utils.logMessage(getClass().toString(), "advanceSearch", "reading SQL_AdvanceSearchLied3Keys.sql assests");
			queryTemplate = Utils.readAssetText(context, "SQL_AdvanceSearchLied3Keys.sql");
			Utils.logMessage(getClass().toString(), "advanceSearch", "query template=" + queryTemplate);
			queryTemplate = queryTemplate.replace("$KEYWORD1", escapeQuotes(words.get(0)));
			queryTemplate = queryTemplate.replace("$KEYWORD2", escapeQuotes(words.get(1)));
			queryTemplate = queryTemplate.replace("$KEYWORD3", escapeQuotes(words.get(2)));
		}
						
		// $SONGTYPE is filled after the keywords, whichever template was chosen.
		queryTemplate = queryTemplate.replace("$SONGTYPE", String.valueOf(type));
		
		// As in searchForWord, a resultCount of -1 leaves the query without a limit; otherwise the
		// limit is appended at the very end.
		if (resultCount!=-1) {
			queryTemplate += "\nlimit $RESULTLIMIT";
			queryTemplate = queryTemplate.replace("$RESULTLIMIT", String.valueOf(resultCount));
		}
		
		Utils.logMessage(getClass().toString(), "advanceSearch", "query=" + queryTemplate);
		
		Cursor cursor = executeQuery(queryTemplate);
		if (cursor==null) return new ArrayList<SearchResultItem>();
				
		return readSearchResults(cursor, type);
	}

	//escape quotes so the keyword stays inside the string literal
	private static String escapeQuotes(String word) {
		// For example, a word with one apostrophe comes back with two, which SQL reads as a single
		// apostrophe inside the literal.
		return word.replace("'", "''");
	}

}

/* Advanced verse search with two keys (SongDatabaseHelper.advanceSearch).
   Finds the verses of one song type that hold both keys, each key in any line
   of the verse, and returns the lines of those verses that hold either key,
   ordered so the rows of each song come together.
   The Java code fills in the keys (quotes already doubled) and the song type,
   and may append a LIMIT clause, so the statement has no closing semicolon. */
SELECT Song.Song_id, Song.Song_Num, Song.Song_Name, Verse.Verse_Num, Line.Line_Item
FROM Song
JOIN Verse ON Verse.Song_id = Song.Song_id
JOIN Line ON Line.Verse_id = Verse.Verse_id
WHERE Song.Song_Type = $SONGTYPE
AND (Line.Line_Item LIKE '%$KEYWORD1%'
  OR Line.Line_Item LIKE '%$KEYWORD2%')
AND Verse.Verse_id IN (SELECT Verse_id FROM Line WHERE Line_Item LIKE '%$KEYWORD1%')
AND Verse.Verse_id IN (SELECT Verse_id FROM Line WHERE Line_Item LIKE '%$KEYWORD2%')
ORDER BY Song.Song_Num, Song.Song_id, Verse.Verse_Num, Line.Line_id

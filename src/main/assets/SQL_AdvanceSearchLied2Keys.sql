/* Advanced song (lied) search with two keys (SongDatabaseHelper.advanceSearch).
   Finds the songs of one song type that hold both keys, each key anywhere in
   the song, and returns the lines of those songs that hold either key,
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
AND Song.Song_id IN (SELECT V.Song_id FROM Verse V JOIN Line L ON L.Verse_id = V.Verse_id
                     WHERE L.Line_Item LIKE '%$KEYWORD1%')
AND Song.Song_id IN (SELECT V.Song_id FROM Verse V JOIN Line L ON L.Verse_id = V.Verse_id
                     WHERE L.Line_Item LIKE '%$KEYWORD2%')
ORDER BY Song.Song_Num, Song.Song_id, Verse.Verse_Num, Line.Line_id

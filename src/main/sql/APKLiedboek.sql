-- APKLiedboek sample song database.
--
-- The build pipes this script into `sqlite3 src/main/assets/APKLiedboek.db`;
-- SongDatabaseHelper copies that file into place on first open.  All song
-- text is made-up sample wording, not real hymn text.
--
-- Layout (see the generation steps below):
--   Song_Type 0  Psalms         1..120  (blocks 1-50, 51-100, 101-120)
--   Song_Type 1  Skrifberymings 1..12
--   Song_Type 3  Gesange        1..75   (blocks 1-50, 51-75)
--   Psalm 23 has two versions: "Psalm 23" and "Psalm 23 (tweede weergawe)".
--
--   Song_id  = 10000 * Song_Type + 10 * Song_Num + (version - 1)
--              e.g. Psalm 23 = 230, its second version = 231,
--              Skrifberyming 2 = 10020, Gesang 12 = 30120
--   Verse_id = 10 * Song_id  + Verse_Num
--   Line_id  = 10 * Verse_id + line number (1..4)
--   So ids grow with type, number, version, verse and line.
--
--   Verses per song: 1 + (Song_Num - 1) % 4 for Psalms,
--                    1 + (Song_Num - 1) % 3 for Skrifberymings and Gesange,
--                    2 for "Psalm 23 (tweede weergawe)".
--   So Psalms 1, 5, 9, ..., 117 and Skrifberymings/Gesange 1, 4, 7, ...
--   have a single verse.  Every verse has 4 lines.
--
--   Verse n of every song gets the four filler lines of table Filler for
--   ((n - 1) % 4) + 1; some lines are then replaced by the Marker lines,
--   which hold the search words genade, vrede, hemel, donker, lied and 'n.

PRAGMA foreign_keys = OFF;

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE Song (
    Song_id   INTEGER PRIMARY KEY,
    Song_Num  INTEGER NOT NULL,
    Song_Name TEXT    NOT NULL,
    Song_Type INTEGER NOT NULL
);

CREATE TABLE Verse (
    Verse_id  INTEGER PRIMARY KEY,
    Song_id   INTEGER NOT NULL REFERENCES Song (Song_id),
    Verse_Num INTEGER NOT NULL
);

CREATE TABLE Line (
    Line_id   INTEGER PRIMARY KEY,
    Verse_id  INTEGER NOT NULL REFERENCES Verse (Verse_id),
    Line_Item TEXT    NOT NULL
);

CREATE INDEX Song_Type_Num  ON Song  (Song_Type, Song_Num);
CREATE INDEX Verse_Song_Num ON Verse (Song_id, Verse_Num);
CREATE INDEX Line_Verse     ON Line  (Verse_id);

-- Generation helpers; TEMP tables are not stored in the database file.

CREATE TEMP TABLE Book (
    Song_Type   INTEGER,
    Prefix      TEXT,
    Last_Num    INTEGER,
    Verse_Cycle INTEGER
);
INSERT INTO Book VALUES
    (0, 'Psalm',         120, 4),
    (1, 'Skrifberyming',  12, 3),
    (3, 'Gesang',         75, 3);

CREATE TEMP TABLE Filler (Verse_Kind INTEGER, Line_No INTEGER, Txt TEXT);
INSERT INTO Filler VALUES
    (1, 1, 'Die wind waai sag oor die veld'),
    (1, 2, 'die water loop stil na die see'),
    (1, 3, 'ons stap saam op die ou pad'),
    (1, 4, 'tot die dag weer breek'),
    (2, 1, 'Die berge staan hoog in die oos'),
    (2, 2, 'die bome buig laag in die wind'),
    (2, 3, 'ons rus by die koel fontein'),
    (2, 4, 'en wag op die aand'),
    (3, 1, 'Die voëls vlieg ver oor die vlakte'),
    (3, 2, 'die riviere sing hul eie wysie'),
    (3, 3, 'ons hou die oes in ons hande'),
    (3, 4, 'en dank vir die reën'),
    (4, 1, 'Die sterre blink bo die stil dorp'),
    (4, 2, 'die maan kyk af op elke dak'),
    (4, 3, 'ons slaap gerus tot die oggend'),
    (4, 4, 'en staan op met die son');

CREATE TEMP TABLE Marker (Song_Name TEXT, Verse_Num INTEGER, Line_No INTEGER, Txt TEXT);
INSERT INTO Marker VALUES
    ('Psalm 3',                    1, 2, 'want die nag is donker en koud'),
    ('Psalm 3',                    2, 1, 'Genade daal neer soos reën'),
    ('Psalm 3',                    2, 3, 'en vrede vul die hart'),
    ('Psalm 23',                   1, 2, 'sy genade bring vrede uit die hemel'),
    ('Psalm 23',                   3, 4, 'die hemel is ''n huis vir ons'),
    ('Psalm 23 (tweede weergawe)', 1, 1, 'Genade is my deel'),
    ('Psalm 23 (tweede weergawe)', 2, 3, 'ek vind vrede in die skaduwee'),
    ('Psalm 51',                   1, 1, 'Genade, genade vir die sondaar'),
    ('Psalm 51',                   2, 2, 'skenk vrede aan die moeë'),
    ('Psalm 51',                   3, 3, 'die kinders teken die hemel'),
    ('Psalm 100',                  2, 1, '''n Vrolike lied klink op'),
    ('Psalm 100',                  4, 2, 'in die donker brand die kers'),
    ('Psalm 117',                  1, 3, 'vrede vir elke nasie'),
    ('Skrifberyming 2',            1, 1, 'Genade sonder einde'),
    ('Skrifberyming 2',            1, 2, 'bring vrede aan die siel'),
    ('Skrifberyming 5',            2, 4, 'tot by die hemel'),
    ('Gesang 12',                  1, 1, 'Speel ''n vrolike lied'),
    ('Gesang 12',                  1, 3, 'oor genade en vrede'),
    ('Gesang 12',                  3, 2, 'die hemel antwoord met genade'),
    ('Gesang 60',                  2, 1, '''n Kind se gebed'),
    ('Gesang 60',                  3, 4, 'na die donker kom vrede');

-- Songs: one per number and type, plus the second version of Psalm 23.
WITH RECURSIVE Num (N) AS (
    SELECT 1 UNION ALL SELECT N + 1 FROM Num WHERE N < 120
)
INSERT INTO Song (Song_id, Song_Num, Song_Name, Song_Type)
SELECT 10000 * b.Song_Type + 10 * n.N, n.N, b.Prefix || ' ' || n.N, b.Song_Type
FROM Book b JOIN Num n ON n.N <= b.Last_Num;

INSERT INTO Song (Song_id, Song_Num, Song_Name, Song_Type)
VALUES (231, 23, 'Psalm 23 (tweede weergawe)', 0);

-- Verses: 1 .. verse count for each song.
WITH RECURSIVE Num (N) AS (
    SELECT 1 UNION ALL SELECT N + 1 FROM Num WHERE N < 4
)
INSERT INTO Verse (Verse_id, Song_id, Verse_Num)
SELECT 10 * s.Song_id + n.N, s.Song_id, n.N
FROM Song s
JOIN Book b ON b.Song_Type = s.Song_Type
JOIN Num n ON n.N <= CASE WHEN s.Song_id = 231 THEN 2
                          ELSE 1 + (s.Song_Num - 1) % b.Verse_Cycle END;

-- Lines: four per verse, filler text unless a marker line replaces it.
WITH RECURSIVE Num (N) AS (
    SELECT 1 UNION ALL SELECT N + 1 FROM Num WHERE N < 4
)
INSERT INTO Line (Line_id, Verse_id, Line_Item)
SELECT 10 * v.Verse_id + n.N, v.Verse_id, coalesce(m.Txt, f.Txt)
FROM Verse v
JOIN Song s ON s.Song_id = v.Song_id
JOIN Num n
JOIN Filler f ON f.Verse_Kind = 1 + (v.Verse_Num - 1) % 4 AND f.Line_No = n.N
LEFT JOIN Marker m ON m.Song_Name = s.Song_Name
                  AND m.Verse_Num = v.Verse_Num
                  AND m.Line_No = n.N;

-- Sanity check: every marker line must have landed in the Line table
-- (the CHECK fails and the build stops otherwise).
CREATE TEMP TABLE Check_Markers (Ok INTEGER CHECK (Ok));
INSERT INTO Check_Markers
SELECT (SELECT count(*) FROM Marker) =
       (SELECT count(*) FROM Line l JOIN Marker m ON m.Txt = l.Line_Item);

COMMIT;

-- Must equal the version SongDatabaseHelper passes to SQLiteOpenHelper (5),
-- so the copied file is taken as is and onUpgrade does not fire.
PRAGMA user_version = 5;

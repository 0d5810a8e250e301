/*
 * Holds one verse of a song: its verse number and its lines of text, kept in the order they are
 * added.
 */
package za.org.seldafen.apkliedboek;

import java.util.ArrayList;

public class Song
{
    /**
     * The verse these lines belong to.
     */
    public int verseNumber;
    ArrayList<String> lines = new ArrayList<>();

    public ArrayList<String> getLines()
    {
        return lines;
    }

    public void addLine(String line)
    {
        lines.add(line);
    }
}

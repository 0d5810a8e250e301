package za.org.seldafen.apkliedboek;

import java.util.ArrayList;

public class Song
{
    /**
     * Public and separate from lines, so it need not equal lines.size().
     */
    public int count;
    ArrayList<String> lines = new ArrayList<>();

    public ArrayList<String> getLines()
    {
        // Returns the live list; changes by the caller alter the song.
        return lines;
    }

    public void addLine(String line)
    {
        lines.add(line);
    }
}

package za.org.seldafen.apkliedboek;

/**
 * One row of the song-range list: a header (itemType 0, label set by the caller) or a block of
 * song numbers from min to max inclusive (itemType 1), labelled with its range.
 */
public class OpgaweItem {
    public int min;
    public int max;
    public int songType;
    public int itemType;
    public String label;

    public OpgaweItem(int min, int max, int songType, int itemType) {
        this.min = min;
        this.max = max;
        this.songType = songType;
        this.itemType = itemType;
        // Headers get this range label too, until the caller overwrites it.
        this.label = min + " - " + max;
    }
}

package za.org.seldafen.apkliedboek;

import java.util.ArrayList;

/**
 * Container that stores all the song items
 */

public class ItemList {
    /**
     * Songs are kept in insertion order and duplicates are allowed.
     */
    ArrayList<Song> items = new ArrayList<>();

    public ArrayList<Song> getItems() {
        return items;
    }

    public void addItem(Song song) { items.add(song); }
}

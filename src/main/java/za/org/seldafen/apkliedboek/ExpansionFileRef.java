package za.org.seldafen.apkliedboek;

/**
 * An entry of OpgaweView's menu: its label and its row level (0 header, 1 item).
 */
public class ExpansionFileRef{
    public String label;
    public int level;

    public ExpansionFileRef(String label, int level){
        this.label = label;
        this.level = level;
    }
}

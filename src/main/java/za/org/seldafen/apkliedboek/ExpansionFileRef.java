package za.org.seldafen.apkliedboek;

/**
 * Holds an expansion file name together with its version number.
 */
public class ExpansionFileRef{
    public String fileName;
    public int fileVersion;

    public ExpansionFileRef(String fileName, int fileVersion){
        this.fileName = fileName;
        this.fileVersion = fileVersion;
    }
}

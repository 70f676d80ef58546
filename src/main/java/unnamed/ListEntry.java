package unnamed;

/**
 * One entry of a list drawn by ListRenderer: up to three lines of text and
 * the index of its image, which is also its style (2 is drawn bold, 4 faint).
 */
public final class ListEntry {
    public String firstLine;
    public String secondLine;
    public String thirdLine;
    private int imageIndex;

    public ListEntry(String firstLine, String secondLine, String thirdLine, int imageIndex) {
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        this.thirdLine = thirdLine;
        this.imageIndex = imageIndex;
    }

    public final int getImageIndex() {
        return imageIndex;
    }
}

/*
 * Draws wrapped, scrollable text areas and multi-line entry lists onto one shared Graphics,
 * through a single lazily created instance. setGraphics must be given a non-null Graphics before
 * drawing: both draw methods return at once without one, and wrapText measures with its font when
 * no font is passed. drawTextArea wraps the text into the reused lines vector, then draws a
 * scrollbar, the visible lines and search highlights. drawList picks each entry's icon from the
 * images registered by addImage, using the entry's image index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListRenderer {
    private static ListRenderer instance = null;

    private Graphics g = null;
    private int clipWidth = 0;
    private int clipHeight = 0;

    private int borderColor = 0xF0D89E;
    private int backgroundColor = 0xF0D89E;
    private int thumbBorderColor = 0x992F01;
    private int thumbColor = 0xF3902A;

    /**
     * Icons in the order they were added; ListEntry.getImageIndex() is an index into this vector.
     * It stays null until the first addImage.
     */
    private Vector images = null;
    /**
     * Reused by every drawTextArea call, which clears it before wrapping, so its contents only
     * hold until the next call.
     */
    private Vector lines = new Vector(5);

    private ListRenderer() {
    }

    public static ListRenderer getInstance() {
        if(instance == null) {
            instance = new ListRenderer();
        }

        return instance;
    }

    public final void addImage(Image i) {
        if(images == null) {
            images = new Vector(5);
        }

        images.addElement(i);
    }

    public final void setGraphics(Graphics g, int w, int h) {
        this.g = g;
        this.clipWidth = w;
        this.clipHeight = h;

        if(this.g != null) {
            // Clips to the full given size from the origin, so later drawing is limited to w by h.
            this.g.setClip(0, 0, this.clipWidth, this.clipHeight);
        }
    }

    public final int drawTextArea(String text, int x1, int y1, int x2, int y2, int firstLine, boolean scroll,
                                  String[] searches, int[] lineOffsets, int[] matchIndices, int firstMatch,
                                  int selected) {
        if(g == null || text == null) {
            return 0;
        }

        int width = x2 - x1;
        int height = y2 - y1;
        int x = x1;
        int y = y1;
        int lineHeight = g.getFont().getHeight();
        // Whole lines that fit in the area; for example, height 100 with font height 12 gives 8.
        int maxLineCount = height / g.getFont().getHeight();

        // Wrap the message
        lines.removeAllElements();

        // Wraps 6 pixels narrower than the area. The returned count can exceed lines.size(), since
        // wrapText also counts passes that add no line.
        int lineCount = wrapTextSimple(text, width - 6, lines);

        // Correct first line
        if(firstLine > (lineCount - maxLineCount)) {
            firstLine = lineCount-maxLineCount;
        }

        if(firstLine < 0) {
            firstLine = 0;
        }

        // Prepare to show scrollbar?
        if(scroll && lineCount > maxLineCount) {
            int lineWidth = 0;
            int scrollWidth = 0;
            int thumbY = 0;
            int thumbHeight = 30;

            lineWidth = g.getFont().getHeight() / 2;
            scrollWidth = lineWidth;

            // Show scrollbar
            g.setColor(backgroundColor);
            g.fillRect(x2, y1, scrollWidth, height);
            g.setColor(borderColor);
            g.drawRect(x2, y1, scrollWidth, height);

            // Calculate scrollbar properties
            int scrollY = lineHeight * firstLine;
            int scrollTop = 0;
            int scrollHeight = lineHeight * (lineCount + 1);

            if(scrollHeight > height && height != 0) {
                // The thumb is a fixed 30 pixels tall and travels over height minus 30. Example:
                // with line height 10, height 100 and 20 lines, scrollHeight is 210; at firstLine
                // 10, scrollY is 100, so thumbY = 100*70/110 = 63.
                thumbY = ((scrollY * (height-thumbHeight)) / (scrollHeight-height));

                g.setColor(thumbColor);
                g.fillRect(x2, y1 + thumbY, lineWidth, thumbHeight);
                g.setColor(thumbBorderColor);
                g.drawRect(x2, y1 + thumbY, lineWidth, thumbHeight);
            }
        }

        // Draw text
        g.setColor(0x000000);

        try {
            // Draws from firstLine and stops as soon as the next line would pass y2.
            for(int i=firstLine;i<lines.size();i++) {
                // Get next line
                String line = (String)lines.elementAt(i);

                // Draw line
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);

                y += g.getFont().getHeight();

                if(y + g.getFont().getHeight() > y2) {
                    break;
                }
            }

            // Highlight search strings
            if(searches != null && firstMatch >= 0) {
                String line = null;
                String part = null;
                int lineIndex = 0;
                int partIndex = 0;
                int partX = 0;
                int partY = 0;
                int partWidth = 0;

                for(int i=firstMatch;i<searches.length;i++) {
                    lineIndex = matchIndices[i];
                    partY = y1 + ((lineIndex - firstLine) * lineHeight);

                    // Stop?
                    if(partY + lineHeight > y2) {
                        break;
                    }

                    // Get current line
                    line = (String)lines.elementAt(lineIndex);

                    // Calculate text placement
                    part = line.substring(0, lineOffsets[i]);
                    // The match's x position is the pixel width of the line text that comes before
                    // it.
                    partX = x1 + g.getFont().stringWidth(part);

                    // Calculate text width
                    part = searches[i];
                    line = line.substring(lineOffsets[i]);

                    // Cuts the match at the end of its wrapped line, so a match that continues
                    // onto the next line is highlighted only up to the wrap.
                    if(line.length() < part.length()) {
                        part = line;
                    }

                    // Draw text
                    if(selected == i) {
                        partWidth = g.getFont().stringWidth(part);
                        g.setColor(0x0000FF);
                        g.fillRect(partX, partY, partWidth, lineHeight);
                        g.setColor(0xFFFFFF);
                    }
                    else {
                        g.setColor(0x0000FF);
                    }

                    g.drawString(part, partX, partY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        catch(Exception e) {
            // Index or substring errors from match arrays that do not fit the wrapped lines end up
            // here; they are logged and the line count is still returned.
            Log.notice("Exception drawing text area.");
        }

        return lineCount;
    }

    /**
     * type selects the layout. Type 1 has fixed 22-pixel rows. Types 2 and 4 show two or three
     * lines only for the selected entry, while 3 and 5 show them for every entry. Type 5 also
     * shades odd rows, and type 0 draws one line with no icons.
     */
    public final void drawList(ListEntry[] entries, int x, int y, int width, int height, int firstEntry,
                               int visibleCount, int type, int selected, int selectedColor) {
        if(g == null || entries == null) {
            return;
        }

        int myY = y;
        int lineHeight = g.getFont().getHeight();

        // Type 1 uses a fixed entry height for its images
        if(type == 1) {
            lineHeight = 22;
        }

        // An out-of-range count means show all entries, and an invalid firstEntry resets to the
        // top. lastEntry is then capped: with 10 entries, firstEntry 8 and visibleCount 5,
        // lastEntry is 10.
        if(visibleCount <= 0 || visibleCount > entries.length) {
            visibleCount = entries.length;
        }

        if(firstEntry < 0 || firstEntry >= entries.length) {
            firstEntry = 0;
        }

        int lastEntry = firstEntry + visibleCount;

        if(lastEntry > entries.length) {
            lastEntry = entries.length;
        }

        // Draw alternate-colored lines
        if(type == 5) {
            // Each odd-indexed entry gets a grey band three lines tall, matching the three lines
            // type 5 draws per entry.
            for(int i=firstEntry;i<lastEntry;i++) {
                if((i % 2) != 0) {
                    g.setColor(0xDDDDDD);
                    g.fillRect(x, myY + ((i-firstEntry) * (lineHeight * 3)), width, lineHeight * 3);
                }
            }
        }

        // Draw selected rectangle behind entry
        if(selected >= firstEntry && selected < lastEntry) {
            // The box is one line tall, doubled for types 2 and 3 and tripled for 4 and 5; type 1
            // rows start 2 pixels higher.
            int boxy = 0;
            int boxh = lineHeight;

            if(type > 0) {
                Image img = getImage(entries[selected]);

                if(img != null && img.getHeight() > lineHeight) {
                    boxh = lineHeight;
                }

                if(type == 4 || type == 5) {
                    boxh *= 3;
                }
                else if(type > 1) {
                    boxh *= 2;
                }
            }

            if(type == 5) {
                boxy = myY + ((selected-firstEntry) * (lineHeight * 3));
            }
            else if(type == 1) {
                boxy = myY + ((selected-firstEntry) * lineHeight) - 2;
            }
            else {
                boxy = myY + ((selected-firstEntry) * lineHeight);
            }

            g.setColor(selectedColor);
            g.fillRoundRect(x + 2, boxy, width-4, boxh, 2, 2);
        }

        // myY advances one lineHeight per drawn text line. The method returns as soon as the next
        // line would pass y + height, which ends the whole list, not just the current entry.
        for(int i=firstEntry;i<lastEntry;i++) {
            try {
                int imageX = x;

                // Text is shifted right by one and a half icon widths, or by 24 pixels when the
                // entry's index has no image. With no images registered at all, the text starts at
                // x.
                if(type > 0) {
                    if(images != null) {
                        Image img = getImage(entries[i]);

                        if(img != null) {
                            g.drawImage(img, imageX + (img.getWidth()/2) + 4, myY + img.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
                            imageX += img.getWidth()*3/2;
                        }
                        else {
                            imageX += 24;
                        }
                    }
                }

                // Style 4 is drawn faint
                if(getEntryStyle(entries[i]) == 4) {
                    g.setColor(0xAAAAAA);
                }
                else {
                    g.setColor(0x000000);
                }

                // Select style, style 2 is drawn bold
                if(getEntryStyle(entries[i]) == 2) {
                    Font f = Font.getFont(g.getFont().getFace(), Font.STYLE_BOLD, g.getFont().getSize());
                    g.setFont(f);
                }
                else {
                    Font f = Font.getFont(g.getFont().getFace(), Font.STYLE_PLAIN, g.getFont().getSize());
                    g.setFont(f);
                }

                // First line
                if(type == 1) {
                    // Bottom-anchored text: with font height 14, the text's bottom sits 16 pixels
                    // into the 22-pixel row.
                    g.drawString(entries[i].firstLine, imageX, myY + 9 + g.getFont().getHeight()/2, Graphics.BOTTOM | Graphics.LEFT);
                }
                else {
                    g.drawString(entries[i].firstLine, imageX, myY, Graphics.TOP | Graphics.LEFT);
                }

                if((type == 2 && selected == i) || type == 3) {
                    myY += lineHeight;

                    if(myY + lineHeight > (y + height)) {
                        return;
                    }

                    g.drawString(entries[i].secondLine, imageX, myY, Graphics.TOP | Graphics.LEFT);
                }
                else if((type == 4 && selected == i) || type == 5) {
                    myY += lineHeight;

                    if(myY + lineHeight > (y + height)) {
                        return;
                    }

                    g.drawString(entries[i].secondLine, imageX, myY, Graphics.TOP | Graphics.LEFT);

                    myY += lineHeight;

                    if(myY + lineHeight > (y + height)) {
                        return;
                    }

                    g.drawString(entries[i].thirdLine, imageX, myY, Graphics.TOP | Graphics.LEFT);
                }

                // Reset color
                g.setColor(0x000000);

                myY += lineHeight;

                if(myY + lineHeight > (y + height)) {
                    return;
                }
            }
            catch(Exception e) {
                Log.notice("Exception drawing list");
            }
        }
    }

    /**
     * Returns null when no images were added, the entry is null, or its image index lies outside
     * the vector.
     */
    public final Image getImage(ListEntry entry) {
        if(images == null || entry == null) {
            return null;
        }

        int idx = entry.getImageIndex();

        if(idx < 0 || idx >= images.size()) {
            return null;
        }

        return (Image)images.elementAt(idx);
    }

    private static int getEntryStyle(ListEntry entry) {
        return entry.getImageIndex();
    }

    private int wrapTextSimple(String text, int width, Vector result) {
        return wrapText(text, width, result, null, null);
    }

    /**
     * Splits text into lines of about width pixels, breaking at the last space, newline or
     * carriage return. Each line is appended to result and its start index in text to lineOffsets;
     * either may be null. font defaults to g's font, so g must be set when font is null. Returns
     * the number of passes of the outer loop.
     */
    public final int wrapText(String text, int width, Vector result, Vector lineOffsets, Font font) {
        int num = 0;

        int line_length = 0;
        int line_start = 0;

        int len = text.length();
        int chr = 0;
        int lastSpace = -1;

        Font f = (font == null ? g.getFont() : font);

        while(line_start < len) {
            num++;
            line_length = 0;

            int wordLength = 0;

            char ch;

            // Reads characters until their summed width reaches width or a line break is met.
            // Width is checked before each add, so the last character can push the line past
            // width. line_start also moves past a break character, which wordLength does not
            // count.
            while(line_length < width && line_start < len && (ch = text.charAt(line_start++)) != '\n' && ch != '\r') {
                line_length += f.charWidth(ch);

                wordLength++;
            }

            char c = '\0';
            int readLength = wordLength;

            // Unless the text is finished, steps back from the end of the read to the last space
            // or break, going back no further than the characters read.
            if(line_start < len) {
                do {
                    line_start--;
                    c = text.charAt(line_start);
                }
                while(--wordLength > 0 && (((c != ' ') && (c != '\n')) && (c != '\r')) && line_start > 0);

                if(wordLength == 0) {
                    // No space found, line is too long. Break it inside the word
                    line_start = lastSpace + readLength;
                    lastSpace = line_start;
                }
                else {
                    lastSpace = line_start;

                    // Include the space in this line
                    if(c != '\n' && c != '\r') {
                        line_start++;
                    }
                }
            }

            // A pass that ends at index 0, as with text starting with a line break, adds no line
            // but is still counted in num.
            if(line_start > 0) {
                String lineText = text.substring(chr, line_start);

                // A line that follows a newline starts at that newline, so after this replace it
                // begins with a space.
                lineText = lineText.replace('\n', ' ');

                if(result != null) {
                    result.addElement(lineText);
                }

                if(lineOffsets != null) {
                    lineOffsets.addElement(new Integer(chr));
                }
            }

            if(c == '\n' || c == '\r') {
                // chr takes the break's index while line_start skips past it, so the next slice
                // starts at the break character.
                chr = line_start++;
            }
            else {
                chr = line_start;
            }
        }

        return num;
    }
}

/*
 * Holds a record of an id, seven text fields and two flags, and converts it to and from one line
 * of ten tab-terminated fields. toString writes exactly the layout that parse reads, so a record
 * can round-trip through a string. Field text must not contain tabs, since every tab ends a field
 * on reading.
 */
package unnamed;

public final class TabSeparatedRecord {
    public int id = 0;
    public String name = null;
    public String phone = null;
    public String email = null;
    public String website = null;
    public String notes = null;
    public String code = null;
    public String category = null;
    public boolean enabled = false;
    public boolean selected = false;

    public TabSeparatedRecord(int id, String name, String phone, String email,
                              String website, String notes, String code, String category) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.website = website;
        this.notes = notes;
        this.code = code;
        this.category = category;
    }

    /**
     * This method converts the record to the following format:
     * ID\tName\tPhone\tEmail\tWebsite\tNotes\tCode\tCategory\tEnabled\tSelected\t
     */
    public final String toString() {
        // Null text fields are written as empty, so after a round trip through parse they come
        // back as empty strings, not null.
        StringBuffer result = new StringBuffer();

        result.append(id);
        result.append('\t');

        if(name != null) {
            result.append(name);
        }

        result.append('\t');

        if(phone != null) {
            result.append(phone);
        }

        result.append('\t');

        if(email != null) {
            result.append(email);
        }

        result.append('\t');

        if(website != null) {
            result.append(website);
        }

        result.append('\t');

        if(notes != null) {
            result.append(notes);
        }

        result.append('\t');

        if(code != null) {
            result.append(code);
        }

        result.append('\t');

        if(category != null) {
            result.append(category);
        }

        result.append('\t');
        // Flags are written as t or f, and parse treats only t as true.
        result.append(enabled? "t" : "f");
        result.append('\t');
        result.append(selected? "t" : "f");
        result.append('\t');

        return result.toString();
    }

    public static TabSeparatedRecord parse(String rec) throws Exception {
        // The format of data must be this:
        // ID\tName\tPhone\tEmail\tWebsite\tNotes\tCode\tCategory\tEnabled\tSelected\t

        if(rec == null || rec.length() < 8) {
            // Any string shorter than 8 characters is rejected before scanning.
            throw new Exception("Invalid format!");
        }

        int id = 0;
        String name = null;
        String phone = null;
        String email = null;
        String website = null;
        String notes = null;
        String code = null;
        String category = null;
        boolean enabled = false;
        boolean selected = false;

        char[] data = new char[rec.length()];
        rec.getChars(0, rec.length(), data, 0);

        char c = 0;
        int pos = 0;
        int column = 0;
        StringBuffer s = new StringBuffer();

        while(pos < data.length) {
            c = data[pos++];

            // Each tab closes the text collected so far and assigns it by column. Columns past 9
            // are dropped, and text after the final tab is discarded, so the last field needs its
            // trailing tab.
            if(c == '\t') {
                String t = s.toString();

                switch(column) {
                    // A non-numeric id throws NumberFormatException out of parse.
                    case 0: id = Integer.parseInt(t); break;
                    case 1: name = t; break;
                    case 2: phone = t; break;
                    case 3: email = t; break;
                    case 4: website = t; break;
                    case 5: notes = t; break;
                    case 6: code = t; break;
                    case 7: category = t; break;
                    case 8: enabled = t.equals("t"); break;
                    case 9: selected = t.equals("t"); break;
                }

                column += 1;
                s.setLength(0);
            }
            else {
                s.append(c);
            }
        }

        // Fields whose closing tab never appeared keep their defaults of 0, null or false.
        TabSeparatedRecord result = new TabSeparatedRecord(id, name, phone, email, website, notes, code, category);
        result.enabled = enabled;
        result.selected = selected;

        return result;
    }
}

/*
 * Holds one request entry (kind, path, optional id, token flag and parameters) plus a serial
 * number drawn from a static counter shared by every instance.
 */
package unnamed;

public final class MenuItem {
    private static int counter = 0;

    public int kind;
    public int id;
    public int serial;

    public String path;
    public boolean ok;
    public boolean needsToken;
    public String[] params;

    public MenuItem(int kind, String path, int id, boolean needsToken, String[] params) {
        this.kind = kind;
        this.path = path;
        this.id = id;
        this.needsToken = needsToken;
        this.params = params;
        // The shorter constructors pass -1, which skips this; id 7 on path "list" gives the path
        // "list7".
        if (this.id > -1 && path != null) {
            this.path += Integer.toString(this.id);
        }
        serial = ++counter;
    }

    public MenuItem(int kind, String path, boolean needsToken, String[] params) {
        this(kind, path, -1, needsToken, params);
    }

    public MenuItem(int kind, String path) {
        this(kind, path, -1, true, null);
    }
}

package unnamed;

public final class MenuItem {
    private static int counter = 0;

    public int kind;
    public int index;
    public int serial;

    public String label;
    public boolean hidden;
    public boolean checked;
    public String[] items;

    public MenuItem(int kind, String label, int index, boolean checked, String[] items) {
        this.kind = kind;
        this.label = label;
        this.index = index;
        this.checked = checked;
        this.items = items;
        if (this.index > -1 && label != null) {
            this.label += Integer.toString(this.index);
        }
        serial = ++counter;
    }

    public MenuItem(int kind, String label, boolean checked, String[] items) {
        this(kind, label, -1, checked, items);
    }

    public MenuItem(int kind, String label) {
        this(kind, label, -1, true, null);
    }
}

package unnamed;

public final class Service {
    public int serviceId = 0;
    public int mode = 0;
    public int port = 0;
    public int priority = 0;
    public int level = 0;
    public String name = null;
    public String url = null;
    public String description = null;

    public Service(int id, String name, String url, String description,
                   int mode, int port, int priority, int level) {
        this.serviceId = id;
        this.name = name;
        this.url = url;
        this.description = description;
        this.mode = mode;
        this.port = port;
        this.priority = priority;
        this.level = level;
    }
}

/*
 * Holds one service's id, name, protocol, address and counters as public fields. Storage saves all
 * of them except unreadCount and los, which are loaded back as 0.
 */
package unnamed;

public final class Service {
    public int serviceId = 0;
    public int unreadCount = 0;
    public int messageCount = 0;
    public int hiId = 0;
    public int los = 0;
    public String name = null;
    public String protocol = null;
    public String address = null;

    public Service(int id, String name, String protocol, String address,
                   int unreadCount, int messageCount, int hiId, int los) {
        this.serviceId = id;
        this.name = name;
        this.protocol = protocol;
        this.address = address;
        this.unreadCount = unreadCount;
        this.messageCount = messageCount;
        this.hiId = hiId;
        this.los = los;
    }
}

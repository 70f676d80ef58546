package unnamed;

/**
 * A message of a mailbox, as the web service lists it.
 */
public final class MailMessage {
    public int id;
    public long date; // seconds since the epoch
    public String subject;
    public String from;
    public String to;
    public String body; // the part of the body loaded so far
    public int bodyLength; // the length of the whole body
    public int loadedLength; // the number of body chunks loaded
    public boolean read;
    public boolean replied;
    public boolean forwarded;
    public boolean selected;
    public boolean hasAttachments;
    public String[] attachmentNames;
    public int[] attachmentIds;

    public MailMessage(int id, long time, String date, String subject, String from, String to,
                       boolean forwarded, boolean replied, boolean seen, boolean images,
                       boolean attachments, int size, int shown, int offs, String body,
                       String contentType, String[] attachmentNames, int[] attachmentIds) {
        this.id = id;
        this.date = time;
        this.subject = subject;
        this.from = from;
        this.to = to;
        this.forwarded = forwarded;
        this.replied = replied;
        this.read = seen;
        this.hasAttachments = attachments;
        this.bodyLength = size;
        this.body = body;
        this.attachmentNames = attachmentNames;
        this.attachmentIds = attachmentIds;
    }
}

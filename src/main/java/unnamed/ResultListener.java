package unnamed;

import evdera.Evdera;

public final class ResultListener {
    public Evdera controller;

    public ResultListener(MailController mailController) {
    }

    public final void pushItem(MenuItem item, int progress, String result, int mode) {
        if (progress > 0) {
            MailController.getInstance().onStatus(item);
            controller.get_splashCanvas().handleResponse(progress, result, mode);
        } else {
            MailController.getInstance().onResponse(item, result);
        }
    }

    public final void pushHandlers(Service[] collection) {
        MailController.getInstance().setServices(collection);
    }

    public final void pushHandler(int index, Service service) {
        MailController.getInstance().replaceService(index, service);
    }

    public final void pushMessages(TabSeparatedRecord[] contacts) {
        MailController.getInstance().setContacts(contacts);
    }

    public final void pushItemWithRows(MenuItem item, MailMessage[] rows) {
        MailController.getInstance().onMessagesLoaded(rows, item);
    }

    public final void pushRow(int messageIndex, MailMessage element) {
        MailController.getInstance().appendToMessage(messageIndex, element);
    }

    public final void pushStrings(String[] collection) {
        MailController.getInstance().setFolders(collection);
    }

    public final void pushImage(byte[] data) {
        Log.notice("result listener pushImage 1");
        controller.get_attachmentView().setImage(data);
        Log.notice("result listener pushImage 2");
    }
}

/*
 * Hands results back to the application: each push method forwards its data to the MailController
 * singleton, except image data, which goes to the attachment view through the controller field;
 * error results go to both. The controller field must be set before pushImage or an error pushItem
 * is called.
 */
package unnamed;

import evdera.Evdera;

public final class ResultListener {
    /**
     * Nothing in this class assigns this field; it is set from outside.
     */
    public Evdera controller;

    public ResultListener(MailController mailController) {
    }

    public final void pushItem(MenuItem request, int errorCode, String message, int state) {
        // Only a positive code counts as an error; zero or negative codes deliver the message as
        // the response.
        if (errorCode > 0) {
            MailController.getInstance().onStatus(request);
            controller.get_splashCanvas().handleResponse(errorCode, message, state);
        } else {
            MailController.getInstance().onResponse(request, message);
        }
    }

    public final void pushServices(Service[] services) {
        MailController.getInstance().setServices(services);
    }

    public final void pushService(int serviceId, Service service) {
        MailController.getInstance().replaceService(serviceId, service);
    }

    public final void pushContacts(TabSeparatedRecord[] contacts) {
        MailController.getInstance().setContacts(contacts);
    }

    public final void pushMessages(MenuItem request, MailMessage[] messages) {
        MailController.getInstance().onMessagesLoaded(messages, request);
    }

    public final void pushMessageBody(int messageId, MailMessage message) {
        MailController.getInstance().appendToMessage(messageId, message);
    }

    public final void pushFolders(String[] folders) {
        MailController.getInstance().setFolders(folders);
    }

    public final void pushImage(byte[] data) {
        Log.notice("result listener pushImage 1");
        controller.get_attachmentView().setImage(data);
        Log.notice("result listener pushImage 2");
    }
}

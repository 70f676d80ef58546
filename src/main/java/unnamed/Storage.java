/*
 * Persists user credentials, preference integers and service lists in three MIDP record stores
 * named mlu, mlp and mls, and maps loaded preferences onto MainCanvas and MailController settings.
 * Each save deletes and recreates its store so record IDs restart at 1, which the loaders rely on
 * when they read IDs from 1 upward. User fields are joined by semicolons in one record, while
 * every preference or service field gets its own record. The user-info methods and both save
 * methods log and rethrow failures; loadPrefs and loadServices only log them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class Storage {
    /**
     * Filled by loadUserInfo and written by saveUserInfo; a null field is saved as the text null.
     */
    public static String userPassword = null;
    public static String userName = null;
    public static String userKey = null;

    private Storage() {
    }

    public static void loadUserInfo() throws Exception {
        RecordStore store = null;

        try {
            // Passing true creates the store when it is absent, so a missing store shows up as
            // getRecord failing.
            if((store=RecordStore.openRecordStore("mlu", true)) == null) {
                throw new Exception("Failed to open store.");
            }

            byte[] rec = store.getRecord(1);
            String s = new String(rec);
            // The extra ';' terminates the last field so the loop stores it like the others; field
            // text must not itself contain ';'.
            s = s + ";";
            String result = new String();
            char c = ' ';
            int pos = 0;

            for(int i=0;i<s.length();i++) {
                c = s.charAt(i);

                if(c == ';') {
                    if(pos == 0 && result != null) {
                        userName = result;
                    }
                    else if(pos == 1 && result != null) {
                        userPassword = result;
                    }
                    else if(pos == 2 && result != null && !result.equals("null")) {
                        userKey = result;
                    }

                    result = new String();
                    pos++;
                }
                else {
                    result += c;
                }

                // Only the first three fields are read; any later text is ignored.
                if(pos == 3) {
                    break;
                }
            }
        }
        catch(Exception error) {
            Log.warning("READ USERINFO: Record store doesn't exist." + error);
            // Rethrown with only the message, so callers lose the original exception type.
            throw new Exception(error.getMessage());
        }
        finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            }
            catch(Exception e) {
            }
        }
    }

    public static void saveUserInfo() throws Exception {
        RecordStore store = null;

        try {
            try {
                // Deleting first gives the single record ID 1 in the new store, which is the ID
                // loadUserInfo reads. A failed delete, such as when no store exists, is ignored.
                RecordStore.deleteRecordStore("mlu");
            }
            catch(Exception e) {
            }

            String tmp = userName + ";" + userPassword + ";" + userKey;

            if((store=RecordStore.openRecordStore("mlu", true)) == null) {
                throw new Exception("Failed to open store.");
            }

            byte[] data = tmp.getBytes();
            store.addRecord(data, 0, data.length);
            // Closed here and then nulled so the finally block does not close it a second time.
            store.closeRecordStore();
            store = null;
        }
        catch(Exception error) {
            Log.warning("SAVER USERINFO: Can not save user info to store " + error);
            throw new Exception(error.getMessage());
        }
        finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            }
            catch(Exception e) {
            }
        }
    }

    public static void savePrefs(int[] prefs) throws Exception {
        RecordStore store = null;

        try {
            try {
                RecordStore.deleteRecordStore("mlp");
            }
            catch(Exception e) {
            }

            if((store=RecordStore.openRecordStore("mlp", true)) == null) {
                throw new Exception("Failed to open store.");
            }

            // Record i + 1 holds prefs[i] as decimal text, which loadPrefs reads back in the same
            // order.
            for(int i=0;i<prefs.length;i++) {
                String tmp = String.valueOf(prefs[i]);
                byte[] b = tmp.getBytes();
                store.addRecord(b, 0, b.length);
            }
        }
        catch(Exception error) {
            Log.warning(">> SAVE PREFS: " + error);
            throw new Exception(error.getMessage());
        }
        finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            }
            catch(Exception e) {
            }
        }
    }

    public static int[] loadPrefs() throws Exception {
        int[] prefs = null;
        RecordStore store = null;
        int records = 0;

        try {
            if((store=RecordStore.openRecordStore("mlp", true)) == null) {
                throw new Exception("Failed to open store.");
            }

            records = store.getNumRecords();

            if(records == 0) {
                // An empty or newly created store throws here, and the catch below only logs it,
                // so the method returns null; callers must check for that.
                throw new Exception("No records in mlp store.");
            }

            prefs = new int[records];

            for(int i=0;i<records;i++) {
                byte[] rec = null;

                try {
                    rec = store.getRecord(i + 1);
                }
                catch(Exception e) {
                }

                // A missing or non-numeric record leaves 0 at that position.
                if(rec == null) {
                    prefs[i] = 0;
                }
                else {
                    String tmp = new String(rec);

                    try {
                        prefs[i] = Integer.parseInt(tmp);
                    }
                    catch(Exception e) {
                    }
                }
            }
        }
        catch(Exception error) {
            Log.warning(">> READ PREFS: " + error);
        }
        finally {
            try {
                store.closeRecordStore();
            }
            catch(Exception e) {
            }
        }

        return prefs;
    }

    public static void loadServices() throws Exception {
        RecordStore store = null;

        try {
            if((store = RecordStore.openRecordStore("mls", true)) == null) {
                throw new Exception("Failed to open store.");
            }

            // Seven records form one service, in the order saveServices writes them. Records
            // beyond a multiple of seven are ignored: 15 records give 2 services.
            int records = store.getNumRecords() / 7;

            if(records == 0) {
                throw new Exception("No records in store.");
            }

            Service[] services = new Service[records];

            for(int i=0;i<records;i++) {
                String name = "", protocol = "", address = "", s = "";
                byte[] rec = null;
                int id = 0, messageCount = 0, hiId = 0;

                try {
                    rec = store.getRecord((i*7) + 1);
                }
                catch(Exception e) {
                }

                if(rec != null) {
                    name = new String(rec);
                }

                try {
                    rec = store.getRecord((i*7) + 2);
                }
                catch(Exception e) {
                }

                if(rec != null) {
                    protocol = new String(rec);
                }

                try {
                    rec = store.getRecord((i*7) + 3);
                }
                catch(Exception e) {
                }

                if(rec != null) {
                    s = new String(rec);
                }

                try {
                    // Non-numeric text leaves the id at 0; the same holds for messageCount and
                    // hiId below.
                    id = Integer.parseInt(s);
                }
                catch(Exception e) {
                }

                try {
                    // Record 4 holds the unread slot, but s is overwritten by record 5 before
                    // anything is parsed, so that value is never used.
                    rec = store.getRecord((i*7) + 4);
                }
                catch(Exception e) {
                }

                if(rec != null) {
                    s = new String(rec);
                }

                try {
                    rec = store.getRecord((i*7) + 5);
                }
                catch(Exception e) {
                }

                if(rec != null) {
                    s = new String(rec);
                }

                try {
                    messageCount = Integer.parseInt(s);
                }
                catch(Exception e) {
                }

                try {
                    rec = store.getRecord((i*7) + 6);
                }
                catch(Exception e) {
                }

                if(rec != null) {
                    s = new String(rec);
                }

                try {
                    hiId = Integer.parseInt(s);
                }
                catch(Exception e) {
                }

                try {
                    rec = store.getRecord((i*7) + 7);
                }
                catch(Exception e) {
                }

                if(rec != null) {
                    address = new String(rec);
                }

                services[i] = new Service(id, name, protocol, address, 0, messageCount, hiId, 0);
            }

            // Reached only when at least one service was built, since an empty store throws above
            // and is only logged.
            MailController.getInstance().updateServices(services, false);
        }
        catch(Exception error) {
            Log.warning(">> READ SERVICES: " + error);
        }
        finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            }
            catch(Exception e) {
            }
        }
    }

    public static void saveServices(Service[] services) throws Exception {
        RecordStore store = null;

        try {
            try {
                RecordStore.deleteRecordStore("mls");
            }
            catch(Exception e) {
            }

            if((store = RecordStore.openRecordStore("mls", true)) == null) {
                return;
            }

            // Fields go in the order loadServices reads them: name, protocol, id, a constant 0 for
            // the unread slot, message count, hiId and address. A null name, protocol or address
            // throws; the error is logged and rethrown, and the records written before it stay in
            // the store.
            for(int i=0;i<services.length;i++) {
                byte[] b = services[i].name.getBytes();
                store.addRecord(b, 0, b.length);

                b = services[i].protocol.getBytes();
                store.addRecord(b, 0, b.length);

                b = String.valueOf(services[i].serviceId).getBytes();
                store.addRecord(b, 0, b.length);

                b = String.valueOf(0).getBytes();
                store.addRecord(b, 0, b.length);

                b = String.valueOf(services[i].messageCount).getBytes();
                store.addRecord(b, 0, b.length);

                b = String.valueOf(services[i].hiId).getBytes();
                store.addRecord(b, 0, b.length);

                b = services[i].address.getBytes();
                store.addRecord(b, 0, b.length);
            }
        }
        catch(Exception error) {
            Log.warning(">> SAVE PREFS: " + error);
            throw new Exception(error.getMessage());
        }
        finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * prefs[0] picks the font size (0 small, 1 medium, anything else large). prefs[1] picks the
     * list type (0 gives 4, anything else 5), the numbers drawList treats as three-line layouts.
     * Missing entries count as 0, and prefs must not be null, although loadPrefs can return null.
     */
    public static void applyPrefs(int[] prefs, MainCanvas main) {
        int fontSizeIndex = 0;
        int listTypeIndex = 0;

        if(prefs.length > 0) {
            fontSizeIndex = prefs[0];
        }

        if(prefs.length > 1) {
            listTypeIndex = prefs[1];
        }

        if(fontSizeIndex == 0) {
            main.fontSize = Font.SIZE_SMALL;
        }
        else if(fontSizeIndex == 1) {
            main.fontSize = Font.SIZE_MEDIUM;
        }
        else {
            main.fontSize = Font.SIZE_LARGE;
        }

        if(listTypeIndex == 0) {
            main.listType = 4;
        }
        else {
            main.listType = 5;
        }
    }

    /**
     * Maps indices to values: chunk 0/1/2 to 1000/2000/5000, idle 0/1/2 to 0/5/15 minutes, and
     * page 0 to 3 to 10/20/50/100. A short array defaults the indices to 0, 1 and 1, and an index
     * outside its switch leaves that MailController field unchanged. Example: {0, 1, 2} gives
     * chunk size 5000, idle 5 and page size 20.
     */
    public static void applyTimingPrefs(int[] prefs) {
        int chunk = 0;
        int idle = 1;
        int itemsPerPage = 1;

        if(prefs.length > 2) {
            chunk = prefs[2];
        }

        if(prefs.length > 3) {
            idle = prefs[3];
        }

        if(prefs.length > 4) {
            itemsPerPage = prefs[4];
        }

        switch(chunk) {
            case 0:
                MailController.chunkSize = 1000;
                break;
            case 1:
                MailController.chunkSize = 2000;
                break;
            case 2:
                MailController.chunkSize = 5000;
                break;
        }

        switch(idle) {
            case 0:
                MailController.idleMinutes = 0;
                break;
            case 1:
                MailController.idleMinutes = 5;
                break;
            case 2:
                MailController.idleMinutes = 15;
                break;
        }

        switch(itemsPerPage) {
            case 0:
                MailController.pageSize = 10;
                break;
            case 1:
                MailController.pageSize = 20;
                break;
            case 2:
                MailController.pageSize = 50;
                break;
            case 3:
                MailController.pageSize = 100;
                break;
        }
    }
}

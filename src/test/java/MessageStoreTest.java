/*
 * Tests MessageStore directly, without the UI. Records added under ids are updated and deleted by
 * those ids, and update and delete on an empty store return.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class MessageStoreTest extends PhoneTest {

    /**
     * Writes "id:flag " for each record in order, so a single record 30 with flag 1 gives "30:1 ".
     */
    static String ids(Vector records) {
        String ids = "";
        for (int i = 0; i < records.size(); i++) {
            SmsRecord record = (SmsRecord) records.elementAt(i);
            ids += record.getId() + ":" + record.getReadFlag() + " ";
        }
        return ids;
    }

    @Test
    public void updatesAndDeletesTheRecordWithThatId() {
        MessageStore store = new MessageStore("rules");
        store.addInBoxRecord(10, "date", "+9601", "one", 0);
        store.addInBoxRecord(20, "date", "+9602", "two", 0);
        store.addInBoxRecord(30, "date", "+9603", "three", 0);
        store.deleteRecord(20);
        store.updateRecord(new SmsRecord(30, "date", "+9603", "three", 0));
        store.deleteRecord(10);
        assertEquals("30:1 ", ids(store.getInBoxRecords()));
        // An id that no record holds leaves the count at one.
        store.deleteRecord(99);
        assertEquals(1, store.getRecordCount());
    }

    /**
     * The timeout fails the test if either call on the empty store never returns.
     */
    @Test(timeout = 5000)
    public void updateAndDeleteReturnOnAnEmptyStore() {
        MessageStore store = new MessageStore("empty");
        store.updateRecord(new SmsRecord(1, "date", "+9601", "one", 0));
        store.deleteRecord(1);
        assertEquals(0, store.getRecordCount());
    }
}

/*
 * Persists SMS messages in one named RMS record store, one record per message. Fields are encoded
 * with DataOutputStream and decoded with DataInputStream in the same order. Inbox records hold an
 * int id, date, sender, text and an int read flag. Outbox and draft records hold an int id, date,
 * a second string and text. Each method other than deleteStore opens the store, creating it if
 * absent, and closes it when its work completes, reusing the recordStore field. Update and delete
 * find a message by the id stored in its payload, not by RMS record ID, probing record IDs in
 * ascending order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MessageStore {

    /**
     * Handle to the open store, reassigned by each method's own open, so it only means something
     * between that open and the matching close; calls that overlap on one instance would overwrite
     * each other's handle.
     */
    public RecordStore recordStore = null;
    /**
     * Name passed to every RMS call; because every open passes true, a store with this name is
     * created the first time any method other than deleteStore runs.
     */
    public String storeName;

    public MessageStore(String recordStoreName) {
        storeName = recordStoreName;
    }

    public void deleteStore() {
        // listRecordStores returns null when the MIDlet suite owns no stores, so the delete is
        // only tried when some store exists; if no store has this name, the exception is just
        // logged.
        if (RecordStore.listRecordStores() != null) {
            System.out.println("all records deleted ..........");
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
                System.out.println("deleteMRS exception " + e);
            }
        }
    }

    /**
     * Returns the record count, 0 for a store that did not exist (the open creates it), or -1 when
     * opening or counting fails.
     */
    public int getRecordCount() {
        int size = -1;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            size = recordStore.getNumRecords();
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Stores one inbox message as a new record; the id and read flag live inside the payload,
     * separate from the RMS record ID that addRecord assigns. Example: id 7, strings "ab", "cd",
     * "ef" and flag 0 give 4 + 3×(2+2) + 4 = 20 bytes.
     */
    public void addInBoxRecord(int id, String date, String sender, String text, int readFlag) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            //conver message to array of bytes and then store it in records store. converted using DOS
            dos.writeInt(id);
            // Each writeUTF emits a two-byte length and then the modified UTF-8 bytes; an encoding
            // over 65535 bytes throws UTFDataFormatException, caught below as an IOException, so
            // addRecord is never reached.
            dos.writeUTF(date);
            dos.writeUTF(sender);
            dos.writeUTF(text);
            dos.writeInt(readFlag);
            // Flushing before toByteArray makes sure every written byte is in bos.
            dos.flush();
            byte[] in = bos.toByteArray();
            System.out.println("adding record " + id);
            recordStore.addRecord(in, 0, in.length);
            recordStore.closeRecordStore();
        } catch (IOException e) {
            System.out.println("addInBoxRecord exception " + e);
        } catch (RecordStoreException e) {
            System.out.println("RecordStoreException " + e);
        } finally {
            try {
                dos.close();
                bos.close();
                dos = null;
                bos = null;
            } catch (IOException ex) {
            }
        }

    }

    /**
     * The outbox layout has no read flag, so reading these records with getInBoxRecords would hit
     * end of data where the flag should be.
     */
    public void addOutBoxRecord(int id, String date, String recipient, String text) {
        System.out.println("Draft adding message " + recipient);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            //conver message to array of bytes and then store it in records store. converted using DOS
            dos.writeInt(id);
            dos.writeUTF(date);
            dos.writeUTF(recipient);
            dos.writeUTF(text);
            dos.flush();
            byte[] in = bos.toByteArray();
            recordStore.addRecord(in, 0, in.length);//adding to record store
            recordStore.closeRecordStore();
        } catch (IOException e) {
            System.out.println("addOutBoxRecord exception " + e);
        } catch (RecordStoreException e) {
            System.out.println("addOutBoxRecord " + e);
        } finally {
            try {
                dos.close();
                bos.close();
                dos = null;
                bos = null;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Draft records have the same byte layout as outbox records, so the two are told apart only by
     * the store name that holds them and the reader used.
     */
    public void addDraftRecord(int id, String date, String title, String text) {
        System.out.println("Draft adding message " + title);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            //conver message to array of bytes and then store it in records store. converted using DOS
            dos.writeInt(id);
            dos.writeUTF(date);
            dos.writeUTF(title);
            dos.writeUTF(text);
            dos.flush();
            byte[] in = bos.toByteArray();
            recordStore.addRecord(in, 0, in.length);
            recordStore.closeRecordStore();
        } catch (IOException e) {
            System.out.println("add Draft Record exception " + e);
        } catch (RecordStoreException e) {
            System.out.println("add Draft Record " + e);
        } finally {
            try {
                dos.close();
                bos.close();
                dos = null;
                bos = null;
            } catch (IOException ex) {
            }
        }

    }

    /**
     * Decodes every record into an SmsRecord in the field order written by addInBoxRecord. With no
     * filter or comparator the record order is whatever the implementation returns, and
     * keepUpdated false means later changes to the store are not tracked.
     */
    public Vector getInBoxRecords() {
        Vector rec = new Vector();
        RecordEnumeration re = null;
        ByteArrayInputStream bis = null;
        DataInputStream d = null;
        byte[] bt = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            System.out.println("openining rec store " + storeName);
            re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                bt = re.nextRecord();
                bis = new ByteArrayInputStream(bt); //puting it in I/S
                d = new DataInputStream(bis); //converting back by using DIS
                //adds the values to the different fields!      
                int id = d.readInt();
                String date = d.readUTF();
                String sender = d.readUTF();
                String text = d.readUTF();
                int readFlag = d.readInt();
                SmsRecord r = new SmsRecord(id, date, sender, text, readFlag);
                rec.addElement(r);
                System.out.println("rec added to vector - " + readFlag);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("getInBoxRecord exception " + e);
        } catch (IOException e) {
            System.out.println("getInBoxRecord exception " + e);
        } finally {
            // Only the streams of the last record are closed here; earlier ones are array-backed
            // and left to garbage collection. bis and d are assigned together, so testing bis also
            // guards d.
            try {
                if (re != null) {
                    // destroy releases the enumeration's resources once iteration is over.
                    re.destroy();
                }
                if (bis != null) {
                    d.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }

        }
        return rec;
    }

    /**
     * Mirror of getInBoxRecords for the four-field outbox layout, building SentMessage objects;
     * the same short-record rule applies.
     */
    public Vector getOutBoxRecords() {
        Vector rec = new Vector();
        RecordEnumeration re = null;
        ByteArrayInputStream bis = null;
        DataInputStream d = null;
        byte[] bt = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                bt = re.nextRecord();
                bis = new ByteArrayInputStream(bt);
                d = new DataInputStream(bis);
                int id = d.readInt();
                String date = d.readUTF();
                String recipient = d.readUTF();
                String text = d.readUTF();
                SentMessage sms = new SentMessage(id, date, recipient, text);
                rec.addElement(sms);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("getOutBoxRecord exception " + e);
        } catch (IOException e) {
            System.out.println("getOutBoxRecord exception " + e);
        } finally {
            try {
                if (re != null) {
                    re.destroy();
                }
                if (bis != null) {
                    d.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
            }

        }
        return rec;
    }

    /**
     * Same decoding as getOutBoxRecords, but it builds SmsMessage objects, with the second string
     * as the title.
     */
    public Vector getDraftRecords() {
        Vector rec = new Vector();
        RecordEnumeration re = null;
        ByteArrayInputStream bis = null;
        DataInputStream d = null;
        byte[] bt = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                bt = re.nextRecord();
                bis = new ByteArrayInputStream(bt);
                d = new DataInputStream(bis);
                int id = d.readInt();
                String date = d.readUTF();
                String title = d.readUTF();
                String text = d.readUTF();
                SmsMessage sms = new SmsMessage(id, date, title, text);
                rec.addElement(sms);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("getDraftRecord exception " + e);
        } catch (IOException e) {
            System.out.println("getDraftRecord exception " + e);
        } finally {
            try {
                if (re != null) {
                    re.destroy();
                }
                if (bis != null) {
                    d.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
            }

        }
        return rec;
    }

    /**
     * Rewrites the stored inbox message whose payload id equals sr.getId(), taking the date,
     * sender and text from sr. Only the first match found is replaced; if none matches, the store
     * is left unchanged.
     */
    public void updateRecord(SmsRecord sr) {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        boolean exitLoop = false, validID;
        int recordCount = 0, index = 0, id = -1;
        byte[] data = null, updatedRecord = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            /*open record store*/
            recordStore = RecordStore.openRecordStore(storeName, true);
            /*get the total number of records within the record store*/
            int numRecords = recordStore.getNumRecords();

            // Walks RMS record IDs upward from index 0. Record IDs start at 1, so index 0 and any
            // deleted ID make getRecord throw and are skipped. The loop ends when the matching
            // record is rewritten or when numRecords live records have been seen, at once for an
            // empty store.
            while (!exitLoop && recordCount < numRecords) {
                validID = true;
                try {
                    /*get the record with this index, if it exists, whatever its length*/
                    data = recordStore.getRecord(index);
                } catch (RecordStoreException ex) {
                    validID = false;
                }
                // Example: live IDs 1, 2 and 4 give numRecords 3. Index 0 and 3 throw and are
                // skipped, indexes 1, 2 and 4 are counted, and with no match the loop stops after
                // index 4.
                if (validID) {
                    recordCount++;
                    bis = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bis);
                    // A record shorter than four bytes throws EOFException here and ends the whole
                    // scan through the outer IOException catch.
                    id = dis.readInt();
                    /*compare the stored ID with the ID of the record to update*/
                    if (id == sr.getId()) {
                        // An IOException while encoding is swallowed and leaves exitLoop false, so
                        // the scan moves on to later records and the matching one keeps its old
                        // bytes.
                        try {
                            /* Open the output stream */
                            bos = new ByteArrayOutputStream();
                            dos = new DataOutputStream(bos);
                            /* Writes out the data into the output stream as a sequence of bytes */
                            dos.writeInt(sr.getId());
                            dos.writeUTF(sr.getDate());
                            dos.writeUTF(sr.getSender());
                            dos.writeUTF(sr.getText());
                            // The read flag is always written as 1, read, whatever the
                            // record held before.
                            dos.writeInt(1);
                            dos.flush();
                            /* Grab the output record as a byte array */
                            updatedRecord = bos.toByteArray();
                            /*replaces the index record with the bytes of new updated one*/
                            recordStore.setRecord(index, updatedRecord, 0, updatedRecord.length);
                            System.out.println("record updated !!!!!!!");
                            dos.close();
                            bos.close();
                            updatedRecord = null;
                            bos = null;
                            dos = null;
                            exitLoop = true;
                        } catch (IOException ex) {
                        }
                    }
                }
                if (!exitLoop) {
                    ++index;
                }
            }
            System.out.println("exit sucessfull ");
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("update read exception " + e);
        } catch (IOException e) {
            System.out.println("update read exception " + e);
        } finally {
            try {
                // dis stays null when no record was read.
                if (dis != null) {
                    dis.close();
                    bis.close();
                }
            } catch (IOException ex) {
            }
        }

    }

    /**
     * Returns the RMS ID that the next addRecord on this store will receive, or -1 if the store
     * cannot be opened; it has no link to the id stored in payloads.
     */
    public int getNextRecordId() {
        int nextID = -1;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            nextID = recordStore.getNextRecordID();
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println(" getNextRecID exception " + ex);
        }
        return nextID;
    }

    /**
     * Removes the first record whose stored id equals id, probing RMS IDs upward as updateRecord
     * does; an unmatched id deletes nothing, and later duplicates are kept.
     */
    public void deleteRecord(int id) {
        boolean exitLoop = false, validID;
        int recordCount = 0, index = 0, recID = -1;
        byte[] data = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            /*open record store*/
            recordStore = RecordStore.openRecordStore(storeName, true);
            /*get the total number of records within the record store*/
            int numRecords = recordStore.getNumRecords();

            while (!exitLoop && recordCount < numRecords) {
                validID = true;
                try {
                    /*get the record with this index, if it exists, whatever its length*/
                    data = recordStore.getRecord(index);
                } catch (RecordStoreException ex) {
                    validID = false;
                }
                if (validID) {
                    recordCount++;
                    bis = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bis);
                    // Every layout starts with the int id, so this lookup works for inbox, outbox
                    // and draft records alike.
                    recID = dis.readInt();
                    /*check the stored record ID against the given record ID comparison to delete the record with id = recordID*/
                    if (recID == id) {
                        // RMS does not reuse a deleted record ID, so this index becomes a
                        // permanent gap that later probes skip through the caught exception.
                        recordStore.deleteRecord(index);
                        exitLoop = true;
                    }
                }
                if (!exitLoop) {
                    ++index;
                }
            }
            System.out.println("exit sucessfull ");
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("deleteRecord exception " + e);
        } catch (IOException e) {
            System.out.println("deleteRecord exception " + e);
        } finally {
            try {
                // dis stays null when no record was read.
                if (dis != null) {
                    dis.close();
                    bis.close();
                }
            } catch (IOException ex) {
            }
        }


    }
}

/*
 * Runs the SMS and MMS scan sources against a MessageProvider filled with three text messages and
 * three multimedia messages, and checks the items reported and their categories. One text message
 * and one MMS attachment file hold the test string, and the rest are clean. The selection tests
 * check that inbox-only sources keep SMS type 1 and MMS msg_box 1. They also check that a message
 * without an address is resolved through its thread and canonical address.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.security.vsm.content.ArchivedFile;
import com.intel.security.vsm.content.ScanInboxMultimediaMessages;
import com.intel.security.vsm.content.ScanInboxTextMessages;
import com.intel.security.vsm.content.ScanMultimediaMessage;
import com.intel.security.vsm.content.ScanMultimediaMessages;
import com.intel.security.vsm.content.ScanSource;
import com.intel.security.vsm.content.ScanTextMessage;
import com.intel.security.vsm.content.ScanTextMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MessageScanTest {

    /**
     * Holds the MMS part files, which the provider reaches through their _data paths.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Registered anew for each test, so rows added inside a test do not leak into the next one.
     */
    private MessageProvider provider;
    /**
     * Kept so a test can check that an attachment's path points at the risky part file.
     */
    private File badPart;

    @Before
    public void setUp() throws Exception {
        // One provider serves all three authorities, so SMS, MMS and lookup URIs all reach the
        // same database.
        provider = Robolectric.buildContentProvider(MessageProvider.class)
                .create("sms;mms;mms-sms").get();
        // SMS 1 and 3 are type 1, and 2 is type 2. Message 2 has an empty address, so its contact
        // is found through thread 3, recipient id 7, and canonical address "556".
        provider.add("sms", "_id", 1, "type", 1, "address", "555", "body", "hi " + TestSdk.EICAR,
                        "date", 1000)
                .add("sms", "_id", 2, "type", 2, "address", "", "thread_id", 3, "body", "see you",
                        "date", 2000)
                .add("sms", "_id", 3, "type", 1, "address", "555", "body", "hello", "date", 3000)
                .add("threads", "_id", 3, "recipient_ids", "7")
                .add("canonical_addresses", "_id", 7, "address", "556");

        // Written before the rows, so part 102's _data names an existing file.
        badPart = TestSdk.write(folder.newFile("PART_1"), TestSdk.EICAR);
        File cleanPart = TestSdk.write(folder.newFile("PART_2"), "just a picture");
        // MMS 10 and 12 are in msg_box 1, and 11 is in msg_box 2. Only part 102 of message 10
        // holds the test string.
        provider.add("pdu", "_id", 10, "msg_box", 1, "sub", "photo", "date", 1000, "tr_id", "t10")
                .add("part", "_id", 100, "mid", 10, "ct", "application/smil", "text", "<smil/>")
                .add("part", "_id", 101, "mid", 10, "ct", "text/plain", "text", "look")
                .add("part", "_id", 102, "mid", 10, "ct", "application/octet-stream",
                        "_data", badPart.getPath(), "cl", "bad.com")
                .add("addr", "msg_id", 10, "address", "555")
                .add("pdu", "_id", 11, "msg_box", 2, "sub", "", "date", 2000, "tr_id", "t11")
                .add("part", "_id", 110, "mid", 11, "ct", "image/png", "_data", cleanPart.getPath(),
                        "cl", "a.png")
                .add("pdu", "_id", 12, "msg_box", 1, "sub", "news", "date", 3000, "tr_id", "t12")
                .add("part", "_id", 120, "mid", 12, "ct", "text/plain", "text", "nothing new");
    }

    @Test
    public void textMessageWithTheTestStringIsRisky() throws Exception {
        // Scanning a single message reports exactly one item, and the message id is kept on that
        // item.
        TestSdk.Observer observer = scan(new ScanTextMessage(1));
        assertEquals(1, observer.items.size());
        assertEquals(1, ((ScanTextMessage) observer.items.get(0)).getMsgId());
        assertEquals(ScanResult.CATEGORY_RISKY, observer.results.get(0).getCategory());
        assertEquals("EICAR-Test-File", observer.results.get(0).getThreat().getName());
    }

    @Test
    public void multimediaMessageWithARiskyAttachment() throws Exception {
        // only the attachment holds the test string; the message is scanned as one zip
        ScanMultimediaMessage message = new ScanMultimediaMessage(10);
        TestSdk.Observer observer = scan(message);
        assertEquals(1, observer.items.size());
        assertEquals(10, ((ScanMultimediaMessage) observer.items.get(0)).getMsgId());
        assertEquals(ScanResult.CATEGORY_RISKY, observer.results.get(0).getCategory());

        // The first attachment source of message 10 is the file-backed part 102, returned as an
        // ArchivedFile.
        ScanSource attachment = message.getAttachements(RuntimeEnvironment.getApplication())
                .getSources().iterator().next();
        assertEquals(badPart.getPath(), ((ArchivedFile) attachment).getPath());

        // two parts without a name are both named after the date; the second holds the test string
        provider.add("pdu", "_id", 13, "msg_box", 2, "sub", "two", "date", 4000, "tr_id", "t13")
                .add("part", "_id", 130, "mid", 13, "ct", "image/png",
                        "_data", TestSdk.write(folder.newFile(), "a picture").getPath())
                .add("part", "_id", 131, "mid", 13, "ct", "image/png", "_data", badPart.getPath());
        // Message 13 is risky, even though its first unnamed part is clean.
        assertEquals(ScanResult.CATEGORY_RISKY,
                scan(new ScanMultimediaMessage(13)).results.get(0).getCategory());
    }

    @Test
    public void selections() throws Exception {
        // Only type 1 messages, 1 and 3, are inbox messages.
        assertEquals(Set.of(1, 3), ids(scan(new ScanInboxTextMessages())));
        TestSdk.Observer all = scan(new ScanTextMessages());
        assertEquals(Set.of(1, 2, 3), ids(all));
        // Message 2 is clean. It is scanned even though its address had to be looked up.
        assertEquals(ScanResult.CATEGORY_CLEAN, all.resultFor("(2)").getCategory());
        // message 2 has no address: it is looked up through its thread
        assertTrue(provider.queried.contains("content://mms-sms/canonical-address/7"));

        // msg_box 1 keeps MMS 10 and 12 and leaves out 11.
        assertEquals(Set.of(10, 12), ids(scan(new ScanInboxMultimediaMessages())));
        TestSdk.Observer mms = scan(new ScanMultimediaMessages());
        assertEquals(Set.of(10, 11, 12), ids(mms));
        // The risky attachment of message 10 makes the whole message risky.
        assertEquals(ScanResult.CATEGORY_RISKY, mms.resultFor("(10)").getCategory());
        assertEquals(ScanResult.CATEGORY_CLEAN, mms.resultFor("(11)").getCategory());
    }

    /**
     * Waits for the scan to finish and fails the test unless it reports success, so callers only
     * check items and results.
     */
    private static TestSdk.Observer scan(ScanSource source) throws InterruptedException {
        TestSdk.Observer observer = new TestSdk.Observer();
        TestSdk.virusScan().scan(source, observer);
        observer.await();
        assertEquals(ScanObserver.RESULT_SUCCEEDED, observer.result);
        return observer;
    }

    /**
     * A TreeSet makes the comparison independent of the order in which items were reported. Any
     * item that is not a text message is cast as a multimedia message.
     */
    private static Set<Integer> ids(TestSdk.Observer observer) {
        Set<Integer> ids = new TreeSet<>();
        for (ScanSource item : observer.items) {
            ids.add(item instanceof ScanTextMessage ? ((ScanTextMessage) item).getMsgId()
                    : ((ScanMultimediaMessage) item).getMsgId());
        }
        return ids;
    }
}

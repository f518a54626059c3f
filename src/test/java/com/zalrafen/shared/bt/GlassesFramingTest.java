/*
 * Exercises both glasses transports without hardware. For RFCOMM, two Robolectric Bluetooth
 * sockets are cross-wired so that each one's output feeds the other's input, and each is wrapped
 * in a SocketChannel thread that hands decoded messages to an Inbox the test polls. For BLE, a
 * frame built by EvsOutMsg.writeOutMessage is cut into 20-byte packets and fed back through
 * BleGenericData, which must report completion and return the same JSON. Inbox pairs each message
 * with the total last reported while it was read, which is how the tests tell whether the binary
 * went compressed.
 */
package com.zalrafen.shared.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.zalrafen.shared.events.common.KeyValueEvent;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.InitialSetupDone;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.InitialSetupMessage;
import com.zalrafen.shared.utils.SimpleGSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The glasses message frame as the app sends and reads it: over RFCOMM through SocketChannel
 * (gzip above 1024 bytes) and over BLE through BleGenericData (gzip above 128 bytes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GlassesFramingTest {

    private final SimpleGSON gson = new SimpleGSON();

    /** Records each message with the on-wire binary length its progress reported (-1: none). */
    static class Inbox<T> implements IMessageReceived<T> {
        /**
         * SocketChannel threads add to this queue while the test thread polls it, so a blocking
         * queue hands messages across threads.
         */
        final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
        /**
         * Reset to -1 after each message, so a message with no progress report shows -1 rather
         * than the total from the message before.
         */
        long wireTotal = -1;

        @Override
        public void onMessageReceived(T type, byte[] json, byte[] binary) {
            // Entries are type, JSON bytes, binary bytes (possibly null) and the wire total, in
            // that order.
            messages.add(new Object[] {type, json, binary, wireTotal});
            wireTotal = -1;
        }

        @Override
        public void onMessageReading(T type, long total, long read) {
            wireTotal = total;
        }

        Object[] next() throws InterruptedException {
            // A null after 10 s fails the test here instead of hanging on a message that never
            // arrives.
            Object[] m = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull("no message arrived", m);
            return m;
        }
    }

    @Test
    public void rfcommChannelsCarryMessagesBothWaysAndGzipOnlyLargeOnes() throws Exception {
        // the phone's socket as the app opens it; Robolectric hands out one socket for every device,
        // so the glasses end is a second one, wired to it
        UUID uuid = UUID.fromString("a60f35f0-b93a-11de-8a39-08002009c999");
        BluetoothSocket phoneSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF").createRfcommSocketToServiceRecord(uuid);
        BluetoothSocket glassesSocket = Shadow.newInstanceOf(BluetoothSocket.class);
        // The phone's output goes into the glasses' input, and the next line wires the other way,
        // so either side can write.
        shadowOf(phoneSocket).setOutputStream(shadowOf(glassesSocket).getInputStreamFeeder());
        shadowOf(glassesSocket).setOutputStream(shadowOf(phoneSocket).getInputStreamFeeder());

        Inbox<OutMsgType> phoneInbox = new Inbox<>();
        Inbox<EventType> glassesInbox = new Inbox<>();
        // Each side decodes the type byte through the enum it is given: the phone reads OutMsgType
        // and the glasses read EventType.
        SocketChannel<OutMsgType> phone = new SocketChannel<>(phoneSocket, OutMsgType.values(), true, () -> { }, phoneInbox);
        SocketChannel<EventType> glasses = new SocketChannel<>(glassesSocket, EventType.values(), true, () -> { }, glassesInbox);
        // Daemon threads cannot keep the JVM alive if a test fails before the feeders are closed.
        phone.setDaemon(true);
        glasses.setDaemon(true);
        phone.start();
        glasses.start();
        try {
            byte[] smallJson = gson.toJson(new KeyValueEvent("com.zalrafen.kv", "units", "metric")).getBytes();
            byte[] smallBin = {1, 2, 3};
            // The type byte is the enum ordinal, which the receiver maps back through its values()
            // array.
            assertTrue(phone.write((byte) EventType.KEY_VALUE.ordinal(), smallJson, smallBin));
            Object[] m = glassesInbox.next();
            assertEquals(EventType.KEY_VALUE, m[0]);
            assertArrayEquals(smallJson, (byte[]) m[1]);
            assertArrayEquals(smallBin, (byte[]) m[2]);
            // A 3-byte binary is not compressed, so the reported wire total equals its length, 3.
            assertEquals(3L, m[3]);

            // 3000 repeated characters and 5000 bytes cycling through 0 to 6 compress well, so the
            // wire total must come out under 5000.
            char[] text = new char[3000];
            Arrays.fill(text, 'r');
            byte[] bigJson = gson.toJson(new KeyValueEvent("com.zalrafen.kv", "bio", new String(text))).getBytes();
            byte[] bigBin = new byte[5000];
            for (int i = 0; i < bigBin.length; i++) bigBin[i] = (byte) (i % 7);
            assertTrue(phone.write((byte) EventType.KEY_VALUE.ordinal(), bigJson, bigBin));
            m = glassesInbox.next();
            assertArrayEquals(bigJson, (byte[]) m[1]);
            assertArrayEquals(bigBin, (byte[]) m[2]);
            assertTrue("binary went compressed", (Long) m[3] < bigBin.length);

            byte[] reply = EvsOutMsg.createOutEventResult("OK", "saved", null).getBytes();
            assertTrue(glasses.write((byte) OutMsgType.keyValue.ordinal(), reply, null));
            m = phoneInbox.next();
            assertEquals(OutMsgType.keyValue, m[0]);
            // A null binary written on one side arrives as null on the other, not as an empty
            // array.
            assertNull(m[2]);
            assertTrue(EvsOutMsg.isResultOk((byte[]) m[1]));
            assertEquals("saved", EvsOutMsg.extractMessage((byte[]) m[1]));
        } finally {
            // Closing the feeders ends both input streams, so the reading threads are not left
            // blocked.
            shadowOf(phoneSocket).getInputStreamFeeder().close();
            shadowOf(glassesSocket).getInputStreamFeeder().close();
        }
    }

    @Test
    public void blePacketsReassembleAndGzipOnlyAbove128Bytes() {
        InitialSetupMessage hello = new InitialSetupMessage();
        hello.deviceName = "Pixel";
        hello.deviceType = "ANDROID";
        byte[] helloJson = gson.toJson(hello).getBytes();
        // This small hello frame stays under the BLE threshold, so it must arrive uncompressed.
        BleGenericData<EventType> atGlasses = reassemble(EventType.values(), frame(EventType.INITIAL_SETUP.ordinal(), helloJson));
        assertFalse(atGlasses._isCompressed);
        assertEquals(EventType.INITIAL_SETUP, atGlasses.Type);
        assertEquals("ANDROID", gson.fromJson(atGlasses.getJsonData(), InitialSetupMessage.class).deviceType);

        InitialSetupDone done = new InitialSetupDone();
        done.result = true;
        // 300 characters of message push the reply above 128 bytes, so it goes compressed, and
        // getJsonData must still return the original bytes.
        char[] text = new char[300];
        Arrays.fill(text, 'm');
        byte[] replyJson = EvsOutMsg.createOutEventResult("OK", new String(text), done).getBytes();
        BleGenericData<OutMsgType> atPhone = reassemble(OutMsgType.values(), frame(OutMsgType.initialSetupDone.ordinal(), replyJson));
        assertTrue(atPhone._isCompressed);
        assertEquals(OutMsgType.initialSetupDone, atPhone.Type);
        assertArrayEquals(replyJson, atPhone.getJsonData());
        assertTrue(EvsOutMsg.extractContentObject(atPhone.getJsonData(), InitialSetupDone.class).result);
    }

    /** As EvsBluetoothManager.makeOutPkt: BLE frames are limited to 0x80 bytes and big-endian. */
    private static byte[] frame(int type, byte[] json) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no binary, the frame carries only the type and the JSON.
        EvsOutMsg.writeOutMessage(out, (byte) type, json, null, 0x80, true);
        return out.toByteArray();
    }

    /** Splits as GATTCentralService.sendData does at MTU 20, reads back as EvsBluetoothManager.DataReady. */
    private static <T extends Enum<T>> BleGenericData<T> reassemble(T[] values, byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        int counter = 0;
        // Reading starts at offset 2, and each packet gets its own 2-byte header: the frame's
        // first byte, then a counter. Each packet takes at most 18 payload bytes, for 20 in all; a
        // 50-byte frame gives payloads of 18, 18 and 12 with counters 0, 1 and 2.
        for (int ptr = 2; ptr < data.length; ) {
            int size = Math.min(18, data.length - ptr);
            byte[] b = new byte[size + 2];
            System.arraycopy(data, ptr, b, 2, size);
            ptr += size;
            b[0] = data[0];
            b[1] = (byte) counter;
            // The counter wraps modulo 255, so it runs 0 to 254 and then back to 0.
            counter = (counter + 1) % 255;
            packets.add(b);
        }
        BleGenericData<T> message = new BleGenericData<>(values, true);
        // The first packet must go through appendFirst and the rest through append, and each must
        // be accepted.
        assertTrue(message.appendFirst(packets.get(0)));
        for (byte[] packet : packets.subList(1, packets.size())) {
            assertTrue(message.append(packet));
        }
        // Completion after the last packet shows the reassembled length matches what the frame
        // declared.
        assertTrue(message.isCompleted());
        return message;
    }
}

/*
 * Checks PieceData splitting and ProtocolAssembler joining. Each test packs a ProcessData, splits
 * it with getByteList and feeds the pieces to one assembler, whose callback records
 * deviceId:dataParams for every message it completes. A last case checks UtilCrc against a fixed
 * check value.
 */
package com.vivo.vsync.sdk.channel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vsync.sdk.channel.ProcessData;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.util.UtilCrc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The link's wire rules: pieces split to the given size and joined per remote in order; a bad
 * CRC or a piece out of order drops the message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProtocolAssemblerTest {

    private final List<String> received = new ArrayList<>();
    /**
     * JUnit makes a new instance per test, so each test starts with an empty assembler and an
     * empty list.
     */
    private final ProtocolAssembler assembler = new ProtocolAssembler();

    {
        // The assert runs inside the callback, so a join that unpacks badly fails the test where
        // it happens.
        assembler.setCallback((remoteInfo, pieceData) -> {
            ProcessData processData = new ProcessData();
            assertTrue(processData.unpackData(pieceData.data));
            received.add(remoteInfo.getDeviceId() + ":" + processData.dataParams);
        });
    }

    private static RemoteInfo remote(String deviceId) {
        RemoteInfo remoteInfo = new RemoteInfo();
        remoteInfo.setDeviceId(deviceId);
        return remoteInfo;
    }

    private static List<byte[]> pieces(String dataParams, int pieceSize) {
        ProcessData processData = new ProcessData();
        processData.type = 1;
        processData.dataParams = dataParams;
        PieceData pieceData = new PieceData();
        pieceData.setData(processData.packData());
        return pieceData.getByteList(pieceSize);
    }

    /**
     * Repeats a to z, e.g. text(28) is the alphabet then "ab", so a joined text shows any piece
     * out of place.
     */
    private static String text(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append((char) ('a' + i % 26));
        }
        return sb.toString();
    }

    @Test
    public void piecesOfTwoRemotesJoinInOrder() {
        String longText = text(5000);
        List<byte[]> a = pieces(longText, 2000);
        List<byte[]> b = pieces("short", 2000);
        // 5000 characters packed into 2000-byte pieces give three pieces; "short" fits in one.
        assertEquals(3, a.size());
        assertEquals(1, b.size());
        for (byte[] piece : a) {
            assertTrue(piece.length <= 2000);
        }
        // B's single piece arrives between A's pieces yet completes first, so the assembler keeps
        // a buffer per remote and B comes before A in received.
        assembler.readData(remote("A"), a.get(0));
        assembler.readData(remote("B"), b.get(0));
        assembler.readData(remote("A"), a.get(1));
        assembler.readData(remote("A"), a.get(2));
        assertEquals(List.of("B:short", "A:" + longText), received);
    }

    @Test
    public void badCrcOrOrderDropsTheMessage() {
        List<byte[]> a = pieces(text(3000), 2000);
        // Cloned so the untouched second piece can still be sent afterwards.
        byte[] broken = a.get(1).clone();
        // Flipping one bit of byte 20 must fail the CRC check and drop A's message.
        broken[20] ^= 1;
        assembler.readData(remote("A"), a.get(0));
        assembler.readData(remote("A"), broken);
        // the good second piece now comes with no message started: out of order
        assembler.readData(remote("A"), a.get(1));
        assertTrue(received.isEmpty());
        // a whole message after a dropped one still arrives
        for (byte[] piece : pieces("again", 2000)) {
            assembler.readData(remote("A"), piece);
        }
        assertEquals(List.of("A:again"), received);
    }

    @Test
    public void crcIsXmodem() {
        // 0x31C3 is the check value of CRC-16/XMODEM (polynomial 0x1021, start 0, no reflection)
        // over the ASCII digits 1 to 9.
        assertEquals(0x31C3, UtilCrc.crc16ccitt_XModel("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}

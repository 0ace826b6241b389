/*
 * Round-trips a seeded random bilevel image through the T.4 and T.6 encoders and back through
 * FaxDecoder, comparing the packed rows byte for byte. Both tests check that the byte counts
 * returned by compress match what reached the stream. The T.6 test compresses the top and bottom
 * halves in two calls and decodes each call's bytes with its own decoder, so the bytes from each
 * call must decode without the other call's bytes.
 */
package oracle.ord.media.codec.ccitt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FaxCodingTest {
    /**
     * STRIDE rounds the width up to whole bytes: 45 pixels need (45 + 7) / 8 = 6 bytes, which
     * leaves 3 padding bits per row that stay zero.
     */
    private static final int WIDTH = 45, HEIGHT = 30, STRIDE = (WIDTH + 7) / 8;

    /** Packed rows of black and white runs, padding bits zero. */
    private static byte[] rows(long seed) {
        // The fixed seed makes each test repeatable, and distinct seeds give the two tests
        // different images.
        Random random = new Random(seed);
        byte[] rows = new byte[STRIDE * HEIGHT];
        boolean black = false;
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                // The colour flips with a one-in-six chance per pixel and is not reset at a row
                // end, so a run can carry on from one row into the next.
                if (random.nextInt(6) == 0)
                    black = !black;
                if (black)
                    rows[y * STRIDE + x / 8] |= 0x80 >> (x % 8);
            }
        return rows;
    }

    @Test
    void t4GivesBackItsBits() throws Exception {
        byte[] rows = rows(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Fax3Encoder encoder = new Fax3Encoder(out, WIDTH);
        long written = encoder.compress(rows);
        assertEquals(out.size(), written);
        byte[] decoded = new byte[rows.length];
        new FaxDecoder(1, WIDTH).decode2D(decoded, out.toByteArray(), 0, HEIGHT);
        assertArrayEquals(rows, decoded);
    }

    @Test
    void t6GivesBackItsBitsCallByCall() throws Exception {
        byte[] rows = rows(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Fax4Encoder encoder = new Fax4Encoder(out, WIDTH);
        int half = STRIDE * (HEIGHT / 2);
        long first = encoder.compress(Arrays.copyOf(rows, half));
        long second = encoder.compress(Arrays.copyOfRange(rows, half, rows.length));
        assertEquals(out.size(), first + second);
        byte[] all = out.toByteArray();
        byte[] decoded = new byte[rows.length];
        // Each half is decoded into the start of decoded, so the second decode overwrites the
        // first and each comparison reads only the first half bytes.
        new FaxDecoder(1, WIDTH).decodeT6(decoded, Arrays.copyOf(all, (int) first), 0, HEIGHT / 2);
        assertArrayEquals(Arrays.copyOf(rows, half), Arrays.copyOf(decoded, half));
        new FaxDecoder(1, WIDTH).decodeT6(decoded, Arrays.copyOfRange(all, (int) first, all.length), 0, HEIGHT / 2);
        assertArrayEquals(Arrays.copyOfRange(rows, half, rows.length), Arrays.copyOf(decoded, half));
    }
}

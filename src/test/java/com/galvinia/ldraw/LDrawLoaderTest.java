package com.galvinia.ldraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import org.junit.Test;

public class LDrawLoaderTest {

    @Test
    public void mpdModelIsReadOneFileAtATime() throws Exception {
        String mpd = "0 FILE main.ldr\n0 Test\n0 !COLOUR Red CODE 4 VALUE #C91A09 EDGE #333333\n0 !LDRAW_ORG Part\n"
                + "3 4 0 0 0 1 0 0 0 1 0\n0 BFC INVERTNEXT\n4 16 0 0 0 1 0 0 1 1 0 0 1 0\n"
                + "1 4 10 20 30 1 0 0 0 1 0 0 0 1 sub.ldr\n0 STEP\n3 0x5F00000 0 0 0 1 0 0 0 1 0\n"
                + "0 FILE sub.ldr\n0 Sub\n3 4 0 0 0 2 0 0 0 2 0\n";
        BufferedReader reader = new BufferedReader(new StringReader(mpd));
        RecordingSink sink = new RecordingSink();
        // As LDrawLibraryLoader calls it: each call reads up to the next "0 FILE" and returns its name.
        assertEquals("main.ldr", LDrawLoader.parseModel(reader, 0, sink));
        assertEquals("sub.ldr", LDrawLoader.parseModel(reader, 0, sink));
        assertEquals(3, sink.faces.size());
        assertEquals("Red.4:[0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0] 3", sink.faces.get(0));
        assertTrue(sink.faces.get(1).endsWith(" -4"));      // BFC INVERTNEXT flips the quad
        assertTrue(sink.events.containsAll(Arrays.asList("file Red.4 sub.ldr 10.0,20.0,30.0", "step", "title Test 1")));
        // Colour bytes of 128 and more read as positive fractions: the red and the opaque alpha.
        float[] red = sink.materials.get("Red.4");
        assertEquals(1f, red[3], 1e-6f);
        assertEquals(140 / 255f, red[4], 1e-6f);
        // 0x5RGBxxx is a transparent colour.
        assertTrue(sink.materials.get("99614720.99614720")[3] < 1f);

        assertNull(LDrawLoader.parseModel(reader, 0, sink));
        assertEquals("title Sub 0", sink.events.get(sink.events.size() - 1));
        assertEquals("Red.4:[0.0, 0.0, 0.0, 2.0, 0.0, 0.0, 0.0, 2.0, 0.0] 3", sink.faces.get(3));
    }
}

/*
 * Checks LDrawModelParser on small LXFML documents under Robolectric, with a RecordingSink
 * recording what is sent. The first test follows two bricks through colour mapping, placement and
 * the group system into part and group events. The second follows a decorated part to the file
 * named by its Decoration entry, and a part whose matrix handed to addPart carries a stored turn.
 */
package com.galvinia.ldraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LDrawModelParserTest {

    @Test
    public void bricksBecomeLDrawPartsAndGroups() throws Exception {
        // Each transformation holds nine rotation values and then a translation. The first bone's
        // translation 0.4, 0.96, 0.8 is expected back as -20, -24, -10, while the second brick's
        // zero translation stays at 0, 0, 0.
        String lxfml = "<?xml version=\"1.0\"?><LXFML><Bricks>"
                + "<Brick refID=\"0\" designID=\"3001\"><Part refID=\"0\" designID=\"3001\" materials=\"21\">"
                + "<Bone refID=\"0\" transformation=\"1,0,0,0,1,0,0,0,1,0.4,0.96,0.8\"/></Part></Brick>"
                + "<Brick refID=\"1\" designID=\"3003\"><Part refID=\"1\" designID=\"3003\" materials=\"23\">"
                + "<Bone refID=\"1\" transformation=\"1,0,0,0,1,0,0,0,1,0,0,0\"/></Part></Brick>"
                + "</Bricks><GroupSystems><GroupSystem><Group partRefs=\"0,1\"/></GroupSystem></GroupSystems></LXFML>";
        RecordingSink sink = new RecordingSink();
        // As LDrawLibraryLoader calls it for .lxfml files and .lxf entries
        assertEquals(1, LDrawModelParser.parseModel(new ByteArrayInputStream(lxfml.getBytes()), sink));
        // LEGO colours 21 and 23 are LDraw 4 (red) and 1 (blue).
        assertTrue(sink.events.toString(), sink.events.stream().anyMatch(e -> e.endsWith(".4 3001.dat -20.0,-24.0,-10.0")));
        assertTrue(sink.events.toString(), sink.events.stream().anyMatch(e -> e.endsWith(".1 3003.dat 0.0,0.0,0.0")));
        // The group system's partRefs 0,1 come out last, as group 1 listing both part files.
        assertEquals("Group 1 [3001.dat, 3003.dat]", sink.events.get(sink.events.size() - 1));
    }

    @Test
    public void decoratedAndTableTransformedParts() throws Exception {
        // Material 24 is expected as LDraw colour 14, and the part's decoration attribute 51,0
        // matches DecorationID 51.
        String lxfml = "<?xml version=\"1.0\"?><LXFML><Decoration ldraw=\"3626bp01.dat\" lego=\"3626\" DecorationID=\"51\"/><Bricks>"
                + "<Brick refID=\"0\" designID=\"3626\"><Part refID=\"0\" designID=\"3626\" materials=\"24\" decoration=\"51,0\">"
                + "<Bone refID=\"0\" transformation=\"1,0,0,0,1,0,0,0,1,0,0,0\"/></Part></Brick>"
                + "<Brick refID=\"1\" designID=\"33085\"><Part refID=\"1\" designID=\"33085\" materials=\"21\">"
                + "<Bone refID=\"1\" transformation=\"1,0,0,0,1,0,0,0,1,0,0,0\"/></Part></Brick></Bricks></LXFML>";
        HashMap<String, float[]> matrices = new HashMap<>();
        // Records a copy of every non-null matrix handed to addPart, keyed by part name, then lets
        // the recording sink do its usual work.
        RecordingSink sink = new RecordingSink() {
            @Override
            public Object addPart(InputStream in, Object m, float[] matrix, String name) {
                if (matrix != null) matrices.put(name, matrix.clone());
                return super.addPart(in, m, matrix, name);
            }
        };
        assertEquals(1, LDrawModelParser.parseModel(new ByteArrayInputStream(lxfml.getBytes()), sink));
        // The Decoration entry is keyed by design and decoration id, and names the decorated file.
        assertTrue(sink.events.toString(), sink.events.stream().anyMatch(e -> e.endsWith(".14 3626bp01.dat 0.0,0.0,0.0")));
        // 33085.dat has a stored transform, a half turn about y: its x axis ends up along +z.
        assertEquals(1f, matrices.get("33085.dat")[2], 1e-6f);
    }
}

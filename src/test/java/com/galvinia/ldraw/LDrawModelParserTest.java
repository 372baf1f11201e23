package com.galvinia.ldraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LDrawModelParserTest {

    @Test
    public void bricksBecomeLDrawPartsAndGroups() throws Exception {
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
        assertEquals("Group 1 [3001.dat, 3003.dat]", sink.events.get(sink.events.size() - 1));
    }
}

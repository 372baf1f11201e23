/*
 * Loads OBJ text with two objects and checks that vertex numbers run through the whole file, so
 * the second object's faces reach back into one shared vertex list.
 */
package com.galvinia.ldraw;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

public class ObjLoaderTest {

    @Test
    public void objectsShareOneVertexNumbering() {
        String obj = "mtllib a.mtl\no first\nv 0 0 0\nv 1 0 0\nv 0 1 0\nusemtl red\nf 1/1/1 2/2/2 3/3/3\n"
                + "o second\nv 0 0 1\nv 1 0 1\nv 0 1 1\nf 4 5 6\nf -3 -2 -1\n";
        RecordingSink sink = new RecordingSink();
        sink.materials.put("red", new float[16]);   // as loaded from a.mtl
        assertEquals(1, ObjLoader.loadObj(new ByteArrayInputStream(obj.getBytes()), 0, sink));
        assertEquals(6, sink.vertices.size());
        // Both f 4 5 6 and f -3 -2 -1 name zero-based vertices 3 to 5: a negative index counts
        // back from the latest vertex, here the sixth. The material red stays in force into the
        // second object.
        assertEquals(Arrays.asList("red:[0, 1, 2]", "red:[3, 4, 5]", "red:[3, 4, 5]"), sink.faces);
        // No end event is expected for second, the last object.
        assertEquals(Arrays.asList("file null a.mtl", "begin first", "end first", "begin second"), sink.events);
    }
}

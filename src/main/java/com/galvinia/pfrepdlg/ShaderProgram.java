/*
 * Holds the attribute and uniform locations of one GL program and the GL buffers that feed it.
 * bindUniformLocations, also reached through releaseBuffers, disables the old attributes,
 * re-queries every location from shaderHandles[3], and creates or deletes mesh vertex buffers,
 * textures and a shared instance buffer according to bufFlags. bindState sends per-frame uniforms
 * and enables attributes on each call, but sends scene-wide uniforms only once per re-query,
 * tracked by uniformsApplied. bindInstances points per-instance attributes at one SceneRecordStore
 * record and per-vertex attributes at a TriMesh. A location of -1 skips every GL call on it.
 */
package com.galvinia.pfrepdlg;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import com.galvinia.pfrep.SceneRecordStore;
import com.galvinia.pfrep.TriMesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class ShaderProgram
{
    /**
     * Set by bindState once the scene-wide uniforms are sent and cleared by bindUniformLocations,
     * so a re-queried program receives them again on its next bindState.
     */
    boolean uniformsApplied;
    public String  shaderName;
    int  bufferIds[];

    /**
     * Assigned -1 in the constructor and, being final, never changes; location queries read
     * shaderHandles[3] instead.
     */
    final int programHandle;
    /**
     * One slot so it can be passed to glGenBuffers and glDeleteBuffers. Above 0 it is a GL buffer
     * holding all instance records, and bindInstances passes byte offsets into it; at 0 or -1
     * there is none and client-memory buffers are passed instead.
     */
    int    instanceBufferId[];
    /**
     * Slot 3 is the program handle that bindUniformLocations queries. releaseBuffers resets all four
     * slots to -1.
     */
    final int shaderHandles[];
    final String shaderSources[];

    /**
     * Attribute locations filled by getAttribLocation in bindUniformLocations; -1 when the program
     * has no active input of that name or no program handle is set.
     */
    int vertexLoc;
    int normalLoc;
    /**
     * IMVMatrix is a mat4 attribute, so it occupies the four locations imvLoc to imvLoc + 3, one
     * vec4 column each, and every call on it is repeated for all four.
     */
    int imvLoc;

    /**
     * materialIntLoc is an attribute read as unsigned integers; skyPosLoc is an attribute whose
     * pointer is set in applyFrameState rather than bindInstances.
     */
    int materialIntLoc;
    int skyPosLoc;

    /**
     * Uniform locations from getUniformLocation, each -1 when the program lacks the name.
     */
    int rayOriginLoc;
    int scaleLoc;
    int normalRotLoc;
    int wireSizeLoc;
    int globalTimeLoc;

    int modelViewMatLoc;
    int focalLoc;

    int camLenLoc;
    int materialLoc;

    int projLoc;
    int modelViewLoc;

    int ambientLoc;
    int lightPosLoc;
    int lightFactorsLoc;
    int baseColorLoc;
    int backColorLoc;
    int wireColorLoc;
    int windowViewLoc;
    /**
     * material4Loc and matFctLoc are attributes taking four normalized unsigned bytes per
     * instance; stepLoc is an attribute taking one float per instance.
     */
    int material4Loc;
    int stepsLoc;
    int matFctLoc;
    int sunDirLoc;
    int unusedLoc;
    int stepLoc;
    int smoothAngLoc;


    /**
     * Every location stays -1 here, because releaseBuffers clears shaderHandles and a -1 handle skips
     * the GL queries. With a null mesh nothing is generated or deleted, so the constructor makes
     * no GL calls.
     */
    public ShaderProgram(int glVersion)
    {
        shaderHandles = new int[4];
        shaderSources = new String[4];
        bufferIds     = new int[1];
        instanceBufferId= new int[1];

        // Locations start at -1 rather than Java's default 0 because releaseBuffers runs
        // disableAttributes on these values first; a 0 would pass its >= 0 tests and disable
        // attribute arrays 0 to 3.
        normalRotLoc     =-1;
        globalTimeLoc    =-1;
        scaleLoc         =-1;
        stepsLoc         =-1;
        normalLoc        =-1;
        vertexLoc        =-1;
        unusedLoc        =-1;
        projLoc          =-1;
        modelViewLoc     =-1;
        imvLoc           =-1;
        materialLoc      =-1;
        materialIntLoc   =-1;
        smoothAngLoc     =-1;
        wireSizeLoc      =-1;
        windowViewLoc    =-1;
        rayOriginLoc     =-1;
        baseColorLoc     =-1;
        backColorLoc     =-1;
        ambientLoc       =-1;
        lightPosLoc      =-1;
        lightFactorsLoc  =-1;
        wireColorLoc     =-1;
        sunDirLoc        =-1;
        modelViewMatLoc  =-1;
        focalLoc         =-1;
        camLenLoc        =-1;
        skyPosLoc        =-1;
        material4Loc     =-1;
        matFctLoc        =-1;
        stepLoc          =-1;
        programHandle    =-1;
        uniformsApplied  = false;

        releaseBuffers(
            glVersion,
            null,
            0
        );
    }


    /**
     * Returns -1 without a GL call when the handle is -1, which is how cleared handles or a glVer
     * of 10 or less yield no locations.
     */
    final static int getUniformLocation(
        final int pgmHnd,
        final String name
    ) {
        return pgmHnd == -1 ? -1 : GLES20.glGetUniformLocation(pgmHnd, name);
    }


    /**
     * Same rule as getUniformLocation, for attributes.
     */
    final static int getAttribLocation(
        final int pgmHnd,
        final String name
    ) {
        return pgmHnd == -1 ? -1 : GLES20.glGetAttribLocation(pgmHnd, name);
    }


    /**
     * Undoes the attribute setup made by applyFrameState, using the locations still stored, so it
     * must run before they are overwritten. Divisors belong to the attribute index, not the
     * program, so they are reset to 0 here; otherwise a later program using the same index would
     * still step it per instance. The GLES30 divisor call is made only at glVer 30 or above.
     */
    void disableAttributes(
        final int glVer
    ) {
        // The matrix attribute spans four indices, each reset and disabled separately.
        if (imvLoc >= 0)
        {
            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(imvLoc + 0, 0);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(imvLoc + 1, 0);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(imvLoc + 2, 0);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(imvLoc + 3, 0);

            GLES20.glDisableVertexAttribArray(imvLoc + 0);
            GLES20.glDisableVertexAttribArray(imvLoc + 1);
            GLES20.glDisableVertexAttribArray(imvLoc + 2);
            GLES20.glDisableVertexAttribArray(imvLoc + 3);
        }

        if (materialIntLoc >= 0)
        {
            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(materialIntLoc, 0);

            GLES20.glDisableVertexAttribArray(materialIntLoc + 0);
        }

        if (vertexLoc >= 0)
        {
            GLES20.glDisableVertexAttribArray(vertexLoc);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(vertexLoc, 0);
        }

        if (normalLoc >= 0)
        {
            GLES20.glDisableVertexAttribArray(normalLoc);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(normalLoc, 0);
        }

        if (skyPosLoc >= 0)
        {
            GLES20.glDisableVertexAttribArray(skyPosLoc);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(skyPosLoc, 0);
        }

        if (material4Loc >= 0)
        {
            GLES20.glDisableVertexAttribArray(material4Loc);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(material4Loc, 0);
        }

        if (matFctLoc >= 0)
        {
            GLES20.glDisableVertexAttribArray(matFctLoc);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(matFctLoc, 0);
        }

        if (stepLoc >= 0)
        {
            GLES20.glDisableVertexAttribArray(stepLoc);

            if (glVer >= 30)
                GLES30.glVertexAttribDivisor(stepLoc, 0);
        }
    }


    /**
     * Clearing shaderHandles makes the program handle -1, so the following bind sets every location
     * to -1.
     */
    void releaseBuffers(
        final int glVersion,
        final TriMesh triMesh,
        final int bufFlags
    ) {
        // All four slots are cleared, though only slot 3 is read by bindUniformLocations.
        shaderHandles[0] =
        shaderHandles[1] =
        shaderHandles[2] =
        shaderHandles[3] =-1;

        // recStore is passed as null; bindUniformLocations reads it only when creating the
        // instance buffer, which also needs imvLoc or materialIntLoc at 0 or above, and both are
        // -1 once the handles are cleared. With bufFlags 0 and a mesh list this deletes the
        // instance buffer and, at glVer 20 or above, each mesh's vertex buffer and texture.
        bindUniformLocations(
            null,
            triMesh,
            bufFlags,
            glVersion
        );
    }


    /**
     * Unbinds the array buffer and the 2D texture only when the mesh owns them (handle above 0),
     * so a mesh kept in client memory issues no GL calls.
     */
    void unbindBuffers(
        final TriMesh triMesh
    ) {
        if (triMesh.glHandles[0] > 0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if (triMesh.glHandles[1] > 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    /**
     * Points per-instance attributes at record recIdx of recStore, then per-vertex attributes at
     * triMesh. Strides are recStore.stride * 4 bytes, so stride counts 4-byte words: stride 20
     * gives 80 bytes between records. Float and int buffer positions are element indices and are
     * multiplied by 4 into byte offsets, while byte buffer positions are already bytes.
     * applyFrameState enables these attributes and sets their divisors; this method only sets
     * pointers.
     */
    void bindInstances(
        final SceneRecordStore recStore,
        final int recIdx,
        final TriMesh triMesh,
        final int glVersion,
        final int bufFlags
    ) {
        IntBuffer intBuf;
        FloatBuffer flBuf;
        ByteBuffer bytBuf;

        // Bound first so the offset forms below refer to the instance buffer; it is unbound again
        // before the mesh buffer is bound.
        if (0 < instanceBufferId[0])
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, instanceBufferId[0]);

        if (materialIntLoc >= 0)
        {
            intBuf = recStore.positionInts(recIdx);

            if (0 < instanceBufferId[0])
                GLES30.glVertexAttribIPointer(
                    materialIntLoc + 0,
                    3,
                    GLES30.GL_UNSIGNED_INT,
                    recStore.stride * 4,
                    intBuf.position() * 4
                );

            else GLES30.glVertexAttribIPointer(
                    materialIntLoc + 0,
                    3,
                    GLES30.GL_UNSIGNED_INT,
                    recStore.stride * 4,
                    intBuf
                );
        }

        if (imvLoc >= 0)
        {
            flBuf = recStore.positionFloats(recIdx, 0);

            // Each column starts 4 floats after the previous one: with a float position of 5 the
            // byte offsets are 20, 36, 52 and 68.
            if (0 < instanceBufferId[0])
            {
                GLES30.glVertexAttribPointer(
                    imvLoc + 0,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    flBuf.position() * 4
                );

                GLES30.glVertexAttribPointer(
                    imvLoc + 1,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    (flBuf.position() + 4) * 4
                );

                GLES30.glVertexAttribPointer(
                    imvLoc + 2,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    (flBuf.position() + 8) * 4
                );

                GLES30.glVertexAttribPointer(
                    imvLoc + 3,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    (flBuf.position() + 12) * 4
                );
            }

            else
            {
                // In client memory each later call moves flBuf's position forward 4 floats and
                // passes the same buffer, since position(int) returns it; GL reads from the
                // current position, and flBuf is left 12 floats past the record start.
                GLES30.glVertexAttribPointer(
                    imvLoc + 0,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    flBuf
                );

                GLES30.glVertexAttribPointer(
                    imvLoc + 1,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    flBuf.position(flBuf.position() + 4)
                );

                GLES30.glVertexAttribPointer(
                    imvLoc + 2,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    flBuf.position(flBuf.position() + 4)
                );

                GLES30.glVertexAttribPointer(
                    imvLoc + 3,
                    4,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    flBuf.position(flBuf.position() + 4)
                );
            }
        }

        if (material4Loc >= 0)
        {
            bytBuf = recStore.positionBytes(recIdx, 0);

            // Normalized unsigned bytes map 0 to 255 onto 0.0 to 1.0, so 128 arrives as about
            // 0.502.
            if (0 < instanceBufferId[0])
                GLES30.glVertexAttribPointer(
                    material4Loc,
                    4,
                    GLES30.GL_UNSIGNED_BYTE,
                    true,
                    recStore.stride * 4,
                    bytBuf.position()
                );

            else
            {
                GLES30.glVertexAttribPointer(
                    material4Loc,
                    4,
                    GLES30.GL_UNSIGNED_BYTE,
                    true,
                    recStore.stride * 4,
                    bytBuf
                );
            }
        }

        if (matFctLoc >= 0)
        {
            // Same layout as material4Loc, read from byte field 1 of the record.
            bytBuf = recStore.positionBytes(recIdx, 1);

            if (0 < instanceBufferId[0])
                GLES30.glVertexAttribPointer(
                    matFctLoc,
                    4,
                    GLES30.GL_UNSIGNED_BYTE,
                    true,
                    recStore.stride * 4,
                    bytBuf.position()
                );

            else
            {
                GLES30.glVertexAttribPointer(
                    matFctLoc,
                    4,
                    GLES30.GL_UNSIGNED_BYTE,
                    true,
                    recStore.stride * 4,
                    bytBuf
                );
            }
        }

        if (stepLoc >= 0)
        {
            // One float per instance, taken from the record's box-float position.
            flBuf = recStore.positionBoxFloats(recIdx);

            if (0 < instanceBufferId[0])
                GLES30.glVertexAttribPointer(
                    stepLoc,
                    1,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    flBuf.position() * 4
                );

            else
            {
                GLES30.glVertexAttribPointer(
                    stepLoc,
                    1,
                    GLES30.GL_FLOAT,
                    false,
                    recStore.stride * 4,
                    flBuf
                );
            }
        }

        // Unbinding here makes the client-memory forms below read from memory when the mesh has no
        // buffer of its own; with a buffer still bound, GL would treat the pointer as an offset.
        if (0 < instanceBufferId[0])
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Binding the mesh buffer makes the offset forms for vertexLoc and normalLoc refer to it.
        if (triMesh.glHandles[0] > 0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, triMesh.glHandles[0]);

        // Each else pairs with the inner glHandles test. The uploaded buffer packs 12 bytes per
        // vertex: four shorts of position, then four bytes of normal at offset 8. In client memory
        // each vertex spans 16 elements of buffer (stride 64), and the normal starts at
        // element 2.
        if (vertexLoc != -1)
            if (triMesh.glHandles[0] > 0)
                GLES20.glVertexAttribPointer(
                    vertexLoc,
                    4,
                    GLES20.GL_SHORT,
                    false,
                    12,
                    0
                );

            else GLES20.glVertexAttribPointer(
                    vertexLoc,
                    4,
                    GLES20.GL_SHORT,
                    false,
                    64,
                    triMesh.buffer.position(0)
                );

        if (normalLoc != -1)
            if (triMesh.glHandles[0] > 0)
                GLES20.glVertexAttribPointer(
                    normalLoc,
                    4,
                    GLES20.GL_BYTE,
                    false,
                    12,
                    8
                );

            else GLES20.glVertexAttribPointer(
                    normalLoc,
                    4,
                    GLES20.GL_BYTE,
                    false,
                    64,
                    triMesh.buffer.position(2)
                );
    }


    /**
     * Re-queries all locations for the program in shaderHandles[3], which is used only when glVer >
     * 10. Bit 1 of bufFlags keeps or creates per-mesh vertex buffers, and bit 2 does the same for
     * the shared instance buffer. A clear bit deletes any existing buffer.
     */
    void bindUniformLocations(
        final SceneRecordStore recStore,
        final TriMesh triMeshFirst,
        final int bufFlags,
        final int glVer
    ) {
        final int pgmHnd = glVer > 10 ? shaderHandles[3] :-1;

        // Cleared so the next bindState sends the scene-wide uniforms to the new locations.
        uniformsApplied = false;
        // Runs on the old locations before they are replaced; after the re-query those indices
        // would be lost and their arrays would stay enabled.
        disableAttributes(glVer);

        // Each name must match a shader variable exactly; a name the program does not use as an
        // active input gives -1, and that location is then skipped everywhere.
        skyPosLoc       = getAttribLocation(  pgmHnd, "vSkyPosition");
        vertexLoc       = getAttribLocation(  pgmHnd, "vPosition");
        normalLoc       = getAttribLocation(  pgmHnd, "vNormal");
        imvLoc          = getAttribLocation(  pgmHnd, "IMVMatrix");
        materialLoc     = getUniformLocation( pgmHnd, "u9fMaterial");
        materialIntLoc  = getAttribLocation(  pgmHnd, "v3iMaterial");
        projLoc         = getUniformLocation( pgmHnd, "PMatrix");
        modelViewLoc    = getUniformLocation( pgmHnd, "MVMatrix");
        ambientLoc      = getUniformLocation( pgmHnd, "ambientColor");
        lightPosLoc     = getUniformLocation( pgmHnd, "lightPos");
        lightFactorsLoc = getUniformLocation( pgmHnd, "lightFactors");
        stepsLoc        = getUniformLocation( pgmHnd, "u3fCurrSteps");
        backColorLoc    = getUniformLocation( pgmHnd, "u3fBackColor");
        baseColorLoc    = getUniformLocation( pgmHnd, "u3fBaseColor");
        wireColorLoc    = getUniformLocation( pgmHnd, "u4fWireColor");
        wireSizeLoc     = getUniformLocation( pgmHnd, "u1fWireSize");
        rayOriginLoc    = getUniformLocation( pgmHnd, "u3fRayOrigin");
        sunDirLoc       = getUniformLocation( pgmHnd, "u3fSunDir");
        windowViewLoc   = getUniformLocation( pgmHnd, "u3fWindowView");
        scaleLoc        = getUniformLocation( pgmHnd, "u1fScaleScn");
        smoothAngLoc    = getUniformLocation( pgmHnd, "u1fSmoothAng");
        globalTimeLoc   = getUniformLocation( pgmHnd, "u1fGlobalTime");
        material4Loc    = getAttribLocation(  pgmHnd, "v4fMaterial");
        matFctLoc       = getAttribLocation(  pgmHnd, "v4fMatFct");
        stepLoc         = getAttribLocation(  pgmHnd, "v1fStep");

        modelViewMatLoc = getUniformLocation( pgmHnd, "u16fModelView");
        focalLoc        = getUniformLocation( pgmHnd, "u1fRayFocal");
        camLenLoc       = getUniformLocation( pgmHnd, "u4fCenLen");
        // Only the integer material and matrix attributes call for the instance buffer; a program
        // using just material4Loc, matFctLoc or stepLoc gets none, and bindInstances passes those
        // from client memory.
        final boolean instNeedsBuffer =
            materialIntLoc >= 0 ||
            imvLoc         >= 0;

        // The instance buffer is dropped only when a mesh list is given and bit 2 is clear:
        // bufFlags 1 deletes it, bufFlags 3 keeps it.
        if (null != triMeshFirst)
        {
            if (0 < instanceBufferId[0] && (bufFlags & 2) == 0)
            {
                if (instanceBufferId[0] > 0)
                    GLES20.glDeleteBuffers(1, instanceBufferId, 0);

                // -1 marks no buffer, so bindInstances falls back to client memory and a later
                // call with bit 2 set may create one.
                instanceBufferId[0] =-1;
            }
        }

        if (glVer >= 20)
        {
            // Creation needs a mesh list, glVer 30 or above, bit 2, an instanced attribute in the
            // program and no existing buffer, so an existing buffer is kept and not refilled.
            if (
                null != triMeshFirst &&
                glVer >= 30 &&
                (bufFlags & 2) != 0 &&
                instNeedsBuffer &&
                instanceBufferId[0] <= 0
            ) {
                GLES20.glGenBuffers(1, instanceBufferId, 0);

                GLES20.glBindBuffer(
                    GLES20.GL_ARRAY_BUFFER,
                    instanceBufferId[0]
                );

                // Size is records times stride words times 4 bytes, read from record 0, field 0:
                // 100 records at stride 20 upload 8000 bytes.
                GLES20.glBufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    recStore.getCount() * recStore.stride * 4,
                    recStore.positionFloats(0, 0),
                    GLES20.GL_STATIC_DRAW
                );
            }

            // Walks the mesh chain through next until null.
            for (TriMesh curTriMesh = triMeshFirst; null != curTriMesh; curTriMesh = curTriMesh.next)
            {
                final int vertexCount = curTriMesh.getVertexCount();

                // A texture is deleted whenever the mesh has one, whatever bufFlags holds, and is
                // unbound first.
                if (curTriMesh.glHandles[1] > 0)
                {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

                    GLES20.glDeleteTextures(
                        1,
                        curTriMesh.glHandles,
                        1
                    );

                    curTriMesh.glHandles[1] =-1;
                }

                // With bit 1 clear the vertex buffer is deleted and marked -1, leaving the mesh on
                // client memory.
                if (curTriMesh.glHandles[0] > 0 && (bufFlags & 1) == 0)
                {
                    GLES20.glBindBuffer(
                        GLES20.GL_ARRAY_BUFFER,
                        0
                    );

                    GLES20.glDeleteBuffers(
                        1,
                        curTriMesh.glHandles,
                        0
                    );

                    curTriMesh.glHandles[0] =-1;
                }

                // With bit 1 set a buffer is created only on API level GINGERBREAD_MR1 or later
                // and only when none exists; below that level glHandles[0] stays at 0 or less and
                // bindInstances keeps passing client memory.
                if ((bufFlags & 1) != 0 &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 &&
                    curTriMesh.glHandles[0] <= 0
                ) {
                    GLES20.glGenBuffers(
                        1,
                        curTriMesh.glHandles,
                        0
                    );

                    GLES20.glBindBuffer(
                        GLES20.GL_ARRAY_BUFFER,
                        curTriMesh.glHandles[0]
                    );

                    // Allocates 12 bytes per vertex with no data, for example 12000 bytes for 1000
                    // vertices; the loop below fills it.
                    GLES20.glBufferData(
                        GLES20.GL_ARRAY_BUFFER,
                        vertexCount * 12,
                        null,
                        GLES20.GL_STATIC_DRAW
                    );

                    // Copies 12 bytes from each 16-element client record into a tight 12-byte
                    // slot: vertex 2 reads from element 32 and lands at byte 24. triMesh.buffer's
                    // position is left at the last vertex read.
                    for (int vtxIdx = 0; vtxIdx < vertexCount; ++vtxIdx)
                        GLES20.glBufferSubData(
                            GLES20.GL_ARRAY_BUFFER,
                            vtxIdx * 4 * 3,
                            12,
                            curTriMesh.buffer.position(vtxIdx * 16 + 0)
                        );
                }
            }
        }
    }


    /**
     * Sends the uniforms that may change every frame and enables the attributes this program uses,
     * with divisor 1 for per-instance attributes and 0 for per-vertex ones. Called on every
     * bindState.
     */
    void applyFrameState(
        final PfRepView pfRepView
    ) {
        // Sends -1 / tan(half the zoom angle in degrees): a zoomCurrent[0] of 90 gives -1.0, and
        // 60 gives about -1.732.
        if (focalLoc >= 0 )
            GLES20.glUniform1f(
                focalLoc,
                (float)(-1.0 / Math.tan(
                    pfRepView.zoomCurrent[0] * Math.PI * 0.5 / 180.0
                ))
            );

        // Pinned at 0 while outputFile is set; otherwise seconds wrapping every 256 s, so 300500
        // ms gives 44.5. The wrap keeps the value small enough for a float to resolve
        // milliseconds.
        if (globalTimeLoc >= 0)
        {
            if (null != pfRepView.outputFile)
                GLES20.glUniform1f(
                    globalTimeLoc,
                    0.0f
                );

            else GLES20.glUniform1f(
                    globalTimeLoc,
                    (
                        System.currentTimeMillis() % (1000 * 256)
                    ) / 1000.0f
                );
        }

        // The left-eye arrays, each read from index 0.
        setEyeView(
            pfRepView.leftViewMatrix,
            0,
            pfRepView.leftLookAt,
            0,
            pfRepView.eyePosition,
            0,
            pfRepView.leftLens,
            0
        );

        // The start step is sent one below curStart.
        if (stepsLoc >= 0)
            GLES20.glUniform3f(
                stepsLoc,
                pfRepView.curStart - 1,
                pfRepView.curEnd,
                4096
            );

        // Divisor 1 makes these advance once per drawn instance rather than per vertex; the
        // divisor call needs glVersion 30 or above.
        if (materialIntLoc >= 0)
        {
            GLES30.glEnableVertexAttribArray(materialIntLoc + 0);

            if (pfRepView.glVersion >= 30)
                GLES30.glVertexAttribDivisor(materialIntLoc + 0, 1);
        }

        if (imvLoc >= 0)
        {
            GLES30.glEnableVertexAttribArray(imvLoc + 0);
            GLES30.glEnableVertexAttribArray(imvLoc + 1);
            GLES30.glEnableVertexAttribArray(imvLoc + 2);
            GLES30.glEnableVertexAttribArray(imvLoc + 3);

            if (pfRepView.glVersion >= 30)
            {
                GLES30.glVertexAttribDivisor(imvLoc + 0, 1);
                GLES30.glVertexAttribDivisor(imvLoc + 1, 1);
                GLES30.glVertexAttribDivisor(imvLoc + 2, 1);
                GLES30.glVertexAttribDivisor(imvLoc + 3, 1);
            }
        }

        // Per-vertex attributes get divisor 0 explicitly, since divisor state stays with the index
        // from whatever set it before.
        if (vertexLoc != -1)
        {
            GLES20.glEnableVertexAttribArray(vertexLoc);

            if (pfRepView.glVersion >= 30)
                GLES30.glVertexAttribDivisor(vertexLoc, 0);
        }

        if (normalLoc != -1)
        {
            GLES20.glEnableVertexAttribArray(normalLoc);

            if (pfRepView.glVersion >= 30)
                GLES30.glVertexAttribDivisor(normalLoc, 0);
        }

        if (skyPosLoc != -1)
        {
            GLES20.glEnableVertexAttribArray(skyPosLoc);

            if (pfRepView.glVersion >= 30)
                GLES30.glVertexAttribDivisor(skyPosLoc, 0);

            // Unlike the other attributes, the sky position pointer is set here, from
            // pfRepView.vertexBuffer as 4 tightly packed floats (16 bytes) per vertex starting at
            // element 0.
            GLES20.glVertexAttribPointer(
                skyPosLoc,
                4,
                GLES20.GL_FLOAT,
                false,
                16,
                pfRepView.vertexBuffer.position(0)
            );
        }

        if (material4Loc != -1)
        {
            GLES20.glEnableVertexAttribArray(material4Loc);

            if (pfRepView.glVersion >= 30)
                GLES30.glVertexAttribDivisor(material4Loc, 1);
        }

        if (matFctLoc != -1)
        {
            GLES20.glEnableVertexAttribArray(matFctLoc);

            if (pfRepView.glVersion >= 30)
                GLES30.glVertexAttribDivisor(matFctLoc, 1);
        }

        if (stepLoc != -1)
        {
            GLES20.glEnableVertexAttribArray(stepLoc);

            if (pfRepView.glVersion >= 30)
                GLES30.glVertexAttribDivisor(stepLoc, 1);
        }
    }


    /**
     * Each array is read from its own start index. viewMatrix and lookAt need 16 floats, eyePos
     * needs 3 and lens needs 4. Matrices are column-major, since transpose is false.
     */
    void setEyeView(
        final float[] viewMatrix,
        final int viewMatrixOfs,
        final float[] lookAt,
        final int lookAtOfs,
        final float[] eyePos,
        final int eyePosOfs,
        final float[] lens,
        final int lensOfs
    ) {
        // Each uniform is sent only if the program declares it; projLoc takes viewMatrix and
        // modelViewMatLoc takes lookAt.
        if (projLoc >= 0)
            GLES20.glUniformMatrix4fv(
                projLoc,
                1,
                false,
                viewMatrix,
                viewMatrixOfs
            );

        if (modelViewMatLoc >= 0)
            GLES20.glUniformMatrix4fv(
                modelViewMatLoc,
                1,
                false,
                lookAt, lookAtOfs
            );

        if (rayOriginLoc >= 0 )
            GLES20.glUniform3f(
                rayOriginLoc,
                eyePos[eyePosOfs + 0],
                eyePos[eyePosOfs + 1],
                eyePos[eyePosOfs + 2]
            );

        if (camLenLoc >= 0)
            GLES20.glUniform4f(
                camLenLoc,
                lens[lensOfs + 0],
                lens[lensOfs + 1],
                lens[lensOfs + 2],
                lens[lensOfs + 3]
            );
    }


    /**
     * Per-frame state goes on every call; the uniforms below go only on the first call after
     * bindUniformLocations, so later changes to pfRepView's colors, lights, sun direction or wire
     * settings reach the program only after a re-query.
     */
    void bindState(
        final PfRepView pfRepView
    ) {
        applyFrameState(pfRepView);

        if (!uniformsApplied)
        {
            // Set before the sends, so this block runs once per re-query.
            uniformsApplied = true;

            if (sunDirLoc >= 0)
                GLES20.glUniform3f(
                    sunDirLoc,
                    pfRepView.sunDirection[0],
                    pfRepView.sunDirection[1],
                    pfRepView.sunDirection[2]
                );

            if (scaleLoc >= 0)
                GLES20.glUniform1f(
                    scaleLoc,
                    PfRepView.pixelScaleCoeficient
                );

            // Viewport width and height plus the aspect ratio.
            if (windowViewLoc >= 0)
                GLES20.glUniform3f(
                    windowViewLoc,
                    pfRepView.viewport[2],
                    pfRepView.viewport[3],
                    pfRepView.aspectRatio
                );

            if (baseColorLoc >= 0)
                GLES20.glUniform3f(
                    baseColorLoc,
                    pfRepView.baseColor[0],
                    pfRepView.baseColor[1],
                    pfRepView.baseColor[2]
                );

            if (wireColorLoc >= 0)
                GLES20.glUniform4f(
                    wireColorLoc,
                    pfRepView.wireColorCurrent[0],
                    pfRepView.wireColorCurrent[1],
                    pfRepView.wireColorCurrent[2],
                    pfRepView.wireColorCurrent[3]
                );

            // When rendering to outputFile, the wire size is scaled by the larger
            // capture-to-viewport ratio: a 1000 by 500 viewport and a 2000 by 1500 capture give
            // ratios 2 and 3, so wireSize 1 becomes 3.2. Both branches add 0.2.
            if (wireSizeLoc >= 0)
                if (null != pfRepView.outputFile)
                {
                    float tmpScale = Math.max(
                        pfRepView.captureWidth  / pfRepView.viewport[2],
                        pfRepView.captureHeight / pfRepView.viewport[3]
                    );

                    GLES20.glUniform1f(
                        wireSizeLoc,
                        pfRepView.wireSize * tmpScale + 0.2f
                    );
                }

                else GLES20.glUniform1f(
                        wireSizeLoc,
                        pfRepView.wireSize + 0.2f
                    );

            if (backColorLoc >= 0)
                GLES20.glUniform3f(
                    backColorLoc,
                    pfRepView.clearColor[0],
                    pfRepView.clearColor[1],
                    pfRepView.clearColor[2]
                );

            if (ambientLoc >= 0)
                GLES20.glUniform3f(
                    ambientLoc,
                    pfRepView.lightAmbient[0],
                    pfRepView.lightAmbient[1],
                    pfRepView.lightAmbient[2]
                );

            if (lightFactorsLoc >= 0)
                GLES20.glUniform3f(
                    lightFactorsLoc,
                    pfRepView.lightFactors[0],
                    pfRepView.lightFactors[1],
                    pfRepView.lightFactors[2]
                );

            if (baseColorLoc >= 0)
                GLES20.glUniform3f(
                    baseColorLoc,
                    pfRepView.baseColor[0],
                    pfRepView.baseColor[1],
                    pfRepView.baseColor[2]
                );

            // The light position uniform takes the eye position, so the light moves with the
            // camera.
            if (lightPosLoc >= 0)
                GLES20.glUniform3f(
                    lightPosLoc,
                    pfRepView.eyePosition[0],
                    pfRepView.eyePosition[1],
                    pfRepView.eyePosition[2]
                );

            // Sends sin(smoothAngle / 2) with smoothAngle in degrees: 90 gives about 0.707, 180
            // gives 1.
            if (smoothAngLoc >= 0)
                GLES20.glUniform1f(
                    smoothAngLoc,
                    (float)Math.sin(Math.PI * ( pfRepView.smoothAngle / 360.0))
                );
        }
    }
}

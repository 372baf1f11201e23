/*
 * Reads and writes LightWave object files: a FORM container whose body is tagged LWOB or LWO2,
 * with chunks that each carry a four-byte tag and a size. loadLwo walks the top-level chunks and
 * reports what it finds to a SceneSink: LAYR opens objects, PNTS supplies vertices, SRFS, SURF and
 * TAGS create materials, and POLS with PTAG supply faces. LWO2 polygons are copied into a
 * memory-mapped temp file so that a later PTAG chunk can give each one a material, so PNTS, POLS
 * and TAGS must come before PTAG. writeLwo goes the other way, writing TAGS, then LAYR, PNTS, POLS
 * and PTAG per part index, then one SURF per material, and it backfills every size field through
 * beginChunk and patchChunkSize.
 */
package com.galvinia.ldraw;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.pfrep.MaterialKey;
import com.galvinia.pfrep.PackedBufferUtil;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrep.TriMesh;
import com.galvinia.util.io.BinaryReader;
import com.galvinia.util.io.BinaryWriter;
import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Every member is static, so the class holds no instance state; all state for one load or write
 * lives in locals of loadLwo or writeLwo.
 */
public class LwoFile {

   /**
    * Each tag packs its four ASCII letters big-endian into the low 32 bits of a long. No letter
    * reaches 0x80, so the int that readIntBE returns for a tag is positive and compares equal to
    * these constants after widening to long.
    */
   static final long formTag =
      makeFourCc('F', 'O', 'R', 'M'),
      lwobTag = makeFourCc('L', 'W', 'O', 'B'),
      lwo2Tag = makeFourCc('L', 'W', 'O', '2'),
      layrTag = makeFourCc('L', 'A', 'Y', 'R'),
      pntsTag = makeFourCc('P', 'N', 'T', 'S'),
      srfsTag = makeFourCc('S', 'R', 'F', 'S'),
      surfTag = makeFourCc('S', 'U', 'R', 'F'),
      polsTag = makeFourCc('P', 'O', 'L', 'S'),
      colrTag = makeFourCc('C', 'O', 'L', 'R'),
      tagsTag = makeFourCc('T', 'A', 'G', 'S'),
      ptagTag = makeFourCc('P', 'T', 'A', 'G'),
      ctexTag = makeFourCc('C', 'T', 'E', 'X'),
      dtexTag = makeFourCc('D', 'T', 'E', 'X'),
      stexTag = makeFourCc('S', 'T', 'E', 'X'),
      rtexTag = makeFourCc('R', 'T', 'E', 'X'),
      ttexTag = makeFourCc('T', 'T', 'E', 'X'),
      btexTag = makeFourCc('B', 'T', 'E', 'X'),
      timgTag = makeFourCc('T', 'I', 'M', 'G'),
      tflgTag = makeFourCc('T', 'F', 'L', 'G'),
      tsizTag = makeFourCc('T', 'S', 'I', 'Z'),
      tctrTag = makeFourCc('T', 'C', 'T', 'R'),
      tfalTag = makeFourCc('T', 'F', 'A', 'L'),
      tvelTag = makeFourCc('T', 'V', 'E', 'L'),
      twrpTag = makeFourCc('T', 'W', 'R', 'P'),
      faceTag = makeFourCc('F', 'A', 'C', 'E'),
      diffTag = makeFourCc('D', 'I', 'F', 'F'),
      specTag = makeFourCc('S', 'P', 'E', 'C'),
      tranTag = makeFourCc('T', 'R', 'A', 'N'),
      glosTag = makeFourCc('G', 'L', 'O', 'S'),
      lumiTag = makeFourCc('L', 'U', 'M', 'I'),
      clrhTag = makeFourCc('C', 'L', 'R', 'H'),
      flagTag = makeFourCc('F', 'L', 'A', 'G');
   
   
   /**
    * Works out how many of the mesh's vertices to export. A quality of 1 or more keeps them all,
    * and 0 or less keeps only the minimum level. Between those, distance squared times quality
    * squared times density is truncated and clamped to the range from the minimum level to the
    * vertex count. For example, distance 10, quality 0.5 and density 4 give 100*0.25*4 = 100; with
    * 500 vertices and a minimum of 20, the result is 100.
    */
   static int clampCount(TriMesh mesh, float distance, float quality,
      float density)
   {
      int clampedCount = mesh.getVertexCount(), minCt = mesh.getMinLevel();
      if (quality >= 1) return clampedCount;
      if (quality <= 0) return minCt;
      int desiredCT = (int) (distance * distance * quality * quality * density);
      if (desiredCT < minCt) return minCt;
      // A desired count above the vertex count leaves the full vertex count in place.
      if (desiredCT <= clampedCount) clampedCount = desiredCT;
      return clampedCount;
   }

   // In LWO2 a leading 0xFF byte marks a four byte index
   static int readVertexIndex(BinaryReader rdr, long fileTag, ByteBuffer verIdx)
   throws IOException
   {
      // Reads a two-byte big-endian index by default. When verIdx is given, every raw byte read is
      // also appended to it, so the buffer keeps the encoded form that readBufferIndex decodes
      // later. In LWO2, the bytes FF 01 02 03 give 0x010203, and the marker byte is not part of
      // the value. In LWOB, FF is an ordinary high byte, so FF 10 gives 0xFF10.
      int value = rdr.read();
      if (verIdx != null) verIdx.put((byte) value);
      if (fileTag == lwo2Tag) {
         if (value == 255) {
            value = rdr.read();
            if (verIdx != null) verIdx.put((byte) value);
            value <<= 16;
            int part = rdr.read();
            if (verIdx != null) verIdx.put((byte) part);
            value |= part << 8;
            part = rdr.read();
            if (verIdx != null) verIdx.put((byte) part);
            return value | part;
         }
      }
      value <<= 8;
      int part = rdr.read();
      if (verIdx != null) verIdx.put((byte) part);
      return value | part;
   }

   /**
    * Writes the short form, two bytes, for indices below 0x10000 whose high byte of the low half
    * is not 0xFF. Anything else gets the marker 0xFF followed by 24 bits. For example, 300 becomes
    * 01 2C, while 0xFF05 becomes FF 00 FF 05, because a short form starting with FF would be read
    * back as the marker.
    */
   static int writeVertexIndex(BinaryWriter wr, int vtxIdx)
   throws IOException
   {
      int hibh = (vtxIdx & (~0xFFFF)) >> 16;
      int hibl = (vtxIdx & 0x0000FF00) >> 8;
      if ((hibh != 0) || (hibl == 255)) {
         wr.writeByte((byte) 0xFF);
         wr.writeByte((byte) (hibh & 0xFF));
         wr.writeByte((byte) hibl);
         wr.writeByte((byte) (vtxIdx & 0x000000FF));
      }
      else {
         wr.writeByte((byte) hibl);
         wr.writeByte((byte) (vtxIdx & 0x000000FF));
      }
      return 0;
   }

   /**
    * Returns 1 when the stream was walked to the end of the FORM. It returns 0 for a missing FORM
    * tag, a type other than LWOB or LWO2, or any exception raised while parsing.
    */
   public static final int loadLwo(InputStream stream, int flags, SceneSink sink)
   {
      BinaryReader rdr;
      int faceCt, tagCount = 0, mostVerts = 0, pointCount = 0;
      long chunkTag;
      // Holds four groups of four floats at offsets 0, 4, 8 and 12, which are the offsets passed
      // to every getOrAddMaterial call.
      float []colorBGRA = new float[4*4];
      ByteBuffer polygons = null;
      Object material = null;
      RandomAccessFile tempRAF = null;
      File tempFile = null;
      int firstPoint;
      boolean sticky;
      Vector materials = new Vector();
      int status = 1;

      // Maps a PTAG tag index to the name read from TAGS; the TAGS loop grows the array when
      // needed.
      String []tagStrings = new String[256];

      rdr = new BinaryReader(stream);
      try {
         if (rdr.readIntBE() != (int) LwoFile.formTag) return 0;
         // The FORM size counts the bytes after its own size field, so the form ends at that size
         // plus the bytes read so far.
         long globalEnd = rdr.readIntBE() + rdr.getBytesRead();
         int fileTag = rdr.readIntBE();
         if ((fileTag != (int) LwoFile.lwobTag)
         && (fileTag != (int) LwoFile.lwo2Tag)) return 0;
         int []polygonOffsets = null;
         String layerName = "";
         while (rdr.getBytesRead() < globalEnd) {
            chunkTag = rdr.readIntBE();
            int chunkSize = rdr.readIntBE();
            long chunkEnd = rdr.getBytesRead() + chunkSize;
            // A chunk that claims to extend past the end of the form stops parsing, but the status
            // stays successful.
            if (chunkEnd > globalEnd) break;
            // The current object is closed under the layer's name and then with null before the
            // new layer's object opens. Layer number and flags are read as two shorts and the
            // three pivot floats are read, all then discarded; any trailing fields are passed over
            // by the skip at the end of the loop.
            if (chunkTag == layrTag) {
               sink.endObject(layerName);
               sink.endObject(null);
               rdr.readUnsignedShortLE();
               rdr.readUnsignedShortLE();
               rdr.readFloat(); rdr.readFloat(); rdr.readFloat();
               layerName = readString(rdr);
               sink.beginObject(layerName);
            }
            else if (chunkTag == pntsTag) {
               // A new point list drops the previous layer's polygon buffer and deletes its temp
               // file.
               if (tempRAF != null) {
                  tempRAF.close();
                  polygons = null;
                  tempFile.delete();
               }
               // Each point is three 32-bit floats, so a chunk of 36 bytes holds 3 points.
               pointCount = chunkSize / 12;
               // If the sink rejects the count by returning a negative value, the loop starts at
               // pointCount and reads nothing, and the skip at the end of the chunk passes over
               // the point data.
               firstPoint = pointCount;
               if (sink.setVertexCount(null, pointCount) >= 0)
                  firstPoint = 0;
               // Z is negated on load; writeLwo negates it again on save, so a round trip keeps
               // the sign.
               for (int n = firstPoint; n < pointCount; n++)
                  sink.setVertex(null, n,
                     Float.intBitsToFloat(rdr.readIntBE()),
                     Float.intBitsToFloat(rdr.readIntBE()),
                     -Float.intBitsToFloat(rdr.readIntBE()));
            }
            else if ((chunkTag == polsTag) ) {
               // An LWO2 POLS chunk starts with a type tag. Any type other than FACE sets sticky,
               // which skips the whole chunk through the end-of-chunk skip. LWOB has no type
               // field.
               sticky = false;
               long type = lwobTag;
               if (fileTag == lwo2Tag) {
                  type = rdr.readIntBE();
                  if (type != faceTag) sticky = true;
               }
               if (!sticky) {
                  int surfaceNumber;
                  int surface = -1;
                  material = null;
                  // The copy is exactly as long as the remaining chunk, because each polygon keeps
                  // a two-byte count followed by its index bytes as read. The native byte order
                  // only matters for the count short, which is written and read back in the same
                  // order.
                  if (fileTag == lwo2Tag) {
                     // Buffer the polygon list in a temp file for the PTAG chunk
                     tempFile = new File(WallpaperHelper.externalCacheDir,
                        "lwo.tmp");
                     tempFile.deleteOnExit();
                     tempRAF = new RandomAccessFile(tempFile, "rw");
                     tempRAF.setLength(chunkEnd - rdr.getBytesRead());
                     polygons = tempRAF.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0, 
                        tempRAF.length()).order(ByteOrder.nativeOrder());
                     faceCt = 0;
                     while (rdr.getBytesRead() < chunkEnd) {
                        faceCt++;
                        // Only the low 10 bits give the vertex count, capped at 1023; the upper 6
                        // bits are flags and are dropped.
                        int vertCt = rdr.readShortBEAsInt() & 0x03FF;
                        polygons.putShort((short) vertCt);
                        // mostVerts later sizes the vertex array used when PTAG rebuilds a face.
                        if (vertCt > mostVerts) mostVerts = vertCt;
                        for (int i = 0; i < vertCt; i++)
                           LwoFile.readVertexIndex(rdr, fileTag, polygons);
                     }
                     // A second pass over the filled buffer records where each polygon starts, so
                     // PTAG can seek directly by polygon number. The pass stops at capacity
                     // because the buffer was sized to be exactly full.
                     polygonOffsets = new int[faceCt];
                     int fidx = 0;
                     polygons.position(0);
                     while (polygons.position() < polygons.capacity()) {
                        polygonOffsets[fidx++] = polygons.position();
                        short vtxCt = polygons.getShort();
                        for (int i = 0; i < vtxCt; i++)
                           readBufferIndex(polygons);
                     }
                  }
                  else {
                     // LWOB polygons carry their surface inline, so faces go to the sink as they
                     // are read and no temp buffer is used.
                     int currentSurface = surface;
                     while (rdr.getBytesRead() < chunkEnd) {
                        int numV = rdr.readShortBEAsInt() & 0x03FF,
                        idxs[] = new int[numV];
                        for (int n = 0; n < idxs.length; n++)
                           idxs[n] = readVertexIndex(rdr, fileTag, polygons);
                        surfaceNumber = rdr.readShortBE();
                        // A negative surface number means detail polygons follow. First comes
                        // their count, then each detail polygon is skipped as a two-byte count
                        // plus two bytes per index.
                        if (surfaceNumber < 0) {
                           surfaceNumber = -surfaceNumber;
                           int detailCt = rdr.readShortBEAsInt();
                           while (detailCt-- > 0)
                              rdr.skip(2 + rdr.readShortBEAsInt() * 2);
                        }
                        // Surface numbers start at 1, while the materials list that SRFS fills
                        // starts at 0.
                        surface = surfaceNumber - 1;
                        // The material and the vertex count are set up only when the surface
                        // changes. A surface without an entry in the SRFS list gets a material
                        // made under the layer name.
                        if (surface != currentSurface) {
                           currentSurface = surface;
                           material = null;
                           if (currentSurface < materials.size())
                              material = materials.elementAt(currentSurface);
                           if (material == null) {
                              Arrays.fill(colorBGRA, 0);
                              VectorMath.unpackRgba(colorBGRA, 0, rdr.getBytesRead());
                              material = sink.getOrAddMaterial(layerName,
                                 colorBGRA, 0, 4, 8, 12);
                           }
                           sink.setVertexCount(material, pointCount);
                        }
                        // Polygons with two or fewer vertices are still read, so the stream stays
                        // in step, but they are not sent to the sink.
                        if (numV <= 2) continue;
                        sink.addFaceGroup(null, material,
                           idxs, 0, -idxs.length);
                     }
                  }
               }
            }
            else if (chunkTag == srfsTag)
               readSurfaceNames(rdr, chunkEnd, sink, materials);
            else if (chunkTag == surfTag)
               readSurface(rdr, chunkEnd, fileTag, sink);
            else if (chunkTag == tagsTag) {
               // Each name is stored at its tag index and also registered as a material. The array
               // doubles when full, so the 257th tag grows it from 256 to 512 entries.
               while (rdr.getBytesRead() < chunkEnd) {
                  String name = readString(rdr);
                  if (tagCount >= tagStrings.length)
                     tagStrings = Arrays.copyOf(tagStrings, tagStrings.length * 2);
                  tagStrings[tagCount] = name;
                  for (int i = 0; i < colorBGRA.length; i++)
                     colorBGRA[i] = 0;
                  VectorMath.unpackRgba(colorBGRA, 0, rdr.getBytesRead());
                  sink.getOrAddMaterial(name,
                     colorBGRA, 0, 4, 8, 12);
                  tagCount++;
               }
            }
            else if (chunkTag == ptagTag) {
               // Only a SURF-type PTAG is processed, and only after an LWO2 POLS has produced
               // polygon offsets; any other PTAG is passed over by the end-of-chunk skip.
               boolean countFailed = false;
               material = null;
               int tagIndex, k, polyIdx, currentSurface = -1;
               int []faceVerts = new int[mostVerts];
               if ((rdr.readIntBE() == surfTag) && (polygonOffsets != null)) {
                  sticky = false;
                  while (rdr.getBytesRead() < chunkEnd) {
                     // The polygon number uses the same variable-length encoding as vertex
                     // indices, and the tag index is a plain two-byte value.
                     polyIdx = readVertexIndex(rdr, fileTag, null);
                     tagIndex = rdr.readShortBEAsInt();
                     // Once addFaceGroup has returned a negative result, later polygons with the
                     // same tag are skipped until the tag changes.
                     if (sticky && (currentSurface == tagIndex)) continue;
                     // Polygon numbers or tag indices outside the arrays are skipped rather than
                     // read.
                     if ((polyIdx < 0) || (tagIndex < 0)) continue;
                     if ((polyIdx >= polygonOffsets.length)
                     || (tagIndex >= tagStrings.length)) continue;
                     // The lookup happens only when the tag changes. If the sink then rejects the
                     // vertex count, later polygons with that same tag are skipped.
                     if (currentSurface != tagIndex) {
                        material = sink.findMaterial(tagStrings[tagIndex]);
                        countFailed = sink.setVertexCount(material, pointCount) < 0;
                        sticky = false;
                     }
                     else {
                        if (countFailed) continue;
                     }
                     polygons.position(polygonOffsets[polyIdx]);
                     short vtxCt = polygons.getShort();
                     // The tag is recorded before the degenerate check, so a polygon with two or
                     // fewer vertices still counts as a use of that tag.
                     currentSurface = tagIndex;
                     if (vtxCt <= 2)
                        continue;
                     // Decoding stops at the first index outside the point range, which leaves k
                     // below vtxCt, so that polygon is dropped.
                     for (k = 0; k < vtxCt; k++) {
                        faceVerts[k] = readBufferIndex(polygons);
                        if ((faceVerts[k] < 0)
                        || (faceVerts[k] >= pointCount)) break;
                     }
                     if (k >= vtxCt) {
                        int faceRes = sink.addFaceGroup(null, material,
                           faceVerts, 0, -vtxCt);
                        if (faceRes < 0) sticky = true;
                     }
                  }
               }
            }
            // Every chunk ends by jumping to its recorded end, which passes over unknown chunks
            // and any fields the handlers above did not read.
            rdr.skip((int) (chunkEnd - rdr.getBytesRead()));
         }
         rdr.close();
      }
      catch(Exception ex) {
         ex.printStackTrace();
         status = 0;
      }
      // The temp file is closed and deleted on both the success path and the failure path.
      if (tempRAF != null)
         try { tempRAF.close(); tempFile.delete(); }
         catch(Exception ex) {
         }
      return status;
   }

   /**
    * Decodes the bytes that readVertexIndex copied into the buffer. FF always marks the four-byte
    * form here, which matches LWO2, the only format whose polygons are buffered. For example, 01
    * 2C gives 300 and FF 00 FF 05 gives 0xFF05.
    */
   static int readBufferIndex(ByteBuffer buf)
   {
      int value = buf.get() & 0xFF;
      if (value != 255) {
         int part = buf.get() & 0xFF;
         value <<= 8;
         value |= part;
         }
      else {
         value = (buf.get() & 0xFF) << 16;
         int part = (buf.get() & 0xFF) << 8;
         value |= part;
         part = buf.get() & 0xFF;
         value |= part;
      }
      return value;
   }

   static final long makeFourCc(int chr0, int chr1, int chr2, int chr3)
   {
      // The first character goes in the highest of the four bytes, which matches the order
      // readIntBE returns.
      return ((long) chr0 << 24) | ((long) chr1 << 16) | ((long) chr2 << 8) | chr3;
   }

   static long beginChunk(BinaryWriter wr, long tag, int initialSize)
   throws IOException
   {
      return beginChunk(wr, tag, initialSize, false);
   }

   /**
    * Writes the tag and a placeholder size, either four bytes or two bytes for SURF subchunks. It
    * returns the position where the body starts, which patchChunkSize needs later.
    */
   static long beginChunk(BinaryWriter wr, long tag, int initialSize, boolean shortSize)
   throws IOException
   {
      wr.writeIntBE((int) tag);
      if (shortSize) wr.writeShortBE((short) initialSize);
      else wr.writeIntBE(initialSize);
      return wr.getPosition();
   }

   static long patchChunkSize(BinaryWriter wr, long tag, long beginOffs)
   throws IOException
   {
      return LwoFile.patchChunkSize(wr, tag, beginOffs, false);
   }

   /**
    * The body size is the current position minus the body start. The header sits 8 bytes, or 6 for
    * a short size, before the body and is rewritten there before the writer returns to the end.
    * For example, a body starting at 20 and ending at 52 gets size 32, written into the header at
    * 12.
    */
   static long patchChunkSize(BinaryWriter wr, long tag, long beginOffs, boolean shortSize)
   throws IOException
   {
      long pos = wr.getPosition();
      int fsz = (int) (pos - beginOffs);
      wr.seek(beginOffs - (shortSize ? 6 : 8));
      beginChunk(wr, tag, fsz, shortSize);
      wr.seek(pos);
      return fsz;
   }

   /**
    * Writes one LWO2 FORM holding every part index from firstPart up to but not including endPart.
    * It returns the file position after the final FORM size patch, which is the total length
    * written.
    */
   public static long writeLwo(File file, PfScene sceneGraph,
      int firstPart, int endPart, float quality, float density)
   throws IOException
   {
      long layrOff, pntsOff, polsOff, tagsOff,
         formOff = 0;
      int c;
      TriMesh mesh;
      String str;
      BinaryWriter wr = new BinaryWriter(new RandomAccessFile(file, "rw"));
      try {
         Vector materialNames = new Vector();
         Vector materialColors = new Vector();
         float []localMatrix = new float[16];
         float[] trfMx = new float[2 * 4 * 4],
            colorBGRA = new float[4*4];
         // Each part's matrix is combined with the inverse of the scene's local transform, so
         // points are written relative to that transform.
         MatrixUtil.invertMatrix(localMatrix, 0, sceneGraph.localTransform, 0);
         formOff = beginChunk(wr, formTag, 0);
         wr.writeIntBE((int) lwo2Tag);
         // Collects the distinct material names of the selected parts in first-seen order, with
         // each part's colour key stored at the same position. With opaqueCount 2 and
         // translucentCount 1, c values 0 and 1 map to opaqueStart and opaqueStart+1, and c=2 maps
         // to translucentStart.
         mesh = sceneGraph.partHead;
         while (mesh != null) {
            for (c = 0; c < mesh.opaqueCount + mesh.translucentCount; c++) {
               int part = mesh.opaqueStart + c;
               if (c >= mesh.opaqueCount)
                  part = mesh.translucentStart + (c - mesh.opaqueCount);
               int partIndex = (int) sceneGraph.renderData.getPartIndex(part);
               if ((partIndex >= endPart) || (partIndex < firstPart))
                  continue;
               str = sceneGraph.renderData.getNameOf(part);
               if (materialNames.contains(str)) continue;
               materialNames.add(str);
               materialColors.add(sceneGraph.renderData.getKey(part));
            }
            mesh = mesh.next;
         }
         // A name's position in this TAGS chunk is the tag index that PTAG writes later through
         // indexOf.
         tagsOff = beginChunk(wr, LwoFile.tagsTag, 0);
         Iterator names = materialNames.iterator();
         while (names.hasNext()) {
            str = (String) names.next();
            writeString(wr, str);
         }
         patchChunkSize(wr, LwoFile.tagsTag, tagsOff);
         for (int partIndex = firstPart; partIndex < endPart; partIndex++) {
            layrOff = beginChunk(wr, layrTag, 0);
            // Layers are numbered from 0 relative to firstPart, with zero flags and a zero pivot.
            wr.writeShortBE((short) (partIndex - firstPart));
            wr.writeShortLE(0);
            float pivot = 0;
            wr.writeIntBE(Float.floatToIntBits(pivot));
            wr.writeIntBE(Float.floatToIntBits(pivot));
            wr.writeIntBE(Float.floatToIntBits(pivot));
            if (sceneGraph.names[partIndex] != null)
               str = "Part_" + partIndex + "_" + sceneGraph.names[partIndex];
            else
               str = "Msh_" + partIndex;
            writeString(wr, str);
            patchChunkSize(wr, LwoFile.layrTag, layrOff);
            pntsOff = beginChunk(wr, LwoFile.pntsTag, 0);
            // vertexOffsets records where each mesh's points start within this layer's point list.
            // The POLS pass reads them back in the same traversal order.
            Vector vertexOffsets = new Vector();
            int meshIndex = 0, vertexTotal = 0, count, c2;
            mesh = sceneGraph.partHead;
            while (mesh != null) {
               IntBuffer buffer = mesh.buffer;
               for (c2 = 0; c2 < mesh.opaqueCount + mesh.translucentCount; c2++) {
                  int part = mesh.opaqueStart + c2;
                  if (c2 >= mesh.opaqueCount) part = mesh.translucentStart + (c2 - mesh.opaqueCount);
                  if ((int) sceneGraph.renderData.getPartIndex(part) != partIndex) continue;
                  count = clampCount(mesh,
                     sceneGraph.renderData.getInstanceSize(part),
                     quality, density);
                  // Slots 16 onward first hold the part's matrix, and the combined matrix lands in
                  // slots 0 to 15. Each unpacked position then reuses slots 16 onward, and the
                  // transformed point is read from 20 to 22.
                  sceneGraph.renderData.copyMatrix(part, trfMx, 16);
                  MatrixUtil.multiply(trfMx, 0,
                     trfMx, 16, localMatrix, 0);
                  vertexOffsets.add(meshIndex++, vertexTotal);
                  for (int i = 0; i < count; i++) {
                     PackedBufferUtil.unpackPositions(
                        trfMx, 16, buffer, i);
                     VectorMath.transformPoint(trfMx, 20, trfMx, 0, trfMx, 16);
                     wr.writeFloatBE(trfMx[20]);
                     wr.writeFloatBE(trfMx[21]);
                     wr.writeFloatBE(-trfMx[22]);
                  }
                  vertexTotal += count;
               }
               mesh = mesh.next;
            }
            patchChunkSize(wr, LwoFile.pntsTag, pntsOff);
            meshIndex = 0;
            // Both passes walk the meshes and cells identically, so the n-th triangle written to
            // POLS is the polygon that PTAG entry number polyCt refers to.
            for (int pass = 0; pass < 2; pass++) {
               int polyCt = 0;
               long tag = LwoFile.polsTag;
               if (pass == 1) tag = LwoFile.ptagTag;
               polsOff = beginChunk(wr, tag, 0);
               if (tag == LwoFile.polsTag)
                  wr.writeIntBE((int) LwoFile.faceTag);
               else wr.writeIntBE((int) LwoFile.surfTag);
               mesh = sceneGraph.partHead;
               while (mesh != null) {
                  IntBuffer indices = mesh.buffer;
                  for (c2 = 0; c2 < mesh.opaqueCount + mesh.translucentCount; c2++) {
                     int part = mesh.opaqueStart + c2;
                     if (c2 >= mesh.opaqueCount)
                        part = mesh.translucentStart + (c2 - mesh.opaqueCount);
                     if ((int) sceneGraph.renderData.getPartIndex(part) != partIndex) continue;
                     count = clampCount(mesh,
                        sceneGraph.renderData.getInstanceSize(part),
                        quality, density);
                     c = materialNames.indexOf(sceneGraph.renderData.getNameOf(part));
                     int firstVertex = 0;
                     // Only the POLS pass reads vertexOffsets, so meshIndex, reset to 0 above,
                     // advances only there.
                     if (tag == LwoFile.polsTag)
                        firstVertex = (Integer) vertexOffsets.get(meshIndex++);
                     // Visit entries in strides of 23, moving the start back by one each round
                     int i = 0, start = 23;
                     // i counts cells visited, not distinct cells. With count 50, the first round
                     // visits cells 23 and 46 (i=2), and the next visits 22 and 45 (i=4).
                     while (i < count) {
                        for (int cell = start;
                           (cell < count) && (i < count);
                           i++, cell += 23) {
                           // Shifting the mask once per t means triangle t is taken when any of
                           // bits t, t+8, t+16 or t+24 is set.
                           int mask = PackedBufferUtil.activeTriangles(indices, cell, count);
                           for (int t = 0; t < 8; t++) {
                              if ((mask & 0x01010101) != 0) {
                                 // Each triangle joins the cell's own vertex with two neighbouring
                                 // ring entries, and t+1 wraps from 7 back to 0.
                                 int vtx1 = indices.get(cell * 16 + 8 + t);
                                 int vtx2 = indices.get(cell * 16 + 8 + ((t + 1) % 8));
                                 if (tag == LwoFile.ptagTag) {
                                    writeVertexIndex(wr, polyCt);
                                    wr.writeShortBE((short) c);
                                 }
                                 else {
                                    wr.writeShortBE((short) 3);
                                    writeVertexIndex(wr, cell + firstVertex);
                                    writeVertexIndex(wr, vtx1 + firstVertex);
                                    writeVertexIndex(wr, vtx2 + firstVertex);
                                 }
                                 polyCt++;
                              }
                              mask >>= 1;
                           }
                        }
                        start--;
                     }
                  }
                  mesh = mesh.next;
               }
               patchChunkSize(wr, tag, polsOff);
            }
         }
         // One SURF is written per collected name, in TAGS order. The low 32 bits of the key
         // unpack into slots 0 to 3 and the high 32 bits into slots 4 to 7.
         c = 0;
         Iterator colors = materialColors.iterator();
         while (colors.hasNext()) {
            long materialKey = ((Long) colors.next()).longValue();
            long srfOff = beginChunk(wr, LwoFile.surfTag, 0);
            writeString(wr, (String) materialNames.get(c++));
            // An empty second string follows the name, matching the extra string that readSurface
            // reads and drops for LWO2.
            writeString(wr, "");
            VectorMath.unpackBgra(colorBGRA, 0, 0x00000000FFFFFFFFL & materialKey);
            VectorMath.unpackBgra(colorBGRA, 0x04, materialKey >>> 32);
            long subchunkOff = LwoFile.beginChunk(wr, LwoFile.colrTag, 0x0C, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[0]));
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[1]));
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[2]));
            LwoFile.patchChunkSize(wr, LwoFile.colrTag, subchunkOff, true);
            subchunkOff = LwoFile.beginChunk(wr, LwoFile.diffTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[5]));
            LwoFile.patchChunkSize(wr, LwoFile.diffTag, subchunkOff, true);
            subchunkOff = LwoFile.beginChunk(wr, LwoFile.specTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[6]));
            LwoFile.patchChunkSize(wr, LwoFile.specTag, subchunkOff, true);
            subchunkOff = LwoFile.beginChunk(wr, LwoFile.lumiTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[4]));
            LwoFile.patchChunkSize(wr, LwoFile.lumiTag, subchunkOff, true);
            subchunkOff = LwoFile.beginChunk(wr, LwoFile.tranTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(1f - colorBGRA[3]));
            LwoFile.patchChunkSize(wr, LwoFile.tranTag, subchunkOff, true);
            subchunkOff = LwoFile.beginChunk(wr, LwoFile.glosTag, 0x04, true);
            // Gloss inverts the LWO2 mapping used in readSurface. A slot 7 value of 0.25 gives
            // sqrt(95) - 2 = 7.747, times 0.1 is 0.7747; reading it back gives 1 + 9.747 squared =
            // 96, and 1 - 96/128 = 0.25.
            wr.writeIntBE(Float.floatToIntBits(
               (float) ((Math.sqrt(Math.abs(128f * (1f - colorBGRA[7]) - 1f)) - 2.0) * 0.1)));
            LwoFile.patchChunkSize(wr, LwoFile.glosTag, subchunkOff, true);
            LwoFile.patchChunkSize(wr, LwoFile.surfTag, srfOff);
         }
         // The FORM size is patched last, so it covers every chunk written after its size field.
         LwoFile.patchChunkSize(wr, LwoFile.formTag, formOff);
         formOff = wr.getPosition();
      }
      finally {
         wr.close();
      }
      return formOff;
   }
   
   /**
    * Builds a colour array starting from the first 13 default entries, then applies the surface's
    * subchunks. Each subchunk has a four-byte tag and a two-byte size, and the loop ends every
    * subchunk by jumping to its recorded end.
    */
   static Object readSurface(BinaryReader rdr, long chunkEnd, long fileTag, SceneSink sink) 
   throws IOException
   {
      long fsz;
      float []colors = new float[16];
      float diff = 1, spec = 0, glos = 0.4f, lumi = 0.1f;
      Object obj;
      System.arraycopy(MaterialKey.defaultColors, 0, colors, 0, 13);
      String str = readString(rdr);
      if (fileTag == LwoFile.lwo2Tag) readString(rdr);
      while (rdr.getBytesRead() < chunkEnd) {
         long tag = rdr.readIntBE();
         fsz = rdr.readShortBEAsInt();
         long subchunkEnd = rdr.getBytesRead() + fsz;
         if (tag == colrTag) {
            // A COLR of at most 4 bytes is read as three 0 to 255 bytes; anything larger is read
            // as three floats.
            if (fsz <= 0x04) {
               colors[0x04] = rdr.readUnsignedByte() / 255f;
               colors[0x05] = rdr.readUnsignedByte() / 255f;
               colors[0x06] = rdr.readUnsignedByte() / 255f;
            }
            else {
               colors[0x04] = Float.intBitsToFloat(rdr.readIntBE());
               colors[0x05] = Float.intBitsToFloat(rdr.readIntBE());
               colors[0x06] = Float.intBitsToFloat(rdr.readIntBE());
            }
         }
         else if (tag == diffTag) {
            // A two-byte DIFF is an integer divided by 255, so 204 gives 0.8; a larger DIFF is
            // read as a float. SPEC, TRAN and LUMI follow the same rule.
            if (fsz <= 0x02)
               diff = rdr.readShortBE() / 255f;
            else
               diff = Float.intBitsToFloat(rdr.readIntBE());
         }
         else if (tag == specTag) {
            if (fsz <= 0x02)
               spec = rdr.readShortBE() / 255f;
            else
               spec = Float.intBitsToFloat(rdr.readIntBE());
         }
         else if (tag == tranTag) {
            float t;
            if (fsz <= 0x02)
               t = rdr.readShortBE() / 255f;
            else
               t = Float.intBitsToFloat(rdr.readIntBE());
            colors[0x03] = 1f - t;
         }
         else if (tag == lumiTag) {
            if (fsz <= 0x02)
               lumi = rdr.readShortBE() / 255f;
            else
               lumi = Float.intBitsToFloat(rdr.readIntBE());
         }
         else if (tag == clrhTag) {}
         else if (tag == flagTag) {}
         else if (tag == glosTag) {
            if (fsz <= 0x02)
               glos = rdr.readShortBE();
            else
               glos = Float.intBitsToFloat(rdr.readIntBE());
            // An LWO2 gloss g becomes 1 + (2 + 10g) squared. An LWOB integer falls into the
            // buckets 6, 20, 50 or 80, so 64 becomes 20 and slot 12 ends up as 1 - 20/128 =
            // 0.84375.
            if (fileTag == LwoFile.lwo2Tag)
               glos = 1f + (float) Math.pow(2f + 10f * glos, 2);
            else {
               if (glos <= 16) glos = 6;
               else if (glos <= 64) glos = 20;
               else if (glos <= 256) glos = 50;
               else glos = 80;
            }
         }
         rdr.skip((int) (subchunkEnd - rdr.getBytesRead()));
      }
      // The emissive and specular slots are taken from the base colour before the diffuse scaling
      // below overwrites slots 4 to 6. Reversing this order would scale them by diff as well.
      colors[0x00] = colors[0x04] * lumi;
      colors[0x01] = colors[0x05] * lumi;
      colors[0x02] = colors[0x06] * lumi;
      colors[0x08] = colors[0x04] * spec;
      colors[0x09] = colors[0x05] * spec;
      colors[0x0A] = colors[0x06] * spec;
      colors[0x04] *= diff;
      colors[0x05] *= diff;
      colors[0x06] *= diff;
      colors[0x0C] = 1 - (glos / 128f);
      // An existing material with this name is updated; otherwise a new one is added.
      obj = sink.findMaterial(str);
      if (obj == null) {
         obj = sink.getOrAddMaterial(str, colors, 0, 4, 8, 12);
      }
      else
         obj = sink.updateMaterial(obj, colors, 0, 4, 8, 12);
      return obj;
   }

   static String readString(BinaryReader inputStream) throws IOException
   {
      int chrRead, i = 0;
      StringBuilder tag = new StringBuilder();
      do {
         // i counts every byte read, including the terminator, but at most 500 characters are
         // kept. For "ab" the bytes a, b and 0 give i=3, so one pad byte is read.
         chrRead = inputStream.read();
         if ((i < 500) && (chrRead != 0)) tag.append((char) chrRead);
         i++;
      } while (chrRead != 0);
      // Strings are padded to an even length
      if (i % 2 != 0) {
         inputStream.read();
         i++;
      }
      return tag.toString();
   }

   /**
    * Each SRFS name becomes a material. Its position in the list is the surface number minus 1
    * that LWOB polygons use.
    */
   static void readSurfaceNames(BinaryReader rdr, long chunkEnd, SceneSink sink, Vector materials)
      throws IOException
   {
      float []colorBGRA = new float[16];
      while (rdr.getBytesRead() < chunkEnd) {
         String name = readString(rdr);
         VectorMath.unpackRgba(colorBGRA, 0, rdr.getBytesRead());
         materials.add(sink.getOrAddMaterial(name,
            colorBGRA, 0, 4, 8, 12));
      }
   }

    static void writeString(BinaryWriter wr, String tag)
    throws IOException
    {
       // The pad byte is added when the name has an even length, so the name plus terminator
       // always fills an even number of bytes. "ab" takes 4 bytes, "abc" takes 4, and "" takes 2,
       // which is what readString expects.
       wr.writeAscii(tag);
       wr.writeByte((byte) 0);
       if (tag.length() % 2 == 0)
          wr.writeByte((byte) 0);
    }

}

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

public class LwoFile {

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
   
   
   static int clampCount(TriMesh pf, float area, float tri2PixRatio,
      float qualityScale)
   {
      int clampedCount = pf.getVertexCount(), minCt = pf.getMinLevel();
      if (tri2PixRatio >= 1) return clampedCount;
      if (tri2PixRatio <= 0) return minCt;
      int desiredCT = (int) (area * area * tri2PixRatio * tri2PixRatio * qualityScale);
      if (desiredCT < minCt) return minCt;
      if (desiredCT <= clampedCount) clampedCount = desiredCT;
      return clampedCount;
   }

   // In LWO2 a leading 0xFF byte marks a four byte index
   static int readVertexIndex(BinaryReader rdr, long formTag, ByteBuffer verIdx)
   throws IOException
   {
      int value = rdr.read();
      if (verIdx != null) verIdx.put((byte) value);
      if (formTag == lwo2Tag) {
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

   public static final int loadLwo(InputStream stream, int flags, SceneSink sink)
   {
      BinaryReader rdr;
      int faceCt, numSurfs = 0, mostVerts = 0, lineCt = 0;
      long formTag;
      float []colorBGRA = new float[4*4];
      ByteBuffer vtxIdx = null;
      Object obj = null;
      RandomAccessFile tempRAF = null;
      File tempFile = null;
      int endPointIndex;
      boolean sticky;
      Vector matVector = new Vector();
      int status = 1;

      String []tagStrings = new String[256];

      rdr = new BinaryReader(stream);
      try {
         if (rdr.readIntBE() != (int) LwoFile.formTag) return 0;
         long globalEnd = rdr.readIntBE() + rdr.getBytesRead();
         int fileTag = rdr.readIntBE();
         if ((fileTag != (int) LwoFile.lwobTag)
         && (fileTag != (int) LwoFile.lwo2Tag)) return 0;
         int []triangleIndices = null;
         String objMark = "";
         while (rdr.getBytesRead() < globalEnd) {
            formTag = rdr.readIntBE();
            int fsz = rdr.readIntBE();
            long chunkEnd = rdr.getBytesRead() + fsz;
            if (chunkEnd > globalEnd) break;
            if (formTag == layrTag) {
               sink.endObject(objMark);
               sink.endObject(null);
               rdr.readUnsignedShortLE();
               rdr.readUnsignedShortLE();
               rdr.readFloat(); rdr.readFloat(); rdr.readFloat();
               objMark = readString(rdr);
               sink.beginObject(objMark);
            }
            else if (formTag == pntsTag) {
               if (tempRAF != null) {
                  tempRAF.close();
                  vtxIdx = null;
                  tempFile.delete();
               }
               lineCt = fsz / 12;
               endPointIndex = lineCt;
               if (sink.setVertexCount(null, lineCt) >= 0)
                  endPointIndex = 0;
               for (int n = endPointIndex; n < lineCt; n++)
                  sink.setVertex(null, n,
                     Float.intBitsToFloat(rdr.readIntBE()),
                     Float.intBitsToFloat(rdr.readIntBE()),
                     -Float.intBitsToFloat(rdr.readIntBE()));
            }
            else if ((formTag == polsTag) ) {
               sticky = false;
               long type = lwobTag;
               if (fileTag == lwo2Tag) {
                  type = rdr.readIntBE();
                  if (type != faceTag) sticky = true;
               }
               if (!sticky) {
                  int shNum;
                  int currentNeoshader = -1;
                  obj = null;
                  if (fileTag == lwo2Tag) {
                     // Buffer the polygon list in a temp file for the PTAG chunk
                     tempFile = new File(WallpaperHelper.externalCacheDir,
                        "lwo.tmp");
                     tempFile.deleteOnExit();
                     tempRAF = new RandomAccessFile(tempFile, "rw");
                     tempRAF.setLength(chunkEnd - rdr.getBytesRead());
                     vtxIdx = tempRAF.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0, 
                        tempRAF.length()).order(ByteOrder.nativeOrder());
                     faceCt = 0;
                     while (rdr.getBytesRead() < chunkEnd) {
                        faceCt++;
                        int vertCt = rdr.readShortBEAsInt() & 0x03FF;
                        vtxIdx.putShort((short) vertCt);
                        if (vertCt > mostVerts) mostVerts = vertCt;
                        for (int i = 0; i < vertCt; i++)
                           LwoFile.readVertexIndex(rdr, fileTag, vtxIdx);
                     }
                     vtxIdx.position(0);
                     triangleIndices = new int[faceCt];
                     int fidx = 0;
                     vtxIdx.position(0);
                     while (vtxIdx.position() < vtxIdx.capacity()) {
                        triangleIndices[fidx++] = vtxIdx.position();
                        short vtxCt = vtxIdx.getShort();
                        for (int i = 0; i < vtxCt; i++)
                           readBufferIndex(vtxIdx);
                     }
                  }
                  else {
                     int currentShader = currentNeoshader;
                     while (rdr.getBytesRead() < chunkEnd) {
                        int numV = rdr.readShortBEAsInt() & 0x03FF,
                        idxs[] = new int[numV];
                        for (int n = 0; n < idxs.length; n++)
                           idxs[n] = readVertexIndex(rdr, fileTag, vtxIdx);
                        shNum = rdr.readShortBE();
                        if (shNum < 0) {
                           shNum = -shNum;
                           int detailCt = rdr.readShortBEAsInt();
                           while (detailCt-- > 0)
                              rdr.skip(2 + rdr.readShortBEAsInt() * 2);
                        }
                        currentNeoshader = shNum - 1;
                        if (currentNeoshader != currentShader) {
                           currentShader = currentNeoshader;
                           obj = null;
                           if (currentShader < matVector.size())
                              obj = matVector.elementAt(currentShader);
                           if (obj == null) {
                              Arrays.fill(colorBGRA, 0);
                              VectorMath.unpackRgba(colorBGRA, 0, rdr.getBytesRead());
                              obj = sink.getOrAddMaterial(objMark,
                                 colorBGRA, 0, 4, 8, 12);
                           }
                           sink.setVertexCount(obj, lineCt);
                        }
                        if (numV <= 2) continue;
                        sink.addFaceGroup(null, obj,
                           idxs, 0, -idxs.length);
                     }
                  }
               }
            }
            else if (formTag == srfsTag)
               readClipList(rdr, chunkEnd, sink, matVector);
            else if (formTag == surfTag)
               readSurface(rdr, chunkEnd, fileTag, sink);
            else if (formTag == tagsTag) {
               while (rdr.getBytesRead() < chunkEnd) {
                  String mname = readString(rdr);
                  if (numSurfs >= tagStrings.length)
                     tagStrings = Arrays.copyOf(tagStrings, tagStrings.length * 2);
                  tagStrings[numSurfs] = mname;
                  for (int i = 0; i < colorBGRA.length; i++)
                     colorBGRA[i] = 0;
                  VectorMath.unpackRgba(colorBGRA, 0, rdr.getBytesRead());
                  sink.getOrAddMaterial(mname,
                     colorBGRA, 0, 4, 8, 12);
                  numSurfs++;
               }
            }
            else if (formTag == ptagTag) {
               boolean lightFailed = false;
               obj = null;
               int clmIdx, k, polyIdx, currentShader = -1;
               int []faceVerts = new int[mostVerts];
               if ((rdr.readIntBE() == surfTag) && (triangleIndices != null)) {
                  sticky = false;
                  while (rdr.getBytesRead() < chunkEnd) {
                     polyIdx = readVertexIndex(rdr, fileTag, null);
                     clmIdx = rdr.readShortBEAsInt();
                     if (sticky && (currentShader == clmIdx)) continue;
                     if ((polyIdx < 0) || (clmIdx < 0)) continue;
                     if ((polyIdx >= triangleIndices.length)
                     || (clmIdx >= tagStrings.length)) continue;
                     if (currentShader != clmIdx) {
                        obj = sink.findMaterial(tagStrings[clmIdx]);
                        lightFailed = sink.setVertexCount(obj, lineCt) < 0;
                        sticky = false;
                     }
                     else {
                        if (lightFailed) continue;
                     }
                     vtxIdx.position(triangleIndices[polyIdx]);
                     short vtxCt = vtxIdx.getShort();
                     currentShader = clmIdx;
                     if (vtxCt <= 2)
                        continue;
                     for (k = 0; k < vtxCt; k++) {
                        faceVerts[k] = readBufferIndex(vtxIdx);
                        if ((faceVerts[k] < 0)
                        || (faceVerts[k] >= lineCt)) break;
                     }
                     if (k >= vtxCt) {
                        int faceRes = sink.addFaceGroup(null, obj,
                           faceVerts, 0, -vtxCt);
                        if (faceRes < 0) sticky = true;
                     }
                  }
               }
            }
            rdr.skip((int) (chunkEnd - rdr.getBytesRead()));
         }
         rdr.close();
      }
      catch(Exception ex) {
         ex.printStackTrace();
         status = 0;
      }
      if (tempRAF != null)
         try { tempRAF.close(); tempFile.delete(); }
         catch(Exception ex) {
         }
      return status;
   }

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
      return ((long) chr0 << 24) | ((long) chr1 << 16) | ((long) chr2 << 8) | chr3;
   }

   static long writeChunkValue(BinaryWriter wr, long tag, int initialSize)
   throws IOException
   {
      return writeChunkValue(wr, tag, initialSize, false);
   }

   static long writeChunkValue(BinaryWriter wr, long tag, int initialSize, boolean shortSize)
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

   static long patchChunkSize(BinaryWriter wr, long tag, long beginOffs, boolean shortSize)
   throws IOException
   {
      long pos = wr.getPosition();
      int fsz = (int) (pos - beginOffs);
      wr.seek(beginOffs - (shortSize ? 6 : 8));
      writeChunkValue(wr, tag, fsz, shortSize);
      wr.seek(pos);
      return fsz;
   }

   public static long writeLwo(File file, PfScene sceneGraph,
      int fromGroupId, int toGroupId, float tri2PixRatio, float qualityScale)
   throws IOException
   {
      long layrOff, pntsOff, polsOff, tagsOff,
         formOff = 0;
      int c;
      TriMesh pf;
      String str;
      BinaryWriter wr = new BinaryWriter(new RandomAccessFile(file, "rw"));
      try {
         Vector pfNames = new Vector();
         Vector materialColors = new Vector();
         float []localMatrix = new float[16];
         float[] trfMx = new float[2 * 4 * 4],
            colorBGRA = new float[4*4];
         MatrixUtil.invertMatrix(localMatrix, 0, sceneGraph.localTransform, 0);
         formOff = writeChunkValue(wr, formTag, 0);
         wr.writeIntBE((int) lwo2Tag);
         pf = sceneGraph.partHead;
         while (pf != null) {
            for (c = 0; c < pf.opaqueCount + pf.translucentCount; c++) {
               int part = pf.opaqueStart + c;
               if (c >= pf.opaqueCount)
                  part = pf.translucentStart + (c - pf.opaqueCount);
               int partIndex = (int) sceneGraph.renderData.getPartIndex(part);
               if ((partIndex >= toGroupId) || (partIndex < fromGroupId))
                  continue;
               str = sceneGraph.renderData.getNameOf(part);
               if (pfNames.contains(str)) continue;
               pfNames.add(str);
               long rawcl = sceneGraph.renderData.getKey(part);
               materialColors.add(rawcl);
            }
            pf = pf.next;
         }
         tagsOff = writeChunkValue(wr, LwoFile.tagsTag, 0);
         Iterator names = pfNames.iterator();
         while (names.hasNext()) {
            str = (String) names.next();
            writeString(wr, str);
         }
         patchChunkSize(wr, LwoFile.tagsTag, tagsOff);
         for (int groupCt = fromGroupId; groupCt < toGroupId; groupCt++) {
            layrOff = writeChunkValue(wr, layrTag, 0);
            wr.writeShortBE((short) (groupCt - fromGroupId));
            wr.writeShortLE(0);
            float pivot = 0;
            wr.writeIntBE(Float.floatToIntBits(pivot));
            pivot = 0;
            wr.writeIntBE(Float.floatToIntBits(pivot));
            pivot = 0;
            wr.writeIntBE(Float.floatToIntBits(pivot));
            if (sceneGraph.names[groupCt] != null)
               str = "Part_" + groupCt + "_" + sceneGraph.names[groupCt];
            else
               str = "Msh_" + groupCt;
            writeString(wr, str);
            patchChunkSize(wr, LwoFile.layrTag, layrOff);
            pntsOff = writeChunkValue(wr, LwoFile.pntsTag, 0);
            Vector startsTriIdx = new Vector();
            int vtxCt2 = 0, triCt = 0, triCt2, c2;
            pf = sceneGraph.partHead;
            while (pf != null) {
               IntBuffer spindleBuffer = pf.buffer;
               for (c2 = 0; c2 < pf.opaqueCount + pf.translucentCount; c2++) {
                  int part = pf.opaqueStart + c2;
                  if (c2 >= pf.opaqueCount) part = pf.translucentStart + (c2 - pf.opaqueCount);
                  if ((int) sceneGraph.renderData.getPartIndex(part) != groupCt) continue;
                  triCt2 = clampCount(pf,
                     sceneGraph.renderData.getInstanceSize(part),
                     tri2PixRatio, qualityScale);
                  sceneGraph.renderData.copyMatrix(part, trfMx, 16);
                  MatrixUtil.multiply(trfMx, 0,
                     trfMx, 16, localMatrix, 0);
                  startsTriIdx.add(vtxCt2++, triCt);
                  for (int i = 0; i < triCt2; i++) {
                     PackedBufferUtil.unpackPositions(
                        trfMx, 16, spindleBuffer, i);
                     VectorMath.transformPoint(trfMx, 20, trfMx, 0, trfMx, 16);
                     wr.writeFloatBE(trfMx[20]);
                     wr.writeFloatBE(trfMx[21]);
                     wr.writeFloatBE(-trfMx[22]);
                  }
                  triCt += triCt2;
               }
               pf = pf.next;
            }
            patchChunkSize(wr, LwoFile.pntsTag, pntsOff);
            vtxCt2 = 0;
            for (int pass = 0; pass < 2; pass++) {
               int polyCt = 0;
               long tag = LwoFile.polsTag;
               if (pass == 1) tag = LwoFile.ptagTag;
               polsOff = writeChunkValue(wr, tag, 0);
               if (tag == LwoFile.polsTag)
                  wr.writeIntBE((int) LwoFile.faceTag);
               else wr.writeIntBE((int) LwoFile.surfTag);
               pf = sceneGraph.partHead;
               while (pf != null) {
                  IntBuffer indices = pf.buffer;
                  for (c2 = 0; c2 < pf.opaqueCount + pf.translucentCount; c2++) {
                     int part = pf.opaqueStart + c2;
                     if (c2 >= pf.opaqueCount)
                        part = pf.translucentStart + (c2 - pf.opaqueCount);
                     if ((int) sceneGraph.renderData.getPartIndex(part) != groupCt) continue;
                     triCt2 = clampCount(pf,
                        sceneGraph.renderData.getInstanceSize(part),
                        tri2PixRatio, qualityScale);
                     c = pfNames.indexOf(sceneGraph.renderData.getNameOf(part));
                     int v2 = 0;
                     if (tag == LwoFile.polsTag)
                        v2 = (Integer) startsTriIdx.get(vtxCt2++);
                     // Visit entries in strides of 23, moving the start back by one each round
                     int i = 0, firstSpind = 23;
                     while (i < triCt2) {
                        for (int spind = firstSpind;
                           (spind < triCt2) && (i < triCt2);
                           i++, spind += 23) {
                           int msk = PackedBufferUtil.activeTriangles(indices, spind, triCt2);
                           for (int t = 0; t < 8; t++) {
                              if ((msk & 0x01010101) != 0) {
                                 int vtx1 = indices.get(spind * 16 + 8 + t);
                                 int vtx2 = indices.get(spind * 16 + 8 + ((t + 1) % 8));
                                 if (tag == LwoFile.ptagTag) {
                                    writeVertexIndex(wr, polyCt);
                                    wr.writeShortBE((short) c);
                                 }
                                 else {
                                    wr.writeShortBE((short) 3);
                                    writeVertexIndex(wr, spind + v2);
                                    writeVertexIndex(wr, vtx1 + v2);
                                    writeVertexIndex(wr, vtx2 + v2);
                                 }
                                 polyCt++;
                              }
                              msk >>= 1;
                           }
                        }
                        firstSpind--;
                     }
                  }
                  pf = pf.next;
               }
               patchChunkSize(wr, tag, polsOff);
            }
         }
         c = 0;
         Iterator colors = materialColors.iterator();
         while (colors.hasNext()) {
            long bicolor = ((Long) colors.next()).longValue();
            long srfOff = writeChunkValue(wr, LwoFile.surfTag, 0);
            writeString(wr, (String) pfNames.get(c++));
            writeString(wr, "");
            VectorMath.unpackBgra(colorBGRA, 0, 0x00000000FFFFFFFFL & bicolor);
            VectorMath.unpackBgra(colorBGRA, 0x04, bicolor >>> 32);
            long fsz = LwoFile.writeChunkValue(wr, LwoFile.colrTag, 0x0C, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[0]));
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[1]));
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[2]));
            LwoFile.patchChunkSize(wr, LwoFile.colrTag, fsz, true);
            fsz = LwoFile.writeChunkValue(wr, LwoFile.diffTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[5]));
            LwoFile.patchChunkSize(wr, LwoFile.diffTag, fsz, true);
            fsz = LwoFile.writeChunkValue(wr, LwoFile.specTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[6]));
            LwoFile.patchChunkSize(wr, LwoFile.specTag, fsz, true);
            fsz = LwoFile.writeChunkValue(wr, LwoFile.lumiTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(colorBGRA[4]));
            LwoFile.patchChunkSize(wr, LwoFile.lumiTag, fsz, true);
            fsz = LwoFile.writeChunkValue(wr, LwoFile.tranTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(1f - colorBGRA[3]));
            LwoFile.patchChunkSize(wr, LwoFile.tranTag, fsz, true);
            fsz = LwoFile.writeChunkValue(wr, LwoFile.glosTag, 0x04, true);
            wr.writeIntBE(Float.floatToIntBits(
               (float) ((Math.sqrt(Math.abs(128f * (1f - colorBGRA[7]) - 1f)) - 2.0) * 0.1)));
            LwoFile.patchChunkSize(wr, LwoFile.glosTag, fsz, true);
            LwoFile.patchChunkSize(wr, LwoFile.surfTag, srfOff);
         }
         LwoFile.patchChunkSize(wr, LwoFile.formTag, formOff);
         formOff = wr.getPosition();
      }
      finally {
         wr.close();
      }
      return formOff;
   }
   
   static Object readSurface(BinaryReader rdr, long chunkEnd, long sel, SceneSink sink) 
   throws IOException
   {
      long fsz;
      float []gleb = new float[16];
      float diff = 1, spec = 0, glos = 0.4f, lumi = 0.1f;
      Object obj;
      System.arraycopy(MaterialKey.defaultColors, 0, gleb, 0, 13);
      String str = readString(rdr);
      if (sel == LwoFile.lwo2Tag) readString(rdr);
      while (rdr.getBytesRead() < chunkEnd) {
         long tag = rdr.readIntBE();
         fsz = rdr.readShortBEAsInt();
         long backRdr = rdr.getBytesRead() + fsz;
         if (tag == colrTag) {
            if (fsz <= 0x04) {
               gleb[0x04] = rdr.readUnsignedByte() / 255f;
               gleb[0x05] = rdr.readUnsignedByte() / 255f;
               gleb[0x06] = rdr.readUnsignedByte() / 255f;
            }
            else {
               gleb[0x04] = Float.intBitsToFloat(rdr.readIntBE());
               gleb[0x05] = Float.intBitsToFloat(rdr.readIntBE());
               gleb[0x06] = Float.intBitsToFloat(rdr.readIntBE());
            }
         }
         else if (tag == diffTag) {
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
            gleb[0x03] = 1f - t;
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
            if (sel == LwoFile.lwo2Tag)
               glos = 1f + (float) Math.pow(2f + 10f * glos, 2);
            else {
               if (glos <= 16) glos = 6;
               else if (glos <= 64) glos = 20;
               else if (glos <= 256) glos = 50;
               else glos = 80;
            }
         }
         rdr.skip((int) (backRdr - rdr.getBytesRead()));
      }
      gleb[0x00] = gleb[0x04] * lumi;
      gleb[0x01] = gleb[0x05] * lumi;
      gleb[0x02] = gleb[0x06] * lumi;
      gleb[0x08] = gleb[0x04] * spec;
      gleb[0x09] = gleb[0x05] * spec;
      gleb[0x0A] = gleb[0x06] * spec;
      gleb[0x04] *= diff;
      gleb[0x05] *= diff;
      gleb[0x06] *= diff;
      gleb[0x0C] = 1 - (glos / 128f);
      obj = sink.findMaterial(str);
      if (obj == null) {
         obj = sink.getOrAddMaterial(str, gleb, 0, 4, 8, 12);
      }
      else
         obj = sink.updateMaterial(obj, gleb, 0, 4, 8, 12);
      return obj;
   }

   static String readString(BinaryReader inputStream) throws IOException
   {
      int chrRead, i = 0;
      StringBuilder tag = new StringBuilder();
      do {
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

   static void readClipList(BinaryReader rdr, long chunkEnd, SceneSink sink, Vector matVector)
      throws IOException
   {
      float []colorBGRA = new float[16];
      while (rdr.getBytesRead() < chunkEnd) {
         String name = readString(rdr);
         VectorMath.unpackRgba(colorBGRA, 0, rdr.getBytesRead());
         matVector.add(sink.getOrAddMaterial(name,
            colorBGRA, 0, 4, 8, 12));
      }
   }

    static void writeString(BinaryWriter wr, String tag)
    throws IOException
    {
       wr.writeAscii(tag);
       wr.writeByte((byte) 0);
       if (tag.length() % 2 == 0)
          wr.writeByte((byte) 0);
    }

}

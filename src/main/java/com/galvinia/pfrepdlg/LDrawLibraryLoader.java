/*
 * Loads 3D models and parts into a PfScene and serves as the SceneSink that the format parsers
 * call back into. loadPart resets the per-load state and calls loadFile, which tries each
 * non-empty slot of the static pathPrefixes table in order. For each slot it downloads remote
 * files or archives into cacheDir, opens entries inside jar, tar or rar archives, and hands the
 * resulting stream to loadStream, which picks a parser by extension. The parsers call back
 * setVertex, addPolygon, addFaceIndices, addPart and the rest, which fill a TriMesh kept in each
 * MaterialKey's userData and created lazily by createCachePart; endObject then compresses those
 * meshes and adds transformed nodes to the scene. Nested part references recurse through addPart,
 * loadStream and loadFile, so rootPart, currentPath, matrix and the open meshes are saved before
 * each level and restored after it, while progressValues and abortFlag are shared with other
 * threads for progress display and cancellation.
 */
package com.galvinia.pfrepdlg;

import android.app.AlertDialog;
import android.content.Context;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.buf3d.StringIds;
import com.galvinia.ldraw.DxfParser;
import com.galvinia.ldraw.LDrawLoader;
import com.galvinia.ldraw.Loader3ds;
import com.galvinia.ldraw.LwoFile;
import com.galvinia.ldraw.LDrawModelParser;
import com.galvinia.ldraw.MtlLoader;
import com.galvinia.ldraw.ObjLoader;
import com.galvinia.ldraw.OffLoader;
import com.galvinia.ldraw.PlyLoader;
import com.galvinia.ldraw.SceneSink;
import com.galvinia.ldraw.StlLoader;
import com.galvinia.pfrep.MaterialKey;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrep.TransformNode;
import com.galvinia.pfrep.TriMesh;
import com.galvinia.util.io.DeviceUtils;
import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;
import com.galvinia.util.tar.TarArchive;
import com.galvinia.util.tar.TarEntry;
import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class LDrawLibraryLoader implements SceneSink {

	/**
	 * Static, so every constructor call overwrites it with the URL-encoded address of the official
	 * complete update archive.
	 */
	public static String encodedUpdateUrl;

	/**
	 * Size in MB of the direct buffer from the last allocateBuffers call that allocated; static,
	 * so it is shared by all instances.
	 */
	public static int allocatedMb;

	/**
	 * Display names that pair by index with sourcePartsUrls and sourcePrimitivesUrls; index 0 has
	 * empty URLs in both tables.
	 */
	public static final CharSequence[] sourceNames = { "0-None", "1-Tente", "2-Exin-Castillos", "3-VexIQ" };
	/**
	 * The "!/" separates the archive address from the folder inside it, which loadFile turns into
	 * an archive URI and a cached local copy.
	 */
	public static final String[] sourcePartsUrls = { 
		"",
		"http://downloads.example/download/LDrawTente_Ultima.zip!/parts",
		"http://downloads.example/download/exincastillos.piezas.cpc.zip!/exincastillos/parts",
		"http://vexparts.example/snapcadunoff/snapcadunoff.zip!/VEXIQ Snapcad parts package - 2016-01-07/parts",
	};
	public static final String[] sourcePrimitivesUrls = { 
		"",
		"http://downloads.example/download/LDrawTente_Ultima.zip!/p",
		"http://downloads.example/download/exincastillos.piezas.cpc.zip!/exincastillos/p",
		"http://vexparts.example/snapcadunoff/snapcadunoff.zip!/VEXIQ Snapcad parts package - 2016-01-07/p",
	};

	/**
	 * Search order for loadFile: slots are tried from index 0 upward and empty strings are
	 * skipped. In the shown code, slot 0 holds the file prefix of the last opened archive, 1 the
	 * local folder of the top-level model, 2 and 3 official parts and primitives, 4 and 5
	 * unofficial ones, 6 a lookup used for lxf scenes, 9 the remote folder of the top-level model,
	 * and 10 the app package's raw resources. Slots 2 to 8 are only used for .dat names.
	 */
	static String pathPrefixes[] = { "", "", "", "", "", "", "", "", "", "", "", "" };

	/**
	 * Limit passed to the last allocateBuffers call that allocated; releaseBuffers resets it to
	 * -1.
	 */
	static int lastLimit = -1;

	/**
	 * First slot after the library range 2..8; the same slot holds the remote base folder of the
	 * top-level model.
	 */
	private static final int PATH_PREFIX_OFS = 9;

	/**
	 * Type given by the last beginObject; endObject resets it to 0, so callers read it before
	 * calling endObject.
	 */
	int pendingType;
	/**
	 * Counts loadFile calls since loadPart, so it equals 1 only while the top-level file is being
	 * opened and parsed; loadStream uses this for the STL retry and loadFile uses it for lastUrl.
	 */
	int rootLoadCount;
	File cacheDir;
	File filesDir;
	/**
	 * Cache files modified after this moment were written by the current load and are reused even
	 * when caching is off.
	 */
	long lastLoadStart;
	/**
	 * Nesting depth of loadFile; progress for depth 1 goes to slots 0 and 1, deeper work goes to
	 * slots 2 and 3, and only depths 1 and 2 get a buffered stream.
	 */
	int loadDepth;
	/**
	 * Innermost stream being parsed; abort closes it so a blocked read returns.
	 */
	ProgressInputStream activeStream;
	/**
	 * Prefix slot at which the last loadFile stopped, whether or not it found a file; addPart uses
	 * it to classify the sub-part.
	 */
	int foundPrefixIdx;
	protected int[] polyIndices;
	/**
	 * Material used whenever a callback passes null; a nested loadStream swaps in the parent
	 * material and restores the old one afterward.
	 */
	MaterialKey rootPart;
	public long verticesCompressed;
	public String currentPath;
	public String currentFileName;
	public String statusText;
	/**
	 * Four native-order longs in direct memory: done and total of the main load at 0 and 1, and of
	 * nested loads or compression at 2 and 3.
	 */
	public final LongBuffer progressValues;
	/**
	 * Shared direct buffer from allocateBuffers; downloads stream through it in 16 KiB chunks.
	 */
	public ByteBuffer polyBuffer;
	public IntBuffer intBuffer;
	public ShortBuffer shortBuffer;
	public long compressNanos;
	public long compressMillis;
	public long startTime;
	public long endTime;
	public long verticesPerSecond;
	public String suffix;
	public final LoaderOptions options;
	/**
	 * Receives the three vertex indices of each triangle cut off by splitTriFromPolyi.
	 */
	final int[] triIndices;
	/**
	 * Placement applied to compressed meshes in endObject; it starts as identity, and addPart
	 * saves it before a sub-part and restores it afterward.
	 */
	final float[] matrix;
	/**
	 * Scratch space: the three triangle corners sit at offsets 0, 4 and 8 and the polygon normal
	 * at 12.
	 */
	final float[] tempMatrix;
	/**
	 * Set by abort, possibly from another thread, and polled by the download, search and parsing
	 * loops.
	 */
	final AtomicBoolean abortFlag;
	public String errorMessage;
	/**
	 * Set only for the top-level file when it is opened through a URLConnection.
	 */
	public String lastUrl;
	public PfScene scene;

	public LDrawLibraryLoader(PfScene scene) {
		try { 
			// An encoding failure is ignored, which leaves the previous value in place.
			encodedUpdateUrl = URLEncoder.encode("http://www.ldraw.org/library/updates/complete.zip", "UTF-8"); 	
		} 
		catch (Exception ex) {}
		statusText = "Processing, please wait";
		// 32 bytes hold exactly the four progress longs.
		progressValues = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asLongBuffer();
		polyBuffer = null;
		intBuffer = null;
		shortBuffer = null;
		compressNanos = 0L;
		compressMillis = 0L;
		startTime = 0L;
		endTime = 0L;
		verticesPerSecond = 0L;
		suffix = null;
		options = new LoaderOptions(this);
		triIndices = new int[4];
		matrix = new float[16];
		tempMatrix = new float[16];
		abortFlag = new AtomicBoolean();
		errorMessage = "";
		lastUrl = null;
		this.scene = scene;
		MatrixUtil.setIdentity(matrix, 0);
	}

	/**
	 * Slots are addressed with an offset of 7, so index 0 reads slot 7 and index 2 reads slot 9,
	 * the same mapping used by setPathPrefix.
	 */
	public static String getPathPrefix(int index) {
		return pathPrefixes[index + 7];
	}

	/**
	 * Splits on both separators, so "parts\..\x.dat" and "parts/../x.dat" both return true;
	 * loadFile refuses to resolve such names.
	 */
	private static boolean hasParentSegment(String name) {
		for (String segment : name.replace('\\', '/').split("/")) {
			if (segment.equals(".."))
				return true;
		}
		return false;
	}

	/**
	 * Builds a relative cache path of the form "bucket/name". The scheme, any archive prefix and
	 * the leading slashes are dropped, separators become dots, and an 11-bit hash folder is
	 * prepended. For example, "jar:file:/c/a.zip!/parts/3001.dat" keeps "parts/3001.dat" and
	 * becomes "<hash>/parts.3001.dat".
	 */
	public static String cacheFileName(String name, File cacheDir)
	{
		name = name.replace('\\', '/');

		// A path that already lies inside cacheDir is cut back to the text after its last '!' or,
		// failing that, from its last '/', so cached files map to short keys.
		if (cacheDir!=null && name.contains(cacheDir.toString()))		
		{			
			name = name.replace(cacheDir.toString(), "");

			int pos = name.lastIndexOf('!');

			if (pos>=0)
				name = name.substring(pos+1);
			else
			{
				pos = name.lastIndexOf('/');

				if (pos>=0)
					name = name.substring(pos);				
			}
		}

		// Rewriting online folder URLs into archive entries gives a part fetched online the same
		// cache name as the same part read from the downloaded archive.
		name = name.replace("http://www.ldraw.org/library/official/","jar:http://www.ldraw.org/library/updates/complete.zip!/ldraw/")
				   .replace("http://www.ldraw.org/library/unofficial/","jar:http://www.ldraw.org/library/unofficial/ldrawunf.zip!/ldraw/");

		// Eliminar texto incompatible
		// eliminar base url
		int afterBang = name.lastIndexOf('!') + 1; // +1 porque si no lo encuentra con lo que nos vamos al inicio del arhivo
		// lastIndexOf returns -1 when the character is absent, so the +1 yields 0, the start of
		// the name.
		int afterColon = name.lastIndexOf(':') + 1;
		int pathStart = Math.max(afterBang, afterColon);
		pathStart = Math.max(0,pathStart);
		// Skips the "//" after a scheme, so "host/dir/a.zip" is kept rather than
		// "//host/dir/a.zip".
		if (name.startsWith("//", pathStart)) pathStart += 2;
		if (name.startsWith("/", pathStart)) pathStart++;
		int cut = Math.max(pathStart, afterColon);
		cut = Math.max(0,cut);
		name = name.substring(cut);
		//
		name = name.replace('/', '.');
		name = name.replace('?', '_');
		name = name.replace('%', '_');

		// The mask keeps the bucket in 0..2047, so cached files are spread over at most 2048
		// folders.
		int hash = (name.hashCode() & 0x7ff);

		name = new StringBuilder().append(hash).append("/").append(name).toString();

		return name;
	}

	public static void setPathPrefix(int index, String value) 
	{
		// Null is stored as an empty string, which loadFile treats as a slot to skip.
		pathPrefixes[index + 7] = (value == null) ? "" : value;
	}

	/**
	 * Adds a placeholder node of type 4 and returns 1 even when no scene is set.
	 */
	@Override
	public int addEmptyNode() {
		if (scene != null)
			scene.addPart(null, null, null, null, null, 0).type = 4;
		return 1;
	}

	/**
	 * Parses one stream with the parser chosen by extension and returns that parser's status, or 0
	 * for an abort, a missing dot or an unknown extension. A null input makes loadFile resolve the
	 * name instead. When fileExt is null the extension is taken from the name; for "model.ldr.gz"
	 * the stream is gunzipped and the extension becomes "ldr".
	 */
	int loadStream(InputStream input, String fileName, Object parent, String fileExt) {
		int status;
		
		if (scene==null || abortFlag.get())
			return 0;
		
		if (input==null)
			status = loadFile(fileName,parent);
		else 		
		{		
			String ext = fileExt;
	
			if (ext==null)
			{
				int pos = fileName.lastIndexOf('.');
	
				if (pos>0)
					ext = fileName.substring(pos+1,fileName.length());
	
				// If creating the GZIP stream fails, the raw input is kept but the inner extension
				// is still used.
				if (pos>0 && ext.equalsIgnoreCase("gz") && !(input instanceof GZIPInputStream)) {
	
					try { 
						input = new BufferedInputStream(new GZIPInputStream(input));
					}
					catch (Exception ex) {						
					} 
	
					int pos2 = fileName.lastIndexOf('.',pos-1);
	
					if (pos2>0)
						ext = fileName.substring(pos2+1,pos);
				}
	
				if (pos<0)
					return 0;
			}
	
			// rootPart and currentPath are restored after parsing, so a nested file does not
			// change the state seen by the file that referenced it.
			MaterialKey oldPart = rootPart;
			
			if (parent!=null)
				rootPart = (MaterialKey)parent;
	
			String oldPath = currentPath;
			currentPath = fileName;
	
			if (ext.equalsIgnoreCase("3ds") || ext.equalsIgnoreCase("prj")) {
				status = Loader3ds.load3ds(input, 0, this);
			}
			else	
			if (ext.equalsIgnoreCase("l3b") || ext.equalsIgnoreCase("ldr") || ext.equalsIgnoreCase("dat") || ext.equalsIgnoreCase("mpd"))  {
				// Each parseModel call returns the model name that opens the next section, or null
				// at the end. The nodes collected in scene.nodeHead during a call are hung under
				// the model named by the previous call, and the first name becomes the main model.
				String mainModel = null;
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));

				String currentModel = null;
	
				while (true) {
					status = -1;

					Object obj;

					try {
						obj = LDrawLoader.parseModel(reader, 0, this);
						
						if (obj!=null)
							scene.nodeHead = PfScene.reverseList(scene.nodeHead);
					}
					catch (Exception ex) { break; }
					
					if (currentModel!=null)
					{
						// Read before endObject, which resets pendingType to 0.
						int type = pendingType;

						endObject(null);
	
						// A model that addPart already registered under this lowercased name is
						// reused, so earlier references to it get its contents.
						TransformNode modelNode = (TransformNode)scene.nodesByName.get(currentModel);
						
						if (modelNode== null) 
						{							
							modelNode = new TransformNode(); 									
							scene.nodesByName.put(currentModel, modelNode);																			
						}

						// A model whose only child is an empty placeholder gets the objects one level down
						if (modelNode.firstChild!=null && modelNode.firstChild.firstChild == null && modelNode.firstChild.next == null)
						{
							modelNode.firstChild.firstChild = scene.nodeHead;
							if (type==0)
								type = 2;
							modelNode.type = type;
						}
						else
						{
							modelNode.firstChild = scene.nodeHead;
							if (type==0)
								type = 2;
							modelNode.type = type;
						}						
	
						modelNode.label = currentModel;
						
						// Cleared so the next section starts with an empty node list.
						scene.nodeHead = null;
					}
					else
					if (obj != null)
					{							
						// Lowercased like the keys used in addPart, so a reference to the same
						// model name in any case finds this node.
						mainModel = ((String)obj).toLowerCase(Locale.getDefault());
										
						if (!scene.nodesByName.containsKey(mainModel)) 
						{
							scene.nodesByName.put(mainModel,new TransformNode());
						}
	
						TransformNode modelNode = (TransformNode)scene.nodesByName.get(mainModel);
						
						modelNode.type = 2;
						modelNode.label = mainModel;							
					}					
					
					if (obj != null)
					{
						currentPath = (String)obj;	
						currentModel = currentPath.toLowerCase(Locale.getDefault());					
					}
					
					if (obj == null) {
						status = 0;
						break;
					}
				}
									
				// A main model that is a bare wrapper, with no sibling, material or mesh, is
				// replaced by its children as the scene root.
				if (mainModel!=null) {
					TransformNode toplevel = (TransformNode)scene.nodesByName.get(mainModel);							
	
					if (toplevel.next == null && toplevel.material == null && toplevel.mesh == null)
						scene.nodeHead = toplevel.firstChild;
					else								
						scene.nodeHead = toplevel;							
	
					scene.nodeHead = PfScene.reverseList(scene.nodeHead);
				}	
	
				// Reaching the end of the input counts as success (1); a parser exception leaves
				// -1.
				if (status==0)
					status = 1;	
			}
			else
			if (ext.equalsIgnoreCase("lxfml")) {				
				try {
					status = LDrawModelParser.parseModel(input, this);
				}
				catch (Exception e) {
					e.printStackTrace();
					status = 0;
				}
			}
			else
			if (ext.equalsIgnoreCase("lxf")) {
				// The LXFML entry is read through a pipe filled by a second thread; an archive
				// without such an entry returns 0.
				status = 0;
				
				ZipInputStream zipStream;
				ZipEntry zipEntry;
	
				try {
					zipStream = new ZipInputStream(input);
						
					while (true) {
						zipEntry = zipStream.getNextEntry();
						
						if (zipEntry == null) {
							status = 0;
							break;
						}
						
						if (zipEntry.getName().endsWith("LXFML") || zipEntry.getName().endsWith("lxfml")) {													
							status = LDrawModelParser.parseModel(openZipEntry(zipStream, zipEntry), this);								
							break;
						}
					}
				}
				catch (Exception ex) {
					
				}
			}
			else			
			if (ext.equalsIgnoreCase("ply")) {				
				status = 0;
				
				try {
					status = PlyLoader.loadPly(input, this);
				}
				catch (Exception e) {
					
				}
			}
			else
				if (ext.equalsIgnoreCase("stl")) 
				{
				// Only the top-level file (rootLoadCount 1) goes through tryLoadStl first, and a 0
				// result there triggers a fresh load of the file by name.
				if (rootLoadCount==1) {
					
					status = StlLoader.tryLoadStl(input,0,this);
					
					// Retry the top-level file with the general loader
					if (status==0)						
						try { 
							input.close(); 
							status = loadFile(currentFileName,parent);
						} catch (Exception ex) {}
				}
				else
					status = StlLoader.loadStl(input,0,this);				
			}
			else
				if (ext.equalsIgnoreCase("obj")) 
				{
				status = ObjLoader.loadObj(input,0,this);
			}
			else
				if (ext.equalsIgnoreCase("mtl")) 
				{
				status = MtlLoader.loadMaterials(input,0,this);
			}
			else
				if (ext.equalsIgnoreCase("off")) 
				{
				status = OffLoader.loadOff(input,0,this);
			}
			else
				if (ext.equalsIgnoreCase("lwo"))
				{
				status = LwoFile.loadLwo(input,0,this);				
			}
			else
				if (ext.equalsIgnoreCase("dxf"))
				{
				status = DxfParser.parse(input,this);				
			}	
			else
				status = 0;
				
			rootPart = oldPart;
			currentPath = oldPath;
		}

		return status;
	}

	/**
	 * Returns the result of resizing the mesh, or 1 when there is no mesh or the resize throws.
	 */
	@Override
	public int setVertexCount(Object material, int vertexCount) 
	{
		MaterialKey key = (MaterialKey)material;
				
		if (key==null)
			key = rootPart;
												
		// Meshes are created on first use by any callback, named after currentPath and the
		// material.
		if (key.userData==null) 
		{
			key.userData = createCachePart(currentPath,key);			
		}		
				
		TriMesh part = (TriMesh)key.userData;
		
		if (part!=null)
		{
			try {
				return part.resize(vertexCount);
			}
			catch (Exception ex) {				
			}
		}
		
		return 1;
	}

	@Override
	public int setVertex(Object material, int index, float x, float y, float z) 
	{
		MaterialKey key = (MaterialKey)material;
				
		if (key==null)
			key = rootPart;
												
		if (key.userData==null) 
		{
			key.userData = createCachePart(currentPath,key);			
		}		
				
		// A null mesh, after an abort or a failed creation, gives -1.
		TriMesh part = (TriMesh)key.userData;
		
		if (part!=null)
			return part.setVertex(index,x,y,z);
		else
			return -1;		
	}

	/**
	 * Reads corner positions by index from the source material's mesh, triangulates the polygon
	 * and appends the triangles as new vertices to the destination mesh. When both materials are
	 * the same, addFaceIndices handles it. A negative count flips the winding. A closed
	 * destination returns -2 if it has colors, else -1, and a missing mesh returns 0.
	 */
	@Override
	public int addFaceGroup(Object source, Object material, int[] indices, int offset, int count) {
		
		int result;

		if (source == material)
			return addFaceIndices(material, indices, offset, count);

		MaterialKey sourceKey = (MaterialKey)source;
		MaterialKey destKey = (MaterialKey)material;

		if (sourceKey==null)
			sourceKey = rootPart;

		if (destKey==null)
			destKey = rootPart;

		if (destKey.userData==null) 
		{
			destKey.userData = createCachePart(currentPath,destKey);	
		}

		TriMesh part = (TriMesh)sourceKey.userData;
		TriMesh dest = (TriMesh)destKey.userData;

		if (dest!=null && part!=null) 
		{
			if (!dest.isClosed())
			{
				boolean reverse = options.reverseWinding!=0;

				if (count < 0)
				{
					count=-count;
					reverse = !reverse;
				}				

				// The normal at tempMatrix offset 12 is only needed for polygons with more than
				// three corners.
				if (count > 3)
				{
					VectorMath.indexedPolygonNormal(tempMatrix, 12,part.buffer, 16, indices, offset, count, tempMatrix);
					result = 1;
				}
				else
					result=1;
					
				// Each split removes one corner, passing count-- to the splitter, until the
				// splitter returns 0 or adding a face returns anything other than 1.
				while (result == 1)
				{
					int tri = PfScene.splitTriFromPolyi(part.buffer, 16, indices, offset, count--, null, tempMatrix);

					if ( tri == 0)
						break;

					// With corners A, B and C at offsets 0, 4 and 8, the default emits C, B, A;
					// reverse winding emits A, B, C.
					if (reverse)
						result = dest.addFaceFromVertices(tempMatrix, 0, tempMatrix, 4, tempMatrix, 8);
					else
						result = dest.addFaceFromVertices(tempMatrix, 8, tempMatrix, 4, tempMatrix, 0);
				}				

				return result;
			}
			else
			{
				if (dest.hasColors)
					result = -2;					
				else
					result = -1;
			}								
		}
		else
			result = 0;

		return result;
	}	

	/**
	 * Same triangulation as addFaceGroup, but it takes corner coordinates directly from positions
	 * with the given stride and uses clipEar to cut off one triangle per pass.
	 */
	@Override
	public int addPolygon(Object material, final float[] positions, int stride, int count) 
	{
		MaterialKey key = (MaterialKey)material;
				
		if (key==null)
			key = rootPart;
												
		if (key.userData==null) 
		{
			key.userData = createCachePart(currentPath,key);			
		}		
				
		TriMesh part = (TriMesh)key.userData;
		
		int result;
				
		if (part==null)
			result = 0;
		else 
		{
			if (!part.isClosed())
			{
				boolean reverse = options.reverseWinding!=0;
				
				if (count < 0)
				{
					reverse = !reverse;
					count=-count;
				}
				
				if (count > 3)
				{
					VectorMath.polygonNormal(tempMatrix, 12,positions, stride, count);
					result = 1;
				}
				else
					result = 1;
					
				while (result == 1) 
				{
					if (!VectorMath.clipEar(positions, stride, count--, tempMatrix))
						break;
					
					if (reverse)
						result = part.addFaceFromVertices(tempMatrix, 0, tempMatrix, 4, tempMatrix, 8);
					else
						result = part.addFaceFromVertices(tempMatrix, 8, tempMatrix, 4, tempMatrix, 0);
				}

				return result;
			}
			else
			{
				if (part.hasColors)
					result = -2;					
				else
					result = -1;
			}								
		}		
		
		return result;
	}

	@Override
	public int updateMaterial(Object material, float[] colors, int ambientOffset,
			int diffuseOffset, int specularOffset, int shininessOffset) 
	{
		return scene.updateMaterial(material,colors,ambientOffset,diffuseOffset,specularOffset,shininessOffset);
	}

	/**
	 * Adds faces whose indices refer to vertices already in this material's mesh. A negative count
	 * flips the winding, and polygons are split into triangles. It returns the last addTriangle
	 * result, 0 with no mesh, or -1 or 0 when copying the root vertices fails.
	 */
	@Override
	public int addFaceIndices(Object material, int[] indices, int offset,int count) 
	{
		int result;

		MaterialKey key = (MaterialKey)material;
		if (key==null)key = rootPart;

		if (key.userData==null) 
		{
			key.userData = createCachePart(currentPath,key);	
		}

		TriMesh mesh = (TriMesh)key.userData;

		if (mesh!=null) 
		{
			// Indices beyond this mesh refer to the root mesh's vertices
			if (key!=rootPart && rootPart.userData!=null) 
			{
				// Example: a mesh with 4 vertices and indices {2, 7, 9} gives a maximum of 9,
				// which is at least 4, so the root vertices are copied in first.
				int maxIndx = indices[0+offset];						

				for (int i = 1; i < count; i++) 
				{
					if (indices[i+offset] > maxIndx)
						maxIndx = indices[i+offset];												
				}

				if (maxIndx >= mesh.getVertexCount()) {
					TriMesh root = (TriMesh)rootPart.userData;

					try {
						if ((mesh.copyFrom(root)) < 0)
							return -1;
					}
					catch (Exception ex) {
						ex.printStackTrace();
						return 0;
					}
				}
			}	

			boolean reverse = options.reverseWinding!=0;

			if (count < 0)
			{
				count=-count;
				reverse = !reverse;
			}

			// Any count other than 3 goes through the splitter; triIndices receives each triangle,
			// and the loop returns when no triangle is left.
			if (count!=3)
			{
				VectorMath.indexedPolygonNormal(tempMatrix, 12,mesh.buffer, 16, indices, offset, count, tempMatrix);

				result = 1;

				while (true)
				{
					int tri = PfScene.splitTriFromPolyi(mesh.buffer, 16, indices, offset, count--, triIndices, tempMatrix);

					if ( tri == 0)
						return result;

					if (reverse)
						result = mesh.addTriangle(triIndices[2] , triIndices[0] , triIndices[1]);
					else
						result = mesh.addTriangle(triIndices[2] , triIndices[1] , triIndices[0]);						
				}
			}
			else						
			{								
				// A plain triangle is stored in reversed order (2, 1, 0) unless reverse winding is
				// set.
				if (reverse)
					result = mesh.addTriangle(indices[2+offset] , indices[0+offset] , indices[1+offset]);
				else
					result = mesh.addTriangle(indices[2+offset] , indices[1+offset] , indices[0+offset]);						
			}
		}
		else
			result = 0;

		return result;
	}	

	/**
	 * Resolves a name against each non-empty prefix slot until a stream opens. A remote file or
	 * archive is first copied into cacheDir, an archive entry is opened directly, and anything
	 * else is opened as a URL. A failing slot moves the search to the next one. On success it
	 * returns loadStream's status, and it returns -1 when nothing was found or the load was
	 * aborted.
	 */
	int loadFile(String fileName, Object parent) {

		rootLoadCount++;
		loadDepth++;

		String oldStatus = statusText;

		statusText = "Searching " + WallpaperHelper.getFileName(fileName);

		boolean isDat = fileName.toLowerCase(Locale.getDefault()).endsWith(".dat");

		int prefixIdx = 0;

		String uri = fileName;

		int fileSize = 0;
		String ext = null;
		URL url = null;

		InputStream stream;

		while(true)
		{
			// A name containing ".." is never looked up, so it ends as not found.
			if (hasParentSegment(fileName))
			{
				stream = null;
				break;
			}

			if (prefixIdx<pathPrefixes.length && pathPrefixes[prefixIdx].length()==0)
			{				
				prefixIdx++;
				continue;
			}

			String path = fileName;

			// The library slots only receive lowercased .dat names; any other name jumps to the
			// first non-empty slot from 9 on.
			if (prefixIdx>=2 && prefixIdx<PATH_PREFIX_OFS)
			{
				if (isDat)
					path = fileName.toLowerCase(Locale.getDefault());
				else
				{
					// Library prefixes only hold .dat parts
					for (prefixIdx = PATH_PREFIX_OFS; prefixIdx < pathPrefixes.length; prefixIdx++)
					{
						if (pathPrefixes[prefixIdx].length() != 0)
							break;
					}
				}
			}

			if (prefixIdx>=pathPrefixes.length)
			{
				stream = null;
				break;
			}

			// Slot 6 takes the bare part number, so "3001.dat" is requested as "3001" and forced
			// to the dat parser.
			if (prefixIdx==6 && path.endsWith(".dat"))
			{
				path = path.substring(0,path.length()-4);
				ext = "dat";
			}
			else
			if (pathPrefixes[prefixIdx].charAt(pathPrefixes[prefixIdx].length()-1)=='/')
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
			}
			else
			if (path.charAt(0)!='/')
				path = new StringBuilder().append('/').append(path).toString();

			uri = (pathPrefixes[prefixIdx] + path).replace('\\', '/');

			stream = null;

			boolean nextPrefix = true;

			try {
				boolean archive = uri.startsWith("jar:http") || uri.startsWith("jar:ftp") || 
					uri.startsWith("tar:http") || uri.startsWith("tar:ftp") ||
					uri.startsWith("rar:http") || uri.startsWith("rar:ftp");

				boolean archGz = false;

				if (archive  || (uri.startsWith("http") || uri.startsWith("ftp"))) {

					// A plain remote URL containing "!/" gets a scheme from the four characters
					// before it (.rar gives rar:, .tar gives tar:, anything else gives jar:), and
					// pos moves by the four added characters.
					int pos = uri.indexOf("!/");

					if (pos<=0)
						pos = uri.length();
					else
					if (!archive)
					{
						String archiveExt = uri.substring(pos - 4, pos);

						if (archiveExt.equalsIgnoreCase(".rar")) {
							uri = "rar:" + uri;
						}
						else
						if (archiveExt.equalsIgnoreCase(".tar")) {
							uri = "tar:" + uri;
						} 
						else
							uri = "jar:" + uri;

						pos+=4;

						archive=true;										
					}

					String archName;

					// substring(4, pos) drops the four-character scheme and the entry path,
					// leaving the archive address.
					if (archive)
						archName = uri.substring(4,pos);
					else
						archName = uri;

					archGz = archName.endsWith("tar.gz");				

					File cacheFile = new File(cacheDir, cacheFileName(archName,cacheDir));

					boolean zipFile = archName.endsWith(".zip");

					boolean useCached = options.useCache;

					boolean alreadyExists = cacheFile.exists();

					// A file cached during this load is reused even without the cache option
					if (!useCached && alreadyExists && cacheFile.lastModified() >= lastLoadStart)
						useCached = true;

					long expectedSize = -1;

					// expectedSize above 0 marks a usable local copy. Zip archives also look in
					// filesDir, which becomes the download target for library slots. For slot 2,
					// an existing cached primitives copy ("parts/" replaced by "p/") moves the
					// search to slot 3 without downloading.
					if (useCached || zipFile)
					{									
						if (alreadyExists)
						{					
							expectedSize = cacheFile.length();			
						}
						else
						if (zipFile)
						{
							File file = new File(filesDir, cacheFileName(archName,filesDir));
							
							if (file.exists()) {
								expectedSize = file.length();							
								cacheFile = file;
							}
							else
							if (prefixIdx>=2 && prefixIdx<PATH_PREFIX_OFS)
								cacheFile = file;
						}
						else
						if (prefixIdx==2)
						{
							File file = new File(cacheDir, cacheFileName(archName.replace("parts/","p/"), cacheDir));
							
							if (file.exists())
							{
								prefixIdx++;
								expectedSize = 1;
								cacheFile = file;
							}
						}
					}

					// The download goes into "tmp.tmp" beside the cache file and is renamed only
					// when it is complete and non-empty, so a half-written file is never taken as
					// the cache.
					if (expectedSize<=0 && options.allowDownload) {
						
						url = new URL(archName);

						URLConnection connection = url.openConnection();
						connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

						connection.setConnectTimeout(zipFile?3000:2500);
						connection.setReadTimeout(zipFile?10000:8000);
						
						// Without a Content-Length header the progress total starts at 32 KiB.
						long total = 1024 * 32;
						
						try {
							String len = connection.getHeaderField("Content-Length");
							if (len!=null)
								total = Long.parseLong(len);
						}
						catch (Exception ex) {}																

						try {
							InputStream archStream = connection.getInputStream();								

							cacheFile.getParentFile().mkdirs();																
							File tempFile = new File(cacheFile.getParentFile(),"tmp.tmp");								
							tempFile.delete();
							
							FileOutputStream fileOutStream = new FileOutputStream(tempFile);
							statusText = "Downloading " + WallpaperHelper.getFileName(archName);
																	
							updateProgress(0,total,archive,false);			

							try {
								// polyBuffer must exist before the copy loop, which reads into it
								// in chunks of at most 16384 bytes.
								allocateBuffers(options.percentMemory);
								
								ReadableByteChannel rbc = Channels.newChannel(archStream);
								FileChannel channel = fileOutStream.getChannel();
								
								long off = 0;

								((Buffer) polyBuffer).clear().limit(16384);									

								while (true)
								{										
									long n = rbc.read(polyBuffer);

									if (n <= 0)
										break;

									if (abortFlag.get())
										break;

									((Buffer) polyBuffer).flip();

									int written;

									// Writes repeat until the channel accepts no more bytes from
									// the flipped buffer.
									do {											
										written = channel.write(polyBuffer);
									} 
									while (written != 0);
																							
									// The announced size was too small; keep the progress bar moving
									if (off + n > total) {
										// Example: with total 32768 and 40000 bytes received,
										// total grows to 65536.
										total = (long) (total + 32768.0F);
									}

									off += n;									

									updateProgress(off,total,archive,false);			

									((Buffer) polyBuffer).clear().limit(16384);																				
								}																																		
							}
							catch (Exception ex) {
								// A failed read counts as an abort only when the bytes on disk
								// differ from the expected total; for example, 50000 of 50000
								// bytes is kept.
								abortFlag.set(tempFile.length() != total);
							}
							finally {
								fileOutStream.close();
								archStream.close();
							}
							
							if (abortFlag.get())
							{
								cacheFile.delete();
								tempFile.delete();
								
								System.out.println("File " + tempFile.toString() +" deleted!");
							}
							else
							if (tempFile.length() > 0)
								tempFile.renameTo(cacheFile);								
						}
						catch (Exception ex) {
							if (url!=null)
								System.out.println("File " + url.toString() +" no found");
						}														
					}
					
					if (archive) {
						// The remote archive in the URI is replaced by its local copy, e.g. "jar:"
						// + archName + "!/" becomes "jar:file:" + the cache path + "!/". Outside
						// the library slots that prefix is stored in slot 0, so later references
						// are first searched in the same archive.
						String prot = uri.substring(0,4);
						String filePref = prot+"file:"+cacheFile.getAbsolutePath()+"!/";
						uri = uri.replace(prot+archName+"!/", filePref);
						
						if (prefixIdx<2 || prefixIdx>=PATH_PREFIX_OFS)
							pathPrefixes[0] = filePref;
					}
					else
					{
						pathPrefixes[0] = "";
						uri = "file:" + cacheFile.getAbsolutePath();							
					}
				}
						
				if (archive)
				{							
					// tar and rar archives, and jar archives without a named entry, are opened
					// here; a jar URI with an entry falls through to the URL connection below.
					int pos = uri.indexOf("!/");
					String archFile = uri.substring(pos + 2);

					if (archFile.length()==0 || !uri.startsWith("jar:"))
					{
						// No entry given: take the first supported model in the archive
						if (archFile.length()==0)
						{
							// Entry names are tested with String.matches, so an explicit tar or
							// rar entry name is also applied as a regular expression.
							archFile = ".*(?i)(lwo|3ds|prj|mpd|ldr|dat|l3b|stl|obj|off|dxf|ply|lxfml|lxf)$";
						}

						if (uri.startsWith("tar:file"))
						{
							TarArchive tarArchive;
							
							if (archGz)
								tarArchive = new TarArchive(new GZIPInputStream(new FileInputStream(uri.substring(9, pos))));																	
							else
								tarArchive = new TarArchive(new FileInputStream(uri.substring(9, pos)));																	

							String entryName = null;
							TarEntry entry;

							do {
								entry = tarArchive.getNextEntry();

								if (entry == null)
									break;

								entryName = entry.getName();
							} while (!entryName.matches(archFile));

							// No matching entry closes the archive and throws, which moves the
							// search to the next slot.
							if (entry == null) {
								tarArchive.close();
								throw new Exception();
							}

							// The URI now names the matched entry, so loadStream receives its real
							// file name; ext is set separately from the entry name.
							uri = new StringBuilder(uri.substring(0, pos + 2)).append(entryName).toString();								
							fileSize = (int)entry.getSize();

							int dot = entryName.lastIndexOf('.');

							if (dot >= 0)
								ext = entryName.substring(dot + 1);

							stream = tarArchive;
						}
						else
						if (uri.startsWith("rar:file:"))
						{
							Archive rarArchive = new Archive(new File(uri.substring(9, pos)));
							String zname = null;
							FileHeader entry;

							do {
								entry = rarArchive.nextFileHeader();

								if (entry == null)
									break;

								zname = entry.getFileName().replace('\\', '/');
							} while (!zname.matches(archFile));

							if (zname == null)
								throw new Exception();

							uri = new StringBuilder(uri.substring(0, pos + 2)).append(zname).toString();
							stream = rarArchive.getInputStream(entry);
							fileSize = (int) entry.getFullUnpackSize();

							int dot = zname.lastIndexOf('.');

							if (dot >= 0)
								ext = zname.substring(dot + 1);
						}
						else
						if (uri.startsWith("jar:file:"))
						{
							JarFile jar = new JarFile(new File(uri.substring(9, pos)));
							String zname = null;
							Enumeration<JarEntry> enu = jar.entries();
							JarEntry entry;

							do {
								entry = enu.nextElement();

								if (entry == null)
									break;

								zname = entry.getName();
							} while (!zname.matches(archFile));

							if (zname == null)
								throw new Exception();

							uri = new StringBuilder(uri.substring(0, pos + 2)).append(zname).toString();
							stream = jar.getInputStream(entry);
							fileSize = (int) entry.getSize();

							int dot = zname.lastIndexOf('.');

							if (dot >= 0)
								ext = zname.substring(dot + 1);
						}
						else
							stream = null;

						nextPrefix = false;
					}
				}

				if (nextPrefix)
				{								
					// file:, http and jar entry URIs are opened here with a 5-second read timeout,
					// and the reported content length becomes the progress total.
					url = new URL(uri);
					URLConnection connection = url.openConnection();
					connection.setReadTimeout(5000);
					connection.connect();

					fileSize = connection.getContentLength();

					stream = connection.getInputStream();
					if (stream!=null && rootLoadCount==1)
						lastUrl = url.toString();						

					nextPrefix = false;
				}
			} catch (Exception ex) {
				// Any failure in this slot, whether download, archive or connection, just moves to
				// the next slot.
				nextPrefix = true;
			}

			if (nextPrefix)
			{
				stream = null;
				prefixIdx++;
			}
			
			if (stream!=null || abortFlag.get())
				break;
		}			
		
		int result;

		if (stream != null && !abortFlag.get()) 
		{			
			// When the top-level .mpd or lxf file came from the remote model folder, that slot is
			// cleared so later part lookups skip it.
			if (prefixIdx==PATH_PREFIX_OFS && (currentFileName.endsWith(".mpd") || scene.isLxf))
				pathPrefixes[PATH_PREFIX_OFS] = "";

			statusText = "Streaming " + WallpaperHelper.getFileName(fileName);
			
			reportProgress(0, fileSize);

			// Only the two outer levels are buffered.
			InputStream input = (loadDepth<=2) ? new BufferedInputStream(stream) : stream;

			// The outer stream is restored after the nested parse, so abort keeps closing the
			// stream that is currently being read.
			ProgressInputStream old = activeStream;
			activeStream = new ProgressInputStream(input, progressValues, loadDepth==1?0:2);

			result = loadStream(activeStream, uri, parent, ext);
			
			try {
				activeStream.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			activeStream = old;
		}
		else
		{
			if (abortFlag.get())
				System.out.println("File " + fileName +" aborted");
			else
				System.out.println("File " + fileName +" not found");
			
			result = -1;
		}
		
		statusText = oldStatus;
		
		if (statusText=="Processing, please wait" && abortFlag.get())
			statusText="Aborted, please wait";

		// Only a cached copy is dropped, never the user's own file at a file: URL
		if (result<0) {
			// The delete is limited to files under cacheDir; when url is null the exception is
			// caught and nothing is deleted.
			try { if (url.getFile().startsWith(cacheDir.getPath() + "/")) new File(url.getFile()).delete(); } catch (Exception ex) {}
		}

		loadDepth--;

		// After a failed search this equals pathPrefixes.length.
		foundPrefixIdx = (prefixIdx>0)?prefixIdx:0;

		return result;
	}

	/**
	 * Compresses an open mesh through scene.compressPart with the current options and returns it,
	 * or returns null when compression yields no vertices or throws; a closed mesh is returned
	 * unchanged. Running totals give verticesPerSecond, e.g. 200000 vertices in 500 ms gives
	 * 400000.
	 */
	TriMesh compressPart(TriMesh mesh) 
	{
		if (!mesh.isClosed())
		{
			mesh.originalVertexCount = mesh.getVertexCount();

			long total = mesh.getVertexCount();
			String oldStatus = statusText;
			statusText = "Compressing, please wait";
			updateProgress(0, total,false, true);

			int vtxCount;

			try
			{
				long startTime = System.nanoTime();			
							
				allocateBuffers(options.percentMemory);			

				// Meshes under 4096 vertices always use level 1.
				int level = (total<4096)?1:options.compressLevel;
				
				vtxCount = scene.compressPart(mesh,options.compressMode,options.precision,level, options.compressOptions, options.compressFlags, options.percentMemory,progressValues);			

				compressNanos = System.nanoTime() - startTime + compressNanos;
				verticesCompressed += total;
				compressMillis = compressNanos / 1000000;

				if (compressMillis>0)
					verticesPerSecond = (long)(verticesCompressed * 1000f / compressMillis);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				vtxCount = 0;
			}

			statusText = oldStatus;

			if (vtxCount==0)
				mesh = null;
		}

		return mesh;
	}

	/**
	 * Opens a TriMesh backed by a ".con" file in cacheDir, named from the path, the current suffix
	 * and, for non-root materials, the 16-digit hex material key. For example, path "a.dat",
	 * suffix "s" and key 255 give "a.dat.s.00000000000000ff" before cacheFileName. If opening
	 * fails, it retries without the cache and then with a temp file deleted on exit. It returns
	 * null once aborted.
	 */
	TriMesh createCachePart(String filePath, MaterialKey material) 
	{
		File cacheFile = null;

		TriMesh part;

		if (abortFlag.get())
			return null;

		// A tolerance of 0 is replaced by 0.1 before any mesh is opened.
		if (options.tolerance==0.f)
			options.tolerance = 0.1f;

		String name = filePath;

		if (suffix!=null) name = new StringBuilder().append(filePath).append('.').append(suffix).toString();

		String matName = cacheFileName((material!=null && material!=rootPart)?
			name+String.format(".%016x", Long.valueOf(material.getKey())):name, cacheDir);

		part = null;

		try {
			File file = new File(cacheDir, matName+".con");
			
			part = new TriMesh();

			try {
				part.open(0, file,options.useCache,options.precision);				
				cacheFile = file;
			} 
			catch (Exception ex) {
				if (options.useCache)
					try {
						System.out.println("Error creating file, change to no-cache");
						part.open(0, null,false,options.precision);
					}
					catch (Exception ex2) {}
				
				cacheFile = File.createTempFile("Pck", ".tmp", cacheDir);
				cacheFile.deleteOnExit();
				part.open(0, cacheFile,options.useCache,options.precision);
			}

			if (!part.isClosed())
				System.out.println("New Pck [" + cacheFile.getName() + "]");

			return part;
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return part;
	}

	/**
	 * The parser reads the pipe on the calling thread while ZipEntryCopier fills it from another
	 * thread; with a piped stream, doing both on one thread could block once the pipe buffer
	 * fills.
	 */
	public InputStream openZipEntry(ZipInputStream zipStream, ZipEntry zipEntry) throws IOException {
		PipedInputStream pipeIn = new PipedInputStream();
		PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
		new Thread(new ZipEntryCopier(this, pipeOut, zipStream)).start();
		return pipeIn;
	}

	/**
	 * Handles a reference to a sub-part. The first time a name is seen, it loads the sub file
	 * under a new node, with the open meshes and node list set aside, and classifies the node by
	 * the slot where the file was found. Later references duplicate that node with the new matrix
	 * and material. The node is registered under the lowercased name after swapping in the default
	 * stud files.
	 */
	@Override
	public Object addPart(InputStream input, Object material, float[] mat, String fileName) 
	{		
		String lowerLabel = fileName.replace("stud.dat",LDrawLoader.defaultStudFile).replace("stud2.dat",LDrawLoader.defaultStud2File);
		
		String stud = lowerLabel.toLowerCase(Locale.getDefault());

		TransformNode oldEntry = (TransformNode)scene.nodesByName.get(stud);		

		TransformNode result;
		
		if (oldEntry == null)
		{
			TransformNode node = scene.addPart(stud,null,null,(MaterialKey)material,mat,0);
			
			TransformNode nodeHead = scene.nodeHead;
			
			scene.nodeHead = null;

			// Each material's open mesh is parked and cleared, so the sub file builds its own
			// meshes and endObject compresses only those.
			HashMap keys = new HashMap();

			// Park the open meshes so the sub file builds its own
			for (MaterialKey key = scene.materialHead; key!=null; key = key.next) 	{
				if (key.userData!=null) {
					keys.put(key, key.userData);
					key.userData = null;
				}
			}

			float oldMat[] = new float[16];
			
			System.arraycopy(matrix, 0, oldMat, 0, 16);

			loadStream(input, lowerLabel, (Object) null,(String)null);

			String oldSuffix = this.suffix;

			int type = pendingType;
			
			int objectCount = endObject(null);
									
			scene.nodeHead = PfScene.reverseList(scene.nodeHead);

			// Parked meshes go back onto keys left empty; for keys still holding a mesh, that
			// current mesh is closed below.
			for (MaterialKey key = scene.materialHead; key!=null; key = key.next) 	{
				if (key.userData==null) 
					key.userData = keys.remove(key);
			}

			try {
				for (Object obj : keys.keySet()) {
					MaterialKey parkedKey = (MaterialKey)obj;
					TriMesh part = (TriMesh) parkedKey.userData;
					
					part.close();
				}
			} 
			catch (Exception ex) { ex.printStackTrace(); }

			// Slots 2, 4, 6 and 7 give type 1 and slots 3, 5 and 8 give type 3; if neither
			// applies, slots 0, 1 and 9 give type 2 unless the sub file already set type 1.
			if (foundPrefixIdx==2 || foundPrefixIdx==4 || foundPrefixIdx==6 || foundPrefixIdx==7)
				type = 1;
			else
			if (foundPrefixIdx==3 || foundPrefixIdx==5 || foundPrefixIdx==8)
				type = 3;
			else
			if (type!=1)
			if (foundPrefixIdx==0 || foundPrefixIdx==1 || foundPrefixIdx==PATH_PREFIX_OFS || foundPrefixIdx==6)
				type = 2;

			if (scene.nodeHead==null)
			{
				// An empty sub file of type 0 or 2 gets an empty child, so later references to it
				// still produce a copy instead of null.
				if (type==0 || type==2)
					node.firstChild = new TransformNode();
			}
			else
			if (node != scene.nodeHead)			
			{
				node.firstChild = scene.nodeHead;																									

				// A sub file that produced exactly one plain mesh node is marked as colored.
				if (objectCount==1 && scene.nodeHead.next == null && scene.nodeHead.firstChild == null)				
					if (node.firstChild.mesh!=null && !node.firstChild.mesh.hasColors)
						node.firstChild.mesh.setHasColors(true);

				node.type = type;

				if (node.type == 1) {
					// A type-1 part named with a folder separator becomes type 0; otherwise its
					// node keeps the suffix that was active when the part was closed.
					boolean isIndirect = (lowerLabel.lastIndexOf('/')>0 || lowerLabel.lastIndexOf('\\')>0);

					if (isIndirect)
						node.type = 0;
					else
						node.tag = oldSuffix;
				} else {
					if (node.type == 3) {
						if (!stud.startsWith("stud"))								
							node.type = 0;	
					}
				}
			}			

			scene.nodeHead = nodeHead;

			// Restores the placement saved before the sub file was read.
			setMatrix(oldMat);

			return node;
		}

		// A registered name with no child and no mesh adds nothing and returns null.
		if (oldEntry.firstChild == null && oldEntry.mesh == null)
			result = null;				
		else
		{
			TransformNode copy = oldEntry.duplicate(mat,0,(MaterialKey)material);

			// Copies of a model (type 2) are inserted as type 0.
			if (copy.type==2)
				copy.type=0;

			result = scene.addNode(null,copy);
		}
		
		return result;
	}

	@Override
	public Object addStepBefore(Object node) {
		
		// The detached node is marked type 4, the same type addEmptyNode uses for placeholders.
		TransformNode step = scene.detachNode((TransformNode)node);
		
		if (step!=null)
			step.type = 4;
		
		return step;		
	}

	@Override
	public Object findMaterial(String name) 
	{		
		return scene.getMaterial(name);				
	}

	@Override
	public Object addGroup(String name, Vector parts, int maxDepth) 
	{
		TransformNode newModel = scene.groupNodes(name, parts, maxDepth);
		
		if (newModel!=null)
			newModel.type = 2;
		
		return newModel;
	}

	@Override
	public Object getOrAddMaterial(String name, float[] colors,
			int ambientOffset, int diffuseOffset, int specularOffset, int shininessOffset) 
	{
		return scene.getOrAddMaterial(name,colors,ambientOffset,diffuseOffset,specularOffset,shininessOffset);		
	}

	void reportProgress(long done, long total) 
	{
		updateProgress(done,total,false, false);
	}
		
	/**
	 * alt, or a depth of 1 or less without force, writes slots 0 and 1; everything else writes
	 * slots 2 and 3. For example, compressPart passes force, so its progress goes to 2 and 3 even
	 * at depth 1.
	 */
	void updateProgress(long done, long total, boolean alt, boolean force) 
	{
		if (alt || (loadDepth<=1 && !force)) 
		{
			progressValues.put(1, total);
			progressValues.put(0, done);
		}
		else
		{
			progressValues.put(3, total);
			progressValues.put(2, done);
		}
	}

	/**
	 * Must run before loading files, since it sets cacheDir and filesDir; when the package file
	 * exists, slot 10 points into its res/raw folder.
	 */
	public void init(PfScene s, Context context) 
	{			
		String localPathPrefix = null;

		this.scene = s;
		MatrixUtil.setIdentity(matrix,0);

		String baseUri = context.getPackageResourcePath();

		if (new File(baseUri).exists())
			localPathPrefix = "jar:file:" + baseUri + "!/"; 

		cacheDir = WallpaperHelper.externalCacheDir;
		filesDir = context.getFilesDir();

		if (localPathPrefix!=null) 
			pathPrefixes[10] = localPathPrefix + "res/raw/";
	}

	@Override
	public void beginObject(String name, int type) 
	{
		this.suffix = name;
		pendingType = type;
	}

	void setMatrix(float mat[])
	{
		System.arraycopy(mat, 0, this.matrix, 0, 16);		
	}

	public boolean showDownloadDialog(Context context, Thread completeThread) {
		String[] cbList = { context.getText(StringIds.msg_dontAskMee).toString() };
		
		new AlertDialog.Builder(context)
		.setTitle(StringIds.title_downloadOrOnline)
		.setPositiveButton(context.getText(StringIds.button_downloadLib), 
				new DownloadLibraryListener(this,completeThread))
		.setNegativeButton(context.getText(StringIds.button_onlineLib), 
				new OnlineLibraryListener(this,completeThread))
		.setMultiChoiceItems(cbList, null, new DontAskDownloadListener(this))
		.setCancelable(false)
		.create()
		.show();

		return true;
	}

	/**
	 * Allocates polyBuffer only when none exists. It returns 0 for a limit of 0 or less, the
	 * negated entry count after a new allocation, and 1 when a buffer is already present. Example:
	 * 700 MB free and limit 25 give 700*25/175 = 100 MB, clamped to 1..128.
	 */
	public final synchronized int allocateBuffers(int limit) {

		int nIdx = 1;
		
		if (polyBuffer == null) 
		{			
			releaseBuffers();
			
			lastLimit = limit;

			if (limit <= 0)
				nIdx = 0;
			else
			if (polyBuffer == null)
			{
				int mem = (int)(DeviceUtils.getFreeMemory() / 1.048576E06);
												
				options.bufferMb = mem * limit / 175;

				if (options.bufferMb<1)options.bufferMb=1;

				if (options.bufferMb >128) options.bufferMb = 128;

				try
				{
					System.out.println("\nTry to allocate " + options.bufferMb  + " Mb");
					// If the sized allocation runs out of memory, it falls back to a 1 MB buffer.
					polyBuffer = (ByteBuffer.allocateDirect(options.bufferMb * 1024* 1024).order(ByteOrder.nativeOrder()));					
				}
				catch (OutOfMemoryError ex)
				{
					System.out.println("\nError: Try to allocate 1 Mb");
					options.bufferMb = 1;
					polyBuffer = (ByteBuffer.allocateDirect(options.bufferMb * 1024* 1024).order(ByteOrder.nativeOrder()));					
				}
				
				allocatedMb = options.bufferMb;
				
				// Example: 1 MB gives 1048576/132 = 7943, rounded down to a multiple of 16 as
				// 7936, so the method returns -7936.
				int count = options.bufferMb * 1024 * 1024 / 132 & ~0xf;

				intBuffer = polyBuffer.asIntBuffer();
				shortBuffer = polyBuffer.asShortBuffer();				

				nIdx = -count;
			}
			else {
				nIdx = (polyIndices!=null)?(polyIndices.length/16):(polyBuffer.capacity() / 132 & ~0xf); 				
			}
		}		

		return nIdx;
	}

	@Override
	public int setVertexColor(Object material, int index, float r,
								 float g, float b) 
	{
		MaterialKey key = (MaterialKey)material;
		
		if (key==null)
			key = rootPart;
		
		if (key.userData==null) 
		{
			key.userData = createCachePart(currentPath,key);			
		}		
		
		TriMesh part = (TriMesh)key.userData;
		
		if (part!=null)		
			return part.setVertexColor(index,r,g,b);
		else
			return -1;
	}

	/**
	 * Drops every buffer reference and requests garbage collection, so the next allocateBuffers
	 * call allocates again.
	 */
	public final void releaseBuffers()
	{
		intBuffer = null;
		shortBuffer = null;
		polyBuffer = null;		

		polyIndices = null;

		lastLimit = -1;
		
		System.gc();
	}

	@Override
	public void beginObject(String name) 
	{
		this.suffix = name;
		pendingType = 0;
	}

	/**
	 * Points slots 2 to 5 at downloaded archives, online folders or nothing, depending on which
	 * library files exist and on the options. completeThread is started here unless the download
	 * dialog is shown, in which case the dialog's listeners receive it.
	 */
	public boolean startLibraryLoad(Context context, Thread completeThread) 
	{
		File unofFile = LibraryDownloader.resolveFile(context, "http://www.ldraw.org/library/unofficial/ldrawunf.zip");
		File offFile = LibraryDownloader.resolveFile(context, "http://www.ldraw.org/library/updates/complete.zip");

		if (unofFile.exists())
		{
			pathPrefixes[4] = "jar:http://www.ldraw.org/library/unofficial/ldrawunf.zip!/parts/";
			pathPrefixes[5] = "jar:http://www.ldraw.org/library/unofficial/ldrawunf.zip!/p/";
		}	
		else if (options.onlineUnOfficialLDraw) {
			pathPrefixes[4] = "http://www.ldraw.org/library/unofficial/parts/";
			pathPrefixes[5] = "http://www.ldraw.org/library/unofficial/p/";
		}
		else {
			pathPrefixes[4] = "";
			pathPrefixes[5] = "";
		}

		if (offFile.exists())
		{
			pathPrefixes[2] = "jar:http://www.ldraw.org/library/updates/complete.zip!/ldraw/parts/";
			pathPrefixes[3] = "jar:http://www.ldraw.org/library/updates/complete.zip!/ldraw/p/";

			completeThread.start();
		}
		else
		if (!options.dontAskDownload && !offFile.exists()) 
		{
			pathPrefixes[2] = "http://www.ldraw.org/library/official/parts/";
			pathPrefixes[3] = "http://www.ldraw.org/library/official/p/";

			showDownloadDialog(context,completeThread);
		}
		else 
		{
			if (!options.onlineOfficialLDraw) 
			{
				pathPrefixes[2] = "";
				pathPrefixes[3] = "";
			} 
			else 
			{
				pathPrefixes[2] = "http://www.ldraw.org/library/official/parts/";
				pathPrefixes[3] = "http://www.ldraw.org/library/official/p/";
			}
			completeThread.start();
		}
		
		return true;
	}

	/**
	 * Closes the current object. Meshes without triangles are closed and dropped. Every other mesh
	 * is trimmed, compressed, placed with matrix and added under the named node, or under a
	 * per-material group when more than one mesh has triangles and the key has a name. It returns
	 * the number of meshes processed and stops at the first failed compression. With a partName,
	 * the root material's mesh is left open.
	 */
	@Override
	public int endObject(String partName) {

		int objectCount = 0;

		TransformNode newNode = null;

		// The count of meshes with triangles decides whether per-material group nodes are made; it
		// stays 0 when scene.useDialog is set.
		if (!scene.useDialog) {
			for (MaterialKey key = scene.materialHead; key != null; key = key.next) 
			{
				if (key.userData != null && ((TriMesh) key.userData).getTriangleCount() > 0)
					objectCount++;
			}
		}

		if (partName!=null) 
		{
			newNode = scene.addPart(partName,null,null,null,null,0);
			newNode.type = 2;
		}
				
		int result = 0;

		for (MaterialKey key = scene.materialHead; key!=null; key = key.next)
		{					
			if (key.userData != null && (partName==null || key!=rootPart)) {										
																	
				TriMesh part = (TriMesh) key.userData;
					
				if (part.getTriangleCount() <= 0) {
					try {
						part.close();
					} 
					catch (Exception ex) {
						ex.printStackTrace();
					}
					key.userData = null;
				} 
				else {
					key.userData = null;
					
					if (part.getVertexCount() != 0) 
					{
						result ++;

						try {
							part.resize(part.getVertexCount());
						} catch (Exception ex) {
						}

						TriMesh compressed = compressPart(part);
	
						if (compressed == null)
							break;
							
						scene.pushPart(compressed);

						compressed.applyTransform(tempMatrix,0,matrix,0);							
						
						TransformNode parentNode;
						
						if (objectCount>1 && key.name!=null)
						{
							parentNode = scene.addPart(key.name, newNode,null, null, null,0);
							parentNode.type = 2;
						}
						else
							parentNode = newNode;
						
						scene.addPart(null,parentNode,compressed, key, tempMatrix,0);
					}
				}
			}
		}

		suffix = null;
		
		pendingType = 0;

		return result;
	}	

	public boolean isAborted() { return abortFlag.get(); }

	/**
	 * Entry point for one load: resets counters, progress and the abort flag, then configures the
	 * prefix slots. A local model folder goes to slot 1 and a remote one to slot 9. It then loads
	 * the file, closes the pending and root objects, and returns loadFile's status, which is -1
	 * when the file was not found or the load was aborted.
	 */
	public synchronized int loadPart(String fileName) 
	{
		int status = 0;

		loadDepth = 0;
		rootLoadCount = 0;
		
		suffix = null;
		
		pendingType = 0;
		
		abortFlag.set(false);

		startTime = endTime = System.currentTimeMillis();

		compressMillis = 0;
		compressNanos = 0;
		verticesCompressed = 0;
		verticesPerSecond = 0;

		activeStream = null;

		((Buffer) progressValues).clear();

		// The main progress starts at 0 of 100 and the nested progress at 0 of 0.
		updateProgress(0, 100,true, false);
		updateProgress(0, 0,false, true);

		errorMessage = "";

		LDrawLoader.invertWinding = false;

		this.lastLoadStart = System.currentTimeMillis();

		if (scene!=null && fileName!=null)
		{				
			pathPrefixes[0] = "";
			pathPrefixes[PATH_PREFIX_OFS] = "";

			if (scene.isLxf)
				pathPrefixes[6] = "http://www.digital-bricks.de/de/file.php?part=";
			else
				pathPrefixes[6] = "";

			String modelUrl = fileName.replace('\\', '/').trim();					

			currentPath = modelUrl;

			int pos = modelUrl.lastIndexOf('/');

			if (pos != -1) 
			{
				currentFileName = modelUrl.substring(pos + 1);
				++pos;
				String baseDir = modelUrl.substring(0, pos);
				pathPrefixes[1] = "";

				if (!baseDir.startsWith("http") && !baseDir.startsWith("ftp:"))
					pathPrefixes[1] = baseDir;
				else
					pathPrefixes[PATH_PREFIX_OFS] = baseDir;

				modelUrl = currentFileName;
			}
			else 
			{
				currentFileName = modelUrl;
				pathPrefixes[1] = "";
			}

			rootPart = scene.getMaterial(null);

			status = loadFile(modelUrl,null);

			// The first call closes an object still named by suffix, and the second flushes
			// whatever remains in the root material.
			endObject(suffix);
			endObject(null);	
			
			if (status < 0 && errorMessage.length() == 0)
				if (isAborted())
					errorMessage = "File " + currentFileName + " aborted";
				else
					errorMessage = "File " + currentFileName + " not found or not connection";					

			endTime = System.currentTimeMillis();

			scene.nodeHead = PfScene.reverseList(scene.nodeHead);
		}

		return status;
	}

	/**
	 * Closing the active stream makes a parser blocked in a read return, while the flag stops the
	 * search and download loops.
	 */
	public void abort() {
		try {							
			abortFlag.set(true);
			
			if (activeStream != null)
				activeStream.close();
		} catch (Exception e) {
		}
	}
}

package com.galvinia.pfrepdlg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galvinia.archive.GlTextureRenderer;
import com.galvinia.archive.WallpaperHelper;
import com.galvinia.buf3d.ResourceIds;
import com.galvinia.buf3d.StringIds;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrep.SceneRecordStore;
import com.galvinia.pfrep.TriMesh;
import com.galvinia.render.GlRenderer;
import com.galvinia.util.io.EventTracker;
import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reads and writes GlRenderer's camera, viewport and GL fields directly; several camera updates
 * run inside synchronized(lock), which is shared with the base class.
 */
public class PfRepView extends GlRenderer
{
    /**
     * Asset base paths; loadPrograms appends .vs, .gs and .ps, and setShader matches the file-name
     * part against the requested model name, ignoring case.
     */
    static final String[] SHADER_NAMES = {"shaders/Automatic","shaders/Flat","shaders/Gouraud","shaders/AutoCartoon","shaders/CartoonFlat","shaders/CartoonGouraud"};
    /**
     * Sky asset base paths, loaded and matched the same way by setSky.
     */
    static final String[] SKY_NAMES = {"sky/BackColor","sky/SkyPlane","sky/SkyChecker","sky/SkyBasicCheck","sky/Ralentless","sky/ColorTable"};

    /**
     * Scales animation times: showFile turns it into 1000 ms per unit and setWireFrameMode into
     * 2000 ms per unit.
     */
    public static long DEFAULT_SPEED=1L;
    /**
     * Length in ms of the zoom that ends a view reset in prepareScene, multiplied by
     * DEFAULT_SPEED.
     */
    public static long ANIM_DURATION=3000L;
    /**
     * Size bound for the preview capture; onSurfaceChanged sets it to the larger surface side,
     * capped at 512.
     */
    public static int maxBitmapSize=200;

    final float []unusedFloats=new float[11];
    final int []unusedInts=new int[5];
    /**
     * With rotated on, true draws both eyes inside one drawScene by switching viewports in
     * drawBatch and drawSky; false makes applyModelView call drawScene once per half of the
     * surface.
     */
    public boolean dualView=true;
	boolean unusedFlag=false;
    /**
     * sqrt(1.0) is 1, so the value is 1/66.
     */
    static final float pixelScaleCoeficient=(float)(Math.sqrt(1.0)/66.0);
    
	/**
	 * Byte ranges in polyBuffer: used covers the index lists built or drawn this frame, dirty
	 * covers every list met this frame. drawScene empties both (low at capacity, high at 0) before
	 * the first mesh.
	 */
	int  usedLow,usedHigh,dirtyLow,dirtyHigh;
	/**
	 * updateAnimation recounts the first three when the visible frame range changes; drawCount
	 * counts index list builds.
	 */
	int  visibleTriangles,visibleInstances,nonEmptyMeshes,drawCount;
	/**
	 * needsRebuild makes every drawBatch rebuild its list and is cleared at the end of drawScene;
	 * reverseOrder flips the opaque drawing order each frame.
	 */
	boolean needsRebuild,reverseOrder;
	/**
	 * Times in ms of the range and wire color animation; updateAnimation sets animEnd to -1 once
	 * it has snapped to the targets.
	 */
	long animStart,animEnd;
	/**
	 * Frame range being shown while animating; -1 marks it unset, which showFile reads as 0 to 1.
	 */
	float curStart,curEnd;
	/**
	 * Set by showFile, reset to -1 by loadPfRep.
	 */
	public int fileIndex,partIndex;
    
	/**
	 * Frame range at the start of the current animation, the origin of the interpolation.
	 */
	float fromStart,fromEnd;
    /**
     * Frames newly added at the end by the last showFile; fitView fits these first.
     */
    float rangeLow,rangeHigh;
  	/**
  	 * Target frame range that updateAnimation moves curStart and curEnd to.
  	 */
  	public float rangeStart,rangeEnd;

    /**
     * Both become #define lines in every compiled stage, so changing them needs a recompile.
     */
    boolean fixedSun=true,wireFrameAutoColor=false;
    /**
     * Picks the wire overlay generated in setShader: 1, 2 or 3, and 0 for none.
     */
    int    wireFrameMode=2;
    public  int      smoothAngle=6;
    /**
     * shaderModel is the requested name and shaderModelName the compiled one; applyModelView
     * compares them by reference, so clearing shaderModelName to "" forces a recompile and
     * setShader assigning one to the other stops it.
     */
    String shaderModelName,shaderModel;
    String skyModelName,skyModel;
    /**
     * Adds BY_VERTEXCOLOR when wireFrameMode is at most 1; prepareScene turns it on when every
     * mesh has vertex colors.
     */
    boolean disableMultires=false;
    /**
     * Wall-clock ms until which a second single-finger down counts as a double tap.
     */
    long doubleTapDeadline=0;
    /**
     * Computed in setSky from the package name and the scene's source name; when true,
     * applyModelView reverts stereo, wire mode 2 and a non-backcolor sky after 255 frames.
     */
    boolean allowBuf3dSky=true;
	
    public PfScene pfScene;
    /**
     * Notified after each displayed frame; its presence also turns on triangle statistics for
     * heavy scenes in drawBatch.
     */
    public Observer updateObserver;
    Handler messageHandler;

    /**
     * Sum of the instance counts handed to drawBatch this frame; frameCost adapts tolerance only
     * while it is above 0.
     */
    int    statTotal;
    /**
     * Triangles issued this frame, counted once per eye, from index list length times instances.
     */
    public    int    drawnTriangles;
    /**
     * Triangle total for the observer: drawn triangles, or for heavy scenes an estimate from
     * densityCopy.
     */
    public    int    statTriangles;
    /**
     * Frames drawn since the last shader or sky switch or surface creation.
     */
    int    frameCounter;
    /**
     * Time spent in index builds this frame; frameCost subtracts it and adds an average instead.
     */
    long   buildNanos;

    /**
     * Filled by readPixels: x and y of the crop at 0 and 1, its width and height at 2 and 3.
     */
    final int []captureRect=new int[4];
    /** Image export: JPEG quality of the image drawn into outputFile (below 0: BMP), and the tiles so far. */
    public int captureQuality;
    /**
     * Whole export image on the JPEG path, created at the first tile and filled tile by tile.
     */
    Bitmap captureImage;
    /**
     * Open export file on the BMP path, written row by row as tiles arrive.
     */
    RandomAccessFile captureBmp;
    /**
     * Pixel array reused from tile to tile by readPixels.
     */
    int []capturePixels;
    /**
     * frameAborted skips the remaining meshes of an over-budget frame; slowFrame marks a frame
     * whose timing frameCost must not learn from.
     */
    boolean frameAborted,slowFrame;

    /**
     * Six planes of four floats each, from the view-projection product in zoomToFit.
     */
    final float []frustumPlanes=new float[24];
    final float []tmpMatrix=new float[16];
	/**
	 * Material filled by readKeyVector: ambient at 0..3, diffuse at 4..7, specular at 8..11,
	 * shininess at 12.
	 */
	final float []materialValues=new float[16];
	/**
	 * getLocalBox writes the scene box corners at 0..2 and 4..6 and the visible box corners at
	 * 8..10 and 12..14.
	 */
	final float []boundsBuffer=new float[16];
	final float []leftViewMatrix=new float[16];
	final float []leftLookAt=new float[16];
	final float []leftEyePos=new float[4];
	/**
	 * Lens parameters per eye: center x and y, barrel power and output scale; readPreferences sets
	 * them from percent values.
	 */
	final float []leftLens={-0.04f,-0.0f,0.85f,1.0f};
	final float []rightViewMatrix=new float[16];
	final float []rightLookAt=new float[16];
	final float []rightEyePos=new float[4];
	/**
	 * Same as leftLens with the center x mirrored.
	 */
	final float []rightLens={ 0.04f,-0.0f,0.85f,1.0f};
    public boolean drawBackground=true;
    /**
     * Draws the background or overlay texture over or under the scene.
     */
    final GlTextureRenderer textureRenderer=new GlTextureRenderer();
    /**
     * Triangles per second of the last frame, never below 100000.
     */
    int   frameBudget=100000;
    /**
     * updateAnimation moves wireColorCurrent toward wireColorTarget; a target alpha of 0 ends in
     * wireframe off.
     */
    final float[]wireColorTarget=new float[4];
    final float[]wireColorCurrent=new float[4];
    /**
     * Half the eye separation before the ×4096 scale in applyModelView; stored in preferences as
     * hundredths.
     */
    float pupilDistance=1.0f/16.0f;
    boolean envReflections=true;
    boolean disableShowMultires=false;
    boolean lightingEnabled=true;
    boolean unusedFlagA=true;
    boolean unusedFlagB=false;
    final float []lightAmbient=new float[4];
    final float []lightFactors=new float[3];
 	final float []sunDirection=new float[3];
    final float []unusedMatrix=new float[16];
    /**
     * prepareScene applies seamUnits − appliedSeamUnits, so each change is applied once.
     */
    int appliedSeamUnits=0;
    int seamUnits=0;
	/**
	 * Clamped to 1..6 when read.
	 */
	float wireSize=0.0f;

    public final float []baseColor=new float[4];
    final float []wireColor=new float[4];
    /**
     * One-element out value: how far the last build got, compared with the wanted level.
     */
    final int []lodCounter=new int[1];
    /**
     * readPreferences forces it on; the tolerance search in frameCost and drawScene runs only
     * while it is set.
     */
    public boolean autoTolerance=true;
    /**
     * Set when the full-detail scene would exceed 2000000 triangles; the density is then bisected
     * down to that and full tolerance no longer means full level.
     */
    public  boolean heavyScene=false;
    /**
     * Vector of ShaderProgram from loadPrograms; setShader removes entries that fail to link.
     */
    final Vector shaderPrograms=new Vector();
    final Vector skyPrograms=new Vector();
    boolean needResetView=false;
    /**
     * 1 asks for a preview of the next settled frame; reset to 0 after the attempt or when the
     * scene is empty.
     */
    public final AtomicInteger captureRequest=new AtomicInteger(0);
    /**
     * Passed to ShaderProgram bind and release calls; a preference string that falls back to 0 if
     * it does not parse.
     */
    int advancedVideo=0;
    /**
     * Set by a long press of the center key so the following key up leaves focus alone.
     */
    boolean enterConsumed=false;
    ShaderProgram shaderProgram;
    ShaderProgram skyProgram;
	/**
	 * Detail factor: at 1 and not heavy, drawBatch uses the full level; at 0 or below, the
	 * minimum; in between, trianglesForDistance. toleranceSaved holds the value frameCost used
	 * last.
	 */
	public float tolerance,toleranceSaved;
	long lastElapsedNanos;
    /**
     * goodTolerance is the highest tolerance seen to fit the interval; badTolerance marks where
     * frames stop fitting.
     */
    float goodTolerance,badTolerance;
    /**
     * Drawn triangle count after which drawScene starts checking elapsed time.
     */
    int sampleThreshold;
    /**
     * densityCurrent drives trianglesForDistance, densityCopy the statistics, densityInitial the
     * scene-wide default set in prepareScene.
     */
    public float densityCurrent,densityCopy,densityInitial;
    /**
     * Average index build cost at the steady tolerance, used in frameCost's estimate.
     */
    long avgCostNanos;
    float zoomStep;

	/**
	 * Reads each name's .vs, .gs and .ps assets into shaderSources[0..2]. A missing, unreadable or
	 * empty file leaves that stage null. The whole content of v is replaced.
	 */
	public static final void loadPrograms(Vector v,String []names,Context context,int glVer)
	{
        // The thread name is saved and restored, so the loading shows up under its own name
        // meanwhile.
        String thr=Thread.currentThread().getName();

		Thread.currentThread().setName("readPrograms");

        String []ext={".vs",".gs",".ps"};

		// One ShaderProgram per name is added, in names order, even when all three stages are
		// missing.
		v.clear();

		for (int i=0;i<names.length;i++) {
			String name=names[i];
			// Programs are created for glVer as given; init may load shaders first and lower
			// glVersion afterwards.
			ShaderProgram rp=new ShaderProgram(glVer);

	        for (int j=0;j<3;j++) {
	        	StringBuilder sb=new StringBuilder();

				try {
					// readLine strips line endings, so each line gets "\n" back to keep the GLSL
					// line structure.
					BufferedReader c=new BufferedReader(new InputStreamReader(context.getAssets().open(name+ext[j])));
					String s;

					while ((s=c.readLine())!=null) sb.append(s+"\n");
					c.close();
				} catch (Exception e) {}

	            // An empty buffer means the asset was missing or empty, and the stage stays null,
	            // so compileShader uses only generated source for it.
	            if (sb.length()>0) rp.shaderSources[j]=sb.toString();
	            else rp.shaderSources[j]=null;
	        }

			// The file-name part of the path is what setShader and setSky compare with the
			// requested model name.
			rp.shaderName=WallpaperHelper.getFileName(name);
        
			v.add(rp);
		}
        
		Thread.currentThread().setName(thr);
	}

	float zoomToFit(int fileIndex,int partIndex)
    {
	    // Without a scene, 1 is returned and the camera is left as is.
	    if (pfScene==null || pfScene.renderData==null) return(1.0f);

        String thr=Thread.currentThread().getName();
        
        Thread.currentThread().setName("zoomToFit");
        
    	// The projection is recomputed into projMatrix, and its product with the look-at from
    	// eyeTarget to lookAtTarget gives the frustum for fitZoom.
    	computeViewMatrix(projMatrix,0,true);
        
    	MatrixUtil.setLookAt(leftLookAt,0,eyeTarget[0],eyeTarget[1],eyeTarget[2],lookAtTarget[0],lookAtTarget[1],lookAtTarget[2],upAxis[0],upAxis[1],upAxis[2]);
    	MatrixUtil.multiply(tmpMatrix,0,leftLookAt,0,projMatrix,0);

        VectorMath.frustumPlanes(frustumPlanes,0,tmpMatrix,0);

        // tmpMatrix now holds the eye-to-target vector, unnormalized, so dist below scales the
        // current distance.
        VectorMath.subtract(tmpMatrix,0,lookAtTarget,0,eyeTarget,0);

        // fitZoom gets the frustum planes and the eye and target positions for the frames in
        // fileIndex..partIndex; callers pass frame bounds here.
        float dist=pfScene.fitZoom(fileIndex,partIndex,eyeTarget,0,lookAtTarget,0,frustumPlanes,0);
        
        // A non-positive factor becomes 1, which puts the eye back where it was: lookAt − (lookAt
        // − eye)·1 = eye.
        if (dist<=0.0f) dist=1.0f;

	    // Eye moved along the same line: a factor of 0.5 halves the eye-to-target distance, 2
	    // doubles it.
	    eyeTarget[0]=lookAtTarget[0]-tmpMatrix[0]*dist;
	    eyeTarget[1]=lookAtTarget[1]-tmpMatrix[1]*dist;
	    eyeTarget[2]=lookAtTarget[2]-tmpMatrix[2]*dist;
	    
        Thread.currentThread().setName(thr);

        return(dist);
    }
   
	public int showFile(int iFile,int iSub,int frameIni,int frameEnd)
	{
		// Animated, at DEFAULT_SPEED.
		return(showFile(iFile,iSub,frameIni,frameEnd,true,DEFAULT_SPEED));
	}

	public int showFile(int iFile,int iSub,int frameIni,int frameEnd,boolean animated)
	{
		return(showFile(iFile,iSub,frameIni,frameEnd,animated,DEFAULT_SPEED));
	}

	
	/**
	 * Selects file iFile and part iSub, or with frameEnd ≥ 0 the part holding that frame, sets
	 * rangeStart..rangeEnd, and returns the part chosen; vrs scales the animation time (1 = 1000
	 * ms).
	 */
	public int showFile(int iFile,int iSub,int frameIni,int frameEnd,boolean animated,float vrs)
	{
		// The old range is kept to tell whether anything changed and to find the newly added
		// frames.
		float ini=rangeStart,end=rangeEnd;
	    
		// With no groups nothing changes and 0 is returned, before the thread is renamed.
		if (pfScene.groupCount==0) return(0);

        String thr=Thread.currentThread().getName();
        
        Thread.currentThread().setName("setFileToShow");

		// Out-of-range files are clamped to the first or last.
		if (iFile<0) iFile=0;
		if (iFile>=pfScene.groupCount) iFile=pfScene.groupCount-1;
        // A negative part takes the file's default from partRanges[iFile][0]. Parts are numbered
        // from 1.
        if (iSub<0) iSub=pfScene.partRanges[iFile][0];
        if (iSub<1) iSub=1;
        
        // A part above the file's part count becomes the last part.
        partIndex=iSub>pfScene.getPartCount(iFile)?pfScene.getPartCount(iFile):iSub;
        fileIndex=iFile;

        // partRanges[f][1] is the first frame and partRanges[f][p+1] the last frame of part p.
        rangeStart=pfScene.partRanges[fileIndex][1];
        rangeEnd  =pfScene.partRanges[fileIndex][partIndex+1];

        // A non-negative frameEnd overrides the part chosen above with the part that contains it.
        if (frameEnd>=0) {
        	int offset=0;

            // A single frame inside the range is searched as frameEnd+1 so the strict lower bound
            // can match, and offset undoes it: frameIni = frameEnd = 5 searches with 6 and
            // rangeEnd ends as 5.
            if (frameEnd==frameIni && frameIni>=rangeStart) {
               	offset=1;
               	frameEnd++;
            }

           	// The search stops at the first part p where partRanges[iFile][p+1] < frameEnd ≤
           	// partRanges[iFile][p+2], and partIndex becomes p+1. With no match the last part is
           	// used whole.
           	int partNum=pfScene.getPartCount(iFile);
        	int iPart;

        	// find the part whose frame range contains frameEnd
        	for (iPart=0;iPart<partNum && (frameEnd<=pfScene.partRanges[iFile][iPart+1] || frameEnd>pfScene.partRanges[iFile][iPart+2]);iPart++) {}

        	// iPart is zero-based here; the increment turns it into the part number.
        	if (iPart<partNum) {
        		iPart++;
            	partIndex=iPart;
        		rangeEnd=offset!=0?frameEnd-1:frameEnd;
        	} else {
        		// No match: the last part, up to its last frame.
        		partIndex=partNum;
        		rangeEnd=pfScene.partRanges[iFile][partIndex+1];
        	}
        }
        
        // frameIni only raises the start, and only when it falls in (rangeStart, rangeEnd].
        if (frameIni>rangeStart && frameIni<=rangeEnd) rangeStart=frameIni;

        // Bounds, animation and redraw happen only when the range actually changed.
        if (ini!=rangeStart || end!=rangeEnd) {
        	// rangeLow..rangeHigh is the stretch added past the old end, truncated to whole
        	// frames: old end 10 and new range 0..25 give 10..25. The min with Float.MAX_VALUE
        	// only truncates.
        	rangeLow =(int)Math.max(end   ,rangeStart);
        	rangeHigh=(int)Math.min(Float.MAX_VALUE,rangeEnd);

        	// When nothing was added past the old end, the whole new range is used.
        	if (rangeHigh<=rangeLow) {
        		rangeLow =rangeStart;
        		rangeHigh=rangeEnd;
        	}

            // A non-zero return from getLocalBox means the boxes were filled; the visible box
            // centre becomes the camera target.
            if (pfScene!=null && pfScene.renderData!=null && pfScene.renderData.getLocalBox((int)rangeStart,(int)rangeEnd,(int)end,boundsBuffer,0)!=0) {
        	   	setSceneBounds(boundsBuffer[0],boundsBuffer[1],boundsBuffer[2],boundsBuffer[4],boundsBuffer[5],boundsBuffer[6]);
        	   	setVisibleBounds(boundsBuffer[8],boundsBuffer[9],boundsBuffer[10],boundsBuffer[12],boundsBuffer[13],boundsBuffer[14]);

            	if (animated) moveTargetTo(visibleCenter[0],visibleCenter[1],visibleCenter[2],(long)(1000.0f*vrs));
        	}
        	
   	  		// The animation starts from the current range; an unset (negative) one starts from
   	  		// 0..1.
   	  		fromStart=curStart<0.0f?0.0f:curStart;
   	  		fromEnd  =curEnd  <0.0f?1.0f:curEnd;
        
   	  		// animEnd is only pushed later, so a longer animation already running keeps its end.
   	  		long animTo=(animStart=System.currentTimeMillis())+(long)(1000.0f*vrs);
   	  		if (animTo>animEnd) animEnd=animTo;
        
   	  		requestRender();
        }

        Thread.currentThread().setName(thr);

        return(partIndex);
	}
    
	public synchronized int loadPfRep(Context context,String fileName)
	{
    	// All indices and the range become -1, so the next showFile sees a change and rebuilds
    	// bounds.
    	fileIndex=-1;
    	partIndex=-1;
    	
    	rangeEnd=-1.0f;
    	rangeStart=-1.0f;
        
        return(pfScene.loadFile(context,fileName));
	}

	public int setShaderModel(String sm)
    {
    	// Only the request is stored; applyModelView calls setShader on the GL thread because the
    	// names now differ.
    	shaderModel=sm;

        requestRender();

        return(1);
    }
    
    
    /**
     * Draws num instances of mesh nd starting at instance ini of rd and returns the triangles
     * issued. The index list lives in the shared polyBuffer and is reused while no other list this
     * frame has claimed its bytes.
     */
    int drawBatch(GL10 gl,TriMesh nd,SceneRecordStore rd,int ini,int num,ShaderProgram rp)
    {
    	// The vertex count serves as the highest level and minTris as the lowest;
    	// disableShowMultires pins the lower bound to full detail.
    	int maxTris=nd.getVertexCount();
    	int minTris;

    	if (disableShowMultires) minTris=maxTris;
    	else minTris=0;

    	// A mesh with no geometry or no visible instances draws nothing.
    	if (maxTris==0 || num<=0) {
    		// A skipped mesh still marks its cached list as claimed, so a later mesh whose list
    		// overlaps it is rebuilt.
    		if (nd.indexStart!=nd.indexEnd && num<=0) {
    			if (nd.indexStart<dirtyLow ) dirtyLow =nd.indexStart;
    			if (nd.indexEnd>dirtyHigh) dirtyHigh=nd.indexEnd;
    		}

    		return(0);
    	}

    	float firstDistance;
    	int level;
    	
    	// Full tolerance outside heavy scenes means full level for every instance, with no
    	// per-instance skipping (firstDistance −1).
    	if (tolerance>=1.0f && !heavyScene) {
    		firstDistance=-1.0f;
    		level=maxTris;
    	} else if (tolerance<=0.0f) {
    		if (disableShowMultires) level=0;
    		else level=nd.getMinLevel();

    		firstDistance=-1.0f;
    	} else {
        	// The first instance's size sets the level for the whole batch, clamped to
        	// minTris..maxTris.
        	firstDistance=rd.getInstanceSize(ini);
    		level=trianglesForDistance(firstDistance);

        	if (level<minTris) level=minTris;
        	else if (level>maxTris) level=maxTris;

        	// Heavy scenes report to the observer what the scene would cost with densityCopy, not
        	// what was drawn.
        	if (heavyScene && updateObserver!=null) {
        		if (tolerance>=1.0f) statTriangles+=nd.getTriangleCount()*num;
        		else {
        			int statTris=statTrianglesForDistance(firstDistance);

        			if (statTris<minTris) statTriangles+=nd.getMinLevel()*2*num;
        			else if (statTris>maxTris) statTriangles+=nd.getTriangleCount()*num;
         			else statTriangles+=statTris*2*num;
        		}
        	}
    	}

    	// Without 32-bit index support the level is capped so indices fit 16 bits.
    	if (!hasUint32Index && level>65535) level=65535;

    	int indexSize;

    	// 4-byte indices only above 65535; otherwise 2 bytes, so small levels take half the space.
    	if (hasUint32Index && level>65535) indexSize=4;
    	else indexSize=2;

    	int indexType;

    	if (indexSize==4) indexType=GLES20.GL_UNSIGNED_INT;
    	else indexType=GLES20.GL_UNSIGNED_SHORT;

    	// lodCounter receives how many triangles the build has emitted so far and ends the
    	// do-while below. The limit keeps 192 bytes spare and rounds down to a multiple of 4: a
    	// capacity of 65536 gives 65344.
    	lodCounter[0]=0;

    	// usable index space in the shared scratch buffer, aligned to 4 bytes
    	int limit=pfScene.loader.polyBuffer.capacity()-192+3&~3;
    	int drawnTris=0;
    	int passes=0;

    	// A build that stops at the buffer limit reports less than the level in lodCounter; the
    	// loop draws each partial list and builds again until the level is covered.
    	do {
    		passes++;

    		// A list is kept only when no global rebuild is pending and its range lies wholly
    		// outside both the dirty and the used range.
    		boolean rebuild=needsRebuild;

    		if (nd.indexStart!=nd.indexEnd) {
            	if (!needsRebuild && (nd.indexEnd<=dirtyLow || dirtyHigh<=nd.indexStart) && (nd.indexEnd<=usedLow || usedHigh<=nd.indexStart)) rebuild=false;
            	else rebuild=true;

            	// The range is claimed whether kept or rebuilt, so later meshes overlapping it
            	// rebuild theirs.
            	if (nd.indexStart<dirtyLow ) dirtyLow =nd.indexStart;
            	if (nd.indexEnd>dirtyHigh) dirtyHigh=nd.indexEnd;
    		}

    		// An intact list at the wanted level is drawn as is; lodCounter is set to level so the
    		// loop runs once.
    		if (!rebuild && nd.cachedLevel==level) {
    			lodCounter[0]=level;

    			// In a do-while, continue jumps to the condition, which now fails, so an empty
    			// cached list ends the batch.
    			if (nd.indexStart==nd.indexEnd) continue;
    		} else {
    			// An invalid cache turns on needsRebuild, so every mesh after this one in the
    			// frame rebuilds too.
    			if (nd.cachedLevel<0) needsRebuild=true;

    			// New space is taken only for a rebuild or a higher level; a lower level is
    			// rebuilt in place, as it needs no more room than the old list.
    			if (rebuild || level>nd.cachedLevel) {
    				// take the indices from below the used area when the top is full
    				if (usedHigh>=limit) {
    			   		// Reserves level*8*3*indexSize bytes below usedLow: level 100 with
    			   		// 2-byte indices reserves 4800 bytes.
    			   		nd.indexStart=usedLow-level*8*3*indexSize;

    			   		// Running below 0 restarts the buffer: the list goes to 0, the used range
    			   		// becomes empty and all lists are treated as stale.
    			   		if (nd.indexStart<0) {
    			   			nd.indexStart=0;
    			   			usedHigh=0;
    			   			usedLow=pfScene.loader.polyBuffer.capacity();

    			   			needsRebuild=true;
    			   		}
    		   		} else nd.indexStart=usedHigh;
    			}

            	long tim=nanoTime();

            	try {
            		// The start is rounded up to 4 bytes so the short and int views both address
            		// it exactly, for example 4802 becomes 4804. buildTriangles16 and buildTriangles
            		// take positions in elements, hence the divisions by 2 or 4.
            		nd.indexStart=nd.indexStart+3&~3;
            		// Builders take and return element positions; the result is turned back into a
            		// byte end, and limit stops them at the buffer end.
            		if (indexSize==2) nd.indexEnd=nd.buildTriangles16(level,lodCounter,pfScene.loader.shortBuffer,nd.indexStart/2,limit/2)*2;
            		else nd.indexEnd=nd.buildTriangles(level,lodCounter,pfScene.loader.intBuffer,nd.indexStart/4,limit/4)*4;
            	} catch(Exception e) {
            		// A failed build leaves an empty list, which ends this batch after logging.
            		if (eventTracker!=null) eventTracker.logEvent("WinScn.drawPfRep","Exception",e.toString(),level);
            		e.printStackTrace();

            		nd.indexEnd=nd.indexStart;
            	}

            	buildNanos+=nanoTime()-tim;

            	// An empty build ends the loop with lodCounter below level, so the cache is marked
            	// invalid.
            	if (nd.indexStart==nd.indexEnd) break;

            	// Counts builds only; reused lists do not add to it.
            	drawCount++;
        	}

        	// The used range grows to cover this list, whether built now or reused.
        	if (nd.indexStart<usedLow) usedLow =nd.indexStart;
        	if (nd.indexEnd>usedHigh) usedHigh=nd.indexEnd;

        	// Triangles for all instances: a 600-byte list of 2-byte indices holds 100 triangles,
        	// times 4 instances gives 400.
        	int fc=((nd.indexEnd-nd.indexStart)/(indexSize*3))*num;

        	if (fc==0) continue;

    		// Size threshold below which instances are tested for zero triangles; −1 turns the
    		// test off.
    		float offset=firstDistance;

        	// With dualView and rotated, md 0 draws the left eye in the left viewport and md 1 the
        	// right eye at x = viewport[2]; otherwise md 1 breaks out.
        	for (int md=0;md<2;md++) {
          		if (md==0 && dualView && rotated) {
        			GLES20.glViewport(0,0,viewport[2],viewport[3]);
        		
        			if (rp!=null) rp.setEyeView(leftViewMatrix,0,leftLookAt,0,leftEyePos,0,leftLens,0);
       			} else if (md==1 && dualView && rotated) {
        			GLES20.glViewport(viewport[2],0,viewport[2],viewport[3]);
        		
        			if (rp!=null) rp.setEyeView(rightViewMatrix,0,rightLookAt,0,rightEyePos,0,rightLens,0);
        		} else if (md==1) break;

        		// Three paths: a linked program with negative imvLoc draws instances one at a time
        		// with uniforms, no program uses the fixed pipeline, and a non-negative imvLoc
        		// draws all instances in one instanced call.
        		if (rp==null || rp.imvLoc<0) {
        			if (rp!=null && rp.shaderHandles[3]>=0) {
        	    		// Instance data is bound once per batch, on the first draw of the first
        	    		// pass and eye.
        	    		if (drawnTris==0) rp.bindInstances(rd,ini,nd,glVersion,advancedVideo);

        	    		int indexCount=(nd.indexEnd-nd.indexStart)/indexSize;
        	    		// getAuxValue gives how many instances share a material, so the material
        	    		// matrix is sent only at the start of each run: a value of 3 covers that
        	    		// instance and the next two.
        	    		int materialRun=0;

                		// The buffer position gives glDrawElements the byte offset of this list.
                		pfScene.loader.polyBuffer.position(nd.indexStart);

                		for (int i=0;i<num;i++) {
        					GLES20.glUniformMatrix4fv(rp.modelViewLoc,1,false,rd.positionFloats(i+ini,0));

        					if (--materialRun<=0 && rp.materialLoc>=0) {
    							GLES20.glUniformMatrix3fv(rp.materialLoc,1,false,rd.positionTransform(i+ini));
    	    					materialRun=(int)rd.getAuxValue(i+ini);
    						}
            			
        					// skip instances too far away to show any triangle
        					if (offset>=0.0f) {
        						float dist=rd.getInstanceSize(ini+i);

        						// An instance below the threshold that would get no triangles is
        						// skipped, and the threshold drops to just above its size.
        						if (dist<offset && trianglesForDistance(dist)<=0) {
        							offset=1.0e-9f+dist;
        							continue;
        						}
        					}

        					GLES20.glDrawElements(GLES20.GL_TRIANGLES,indexCount,indexType,pfScene.loader.polyBuffer);
      				
        					// Every 32 instances, once the camera has moved for over 10 frames and
        					// the frame is past its interval, the rest of the batch is dropped.
        					if ((i+1)%32==0 && motionFrames()>10 && nanoTime()-frameStartNanos>frameIntervalNanos) break;
        				}
        			} else {
        	    		if (drawnTris==0) {
           					// Vertex and normal pointers are set once per batch, with a 64-byte
           					// stride.
           					gl.glVertexPointer(3,GL10.GL_SHORT,64,nd.buffer.position(0));
           					gl.glNormalPointer(GL10.GL_BYTE,64,nd.buffer.position(2));
           				}

         				int materialRun=0;
         				int indexCount=(nd.indexEnd-nd.indexStart)/indexSize;

            			pfScene.loader.polyBuffer.position(nd.indexStart);

            			for (int i=0;i<num;i++) {
             				// Materials change only at the start of each run, as in the shader
             				// path.
             				if (--materialRun<=0) {
             					rd.readKeyVector(i+ini,materialValues,0);

             					gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,GL10.GL_AMBIENT,materialValues,0);
             					gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,GL10.GL_DIFFUSE,materialValues,4);
             					gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,GL10.GL_SPECULAR,materialValues,8);
             					// Shininess is stored as 0..1 and scaled to GL's 0..128 range.
             					gl.glMaterialf(GL10.GL_FRONT_AND_BACK,GL10.GL_SHININESS,materialValues[12]*128.0f);
             			
             					materialRun=(int)rd.getAuxValue(i+ini);
             				}
             			
             				if (offset>=0.0f) {
         						float dist=rd.getInstanceSize(ini+i);

         						if (dist<offset && trianglesForDistance(dist)<=0) {
         							offset=1.0e-9f+dist;
         							continue;
         						}
         					}

                        	// Each instance's matrix replaces the current matrix before its draw.
                        	gl.glLoadMatrixf(rd.positionFloats(i+ini,0));

         					gl.glDrawElements(GL10.GL_TRIANGLES,indexCount,indexType,pfScene.loader.polyBuffer);

         					// Same early stop as the shader path, checked every 16 instances.
         					if ((i+1)%16==0 && motionFrames()>10 && nanoTime()-frameStartNanos>frameIntervalNanos) break;
            			}
        			}
        		} else {
        			// The instanced path has no per-instance skip or early stop.
        			if (drawnTris==0) rp.bindInstances(rd,ini,nd,glVersion,advancedVideo);

        			GLES30.glDrawElementsInstanced(GLES30.GL_TRIANGLES,(nd.indexEnd-nd.indexStart)/indexSize,indexType,pfScene.loader.polyBuffer.position(nd.indexStart),num);
        		}

        		// Counted once per eye drawn.
        		drawnTris+=fc;
        	}
        } while (lodCounter[0]<level);

    	// More than one pass, or a build that came back empty short of the level, means the list
    	// no longer holds the whole level, so the cache is marked invalid and rebuilt next frame.
    	if (passes>1 || lodCounter[0]<level) nd.cachedLevel=-1;
    	else nd.cachedLevel=level;

       	// Buffers bound for this batch are released even when nothing was drawn.
       	if (rp!=null) rp.unbindBuffers(nd);

    	// Heavy scenes fill statTriangles from the estimates above instead.
    	if (!heavyScene) statTriangles+=drawnTris;

    	return(drawnTris);
    }

    /**
     * Swaps the sky program for name (null takes the first that compiles) and returns 1. A named
     * sky that fails to link is dropped and the search falls back to any sky.
     */
    int setSky(GL10 gl, String name)
    {
        String thr=Thread.currentThread().getName();
        
        Thread.currentThread().setName("setSky");
        
        // The previous sky's buffers are released before a new one is chosen.
        if (skyProgram!=null) skyProgram.releaseBuffers(glVersion,null,0);
        
        // allowBuf3dSky holds only when the package name lacks a fixed string and the scene's
        // source neither contains another fixed string nor is an absolute path.
        allowBuf3dSky=!context.getApplicationInfo().packageName.contains("com.galvinia.buf3dp");
        
        if (allowBuf3dSky) allowBuf3dSky=!pfScene.sourceName.contains("galvinia.es") && !pfScene.sourceName.startsWith("/");
        // Restarts the 255-frame count that applyModelView checks.
        if (allowBuf3dSky) frameCounter=0;
        
        skyProgram=null;

        // At most two rounds: by name, then with name null, which accepts the first entry that
        // compiles.
        for (int i=0;i<2 && skyProgram==null;i++) {
        	int j;

        	for (j=0;j<skyPrograms.size();j++)
        	{
        		// GL 1 has no programs, so nothing matches and skyProgram ends null.
        		if (glVersion<=10) break;

       			// skyProgram holds each entry while scanning, so a scan that ends without a match
       			// must clear it.
       			skyProgram=(ShaderProgram)skyPrograms.get(j);
        		skyModelName=skyProgram.shaderName;

        		// Names are compared ignoring case; a null name accepts any entry.
        		if (name==null || skyModelName.compareToIgnoreCase(name)==0) {
        			// In stereo, unDistort moves each vertex around u4fCenLen.xy by
        			// radius^(power−1) and scales by w: with power 0.86 a point at radius 0.5 ends
        			// at about 0.551 before scaling. Otherwise it leaves vertices unchanged.
        			String calPrf=rotated?"\n"+
                            "uniform vec4 u4fCenLen;\n"+
                            "vec4 unDistort(vec4 p) {\n"+
                            "vec2 scaleIn = vec2(1.0);\n"+
                            "vec2 scaleOut = vec2(u4fCenLen.w);\n"+
                            "float BarrelPower = u4fCenLen.z;\n"+
                            "vec2 v = ((p.xy / p.w) - u4fCenLen.xy)*scaleIn;\n"+
                            "float radius = pow(v.x*v.x+v.y*v.y, (BarrelPower-1.0)*0.5);\n"+
                            "v.xy *= radius;\n"+
                            "p.xy = (u4fCenLen.xy+scaleOut*v.xy)*p.w;\n"+
                            "return(p);\n"+
                            "}\n":"\n"+
                            "vec4 unDistort(vec4 p) { return(p); }\n";
        			
                	// vSkyPosition.xy is the screen position and zw the ray direction on the
                	// screen, turned by the model-view matrix with u1fRayFocal as depth; the
                	// vertex sits at depth 1.
                	String vs=calPrf+
                    		"uniform mat4 u16fModelView;\n"+
                    		"uniform float u1fRayFocal;\n"+
                    		"attribute vec4 vSkyPosition;\n"+
                    		"varying vec3 rayDirection;\n"+
                    		"void main() {\n"+
                    		"\tvec2 vv = vSkyPosition.zw;"+
                    		"\trayDirection = (vec4(vv.xy,u1fRayFocal, 0.0) * u16fModelView).xyz;\n"+
                    		"\tvv = vec4(vSkyPosition.x,vSkyPosition.y,1.0,1.0).xy;"+
                    		"\tgl_Position = unDistort(vec4(vv.xy,1.0,1.0));\n"+
                    		"}\n";

            		String ps;
            		
                    // runSky and u3fRayOrigin must come from the sky asset, as compileShader puts
                    // generated source after it.
                    if (glVersion<30) {
                    	ps=
                    		"\n"+
                    		"varying vec3 rayDirection;\n"+
                    		"void main(void){\n"+
                    		"gl_FragColor = runSky(u3fRayOrigin,rayDirection);\n"+
                    		"}\n";
                    } else {
                    	// GLSL ES 3.00 replaces attribute and varying with in and out in the
                    	// vertex stage.
                    	vs=vs.replace("attribute","in").replace("varying","out");

                    	ps="\n"+
                    		"in vec3 rayDirection;\n"+
                    		"out vec4 fragColor;\n"+
                    		"void main(void){\n"+
                    		"fragColor = runSky(u3fRayOrigin,rayDirection);\n"+
                    		"}\n";
                    }
		
            		// Only a program not yet linked is compiled; an earlier linked one comes back
            		// as is.
            		skyProgram=compileShader(skyProgram, vs,null,ps);

            		// The failed entry is removed and j stepped back so the next entry is not
            		// skipped.
            		if (skyProgram==null) {
            			skyPrograms.remove(j);
                    
            			j--;
            			// A failed named sky restarts the scan from the first entry with any name.
            			if (name!=null) {
            				name=null;
            				j=-1;
            			}
            		} else break;
        		}
            }

            // No entry left means no sky.
            if (j>=skyPrograms.size()) skyProgram=null;
            // With name null there is no second round to try.
            if (name==null) break;

            name=null;
        }

        // A program never linked counts as none, and the name becomes empty.
        if ((skyProgram!=null?skyProgram.shaderHandles[3]:-1)<0) {
        	skyProgram=null;
        	skyModelName="";
        }

        // The same reference in both fields stops applyModelView calling setSky again.
        skyModel=skyModelName;

        // Uniform locations are looked up only for a linked sky.
        if (skyProgram!=null) skyProgram.bindUniformLocations(null,null,0,glVersion);

        Thread.currentThread().setName(thr);

        return(1);
    }
    
    /**
     * Compiles and links only a program not yet linked (shaderHandles[3] negative) and only on GL 2
     * or later. Otherwise rp is returned unchanged. The generated source is appended after the
     * asset source, and the result is null when linking fails.
     */
    public ShaderProgram compileShader(ShaderProgram rp,String vs,String gs,String ps)
    {
        String thr=Thread.currentThread().getName();
        Thread.currentThread().setName("compileShader");
        String []ext={".vs",".gs",".ps"};
        // Generated code per stage, placed after the asset text of the same stage.
        String []edPrf={vs,gs,ps};
        int []status=new int[1];

    	if (rp!=null && rp.shaderHandles[3]<0 && glVersion>10) {
    		for (int j=0;j<3;j++)
    		{
    			int shaderIn;
    			String vStr=rp.shaderSources[j];

    			// No generated code leaves the asset text alone; no asset text uses the generated
    			// code alone.
    			if (edPrf[j]==null) {}
    			else if (vStr!=null) vStr=vStr+edPrf[j];
    			else vStr=edPrf[j];
			
    			// A stage with neither is left out of the program.
    			if (vStr==null) continue;

    			try {
    				// Stage 1 (geometry) is never compiled; only the vertex and fragment stages
    				// are.
    				if (j==0) shaderIn=GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
    				else if (j==1) continue;
    				else shaderIn=GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

    				// Each #define is put in front, and the version block last, so #version ends
    				// up on the first line as GLSL requires.
    				if (wireFrameMode!=0) vStr="#define WIREFRAME_ON\n"+vStr;
    				if (wireFrameAutoColor) vStr="#define AUTOMATIC_WIRECOLOR\n"+vStr;
					if (disableMultires && wireFrameMode<=1) vStr="#define BY_VERTEXCOLOR\n"+vStr;
    				if (fixedSun) vStr="#define BY_FIXEDSUN\n"+vStr;

    				// GL 3 gets "#version 300 es"; GL 2 gets VERSION_2, which the generated
    				// shaders test to choose between gl_FragColor and fragColor.
    				if (glVersion>=30) vStr="#version 300 es\n#extension GL_OES_standard_derivatives : enable\n#define BY_STEPS\n#ifdef GL_FRAGMENT_PRECISION_HIGH\n\tprecision highp float;\n#else\n\tprecision mediump float;\n#endif\n"+vStr;
    				else vStr="#extension GL_OES_standard_derivatives : enable\n#define BY_STEPS\n#define VERSION_2\n#ifdef GL_FRAGMENT_PRECISION_HIGH\n\tprecision highp float;\n#else\n\tprecision mediump float;\n#endif\n"+vStr;

    				GLES20.glShaderSource(shaderIn,vStr);
    				GLES20.glCompileShader(shaderIn);
    				GLES20.glGetShaderiv(shaderIn,GLES20.GL_COMPILE_STATUS,status,0);

    				// A stage that fails to compile is logged and its source dropped, and linking
    				// goes on without it.
    				if (status[0]==0)
    				{
    					String error=GLES20.glGetShaderInfoLog(shaderIn);

    					System.out.format("\nError compiling %s%s: %s",rp.shaderName,ext[j],error);
    					System.out.println(vStr);

    					// Dropping the source keeps this stage from being compiled again.
    					rp.shaderSources[j]=null;

    					if (eventTracker!=null) eventTracker.logEvent("WinScn.compileShader","Error compiling: "+rp.shaderName,error,0x0L);
    					continue;
    				}

    				rp.shaderHandles[j]=shaderIn;
    			} catch(Exception e) {
    				if (eventTracker!=null) eventTracker.logEvent("WinScn.compileShader","Exception",e.toString(),0x0L);

       				rp.shaderSources[j]=null;
    			}
    		}

    		// A program is created and linked even when a stage failed; the link status decides.
    		rp.shaderHandles[3]=GLES20.glCreateProgram();

    		// Only stages that were compiled are attached.
    		if (rp.shaderHandles[0]!=-1) GLES20.glAttachShader(rp.shaderHandles[3],rp.shaderHandles[0]);
    		if (rp.shaderHandles[1]!=-1) GLES20.glAttachShader(rp.shaderHandles[3],rp.shaderHandles[1]);
    		if (rp.shaderHandles[2]!=-1) GLES20.glAttachShader(rp.shaderHandles[3],rp.shaderHandles[2]);

    		GLES20.glLinkProgram(rp.shaderHandles[3]);

    		GLES20.glGetProgramiv(rp.shaderHandles[3],GLES20.GL_LINK_STATUS,status,0);

    		if (status[0]==0)
    		{	
    			String error=GLES20.glGetProgramInfoLog(rp.shaderHandles[3]);

   				System.out.format("\nError linking %s %s",rp.shaderName,error);

  				// A failed link resets the handle and returns null; setShader and setSky then
  				// remove the entry.
  				rp.shaderHandles[3]=-1;

    			if (eventTracker!=null) eventTracker.logEvent("WinScn.compileShader","Error linking: "+rp.shaderName,error,0x0L);

   				rp=null;
    		}  

        	Thread.currentThread().setName(thr);
        
        	return(rp);
    	}

        return(rp);
    }
    
    @Override
    public void release()
    {
    	// Base class resources go first; afterwards pfScene is null and both program lists are
    	// empty.
    	super.release();

    	System.out.println("WiScn: Destroy");

    	shaderProgram=null;
    	skyProgram   =null;

        shaderPrograms.clear();
        skyPrograms.clear();

        pfScene=null;
    }

    public synchronized void setTolerance(float vr) { tolerance=vr; }
	
    
    public void setWireFrameMode(int mode)
    {
    	// Repeating the current mode changes nothing.
    	if (this.wireFrameMode==mode) return;
        
        // Turning off keeps the mode and fades the wire target alpha to 0 over 2000 ms ×
        // DEFAULT_SPEED; updateAnimation switches the mode off when that fade ends.
        if (mode==0) {
        	wireColorTarget[3]=0.0f;
        
       	 	long animTo=(animStart=System.currentTimeMillis())+DEFAULT_SPEED*2000L;
        
       	 	if (animTo>animEnd) animEnd=animTo;
        } else {
        	// Turning on sets the mode at once and fades the wire color in from all zero.
        	wireFrameMode=mode;

        	Arrays.fill(wireColorCurrent,0.0f);
        
            System.arraycopy(wireColor,0,wireColorTarget,0,4);
	 	
  	 	 	long animTo=(animStart=System.currentTimeMillis())+DEFAULT_SPEED*2000L;

  	 	 	if (animTo>animEnd) animEnd=animTo;
        
            // The overlay shader depends on the mode, so both programs are rebuilt next frame.
            resetSky();
        }

        // Mode 2 restarts the frame count behind the 255-frame revert.
        if (allowBuf3dSky && mode==2) frameCounter=0;
        
        requestRender();
    }
    
    public void init(Context cx,GLSurfaceView glv,int glVer,Handler msg,EventTracker utils)
    {
    	// Resets ranges, names and flags, then loads both program lists from the assets.
    	super.init(cx,glv,glVer,utils);
    	
    	messageHandler=msg;
  		
    	fromStart=rangeStart=fromEnd=rangeEnd=rangeHigh=rangeLow=curEnd=curStart=0.0f;
    	partIndex=fileIndex=0;
    	
    	shaderModelName="";
    	skyModelName="";
    	
        pfScene=null;
        updateObserver=null;
        needResetView=false;
        needsRebuild=true;
    	reverseOrder=false;

        // Empty programs for the current GL version until setShader and setSky pick real ones.
        shaderProgram=new ShaderProgram(glVersion);
        skyProgram   =new ShaderProgram(glVersion);

        loadPrograms(shaderPrograms,SHADER_NAMES,cx,glVersion);
       	// No shader assets drops to GL 1, and the sky programs are then loaded for GL 1.
       	if (shaderPrograms.size()<=0) glVersion=10;
        loadPrograms(skyPrograms,SKY_NAMES,cx,glVersion);
    }

    public synchronized void readPreferences(SharedPreferences vl)
    {
        String thr=Thread.currentThread().getName();
        
        Thread.currentThread().setName("readPreferences");
        
        try {
       		// Lighting is reset to fixed values, not read from preferences.
       		VectorMath.setXyzw(lightAmbient,0,0.1f,0.1f,0.1f,1.0f);
       		VectorMath.setXyz(lightFactors,0,0.9f,0.9f,0.9f);
       		VectorMath.setXyz(sunDirection,0,0.0f,0.287f,0.958f);

            // Overwritten below while autoTolerance holds.
            tolerance=vl.getFloat("Tolerance",1.0f);
            // The stored type is taken modulo 3.
            animationType=Integer.valueOf(vl.getString("AnimationType",Integer.toString(0))).intValue()%3;
            backImage=vl.getString("backImage","");
            shaderModel=vl.getString("ShaderModel","Automatic");
            skyModel=vl.getString("SkyModel","SkyChecker");
            
            shaderModelName="";
            skyModelName="";

    		eyePosition[0]=vl.getFloat("CamPosX",5.0f);
    		eyePosition[1]=vl.getFloat("CamPosY",5.0f);
    		eyePosition[2]=vl.getFloat("CamPosZ",5.0f);
    	    		
    		lookAtBase[0]=vl.getFloat("CamTgtX",0.0f);
    		lookAtBase[1]=vl.getFloat("CamTgtY",0.0f);
    		lookAtBase[2]=vl.getFloat("CamTgtZ",0.0f);

            float tgtFov=vl.getFloat("CamFov",45.0f);
    		
    		// Camera moves with time 0 run under lock and take effect at once.
    		synchronized(lock) {
        		setAnimationType(animationType);

    			moveEyeTo(eyePosition[0],eyePosition[1],eyePosition[2],0);
        		moveTargetTo(lookAtBase[0],lookAtBase[1],lookAtBase[2],0);

        		zoomTo(tgtFov,0);
    		}
       		   		
    		VectorMath.unpackBgra(clearColor,0,vl.getInt("backColor",3488584));
    		
       		VectorMath.unpackBgra(baseColor,0,vl.getInt("baseColor",16744448));
    		
    		VectorMath.unpackBgra(wireColor,0,vl.getInt("wireColor",0xC0000000));
    		
    		// Wire alpha is kept at 0.1 or more, so a wireframe is never fully invisible.
    		if (wireColor[3]<0.1f) wireColor[3]=0.1f;
    		
            System.arraycopy(wireColor,0,wireColorTarget,0,4);
    		
    	    deltaX=vl.getFloat("SpinXFace",0.0f);
    	    deltaY=vl.getFloat("SpinYFace",0.0f);

    	    // iFps is in tenths of a frame per second: 80 gives 10000/80 = 125 ms per frame, and 0
    	    // gives 100 ms.
    	    int ifps=vl.getInt("iFps",80);
    	    
            if (ifps==0) frameIntervalNanos=100000000L;
            else frameIntervalNanos=10000/ifps*1000000L;
            
      	    avgCostNanos=0;

            sampleThreshold=10000;
            
      	    // badTolerance restarts at 1 and the stored glBadTolerance is not read.
      	    goodTolerance=vl.getFloat("glGoodTolerance",0.005f);
      	    badTolerance=1.0f;
      	    autoTolerance=true;

      	    // With autoTolerance forced on, tolerance always starts at 0.005.
      	    if (autoTolerance) {
      	    	toleranceSaved=0.005f;
      	    	tolerance=0.005f;
      	    }

            // Clamped to 0..6.
            seamUnits=vl.getInt("iSeamUnits",1);
            
            if (seamUnits>6) seamUnits=6;
            if (seamUnits<0) seamUnits=0;

            wireSize=vl.getInt("iWireSize",1);
            
            if (wireSize<1.0f) wireSize=1.0f;
            if (wireSize>6.0f) wireSize=6.0f;

            smoothAngle=vl.getInt("iSmoothAng",6);
            
            if (smoothAngle<0) smoothAngle=0;
            if (smoothAngle>180) smoothAngle=180;
            
            disableShowMultires=false;
            envReflections=vl.getBoolean("enableEnvReflections",true);
            fixedSun=vl.getBoolean("enableFixedSun",false);
            // The field default of 2 is replaced by the stored mode, 0 if none.
            wireFrameMode=vl.getInt("wireFrameMode",0);
            wireFrameAutoColor=vl.getBoolean("wireFrameAutoColor",false);
            
            try {
                // A value that does not parse falls back to 0.
                advancedVideo=Integer.valueOf(vl.getString("advancedVideo","0"));
            } catch(Exception e) {
            	advancedVideo=0;
            	
            	if (eventTracker!=null) eventTracker.logEvent("WinScn.readPreferences","Exception",e.toString(),0x1L);
            }
        } catch(Exception e) {
        	// Any earlier failure skips the rest of the settings, lens ones included.
        	if (eventTracker!=null) eventTracker.logEvent("WinScn.readPreferences","Exception",e.toString(),0x0L);
        	
            Thread.currentThread().setName(thr);
        	
        	return;
        }

        try {
            int offx=vl.getInt("iCenterX",0);
            int offy=vl.getInt("iCenterY",0);
            int idst=vl.getInt("iPupilarDist",6);
            int ilen=vl.getInt("iBarrelDistort",14);
             
            int iscl=vl.getInt("iLensScale",100);

            // Lens values are stored in hundredths: the defaults give center 0, barrel power 1 −
            // 0.14 = 0.86, scale 1.0 and pupil distance 0.06; the right eye's x offset is
            // mirrored.
            leftLens[0]=offx/100.0f;
            leftLens[1]=offy/100.0f;
            rightLens[0]=-offx/100.0f;
            rightLens[1]=offy/100.0f;
            leftLens[2]=rightLens[2]=1.0f-ilen/100.0f;
            leftLens[3]=rightLens[3]=iscl/100.0f;
            pupilDistance=idst/100.0f;          
        } catch(Exception e) {}

        Thread.currentThread().setName(thr);
    }

    void drawSky(ShaderProgram rp)
    {
    	// An unlinked sky draws nothing.
    	if (rp==null || rp.shaderHandles[3]==-1) return;

		GLES20.glUseProgram(rp.shaderHandles[3]);
		rp.bindState(this);
		
        // Depth writes are off so the sky never hides geometry drawn later.
        GLES20.glDepthMask(false);
    	
    	// Same per-eye viewport split as drawBatch.
    	for (int md=0;md<2;md++) {
      		if (md==0 && dualView && rotated) {
    			GLES20.glViewport(0,0,viewport[2],viewport[3]);
    		
    			rp.setEyeView(leftViewMatrix,0,leftLookAt,0,leftEyePos,0,leftLens,0);
   			} else if (md==1 && dualView && rotated) {
    			GLES20.glViewport(viewport[2],0,viewport[2],viewport[3]);
    		
    			rp.setEyeView(rightViewMatrix,0,rightLookAt,0,rightEyePos,0,rightLens,0);
    		} else if (md==1) break;

        	// The vertex count is the buffer limit divided by 4; the strip covers the screen at
        	// depth 1.
        	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,vertexBuffer.limit()/4);
    	}
		
        GLES20.glDepthMask(true);

        rp.disableAttributes(glVersion);
    }
    
    public void onDrawStart(GL10 gl) { }

    public void drawScene(GL10 gl,ShaderProgram rp,ShaderProgram skp,boolean drawBk)
    {
        if (rp!=null) {
        	GLES20.glUseProgram(rp.shaderHandles[3]);
        	rp.bindState(this);
        }
    	
    	// Emptying the used and dirty ranges treats every cached list as free space to reuse this
    	// frame.
    	usedLow=dirtyLow=pfScene.loader.polyBuffer.clear().capacity();
    	usedHigh=dirtyHigh=0;
 
    	statTotal=0;

        buildNanos=0;

        drawnTriangles=0;
        statTriangles=0;
        
        slowFrame=frameAborted=false;

        // Opaque meshes are drawn without blending.
        if (rp!=null) GLES20.glDisable(GLES20.GL_BLEND);
        else gl.glDisable(GL10.GL_BLEND);
        
        // The order flips each frame, so an over-budget cut-off does not always drop the same
        // meshes.
        for (int i=0;i<pfScene.opaqueMeshes.length;i++)
        {
            TriMesh tm;
			if (reverseOrder) tm=pfScene.opaqueMeshes[i];
			else tm=pfScene.opaqueMeshes[pfScene.opaqueMeshes.length-i-1];
    		
			// After an abort, each remaining mesh only has its cache marked invalid.
			if (!frameAborted) {
				statTotal+=tm.visibleOpaqueCount;
                drawnTriangles+=drawBatch(gl,tm,pfScene.renderData,tm.visibleOpaqueStart,tm.visibleOpaqueCount,shaderProgram);

        		// Timing is checked only after sampleThreshold triangles and while the camera is
        		// moving.
        		if (drawnTriangles>=sampleThreshold && motionFrames()>1) {
        			long elapsed=nanoTime()-frameStartNanos;

        			if (autoTolerance) {
        				slowFrame=true;
                            
        				// With autoTolerance the rest of the frame uses at most goodTolerance, and
        				// 300 ms of grace is taken off the elapsed time before the abort test.
        				if (goodTolerance<tolerance) tolerance=goodTolerance;
        				elapsed-=300000000L;
        			}

        			// Past the frame interval, the rest of the meshes are skipped.
        			if (elapsed>frameIntervalNanos) frameAborted=true;
        		}
			} else tm.cachedLevel=-1;
		}
        
        // The sky comes after the opaque geometry; at depth 1 it only passes where the depth
        // buffer still holds the far value.
        if (rp!=null && skp!=null) {
        	rp.disableAttributes(glVersion);
			drawSky(skp);
			
			// The scene program is selected again for the translucent pass after the sky.
			if (pfScene.translucentMeshes.length!=0 && rp!=null) {
            	GLES20.glUseProgram(rp.shaderHandles[3]);
            
            	rp.applyFrameState(this);
			}
        }
        
        // Translucent meshes are blended by source alpha after everything else.
        if (pfScene.translucentMeshes.length!=0) {
			if (rp!=null) {
        		GLES20.glEnable(GLES20.GL_BLEND);
        		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            	
            	// Depth writes are off, so translucent surfaces do not hide each other, and are
            	// turned back on afterwards.
            	GLES20.glDepthMask(false);
			} else {
        		gl.glEnable(GL10.GL_BLEND);
	        	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        	gl.glDepthMask(false);
	        }
             
            for (int i=0;i<pfScene.translucentMeshes.length;i++)
            {
               	TriMesh tm=pfScene.translucentMeshes[i];
       		
            	if (!frameAborted) {
            		statTotal+=tm.visibleTranslucentCount;

                	drawnTriangles+=drawBatch(gl,tm,pfScene.renderData,tm.visibleTranslucentStart,tm.visibleTranslucentCount,shaderProgram);

            		if (drawnTriangles>=sampleThreshold && motionFrames()>1) {
            			long elapsed=nanoTime()-frameStartNanos;

            			if (autoTolerance) {
            				slowFrame=true;
                                
            				if (goodTolerance<tolerance) tolerance=goodTolerance;
            				elapsed-=300000000L;
            			}

            			if (elapsed>frameIntervalNanos) frameAborted=true;
            		}
            	} else tm.cachedLevel=-1;
            }

			if (rp!=null) {
            	GLES20.glDisable(GLES20.GL_BLEND);
            	GLES20.glDepthMask(true);
			} else {
            	gl.glDisable(GL10.GL_BLEND);
            	gl.glDepthMask(true);
			}
        }
        
        // The global rebuild lasts one frame.
        needsRebuild=false;
        reverseOrder=!reverseOrder;
       
        if (rp==null) {
        	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        	gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        } else rp.disableAttributes(glVersion);
        
        // The overlay is left out while a preview capture is pending.
        if (drawBk && textureRenderer!=null && captureRequest.get()==0) textureRenderer.draw(gl,false);
      
        frameCounter++;
    }

    public void setEnvReflections(boolean envReflec)
    {
    	if (envReflections==envReflec) return;
    	
    	envReflections=envReflec;
    	
        // The scene shader carries the sky's fragment source when reflections are on, so both are
        // rebuilt.
        resetSky();

    	requestRender();
    }
    
    public void setFixedSun(boolean enabled,float[]luzDir,int off)
    {
    	if (fixedSun==enabled) return;
    	
    	fixedSun=enabled;
    	
        // The direction is copied only when enabling, from luzDir at off.
        if (enabled && luzDir!=null) System.arraycopy(luzDir,off,sunDirection, 0,3);

        resetSky();

    	requestRender();
    }

    public void applyMatrix(float []mtr,int off)
    {
        String thr=Thread.currentThread().getName();
    	
        Thread.currentThread().setName("applyMatrix");

        // The scene is transformed, and its new bounds become both the scene and the visible
        // bounds.
        pfScene.applyTransform(mtr,off);
        
    	float []bounds=pfScene.getBounds();
        
       	setSceneBounds(bounds[0],bounds[1],bounds[2],bounds[4],bounds[5],bounds[6]);
       	setVisibleBounds(bounds[0],bounds[1],bounds[2],bounds[4],bounds[5],bounds[6]);
        
        // prepareScene resets the camera on the next frame.
        needResetView=true;
        
    	requestRender();
        
        Thread.currentThread().setName(thr);
    }

    public boolean onKeyUp(int keyCode,KeyEvent event)
    {
    	boolean used=true;

        // The center key's key up drops focus by toggling focusable, unless a long press already
        // used it.
        if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
            if (!enterConsumed) {
            	glView.setFocusable(false);
            	glView.setFocusable(true);
            } else used=false;
            
            enterConsumed=false;
        } else used=super.onKeyUp(keyCode,event);

        return(used);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	int consumed=0;

    	// Only single-pointer touches are checked for a double tap; the rest go to the base class.
    	if (event.getPointerCount()==1) {
       		switch(event.getAction() & MotionEvent.ACTION_MASK) {
       			case MotionEvent.ACTION_DOWN:
                    long ti=System.currentTimeMillis();
                    
                    // a second tap within 250 ms resets the view
                    if (ti<doubleTapDeadline) {
                    	fitView();
                    	consumed=1;
                    } else doubleTapDeadline=ti+250L;
       				break;
       		}
    	}

    	// A tap not consumed here still reaches the base class.
    	return(consumed!=0 || super.onTouchEvent(event));
    }

    final int trianglesForDistance(float c)
    {
    	// Grows with the square of size and tolerance: size 100, tolerance 0.01 and density 10
    	// give 100·100·0.0001·10 = 10.
    	return((int)(c*c*tolerance*tolerance*densityCurrent));
    }

    public int setSkyModel(String skyFace)
    {
    	skyModel=skyFace;

        // With reflections on, the scene shader embeds the sky source, so both are rebuilt.
        if (envReflections) resetSky();

        requestRender();

        return(1);
    }

    /**
     * Returns 1 when the scene can be drawn and 0 when it cannot yet, including the frame in which
     * the mesh lists are built.
     */
    final int prepareScene(GL10 gl)
    {
    	// An empty scene also clears a pending preview request.
    	if (pfScene.partHead==null || pfScene.meshCount==0L) {
    		captureRequest.set(0);

    		return(0);
    	}

    	// Nothing is drawn while the loader thread still runs.
    	if (pfScene.loaderThread!=null) return(0);

    	int result=1;

    	// A non-null nodeHead marks a freshly loaded scene whose mesh lists are still to be built.
    	if (pfScene.nodeHead!=null) {
        	String thr=Thread.currentThread().getName();
        	Thread.currentThread().setName("initPck HierList");

        	// Arrays are sized from the counts; each mesh goes into the opaque array, the
        	// translucent array, or both.
        	pfScene.opaqueMeshes=new TriMesh[(int)pfScene.opaqueMeshCount];
        	pfScene.translucentMeshes=new TriMesh[(int)pfScene.translucentMeshCount];
        	int partsCount,particleCount;
        	partsCount=particleCount=0;
        	boolean simplePfRep=true;
        	TriMesh sceneNodes=pfScene.partHead;

    		while (sceneNodes!=null) {
  				if (sceneNodes.opaqueCount>0) pfScene.opaqueMeshes[partsCount++]=sceneNodes;

    			if (sceneNodes.translucentCount>0) pfScene.translucentMeshes[particleCount++]=sceneNodes;

    			// simplePfRep stays true only when every mesh has vertex colors.
    			simplePfRep&=sceneNodes.hasVertexColors;

				sceneNodes=sceneNodes.next;
    		}

			pfScene.clearNodes();

       		// All-vertex-color scenes turn multires off, and both names are cleared to recompile.
       		setDisableMultires(simplePfRep);
       		skyModelName="";
       		shaderModelName="";
    	
       		float []bounds=pfScene.getBounds();
          
       		setSceneBounds(bounds[0],bounds[1],bounds[2],bounds[4],bounds[5],bounds[6]);
       		setVisibleBounds(bounds[0],bounds[1],bounds[2],bounds[4],bounds[5],bounds[6]);

       		// One mesh: its vertex count over 4·scaleLength², so 40000 vertices with scaleLength
       		// 10 give 100. Several: π·(0.04·maxViewSize)² over scaleLength².
       		if (pfScene.partHead!=null && pfScene.partHead.next==null) densityInitial=pfScene.partHead.getVertexCount()/(scaleLength*scaleLength*4.0f);
       		else densityInitial=(float)(maxViewSize*maxViewSize*0.04*0.04*Math.PI*4.0/(4.0f*scaleLength*scaleLength));
    		densityCopy=densityInitial;
    	
       		// Scenes over 2000000 triangles at full detail get a density bisected between 0 and
       		// the initial value, starting at half.
       		if (pfScene.sceneTriangles>2000000L) {
       			float minDensity,maxDensity;
       		
       			maxDensity=densityInitial;
       			minDensity=0.0f;
       			densityInitial*=0.5f;

       			// At most 100 halvings; an exact match of 2000000 stops early.
       			int cnt=100;
       		
       			// bisect the density so the whole scene stays near 2000000 triangles
       			do {
       				int triCount=0;
       				TriMesh node=pfScene.partHead;
       			
       				while (node != null) {
       					if (node.opaqueCount>0) {
	       					// Each mesh counts its first instance's triangles, capped at its
	       					// vertex count.
	       					int result2=trianglesForDistance(pfScene.renderData.getInstanceSize(node.opaqueStart));

       						triCount+=result2<node.getVertexCount()?result2:node.getVertexCount();
       					}

       					if (node.translucentCount>0) {
	       					int result2=trianglesForDistance(pfScene.renderData.getInstanceSize(node.translucentStart));

       						triCount+=result2<node.getVertexCount()?result2:node.getVertexCount();
       					}
       			
   						node=node.next;
                	}
       		
       				// Too many triangles lowers the upper bound, too few raises the lower bound,
       				// and the next guess is the midpoint.
       				if (triCount>2000000) {
       					maxDensity=densityInitial;
       					densityInitial=0.5f*(densityInitial+minDensity);
       				} else if (triCount<2000000) {
       					minDensity=densityInitial;
       					densityInitial=0.5f*(densityInitial+maxDensity);
       				} else break;
       			} while (--cnt>0);
       		
       			// heavyScene changes drawBatch's level choice and how statistics are counted.
       			heavyScene=true;
       		} else heavyScene=false;

    		densityCurrent=densityInitial;
       	
        	// Tolerance state restarts for the new scene.
        	if (autoTolerance) {
				goodTolerance=0.005f;
				tolerance=0.005f;
        		badTolerance=1.0f;
        		avgCostNanos=0;

        		sampleThreshold=10000;
        	}

        	appliedSeamUnits=0;
	  		zoomStep=0.01f;
        
			// Unset range and animEnd 0 make the next updateAnimation snap straight to the target
			// range.
			curStart=-1.0f;
			curEnd=-1.0f;
			animEnd=0L;
			visibleTriangles=0;

    		needsRebuild=true;
    		// 0 makes this frame draw only the base view; another render is requested.
    		result=0;
       	
    		requestRender();

        	Thread.currentThread().setName(thr);
    	}
    	
	   	// Under lock, the camera snaps within 10 ms to the scene centre plus scaleLength on each
	   	// axis at 45°, is fitted to the frame range, and then zooms to 45° over
	   	// ANIM_DURATION·DEFAULT_SPEED.
	   	if (needResetView) {
	   		synchronized(lock) {
		        String thr=Thread.currentThread().getName();
		        Thread.currentThread().setName("initPck ResetView");

		        moveTargetTo(sceneCenter[0],sceneCenter[1],sceneCenter[2],10);
		    	moveEyeTo(sceneCenter[0]+scaleLength,sceneCenter[1]+scaleLength,sceneCenter[2]+scaleLength,10);
   				zoomTo(45.0f,10);
				
				zoomToFit((int)rangeStart,(int)rangeEnd);
	   		   	zoomTo(45.0f,ANIM_DURATION*DEFAULT_SPEED);
			
	   	    	needResetView=false;
	   	    	
	   	    	requestRender();

		        Thread.currentThread().setName(thr);
	   		}
	   	}

    	// Applies only the change since last time: going from 1 to 3 applies +2.
    	if (appliedSeamUnits!=seamUnits && pfScene.useDialog && pfScene.renderData!=null) {
            String thr=Thread.currentThread().getName();
            Thread.currentThread().setName("initPck SeamApply");
        	
        	pfScene.renderData.applySeamWidth(seamUnits-appliedSeamUnits);

        	appliedSeamUnits=seamUnits;

            Thread.currentThread().setName(thr);
    	}

    	return(result);
    }

    /**
     * Swaps the scene shader for cpName, with a generated wire overlay for the current
     * wireFrameMode, and returns the program handle, or −1 on GL 2+ when none links.
     */
    int setShader(GL10 gl,String cpName)
    {
        String thr=Thread.currentThread().getName();
        Thread.currentThread().setName("setShader");
        
        // The old program's buffers are released; on GL 1 without a program, the client arrays are
        // switched off instead.
        if (shaderProgram!=null) shaderProgram.releaseBuffers(glVersion,pfScene.partHead,advancedVideo);
        else if (glVersion<20 && gl!=null) {
        	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        	gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }

        shaderProgram=null;

        // Same two-round search as setSky: by name, then any entry that compiles.
        for (int i=0;i<2 && shaderProgram==null;i++) {
        	int j;

        	for (j=0;j<shaderPrograms.size();j++)
        	{
        		// GL 1 has no programs; the fixed pipeline is used.
        		if (glVersion<=10) break;

       			shaderProgram=(ShaderProgram)shaderPrograms.get(j);
        		shaderModelName=shaderProgram.shaderName;

        		if (cpName==null || shaderModelName.compareToIgnoreCase(cpName)==0) {
        			String calPrf=rotated?"\n"+
                            "uniform vec4 u4fCenLen;\n"+
                            "vec4 unDistort(vec4 p) {\n"+
                            "vec2 scaleIn = vec2(1.0);\n"+
                            "vec2 scaleOut = vec2(u4fCenLen.w);\n"+
                            "float BarrelPower = u4fCenLen.z;\n"+
                            "vec2 v = ((p.xy / p.w) - u4fCenLen.xy)*scaleIn;\n"+
                            "float radius = pow(v.x*v.x+v.y*v.y, (BarrelPower-1.0)*0.5);\n"+
                            "v.xy *= radius;\n"+
                            "p.xy = (u4fCenLen.xy+scaleOut*v.xy)*p.w;\n"+
                            "return(p);\n"+
                            "}\n":"\n"+
                            "vec4 unDistort(vec4 p) { return(p); }\n";
        			
                    String vs,ps;

                    // Overlays mark a pixel as edge when any texCoord component is within
                    // u1fWireSize pixel widths (from fwidth) of 0 or of 2, and mix it toward the
                    // wire color by u4fWireColor.w.
                    switch(wireFrameMode) {
                    case 1:
                	// Mode 1: each vertex gets components of 0.001 or 1.999, from a hash of its
                	// position on GL 2 or from the low four bits of gl_VertexID on GL 3.
                	vs=calPrf+
                		"\n#ifdef VERSION_2\n"+
                		"varying vec4 texCoord;\n"+
                		"float rand(float f){ float add=0.001;return step(0.5,fract(sin(f*6.4949)*543758.5453))*(2.0-add*2.0)+add;}\n"+
                		"void main() { gl_Position = unDistort(mainVertex()); texCoord = vec4(rand(vPosition.x),rand(vPosition.y),rand(vPosition.z),rand(vPosition.x+vPosition.y+vPosition.z)); }\n"+
                		"#else\n"+
                		"out vec4 texCoord;\n"+
                		"void main() { gl_Position = unDistort(mainVertex()); float add=0.001; texCoord = vec4((gl_VertexID>>0)&1,(gl_VertexID>>1)&1,(gl_VertexID>>2)&1,(gl_VertexID>>3)&1)*(2.0-add*2.0)+add;}\n"+
                		"#endif\n";

                    // Auto wire color shifts the surface color toward mid grey by two thirds of
                    // the summed offset.
                    ps="\n"+
                		"uniform vec4 u4fWireColor; uniform float u1fWireSize;\n"+
                		"#ifdef VERSION_2\n"+
                		"varying vec4 texCoord;\n"+
                		"#else\n"+
                		"in vec4 texCoord;\n"+
                		"#endif\n"+
                		"void main() { \tvec4 mfColor = mainFragment();\n"+
                		"\tvec4 dfwidth = vec4(fwidth(texCoord.x),fwidth(texCoord.y),fwidth(texCoord.z),fwidth(texCoord.w));\n"+
                		"\tvec4 st = dfwidth*u1fWireSize;\n"+
                		"\tvec4 sal = clamp(texCoord/st,0.0,1.0) * clamp((2.0-texCoord)/st,0.0,1.0);\n"+
                		"#ifdef AUTOMATIC_WIRECOLOR\n"+
                        "\tvec3 sep = (vec3(0.5)-mfColor.xyz);\n"+
                        "\tvec3 col = mfColor.xyz + vec3(2.0*(sep.x+sep.y+sep.z)/3.0);\n"+
                        "#else\n"+
                        "\tvec3 col = u4fWireColor.xyz;\n"+
                        "#endif\n"+
                        "\tmfColor.xyz=mix(mix(mfColor.xyz,col.xyz,u4fWireColor.w),mfColor.xyz,sal.x*sal.y*sal.z*sal.w);\n"+
                		"#ifdef VERSION_2\n"+
                		"\tgl_FragColor = mfColor;\n"+
                		"#else\n"+
          				"\tfragColor = mfColor;\n"+
                		"#endif\n"+
                		"}\n";
                    break;
                    case 2:
                	// Mode 2: the low four bits of vPosition.w choose the components: w = 11 gives
                	// a = 1, b = 0, g = 1, r = 1, so texCoord is (0.001, 1.999, 1.999, 1.999).
                	vs=calPrf+
                		"\n#ifdef VERSION_2\n"+
                		"varying vec4 texCoord;\n"+
                		"#else\n"+
                		"out vec4 texCoord;\n"+
                		"#endif\n"+
                		"void main() { gl_Position = unDistort(mainVertex());\n"+
                		"\tfloat vfColor = vPosition.w;\n"+
                     	" \tfloat add=0.001;\n"+
                		"\tfloat fColor=vfColor-floor(vfColor/float(0x10))*float(0x10);\n"+
                		"\tfloat a = floor(fColor/float(0x08));\n"+
                		"\tfColor-=(a*float(0x08));\n"+
                		" \tfloat b = floor(fColor/float(0x04));\n"+
                		"\tfColor-=(b*float(0x04));\n"+
                		"\tfloat g = floor(fColor/float(0x02));\n"+
                		"\tfColor-=(g*float(0x02));\n"+
                		"\tfloat r = fColor;\n"+
                		"\ttexCoord = vec4(int(b!=0.0),int(g!=0.0),int(r!=0.0),int(a!=0.0)) * (2.0-add*2.0) + add;\n"+
                		"}\n";

                    // Only the test against 2 is made, so just the components set from bits mark
                    // edges; auto color adds ±0.05 plus a third of the offset, clamped to ±0.3.
                    ps="\n"+
                		"uniform vec4 u4fWireColor; uniform float u1fWireSize;\n"+
                		"#ifdef VERSION_2\n"+
                		"varying vec4 texCoord;\n"+
                		"#else\n"+
                		"in vec4 texCoord;\n"+
                		"#endif\n"+
                		"void main() { \tvec4 mfColor = mainFragment();\n"+
                		"\tvec4 dfwidth = vec4(fwidth(texCoord.x),fwidth(texCoord.y),fwidth(texCoord.z),fwidth(texCoord.w));\n"+
                		"\tvec4 st = dfwidth*u1fWireSize;\n"+
                		"\tvec4 sal = clamp((2.0-texCoord)/st,0.0,1.0);\n"+
                		"#ifdef AUTOMATIC_WIRECOLOR\n"+
                        "\tvec3 sep = (vec3(0.5)-mfColor.xyz);\n"+
                        "\tfloat fcol = sep.x+sep.y+sep.z;\n"+
                        "\tvec3 col = mfColor.xyz + vec3(sign(fcol)*0.05 + clamp(fcol/3.0,-0.30,0.30));\n"+
                        "#else\n"+
                        "\tvec3 col = u4fWireColor.xyz;\n"+
                        "#endif\n"+
                        "\tmfColor.xyz=mix(mix(mfColor.xyz,col.xyz,u4fWireColor.w),mfColor.xyz,sal.x*sal.y*sal.z*sal.w);\n"+
               			"#ifdef VERSION_2\n"+
                		"\tgl_FragColor = mfColor;\n"+
                		"#else\n"+
          				"\tfragColor = mfColor;\n"+
                		"#endif\n"+
                		"}\n";
                    break;
                    case 3:
                	// Mode 3 reads the low eight bits: bits 7, 6 and 5 give a, b and g, and r is
                	// set when any of the low five bits is.
                	vs=calPrf+
                		"\n#ifdef VERSION_2\n"+
                		"varying vec4 texCoord;\n"+
                		"#else\n"+
                		"out vec4 texCoord;\n"+
                		"#endif\n"+
                		"void main() { gl_Position = unDistort(mainVertex());\n"+
                		"\tfloat vfColor = vPosition.w;\n"+
                     	" \tfloat add=0.001;\n"+
                		"\tfloat fColor=vfColor-floor(vfColor/float(0x100))*float(0x100);\n"+
                		"\tfloat a = floor(fColor/float(0x080));\n"+
                		"\tfColor-=(a*float(0x080));\n"+
                		" \tfloat b = floor(fColor/float(0x040));\n"+
                		"\tfColor-=(b*float(0x040));\n"+
                		"\tfloat g = floor(fColor/float(0x020));\n"+
                		"\tfColor-=(g*float(0x020));\n"+
                		"\tfloat r = fColor;\n"+
                		"\ttexCoord = vec4(int(b!=0.0),int(g!=0.0),int(r!=0.0),int(a!=0.0)) * (2.0-add*2.0) + add;\n"+
                		"}\n";

                    // Edges are tested at both 0 and 2, as in mode 1, with mode 2's auto color.
                    ps="\n"+
                		"uniform vec4 u4fWireColor; uniform float u1fWireSize;\n"+
                		"#ifdef VERSION_2\n"+
                		"varying vec4 texCoord;\n"+
                		"#else\n"+
                		"in vec4 texCoord;\n"+
                		"#endif\n"+
                		"void main() { \tvec4 mfColor = mainFragment();\n"+
                		"\tvec4 dfwidth = vec4(fwidth(texCoord.x),fwidth(texCoord.y),fwidth(texCoord.z),fwidth(texCoord.w));\n"+
                		"\tvec4 st = dfwidth*u1fWireSize;\n"+
                		"\tvec4 sal = clamp(texCoord/st,0.0,1.0) * clamp((2.0-texCoord)/st,0.0,1.0);\n"+
                		"#ifdef AUTOMATIC_WIRECOLOR\n"+
                        "\tvec3 sep = (vec3(0.5)-mfColor.xyz);\n"+
                        "\tfloat fcol = sep.x+sep.y+sep.z;\n"+
                        "\tvec3 col = mfColor.xyz + vec3(sign(fcol)*0.05 + clamp(fcol/3.0,-0.30,0.30));\n"+
                        "#else\n"+
                        "\tvec3 col = u4fWireColor.xyz;\n"+
                        "#endif\n"+
                        "\tmfColor.xyz=mix(mix(mfColor.xyz,col.xyz,u4fWireColor.w),mfColor.xyz,sal.x*sal.y*sal.z*sal.w);\n"+
              			"#ifdef VERSION_2\n"+
                		"\tgl_FragColor = mfColor;\n"+
                		"#else\n"+
          				"\tfragColor = mfColor;\n"+
                		"#endif\n"+
                		"}\n";
                    break;
                    default:
                	// No overlay: the vertex goes through unDistort and the fragment color is
                	// mainFragment's.
                	vs=calPrf+
                		"\n"+
                		"void main() { gl_Position = unDistort(mainVertex()); }\n";

                    ps="\n"+
                		"void main() {\n"+
                		"#ifdef VERSION_2\n"+
                		"gl_FragColor=mainFragment();\n"+
                		"#else\n"+
          				"fragColor=mainFragment();\n"+
                		"#endif\n"+
                		"}\n";
                    }
                    
        			// With reflections on and a sky present, the sky's fragment source follows,
        			// which must define rayInter; otherwise a stub returns white with 0.
        			if (skyProgram==null || !envReflections) shaderProgram=compileShader(shaderProgram, vs,null,ps+"\nvec4 rayInter(in vec3 ro, in vec3 rd){return(vec4(vec3(1.0),0.0));}");
        			else shaderProgram=compileShader(shaderProgram, vs,null,ps+skyProgram.shaderSources[2]);

        			// A failing entry is removed and, for a named request, the scan restarts with
        			// any name.
        			if (shaderProgram==null) {
        				shaderPrograms.remove(j);
        				j--;
                    
        				if (cpName!=null) {
        					cpName=null;
        					j=-1;
        				}
        			} else break;
        		}
        	}
        	
        	// No entry left means no program.
        	if (j>=shaderPrograms.size()) shaderProgram=null;
        	
        	if (cpName==null) break;

        	cpName=null;
        }
        
        int program=shaderProgram!=null?shaderProgram.shaderHandles[3]:-1;

        // No linked program: GL 2+ returns −1 with shaderModel unchanged, so applyModelView tries
        // again next frame, while GL 1 clears the name and goes on with the fixed pipeline.
        if (program<0) {
        	shaderProgram=null;
        	
        	if (glVersion>=20) return(-1); 

        	shaderModelName="";
        }
        
        // The same reference in both fields stops applyModelView calling setShader again.
        shaderModel=shaderModelName;
        
        // Uniform and buffer setup needs the scene's render data and meshes.
        if (shaderProgram!=null) shaderProgram.bindUniformLocations(pfScene.renderData,pfScene.partHead,advancedVideo,glVersion);

        // Restarts the 255-frame count.
        frameCounter=0;

        Thread.currentThread().setName(thr);
        
        return(program);
    }

    @Override
    public void fitView()
    {
		synchronized(lock) {
        	// Fits the newly added frames first; a factor within 0.1 of 1 barely moves the eye, so
        	// the whole range is fitted instead.
        	if (Math.abs(zoomToFit((int)rangeLow,(int)rangeHigh)-1.0f)<0.1f) {
        		zoomToFit((int)rangeStart,(int)rangeEnd);
        	}
		}

		// The eye then moves to the fitted place over 1000 ms.
		moveEyeTo(eyeTarget[0],eyeTarget[1],eyeTarget[2],1000);

        setAnimating(true);
    }
    
    @Override
    protected void updateViewport(int width,int height)
    {
    	super.updateViewport(width, height);

		textureRenderer.setViewport(0.0f,0.0f,width,height);
		
		// Tolerance restarts from the last value known to fit the interval.
		if (autoTolerance) tolerance=toleranceSaved=goodTolerance;
        
		// Both programs are rebuilt on the next frame.
		shaderModelName="";
		skyModelName="";
    }

    public synchronized void writePreferences(SharedPreferences vl)
    {
    	SharedPreferences.Editor ed=vl.edit();

        ed.putFloat("lightAmbient",lightAmbient[0]);

        ed.putFloat("lightFactorsA",lightFactors[0]);
        ed.putFloat("lightFactorsD",lightFactors[1]);
        ed.putFloat("lightFactorsS",lightFactors[2]);

        ed.putFloat("Tolerance",tolerance);
        ed.putString("AnimationType",Integer.toString(animationType));
        // Names cleared to the "" literal are not stored, so the last saved model stays.
        if (shaderModelName!="") ed.putString("ShaderModel", shaderModelName);
        if (skyModelName!="") ed.putString("SkyModel", skyModelName);
        
   		synchronized (lock) { 
   			// Target positions are stored, not the current point of an ongoing move.
   			ed.putFloat("CamPosX",eyeTarget[0]);
   			ed.putFloat("CamPosY",eyeTarget[1]);
   			ed.putFloat("CamPosZ",eyeTarget[2]);
	           
   			ed.putFloat("CamTgtX",lookAtTarget[0]);
   			ed.putFloat("CamTgtY",lookAtTarget[1]);
   			ed.putFloat("CamTgtZ",lookAtTarget[2]);

   			ed.putFloat("CamFov",zoomTarget[0]);
       	}
       	
        ed.putInt("backColor",(int)VectorMath.packBgra(clearColor,0));

    	ed.putInt("baseColor",(int)VectorMath.packBgra(baseColor,0));
    	
        ed.putInt("wireColor",(int)VectorMath.packBgra(wireColor,0));
        
        ed.putString("backImage",backImage);

    	ed.putFloat("SpinXFace", deltaX);
    	ed.putFloat("SpinYFace", deltaY);
    	
    	// Inverse of readPreferences: 125 ms gives 10000/125 = 80.
    	ed.putInt("iFps",(int)(10000L/(frameIntervalNanos/1000000L)));

    	ed.putFloat("glGoodTolerance",goodTolerance);	
    	ed.putFloat("glBadTolerance",badTolerance);	
    	ed.putBoolean("glTolAuto",autoTolerance);
        ed.putInt("iSeamUnits",seamUnits);
        ed.putInt("iWireSize",(int)wireSize);
        ed.putInt("iSmoothAng",smoothAngle);
        ed.putBoolean("disableShowMultires",disableShowMultires);
        ed.putBoolean("enableEnvReflections",envReflections);
        ed.putBoolean("enableFixedSun",fixedSun);
        ed.putInt("wireFrameMode",wireFrameMode);
        ed.putBoolean("wireFrameAutoColor",wireFrameAutoColor);
        ed.putString("advancedVideo",Integer.toString(advancedVideo));
    	
    	// Only the left lens is stored; readPreferences mirrors it for the right eye.
    	ed.putInt("iCenterX",(int)(leftLens[0]*100.0f));
        ed.putInt("iCenterY",(int)(leftLens[1]*100.0f));
        ed.putInt("iBarrelDistort",(int)((1.0f-leftLens[2])*100.0f));
        ed.putInt("iLensScale",(int)(leftLens[3]*100.0f));
 		
        ed.putInt("iPupilarDist",(int)(pupilDistance*100.0f));

        // commit writes synchronously before returning.
        ed.commit();
    }

    public void setWireFrameAutoColor(boolean p)
    {
    	if (wireFrameAutoColor==p) return;
    	
    	wireFrameAutoColor=p;

    	// Enabling auto color with wireframe off turns on mode 2, which also recompiles; otherwise
    	// only a recompile is needed.
    	if (p && wireFrameMode<=0) setWireFrameMode(2);
    	else {
    		resetSky();

    		requestRender();
    	}
    }

    public boolean onKeyLongPress(int keyCode,KeyEvent keyEvent)
    {
        boolean used=false;

        // A long press of the center key does what fitView does, then takes focus.
        if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
            enterConsumed=true;
            
			synchronized(lock) {
            	if (Math.abs(zoomToFit((int)rangeLow,(int)rangeHigh)-1.0f)<0.1f) {
            		zoomToFit((int)rangeStart,(int)rangeEnd);
            	}
			}

			moveEyeTo(eyeTarget[0],eyeTarget[1],eyeTarget[2],1000);

            setAnimating(true);
            glView.requestFocus();
            
            used=true;
        }

        return(used);
    }

    final int statTrianglesForDistance(float c)
    {
    	// Same formula as trianglesForDistance but with densityCopy, which stays fixed for heavy
    	// scenes.
    	return((int)(c*c*tolerance*tolerance*densityCopy));
    }

    public PfScene getScene()
    {
    	return(pfScene);
    }
    
    @Override
    protected synchronized void applyModelView(GL10 gl)
    {
    	// Loading is read once so the whole frame decides on the same value.
    	boolean loading=pfScene.isLoading();
      
    	// During an export the projection is narrowed to the current tile.
    	if (outputFile!=null) tileProjection(projMatrix);

    	if (drawBackground && textureRenderer!=null) {
    		onDrawStart(gl);
    	
    		try {
    			// While loading only the background texture is drawn; during export it is placed
    			// at the tile's place in the whole image.
    			if (loading) textureRenderer.draw(gl,true);
    			else if (outputFile!=null) textureRenderer.setViewport(captureOffsetX,captureHeight-captureOffsetY-viewport[3],viewport[2],viewport[3]);
    		} catch(Exception e) {
    			if (eventTracker!=null) eventTracker.logEvent("WinScn.redraw","Exception",e.toString(),0x0L);

    			// A texture failure drops the background image.
    			backImage=null;
    		}
    	}
    	
    	// Nothing else is drawn while loading.
    	if (loading) return;
      
    	// Scene not ready: only the base class and the background draw.
    	if (prepareScene(gl)==0) {
    		super.applyModelView(gl);

    		if (drawBackground && textureRenderer!=null) textureRenderer.draw(gl,false);
    		return;
    	}

    	try {
  			// A result of 0 or below means the buffers are not ready; a negative one asks for
  			// another frame, and 0 waits for the next request.
  			int ra=pfScene.loader.allocateBuffers(pfScene.loader.options.percentMemory);

   			if (ra<=0) {
   				needsRebuild=true;
   					
   				System.out.println("Memory: "+pfScene.loader.options.bufferMb);

   				if (ra!=0) requestRender();
   				return;
   			} 
		} catch(Exception mem) {
			// Running out of memory clears the scene and frees the loader buffers.
			pfScene.clear();

	    	pfScene.loader.releaseBuffers();

   			return;
   		}
			
    	// When allowBuf3dSky holds, after 255 frames stereo, wire mode 2 and a non-backcolor sky
    	// are each turned back, with a message to messageHandler.
    	if (rotated && allowBuf3dSky && frameCounter>255) {
        	if (messageHandler!=null) messageHandler.sendEmptyMessage(StringIds.msg1_buf3dpSky);

    		setStereoMode(false);

   			resetSky();
    	}
    		
    	if (wireFrameMode==2 && allowBuf3dSky && frameCounter>255) {
        	if (messageHandler!=null) messageHandler.sendEmptyMessage(StringIds.msg1_buf3dpSky);

    		wireFrameMode=0;

   			resetSky();
    	}
    		
    	// Equal references mean setSky has synced the names, so the sky in use is the one asked
    	// for.
    	if (skyModel==skyModelName && allowBuf3dSky && frameCounter>255 && skyModel.compareToIgnoreCase("backcolor")!=0) {
        	if (messageHandler!=null) messageHandler.sendEmptyMessage(StringIds.msg1_buf3dpSky);

        	skyModel="backcolor";

   			resetSky();
    	}

    	// The sky comes first because setShader reads skyProgram's fragment source; frame timing
    	// restarts so compile time does not count.
    	if (skyModel!=skyModelName) { setSky(gl,skyModel); frameStartNanos=nanoTime(); frameStartMillis=System.currentTimeMillis(); }
    	// On GL 2+ without a scene program nothing more is drawn this frame.
    	if (shaderModel!=shaderModelName) { setShader(gl,shaderModel); if (shaderProgram==null && glVersion>10) return; frameStartNanos=nanoTime(); frameStartMillis=System.currentTimeMillis(); }

    	// Triangles per second of the last frame: 50000 triangles in 99 ms give 500000.
    	frameBudget=(int)Math.max(100000.0f,drawnTriangles*1000.0f/(frameElapsedMs+1.0f));

    	if (rotated) {
    		// eye offset along the side axis for the left and right views
            VectorMath.subtract(tmpMatrix,4,lookAtBase,0,eyePosition,0);
            // Side axis = up × view direction, scaled by pupilDistance·4096: 0.06 gives 245.76
            // units.
            VectorMath.normalize(tmpMatrix,4,tmpMatrix,4);
            VectorMath.cross(tmpMatrix,0,upAxis,0,tmpMatrix,4);
            VectorMath.scale(tmpMatrix,0,tmpMatrix,0,pupilDistance*4096.0f);

            // The left eye sits at +side and the right at −side, both looking at lookAtBase.
            VectorMath.add(leftEyePos, 0, eyePosition, 0, tmpMatrix, 0);
     		
            MatrixUtil.setLookAt(leftLookAt,0,leftEyePos[0],leftEyePos[1],leftEyePos[2],lookAtBase[0],lookAtBase[1],lookAtBase[2],upAxis[0],upAxis[1],upAxis[2]);
            MatrixUtil.multiply(leftViewMatrix,0,leftLookAt,0,projMatrix,0);

            VectorMath.subtract(rightEyePos,0,eyePosition,0,tmpMatrix,0);
     		
            MatrixUtil.setLookAt(rightLookAt,0,rightEyePos[0],rightEyePos[1],rightEyePos[2],lookAtBase[0],lookAtBase[1],lookAtBase[2],upAxis[0],upAxis[1],upAxis[2]);
            MatrixUtil.multiply(rightViewMatrix,0,rightLookAt,0,projMatrix,0);
    	} else {
            // One eye at the camera position when not in stereo.
            MatrixUtil.setLookAt(leftLookAt,0,eyePosition[0],eyePosition[1],eyePosition[2],lookAtBase[0],lookAtBase[1],lookAtBase[2],upAxis[0],upAxis[1],upAxis[2]);
            MatrixUtil.multiply(leftViewMatrix,0,leftLookAt,0,projMatrix,0);
    	}

    	if (shaderProgram!=null) {                                
    		if (glVersion>=30) {
    			GLES30.glHint(GLES30.GL_FRAGMENT_SHADER_DERIVATIVE_HINT, GLES20.GL_NICEST);
    		}
            
    		GLES20.glFrontFace(GLES20.GL_CCW);

	    	GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	    	GLES20.glDepthFunc(GLES20.GL_LEQUAL);

	    	// Multisampling is turned on only when the surface has more than one sample.
	    	if (antialiasSamples>1) GLES20.glEnable(GL10.GL_MULTISAMPLE);
    	} else {
    		gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT,lightAmbient,0);
        		
    		gl.glFrontFace(GL10.GL_CCW);

        	gl.glEnable(GL10.GL_DEPTH_TEST);
        	gl.glDepthFunc(GL10.GL_LEQUAL);

        	if (lightingEnabled) {
            	gl.glEnable(GL10.GL_NORMALIZE);
        		gl.glEnable(GL10.GL_LIGHTING);
        	} else gl.glDisable(GL10.GL_LIGHTING);
    			
            // The view-projection is loaded into the current matrix before switching to
            // model-view, where drawBatch loads each instance matrix.
            gl.glLoadMatrixf(leftViewMatrix, 0);
            
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            gl.glEnable(GL10.GL_LIGHT0);

            VectorMath.setXyzw(tmpDot8,0,lightFactors[0],lightFactors[0],lightFactors[0],1.0f);
                
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT,tmpDot8, 0);
                
            VectorMath.setXyzw(tmpDot8,0,lightFactors[1],lightFactors[1],lightFactors[1],1.0f);

            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE,tmpDot8, 0);
                
            VectorMath.setXyzw(tmpDot8,0,lightFactors[2],lightFactors[2],lightFactors[2],1.0f);
                
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR,tmpDot8, 0);

            // The light is placed at the eye position.
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION,eyePosition, 0);

            gl.glColor4f(0.3f, 0.3f, 0.3f, 1.0f);
    			
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        	gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

	    	if (antialiasSamples>1) gl.glEnable(GL10.GL_MULTISAMPLE);
        }

    	// Without dualView, stereo draws the whole scene once in each half of the surface.
    	if (rotated && !dualView) GLES20.glViewport(0,0,viewport[2],viewport[3]);
        		
    	drawScene(gl,shaderProgram,skyProgram,drawBackground);
    	
    	if (rotated && !dualView) {
    		GLES20.glViewport(viewport[2],0,viewport[2],viewport[3]);		
	   		
    		drawScene(gl,shaderProgram,skyProgram,drawBackground);
    	}
    	
    	// Pacing and preview only outside an export; an export pass requests its own frames.
    	if (outputFile==null) {
        	long millis;
        	
   			// Time left in the interval, used only for animation type 1, in ms.
   			millis=frameIntervalNanos-frameElapsedNanos;
        	
   			if (animationType!=1) millis=0;
   			else millis/=1000000L;
        	
        	boolean settled=false;

        	// At rest at full tolerance, or when waiting, the GPU is finished first so timing
        	// includes its work.
        	if (motionFrames()==0 && animationFrames()==0 && tolerance==1.0f || millis>0) {
        		if (shaderProgram!=null) GLES20.glFinish();
        		else gl.glFinish();

        		slowFrame=true;
        		
        		// −1 from frameCost means tolerance reached full detail at rest, which is the
        		// frame to capture.
        		if (frameCost()<0) settled=true;
        		
        		if (millis>0) waitMillis(millis);
        	} else if (autoTolerance) requestRender();
       		
        	// The observer runs after every displayed frame.
        	if (updateObserver!=null) updateObserver.update(null,this);
        	
        	// A preview is taken only from a settled frame that was not aborted.
        	if (captureRequest.get()!=0 && !frameAborted && settled) {
        		try {
        			int wid,hgt;
        			
        			// The short side is twice maxBitmapSize: aspect 1.5 with size 200 reads
        			// 600×400.
        			if (aspectRatio>1.0f) {
        				hgt=maxBitmapSize*2;
        				wid=(int)(hgt*aspectRatio);
        			} else {
        				wid=maxBitmapSize*2;
        				hgt=(int)(wid/aspectRatio);
        			}
        			
        			// Never larger than the viewport.
        			if (wid>=viewport[2] || hgt>=viewport[3]) { wid=viewport[2]; hgt=viewport[3]; }

        			Bitmap fotocapturada=null;

        			try {
        				int ua[]=readPixels(gl,wid,hgt,null,captureRect);

        				// A crop found by readPixels is cut out and shrunk so its long side is
        				// maxBitmapSize: 600×400 becomes 200×133.
        				if (captureRect[2]>0 && captureRect[3]>0) {
        					fotocapturada=Bitmap.createBitmap(ua,captureRect[0]+captureRect[1]*wid,wid,captureRect[2],captureRect[3],Bitmap.Config.ARGB_8888);

        					if (captureRect[2]>maxBitmapSize || captureRect[3]>maxBitmapSize) {
        						float aspI=(float)captureRect[2]/captureRect[3];

        						if (aspI>1.0f) {
        							wid=maxBitmapSize;
        							hgt=(int)(wid/aspI);
        						} else {
        							hgt=maxBitmapSize;
        							wid=(int)(hgt*aspI);
        						}
        						
        						Bitmap cfo=Bitmap.createScaledBitmap(fotocapturada,wid,hgt,false);

        						fotocapturada.recycle();

        						fotocapturada=cfo;
        					}
        				} else fotocapturada=Bitmap.createBitmap(ua,wid,hgt,Bitmap.Config.ARGB_8888);
        			} catch(Exception e) {
        				if (eventTracker!=null) eventTracker.logEvent("WinScn.redraw","Exception",e.toString(),0x1L);
        			}

        			// The bitmap is saved under the scene's source name, then recycled.
        			if (fotocapturada!=null) WallpaperHelper.savePreview(fotocapturada,pfScene.sourceName,messageHandler);

        			if (fotocapturada!=null) { fotocapturada.recycle(); System.gc(); }
        		} catch(Exception e) {
        			if (eventTracker!=null) eventTracker.logEvent("WinScn.redraw","Exception",e.toString(),0x2L);

        			e.printStackTrace();
        		} finally {captureRequest.set(0); }
        	}
        }
    }

	public void setDisableMultires(boolean newMulti)
	{
		if (disableMultires==newMulti) return;
		
		disableMultires=newMulti;

		resetSky();

    	requestRender();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		boolean used=true;

        if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
         	event.startTracking();
        } else if (!super.onKeyDown(keyCode,event)) used=false;

        return(used);
	}

	public boolean isFixedSun()
	{
		return(fixedSun);
	}

	public boolean isEnvReflections()
	{
		return(envReflections);
	}
	
	public int getWireFrameMode()
	{
		return(wireFrameMode);
	}
	
	public boolean isWireFrameAutoColor()
	{
		return(wireFrameAutoColor);
	}
	
	void resetSky()
	{
		// Both names become "", which never equals a requested model by reference, so both
		// programs are rebuilt next frame.
		skyModelName="";
		shaderModelName="";
	}
	
	public String getShaderModel()
	{
		return(shaderModelName);
	}
	
	public String getSkyModel()
	{
		return(skyModelName);
	}
	
	public Vector getShaderPrograms()
	{
		// The live Vector is returned, not a copy.
		return(shaderPrograms);
	}
	
	public Vector getSkyPrograms()
	{
		return(skyPrograms);
	}
	
	public void requestReset()
	{
		// prepareScene performs the reset on the next frame.
		needResetView=true;
		
		requestRender();
	}
	
	/** Image export: after each frame drawn for the image, its tile is kept (see captureTile). */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		// outputFile is read before drawing, so the tile is kept for the export this frame was
		// drawn for.
		File file=outputFile;

		super.onDrawFrame(gl);

		if (file!=null) captureTile(gl,file);
	}

	/**
	 * Narrows the projection to the viewport-sized tile at captureOffsetX/Y (from the top left)
	 * of a captureWidth x captureHeight view with the same vertical field of view.
	 */
	void tileProjection(float []m)
	{
		// sx and sy are how many viewports fit in the image; cx and cy are the tile centre in
		// image NDC. A 2000-wide image with a 1000-wide viewport at x 0 gives sx = 2 and cx =
		// −0.5.
		float sx=(float)captureWidth/viewport[2],sy=(float)captureHeight/viewport[3];
		float cx=(2.0f*captureOffsetX+viewport[2])/captureWidth-1.0f,cy=1.0f-(2.0f*captureOffsetY+viewport[3])/captureHeight;

		// When m[0] holds the focal term divided by aspectRatio, this turns it into the focal term
		// divided by the image's width to height ratio.
		m[0]*=aspectRatio*captureHeight/captureWidth;

		// x′ = sx·(x − cx·w) maps the tile onto −1..1: in the example, tile NDC −1..0 becomes
		// −1..1.
		for (int i=0;i<16;i+=4) {
			m[i]=sx*(m[i]-cx*m[i+3]);
			m[i+1]=sy*(m[i+1]-cy*m[i+3]);
		}
	}

	/**
	 * Keeps the tile just drawn: in the image (JPEG), or straight in the file, rows bottom up
	 * (BMP, 24 bits), so any size fits. The last tile writes the image and lets go of outputFile;
	 * a failure deletes the file.
	 */
	void captureTile(GL10 gl,File file)
	{
		int w=viewport[2],h=viewport[3];
		// The last tile in a row or column is cut to what is left of the image.
		int cw=Math.min(w,captureWidth-captureOffsetX),ch=Math.min(h,captureHeight-captureOffsetY);
		// BMP rows are padded to 4 bytes: width 1001 gives 3003 bytes, padded to 3004.
		int row=(captureWidth*3+3)&~3;

		try {
			// The pixel array is reused between tiles.
			capturePixels=readPixels(gl,w,h,capturePixels,captureRect);

			if (captureQuality>=0) {
				if (captureImage==null) captureImage=Bitmap.createBitmap(captureWidth,captureHeight,Bitmap.Config.ARGB_8888);

				// Each tile is copied into the full image at its offset.
				captureImage.setPixels(capturePixels,0,w,captureOffsetX,captureOffsetY,cw,ch);
			} else {
				if (captureBmp==null) {
					// The header: file size, pixel offset, info size, width, height, 1 plane, 24
					// bits, no compression, pixel bytes, 72 dpi.
					ByteBuffer header=ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);

					header.put((byte)'B').put((byte)'M').putInt(54+row*captureHeight).putInt(0).putInt(54).putInt(40);
					header.putInt(captureWidth).putInt(captureHeight).putShort((short)1).putShort((short)24).putInt(0);
					header.putInt(row*captureHeight).putInt(2835).putInt(2835).putInt(0).putInt(0);
					captureBmp=new RandomAccessFile(file,"rw");
					// The file is sized up front so tiles can be written at any offset.
					captureBmp.setLength(54L+(long)row*captureHeight);
					captureBmp.write(header.array());
				}

				byte []line=new byte[cw*3];

				// Tiles arrive top down, while BMP rows go bottom up, so tile row y goes to file
				// row captureHeight − 1 − offsetY − y.
				for (int y=0;y<ch;y++) {
					for (int x=0;x<cw;x++) {
						int c=capturePixels[y*w+x];

						// The same ints serve as ARGB bitmap pixels elsewhere, so the low byte is
						// blue and B, G, R is BMP's byte order.
						line[x*3]=(byte)c;
						line[x*3+1]=(byte)(c>>8);
						line[x*3+2]=(byte)(c>>16);
					}

					captureBmp.seek(54L+(long)(captureHeight-1-captureOffsetY-y)*row+captureOffsetX*3);
					captureBmp.write(line);
				}
			}

			// Tiles go left to right, then move down one viewport height.
			captureOffsetX+=w;

			if (captureOffsetX>=captureWidth) { captureOffsetX=0; captureOffsetY+=h; }

			// More tiles remain: the next frame draws the next one and the file stays open.
			if (captureOffsetY<captureHeight) { requestRender(); return; }

			// The JPEG is written only after the last tile.
			if (captureImage!=null) {
				FileOutputStream out=new FileOutputStream(file);

				captureImage.compress(Bitmap.CompressFormat.JPEG,captureQuality,out);
				out.close();
			}
		} catch(Throwable e) {
			// Also an image too big for memory: the export must end either way.
			e.printStackTrace();
			// Any error, including running out of memory, deletes the partial file.
			file.delete();
		}

		// Reached after the last tile or a failure; both end the export and free its resources.
		try {
			if (captureBmp!=null) captureBmp.close();
		} catch(Exception e) {}

		if (captureImage!=null) captureImage.recycle();

		captureImage=null;
		captureBmp=null;
		captureOffsetX=captureOffsetY=0;
		outputFile=null;

		requestRender();
	}

	public void requestCapture()
	{
		// The preview is taken from the next settled frame in applyModelView.
		captureRequest.set(1);
		
		requestRender();
	}
	
	@Override
	protected int updateAnimation()
	{
	    // Without a ready scene, only the base animation runs.
	    if ((pfScene==null) || pfScene.isLoading() || pfScene.renderData==null) return(super.updateAnimation());

	    // Whole-frame bounds before this step, to see below whether visibility must be recomputed.
	    int ini=(int)Math.floor(curStart);
		int end=(int)Math.ceil(curEnd);
		
  		boolean changed=false;
  		long ti=System.currentTimeMillis();
  		
  		// The animation is over when less than one frame's time is left.
  		if ((animEnd-ti)<=frameElapsedMs) {
  			// The snap to the targets runs once; animEnd −1 marks it done.
  			if (animEnd!=-1) {
  				curStart =rangeStart;
  				curEnd  =rangeEnd;	

  			    fromStart=rangeStart;
  			    fromEnd  =rangeEnd;   			
  		
  			    System.arraycopy(wireColorTarget,0,wireColorCurrent,0,4);	
  			
  			    animEnd=-1;
  			
  			    // A faded-out wire color ends the wireframe and rebuilds the programs.
  			    if (wireColorTarget[3]==0.0f && wireFrameMode!=0) {
  			    	wireFrameMode=0;
  			    
   					resetSky();
  			    	
  			    	requestRender();
  			    } else changed=true;
  			}
 	   	} else {
 	   		// Guards against a zero duration before the division.
 	   		if (animEnd>animStart) {
 	   			// ease-out interpolation of the frame range and wire color
        		float lerpVal=(float)(animEnd-ti)/(animEnd-animStart);
        		
	    		// Ease-out: with half the time left, lerpVal is 1 − 0.25 = 0.75. wireColorCurrent
	    		// step from their current value rather than from the start, so they reach the
	    		// target sooner than the range does.
	    		lerpVal=1.0f-(lerpVal*lerpVal);
	    		tmpDot8[0]=rangeStart-fromStart;
  			    curStart=fromStart+tmpDot8[0]*lerpVal;
   				tmpDot8[1]=rangeEnd-fromEnd;
  			    curEnd  =fromEnd+tmpDot8[1]*lerpVal;
     	  			
  			    wireColorCurrent[0]+=(wireColorTarget[0]-wireColorCurrent[0])*lerpVal;
  			    wireColorCurrent[1]+=(wireColorTarget[1]-wireColorCurrent[1])*lerpVal;
  			    wireColorCurrent[2]+=(wireColorTarget[2]-wireColorCurrent[2])*lerpVal;
  			    wireColorCurrent[3]+=(wireColorTarget[3]-wireColorCurrent[3])*lerpVal;
	   		}
  			
  			changed=true;
 	   	}

 	   	// Only a change in the whole-frame bounds recomputes visible instances.
 	   	int xIni=(int)Math.floor(curStart);
 	   	int xEnd=(int)Math.ceil(curEnd);
 	   	
   		if (xIni!=ini || xEnd!=end) {
 	   		TriMesh nd=null;

 	   		nonEmptyMeshes=0;
 	   		visibleInstances=0;
  		   	visibleTriangles=0;
  		
  		   	TriMesh []nds=pfScene.opaqueMeshes;
  		
  		   	for (TriMesh nd2:nds) {
  		  		// findMinMaxInstance packs the visible count in the low 32 bits and the first
  		  		// visible instance in the high 32 bits.
  		  		long ini2=PfScene.findMinMaxInstance(pfScene.renderData.positionFloats(0, 0),pfScene.renderData.stride,pfScene.renderData.partIndexOffset,nd2.opaqueStart,nd2.opaqueCount,xIni,xEnd);
                
  		  		nd2.visibleOpaqueCount=(int)(ini2&0xFFFFFFFF);
  		  		nd2.visibleOpaqueStart=(int)(ini2>>32);
                
                // visibleTriangles sums getVertexCount() times the visible count, which is the
                // triangle total at full detail.
                visibleTriangles+=nd2.getVertexCount()*nd2.visibleOpaqueCount;
                visibleInstances+=nd2.visibleOpaqueCount;
                
                if (nd2.visibleOpaqueCount>0) {
                	nd=nd2;
                    nonEmptyMeshes++;
                }
  		   	}
  		
  		   	nds=pfScene.translucentMeshes;
  		
  		   	for (TriMesh nd2:nds) {
  		  		long ini2=PfScene.findMinMaxInstance(pfScene.renderData.positionFloats(0, 0),pfScene.renderData.stride,pfScene.renderData.partIndexOffset,nd2.translucentStart,nd2.translucentCount,xIni,xEnd);
                
  		  		nd2.visibleTranslucentCount=(int)(ini2&0xFFFFFFFF);
  		  		nd2.visibleTranslucentStart=(int)(ini2>>32);
                
                visibleTriangles+=nd2.getVertexCount()*nd2.visibleTranslucentCount;
                visibleInstances+=nd2.visibleTranslucentCount;
                
                if (nd2.visibleTranslucentCount>0) {
                	nd=nd2;
                    nonEmptyMeshes++;
                }
  		   	}
  		
  		   	// Visible instances changed, so every list is rebuilt next frame.
  		   	needsRebuild=true;
  		   	changed=true;
  		
  			// Outside heavy scenes, a view with one visible mesh uses that mesh's own vertex
  			// density, otherwise the scene default.
  			if (!heavyScene) {
  				if (nonEmptyMeshes==1) densityCurrent=nd.getVertexCount()/(scaleLength*scaleLength*4.0f);
  				else densityCurrent=densityInitial;
  			
  				densityCopy=densityCurrent;
  			}
   		}

	   	// Clearing uniformsApplied makes the shader upload the instance data again.
	   	if (changed && shaderProgram!=null) shaderProgram.uniformsApplied=false;

	   	// Non-zero when this class or the base class has something that changed.
	   	return((changed?1:0)|super.updateAnimation()); 
    }
    
	@Override
	public void onSurfaceChanged(GL10 gl,int w,int h)
	{
		super.onSurfaceChanged(gl,w,h);

		// 1080×1920 gives 512.
		maxBitmapSize=Math.min(512,Math.max(w,h));
    	
		// A new surface size drops GPU buffers and rebuilds both programs.
		if (shaderProgram!=null && pfScene!=null) shaderProgram.releaseBuffers(glVersion,pfScene.partHead,0);
		
        resetSky();
	}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        String thr=Thread.currentThread().getName();
        Thread.currentThread().setName("onSurfaceCreated");

    	super.onSurfaceCreated(gl,config);
    	
    	// A new GL context restarts the frame count, drops program buffers and rebuilds both
    	// programs.
    	frameCounter=0;

		if (shaderProgram!=null && pfScene!=null) shaderProgram.releaseBuffers(glVersion,pfScene.partHead,0);
		
        resetSky();
        textureRenderer.init(gl,glVersion);

        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;

        // The bundled bitmap ResourceIds.bufaquamark is decoded unscaled and uploaded as the
        // texture renderer's image, then its memory is freed.
        Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(),ResourceIds.bufaquamark,options);

        textureRenderer.setTexture(gl,bitmap,WallpaperHelper.overlayMode);
        bitmap.recycle();
        
        // The background image name is cleared for the new surface.
        backImage="";

        Thread.currentThread().setName(thr);
    }

    // adapts the tolerance so the estimated frame cost stays near the frame interval
   	@Override
   	public long frameCost()
    {
        // The estimate leaves out this frame's index build time (buildNanos) and adds an average
        // build cost instead, so frames that rebuilt lists do not skew it. goodTolerance is the
        // highest tolerance seen to fit frameIntervalNanos. At rest tolerance climbs toward 1,
        // which is full detail. Once at 1 it returns to goodTolerance and the method returns -1.
        // While moving, a 20 ms band on either side of the interval leaves tolerance unchanged.
        long ti=super.frameCost()-buildNanos;

    	// The average build cost is learned only at the steady tolerance on normal frames, halfway
    	// toward each new value: 4 ms and 2 ms give 3 ms.
    	if (!slowFrame && Math.abs(tolerance-goodTolerance)<0.00001f) avgCostNanos=(avgCostNanos+buildNanos)/2L;

        // Below goodTolerance with a cheaper build than average, a third of this build is counted;
        // otherwise the average.
        long estimated=ti+(tolerance<goodTolerance&&buildNanos<avgCostNanos?buildNanos/3L:avgCostNanos);

        if (drawnTriangles>0) {
	    	// An overrun lowers badTolerance to the current value, and a fit raises it, so it
	    	// tracks where frames stop fitting.
	    	if (estimated>frameIntervalNanos && tolerance<badTolerance && !slowFrame) badTolerance=tolerance;

		    if (estimated<frameIntervalNanos && !frameAborted && tolerance>badTolerance) badTolerance=tolerance;
        }

        // An overrun at or below goodTolerance lowers goodTolerance to the last tolerance, or
        // halfway to the current one.
        if (estimated > frameIntervalNanos && !slowFrame && tolerance<=goodTolerance) {
		    if (toleranceSaved<goodTolerance) goodTolerance=toleranceSaved;
		    else goodTolerance=(goodTolerance+tolerance)/2.0f;
	    } else if (!frameAborted && estimated<frameIntervalNanos && tolerance>goodTolerance) {
        	// A fit above goodTolerance raises it, resets the build average and makes this frame's
        	// triangle count the point where drawScene starts timing.
        	goodTolerance=tolerance;
        
        	avgCostNanos=buildNanos/3L;
        	sampleThreshold=drawnTriangles;
        }
        
       	// tol becomes toleranceSaved below; at rest it is goodTolerance.
       	float tol=tolerance;

       	// Tolerance moves only with autoTolerance on and something to draw.
       	if (autoTolerance && statTotal>0) {
       		if (motionFrames()==0 && animationFrames()==0) {
       			tol=goodTolerance;

       			// Reaching 1 at rest returns to goodTolerance for the next motion, and −1 tells
       			// applyModelView the frame is settled.
       			if (!(tolerance<1.0f)) {
       				tolerance=goodTolerance;

       				return(-1L);
       			}

       			// Over budget at rest jumps straight to full detail for a final frame. With
       			// nothing drawn, tolerance grows by at least 0.05 or by sampleThreshold over
       			// visible triangles: 10000 over 100000 gives 0.1. Otherwise the step is the last
       			// tolerance change per ns of cost change times the time left, plus 0.01, at most
       			// 0.1.
       			if (estimated>frameIntervalNanos) tolerance=1.0f;
       			else if (drawnTriangles==0) tolerance=(float)(tolerance+Math.max(0.05f,Math.max(10000,sampleThreshold+1)/(visibleTriangles+1.0)));
       			else tolerance=Math.min(0.1f,Math.abs(toleranceSaved-tolerance)*0.5f/(Math.abs(lastElapsedNanos-estimated)+1L)*(frameIntervalNanos-estimated)+0.01f)+tolerance;
       		} else {
       			// While moving, a band of 20 ms on each side of the interval leaves tolerance
       			// unchanged.
       			zoomStep=0.01f;

        		// Over budget: above goodTolerance it falls to it, else it is scaled by interval
        		// over cost (100 ms over 150 ms gives ×0.667) or set halfway to the last value
        		// when that is lower.
        		if (estimated-20000000L>frameIntervalNanos) {
        			if (goodTolerance<tolerance) tolerance=goodTolerance;
        			else {
        				if (toleranceSaved==tolerance) tolerance-=1.0e-8f;
        			
        				if (toleranceSaved<tolerance) tolerance=(toleranceSaved+tolerance)/2.0f;
        				else tolerance*=(float)frameIntervalNanos/(1L+estimated);
           			}
        		} else if (20000000L+estimated<frameIntervalNanos) {
        			// Under budget: tolerance moves 1/16 toward a higher last value, or else half
        			// the gap to 1 scaled by interval over cost; 0.2 at 50 ms of 100 ms reaches 1.
        			if (toleranceSaved==tolerance && !slowFrame) {
        				tolerance+=1.0e-8f;
        			} else {
        				if (toleranceSaved>tolerance) tolerance=(15.0f*tolerance+toleranceSaved)/16.0f;
        				else tolerance=(1.0f-tolerance)*((float)frameIntervalNanos/(1L+estimated))*0.5f+tolerance;

        				// Going past badTolerance falls back to one sixteenth of the way from
        				// goodTolerance to badTolerance.
        				if (tolerance>badTolerance) tolerance=(15.0f*goodTolerance+badTolerance)/16.0f;
        			}
       			}
			}
   		}
       	
      	// Full detail is the ceiling.
      	if (tolerance>1.0f) tolerance=1.0f;

       	toleranceSaved=tol;

       	// Kept as the previous estimate for the step size at rest.
       	lastElapsedNanos=estimated;

        return(estimated);
    }    
}

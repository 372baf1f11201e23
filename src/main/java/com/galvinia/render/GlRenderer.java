package com.galvinia.render;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galvinia.util.io.EventTracker;
import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;
import com.google.vrtoolkit.cardboard.sensors.MagnetSensor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the scene renderers: the camera (eye, look-at point and field of view, each moving
 * towards its target), viewport and projection, frame timing, touch/key/trackball control, stereo
 * and the head-tracking sensors. The GL thread calls onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame; subclasses draw in applyModelView.
 */
public abstract class GlRenderer implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser
{
    /** Most multisample samples (EGL_SAMPLES) any config offered, seen when a config is chosen. */
    public static int maxSamples=0;

    public Context context;
    public GLSurfaceView glView;
    /** GL ES version ×10: asked for by init, then the one GlContextFactory created. */
    public int glVersion=20;
    protected EventTracker eventTracker;
    /** Guards the camera arrays between the UI, sensor and GL threads. */
    public final Object lock=new Object();

    public final float []eyePosition=new float[4];
    public final float []eyeTarget=new float[4];
    public final float []lookAtBase=new float[4];
    public final float []lookAtTarget=new float[4];
    public final float []upAxis={0.0f,1.0f,0.0f,0.0f};
    public final float []projMatrix=new float[16];
    /** Vertical field of view in degrees: where it goes, and where it is ([0]). */
    public final float []zoomTarget={45.0f};
    public final float []zoomCurrent={45.0f};
    /** Centres of the visible and of the whole scene's bounds. */
    public final float []visibleCenter=new float[4];
    public final float []sceneCenter=new float[4];
    /** Half the diagonal and the longest side of the scene's bounds. */
    public float scaleLength=1.0f,maxViewSize=1.0f;
    /** x, y, width, height; in stereo the width of one eye's half, the right eye starting at x=width. */
    public final int []viewport=new int[4];
    public float aspectRatio=1.0f;
    /** Stereo (Cardboard) on. */
    public boolean rotated=false;
    public boolean hasUint32Index=false;
    public int antialiasSamples=0;
    /** Animation type: 0 static, 1 continuous, 2 dynamic (spins at deltaX, deltaY degrees/s), 3 gyroscope. */
    public int animationType=0;
    public float deltaX,deltaY;
    public final float []clearColor={0.0f,0.0f,0.0f,1.0f};
    protected final float []tmpDot8=new float[8];

    public long frameIntervalNanos=125000000L;
    /** Start of the frame being drawn, and the working time of the last one, waits left out. */
    public long frameStartNanos,frameStartMillis;
    public long frameElapsedNanos,frameElapsedMs;

    /** Image export: non-null while tiles of a captureWidth x captureHeight image are drawn. */
    public volatile File outputFile;
    public int captureWidth,captureHeight,captureOffsetX,captureOffsetY;
    public volatile Object exporter;
    public boolean exportDone,exportPreview,overlayHidden;

    /** The "backImage" preference, kept and written back. */
    public String backImage="";
    /** Sky strip: x, y in clip space, then the view ray's x, y at focal distance 1. */
    public FloatBuffer vertexBuffer;
    /** A user interaction (drag, zoom key) is going on. */
    public boolean touchActive;

    AnimationHandler animationHandler;
    HeadTracker headTracker;
    TriggerListener triggerListener;
    MagnetSensor magnetSensor;
    boolean paused,sensorsPaused,tracking,magnetOn;

    int surfaceWidth,surfaceHeight;
    final float []eyeFrom=new float[4];
    final float []lookFrom=new float[4];
    float zoomFrom;
    long eyeStart,eyeEnd,lookStart,lookEnd,zoomStart,zoomEnd,spinMillis;
    boolean cameraChanged,cameraMoving,animating;
    int motionCount,animationCount;
    volatile int pendingFrames;
    long waitedNanos;

    boolean dragging;
    float touchX,touchY,touchSpan,spinX,spinY;
    long touchMillis;

    /** GL ES version ×10 the device supports (20, 30, 31...), 10 when it tells none. */
    public static int getGlVersion(Context context)
    {
        int v=((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion;

        return(Math.max(10,(v>>16)*10+(v&0xFFFF)));
    }

    public void init(Context cx,GLSurfaceView glv,int glVer,EventTracker utils)
    {
        release();

        context=cx;
        eventTracker=utils;
        glVersion=glVer;

        synchronized(lock) {
            VectorMath.setXyz(eyePosition,0,5.0f,5.0f,5.0f);
            System.arraycopy(eyePosition,0,eyeTarget,0,4);
            VectorMath.setXyz(lookAtBase,0,0.0f,0.0f,0.0f);
            System.arraycopy(lookAtBase,0,lookAtTarget,0,4);
            zoomCurrent[0]=zoomTarget[0]=45.0f;
            eyeEnd=lookEnd=zoomEnd=0L;
        }

        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(cx);

        antialiasSamples=Integer.parseInt(prefs.getString("samplesAntialias","0"));

        animationHandler=new AnimationHandler(this);
        headTracker=new HeadTracker(this,cx);
        triggerListener=new TriggerListener(this);
        magnetSensor=new MagnetSensor(cx);
        magnetSensor.setOnCardboardTriggerListener(triggerListener);
        paused=sensorsPaused=false;
        updateSensors();

        if (glv!=null) attachView(glv);
    }

    /** Before GLSurfaceView.setRenderer: this renderer's EGL context factory and config chooser. */
    public void attachView(GLSurfaceView glv)
    {
        glView=glv;
        glv.setEGLContextFactory(new GlContextFactory(this));
        glv.setEGLConfigChooser(this);
    }

    public void release()
    {
        paused=true;
        updateSensors();

        if (animationHandler!=null) animationHandler.removeCallbacksAndMessages(null);

        glView=null;
    }

    /** Activity pause and resume: the sensors stop and start again. */
    public void pause()
    {
        paused=true;
        updateSensors();
    }

    public void resume()
    {
        paused=false;
        updateSensors();
        requestRender();
    }

    /** The viewer page is left and shown again. */
    public void pauseSensors()
    {
        sensorsPaused=true;
        updateSensors();
    }

    public void resumeSensors()
    {
        sensorsPaused=false;
        updateSensors();
    }

    /** Head tracking runs for stereo and the gyroscope type, the magnet trigger for stereo. */
    void updateSensors()
    {
        boolean on=!paused && !sensorsPaused && headTracker!=null;

        if ((on && (rotated || animationType==3))!=tracking) {
            tracking=!tracking;

            if (tracking) headTracker.startTracking();
            else headTracker.stopTracking();
        }

        if ((on && rotated)!=magnetOn) {
            magnetOn=!magnetOn;

            if (magnetOn) magnetSensor.start();
            else magnetSensor.stop();
        }
    }

    public void requestRender()
    {
        GLSurfaceView v=glView;

        if (v!=null) v.requestRender();
    }

    public void requestRedraw()
    {
        pendingFrames++;

        requestRender();
    }

    /** Redraws asked for with requestRedraw and not drawn yet. */
    public int getPendingFrames()
    {
        return(pendingFrames);
    }

    protected long nanoTime()
    {
        return(System.nanoTime());
    }

    /** Frames in a row in which the camera moved; 0 at rest. */
    public int motionFrames()
    {
        return(motionCount);
    }

    /** Frames in a row in which updateAnimation reported something moving; 0 at rest. */
    public int animationFrames()
    {
        return(animationCount);
    }

    /** Keeps frames coming until the camera has settled. */
    public void setAnimating(boolean on)
    {
        animating=on;

        requestRender();
    }

    public void setAnimationType(int type)
    {
        animationType=type;

        updateSensors();
        requestRender();
    }

    /** The eye goes to x, y, z over ms milliseconds, easing out; 0 jumps. */
    public void moveEyeTo(float x,float y,float z,long ms)
    {
        synchronized(lock) {
            System.arraycopy(eyePosition,0,eyeFrom,0,3);
            VectorMath.setXyz(eyeTarget,0,x,y,z);
            eyeStart=System.currentTimeMillis();
            eyeEnd=eyeStart+ms;

            if (ms<=0) System.arraycopy(eyeTarget,0,eyePosition,0,3);

            cameraChanged=true;
        }

        requestRender();
    }

    public void moveTargetTo(float x,float y,float z,long ms)
    {
        synchronized(lock) {
            System.arraycopy(lookAtBase,0,lookFrom,0,3);
            VectorMath.setXyz(lookAtTarget,0,x,y,z);
            lookStart=System.currentTimeMillis();
            lookEnd=lookStart+ms;

            if (ms<=0) System.arraycopy(lookAtTarget,0,lookAtBase,0,3);

            cameraChanged=true;
        }

        requestRender();
    }

    /** The field of view goes to fov degrees. */
    public void zoomTo(float fov,long ms)
    {
        synchronized(lock) {
            zoomFrom=zoomCurrent[0];
            zoomTarget[0]=fov;
            zoomStart=System.currentTimeMillis();
            zoomEnd=zoomStart+ms;

            if (ms<=0) zoomCurrent[0]=fov;

            cameraChanged=true;
        }

        requestRender();
    }

    /**
     * Orbits eye about center: yaw degrees about the up axis (upAxis when up is null), and pitch
     * degrees up, keeping the elevation within ±89°. The camera eye moves there over ms; out, when
     * given, gets the new position.
     */
    public void moveCamera(float yaw,float pitch,float []center,float []eye,float []out,float []up,long ms)
    {
        float []u=new float[3],v=new float[3],h=new float[3],s=new float[3];

        synchronized(lock) {
            VectorMath.normalize(u,0,up!=null?up:upAxis,0);
            VectorMath.subtract(v,0,eye,0,center,0);

            float r=VectorMath.length(v,0);

            if (r<=0.0f) return;

            float height=VectorMath.dot(v,0,u,0);
            float elevation=(float)Math.toDegrees(Math.asin(Math.max(-1.0f,Math.min(1.0f,height/r))));

            VectorMath.scale(h,0,u,0,height);
            VectorMath.subtract(h,0,v,0,h,0);

            // Straight above or below the centre any horizontal direction will do.
            if (VectorMath.length(h,0)<r*1.0e-4f) VectorMath.cross(h,0,u,0,Math.abs(u[0])<0.9f?new float[]{1,0,0}:new float[]{0,0,1},0);

            VectorMath.normalize(h,0,h,0);
            VectorMath.cross(s,0,u,0,h,0);

            double a=Math.toRadians(yaw);
            double el=Math.toRadians(Math.max(-89.0f,Math.min(89.0f,elevation+pitch)));

            for (int i=0;i<3;i++) {
                float dir=(float)(h[i]*Math.cos(a)+s[i]*Math.sin(a));

                v[i]=center[i]+(float)(r*(dir*Math.cos(el)+u[i]*Math.sin(el)));
            }

            if (out!=null) System.arraycopy(v,0,out,0,3);

            moveEyeTo(v[0],v[1],v[2],ms);
        }
    }

    /** Bounds as min x, y, z and max x, y, z. */
    public void setSceneBounds(float x0,float y0,float z0,float x1,float y1,float z1)
    {
        synchronized(lock) {
            VectorMath.setXyz(sceneCenter,0,(x0+x1)*0.5f,(y0+y1)*0.5f,(z0+z1)*0.5f);
            scaleLength=MatrixUtil.length(x1-x0,y1-y0,z1-z0)*0.5f;
            maxViewSize=Math.max(x1-x0,Math.max(y1-y0,z1-z0));
        }
    }

    public void setVisibleBounds(float x0,float y0,float z0,float x1,float y1,float z1)
    {
        synchronized(lock) {
            VectorMath.setXyz(visibleCenter,0,(x0+x1)*0.5f,(y0+y1)*0.5f,(z0+z1)*0.5f);
        }
    }

    /**
     * Perspective projection for the current field of view, or the target one with useTarget,
     * with near and far planes around the scene's bounds as seen from the eye.
     */
    public void computeViewMatrix(float []out,int off,boolean useTarget)
    {
        float fov=useTarget?zoomTarget[0]:zoomCurrent[0];
        float []eye=useTarget?eyeTarget:eyePosition;
        float d=MatrixUtil.length(eye[0]-sceneCenter[0],eye[1]-sceneCenter[1],eye[2]-sceneCenter[2]);
        float far=(d+scaleLength)*1.01f;

        if (far<=0.0f) far=1.0f;

        float near=Math.max(far*0.001f,d-scaleLength*1.01f);
        float f=(float)(1.0/Math.tan(Math.toRadians(fov)*0.5));

        for (int i=0;i<16;i++) out[off+i]=0.0f;

        out[off+0]=f/aspectRatio;
        out[off+5]=f;
        out[off+10]=(far+near)/(near-far);
        out[off+11]=-1.0f;
        out[off+14]=2.0f*far*near/(near-far);
    }

    /**
     * Reads w x h pixels centred in the viewport as ARGB, top row first (into pixels when it is
     * big enough). rect gets x, y, width, height of the part that differs from the background,
     * all 0 when nothing does.
     */
    public int[] readPixels(GL10 gl,int w,int h,int []pixels,int []rect)
    {
        ByteBuffer bb=ByteBuffer.allocateDirect(w*h*4).order(ByteOrder.nativeOrder());
        int x0=viewport[0]+(viewport[2]-w)/2,y0=viewport[1]+(viewport[3]-h)/2;

        if (glVersion>=20) GLES20.glReadPixels(x0,y0,w,h,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,bb);
        else gl.glReadPixels(x0,y0,w,h,GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE,bb);

        if (pixels==null || pixels.length<w*h) pixels=new int[w*h];

        int minX=w,minY=h,maxX=-1,maxY=-1;

        for (int y=0;y<h;y++) {
            for (int x=0;x<w;x++) {
                int i=((h-1-y)*w+x)*4;
                int c=(bb.get(i+3)&0xFF)<<24|(bb.get(i)&0xFF)<<16|(bb.get(i+1)&0xFF)<<8|(bb.get(i+2)&0xFF);

                pixels[y*w+x]=c;

                // Rounding of the clear colour may leave the background a step off.
                if (Math.abs((c>>16&0xFF)-clearColor[0]*255.0f)>2.0f || Math.abs((c>>8&0xFF)-clearColor[1]*255.0f)>2.0f || Math.abs((c&0xFF)-clearColor[2]*255.0f)>2.0f) {
                    if (x<minX) minX=x;
                    if (x>maxX) maxX=x;
                    if (y<minY) minY=y;
                    if (y>maxY) maxY=y;
                }
            }
        }

        rect[0]=maxX<0?0:minX;
        rect[1]=maxX<0?0:minY;
        rect[2]=maxX-minX+1<0?0:maxX-minX+1;
        rect[3]=maxY-minY+1<0?0:maxY-minY+1;

        return(pixels);
    }

    /** Frame pacing: sleeps, and the time is left out of the frame's working time. */
    public void waitMillis(long ms)
    {
        long t=nanoTime();

        try {
            Thread.sleep(ms);
        } catch(InterruptedException e) {}

        waitedNanos+=nanoTime()-t;
    }

    /** Nanoseconds spent on the frame so far; called once every frame after applyModelView. */
    public long frameCost()
    {
        return(nanoTime()-frameStartNanos);
    }

    /** Side-by-side stereo on or off: halves the viewport and runs the head tracker and trigger. */
    public void setStereoMode(boolean on)
    {
        synchronized(this) {
            rotated=on;

            if (surfaceWidth>0 && surfaceHeight>0) updateViewport(surfaceWidth,surfaceHeight);
        }

        updateSensors();
        requestRender();
    }

    /** Moves the camera a step towards its targets, and spins it in the dynamic type. Non-zero while it moves. */
    protected int updateAnimation()
    {
        synchronized(lock) {
            long now=System.currentTimeMillis();
            boolean moving=false;

            if (now<eyeEnd) {
                moving=true;
                lerp(eyePosition,eyeFrom,eyeTarget,ease(now,eyeStart,eyeEnd));
            } else System.arraycopy(eyeTarget,0,eyePosition,0,3);

            if (now<lookEnd) {
                moving=true;
                lerp(lookAtBase,lookFrom,lookAtTarget,ease(now,lookStart,lookEnd));
            } else System.arraycopy(lookAtTarget,0,lookAtBase,0,3);

            if (now<zoomEnd) {
                moving=true;
                zoomCurrent[0]=zoomFrom+(zoomTarget[0]-zoomFrom)*ease(now,zoomStart,zoomEnd);
            } else zoomCurrent[0]=zoomTarget[0];

            if (animationType==2 && !dragging && (deltaX!=0.0f || deltaY!=0.0f)) {
                float dt=spinMillis>0L?Math.min(now-spinMillis,200L)/1000.0f:0.0f;

                moveCamera(deltaX*dt,deltaY*dt,lookAtTarget,eyeTarget,null,null,0L);
                moving=true;
                spinMillis=now;
            } else spinMillis=0L;

            cameraMoving=moving || cameraChanged;
            cameraChanged=false;

            return(moving?1:0);
        }
    }

    /** Ease-out: 1-(time left/duration)². */
    static float ease(long now,long start,long end)
    {
        float left=(float)(end-now)/(end-start);

        return(1.0f-left*left);
    }

    static void lerp(float []out,float []from,float []to,float f)
    {
        for (int i=0;i<3;i++) out[i]=from[i]+(to[i]-from[i])*f;
    }

    /** Draws the frame into the cleared viewport; here, with nothing to draw, the background stays. */
    protected void applyModelView(GL10 gl)
    {
    }

    /** The surface is width x height: viewport (half the width per eye in stereo), aspect, sky strip. */
    protected void updateViewport(int width,int height)
    {
        viewport[0]=viewport[1]=0;
        viewport[2]=rotated?width/2:width;
        viewport[3]=height;
        aspectRatio=height>0?(float)viewport[2]/height:1.0f;

        float []strip=VectorMath.gridStrip(16,16,4,2.0f,-1.0f);

        for (int i=0;i<strip.length;i+=4) {
            strip[i+2]=strip[i]*aspectRatio;
            strip[i+3]=strip[i+1];
        }

        FloatBuffer fb=ByteBuffer.allocateDirect(strip.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        fb.put(strip).position(0);
        vertexBuffer=fb;
    }

    @Override
    public void onSurfaceCreated(GL10 gl,EGLConfig config)
    {
        String ext=glVersion>=20?GLES20.glGetString(GLES20.GL_EXTENSIONS):gl.glGetString(GL10.GL_EXTENSIONS);

        hasUint32Index=glVersion>=30 || (ext!=null && ext.contains("GL_OES_element_index_uint"));

        if (glView!=null) glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl,int width,int height)
    {
        surfaceWidth=width;
        surfaceHeight=height;

        synchronized(this) {
            updateViewport(width,height);
        }

        requestRender();
    }

    /**
     * One frame: camera step, projection, clear, applyModelView, frameCost, then the next frame is asked for
     * while anything moves, the type is continuous or the model spins.
     */
    @Override
    public void onDrawFrame(GL10 gl)
    {
        frameStartNanos=nanoTime();
        waitedNanos=0L;
        pendingFrames=0;

        int moving=updateAnimation();

        motionCount=cameraMoving || touchActive?motionCount+1:0;
        animationCount=moving!=0?animationCount+1:0;

        synchronized(lock) {
            computeViewMatrix(projMatrix,0,false);
        }

        if (glVersion>=20) {
            GLES20.glViewport(0,0,surfaceWidth,surfaceHeight);
            GLES20.glClearColor(clearColor[0],clearColor[1],clearColor[2],clearColor[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glViewport(viewport[0],viewport[1],viewport[2],viewport[3]);
        } else {
            gl.glViewport(0,0,surfaceWidth,surfaceHeight);
            gl.glClearColor(clearColor[0],clearColor[1],clearColor[2],clearColor[3]);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
            gl.glViewport(viewport[0],viewport[1],viewport[2],viewport[3]);
            gl.glMatrixMode(GL10.GL_PROJECTION);
        }

        applyModelView(gl);
        // The frame's cost, for subclasses that adapt their detail to it.
        frameCost();

        frameElapsedNanos=nanoTime()-frameStartNanos-waitedNanos;
        frameElapsedMs=frameElapsedNanos/1000000L;

        if (moving==0 && !touchActive) animating=false;

        if (moving!=0 || animating || touchActive || animationType==1 || animationType==2 && (deltaX!=0.0f || deltaY!=0.0f)) {
            if (animationHandler!=null) animationHandler.sendEmptyMessage(16);
        }
    }

    /**
     * One finger orbits the eye about the look-at point (a drag across the larger side of the view
     * turns 180°), two fingers move it nearer or farther as they pinch or spread. In the dynamic
     * type the model keeps turning at the speed the finger left it.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        int action=event.getActionMasked();
        float k=180.0f/Math.max(1,Math.max(viewport[2],viewport[3]));

        if (action==MotionEvent.ACTION_DOWN) {
            touchActive=true;
            spinX=spinY=0.0f;

            if (animationType==2) deltaX=deltaY=0.0f;
        }

        if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL) {
            if (animationType==2 && dragging && event.getEventTime()-touchMillis<100L) {
                deltaX=spinX;
                deltaY=spinY;
            }

            dragging=false;
            touchActive=false;
            touchSpan=0.0f;

            if (animationHandler!=null) {
                animationHandler.removeMessages(105);
                animationHandler.removeMessages(112);
            }

            requestRedraw();
            return(true);
        }

        if (action==MotionEvent.ACTION_POINTER_DOWN || action==MotionEvent.ACTION_POINTER_UP) {
            // Another finger comes or goes: both gestures start again from here.
            dragging=false;
            touchSpan=0.0f;
            return(true);
        }

        if (event.getPointerCount()>=2) {
            float span=(float)Math.hypot(event.getX(0)-event.getX(1),event.getY(0)-event.getY(1));

            if (touchSpan>0.0f && span>0.0f) {
                float f=touchSpan/span;

                synchronized(lock) {
                    moveEyeTo(lookAtTarget[0]+(eyeTarget[0]-lookAtTarget[0])*f,lookAtTarget[1]+(eyeTarget[1]-lookAtTarget[1])*f,lookAtTarget[2]+(eyeTarget[2]-lookAtTarget[2])*f,0L);
                }
            }

            touchSpan=span;
        } else if (dragging && action==MotionEvent.ACTION_MOVE) {
            float yaw=-(event.getX()-touchX)*k,pitch=(event.getY()-touchY)*k;
            long dt=event.getEventTime()-touchMillis;

            moveCamera(yaw,pitch,lookAtTarget,eyeTarget,null,null,0L);

            if (dt>0L) {
                spinX=yaw*1000.0f/dt;
                spinY=pitch*1000.0f/dt;
            }
        }

        dragging=event.getPointerCount()==1;
        touchActive=true;
        touchX=event.getX();
        touchY=event.getY();
        touchMillis=event.getEventTime();

        requestRedraw();

        return(true);
    }

    /** A trackball roll orbits the eye, 30° for a full unit of movement. */
    public boolean onTrackballEvent(MotionEvent event)
    {
        if (event.getActionMasked()!=MotionEvent.ACTION_MOVE) return(false);

        moveCamera(-event.getX()*30.0f,event.getY()*30.0f,lookAtTarget,eyeTarget,null,null,0L);
        requestRedraw();

        return(true);
    }

    /** Arrows orbit 5° a press; zoom keys move the eye nearer or farther until they are let go. */
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:  moveCamera( 5.0f,0.0f,lookAtTarget,eyeTarget,null,null,0L); break;
        case KeyEvent.KEYCODE_DPAD_RIGHT: moveCamera(-5.0f,0.0f,lookAtTarget,eyeTarget,null,null,0L); break;
        case KeyEvent.KEYCODE_DPAD_UP:    moveCamera(0.0f, 5.0f,lookAtTarget,eyeTarget,null,null,0L); break;
        case KeyEvent.KEYCODE_DPAD_DOWN:  moveCamera(0.0f,-5.0f,lookAtTarget,eyeTarget,null,null,0L); break;
        case KeyEvent.KEYCODE_ZOOM_IN:
        case KeyEvent.KEYCODE_ZOOM_OUT:
            // AnimationHandler repeats the step every 300 ms while the message stays queued.
            int what=keyCode==KeyEvent.KEYCODE_ZOOM_IN?112:105;

            if (animationHandler!=null && event.getRepeatCount()==0 && !animationHandler.hasMessages(what)) animationHandler.sendEmptyMessage(what);
            return(true);
        default:
            return(false);
        }

        requestRedraw();

        return(true);
    }

    public boolean onKeyUp(int keyCode,KeyEvent event)
    {
        if (keyCode!=KeyEvent.KEYCODE_ZOOM_IN && keyCode!=KeyEvent.KEYCODE_ZOOM_OUT) return(false);

        if (animationHandler!=null) animationHandler.removeMessages(keyCode==KeyEvent.KEYCODE_ZOOM_IN?112:105);

        touchActive=false;

        return(true);
    }

    /** The view fit (double tap, DPAD-centre long press, Cardboard trigger); subclasses fit their scene. */
    public void fitView()
    {
        setAnimating(true);
    }

    /**
     * Chooses an RGB888 config with a 16-bit depth buffer, renderable with GL ES 2 when glVersion
     * asks for it, with antialiasSamples samples when there is one, else the fewest.
     */
    @Override
    public EGLConfig chooseConfig(EGL10 egl,EGLDisplay display)
    {
        int []spec={EGL10.EGL_RED_SIZE,8,EGL10.EGL_GREEN_SIZE,8,EGL10.EGL_BLUE_SIZE,8,EGL10.EGL_DEPTH_SIZE,16,
            EGL10.EGL_RENDERABLE_TYPE,glVersion>=20?EGL14.EGL_OPENGL_ES2_BIT:EGL14.EGL_OPENGL_ES_BIT,EGL10.EGL_NONE};
        int []num=new int[1];

        egl.eglChooseConfig(display,spec,null,0,num);

        EGLConfig []configs=new EGLConfig[num[0]];

        egl.eglChooseConfig(display,spec,configs,num[0],num);

        EGLConfig best=null;
        int bestSamples=Integer.MAX_VALUE;

        for (EGLConfig c:configs) {
            egl.eglGetConfigAttrib(display,c,EGL10.EGL_SAMPLES,num);

            if (num[0]>maxSamples) maxSamples=num[0];

            if (best==null || num[0]==antialiasSamples || bestSamples!=antialiasSamples && num[0]<bestSamples) {
                best=c;
                bestSamples=num[0];
            }
        }

        return(best);
    }
}

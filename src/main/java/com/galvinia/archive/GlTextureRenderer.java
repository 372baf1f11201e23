package com.galvinia.archive;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one texture as a blended quad: the watermark in the lower left corner of the image over
 * the scene, or the loading splash in the middle of the view.
 */
public class GlTextureRenderer
{
    int glVersion;
    int program=-1,positionLoc=-1;
    final int []texture=new int[1];
    int texWidth,texHeight;
    boolean overlay;
    /** The part of the whole image this view shows: its offset and size in pixels. */
    float viewX,viewY,viewWidth,viewHeight;
    /** Triangle strip: clip x, y, then texture u, v (bitmap rows run downwards). */
    final FloatBuffer quad=ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public GlTextureRenderer()
    {
        quad.put(new float[]{-1,-1,0,1, 1,-1,1,1, -1,1,0,0, 1,1,1,0}).position(0);
    }

    /** New GL context: on GL ES 2 and later the quad's program is built. */
    public void init(GL10 gl,int glVersion)
    {
        this.glVersion=glVersion;
        texture[0]=0;
        program=-1;

        if (glVersion<20) return;

        int vs=GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        GLES20.glShaderSource(vs,"attribute vec4 aPosition;\nvarying vec2 uv;\nvoid main() { uv=aPosition.zw; gl_Position=vec4(aPosition.xy,0.0,1.0); }\n");
        GLES20.glCompileShader(vs);

        int fs=GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        GLES20.glShaderSource(fs,"precision mediump float;\nuniform sampler2D uTexture;\nvarying vec2 uv;\nvoid main() { gl_FragColor=texture2D(uTexture,uv); }\n");
        GLES20.glCompileShader(fs);

        program=GLES20.glCreateProgram();
        GLES20.glAttachShader(program,vs);
        GLES20.glAttachShader(program,fs);
        GLES20.glLinkProgram(program);
        positionLoc=GLES20.glGetAttribLocation(program,"aPosition");
    }

    /** Uploads the bitmap; overlay says whether it is also drawn over the scene. */
    public void setTexture(GL10 gl,Bitmap bitmap,boolean overlay)
    {
        this.overlay=overlay;
        texWidth=bitmap.getWidth();
        texHeight=bitmap.getHeight();

        if (glVersion>=20) {
            GLES20.glGenTextures(1,texture,0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        } else {
            gl.glGenTextures(1,texture,0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D,texture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        }

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,bitmap,0);
    }

    public void setViewport(float x,float y,float width,float height)
    {
        viewX=x;
        viewY=y;
        viewWidth=width;
        viewHeight=height;
    }

    /**
     * splash: the texture fills half the view's shorter side in its middle. Otherwise, with
     * overlay on, it takes a quarter of that side, 8 pixels off the image's lower left corner.
     */
    public void draw(GL10 gl,boolean splash)
    {
        if (texture[0]==0 || !splash && !overlay) return;

        float scale=Math.min(viewWidth,viewHeight)*(splash?0.5f:0.25f)/Math.max(texWidth,texHeight);
        int w=(int)(texWidth*scale),h=(int)(texHeight*scale);
        int x=splash?(int)(viewWidth-w)/2:(int)(8-viewX);
        int y=splash?(int)(viewHeight-h)/2:(int)(8-viewY);

        if (glVersion>=20) {
            GLES20.glViewport(x,y,w,h);
            GLES20.glUseProgram(program);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture[0]);
            GLES20.glVertexAttribPointer(positionLoc,4,GLES20.GL_FLOAT,false,16,quad);
            GLES20.glEnableVertexAttribArray(positionLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
            GLES20.glDisableVertexAttribArray(positionLoc);
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            gl.glViewport(x,y,w,h);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D,texture[0]);
            gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glVertexPointer(2,GL10.GL_FLOAT,16,quad.position(0));
            gl.glTexCoordPointer(2,GL10.GL_FLOAT,16,quad.position(2));
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0,4);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisable(GL10.GL_BLEND);
            quad.position(0);
        }
    }
}

/*
 * Reads the largest texture side the GPU accepts by briefly standing up an OpenGL ES 2 context
 * through EGL. It opens the default display, picks one pbuffer-capable ES 2 config, binds a 1x1
 * surface and context, queries GL_MAX_TEXTURE_SIZE, then unbinds, destroys and terminates in that
 * order. Any reading of zero or less falls back to 2048.
 */
package com.obvilor.noodlenews.common;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public class Utils {
    /** Used where the platform's GL reports no size; every GL ES 2 device takes 2048. */
    public static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    /**
     * The largest texture side that the GPU takes, as GL reports it in a throwaway 1x1 pbuffer
     * context.
     */
    public static int getMaxTextureSize() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version land in slots 0 and 1 of the same array; neither is read
        // afterwards.
        EGL14.eglInitialize(display, version, 0, version, 1);

        int[] configAttributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);

        int[] maxSize = new int[1];
        // With no matching config nothing is created and maxSize stays 0, which the return turns
        // into the default.
        if (configCount[0] > 0) {
            int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            // glGetIntegerv reads from the current context, so the query has to follow this call.
            EGL14.eglMakeCurrent(display, surface, surface, context);

            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }
        EGL14.eglTerminate(display);

        return maxSize[0] > 0 ? maxSize[0] : DEFAULT_MAX_TEXTURE_SIZE;
    }
}

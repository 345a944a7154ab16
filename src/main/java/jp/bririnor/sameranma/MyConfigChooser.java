/*
 * Chooses an EGL config by asking the display for its config count, fetching that many configs and
 * returning the first one, with no attribute filtering. findConfigAttrib reads one attribute of a
 * config, or returns the given default if the query fails.
 */
package jp.bririnor.sameranma;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MyConfigChooser implements GLSurfaceView.EGLConfigChooser {
 
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // A null array with size 0 asks only for the count.
        egl.eglGetConfigs(display, null, 0, numConfig);
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl.eglGetConfigs(display, configs, configs.length, numConfig);
        return configs[0];
    }
    
    private int findConfigAttrib(EGL10 pEGL, EGLDisplay pEGLDisplay, EGLConfig pEGLConfig, int pAttribute, int pDefaultValue) {
 
        final int[] value = new int[1];
 
        return pEGL.eglGetConfigAttrib(pEGLDisplay, pEGLConfig, pAttribute, value) ? value[0] : pDefaultValue;
    }
}

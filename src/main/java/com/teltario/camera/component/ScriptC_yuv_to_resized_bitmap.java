/*
 * Declares a RenderScript ScriptC subclass whose only constructor, which is protected, passes id 0
 * and a null RenderScript to the superclass.
 */
package com.teltario.camera.component;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_yuv_to_resized_bitmap extends ScriptC {

    protected ScriptC_yuv_to_resized_bitmap(){
        super(0, (RenderScript)null);
    }
}

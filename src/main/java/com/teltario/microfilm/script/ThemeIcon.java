/*
 * Where a theme's thumbnail comes from: a resource id or a file path.
 */
package com.teltario.microfilm.script;

public class ThemeIcon {
    public boolean IsResources = false;
    public int ThumbNailResources = -1;
    public String ThumbNailPath;
}

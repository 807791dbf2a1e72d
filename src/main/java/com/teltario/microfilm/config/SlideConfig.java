/*
 * Builds a Slide from a JSON object, read either from a file under a given directory or from the
 * app's assets. It walks the top-level keys and passes each recognised value to the matching Slide
 * setter. Nested values go to reading helpers for colour triples, slogan parts and two shapes of
 * effect script, which readScript and readSlideScript turn into lists of per-effect SparseArrays.
 * Both readers catch every exception and still return the Slide as filled up to the point of
 * failure.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.util.JsonReader;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.script.Slide.Slide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SlideConfig extends Config{
	/**
	 * Log tag used for the missing-file message in ReadSlide.
	 */
	private final String TAG = "SlideConfig";

	/**
	 * mActivity is set only here, and every Slide created by the readers is constructed with it.
	 */
	public SlideConfig(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Read Slide from specific path.
	 * @param rootPath
	 * @param fileName
	 * @return slide object while the slide file has been found; otherwise null returned. 
	 */
	public Slide ReadSlide(String rootPath, String fileName) {
		// The Slide is created before the existence check and is dropped when the file is missing.
		Slide tmp = new Slide(mActivity);
		File f = new File(rootPath, fileName);
		// Only a missing file yields null; an unreadable or malformed file still returns tmp.
		if (!f.exists()) {
			Log.e(TAG, "File not found!");
			return null;
		}
		// Try-with-resources closes the stream and reader on both normal and exceptional exit.
		try (InputStream is = new FileInputStream(f);
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"))) {
            
            reader.beginObject();
            // Keys may come in any order, and unrecognised keys are skipped, so extra fields do
            // not stop loading; a key that appears twice calls its setter twice.
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("SlideID")) {
                	tmp.setSlideID(reader.nextLong());
                } else if (name.equals("SlideName")) {
                	tmp.setSlideName(reader.nextString());
                } else if (name.equals("SlideCategory")) {
                	tmp.setCategory(reader.nextInt());
                } else if (name.equals("BlendColorA")) {
                	// The array needs at least three entries: a shorter one such as [255,128]
                	// throws ArrayIndexOutOfBoundsException at index 2, the catch swallows it, and
                	// the remaining keys are left unread.
                	int[] blendlist=readIntegerArray(reader);
                	tmp.setBlendColorA(blendlist[0], blendlist[1], blendlist[2]);
                } else if (name.equals("BlendColorB")) {
					int[] blendlist=readIntegerArray(reader);
					tmp.setBlendColorB(blendlist[0], blendlist[1], blendlist[2]);
                } else if (name.equals("BlendModeType")) {
                	tmp.setBlendModeType(reader.nextInt());
                } else if (name.equals("BlendColorType")) {
                	tmp.setBlendColorType(reader.nextInt());
                } else if (name.equals("BlendDrawType")) {
                	tmp.setBlendDrawType(reader.nextInt());
                } else if (name.equals("BackGroundColor")) {
                	int[] color = readIntegerArray(reader);
                	tmp.setBGColor(color[0], color[1], color[2]);
                } else if (name.equals("MinSpeedTime")) {
                	tmp.setMinSpeedTime(reader.nextInt());
                } else if (name.equals("NormalSpeedTime")) {
                	tmp.setNormalSpeedTime(reader.nextInt());
                } else if (name.equals("MaxSpeedTime")) {
                	tmp.setMaxSpeedTime(reader.nextInt());
                } else if (name.equals("Script")) {
                	// "Script" uses the two-level reader, while "SloganScript" uses the flat
                	// readScript.
                	tmp.setScript(readSlideScript(reader));
                } else if (name.equals("LogoSet")) {
                	tmp.setLogoSet(reader.nextInt());
                } else if (name.equals("LogoColor")) {
                	tmp.setLogoColor(reader.nextInt());
                } else if (name.equals("SloganWordCard")) {
                	tmp.setSloganWordCard(readWordCard(reader));
                } else if (name.equals("SloganSubTitle")) {
                	tmp.setSloganSubTitle(readSubTitle(reader));
                } else if (name.equals("SloganSticker")) {
                	tmp.setSloganSticker(readSticker(reader));
                } else if (name.equals("SloganBorder")) {
                	tmp.setSloganBorder(readBorder(reader));
                } else if (name.equals("SloganInfo")) {
                	tmp.setSloganInfo(readSlogan(reader));
                } else if (name.equals("SloganScript")) {
                	tmp.setSloganScript(readScript(reader));
                } else if (name.equals("MusicID")) {
                	tmp.setMusicID(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
	/**
	 * Uses the same key mapping as ReadSlide but opens fileName from the assets. There is no
	 * existence check, so a missing asset makes open throw IOException, which is caught, and an
	 * empty Slide is returned rather than null.
	 */
	public Slide ReadAssetSlide(String fileName) {
		Slide tmp = new Slide(mActivity);
		try (InputStream is = mActivity.getAssets().open(fileName);
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"))) {
			
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("SlideID")) {
                	tmp.setSlideID(reader.nextLong());
                } else if (name.equals("SlideName")) {
                	tmp.setSlideName(reader.nextString());
                } else if (name.equals("SlideCategory")) {
                	tmp.setCategory(reader.nextInt());
                } else if (name.equals("BlendColorA")) {
                	int[] blendlist=readIntegerArray(reader);
                	tmp.setBlendColorA(blendlist[0], blendlist[1], blendlist[2]);
                } else if (name.equals("BlendColorB")) {
					int[] blendlist=readIntegerArray(reader);
					tmp.setBlendColorB(blendlist[0], blendlist[1], blendlist[2]);
                } else if (name.equals("BlendModeType")) {
                	tmp.setBlendModeType(reader.nextInt());
                } else if (name.equals("BlendColorType")) {
                	tmp.setBlendColorType(reader.nextInt());
                } else if (name.equals("BlendDrawType")) {
                	tmp.setBlendDrawType(reader.nextInt());
                } else if (name.equals("BackGroundColor")) {
                	int[] color = readIntegerArray(reader);
                	tmp.setBGColor(color[0], color[1], color[2]);
                } else if (name.equals("MinSpeedTime")) {
                	tmp.setMinSpeedTime(reader.nextInt());
                } else if (name.equals("NormalSpeedTime")) {
                	tmp.setNormalSpeedTime(reader.nextInt());
                } else if (name.equals("MaxSpeedTime")) {
                	tmp.setMaxSpeedTime(reader.nextInt());
                } else if (name.equals("Script")) {
                	tmp.setScript(readSlideScript(reader));
                } else if (name.equals("LogoSet")) {
                	tmp.setLogoSet(reader.nextInt());
                } else if (name.equals("LogoColor")) {
                	tmp.setLogoColor(reader.nextInt());
				} else if (name.equals("SloganWordCard")) {
					tmp.setSloganWordCard(readWordCard(reader));
				} else if (name.equals("SloganSubTitle")) {
					tmp.setSloganSubTitle(readSubTitle(reader));
				} else if (name.equals("SloganSticker")) {
					tmp.setSloganSticker(readSticker(reader));
				} else if (name.equals("SloganBorder")) {
					tmp.setSloganBorder(readBorder(reader));
				} else if (name.equals("SloganInfo")) {
					tmp.setSloganInfo(readSlogan(reader));
				} else if (name.equals("SloganScript")) {
					tmp.setSloganScript(readScript(reader));
                } else if (name.equals("MusicID")) {
                	tmp.setMusicID(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}

	/**
	 * Every value except "Count" is parsed by readEffect and appended in document order, so the
	 * list length comes from the entries present, not from Count. For example,
	 * {"Count":5,"A":{…},"B":{…}} yields two effects.
	 */
	protected ArrayList<SparseArray<Object>> readScript(JsonReader reader) throws IOException {
		ArrayList<SparseArray<Object>> tmp = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
                tmp.add(readEffect(reader));
            }
        }
        reader.endObject();
        return tmp;
	}
	
    /**
     * Works like readScript one level deeper: each non-"Count" value is itself an object whose
     * values all become effects, one inner list per group. For example,
     * {"Count":2,"0":{"x":{…},"y":{…}},"1":{"z":{…}}} yields [[x,y],[z]].
     */
    protected ArrayList<ArrayList<SparseArray<Object>>> readSlideScript(JsonReader reader) throws IOException {
        ArrayList<ArrayList<SparseArray<Object>>> tmp = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
            	ArrayList<SparseArray<Object>> effect_list = new ArrayList<>();
		        // Inner objects get no "Count" check, so a Count key at this level would also be
		        // passed to readEffect.
		        reader.beginObject();
		        while (reader.hasNext()) {
		            // effect keys are ignored, only the values are collected in order
		            reader.nextName();
		            effect_list.add(readEffect(reader));
		        }
		        reader.endObject();
		        // A group is appended only after its closing brace is consumed, so groups keep
		        // their document order.
		        tmp.add(effect_list);
            }
        }
        reader.endObject();
        return tmp;
    }
}

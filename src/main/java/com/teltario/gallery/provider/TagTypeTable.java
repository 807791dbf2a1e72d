/*
 * Describes the TAGS table and the naming rules for tags. Type maps each tag kind to a string
 * form. LocaleHelper keeps built-in tags with their English and default-locale names, which init
 * loads. It uses them to translate names both ways and to build UniqueKey pairs of English name
 * and type, so a built-in tag gets the same key whatever the current locale. The instance methods
 * pass straight through to the SQLiteDatabase given at construction.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Pair;

import com.teltario.gallery.R;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.TranslatedString;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TagTypeTable implements BaseColumns {
    public enum Type {
        DEFAULT("default"),
        CUSTOM("custom"),
        SCENE("scene");

        /**
         * Looks the string up in the map filled by the constructors. An unknown or null string
         * prints a stack trace without throwing and returns null, so callers must handle null.
         */
        public static Type fromString(String originStringName) {
            final Type type = sTypeStringMapping.get(originStringName);
            if (type == null) {
                new InvalidParameterException("Unknown type:" + originStringName + ", valid" +
                        " types:" + Arrays.toString(Type.values())).printStackTrace();
            }
            return type;
        }

        public final String mStringValue;

        Type(final String stringValue) {
            // An enum constructor may not read the enum's own non-constant static fields, so the
            // reverse map lives in the outer class; each constant registers its string as it is
            // created.
            sTypeStringMapping.put(stringValue, this);
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return this.mStringValue;
        }
    }

    private static final Map<String, Type> sTypeStringMapping = new HashMap<>();

    /**
     * Resource ids of built-in tag names that count as merged suggestions.
     */
    private final static int[] sMergedSuggestionTagNameIdList = {
            R.string.scene_food
    };

    public static int[] getsMergedSuggestionTagNameIdList() {
        return sMergedSuggestionTagNameIdList;
    }

    /**
     * Compares name exactly, case included, with the English text of each listed resource, so a
     * name in another language never matches.
     */
    public static boolean isMergedSuggestionTagName(Context context, String name) {
        final int[] tagNameIdList = getsMergedSuggestionTagNameIdList();
        for (int nameId : tagNameIdList) {
            if (name.equals(EPhotoUtils.getLocaleString(context, Locale.ENGLISH, nameId))){
                return true;
            }
        }

        return false;
    }

    public static class LocaleHelper {
        public static class TranslatedTag extends TranslatedString {
            private final Type mType;

            private TranslatedTag(final int resIdDefault, final Type type) {
                super(resIdDefault);
                mType = type;
            }

            public Type getType() {
                return mType;
            }
        }

        /**
         * Built-in tags in lookup order. The four DEFAULT tags come first and the static block
         * appends SCENE tags, so a search with no type finds a DEFAULT tag before a SCENE tag with
         * the same text.
         */
        private final static List<TranslatedTag> sTranslatedTagList =
                new ArrayList<>(Arrays.asList(
                        new TranslatedTag(R.string.scene_food, Type.DEFAULT),
                        new TranslatedTag(R.string.tag_name_pet, Type.DEFAULT),
                        new TranslatedTag(R.string.tag_name_travel, Type.DEFAULT),
                        new TranslatedTag(R.string.tag_name_information, Type.DEFAULT)
                ));

        static {
            for (int resIdDefault : SceneTag.getTypeResIdList()) {
                // Zero is never a valid resource id, so such entries are skipped.
                if (resIdDefault != 0) {
                    sTranslatedTagList.add(new TranslatedTag(resIdDefault, Type.SCENE));
                }
            }
        }

        public static List<TranslatedTag> getTranslatedTagList() {
            return Collections.unmodifiableList(sTranslatedTagList);
        }

        /**
         * Loads English and default-locale names into every tag, once per locale. The first tag
         * stands in for the whole list: a null translation on it means that locale is not loaded
         * yet. Call this before the lookups, because without it no name matches and
         * createEnglishUniqueKey treats every name as CUSTOM.
         */
        public static void init(final Context context) {
            final Locale localeForEnglishTag = Locale.ENGLISH;
            if (sTranslatedTagList.get(0).getTranslated(localeForEnglishTag) == null) {
                final Resources resIn;
                // If the default locale is already English, the app resources give English text.
                // Otherwise a copy of the configuration set to English yields English resources
                // without changing the app's own configuration.
                if (Locale.getDefault().equals(localeForEnglishTag)) {
                    resIn = context.getResources();
                } else {
                    final Configuration originalConfiguration = context.getResources().getConfiguration();
                    final Configuration configuration = new Configuration(originalConfiguration);
                    configuration.setLocale(localeForEnglishTag);
                    resIn = context.createConfigurationContext(configuration).getResources();
                }
                for (TranslatedTag tag : sTranslatedTagList) {
                    tag.setTranslated(localeForEnglishTag, resIn);
                }
            }

            final Locale defaultLocale = Locale.getDefault();
            // When the default locale is English this is skipped, because the block above already
            // loaded it; after a locale change the new default is loaded here.
            if (sTranslatedTagList.get(0).getTranslated(defaultLocale) == null) {
                final Resources resIn = context.getResources();
                for (TranslatedTag tag : sTranslatedTagList) {
                    tag.setTranslated(defaultLocale, resIn);
                }
            }
        }

        /**
         * Returns the first tag whose name in locale equals name; a null type matches any type.
         * name must not be null.
         */
        public static TranslatedTag findTranslatedTag(final Locale locale,
                                                      final String name, final Type type) {
            if (type != null) {
                for (TranslatedTag tag : sTranslatedTagList) {
                    if (name.equals(tag.getTranslated(locale)) && type.equals(tag.getType())) {
                        return tag;
                    }
                }
            } else {
                for (TranslatedTag tag : sTranslatedTagList) {
                    if (name.equals(tag.getTranslated(locale))) {
                        return tag;
                    }
                }
            }
            return null;
        }

        public static String translateToEnglish(final String nameWithDefaultLocale,
                                                final Type type) {
            return tryToTranslate(Locale.getDefault(), Locale.ENGLISH, nameWithDefaultLocale, type);
        }

        public static String translateToDefault(final String nameWithEnglishName,
                                                final Type type) {
            return tryToTranslate(Locale.ENGLISH, Locale.getDefault(), nameWithEnglishName, type);
        }

        /**
         * Falls back to srcName when no tag matches or the tag lacks the target translation, so
         * custom tag names pass through unchanged.
         */
        private static String tryToTranslate(final Locale srcLocale, final Locale outLocale,
                                             final String srcName, final Type type) {
            TranslatedString translatedTag;
            translatedTag = findTranslatedTag(srcLocale, srcName, type);
            if (translatedTag != null) {
                String translated;
                translated = translatedTag.getTranslated(outLocale);
                if (translated != null) {
                    return translated;
                }
            }
            return srcName;
        }

        /**
         * Tries the given type first and then any type, so a name shared by tags of two types
         * still resolves. The key takes the found tag's type, which may differ from type. A
         * matched tag with no English name gives null, and an unknown name becomes (name, CUSTOM).
         */
        public static UniqueKey createEnglishUniqueKey(final String name, final Type type) {
            final Locale curLocale = Locale.getDefault();
            final Locale englishLocale = Locale.ENGLISH;
            TranslatedTag translatedTag;
            UniqueKey uniqueKey = null;
            translatedTag = findTranslatedTag(curLocale, name, type);
            if (translatedTag == null) {
                translatedTag = findTranslatedTag(curLocale, name, null);
            }

            if (translatedTag != null) {
                final String translated = translatedTag.getTranslated(englishLocale);
                if (translated != null) {
                    uniqueKey = new UniqueKey(translated, translatedTag.getType());
                }
            }
            else {
                uniqueKey = new UniqueKey(name, Type.CUSTOM);
            }
            return uniqueKey;
        }
    }

    public static class UniqueKey extends Pair<String, Type> {

        public UniqueKey(final String name, final Type type) {
            super(name, type);
        }

        /**
         * Gives {name, type string}, for example {name, "scene"} for a SCENE tag; second must not
         * be null.
         */
        public String[] toStringArray() {
            return new String[]{
                    first,
                    second.toString(),
            };
        }
    }

    public final short INVALID = -1;
    private final SQLiteDatabase mDb;

    private static final String TABLE_NAME = "TAGS";
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/"
            + TABLE_NAME);
    public static final String[] PROJECTION = {
            _ID,
            "name",
            "type",
            "created_at",
            "last_used_date",
            "used_count"
    };

    public TagTypeTable(final SQLiteDatabase db) {
        this.mDb = db;
    }

    /**
     * Passes straight to SQLiteDatabase with no GROUP BY or HAVING.
     */
    public Cursor query(final String[] projection, final String selection,
                        final String[] selectionArgs, final String orderBy) {
        return mDb.query(TABLE_NAME, projection, selection,
                selectionArgs, null, null, orderBy);
    }

    public long insert(final ContentValues value) {
        return mDb.insert(TABLE_NAME, null, value);
    }

    public int delete(final String where, final String[] whereArgs) {
        return mDb.delete(TABLE_NAME, where, whereArgs);
    }

    public int update(final ContentValues values, final String where, final String[] whereArgs) {
        return mDb.update(TABLE_NAME, values, where, whereArgs);
    }
}

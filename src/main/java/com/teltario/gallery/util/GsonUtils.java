/*
 * Small Gson helpers. Helper pairs a Gson instance with a fixed target Type, so callers can
 * round-trip one type, generic ones included, without repeating the Type. UriAdapter lets Gson
 * write a Uri as its string form and read it back with Uri.parse.
 */
package com.teltario.gallery.util;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class GsonUtils {
    public static class Helper<T> {
        private final Type mType;
        private final Gson mGson;

        public Helper(Type type, Gson gson) {
            mType = type;
            mGson = gson;
        }

        public String toJson(T obj) {
            return mGson.toJson(obj);
        }

        public T fromJson(String json) {
            // Passing the stored Type rather than a Class keeps generic arguments, such as a
            // list's element type, during parsing.
            return mGson.fromJson(json, mType);
        }
    }

    public static class UriAdapter implements JsonDeserializer<Uri>, JsonSerializer<Uri> {
        @Override
        public Uri deserialize(JsonElement obj, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            // getAsString throws if the element is not a primitive, for example when it is a JSON
            // object or array.
            String uriStr = obj.getAsString();
            return Uri.parse(uriStr);
        }

        @Override
        public JsonElement serialize(Uri obj, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(obj.toString());
        }
    }
}

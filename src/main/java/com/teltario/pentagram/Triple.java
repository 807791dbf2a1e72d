/*
 * Holds one subject, property and object statement tagged with a kind, and turns it into a JSON
 * object. Fields are final and set once in the constructor. equals and hashCode compare subject,
 * property and the object's string form, and leave the kind out.
 */
package com.teltario.pentagram;

import org.json.JSONException;
import org.json.JSONObject;

public class Triple {
    public final String subject;
    public final String property;
    public final Object object;
    public final Type type;

    public Triple(String subject, String property, Object object, Type type) {
        this.subject = subject;
        this.property = property;
        this.object = object;
        this.type = type;
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();

        try {
            ret.put("subject", subject);
            ret.put("property", property);
            ret.put("object", object);
            ret.put("type", type.name());

            // For DATATYPE the object's runtime class name is added too, for example
            // java.lang.Integer for 5, so object must be non-null here, as type must be at the
            // line above.
            if (type == Type.DATATYPE) {
                ret.put("datatype", object.getClass().getName());
            }
        } catch (JSONException ex) {
            throw new RuntimeException("json processing error", ex);
        }

        return ret;
    }

    @Override
    public int hashCode() {
        final int hashCode = 7 * 61;
        // Starts from 7 * 61 = 427, adds the subject hash, then folds in property and object by
        // factor 61; object uses its toString hash so it agrees with equals.
        return (((subject != null ? subject.hashCode() : 0) + hashCode) * 61
               + (property != null ? property.hashCode() : 0)) * 61
               + (object != null ? object.toString().hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final Triple other = (Triple) obj;

        // A null field matches only null. Objects match if identical or if their toString results
        // are equal, so Integer 5 and String "5" count as equal, and triples that differ only in
        // type are equal.
        return ! (subject == null ? other.subject != null : ! subject.equals(other.subject))
               && ! (property == null ? other.property != null
                     : ! property.equals(other.property))
               && ! (object != other.object
                     && (object == null || other.object == null
                         || ! object.toString().equals(other.object.toString())));
    }

    @Override
    public String toString() {
        return "Triple{" + "subject=" + subject + ", property=" + property + ", object=" + object
               + "-" + String.valueOf(object != null ? object.getClass() : null) + ", type=" + type + '}';
    }

    public enum Type {
        CLASS, RESOURCE, DATATYPE
    }


}

/*
 * Bundles one change set: triples to add and to remove, resource strings to delete, two lists of
 * property strings marked for deletion on the subject or object side, a focus string and a flag to
 * bypass listeners. The constructor copies the triple and resource lists into unmodifiable lists,
 * then derives modifiedIds from the triples. toJsonString turns every part into one JSON text,
 * with each triple serialised through Triple.toJson. equals and hashCode both cover all eight
 * fields.
 */
package com.teltario.pentagram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update {
    public final List<Triple> additions;
    public final List<Triple> deletions;
    public final List<String> resourcesToDelete;
    /**
     * Never passed in; it is always computed by initModifiedIds from additions and deletions.
     */
    public final List<String> modifiedIds;
    public final boolean bypassListeners;
    public final String focus;
    /**
     * Both property lists are kept as passed, without a copy, and must be non-null before
     * toJsonString, which iterates them.
     */
    public final List<String> propertiesToDeleteSubject;
    public final List<String> propertiesToDeleteObject;

    public Update(List<Triple> additions, List<Triple> deletions, List<String> resourcesToDelete,
                  String focus, List<String> propertiesToDeleteSubject, List<String> propertiesToDeleteObject, boolean bypassListeners) {
        // Null becomes an empty list; otherwise a copy is wrapped unmodifiable, so later changes
        // to the caller's list do not reach this Update.
        this.additions = (additions == null) ? Collections.<Triple> emptyList()
                         : Collections.unmodifiableList(new ArrayList<Triple>(additions));
        this.deletions = (deletions == null) ? Collections.<Triple> emptyList()
                         : Collections.unmodifiableList(new ArrayList<Triple>(deletions));

        this.resourcesToDelete = (resourcesToDelete == null) ? Collections.<String> emptyList()
                                 : Collections.unmodifiableList(new ArrayList<String>(
                                                                    resourcesToDelete));

        // Must come after the three list assignments above, because initModifiedIds reads
        // additions and deletions and would see null fields if called earlier.
        this.modifiedIds = initModifiedIds();
        this.bypassListeners = bypassListeners;
        this.focus = focus;
        this.propertiesToDeleteSubject = propertiesToDeleteSubject;
        this.propertiesToDeleteObject = propertiesToDeleteObject;
    }

    public Update(List<Triple> additions, List<Triple> deletions, List<String> resourcesToDelete,
                  String focus) {
        // Uses empty property lists and leaves listeners enabled.
        this(additions, deletions, resourcesToDelete, focus, Collections.<String> emptyList(),
             Collections.<String> emptyList(), false);
    }

    /**
     * Carries only property deletions for the focus; with no triples, its modifiedIds is empty.
     */
    public static Update createDeleteProperties(String focus, List<String> propertiesToDeleteSubject,
            List<String> propertiesToDeleteObject) {
        return new Update(Collections.<Triple> emptyList(), Collections.<Triple> emptyList(),
                          Collections.<String> emptyList(), focus,
                          propertiesToDeleteSubject, propertiesToDeleteObject, false);
    }

    // Subjects of changed non-class triples, minus the subjects of changed class triples
    private List<String> initModifiedIds() {
        // Example: additions (a, CLASS) and (b, RESOURCE) plus deletion (a, DATATYPE) put a in
        // both sets and b in the first, so the result is [b].
        final HashSet<String> additionAndDeletions = new HashSet<String>();
        final HashSet<String> removeSet = new HashSet<String>();

        for (Triple addition : additions) {
            if (addition.type == Triple.Type.CLASS) {
                removeSet.add(addition.subject);
            } else {
                additionAndDeletions.add(addition.subject);
            }
        }

        for (Triple deletion : deletions) {
            if (deletion.type == Triple.Type.CLASS) {
                removeSet.add(deletion.subject);
            } else {
                additionAndDeletions.add(deletion.subject);
            }
        }

        // Subtracting after both loops lets a CLASS triple exclude its subject whichever list it
        // sits in and in any order.
        additionAndDeletions.removeAll(removeSet);
        // The id order comes from HashSet iteration and is unspecified.
        return Collections.unmodifiableList(new ArrayList<String>(additionAndDeletions));
    }

    @Override
    public String toString() {
        return "Update{" + "additions=" + additions +
               ", deletions=" + deletions +
               ", resourcesToDelete=" + resourcesToDelete +
               ", propertiesToDeleteSubject=" + propertiesToDeleteSubject +
               ", propertiesToDeleteObject=" + propertiesToDeleteObject +
               ", modifiedIds=" + modifiedIds +
               ", bypassListeners=" + bypassListeners +
               ", focus=" + focus + '}';
    }

    @Override
    public int hashCode() {
        // Seeds with 7 and folds each field by factor 17, using 0 for null and 1 or 0 for
        // bypassListeners; it hashes the same fields equals compares.
        int hash = 7 * 17 + (additions != null ? additions.hashCode() : 0);
        hash = hash * 17 + (deletions != null ? deletions.hashCode() : 0);
        hash = hash * 17 + (resourcesToDelete != null ? resourcesToDelete.hashCode() : 0);
        hash = hash * 17 + (propertiesToDeleteSubject != null ? propertiesToDeleteSubject.hashCode() : 0);
        hash = hash * 17 + (propertiesToDeleteObject != null ? propertiesToDeleteObject.hashCode() : 0);
        hash = hash * 17 + (modifiedIds != null ? modifiedIds.hashCode() : 0);
        hash = hash * 17 + (bypassListeners ? 1 : 0);
        return hash * 17 + (focus != null ? focus.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final Update other = (Update) obj;

        // Each list matches when both are the same reference or equal under List.equals, which
        // checks order. focus matches null only to null.
        return (additions == other.additions || (additions != null && additions
                        .equals(other.additions)))
               && (deletions == other.deletions || (deletions != null && deletions
                       .equals(other.deletions)))
               && (resourcesToDelete == other.resourcesToDelete
                   || (resourcesToDelete != null && resourcesToDelete
                       .equals(other.resourcesToDelete)))
               && (propertiesToDeleteSubject == other.propertiesToDeleteSubject
                   || (propertiesToDeleteSubject != null && propertiesToDeleteSubject
                       .equals(other.propertiesToDeleteSubject)))
               && (propertiesToDeleteObject == other.propertiesToDeleteObject
                   || (propertiesToDeleteObject != null && propertiesToDeleteObject
                       .equals(other.propertiesToDeleteObject)))
               && (modifiedIds == other.modifiedIds
                   || (modifiedIds != null && modifiedIds
                       .equals(other.modifiedIds)))
               && (bypassListeners == other.bypassListeners)
               && !(focus == null ? other.focus != null : !focus.equals(other.focus));
    }


    /**
     * Writes five arrays and bypass_listeners in every case, and focus only when set. A
     * JSONException becomes an unchecked RuntimeException, so callers handle no checked exception.
     */
    public String toJsonString() {
        final JSONObject ret = new JSONObject();

        try {
            final JSONArray addArray = new JSONArray();

            // Each triple goes through Triple.toJson, so DATATYPE entries also carry their
            // object's class name.
            for (Triple t : additions) {
                addArray.put(t.toJson());
            }

            final JSONArray delArray = new JSONArray();

            for (Triple t : deletions) {
                delArray.put(t.toJson());
            }

            final JSONArray delResArray = new JSONArray();

            for (String uri : resourcesToDelete) {
                delResArray.put(uri);
            }

            final JSONArray delPropArraySubj = new JSONArray();

            for (String uri : propertiesToDeleteSubject) {
                delPropArraySubj.put(uri);
            }

            final JSONArray delPropArrayObj = new JSONArray();

            for (String uri : propertiesToDeleteObject) {
                delPropArrayObj.put(uri);
            }

            ret.put("additions", addArray);
            ret.put("deletions", delArray);
            ret.put("resources_to_delete", delResArray);
            ret.put("properties_to_delete_subject", delPropArraySubj);
            ret.put("properties_to_delete_object", delPropArrayObj);
            ret.put("bypass_listeners", bypassListeners);

            // A null focus leaves the key out instead of writing a JSON null.
            if (focus != null) {
                ret.put("focus", focus);
            }
        } catch (JSONException ex) {
            throw new RuntimeException("json processing error", ex);
        }

        return ret.toString();
    }
}

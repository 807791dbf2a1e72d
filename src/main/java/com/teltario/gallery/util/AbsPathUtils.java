/*
 * Specialises the SafUtils result mapping and request classifier for plain absolute path strings.
 * The classifier is built for exactly one path: it classifies that path once and stores a
 * single-entry map from the resulting access request to a one-element list holding that path.
 */
package com.teltario.gallery.util;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AbsPathUtils {
    public static class SafResultMapping extends SafUtils.ResultMapping<String> {
    }



    public static class SafRequestClassifier extends SafUtils.RequestClassifier<String> {
        public SafRequestClassifier(boolean isWriting, String desiredAbsPath)
                throws FileNotFoundException {
            super(isWriting, null);
            Map<SafUtils.AccessRequest, List<String>> entity =
                    Collections.singletonMap(onClassify(desiredAbsPath),
                            Collections.singletonList(desiredAbsPath));
            setMapEntity(entity);
        }

        @Override
        protected SafUtils.AccessRequest onClassify(String desiredAbsPath)
                throws FileNotFoundException {
            // A null path yields a null request instead of an exception, and fromAbsolutePath is
            // given null as its second argument.
            return desiredAbsPath != null
                    ? SafUtils.AccessRequest.fromAbsolutePath(desiredAbsPath, null, mIsWriting)
                    : null;
        }
    }


}

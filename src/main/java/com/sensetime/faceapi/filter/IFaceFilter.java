package com.sensetime.faceapi.filter;

import com.sensetime.faceapi.model.FaceInfo;

/**
 * A rule that keeps (true) or drops (false) a detected face.
 */
public interface IFaceFilter {
    boolean onFilter(FaceInfo faceInfo, int modifyWidth, int modifyHeight);
}

/*
 * Empty result type that Detector subclasses return in recognition lists.
 */
package com.teltario.scenedetectlib.AISceneDetectInterface.recognition;

public class Recognition {
}

/*
 * Receives the integer update codes that MicroMovieAdapter's handler forwards.
 */
package com.teltario.microfilm.preview;

public interface MicroMovieListener {
    public void doUpdate(int pType);

}

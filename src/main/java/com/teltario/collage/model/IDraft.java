package com.teltario.collage.model;

/**
 * A common marker interface for objects whose state is saved and restored as a draft
 */
public interface IDraft {
}

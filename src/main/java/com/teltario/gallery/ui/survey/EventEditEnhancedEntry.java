package com.teltario.gallery.ui.survey;

/**
 * Explore slot of an edited-and-enhanced moment (LocalEditEnhanceAlbum); loads as a survey entry.
 */
public class EventEditEnhancedEntry extends EventSurveyEntry {
}

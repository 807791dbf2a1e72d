/*
 * A PhotoPage subclass whose face-tap, menu, people-tag, burst and time-shift overrides each call
 * the superclass method with the same arguments and add no behaviour of their own.
 */
package com.teltario.gallery.app;

public class SinglePhotoPage extends PhotoPage {

    @Override
    public void onSingleTapOnFace(int targetX, int targetY, long face) {
        super.onSingleTapOnFace(targetX, targetY, face);
    }

    @Override
    public void cancelMenu() {
        super.cancelMenu();
    }

     /**
      * Each tag handler below passes its RecommendId through unchanged.
      */
     @Override
        public void _onSelectPeopleClick() {
            super._onSelectPeopleClick();
        }

     @Override
        public void _onTagPeople1Click(long RecommendId) {
            super._onTagPeople1Click(RecommendId);
        }

     @Override
        public void _onTagPeople2Click(long RecommendId) {
            super._onTagPeople2Click(RecommendId);
        }

     @Override
        public void _onTagPeople3Click(long RecommendId) {
            super._onTagPeople3Click(RecommendId);
        }

     @Override
        public void _onBurstClick() {
            super._onBurstClick();
        }

     @Override 
        public void _onTimeShiftClick() {
            super._onTimeShiftClick();
        }
}

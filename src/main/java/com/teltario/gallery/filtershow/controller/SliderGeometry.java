/*
 * Drives the geometry editor panel: setUp clears the container, inflates the panel with rotate,
 * mirror and straighten controls, and syncs the ruler from the ParameterGeometry. Each control
 * writes into that shared parameter and then asks the editor to commit its local representation,
 * so the editor picks up the new geometry. Rotate and mirror also hand MasterImage a new look. The
 * ruler reference is only assigned during layout, so updateUI reaches the ruler only after setUp
 * has run.
 */
package com.teltario.gallery.filtershow.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.gallery.R;
import com.teltario.gallery.filtershow.editors.Editor;
import com.teltario.gallery.filtershow.filters.FilterMirrorRepresentation;
import com.teltario.gallery.filtershow.filters.FilterRotateRepresentation;
import com.teltario.gallery.filtershow.imageshow.MasterImage;
import com.teltario.gallery.filtershow.ui.RulerView;

public class SliderGeometry implements Control {
    private Context mContext;
    private View mRoot;
    private View mMirrorButton;
    private View mRotateButton;
    private RulerView mStraightenSeekBar;
    /**
     * Replaced by setParameter; the listeners read this field through the outer instance at click
     * time, so they always act on the current parameter, not the one present at setUp.
     */
    private ParameterGeometry mParameter;
    Editor mEditor;

    @Override
    public void setUp(ViewGroup container, Parameter parameter, Editor editor) {
        container.removeAllViews();
        mEditor = editor;
        mContext = container.getContext();
        mParameter = (ParameterGeometry)parameter;
        // Layout must come before updateUI and the listener below, because both use
        // mStraightenSeekBar, which setLayout assigns.
        setLayout(container);
        updateUI();
        mStraightenSeekBar.setOnValueChangeListener(new RulerView.OnValueChangeListener() {

            @Override
            public void onValueChange(float value) {
                // Skips updates while no parameter is set; otherwise the ruler value is stored
                // directly as the straighten angle.
                if (mParameter != null) {
                    mParameter.setStraighten(value);
                    mEditor.commitLocalRepresentation();
                }
            }

        });
    }

    private void setLayout(ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a container and attachToRoot true, inflate returns the container itself, so mRoot
        // is the container and the lookups below search within it.
        mRoot = inflater.inflate(R.layout.editor_geometry_panel, container, true);
        mRotateButton = mRoot.findViewById(R.id.rotate);
        mRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParameter.rotateCW();
                mEditor.commitLocalRepresentation();
                MasterImage.getImage().onNewLook(
                        new FilterRotateRepresentation());
            }
        });
        mMirrorButton = mRoot.findViewById(R.id.mirror);
        mMirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParameter.cycle();
                mEditor.commitLocalRepresentation();
                MasterImage.getImage().onNewLook(
                        new FilterMirrorRepresentation());
            }
        });
        mStraightenSeekBar = (RulerView) mRoot.findViewById(R.id.straightenSeekBar);
    }

    @Override
    public View getTopView() {
        return mRoot;
    }

    @Override
    public void setParameter(Parameter parameter) {
        mParameter = (ParameterGeometry) parameter;
        updateUI();
    }

    @Override
    public void updateUI() {
        // Here you do something with your parameters to update slider's and some view's data
        if (mStraightenSeekBar != null) {
            // The float angle is cast to int, which truncates toward zero, so 12.7 shows as 12 and
            // -3.9 as -3.
            mStraightenSeekBar.setValue((int)mParameter.getStraighten());
        }
    }

    @Override
    public Parameter getParameter() {
        return mParameter;
    }
}

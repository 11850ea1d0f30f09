/*
 * Access to a camera preview surface and its crop overlay, plus calls that configure, show or hide
 * controls and flash a spinner.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.view.SurfaceView;

import com.seltetec.vobilesyncapi.utilities.CropView;

import org.json.JSONObject;

interface PreviewControls {
    public SurfaceView getPreview();
    public CropView getCropView();
    
    public void flashSpinForResult();
    public void setControls(JSONObject controls);
    public void showControls();
    public void hideControls();
}

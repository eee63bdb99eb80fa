/*
 * Result parser whose every override reports nothing: parsed entries, modes, sizes, crop region
 * and metadata come back null, key sets come back as new empty sets, each range as a (0, 0) pair,
 * and version as 0. No state is kept, so each call stands alone.
 */
package camera.extension;

import android.hardware.camera2.CaptureResult;
import android.util.Pair;
import android.util.Size;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.camera.vendor.CaptureResultParser;
import app.frame.TotalCaptureResultInfo;

public class CaptureResultExtension extends CaptureResultParser {
    @Override
    public Pair<String, Object> parseResult(CaptureResult.Key captureResult, Object value) {
        return null;
    }

    @Override
    public Set<CaptureResult.Key> getRequiredKeys(){
        return new HashSet<>();
    }


    @Override
    public Set<CaptureResult.Key> getOptionalKeys(){
        return new HashSet<>();
    }


    @Override
    public Pair<Size,int[]> getPreviewSize(HashMap<String,Object> map,Size delegatePreviewSize){
        return null;
    }


    @Override
    public Pair<Size,int[]> getPictureSize(HashMap<String,Object> map,Size delegatePictureSize){
        return null;
    }


    @Override
    public String getSceneMode(HashMap<String,Object> map){
        return null;
    }


    @Override
    public String getWhiteBalance(HashMap<String,Object> map){
        return null;
    }


    @Override
    public Object getMetadataValue(short key,TotalCaptureResultInfo captureResultInfo){
        return null;
    }


    @Override
    public String getAfMode(HashMap<String,Object> map) {
        return null;
    }


    @Override
    public String getAeMode(HashMap<String,Object> map) {
        return null;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public int[] getCropRegion(HashMap<String,Object> map) {
        return null;
    }

    @Override
    public Pair<Integer,Integer> getZoomRange(){
        return new Pair<>(0,0);
    }


    @Override
    public Pair<Integer,Integer> getExposureRange(){
        return new Pair<>(0,0);
    }

    @Override
    public Pair<Integer,Integer> getIsoRange(){
        return new Pair<>(0,0);
    }


    @Override
    public Set<CaptureResult.Key> getSupportedKeys(){
        return new HashSet<>();
    }


    @Override
    public String getFocusMode(HashMap<String,Object> map) {
        return null;
    }

    @Override
    public String getColorMode(HashMap<String,Object> map) {
        return null;
    }

    @Override
    public String getNoiseMode(HashMap<String,Object> map) {
        return null;
    }

    @Override
    public String getHdrMode(HashMap<String,Object> map) {
        return null;
    }
}

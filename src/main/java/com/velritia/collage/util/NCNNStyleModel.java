/*
 * Declares two native entry points implemented in ncnn_style, which the static block loads and
 * whose load error it only prints.
 */
package com.velritia.collage.util;

public class NCNNStyleModel {

	public native boolean InitNCNNmodelFromArray(byte[] model, byte[] image );
	
	public native int[] NCNNStyleTransformInt(int cam_w, int cam_h, int[] pixel, int send_w, int send_h);
	
	static {
        try {
            System.loadLibrary( "ncnn_style" );
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
	}
}

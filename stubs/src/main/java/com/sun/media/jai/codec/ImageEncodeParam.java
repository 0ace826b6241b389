// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

public interface ImageEncodeParam extends ImageDecodeParam {
}

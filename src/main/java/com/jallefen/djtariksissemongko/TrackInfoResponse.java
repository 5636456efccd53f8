package com.jallefen.djtariksissemongko;

/**
 * The tags that a TrackInfoRequest read.
 */
public class TrackInfoResponse extends TrackInfo {
}

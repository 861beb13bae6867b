package com.valreVel.providers.media.shared;

import java.io.File;

/**
 * Path segments for the media store. The thumbnail and player paths are relative to the SD card
 * directory, and the podcast segment carries separators on both sides.
 */
public final class DtMediaStore
{
    /* path segment of the podcast directory */
    public static final String podcastDirSegment = File.separator + "podcasts" + File.separator;
    
    /* path segment of thumbnail directory name (apart from SD card directory location) */
    public static final String thumbnailDirPath = ".valreVel" + File.separator + "thumbnails" + File.separator;
    
    /* path segment of the player directory (apart from SD card directory location) */
    private static final String playerDirPath = ".valreVel" + File.separator + "androidPlayer";
}

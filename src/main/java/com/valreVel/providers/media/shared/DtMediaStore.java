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

    public enum StatusCode
    {
        NoError(0),
        /** Indicates that the SD card is not mounted. */
        SDCardUnmounted(1),
        /** Indicates that an error occurred due to insufficient disk space. */
        SDCardFull(2),
        /** Indicates an error with the used SD card partition. */
        SDCardError(3),
        /** Indicates that the contents of the database has been corrupted. */
        DatabaseCorrupt(4),
        /** Indicates that an error occurred with the database. */
        DatabaseError(5),
        /** Insert error */
        InsertError(6),
        /** Update error */
        UpdateError(7);

        private final int val;

        private StatusCode(int val)
        {
            this.val = val;
        }

        /**
         * Returns the code given to the constructor. It is independent of the enum ordinal, so compare
         * codes through Value.
         */
        public final int Value() {
            return val;
        }
    }
}

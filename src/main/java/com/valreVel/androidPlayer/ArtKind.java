/*
 * Media kinds for ArtworkKey, which parcels them by ordinal, so their order matters.
 */
package com.valreVel.androidPlayer;

public enum ArtKind {
    Album,
    Audio,
    Video,
    Photo,
    Playlist,
    Podcast,
    Episode,
    Radio
}

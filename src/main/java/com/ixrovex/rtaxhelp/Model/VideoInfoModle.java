package com.ixrovex.rtaxhelp.Model;

/**
 * The video handed to the player: the path it plays.
 */
public class VideoInfoModle {
    public String videoPath;
}

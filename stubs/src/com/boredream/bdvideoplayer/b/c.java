// Stand-in for the BDVideoPlayer control listener: every event is a no-op unless overridden.
package com.boredream.bdvideoplayer.b;

public abstract class c {

    /** Back pressed on the controls. */
    public void a() {
    }

    /** Full screen pressed. */
    public void b() {
    }

    /** The trial time is up; the video is paused. */
    public void c() {
    }

    /** A video starts playing. */
    public void d() {
    }

    /** Share pressed. */
    public void e() {
    }

    /** A playback error, with the player's error code. */
    public void a(int what) {
    }
}

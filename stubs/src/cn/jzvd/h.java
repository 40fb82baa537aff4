// Stand-in for JiaoZiVideoPlayer's JZVideoPlayerManager (cn.jzvd.JZVideoPlayerManager): knows the player now in use.
package cn.jzvd;

public class h {
    static g current;

    public static g c() {
        return current;
    }
}

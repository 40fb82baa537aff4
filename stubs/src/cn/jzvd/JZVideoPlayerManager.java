// Stand-in for JiaoZiVideoPlayer's JZVideoPlayerManager (cn.jzvd.JZVideoPlayerManager): knows the player now in use.
package cn.jzvd;

public class JZVideoPlayerManager {
    static JZVideoPlayer current;

    public static JZVideoPlayer getCurrentJzvd() {
        return current;
    }
}

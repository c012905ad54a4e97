// Stand-in for the channel SDK (not the real one): screen orientation of the channel's screens.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}

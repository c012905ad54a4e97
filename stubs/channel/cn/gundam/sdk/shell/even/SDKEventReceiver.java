// Stand-in for the channel SDK (not the real one): the game registers a subclass whose
// @Subscribe(event = N) methods receive the stand-in's events.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}

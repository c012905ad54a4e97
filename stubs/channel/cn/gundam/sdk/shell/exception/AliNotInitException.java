// Stand-in for the channel SDK (not the real one): thrown by calls made before a successful initSdk.
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
}

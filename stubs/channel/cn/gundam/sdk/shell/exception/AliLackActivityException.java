// Stand-in for the channel SDK (not the real one): thrown when a call gets no Activity.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}

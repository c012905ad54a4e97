// Stand-in for the channel SDK (not the real one): call parameters by name.
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}

/*
 * methodName is the string Dart uses; the enum constant is the Java form of the same method.
 */
package unnamed;

/**
 * The methods of the "com.eldelio.client/update" channel, each with the name Dart calls it by.
 */
public enum ChannelMethod {
    STATUS("status"),
    START("start"),
    RESTART("restart"),
    CANCEL("cancel"),
    INSTALL("install");

    public final String methodName;

    ChannelMethod(String methodName) {
        this.methodName = methodName;
    }
}

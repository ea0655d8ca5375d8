package unnamed;

public abstract class ProcessorInfo {
    public static final int processorCount;

    static {
        // Read once at class initialisation; later changes to the core count are not picked up.
        processorCount = Runtime.getRuntime().availableProcessors();
    }
    // Gets the number of available cores (including virtual) for the JVM.
}

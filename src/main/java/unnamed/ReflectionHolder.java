/*
 * Picks a ReflectionFactory once, at class load. It uses the Kotlin reflection implementation when
 * that class loads, casts and instantiates, and the plain base factory otherwise, so the field is
 * never null.
 */
package unnamed;

public abstract class ReflectionHolder {
    public static final ReflectionFactory reflectionFactory;

    static {
        ReflectionFactory factory = null;
        try {
            factory = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        }
        reflectionFactory = factory == null ? new ReflectionFactory() : factory;
    }

    public static KClassImpl createKotlinClass(Class type) {
        // createKotlinClass builds a plain KClassImpl whichever factory was chosen.
        reflectionFactory.getClass();
        return new KClassImpl(type);
    }
}

/*
 * Describes a member callable through reflection: it can be called with positional or mapped
 * arguments and queried for its parameters, return type, visibility and modifier flags.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public interface ReflectCallable extends ServiceConnection {
    Object call(Object... objArr);

    Object callBy(Map map);

    List getParameters();

    SourceMarker getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}

/*
 * Describes a callable member that can be invoked positionally or by a map, and exposes its
 * signature, visibility and modifiers.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public interface Callable extends Annotated {
    Object call(Object... obj);

    Object callBy(Map map);

    List getParameters();

    TypeRef getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}

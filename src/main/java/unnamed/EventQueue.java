/*
 * Declares one method that takes an event object to enqueue.
 */
package unnamed;

public interface EventQueue {
   void enqueue(com.anythink.core.common.h.t event);
}

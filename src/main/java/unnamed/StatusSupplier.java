/*
 * For kind 2, the stored value is a ConnectionState. Bridge's current status string is parsed into
 * a map, and the connection entry gets state set to that ConnectionState's value, with last_error
 * and failure removed. The whole map is then wrapped as a RuntimeResponse, and each call reads a
 * fresh status.
 */
package unnamed;

import bridge.Bridge;

import com.eldelio.client.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

/**
 * Kind 2 builds a runtime response, and other kinds return value itself.
 */
public final class StatusSupplier implements Function0 {
   public final byte kind;
   public final Object value;

   public StatusSupplier(Object value, byte kind) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 2:
            // A stored value of another type throws ClassCastException.
            ConnectionState connectionState = (ConnectionState)this.value;
            int initial = MainActivity.initialValue;
            String status = Bridge.status();
            // A null status throws NullPointerException before parsing.
            status.getClass();
            LinkedHashMap response = SharedHelpers.jsonObjectToMap(SharedHelpers.parseIpcJson(status));
            Object connection = response.get("connection");
            RuntimeResponse runtimeResponse;
            // The connection entry must be a map that can be modified. A non-map or read-only map
            // fails the call.
            if(!(connection instanceof Map) || connection instanceof KMappedMarker && !(connection instanceof KMutableMap)) {
               Preconditions.throwIllegalStateMessage("runtime connection must be an object");
               runtimeResponse = null;
            } else {
               connection.getClass();
               // Every other entry, inside connection and at the top level, stays as Bridge
               // reported it.
               Map connectionMap = TypeIntrinsics.asMutableMap(connection);
               connectionMap.put("state", connectionState.value);
               // Removing a key that is absent does nothing, so both removals are harmless when
               // there was no error.
               connectionMap.remove("last_error");
               connectionMap.remove("failure");
               runtimeResponse = new RuntimeResponse(response);
            }

            return runtimeResponse;
         default:
            return this.value;
      }
   }
}

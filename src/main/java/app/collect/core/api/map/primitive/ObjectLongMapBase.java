/*
 * Joins the object-to-long map reads with Joinable text output.
 */
package app.collect.core.api.map.primitive;

import app.collect.core.api.Joinable;

public interface ObjectLongMapBase<K> extends ObjectLongMap<K>, Joinable {
}

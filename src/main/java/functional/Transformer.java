/*
 * Single-method hook that maps a message object and a Scope to a result object.
 */
package functional;

import scopes.Scope;

public interface Transformer {

    Object transform(Object message, Scope type);
}

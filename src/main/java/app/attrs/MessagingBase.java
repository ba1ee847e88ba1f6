/*
 * Empty abstract class with no members; subclasses gain only its type from it.
 */
package app.attrs;

public abstract class MessagingBase {
}

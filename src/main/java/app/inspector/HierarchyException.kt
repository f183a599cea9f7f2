/*
 * Unchecked exception with only a message, thrown when a screenshot cannot be decoded.
 */
package app.inspector

class HierarchyException(message: String) : RuntimeException(message)

/*
 * Declares an empty public class with no members of its own.
 */
package BraviFen;

public class ZipPlaceholder {
}

/*
 * Declares an empty package-private class with no members.
 */
package ddr;

class DisplayServer$1{
}

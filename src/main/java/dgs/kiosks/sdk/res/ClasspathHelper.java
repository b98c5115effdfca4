/*
 * An empty package-private class with no members.
 */
package dgs.kiosks.sdk.res;

class ClasspathHelper {
}

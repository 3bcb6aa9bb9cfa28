/*
 * Defines an empty subclass of Marker with no members of its own.
 */
package AlneLin;

class BaseMarker extends Marker {}

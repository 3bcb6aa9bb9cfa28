package AlneLin;

/**
 * A type with no members, used to tell objects apart by class.
 */
class Marker {
}

/*
 * Subclasses ObjectIdentifierDecoder without adding or overriding anything, so instances behave
 * exactly like the base decoder.
 */
package AlneLin;

class DerivedObjectIdentifierDecoder extends ObjectIdentifierDecoder{
}

/*
 * Concrete NetsuiteOperationBase subclass that adds no members and changes no behavior.
 */
package AlneLin;

class DefaultNetsuiteOperation extends NetsuiteOperationBase {

}

package AlneLin;

/**
 * Marks the classes that scripts call as functions or attribute formatters. They share no method.
 */
public interface TemplateFunction {
}

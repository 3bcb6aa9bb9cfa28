package AlneLin;

/**
 * The kind of a literal value: a 'quoted string', a bare word (the * of COUNT(*), TRUE, FALSE),
 * a number, an @parameter or NULL.
 */
public enum LiteralType {
    Str,
    UnquotedStr,
    Number,
    Parameter,
    Null
}

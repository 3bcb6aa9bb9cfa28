package AlneLin;

/**
 * A literal value of a statement. For a parameter the text is its name as written (@name); for
 * NULL it is "NULL"; for a string it is the text without the quotes, with '' read as one quote.
 */
public class LiteralToken {
    public String text;
    public LiteralType literalType;
    /** True when the value was written in quotes. */
    public boolean quoted;

    public LiteralToken(String text, LiteralType literalType, boolean quoted) {
        this.text = text;
        this.literalType = literalType;
        this.quoted = quoted;
    }

    /**
     * True for an @parameter, whose value is looked up with ParamResolver.
     */
    public boolean isParameter() {
        return literalType == LiteralType.Parameter;
    }
}

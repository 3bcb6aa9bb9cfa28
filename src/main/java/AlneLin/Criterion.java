package AlneLin;

/**
 * A node of a WHERE condition: a SimpleCriterion (one comparison) or a CompoundCriterion (two
 * conditions joined by AND or OR).
 */
public abstract class Criterion {
}

package AlneLin;

/**
 * The operator joining the two sides of a CompoundCriterion.
 */
public enum LogicalOperator {
    And,
    Or
}

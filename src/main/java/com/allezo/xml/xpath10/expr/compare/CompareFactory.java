package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Count;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.Not;
import com.allezo.xml.xpath10.expr.function.ToBoolean;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XObject;

public abstract class CompareFactory {

    /**
     * Builds an ordering comparison from the operands' static result types: 0 boolean, 1 number, 2
     * string, 3 node set, anything higher goes through toXObject.
     */
    public static Expression createRelate(Expression lhs, Relation rel, Expression rhs) {
        Expression comparison;
        // The constant right side is evaluated once here with a null context, which relies on it
        // having no context dependencies. Only "count(x) > 0" is rewritten; other relations
        // against zero fall through.
        if (Count.TYPE.isFunctionInstance(lhs) && rhs.getResultType() <= XObject.TYPE_STRING && rhs.getContextDependencies() == Expression.DEP_NONE) {
            final double v = rhs.toNumberValue(null);
            if (v == 0) {
                if (rel == Relation.GREATER) {
                    //count(x)>0 == exists()
                    return createIsEmptyExpr(lhs, false);
                }
            }
        }
        int resulttype_lhs = lhs.getResultType();
        int resulttype_rhs = rhs.getResultType();
        // a simple operand on the right: compare as numbers where possible
        if ( resulttype_rhs <= XObject.TYPE_STRING) {
            if (resulttype_lhs <= XObject.TYPE_STRING) {
                comparison = new RelateNumbers(lhs,rel, rhs);
            } else if (resulttype_lhs == XObject.TYPE_NODESET && compareSetAsSimple(lhs, rhs)) {
                comparison = new RelateNumbers(lhs,rel, rhs); //the single node is compared as a number
            } else {
                comparison = new RelateObjectNumber(lhs,rel,rhs);
            }
        } else {
            // A simple left side facing a set or object is swapped with the relation reversed,
            // e.g. "3 < x" becomes "x > 3". The swapped call always has a simple right side, so it
            // never recurses again.
            if (resulttype_lhs <= XObject.TYPE_STRING) {
                return createRelate(rhs, rel.getReverse(), lhs);
            } else {
                return new RelateObjects(lhs,rel,rhs);
            }
        }
        return comparison;
    }

    public static Expression createEquals(Expression lhs, Equality eq, Expression rhs) {
        // Unlike createRelate, only a numeric constant qualifies. "count(x) = 0" becomes not(x)
        // and "count(x) != 0" becomes boolean(x).
        if (Count.TYPE.isFunctionInstance(lhs) && rhs.getResultType() == XObject.TYPE_NUMBER && rhs.getContextDependencies() == Expression.DEP_NONE) {
            final double v = rhs.toNumberValue(null);
            if (v == 0) {
                //count(x) eq 0
                return createIsEmptyExpr(lhs, eq == Equality.EQUAL);
            }
        }
        int resulttype_lhs = lhs.getResultType();
        int resulttype_rhs = rhs.getResultType();
        //combinations without a case of their own are retried with the operands swapped
        switch (resulttype_lhs) {
            case XObject.TYPE_BOOLEAN:
                //anything compared to a boolean coerces to boolean
                return new EqualsBooleans(lhs, eq, rhs);
            case XObject.TYPE_NUMBER:
                switch (resulttype_rhs) {
                    case XObject.TYPE_NUMBER:
                    case XObject.TYPE_STRING:     //a string compared to a number coerces to a number
                        return new EqualsNumbers(lhs,eq,rhs);
                }
                break;
            case XObject.TYPE_STRING:
                if (resulttype_rhs == XObject.TYPE_STRING) {
                    return new EqualsStrings(lhs, eq, rhs);
                }
                break;
            case XObject.TYPE_NODESET:
                switch (resulttype_rhs) {
                    case XObject.TYPE_NUMBER:
                    case XObject.TYPE_STRING:
                        if (compareSetAsSimple(lhs, rhs) && (eq == Equality.EQUAL || lhs.getMinResultSize() == 1)) {
                            //the set yields a single node, so it is compared as a simple value
                            if (resulttype_rhs == XObject.TYPE_NUMBER) {
                                return new EqualsNumbers(rhs, eq, lhs);
                            }
                            return new EqualsStrings(rhs, eq, lhs);
                        } else {
                            return new EqualsSetSimple(lhs, eq, rhs);
                        }
                    case XObject.TYPE_NODESET:
                        return new EqualsObjects(lhs, eq, rhs);
                }
                break;
            default:
                switch (resulttype_rhs) {
                    case XObject.TYPE_NUMBER:
                        return new EqualsObjectNumber(lhs,eq,rhs);
                    case XObject.TYPE_STRING:
                        return new EqualsObjectString(lhs,eq,rhs);
                    default:
                        if (resulttype_rhs >= XObject.TYPE_NODESET) {
                            return new EqualsObjects(lhs,eq,rhs);
                        }
                }
                break;
        }
        // Every pair without a case of its own returns on the swapped call, e.g. string = number
        // retries as number = string, so recursion is at most one level.
        return createEquals(rhs, eq, lhs);
    }

    /**
     * A node set with at most one result may be compared as a plain number or string instead of as
     * a set.
     */
    private static boolean compareSetAsSimple(Expression left, Expression right) {
        boolean treatAsSimple = false;
        if (left.getResultType() == XObject.TYPE_NODESET && left.getMaxResultSize()==1) { //if the maxsize is greater than 1
            //there cannot be an optimization because there is no knowledge of which node will be selected to perform the
            //comparison.
            if (left.getMinResultSize() == 1) {
                //if its provable that it absolutely returns 1 then we're done
                treatAsSimple = true;
            } else if (right.getResultType() == XObject.TYPE_STRING && right.getContextDependencies() == Expression.DEP_NONE && right.toStringValue(null).length() > 0) {
                //a set that may be empty is still treated as simple against a constant non-empty string
                treatAsSimple=true;
            }
        }
        return treatAsSimple;
    }

    private static Expression createIsEmptyExpr(Expression countExpr, boolean testEmpty) {
        // countExpr must be a Function whose first argument is the counted set. testEmpty true
        // yields not(set), false yields boolean(set).
        Expression set = ((Function)countExpr).getArgument(0);
        Function fn;
        if (testEmpty) {
            fn  = new Not();
        } else {
            fn = new ToBoolean();
        }
        fn.setArguments(new Expression[]{set});
        return fn;
    }
}

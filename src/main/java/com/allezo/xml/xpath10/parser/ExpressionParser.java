/*
 * Recursive-descent parser that turns an XPath-style expression string into an Expression tree. A
 * Scanner holds the current token. Each parse method reads scanner.token or value, advances with
 * nextToken or a consume call, and returns a subtree, so the scanner must be primed with one
 * nextToken before the first parse. Precedence runs from or, and, equality, relational, additive,
 * multiplicative, unary and union down to path and primary expressions, and each binary level
 * loops to build left-associative trees. Variable names, functions, namespace prefixes and the
 * name pool all come from the shared XPathParseContext.
 */
package com.allezo.xml.xpath10.parser;

import com.allezo.xml.name.QNamePool;
import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.axis.AttributeAxis;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.AxisLibrary;
import com.allezo.xml.xpath10.axis.ChildAxis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.compare.CompareFactory;
import com.allezo.xml.xpath10.expr.function.Average;
import com.allezo.xml.xpath10.expr.function.Count;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.Sum;
import com.allezo.xml.xpath10.expr.misc.Constant;
import com.allezo.xml.xpath10.expr.misc.Negate;
import com.allezo.xml.xpath10.expr.misc.ParenthesisExpression;
import com.allezo.xml.xpath10.expr.misc.VariableReference;
import com.allezo.xml.xpath10.expr.operator.Add;
import com.allezo.xml.xpath10.expr.operator.And;
import com.allezo.xml.xpath10.expr.operator.Divide;
import com.allezo.xml.xpath10.expr.operator.Modulo;
import com.allezo.xml.xpath10.expr.operator.Multiply;
import com.allezo.xml.xpath10.expr.operator.Or;
import com.allezo.xml.xpath10.expr.operator.Subtract;
import com.allezo.xml.xpath10.expr.operator.Union;
import com.allezo.xml.xpath10.expr.path.AbbreviatedPaths;
import com.allezo.xml.xpath10.expr.path.FilteredLocationStep;
import com.allezo.xml.xpath10.expr.path.LocationStep;
import com.allezo.xml.xpath10.expr.path.PathFactory;
import com.allezo.xml.xpath10.expr.path.PredicateExpression;
import com.allezo.xml.xpath10.expr.path.RootPath;
import com.allezo.xml.xpath10.expr.path.SimpleLocationStep;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XString;

import java.util.ArrayList;

public class ExpressionParser implements TokenConstants {

  /**
   * Never null, since the constructor rejects null; every lookup of variables, functions,
   * namespaces and the name pool goes through it.
   */
  private XPathParseContext context_;

  public ExpressionParser() {
    // Starts from a newly created context, which callers can reach through getParseContext.
    this(new XPathParseContext());
  }

  public ExpressionParser(XPathParseContext context) {
    if (context == null)
      throw new IllegalArgumentException("parse context is null");

    context_ = context;
  }

  public XPathParseContext getParseContext() {
    return context_;
  }

  public Expression parseExpression(String expression)
  throws XPathParseException {
    Scanner scanner = new Scanner(expression);
    // Primes the scanner, because every parse method inspects the current token before advancing.
    scanner.nextToken();
    Expression expr = parseExpression(scanner);
    // we should have parsed all the input
    if (!scanner.matchToken(27))
      throw scanner.createParseException("more tokens left at end of expression (next is "
          + scanner.getTokenString() + ")");
    return expr;
  }

  public Expression parseExpression(Scanner scanner)
  throws XPathParseException {
    return parseOrExpr(scanner);
  }

  private Expression parseOrExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parseAndExpr(scanner);

    // A loop rather than recursion makes 'a or b or c' build Or(Or(a, b), c); the operands bind
    // tighter because they come from parseAndExpr.
    while (scanner.consumeToken(22, "or"))
      expr = new Or(expr, parseAndExpr(scanner));

    return expr;
  }

  private Expression parseAndExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parseEqualityExpr(scanner);

    while (scanner.consumeToken(22, "and"))
      expr = new And(expr, parseEqualityExpr(scanner));

    return expr;
  }

  private Expression parseEqualityExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parseRelationalExpr(scanner);

    while (true) {
      Equality equality;

      // Each pass consumes one operator and parses the next operand, so 'a = b != c' becomes (a =
      // b) != c; the loop ends at the first token that is neither operator.
      if (scanner.consumeToken(11))
        equality = Equality.EQUAL;
      else if (scanner.consumeToken(12))
        equality = Equality.NOT_EQUAL;
      else
        break;

      expr = CompareFactory.createEquals(
          expr, equality, parseRelationalExpr(scanner));
    }

    return expr;
  }

  private Expression parseRelationalExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parseAdditiveExpr(scanner);

    while (true) {
      Relation relation;

      // Same left-associative loop as equality, so 'a < b < c' compares the result of a < b with
      // c.
      if (scanner.consumeToken(5))
        relation = Relation.LESS;
      else if (scanner.consumeToken(6))
        relation = Relation.LESS_EQUALS;
      else if (scanner.consumeToken(7))
        relation = Relation.GREATER;
      else if (scanner.consumeToken(8))
        relation = Relation.GREATER_EQUALS;
      else
        break;

      expr = CompareFactory.createRelate(
          expr, relation, parseAdditiveExpr(scanner));
    }

    return expr;
  }

  private Expression parseAdditiveExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parseMultiplicativeExpr(scanner);

    while (true) {
      // The minus here is always binary, because this loop only runs after a left operand exists;
      // a leading minus is handled in parseUnaryExpr.
      if (scanner.consumeToken(14))
        expr = new Add(expr, parseMultiplicativeExpr(scanner));
      else if (scanner.consumeToken(15))
        expr = new Subtract(expr, parseMultiplicativeExpr(scanner));
      else
        break;
    }

    return expr;
  }

  private Expression parseMultiplicativeExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parseUnaryExpr(scanner);

    while (true) {
      if (scanner.consumeToken(16))
        expr = new Multiply(expr, parseUnaryExpr(scanner));
      else if (scanner.consumeToken(22, "mod"))
        expr = new Modulo(expr, parseUnaryExpr(scanner));
      else if (scanner.consumeToken(22, "div")) {
        // capture special case of sum($nodeset) div count($nodeset)
        Expression leftExpr = expr;
        Expression rightExpr = parseUnaryExpr(scanner);

        // Reset so the check below can tell whether the average rewrite produced an expression.
        expr = null;

        // Arguments are compared by their toString form: sum(//x) div count(//x) becomes an
        // Average, while sum($a) div count($b) falls back to Divide.
        if (leftExpr instanceof Sum && rightExpr instanceof Count) {
          // Only the left argument is kept and reused as the Average's sole argument.
          Expression nodeSet = ((Function)leftExpr).getArgument(0);
          String xpathLeft = nodeSet.toString();
          String xpathRight = ((Function)rightExpr).getArgument(0).toString();

          if (xpathLeft.equals(xpathRight)) {
            // replace sum(...) / count(...) with average(...)
            expr = new Average();
            ((Average)expr).setArguments(new Expression[]{nodeSet});
          }
        }

        if (expr == null)
          expr = new Divide(leftExpr, rightExpr);
      } else
        break;
    }

    return expr;
  }

  private Expression parseUnaryExpr(Scanner scanner)
  throws XPathParseException {
    // Recursion lets repeated minus signs nest, so '--x' becomes Negate(Negate(x)).
    if (scanner.consumeToken(15))
      return new Negate(parseUnaryExpr(scanner));
    else
      return parseUnionExpr(scanner);
  }

  private Expression parseUnionExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parsePathExpr(scanner);

    // Union binds tighter than unary minus here, so '-a | b' parses as Negate(a | b).
    while (scanner.consumeToken(13))
      expr = Union.create(expr, parsePathExpr(scanner));

    return expr;
  }

  private Expression parsePathExpr(Scanner scanner)
  throws XPathParseException {
    // A null from parseFilterExpr means no primary expression starts here, so the input is read as
    // a location path instead.
    Expression expr = parseFilterExpr(scanner);
    if (expr == null)
      expr = parseLocationPath(scanner);
    else {
      // A filter expression followed by token 9 or 10 continues as a path whose first step is the
      // filter result; token 10 also inserts a descendant-or-self node step.
      if (scanner.matchToken(9) || scanner.matchToken(10)) {
        ArrayList steps = new ArrayList();
        steps.add(expr);
        if (scanner.matchToken(10))
          steps.add(AbbreviatedPaths.DESCENDANT_OR_SELF_NODE);
        // Consumes the separator; stepPending and stepRequired are then both true, so a step must
        // follow it.
        scanner.nextToken();
        expr = parseRelativeLocationPath(scanner, steps, true, true);
      }
    }

    return expr;
  }

  private Expression parseFilterExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = parsePrimaryExpr(scanner);

    // Predicates on a filter expression always use forward proximity, whatever the axis.
    return (expr != null) ? parsePredicates(scanner, expr, true) : null;
  }

  private Expression parsePrimaryExpr(Scanner scanner)
  throws XPathParseException {
    Expression expr = null;

    // Any other token yields null so parsePathExpr can fall back; case 22 may produce a function
    // call or a location path.
    switch (scanner.token) {
      case 23 :
        expr = parseVariableReference(scanner);
        break;
      case 1 :
        // Skips the opening token, parses a full nested expression and requires the closing token,
        // wrapping the result so the grouping stays in the tree.
        scanner.nextToken();
        expr = parseExpression(scanner);
        scanner.consumeExpectedToken(2);
        expr = new ParenthesisExpression(expr);
        break;
      case 24 :
        expr = new Constant(new XString(scanner.value));
        scanner.nextToken();
        break;
      case 25 :
        expr = new Constant(new XNumber(XString.toNumberValue(scanner.value)));
        scanner.nextToken();
        break;
      case 22 :
        expr = parseNameExpression(scanner);
        break;
      case 16 :
        expr = parseLocationPath(scanner);
        break;
      default :
        break;
    }

    return expr;
  }

  protected VariableReference parseVariableReference(Scanner scanner)
  throws XPathParseException {
    VariableName variableName;

    try {
      // Any failure resolving the name is rethrown as a parse exception from the scanner with the
      // original message.
      variableName = context_.getVariableName(scanner.value);
    } catch (Exception e) {
      throw scanner.createParseException(e.getMessage());
    }

    scanner.nextToken();

    return new VariableReference(variableName);
  }

  private Expression parseNameExpression(Scanner scanner)
  throws XPathParseException {
    // parse either a function call
    // or a node name/type test
    String name = scanner.value;
    scanner.nextToken();

    NodeTest nodeTest = null;
    // Token 1 after the name means a node type test or a function call; NodeTypeTest.getTest
    // returning null for the name means it is not a node type, so it is a function call.
    if (scanner.matchToken(1)) {
      if (NodeTypeTest.getTest(name, null) == null) {
        // not a node type test; is a function call
        return parseFunctionCall(scanner, name);
      } else
        // parse as a node type test
        nodeTest = parseNodeTypeTest(scanner, name);
    } else
      // parse as a node name test
      nodeTest = parseNodeNameTest(scanner, name, true);

    // The test becomes the first child-axis step, and any further steps follow on.
    return parseRelativeLocationPath(scanner, ChildAxis.INSTANCE, nodeTest);
  }

  private Expression parseFunctionCall(Scanner scanner, String functionName)
  throws XPathParseException {
    scanner.consumeExpectedToken(1);
    // Stays null for an empty argument list; createFunction counts null as zero arguments.
    Expression[] arguments = null;
    if (!scanner.matchToken(2)) {
      ArrayList args = new ArrayList(3);
      args.add(parseExpression(scanner));
      while (scanner.consumeToken(26))
        args.add(parseExpression(scanner));

      arguments = new Expression[args.size()];
      args.toArray(arguments);
    }
    scanner.consumeExpectedToken(2);

    return createFunction(scanner, functionName, arguments);
  }

  protected Expression createFunction(Scanner scanner, String functionName, Expression[] arguments)
  throws XPathParseException {
    Function function;
    try {
      // Library failures and a null result both surface as parse exceptions, so callers only deal
      // with XPathParseException.
      function = context_.getFunctionLibrary().createFunction(functionName);
    } catch (Exception e) {
      throw scanner.createParseException("cannot create function '" + functionName + "': " + e.getMessage());
    }

    if (function == null)
      throw scanner.createParseException("cannot create unknown function '" + functionName + "'");

    int count = (arguments == null) ? 0 : arguments.length;
    // Arity is checked at parse time, so passing two arguments to a function that takes one fails
    // here rather than at evaluation.
    if (!function.getFunctionType().checkArgumentCount(count))
      throw scanner.createParseException("function " + functionName + " does not take " + count + " arguments");

    function.setArguments(arguments);

    return function;
  }

  private Expression parseLocationPath(Scanner scanner)
  throws XPathParseException {
    // The root alone is accepted: stepRequired is cleared only for token 9, so a path of just that
    // token yields the root path.
    boolean stepRequired = true;
    ArrayList steps = new ArrayList();

    if (scanner.matchToken(10) || scanner.matchToken(9)) {
      steps.add(RootPath.INSTANCE);
      if (scanner.matchToken(10))
        steps.add(AbbreviatedPaths.DESCENDANT_OR_SELF_NODE);
      else
        stepRequired = false;
      scanner.nextToken();
    }

    return parseRelativeLocationPath(scanner, steps, true, stepRequired);
  }

  /**
   * stepPending false means the caller already added the first step, so the loop starts by looking
   * for a separator; stepRequired decides whether a missing step is an error. After any separator
   * a step is always required, so 'a/' fails, and token 10 adds a descendant-or-self step before
   * the next one.
   */
  private Expression parseRelativeLocationPath(Scanner scanner, ArrayList steps, boolean stepPending, boolean stepRequired)
  throws XPathParseException {
    while (true) {
      if (stepPending) {
        Expression step = parseLocationStep(scanner);
        if (step == null) {
          if (stepRequired)
            throw scanner.createParseException("cannot parse LocationStep from token '" + scanner.getTokenString() + "'");

          break;
        } else
          steps.add(step);
      } else
        stepPending = true;

      if (scanner.consumeToken(10))
        steps.add(AbbreviatedPaths.DESCENDANT_OR_SELF_NODE);
      else if (!scanner.consumeToken(9))
        break;

      stepRequired = true;
    }

    // The list may begin with a root or a filter expression as well as plain steps.
    return PathFactory.createPath(steps);
  }

  private Expression parseRelativeLocationPath(Scanner scanner, Axis axis, NodeTest nodeTest)
  throws XPathParseException {
    ArrayList steps = new ArrayList();

    // Predicates written right after the name are parsed as part of this first step.
    steps.add(parseLocationStep(scanner, axis, nodeTest));
    // Appends the remaining steps to the same list; the path it returns is discarded and rebuilt
    // below from the filled list.
    parseRelativeLocationPath(scanner, steps, false, false);
    return PathFactory.createPath(steps);
  }

  private Expression parseLocationStep(Scanner scanner)
  throws XPathParseException {
    // Tokens 19 and 20 map to the abbreviated self and parent steps, which may still take
    // predicates; token 18 forces the attribute axis, and token 21 carries an axis name in its
    // value.
    if (scanner.consumeToken(19))
      return parsePredicates(scanner, AbbreviatedPaths.SELF_NODE);
    if (scanner.consumeToken(20))
      return parsePredicates(scanner, AbbreviatedPaths.PARENT_NODE);
    if (scanner.consumeToken(18))
      return parseLocationStep(scanner, AttributeAxis.INSTANCE.getName());
    if (scanner.matchToken(21)) {
      String axisName = scanner.value;
      scanner.nextToken();
      return parseLocationStep(scanner, axisName);
    }
    // With no axis given, the child axis is used; nothing is consumed here, so parseNodeTest can
    // read the token.
    if (scanner.matchToken(22) || scanner.matchToken(16))
      return parseLocationStep(scanner, ChildAxis.INSTANCE.getName());

    // Null tells the caller that no step starts here.
    return null;
  }

  private Expression parseLocationStep(Scanner scanner, String axisName)
  throws XPathParseException {
    Axis axis = AxisLibrary.INSTANCE.get(axisName);
    if (axis == null)
      throw scanner.createParseException("Axis '" + axisName + "' unknown or invalid");

    NodeTest nodeTest = parseNodeTest(scanner);

    return parseLocationStep(scanner, axis, nodeTest);
  }

  private Expression parseLocationStep(Scanner scanner, Axis axis, NodeTest nodeTest)
  throws XPathParseException {
    SimpleLocationStep locationStep = new SimpleLocationStep(axis, nodeTest);

    return parsePredicates(scanner, locationStep);
  }

  public NodeTest parseNodeTest(String nodeTestString)
  throws XPathParseException {
    Scanner scanner = new Scanner(nodeTestString);
    scanner.nextToken();
    return parseNodeTest(scanner);
  }

  protected NodeTest parseNodeTest(Scanner scanner)
  throws XPathParseException {
    NodeTest nodeTest = null;
    // Token 16 becomes a name test with no name, prefix or local part; parseNodeNameTest does not
    // move the scanner, so the token is skipped here.
    if (scanner.matchToken(16)) {
      nodeTest = parseNodeNameTest(scanner, null, true);
      scanner.nextToken();
      return nodeTest;
    }

    String s = scanner.value;
    // The name is read before it is consumed; a different token raises a parse exception.
    scanner.consumeExpectedToken(22);
    return parseNodeTest(scanner, s);
  }

  protected NodeTest parseNodeTest(Scanner scanner, String name)
  throws XPathParseException {
    return (scanner.matchToken(1))
      ? parseNodeTypeTest(scanner, name)
      : parseNodeNameTest(scanner, name, true);
  }

  private NodeTest parseNodeTypeTest(Scanner scanner, String name)
  throws XPathParseException {
    // parse a NodeType test
    scanner.consumeExpectedToken(1);

    String argument = null;

    // Only one optional token 24 argument is accepted between the brackets.
    if (scanner.matchToken(24)) {
      argument = scanner.value;
      scanner.nextToken();
    }

    scanner.consumeExpectedToken(2);
    // Null means an unknown type name or an argument that does not suit it.
    NodeTest nodeTest = NodeTypeTest.getTest(name, argument);

    if (nodeTest == null) {
      String msg = "unknown node type test '" + name + "'";
      if (argument != null)
        msg += " or invalid argument '" + argument + "'";
      throw scanner.createParseException(msg);
    }

    return nodeTest;
  }

  public NodeNameTest parseNodeNameTest(Scanner scanner, String qname, boolean useNamePool)
  throws XPathParseException {
    String namespaceUri = null;
    String prefix = null;
    String localName = null;

    // Null and '*' leave all parts null; 'p:*' resolves p but leaves localName null; 'name' has a
    // local name and no prefix or namespace.
    if (qname != null && !qname.equals("*")) {
      int p = qname.indexOf(':');
      if (p == -1)
        localName = qname;
      else {
        prefix = qname.substring(0, p);
        // An unbound prefix throws here, so name tests with undeclared prefixes fail at parse
        // time.
        namespaceUri = getNamespaceUri(scanner, prefix);
        localName = qname.substring(p + 1);
        if (localName.equals("*"))
          localName = null;
      }
    }

    // The pool is passed only when requested; every call in this class passes true.
    QNamePool pool = useNamePool ? context_.getNodeNamePool() : null;

    return NodeNameTest.getTest(namespaceUri, qname, prefix, localName, pool);
  }

  private Expression parsePredicates(Scanner scanner, LocationStep locationStep)
  throws XPathParseException {
    // Step predicates take their proximity direction from the axis, so a reverse axis gets
    // useForwardProximity false.
    return parsePredicates(scanner, locationStep, locationStep.getAxis().isForwardAxis());
  }

  private Expression parsePredicates(Scanner scanner, Expression expr, boolean useForwardProximity)
  throws XPathParseException {
    // Each predicate wraps the result of the previous one, so in a[1][2] the [2] applies to the
    // result of a[1].
    while (scanner.consumeToken(3)) {
      Expression predicateExpr = parseExpression(scanner);
      scanner.consumeExpectedToken(4);

      boolean useFilteredLocationStep = false;

      // After a conversion, expr holds the created expression, and a later predicate is converted
      // again only if that result is still a SimpleLocationStep.
      if (expr instanceof SimpleLocationStep) {
        // test whether we are able to create an optimized filtered location step
        Expression fls = FilteredLocationStep.create((SimpleLocationStep)expr, predicateExpr);
        if (fls != null) {
          // yes, it does support an optimized FilteredLocationStep
          useFilteredLocationStep = true;
          // use the new expression for the next predicate
          expr = fls;
        }
      }

      if (!useFilteredLocationStep)
        expr = new PredicateExpression(expr, predicateExpr, useForwardProximity);
    }

    return expr;
  }

  protected String getNamespaceUri(Scanner scanner, String prefix)
  throws XPathParseException {
    String uri = context_.getNamespaceUri(prefix);
    if (uri != null)
      return uri;

    String message = "no namespace uri defined for prefix '" + prefix + "'";

    // Without a scanner, the exception is built directly from the prefix, 0 and the message.
    if (scanner == null)
      throw new XPathParseException(prefix, 0, message);
    else
      throw scanner.createParseException(message);
  }

}

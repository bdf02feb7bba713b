/*
 * Extends the XPath expression parser so it can also read XSLT match patterns and attribute value
 * templates with embedded expressions. parsePattern builds patterns by recursive descent, and
 * predicates go back through the inherited expression grammar. A flag set only while a pattern is
 * parsed makes current() an error. Outside patterns, a current() call makes parseExpression wrap
 * its result in CurrentSetup. In forwards-compatible mode, parse errors and bad functions become
 * InvalidExpression or InvalidFunction objects instead of exceptions. When a listener is set, each
 * parsed expression, pattern and attribute value goes through it, and the listener's return value
 * is what callers get.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xpath10.axis.AttributeAxis;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.AxisLibrary;
import com.allezo.xml.xpath10.axis.ChildAxis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.Scanner;
import com.allezo.xml.xpath10.parser.TokenConstants;
import com.allezo.xml.xpath10.parser.XPathParseException;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.expr.CurrentSetup;
import com.allezo.xml.xslt11.expr.InvalidExpression;
import com.allezo.xml.xslt11.expr.InvalidFunction;
import com.allezo.xml.xslt11.expr.XsltFunction;
import com.allezo.xml.xslt11.extension.ExtensionFunction;
import com.allezo.xml.xslt11.pattern.AttrTypeAllTest;
import com.allezo.xml.xslt11.pattern.ChildTypeAllTest;
import com.allezo.xml.xslt11.pattern.ComposedPathPattern;
import com.allezo.xml.xslt11.pattern.FilteredStepPattern;
import com.allezo.xml.xslt11.pattern.IdPattern;
import com.allezo.xml.xslt11.pattern.KeyPattern;
import com.allezo.xml.xslt11.pattern.OrPattern;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.RootPattern;
import com.allezo.xml.xslt11.pattern.StepPattern;

import java.util.Vector;

public class PatternParser extends ExpressionParser implements TokenConstants {
    //
    // Members
    //
    private boolean parsingPattern_;
    /**
     * Set by createFunction when current() is created, and cleared at the start of each
     * parseExpression(String) call.
     */
    private boolean currentSeen_;
    /**
     * The same object handed to the superclass, kept with its XSLT type for key-name expansion,
     * the function library and forwards-compatible checks.
     */
    private XsltParseContext context_;
    /**
     * Optional; while null, results are returned exactly as built.
     */
    private ParseListener parseListener_;

    /** Construct a PatternParser for xsl pattern parsing */
    public PatternParser() {
        this(new XsltParseContext());
    }

    /** Construct a PatternParser for xsl pattern parsing with given context */
    public PatternParser(XsltParseContext context) {
        super(context);
        context_ = context;
    }

    /**
     * Package-private accessor; the Parser base class takes its context from here, so both parsers
     * share one context.
     */
    XsltParseContext getXsltParseContext() {
        return context_;
    }
    public void setParseListener(ParseListener parseListener) {
        parseListener_ = parseListener;
    }
    
    @Override
    public Expression parseExpression(String source) throws XPathParseException {
        Expression expr;
        try {
            // Cleared before parsing so a current() call in an earlier expression cannot cause
            // this one to be wrapped.
            currentSeen_ = false;
            expr = super.parseExpression(source);
            // The wrap covers the whole expression, even if current() appears only in one nested
            // argument.
            if(currentSeen_)
                expr = new CurrentSetup(expr);
        }
        catch(XPathParseException e) {
            // In forwards-compatible mode a syntax error becomes an InvalidExpression that holds
            // the source text and the error message.
            if(!context_.processForwardsCompatible())
                throw e;
            expr = new InvalidExpression(source, e.getMessage());
        }
        // The listener also sees InvalidExpression results.
        if(parseListener_ != null)
            expr = parseListener_.expressionParsed(expr, source);
        return expr;
    }
    
    /**
     * Parse a pattern
     * [3] Pattern ::= LocationPathPattern | Pattern1 '|' Pattern
     * [4] LocationPathPattern ::= '/' RelativePathPattern?
     *                           | '//' RelativePathPattern
     *                           | IdKeyPattern (('/' | '//') RelativePathPattern)?
     *                           | RelativePathPattern
     * [5] IdKeyPattern ::= 'id' '(' Literal ')'
     *                    | 'key' '(' Name ',' Literal ')'
     * [6] RelativePathPattern ::= StepPattern
     *                           | RelativePathPattern '/' StepPattern
     *                           | RelativePathPattern '//' StepPattern
     * [7] StepPattern ::= ChildOrAttributeAxisSpecifier NodeTest Predicate*
     * [8] ChildOrAttributeAxisSpecifier ::= @? | ('child' | 'attribute') '::'
     */
    public Pattern parsePattern(String source) throws XPathParseException {
        try {
            // The finally block clears this even when parsing throws, so later expression parses
            // do not reject current().
            parsingPattern_ = true;
            Scanner scanner = new Scanner(source);
            // Loads the first token before the recursive descent starts.
            scanner.nextToken();
            Pattern pattern = parsePattern(scanner);
            // The whole source must be used up; any other next token is reported as trailing
            // input.
            if(!scanner.matchToken(27))
                throw scanner.createParseException("more tokens left at end of pattern (next is " + scanner.getTokenString() + ")");
            // Reached only after a successful parse, so the listener never sees partial patterns.
            if(parseListener_ != null)
                pattern = parseListener_.patternParsed(pattern, source);
            return pattern;
        }
        finally {
            parsingPattern_ = false;
        }
    }

    private Pattern parsePattern(Scanner scanner) throws XPathParseException {
        Pattern pattern = parseLocationPath(scanner);
        // Alternatives nest to the left: three alternatives a, b, c become OrPattern(OrPattern(a,
        // b), c).
        while(scanner.consumeToken(13)) {
            Pattern rightHandSide = parseLocationPath(scanner);
            pattern = new OrPattern(pattern, rightHandSide);
        }
        return pattern;
    }

    private Pattern parseLocationPath(Scanner scanner) throws XPathParseException {
        // After this leading separator the step is optional, so the separator alone yields the
        // bare root pattern.
        if(scanner.consumeToken(9)) {
            Pattern pattern = RootPattern.INSTANCE;
            Pattern step = parsePossibleStep(scanner);
            if(step != null) {
                pattern = new ComposedPathPattern(pattern, step, true);
                pattern = parsePossibleComposedPath(scanner, pattern);
            }
            return pattern;
        }
        // After this other leading separator a step is required, and the root is composed with the
        // flag false instead of true.
        if(scanner.consumeToken(10)) {
            Pattern pattern = RootPattern.INSTANCE;
            Pattern step = parseStep(scanner);
            if(step != null) {
                pattern = new ComposedPathPattern(pattern, step, false);
                pattern = parsePossibleComposedPath(scanner, pattern);
            }
            return pattern;
        }
        if(scanner.matchToken(22)) {
            // The name is read before nextToken, because advancing replaces the scanner's current
            // value.
            final String name = scanner.value;
            scanner.nextToken();
            Pattern pattern = parsePossibleIdKeyPattern(scanner, name);
            // A null result means the name was not an id or key call, so it becomes the node test
            // of an implied child step.
            if(pattern == null)
                pattern = parseAbbreviatedStep(scanner, name);
            return parsePossibleComposedPath(scanner, pattern);
        }
        Pattern step = parseStep(scanner);
        return parsePossibleComposedPath(scanner, step);
    }
    
    private Pattern parsePossibleComposedPath(Scanner scanner, Pattern lhs) throws XPathParseException {
        Pattern pattern = lhs;
        // Each separator adds one more step and nests the result to the left; only the first
        // separator kind sets the direct flag.
        while(scanner.matchToken(9) || scanner.matchToken(10)) {
            // The separator kind is read before nextToken consumes it.
            boolean composeDirect = scanner.matchToken(9);
            scanner.nextToken();
            Pattern step = parseStep(scanner);
            pattern = new ComposedPathPattern(pattern, step, composeDirect);
        }
        return pattern;
    }

    private Pattern parsePossibleIdKeyPattern(Scanner scanner, String name) throws XPathParseException {
        Pattern pattern = null;
        if(name.equals("id")) {
            // Only a name followed by this token is an id pattern; otherwise null is returned and
            // the caller treats "id" as an ordinary element name.
            if(scanner.consumeToken(1)) {
                // The argument is the current token's value; the expected-token check that follows
                // confirms its kind.
                String argument = scanner.value;
                scanner.consumeExpectedToken(24);
                scanner.consumeExpectedToken(2);
                pattern = new IdPattern(argument);
            }
        }
        else if(name.equals("key")) {
            if(scanner.consumeToken(1)) {
                String keyName;
                try {
                    // The key name is expanded through the stylesheet context, and a failure is
                    // rethrown as an XPath parse error.
                    keyName = context_.getExpandedName(scanner.value);
                }
                catch(XsltParseException e) {
                    throw scanner.createParseException("cannot expand keyname '" + scanner.value + "'");
                }
                scanner.consumeExpectedToken(24);
                // The second argument is read the same way as the first, after the token that
                // separates the two.
                scanner.consumeExpectedToken(26);
                String keyValue = scanner.value;
                scanner.consumeExpectedToken(24);
                scanner.consumeExpectedToken(2);
                pattern = new KeyPattern(keyName, keyValue);
            }
        }
        return pattern;
    }

    /**
     * Unlike parsePossibleStep, a missing step here is an error rather than a null result.
     */
    private Pattern parseStep(Scanner scanner) throws XPathParseException {
        Pattern step = parsePossibleStep(scanner);
        if(step == null)
            throw scanner.createParseException("StepPattern expected");
        return step;
    }

    private Pattern parsePossibleStep(Scanner scanner) throws XPathParseException {
        Axis axis = null;
        NodeTest nodeTest = null;
        
        // This token gives a child-axis step whose name test is parsed without a name read
        // beforehand.
        if(scanner.consumeToken(16)) {
            axis = ChildAxis.INSTANCE;
            nodeTest = parseNodeNameTest(scanner, null, true);
        }
        else {
            axis = parsePatternAxisSpecifier(scanner);
            // Null tells the caller that no step starts here; parseStep turns that into an error.
            if(axis == null)
                return null;
            nodeTest = parseNodeTest(scanner);
        }
        Expression[] predicates = parsePredicates(scanner);
        // Only child and attribute axes reach this point, so a boolean is enough to tell them
        // apart.
        return createStepPattern(axis == ChildAxis.INSTANCE, nodeTest, predicates);
    }
    
    private Pattern createStepPattern(boolean chosenAxisIsChildAxis, NodeTest nodeTest, Expression[] predicates) {
        nodeTest = normPatternNodeTest(chosenAxisIsChildAxis, nodeTest);
        // parsePredicates returns null when there are no predicates, so both checks lead to the
        // plain step type.
        if(predicates == null || predicates.length == 0)
            return new StepPattern(chosenAxisIsChildAxis, nodeTest);
        else
            return new FilteredStepPattern(chosenAxisIsChildAxis, nodeTest, predicates);
    }
    
    private Pattern parseAbbreviatedStep(Scanner scanner, String name) throws XPathParseException {
        // The caller has already consumed the name token, so its value is passed in.
        NodeTest nodeTest = parseNodeTest(scanner, name);
        Expression[] predicates = parsePredicates(scanner);
        return createStepPattern(true, nodeTest, predicates);
    }
    
    //
    // Only the child and attribute axes are allowed in patterns
    //
    private Axis parsePatternAxisSpecifier(Scanner scanner) throws XPathParseException {
        Axis axis = null;
        if(scanner.matchToken(21)) {
            String axisName = scanner.value;
            // Only child and attribute axis names are accepted; a known axis of another kind gets
            // a different message from an unknown name.
            if(axisName.equals(ChildAxis.INSTANCE.getName()))
                axis = ChildAxis.INSTANCE;
            else if(axisName.equals(AttributeAxis.INSTANCE.getName()))
                axis = AttributeAxis.INSTANCE;
            else
                if(AxisLibrary.INSTANCE.get(axisName) == null)
                    throw scanner.createParseException("unknown axis '" + axisName + "'");
                else
                    throw scanner.createParseException("axis '" + axisName + "' not allowed in xsl patterns");
            // The axis-name token is consumed only after it has been accepted.
            scanner.nextToken();
        }
        else if(scanner.consumeToken(18)) {
            axis = AttributeAxis.INSTANCE;
        }
        else if(scanner.matchToken(22)) {
            // The name token is left unconsumed so that parseNodeTest reads it as the node name.
            axis = ChildAxis.INSTANCE;
        }
        return axis;
    }
    
    private Expression[] parsePredicates(Scanner scanner) throws XPathParseException {
        Vector predicates = null;
        // Each predicate uses the inherited full expression grammar and must be followed by the
        // closing token; the vector is created only once a first predicate appears.
        while(scanner.consumeToken(3)) {
            if(predicates == null)
                predicates = new Vector(1, 2);
            predicates.addElement(parseExpression(scanner));
            scanner.consumeExpectedToken(4);
        }
        Expression[] predicateExpr = null;
        if(predicates != null) {
            predicateExpr = new Expression[predicates.size()];
            predicates.copyInto(predicateExpr);
        }
        return predicateExpr;
    }

    /**
     * Create a function instance.
     */
    @Override
    protected Expression createFunction(Scanner scanner, String functionName, Expression[] arguments) throws XPathParseException{
        // A prefixed name becomes an extension function, with the prefix resolved to a namespace
        // URI; there is no library lookup and no argument-count check.
        int p = functionName.indexOf(':');
        if(p != -1) {
            final String name = functionName.substring(p + 1);
            String namespaceUri = getNamespaceUri(scanner, functionName.substring(0, p));
            return new ExtensionFunction(name, namespaceUri, arguments);
        }
        Function function;
        try {
            // Any exception from the library is turned into a parse error that names the function.
            function = context_.getFunctionLibrary().createFunction(functionName);
        }
        catch(Exception e) {
            throw scanner.createParseException("cannot create function '" + functionName + "': " + e.getMessage());
        }
        if(function == null) {
            if(context_.processForwardsCompatible())
                return new InvalidFunction("unknown function '" + functionName + "'");
            throw scanner.createParseException("unknown function '" + functionName + "'");
        }
        // keep track of whether current() function was used or not
        if(functionName.equals("current")) {
            // This throws even in forwards-compatible mode, because no compatibility check comes
            // first.
            if(parsingPattern_)
                throw scanner.createParseException("the current() function may not be used in patterns");
            currentSeen_ = true;
        }
        // A null argument array counts as zero arguments.
        int count = arguments == null ? 0 : arguments.length;
        if(!function.getFunctionType().checkArgumentCount(count)) {
            final String message = "function " + functionName + " does not take " + count + " arguments";
            // A wrong argument count is tolerated only in forwards-compatible mode, where it
            // becomes an InvalidFunction.
            if(context_.processForwardsCompatible())
                return new InvalidFunction(message);
            throw scanner.createParseException(message);
        }
        function.setArguments(arguments);
        // XSLT functions receive context parameters after their arguments are set.
        if(function instanceof XsltFunction)
            ((XsltFunction)function).initContextParameters(context_);
        return function;
    }
    
    private NodeTest normPatternNodeTest(boolean chosenAxisIsChildAxis, NodeTest nodeTest) {
        // Only the node-type test that matches everything is replaced, with a version for the
        // step's axis; other tests are returned unchanged.
        if(nodeTest != NodeTypeTest.ALL)
            return nodeTest;
        if(chosenAxisIsChildAxis)
            return ChildTypeAllTest.INSTANCE;
        return AttrTypeAllTest.INSTANCE;
    }

    /**
     * Parse an attribute value
     */
    public AttributeValue parseAttributeValue(String value) throws XPathParseException {
        // The listener sees the whole value after each embedded expression has already been
        // reported.
        AttributeValue av = parseAttributeValueInternal(value);
        if(parseListener_ != null)
            av = parseListener_.attributeValueParsed(av, value);
        return av;
    }

    private AttributeValue parseAttributeValueInternal(String value) throws XPathParseException {
        //
        // An empty value yields a single empty text part.
        //
        String oneBasedString = value;
        int len = oneBasedString.length();
        if(len == 0)
            return AttributeValue.create(null, value, null);
        // Stays null if no part is created, so the input "{}" returns null.
        AttributeValue result = null;
        int i = 0;
        // Advances with i over literal characters and is given as the position in error messages.
        int index = 0;
            StringBuffer text = new StringBuffer();

        while(i < len) {
            char c = oneBasedString.charAt(i);
            if(c == '{') {
                // A doubled brace becomes one literal brace and both characters are skipped;
                // "a{{b" yields the text "a{b".
                if((i < len - 1) && (oneBasedString.charAt(i + 1) == '{')) {
                    text.append('{');
                    ++i;
                    ++index;
                }
                else {
                    // Pending text is stored first so the parts stay in source order.
                    if(text.length() > 0) {
                        result = AttributeValue.create(result, text.toString(), null);
                        text.setLength(0);
                    }
                    // From here on the working string is only the text after the opening brace,
                    // and i is relative to it.
                    oneBasedString = oneBasedString.substring(i + 1);
                    Scanner scanner = new Scanner(oneBasedString);
                    scanner.stopAtUnexpectedChar();
                    scanner.nextToken();
                    // When the scanner is already at its end token, no expression part is added.
                    if(!scanner.matchToken(27)) {
                        Expression expr = parseExpression(scanner);
                        if(parseListener_ != null)
                            expr = parseListener_.expressionParsed(expr, oneBasedString.substring(0, scanner.getPosition()));
                        result = AttributeValue.create(result, null, expr);
                    }
                    // continue with the rest after the expression, which must start with '}'
                    oneBasedString = scanner.getRestString();
                    // The remainder must begin with the closing brace; "{@a" fails here.
                    if(oneBasedString.length() == 0 || oneBasedString.charAt(0) != '}')
                        throw new XPathParseException(value, index, "missing '}' at end of expression");
                    len = oneBasedString.length();
                    // With i reset to 0, the ++i at the end of the loop steps past the closing
                    // brace.
                    i = 0;
                }
            }
            else if(c == '}') {
                // "}}" is a literal brace; a single closing brace outside an expression is an
                // error.
                if((i < len - 1) && (oneBasedString.charAt(i + 1) == '}')) {
                    text.append('}');
                    ++i;
                    ++index;
                }
                else
                    throw new XPathParseException(value, index, "standalone } detected");
            }
            else
                text.append(c);
            ++i;
            ++index;
        }
        // Trailing text becomes the last part; "x{@a}y" produces a text part, an expression part
        // and another text part, in that order.
        if(text.length() > 0)
            result = AttributeValue.create(result, text.toString(), null);
        return result;
    }
}

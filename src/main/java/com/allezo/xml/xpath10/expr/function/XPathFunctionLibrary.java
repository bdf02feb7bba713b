/*
 * Builds the table of the 27 XPath 1.0 core functions by passing each function's name and class
 * name to the inherited addFunction. The shared INSTANCE holds only the core set. The int
 * constructor lets a subclass reserve room for its own functions, which it can register once this
 * constructor returns.
 */
package com.allezo.xml.xpath10.expr.function;

/**
 * The library of the XPath 1.0 core functions.
 *
 */
public class XPathFunctionLibrary extends FunctionLibrary {


    //**************************************************************************

    public static final XPathFunctionLibrary INSTANCE = new XPathFunctionLibrary();


    //**************************************************************************

    public XPathFunctionLibrary ( ) {
        // No extra functions, so the total passed on is exactly 27.
        this(0);
    }


    /**
     * The size is the number of functions a subclass adds to the 27 core ones.
     */
    public XPathFunctionLibrary ( int size ) {
        // 27 is the number of addCoreFunction calls below: 7 node-set, 10 string, 5 boolean and 5
        // number functions. For example, size 3 passes 30 to FunctionLibrary. Adding a core call
        // here without raising 27 breaks that match.
        super(27 + size);
        // node-set functions
        addCoreFunction(Last.TYPE, Last.class);
        addCoreFunction(Position.TYPE, Position.class);
        addCoreFunction(Count.TYPE, Count.class);
        addCoreFunction(Id.TYPE, Id.class);
        addCoreFunction(LocalName.TYPE, LocalName.class);
        addCoreFunction(NamespaceUri.TYPE, NamespaceUri.class);
        addCoreFunction(Name.TYPE, Name.class);
        // string functions
        addCoreFunction(ToString.TYPE, ToString.class);
        addCoreFunction(Concat.TYPE, Concat.class);
        addCoreFunction(StartsWith.TYPE, StartsWith.class);
        addCoreFunction(Contains.TYPE, Contains.class);
        addCoreFunction(SubstringBefore.TYPE, SubstringBefore.class);
        addCoreFunction(SubstringAfter.TYPE, SubstringAfter.class);
        addCoreFunction(Substring.TYPE, Substring.class);
        addCoreFunction(StringLength.TYPE, StringLength.class);
        addCoreFunction(NormalizeSpace.TYPE, NormalizeSpace.class);
        addCoreFunction(Translate.TYPE, Translate.class);
        // boolean functions
        addCoreFunction(ToBoolean.TYPE, ToBoolean.class);
        addCoreFunction(Not.TYPE, Not.class);
        addCoreFunction(True.TYPE, True.class);
        addCoreFunction(False.TYPE, False.class);
        addCoreFunction(Lang.TYPE, Lang.class);
        // number functions
        addCoreFunction(ToNumber.TYPE, ToNumber.class);
        addCoreFunction(Sum.TYPE, Sum.class);
        addCoreFunction(Floor.TYPE, Floor.class);
        addCoreFunction(Ceiling.TYPE, Ceiling.class);
        addCoreFunction(Round.TYPE, Round.class);
    }


    //**************************************************************************

    private void addCoreFunction ( FunctionType type, Class functionClass ) {
        // The key is the name held in the class's own TYPE, so the registered name and the
        // function's declared name are the same string. The class goes in as its fully qualified
        // name, not as the Class object.
        addFunction(type.name, functionClass.getName());
    }


}

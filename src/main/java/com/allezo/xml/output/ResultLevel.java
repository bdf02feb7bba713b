/*
 * Models nesting depth as a doubly linked chain of level objects that subclasses supply through
 * create; increase steps one level deeper, decrease steps back, and getRootPath spells the path
 * from the outermost level.
 */
package com.allezo.xml.output;

import java.io.IOException;

public abstract class ResultLevel
{
	public abstract ResultLevel create ();

    /**
     * The deeper level is created once and reused afterwards, so a reused level keeps its earlier
     * name until a caller resets it.
     */
    public ResultLevel increase ()
    {
		if (next_ == null)
		{
			next_ = create ();
			next_.level = level + 1;
			next_.prev_ = this;
		}
		return next_;
    }

    public ResultLevel decrease () throws IOException
    {
        if (prev_ == null)
            throw new IOException ("zero level reached");
        return prev_;
    }

    public ResultLevel previous () { return prev_; }

    public String getRootPath ()
    {
        StringBuffer s = new StringBuffer ();
        getRootPath (s);
        return s.toString ();
    }

    /**
     * The outermost level adds nothing; each deeper level adds "/" and its name, or "?" when it
     * has none. For example, root, then "a", then an unnamed level gives "/a/?".
     */
    private void getRootPath (StringBuffer s)
    {
        if (previous () != null)
        {
            previous ().getRootPath (s);
            s.append ('/');
            s.append (name == null ? "?" : name);
        }
    }

    public String name;
    public int level;

    private ResultLevel next_;
    private ResultLevel prev_;
}

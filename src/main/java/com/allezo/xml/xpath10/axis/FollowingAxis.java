/*
 * Forward following axis whose nodes come from the shared FollowingWalker through the base
 * getNodes and gotoFirstNode.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.xpath10.walk.FollowingWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class FollowingAxis extends Axis
{
    public static final Axis INSTANCE = new FollowingAxis();
   
    private FollowingAxis() { super("following", true, false); }
    
    public ModelWalker getModelWalker() { return FollowingWalker.INSTANCE; }
}

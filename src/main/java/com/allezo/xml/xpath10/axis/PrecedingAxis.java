/*
 * Does no matching of its own and only hands out walkers. Each call returns a new instance: a
 * PrecedingWalker for document order and a ReversePrecedingWalker for proximity order.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.xpath10.walk.ModelWalker;
import com.allezo.xml.xpath10.walk.PrecedingWalker;
import com.allezo.xml.xpath10.walk.ReversePrecedingWalker;

/**
 * Implements the preceding axis.
 *
 */
public class PrecedingAxis extends Axis {
    
    /**
     * Reference to the sole preceding axis instance.
     */
    public static final Axis INSTANCE = new PrecedingAxis();

    private PrecedingAxis() {
        super("preceding", false, false);
    }
    
    public ModelWalker getModelWalker() {
        return new PrecedingWalker();
    }
    
    public ModelWalker getProximityModelWalker() {
        return new ReversePrecedingWalker();
    }
    
}

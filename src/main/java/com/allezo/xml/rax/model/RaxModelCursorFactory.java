/*
 * Hands the base cursor factory a fresh RaxModelFactory at construction.
 */
package com.allezo.xml.rax.model;

import com.allezo.xml.model.ModelCursorFactory;

public class RaxModelCursorFactory extends ModelCursorFactory {
    public RaxModelCursorFactory() {
        super(new RaxModelFactory());
    }
}

/*
 * Builds models through the base factory using a new RaxParseHandler.
 */
package com.allezo.xml.rax.model;

import com.allezo.xml.model.ModelFactory;

public class RaxModelFactory extends ModelFactory {
    public RaxModelFactory() {
        super(new RaxParseHandler());
    }
}

/*
 * Empty package-private class with no members or behavior.
 */
package com.allezo.xml.model;

class ModelOutput$1 {
}

package com.allezo.xml.xpath10;

import com.allezo.xml.NodeType;
import com.allezo.xml.xpath10.object.XObject;

/** Variable is the barebones class representing a variable during the
 *  parsing of an XPath, identified by name and index and
 *  marked as global or local.
 */
public class Variable {

	
		private final String name_;
		private int index_;
		private final boolean isGlobal_;

		public Variable(String name, int index, boolean isGlobal) {
			name_ = name.intern();
			index_ = index;
			isGlobal_ = isGlobal;
		}

		/** Gets the variable name */
		public String getName() {
			return name_;
		}

		/** Gets the variable index */
		public int getIndex() {
			return index_;
		}

		protected void setIndex(int index) {
			index_ = index;
		}

		/** Returns true if this variable has global scope; otherwise
		 *  the scope of this variable is local.
		 */
		public boolean isGlobal() {
			return isGlobal_;
		}

		/** Gets the minimum number of nodes required to represent
		 *  the result set of evaluating this variable.
		 */
		public int getMinResultSize() {
			return 0;
		}

		/** Gets the maximum number of nodes required to represent
		 *  the result set of evaluating this variable.
		 */
		public int getMaxResultSize() {
			return 0;
		}

		/** Gets the return type */
		public int getResultType() {
			return XObject.TYPE_VARIABLE;
		}

		/** Gets the return node type */
		public int getResultNodeType() {
			return NodeType.UNDEFINED;
		}

		public Object optimize(int kind) {
			return null;
		}

		/* ------------------------------------------------------------------
		 * Overridden Object methods.
		 */

		public int hashCode() {
			return name_.hashCode();
		}

		public boolean equals(Object o) {
			if (o instanceof Variable) {
				Variable vn = (Variable) o;
				return name_.equals(vn.name_)
						&& index_ == vn.index_
						&& isGlobal_ == vn.isGlobal_;
			} else {
				return false;
			}
		}

		public boolean hasSameName(Variable var) {
			return name_ == var.getName();
		}

		public String toString() {
			return "Variable " + getName();
		}
		
	
}

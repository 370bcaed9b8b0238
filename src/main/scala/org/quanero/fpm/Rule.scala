/*
 * An association rule from antecedent to consequent with a confidence, printed tab-separated,
 * confidence first.
 */
package org.quanero.fpm

class Rule[I](var antecedent: Itemset[I], var consequent: Itemset[I], var confidence: Float)
	extends Serializable {

	def this() = this(null, null, 0.0f)

	override def toString(): String = {

		confidence + "\t" +
			antecedent +
			"\t=>" +
			"\t" + consequent
	}
}

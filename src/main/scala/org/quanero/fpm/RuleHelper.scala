/*
 * Pairs a frequency with the item subsets gathered under one rule-mining key.
 */
package org.quanero.fpm

import org.apache.spark.Logging

class RuleHelper[I](var freq: Int, var subsets: Vector[ItemSubset[I]]) extends Logging with Serializable {

  def this() = this(0, Vector.empty[ItemSubset[I]])
  def this(f: Int) = this(f, Vector.empty[ItemSubset[I]])
}

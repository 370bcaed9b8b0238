/*
 * Pairs an itemset with a frequency count, serializable for Spark.
 */
package org.quanero.fpm

import org.apache.spark.Logging

class ItemSubset[I](var items: Itemset[I], var freq: Int) extends Logging with Serializable {

  def this() = this(null, 0)
}

/*
 * Carries one class's measures for a contrast pattern; confidence and the two UIC values are
 * mutable fields outside the primary constructor. The nine-argument constructor delegates to the
 * seven-argument one, then sets both UIC fields.
 */
package org.quanero.fpm

import org.apache.spark.Logging

class ContrastSet ( var class_name: String,
                    var population_size: Long,
                    var support: Double,
                    var variance: Double,
                    var growth: Double,
                    var support_diff: Double,
                    var lift: Double )
                  extends Logging with Serializable {

  /**
   * No constructor takes confidence, so it stays 0.0 until assigned directly.
   */
  var confidence : Double = 0.0
  var UIC_support  : Double = 0.0
  var UIC_growth   : Double = 0.0

  def this () = {
    this( "", 0L, 0.0, 0.0, 0.0, 0.0, 0.0 )
  }

  def this ( class_name: String,
             population_size: Long,
             support: Double,
             UIC_support: Double,
             variance: Double,
             growth: Double,
             UIC_growth: Double,
             support_diff: Double,
             lift: Double ) = {
    // Scala requires this call first; the UIC values, which the primary constructor lacks, are
    // assigned afterward.
    this( class_name, population_size, support, variance, growth, support_diff, lift )
    this.UIC_support = UIC_support
    this.UIC_growth = UIC_growth
  }

  override def toString: String = {
    "{class_name: " + class_name + ", " +
      "population_size: " + population_size + ", " +
      "support: " + support + ", " +
      "UICsupport: " + UIC_support + ", " +
      "variance: " + variance + ", " +
      "growth: " + growth + ", " +
      "UICgrowth: " + UIC_growth + ", " +
      "support_diff: " + support_diff + ", " +
      "lift: " + lift + "}" +
      "confidence: " + confidence + "}"
  }
  
}

/*
 * Computes weighted statistics over (name, value, weight) tuples, where each item's weighted
 * product is value times weight. The sum, product, maximum, minimum, average and squared-deviation
 * figures are all built from those products, recomputed on every call. Itemizer's main builds a
 * three-item sample and prints the results.
 */
package org.quanero.util

/**
  * Tuple Format is the following (Index, Value, Weight)
  * @param values items as (name, value, weight) tuples
  */
class Itemize(val values: Array[(String, Double, Int)]) {

  val weightedResults = values.map(a=>(a._1, a._2, a._3, a._2 * a._3))

  def length(): Integer = {
    values.length
  }

  def linearCombination(): Double = {
    // Sums the weighted products, so for the drinks sample 0.25 + 0.3 + 0.48 = 1.03; reduce throws
    // on an empty array.
    values.map(a=>a._2 * a._3).reduce((x1, x2)=>x1 + x2)
  }

  def productCombination(): Double = {
    values.map(a=>a._2 * a._3).reduce((x1, x2)=>x1 * x2)
  }

  def weightedResult(): Array[(String, Double, Int, Double)] = {
    values.map(a=>(a._1, a._2, a._3, a._2 * a._3))
  }

  def maximum(): (String, Double, Int, Double) = {
    // Negating the key sorts descending, so index 0 is the largest product (Wine, 0.48).
    val result = weightedResult().sortBy(x => -x._4)
    result(0)
  }

  def minimum(): (String, Double, Int, Double) = {
    val result = weightedResult().sortBy(x=>x._4)
    result(0)
  }

  def average(): Double = {
    // Divides by the item count, not by the total weight: 1.03 / 3 ≈ 0.343 for the drinks sample.
    linearCombination()/length()
  }

  def similarity(): Double = {
   // Adds up each product's squared distance from the average.
   weightedResult().map(a=>Math.pow((average() - a._4),2)).reduce((x1,x2) => x1 + x2)
  }

}

object Itemizer {

  def main(args: Array[String]): Unit = {
    val drinks = new Itemize(Array(("Beer", 0.05, 5), ("Liquor", 0.15, 2), ("Wine", 0.08, 6)))
    println("Linear Combination: " + drinks.linearCombination())
    println("Product Combination: " + drinks.productCombination())
    println("Maximum: " + drinks.maximum())
    println("Minimum: " + drinks.minimum())
    println("Average: " + drinks.average())
  }
}

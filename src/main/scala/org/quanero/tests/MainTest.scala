/*
 * Prints each command-line argument and the argument count between ARGS markers, without starting
 * Spark.
 */
package org.quanero.tests

object MainTest {
  def main(args: Array[String]) {
    println("ARGS")
    args.foreach(println)
    println("ARGS LEN: "+args.length)
    println("ARGS")
  }
}

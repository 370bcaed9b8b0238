/*
 * Checks that CartesianScheduler forms the same pairs as Spark's own cartesian, over one dataset
 * and over two, with and without a pair filter; both sides are sorted before comparison so output
 * order does not matter.
 */
package org.quanero.cartesian

import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.{AfterClass, Test}

object CartesianSchedulerTest {
  lazy val sc = SparkContext.getOrCreate()
  @AfterClass def stop(): Unit = sc.stop()
}

class CartesianSchedulerTest {
  import CartesianSchedulerTest.sc

  /**
   * pair orders each tuple as (min, max), which matches the p._1 < p._2 baseline in the
   * one-dataset test; even keeps only pairs whose sum is even.
   */
  val pair = (a: Int, b: Int) => (math.min(a, b), math.max(a, b))
  val even = (p: (Int, Int)) => (p._1 + p._2) % 2 == 0

  @Test def monopartiteFormsEachPairOnce(): Unit = {
    val data = sc.parallelize(1 to 40, 4)
    val plain = data.cartesian(data).filter(p => p._1 < p._2).collect().toSeq.sorted
    val scheduler = new CartesianScheduler(3)
    assertEquals(plain, scheduler.run(data, pair).collect().toSeq.sorted)
    assertEquals(plain.filter(even), scheduler.run(data, pair, even).collect().toSeq.sorted)
  }

  @Test def bipartiteFormsEachPairOnce(): Unit = {
    val (left, right) = (sc.parallelize(1 to 15, 3), sc.parallelize(100 to 110, 2))
    val plain = left.cartesian(right).collect().toSeq.sorted
    val scheduler = new CartesianScheduler(2)
    assertEquals(plain, scheduler.run(left, right, pair).collect().toSeq.sorted)
    assertEquals(plain.filter(even), scheduler.run(left, right, pair, even).collect().toSeq.sorted)
  }
}

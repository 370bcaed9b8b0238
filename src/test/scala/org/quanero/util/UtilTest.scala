package org.quanero.util

import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.{AfterClass, Test}

object UtilTest {
  lazy val sc = SparkContext.getOrCreate()
  @AfterClass def stop(): Unit = sc.stop()
}

class UtilTest {
  import UtilTest.sc

  @Test def clusterListBoundsAndLabels(): Unit = {
    // four groups of 20 as in DiscretizationTest, and a value 5 seen once, below the 5% support
    val data = Seq(0, 10, 20, 30).flatMap(Seq.fill(20)(_)) :+ 5
    val clusters = new clusterList(sc.parallelize(data))
    assertEquals(4L, clusters.minSupportCount)
    assertEquals(Seq(0, 10, 20, 30), clusters.filteredRDD.collect().toSeq)
    assertEquals(4, clusters.clusters.length)
    assertEquals((Int.MinValue, Int.MaxValue), (clusters.clusters.head._1, clusters.clusters.last._2))
    assertEquals(List(1), clusters.predict(-3.5))
    val labels = clusters.discretize().collect()
    assertEquals(data.size, labels.length)
    assertTrue(labels.forall(_._2.nonEmpty))

    // 0, 1 and 2 lie within the minimum gap of 1, so only 2 -> 10 splits
    assertEquals(2, new clusterList(sc.parallelize(Seq(0, 1, 2, 10).flatMap(Seq.fill(5)(_)))).clusters.length)
    // support set after construction: no value is in 30% of the rows, so a single cluster labels all
    val single = new clusterList(sc.parallelize(data)).setMinSupport(0.3)
    assertEquals(Set(List(1)), single.discretize().collect().map(_._2).toSet)
  }

  @Test def kFoldTestsEachElementOnce(): Unit = {
    val data = sc.parallelize(1 to 30)
    val folds = KFoldCrossValidation.kFoldValidation[Int, (Seq[Int], Seq[Int])](3, data,
      (test, train) => (test.collect().toSeq, train.collect().toSeq))
    assertEquals(3, folds.length)
    assertEquals(1 to 30, folds.flatMap(_._1).toSeq.sorted)
    assertTrue(folds.forall(f => (f._1 ++ f._2).sorted == (1 to 30)))
  }
}

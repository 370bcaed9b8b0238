package org.quanero.util

import org.apache.spark.rdd.RDD
import scala.collection.immutable.SortedSet

class clusterList(val dataList : org.apache.spark.rdd.RDD[Int]) extends Serializable {

  var data = dataList
  val length = dataList.count()

  var gap = 1
  var minSupport = 0.05
  var minSupportCount = (minSupport * dataList.count).toLong

  val freq : RDD[(Int, Int)] = frequencyCount
  val filteredFreq : RDD[(Int, Int)] = freq.filter(_._2.toDouble >= minSupportCount)
  val filteredRDD : RDD[Int] = filteredFreq.map(_._1)

  // pairs of neighbouring frequent values further apart than gap, ordered by the upper value;
  // lazy, like clusters and clusterMap, so that setMinSupport and setMinGap take effect
  lazy val gapList = filteredRDD
                    .zipWithIndex
                    .map((i) => (i._2, i._1))
                    .flatMap { a => Array(a, (a._1 + 1 , a._2))}
                    .groupByKey
                    .filter(_._2 . size > 1)
                    .map(a => a._2.toArray.sorted)
                    .map(a => (a(0), a(1), a(1) - a(0)))
                    .filter(_._3 > gap)
                    .collect
                    .sortBy(_._2)
                    .map(i => (i._1, i._2))

  //clusters is a left-open and right-closed array of tuples
  lazy val clusters = (0 to gapList.length).map{i =>
    // Infinite doubles saturate on toInt, so the outer bounds are Int.MinValue and Int.MaxValue.
    if(gapList.isEmpty) {
      (Double.NegativeInfinity.toInt, Double.PositiveInfinity.toInt)
    } else if(i == 0) {
      (Double.NegativeInfinity.toInt, gapList(i)._2)
    } else if(i == gapList.length) {
      (gapList(i - 1)._1, Double.PositiveInfinity.toInt)
    } else {
      (gapList(i - 1)._1, gapList(i)._2)
    }
  }

  lazy val clusterMap = {
    // Labels start at 2, and a lower bound maps to two labels, e.g. cluster 1 gives List(1, 2); on
    // equal keys the later entry wins.
    val zip = clusters.zipWithIndex.map(a => (a._1, (a._2 + 2)))
    (zip.map(a => (a._1._2, List(a._2))).dropRight(1) ++ zip.map(a => (a._1._1, List(a._2 - 2, a._2 - 1))).drop(1)).toMap
  }

  def setMinGap(gap : Int): this.type = {
    this.gap = gap
    this
  }

  def setMinSupport(minSupport : Double) : this.type = {
    this.minSupport = minSupport
    this.minSupportCount = (minSupport * dataList.count).toLong
    this
  }

  private def frequencyCount() : RDD[(Int, Int)]  = {
    val qual = data
          .map((_, 1))
          .reduceByKey(_ + _)
    // Sorting by value makes zipWithIndex in gapList number the frequent values in ascending
    // order.
    qual.sortBy(_._1)
  }

  def predict(value : Double) : List[Int] = {
    val keySet = SortedSet[Int]() ++ clusterMap.keySet
    // Values below the smallest key, or all values when there is a single cluster, fall in label 1.
    if(keySet.isEmpty || value.floor.toInt < keySet.firstKey) {
      return List(1)
    }
    // Takes the largest key not above the floored value, which is always a map key.
    val searchKey = keySet.to(value.floor.toInt).last
    clusterMap.get(searchKey).get
  }

  def discretize(): RDD[(Int, List[Int])] = {
    clusterMap // built here on the driver, before predict is sent to the executors
    dataList.map((a) => (a, predict(a)))
  }
}

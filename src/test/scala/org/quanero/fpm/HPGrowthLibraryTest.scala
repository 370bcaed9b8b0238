/*
 * Tests the HPGrowth library on six transactions at minimum support 0.3, where an itemset needs
 * two transactions. The tests cover listing every frequent itemset, UIC support, targeted search
 * for maximal patterns, expanding maximal patterns, and HPQuery ordering.
 */
package org.quanero.fpm

import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.{AfterClass, Test}
import org.quanero.TestSupport.transactions

import scala.collection.mutable

object HPGrowthLibraryTest {
  lazy val sc = SparkContext.getOrCreate()
  @AfterClass def stop(): Unit = sc.stop()
}

class HPGrowthLibraryTest {
  import HPGrowthLibraryTest.sc

  /**
   * These are the eleven itemsets held by at least two of the six transactions; ad and abd occur
   * only once, so they are absent.
   */
  val frequent = Map(Set("a") -> 4, Set("b") -> 5, Set("c") -> 4, Set("d") -> 3, Set("a", "b") -> 3,
    Set("a", "c") -> 3, Set("b", "c") -> 3, Set("b", "d") -> 3, Set("c", "d") -> 2, Set("a", "b", "c") -> 2,
    Set("b", "c", "d") -> 2)

  def data = sc.parallelize(transactions.map(_.split(" ")))

  @Test def getAllFICountsEachFrequentItemset(): Unit = {
    val found = new HPGrowth().setMinSupport(0.3).getAllFI(data).collect().map(a => (a._1.toSet, a._2))
    assertEquals(frequent, found.toMap)
    assertEquals(11, found.length)
  }

  @Test def frequentItemGivesUICSupport(): Unit = {
    val families = sc.parallelize(transactions.zipWithIndex.map(t => (t._2, t._1.split(" "))))
    val found = new HPGrowth().setMinSupport(0.3).frequentItem(data).getUICfreqISets(families).collect()
    // one transaction a family, so each itemset is unique to every family holding it
    assertEquals(frequent, found.map(f => (f.items.toSet, f.freq.toInt)).toMap)
    assertTrue(found.forall(f => f.UIC_freq == f.freq && f.UIC_transactions == f.transactions))
  }

  @Test def uicCountsFamiliesWhereExactlyOneTransactionHoldsTheItemset(): Unit = {
    // a is in both family-0 rows, so only family 1 counts it, giving {1} and 1. b is in one row of
    // each family, giving {0,1} and 2. A minimum of 2 therefore keeps only b.
    val freq = sc.parallelize(Seq((Array("a"), mutable.BitSet(0, 1), 3), (Array("b"), mutable.BitSet(0, 1), 2),
      (Array("c"), mutable.BitSet(0), 1)))
    // family 0 holds a twice, b once; family 1 holds a and b once
    val zTrans = sc.parallelize(Seq((0, Array("a", "b")), (0, Array("a", "c")), (1, Array("a", "b"))))
    def uic(min: Double) = new UICSupport(freq).setMinSupport(min).getUICfreqISets(zTrans).collect()
      .map(f => (f.items.head, (f.UIC_transactions, f.UIC_freq))).toMap
    assertEquals(Map("a" -> (mutable.BitSet(1), 1L), "b" -> (mutable.BitSet(0, 1), 2L), "c" -> (mutable.BitSet(0), 1L)),
      uic(0))
    assertEquals(Set("b"), uic(2).keySet)
  }

  def intData = sc.parallelize(Seq(Vector(1, 2, 3), Vector(1, 2), Vector(1, 3), Vector(2, 3, 4), Vector(1, 2, 3, 4),
    Vector(2, 4)))

  /**
   * Item 4 occurs only in the maximal pattern {2,3,4}, while item 3 is in both {1,2,3} and
   * {2,3,4}.
   */
  @Test def targetedSearchFindsMaximalPatternsHoldingTheItem(): Unit = {
    val hp = new HPGrowth().setMinSupport(0.3)
    assertEquals(Set(Vector(2, 3, 4)), hp.distributedTargetedSearch(intData, 4).collect().map(_.map(_.item)).toSet)
    assertEquals(Set(Vector(1, 2, 3), Vector(2, 3, 4)),
      hp.distributedTargetedSearch(intData, 3).collect().map(_.map(_.item)).toSet)
    // item 0 is a query like any other
    val zero = sc.parallelize(Seq(Vector(0, 1), Vector(0, 2), Vector(1, 2), Vector(1, 2)))
    // Item 0 is in two of the four rows but shares only one row with 1 and one with 2, so its only
    // pattern is {0}.
    assertEquals(Set(Vector(0)), hp.distributedTargetedSearch(zero, 0).collect().map(_.map(_.item)).toSet)
  }

  @Test def getAllFrequent2And3ListEachSubsetOfTheMaximalPatterns(): Unit = {
    val hp = new HPGrowth().setMinSupport(0.3)
    // Both expansions of the two maximal patterns must decode to exactly the eleven frequent
    // itemsets and their counts, with no duplicates.
    val maximal = hp.distributedSearch(data)
    for (all <- Seq(hp.getAllFrequent2(maximal), hp.getAllFrequent3(maximal))) {
      val found = hp.getDecodedItemsets2(all, hp.decodingMap).collect()
      assertEquals(frequent, found.map(f => (f._1.toSet, f._3)).toMap)
      assertEquals(11, found.length)
    }
  }

  @Test def queriesOrderRemainingItemsByOverlapAndKeepOnlyAdjacentOnes(): Unit = {
    def node(item: Int, ts: Int*) = new HPNode(item).setExactTransactions(mutable.BitSet(ts: _*))
    val (x, y, z, w) = (node(2, 1), node(3, 1, 2, 3), node(4), node(5, 1, 2))
    val query = new HPQuery().setItems(Vector(node(1, 1, 2, 3), node(9, 1, 2, 3, 4)))
    assertEquals((3, mutable.BitSet(1, 2, 3)), (query.support, query.exactTransactions))
    // The query holds transactions 1,2,3, and the expected order 4, 2, 5, 3 follows each item's
    // overlap with them: 0, 1, 2 and 3. setAdjNames then keeps only the adjacent items that are
    // not previous, so 5 is dropped and 2, 3 keep their order.
    query.setPreviousItems(Vector(w)).setRemainingItems(Vector(y, x, z, w))
    assertEquals(Vector(4, 2, 5, 3), query.remainingItems.map(_.item))
    query.setAdjNames(Set(2, 3, 5))
    assertEquals((Set(2, 3), Vector(2, 3)), (query.filteredAdjNames, query.remainingItems.map(_.item)))
  }
}

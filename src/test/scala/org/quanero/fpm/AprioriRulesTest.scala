/*
 * Tests the Apriori pipeline: minimum-support rounding, the candidate join, rule generation, and
 * the itemset and rule filters added by Collection. All tests share one SparkContext, which is
 * stopped after the class.
 */
package org.quanero.fpm

import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.{AfterClass, Test}
import org.quanero.fpm.Collection._

import scala.collection.mutable

object AprioriRulesTest {
  /**
   * Lazy, so the context is made only when a test first uses it; getOrCreate returns an already
   * active context instead of building a second one.
   */
  lazy val sc = SparkContext.getOrCreate()
  @AfterClass def stop(): Unit = sc.stop()
}

class AprioriRulesTest {
  import AprioriRulesTest.sc

  def itemset(items: String*) = new Itemset[String](items.toSet)
  def fis(freq: Long, items: String*) = new FreqItemset[String](itemset(items: _*), freq)

  @Test def minSupportCountRoundsUp(): Unit = {
    // 7 transactions at 0.3 need 3: x (3 of 7) is frequent, y (2 of 7) is not
    val data = sc.parallelize(Seq("x y", "x y", "x", "z", "z", "z", "z").map(_.split(" ")))
    val found = new Apriori().setMinSupport(0.3).run(data).map(f => (f.items.toSet, f.freq)).collect().toSet
    assertEquals(Set((Set("x"), 3L), (Set("z"), 4L)), found)
  }

  /**
   * {1,2} over transactions 0,1,2 joined with {1,3} over 1,2,3 should give {1,2,3} over 1,2 with
   * freq 2. Joining with {3,4} still leaves transaction 1 in common, but it makes a four-item
   * union, which emptyFilter rejects.
   */
  @Test def candidateJoinKeepsUnionsOneItemLarger(): Unit = {
    val apriori = new Apriori()
    val a = new FreqItemset(new Itemset(Set(1, 2)), mutable.BitSet(0, 1, 2))
    val joined = apriori.itemsetUnion(a, new FreqItemset(new Itemset(Set(1, 3)), mutable.BitSet(1, 2, 3)))
    assertEquals((Set(1, 2, 3), mutable.BitSet(1, 2), 2L), (joined.items.toSet, joined.transactions, joined.freq))
    assertTrue(apriori.emptyFilter(joined))
    assertFalse(apriori.emptyFilter(apriori.itemsetUnion(a, new FreqItemset(new Itemset(Set(3, 4)), mutable.BitSet(1)))))
  }

  /**
   * The counts a 4, b 5, c 3, ab 3 and bc 2 give rule confidences a=>b 3/4, b=>a 3/5, b=>c 2/5 and
   * c=>b 2/3.
   */
  val itemsets = Seq(fis(4, "a"), fis(5, "b"), fis(3, "c"), fis(3, "a", "b"), fis(2, "b", "c"))

  def rules(r: org.apache.spark.rdd.RDD[Rule[String]]) =
    r.collect().map(x => (x.antecedent.toSet, x.consequent.toSet, x.confidence)).toSet

  /**
   * At 0.7 only a=>b remains; the 0.5 default drops only b=>c, whose confidence is 0.4.
   */
  @Test def rulesMeetTheirMinimumConfidence(): Unit = {
    val fic = sc.parallelize(itemsets)
    assertEquals(Set((Set("a"), Set("b"), 0.75f)), rules(fic.generateAssociationRules(0.7)))
    // default minimum confidence 0.5
    assertEquals(Set((Set("a"), Set("b"), 0.75f), (Set("b"), Set("a"), 0.6f), (Set("c"), Set("b"), 2f / 3)),
      rules(fic.genAssociationRules()))
  }

  /**
   * all and notAll test for the whole given set, any and notAny for at least one shared item, and
   * atLeast and noMoreThan count the shared items. Support bounds are inclusive, so a minimum of 4
   * keeps a and b, and a maximum of 3 keeps c, ab and bc.
   */
  @Test def itemsetFilters(): Unit = {
    val fic = sc.parallelize(itemsets)
    def sets(r: org.apache.spark.rdd.RDD[FreqItemset[String]]) = r.collect().map(_.items.toSet).toSet
    val ab = Set("a", "b")
    assertEquals(Set(ab), sets(fic.filterAll(ab)))
    assertEquals(Set(Set("a"), Set("b"), Set("c"), Set("b", "c")), sets(fic.filterNotAll(ab)))
    assertEquals(Set(Set("a"), ab), sets(fic.filterAny(Set("a"))))
    assertEquals(Set(Set("b"), Set("c"), Set("b", "c")), sets(fic.filterNotAny(Set("a"))))
    assertEquals(Set(ab), sets(fic.filterAtLeast(Set("a", "b", "c"), 2).filterNoMoreThan(ab, 2).filterAny(Set("a"))))
    assertEquals(Set(Set("a"), Set("b"), Set("c")), sets(fic.filterNoMoreThan(Set("a", "b", "c"), 1)))
    assertEquals(Set(Set("a"), Set("b")), sets(fic.filterMinSupportCount(4)))
    assertEquals(Set(Set("c"), ab, Set("b", "c")), sets(fic.filterMaxSupportCount(3)))
    assertEquals(Set((ab, 3)), fic.itemFreqTuples().filter(_._1.size == 2).filter(_._1.contains("a"))
      .collect().map(t => (t._1.toSet, t._2)).toSet)
  }

  /**
   * Each rule here has a one-item antecedent and no two rules share it, so its head names the
   * rule. Without leftSide a filter sees both sides together; true tests only the antecedent and
   * false only the consequent.
   */
  @Test def ruleFilters(): Unit = {
    val all = sc.parallelize(itemsets).genAssociationRules()
    def lhs(r: org.apache.spark.rdd.RDD[Rule[String]]) = r.collect().map(_.antecedent.head).toSet
    // rules: a => b (0.75), b => a (0.6), c => b (0.67)
    assertEquals(Set("a", "b"), lhs(all.filterAll(Set("a", "b"))))
    assertEquals(Set("a"), lhs(all.filterAll(Set("a"), leftSide = true)))
    assertEquals(Set("b"), lhs(all.filterAll(Set("a"), leftSide = false)))
    assertEquals(Set("c"), lhs(all.filterNotAll(Set("a", "b"))))
    assertEquals(Set("b", "c"), lhs(all.filterNotAll(Set("a"), leftSide = true)))
    assertEquals(Set("a", "c"), lhs(all.filterNotAll(Set("a"), leftSide = false)))
    assertEquals(Set("a", "b"), lhs(all.filterAny(Set("a", "x"))))
    assertEquals(Set("c"), lhs(all.filterAny(Set("c"), leftSide = true)))
    assertEquals(Set("a", "c"), lhs(all.filterAny(Set("b"), leftSide = false)))
    assertEquals(Set("c"), lhs(all.filterNotAny(Set("a"))))
    assertEquals(Set("a", "b"), lhs(all.filterNotAny(Set("c"), leftSide = true)))
    assertEquals(Set("b"), lhs(all.filterNotAny(Set("b"), leftSide = false)))
    assertEquals(Set("c"), lhs(all.filterAtLeast(Set("b", "c"), 2)))
    assertEquals(Set("a", "c"), lhs(all.filterAtLeast(Set("b"), 1, leftSide = false)))
    assertEquals(Set("a", "b"), lhs(all.filterNoMoreThan(Set("c"), 0)))
    assertEquals(Set("b"), lhs(all.filterNoMoreThan(Set("b"), 0, leftSide = false)))
    assertEquals(Set("a", "c"), lhs(all.filterAtLeast(Set("a", "c"), 1, leftSide = true)))
    assertEquals(Set("b", "c"), lhs(all.filterNoMoreThan(Set("a"), 0, leftSide = true)))
    // Confidence bounds are inclusive: a minimum of 0.75 keeps a=>b, whose confidence is exactly
    // 0.75.
    assertEquals(Set("a"), lhs(all.filterMinConfidence(0.75)))
    assertEquals(Set("b", "c"), lhs(all.filterMaxConfidence(0.7)))
  }
}

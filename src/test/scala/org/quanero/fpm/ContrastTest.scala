/*
 * Tests Contrast and ContrastPrefixSpan, which compare itemsets or sequences mined separately in
 * two classes. The tests check per-class support, growth, support difference, confidence, lift and
 * UIC measures, recounting from raw data, class names, and the subsequence check. The worked
 * values assume four transactions per class.
 */
package org.quanero.fpm

import org.apache.spark.SparkContext
import org.apache.spark.mllib.fpm.PrefixSpan
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.collection.mutable

object ContrastTest {
  lazy val sc = SparkContext.getOrCreate()
  @AfterClass def stop(): Unit = sc.stop()
}

class ContrastTest {
  import ContrastTest.sc

  /**
   * The counts are taken as the sizes of the given id sets, so each frequency always matches its
   * BitSet.
   */
  def fis(items: Set[String], ts: Set[Int], uic: Set[Int]) =
    new FreqItemset(new Itemset(items), mutable.BitSet(ts.toSeq: _*), ts.size, mutable.BitSet(uic.toSeq: _*), uic.size)

  // class 1 (4 transactions): a 3 times, b twice; class 2 (4 transactions): a once
  def model() = new Contrast(
    sc.parallelize(Seq(fis(Set("a"), Set(0, 1, 2), Set(0, 1)), fis(Set("b"), Set(0, 1), Set()))), 4,
    sc.parallelize(Seq(fis(Set("a"), Set(0), Set()))), 4).run()

  def byItem(m: ContrastModel[String]) = m.contrastItems.collect().map(c => (c.item.head, c)).toMap

  /**
   * For a: supports 3/4 and 1/4, growth 0.75/0.25 = 3 and its inverse, support difference ±0.5,
   * confidence 3/(3+1) = 0.75, lift 0.75 over the class share 4/8 = 1.5, and UIC support 2/4. b is
   * absent from class 2, so its growth is infinite and its confidence 1.
   */
  @Test def contrastSetsBetweenTwoClasses(): Unit = {
    val items = byItem(model())
    val a = items("a")
    assertEquals(Seq(0.75, 0.25, 3.0, 1 / 3.0, 0.5, -0.5, 0.75, 0.25, 1.5, 0.5),
      Seq(a.class1.support, a.class2.support, a.class1.growth, a.class2.growth, a.class1.support_diff,
        a.class2.support_diff, a.class1.confidence, a.class2.confidence, a.class1.lift, a.class2.lift))
    assertEquals(0.5, a.class1.UIC_support, 0)
    val b = items("b")
    assertEquals((0.5, Double.PositiveInfinity, 0.5, 1.0),
      (b.class1.support, b.class1.growth, b.class1.support_diff, b.class1.confidence))
  }

  /**
   * growth recounts an itemset in the raw data of a class where it was not mined. b occurs in one
   * of the four class-2 rows, giving support 0.25 and growths 0.5/0.25 = 2 and 0.25/0.5 = 0.5.
   */
  @Test def growthOnDataFillsTheMissingClass(): Unit = {
    val data1 = sc.parallelize(Seq("a b", "a b", "a", "c").map(_.split(" ")))
    val data2 = sc.parallelize(Seq("a", "b", "c", "c").map(_.split(" ")))
    val items = byItem(model().growth(data1, data2))
    val b = items("b")
    assertEquals(("class2", 0.25, 2.0, 0.5), (b.class2.class_name, b.class2.support, b.class1.growth, b.class2.growth))
    assertEquals((3.0, 1 / 3.0), (items("a").class1.growth, items("a").class2.growth))
  }

  /**
   * UIC growth is the ratio of the two classes' UIC supports. For a, 0.5 against 0.25 gives 2 and
   * 0.5; for b, 0 against 0.5 gives 0 and infinity.
   */
  @Test def uicGrowthComparesFamiliesHoldingTheItemset(): Unit = {
    val families = sc.parallelize(Seq((0, Array("a", "b")), (0, Array("a")), (5, Array("b"))))
    val items = byItem(model().UICgrowth(families, 4, families, 4))
    val a = items("a")
    assertEquals((0.25, 2.0, 0.5), (a.class2.UIC_support, a.class1.UIC_growth, a.class2.UIC_growth))
    // b is not mined in class 2, but its rows there give a UIC support, so growth uses it
    assertEquals((0.5, 0.0, Double.PositiveInfinity),
      (items("b").class2.UIC_support, items("b").class1.UIC_growth, items("b").class2.UIC_growth))
  }

  /**
   * setClassNames replaces the default names. c is mined only in class 2, so it keeps its values
   * in the second slot, with support 2/4, and has an empty class_name in the first slot.
   */
  @Test def namedClassesKeepTheirSlots(): Unit = {
    // c is frequent in class 2 only
    val items = byItem(new Contrast(sc.parallelize(Seq(fis(Set("a"), Set(0, 1, 2), Set()))), 4,
      sc.parallelize(Seq(fis(Set("a"), Set(0), Set()), fis(Set("c"), Set(0, 1), Set()))), 4)
      .setClassNames("pos", "neg").run())
    val (a, c) = (items("a"), items("c"))
    assertEquals(("pos", 0.75, "neg", 0.25), (a.class1.class_name, a.class1.support, a.class2.class_name, a.class2.support))
    assertEquals(("", "neg", 0.5), (c.class1.class_name, c.class2.class_name, c.class2.support))
  }

  /**
   * At minimum support 0.5 a pattern needs two of the four sequences: class 1 yields <1>, <2> and
   * <1><2>, and class 2 yields only <2>, which occurs in all four.
   */
  val seqs1 = Seq(Array(Array(1), Array(2)), Array(Array(1), Array(2)), Array(Array(1)), Array(Array(2)))
  val seqs2 = Seq(Array(Array(1), Array(2)), Array(Array(2)), Array(Array(2)), Array(Array(2)))

  def sequences(m: ContrastPrefixSpanModel[Int]) = m.contrastItems.collect().map { c =>
    val named = Seq(c.class1, c.class2).map(s => (s.class_name, s)).toMap
    (c.item.map(_.mkString(",")).mkString(";"), (named.get("class1"), named.get("class2")))
  }.toMap

  def contrastSequences() = {
    val mine = new PrefixSpan().setMinSupport(0.5)
    new ContrastPrefixSpan[Int](mine.run(sc.parallelize(seqs1)), 4, mine.run(sc.parallelize(seqs2)), 4)
  }

  @Test def contrastSequencesFromTwoModels(): Unit = {
    val found = sequences(contrastSequences().run())
    assertEquals(Set("1", "2", "1;2"), found.keySet)
    val (Some(c1), Some(c2)) = found("2")
    assertEquals((0.75, 1.0, 0.75, 4 / 3.0), (c1.support, c2.support, c1.growth, c2.growth))
    // <1> is mined only in class 1, so its growth there is infinite; the String run shows the
    // contrast also works with non-Int items.
    assertEquals(Double.PositiveInfinity, found("1")._1.get.growth, 0)
    val words = new PrefixSpan().setMinSupport(0.5).run(sc.parallelize(Seq(Array(Array("x"), Array("y")))))
    val strings = new ContrastPrefixSpan[String](words, 1, words, 1).run().contrastItems.collect()
    assertEquals(Set("x", "y", "x;y"), strings.map(_.item.map(_.mkString(",")).mkString(";")).toSet)
  }

  /**
   * With the raw sequences, patterns missing from class 2 are recounted there: <1> and <1><2> each
   * hold in one of four. This gives growths 3 and 2, and confidences 3/(3+1) and 2/(2+1).
   */
  @Test def contrastSequencesAgainstTheData(): Unit = {
    val found = sequences(contrastSequences().run(sc.parallelize(seqs1), sc.parallelize(seqs2)))
    val (Some(one1), Some(one2)) = found("1")
    assertEquals((0.75, 0.25, 3.0, 0.75), (one1.support, one2.support, one1.growth, one1.confidence))
    val (Some(seq1), Some(seq2)) = found("1;2")
    assertEquals((0.5, 0.25, 2.0), (seq1.support, seq2.support, seq1.growth))
    assertEquals(2 / 3.0, seq1.confidence, 1e-9)
  }

  /**
   * The second argument must occur in order, with each of its events a subset of a distinct later
   * event of the first. {1,2} cannot be split across {1} and {2}, and reordered events do not
   * match.
   */
  @Test def subsequencesKeepOrderAndEvents(): Unit = {
    val m = new ContrastPrefixSpanModel[Int](null)
    assertTrue(m.isSubseq(Array(Array(1, 2), Array(3), Array(1, 3)), Array(Array(1), Array(3))))
    assertFalse(m.isSubseq(Array(Array(1, 2), Array(3)), Array(Array(3), Array(1, 2))))
    assertFalse(m.isSubseq(Array(Array(1), Array(2)), Array(Array(1, 2))))
    assertTrue(m.isSubseq(Array(Array(1, 2), Array(3)), Array(Array(1, 2), Array(3))))
  }
}

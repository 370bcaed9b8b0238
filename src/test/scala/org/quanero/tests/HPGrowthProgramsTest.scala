/*
 * Runs the HPGrowth example programs through main at minimum support 0.3 and parses what they
 * print. The tests check maximal, closed and all frequent patterns, contrast statistics between
 * two datasets, timing rows, per-item searches, and a forest before and after a deletion.
 */
package org.quanero.tests

import org.junit.Assert._
import org.junit.Test
import org.quanero.TestSupport._

class HPGrowthProgramsTest {
  val intTransactions = Seq("1 2 3", "1 2", "1 3", "2 3 4", "1 2 3 4", "2 4")
  /**
   * Captures the comma-separated items and the frequency; the transaction ids are matched but not
   * used.
   */
  val Itemset = """itemset: (\S+) Transaction: BitSet\((.*)\) frequency: (\d+)""".r

  def itemsets(lines: Seq[String]): Seq[(Set[String], Int)] =
    lines.collect { case Itemset(is, _, f) => (items(is), f.toInt) }

  @Test def findsMaximalPatterns(): Unit = {
    val lines = runMain(FHPGrowthTest.main, textFile(transactions), "0.3")
    val patterns = lines.takeWhile(!_.startsWith("Number")).filter(_.nonEmpty).map(items).toSet
    // Every other itemset held by two of the six transactions lies inside {a,b,c} or {b,c,d}, so
    // only these two are maximal.
    assertEquals(Set(Set("a", "b", "c"), Set("b", "c", "d")), patterns)
    assertTrue(lines.contains("Number of maximal patterns: 2"))
  }

  @Test def findsClosedPatternsWithTheirSupport(): Unit = {
    val closed = Map(Set("a") -> 4, Set("b") -> 5, Set("c") -> 4, Set("a", "b") -> 3, Set("a", "c") -> 3,
      Set("b", "c") -> 3, Set("b", "d") -> 3, Set("a", "b", "c") -> 2, Set("b", "c", "d") -> 2)
    val found = itemsets(runMain(FHPGrowthAllClosed.main, textFile(transactions), "0.3"))
    // Every printed itemset must be closed with the right support, and these six must appear.
    assertTrue(found.toString, found.forall(f => closed.get(f._1) == Some(f._2)))
    assertTrue(Set(Set("a"), Set("b"), Set("c"), Set("b", "d"), Set("a", "b", "c"), Set("b", "c", "d"))
      .subsetOf(found.map(_._1).toSet))
  }

  @Test def listsEachFrequentItemsetOnce(): Unit = {
    val lines = runMain(FHPGrowthAllFrequent.main, textFile(transactions), "0.3")
    assertEquals(Map(Set("a") -> 4, Set("b") -> 5, Set("c") -> 4, Set("d") -> 3, Set("a", "b") -> 3,
      Set("a", "c") -> 3, Set("b", "c") -> 3, Set("b", "d") -> 3, Set("c", "d") -> 2, Set("a", "b", "c") -> 2,
      Set("b", "c", "d") -> 2), itemsets(lines).toMap)
    assertTrue(lines.contains("Number of all frequent patterns: 11"))
  }

  @Test def contrastsTwoDatasets(): Unit = {
    val second = Seq("a e", "b e", "a b e", "c d e", "d e", "a e")
    // Both files have six transactions. b is in 5/6 against 2/6, giving growth 2.5; c is in 4/6
    // against 1/6, giving growth 4 and confidences 4/5 and 1/5; e occurs only in the second file.
    val lines = runMain(FHPGrowthContrast.main, textFile(transactions), textFile(second), "0.3")
    // (support, growth, confidence) of each class, as printed
    def classes(set: String) = {
      // Each itemset prints once, with one {class_name: ...} block per class; the fields inside
      // are key: value pairs separated by commas and the closing brace.
      val line = lines.filter(_.startsWith(set + ", {")).ensuring(_.size == 1).head
      line.split("\\{class_name: ").tail.map { c =>
        val f = c.split(", |\\}").map(_.split(": ")).collect { case Array(k, v) => (k, v) }.toMap
        (f("support").toDouble, f("growth").toDouble, f("confidence").toDouble)
      }.toSeq
    }
    val Seq(b1, b2) = classes("(b)")
    assertEquals((5.0 / 6, 2.0 / 6), (b1._1, b2._1))
    assertEquals(2.5, b1._2, 1e-9)
    val Seq(c1, c2) = classes("(c)")
    assertEquals(4.0, c1._2, 1e-9)
    assertEquals((0.8, 0.2), (c1._3, c2._3))
    assertEquals(Seq(0.0, 1.0), classes("(e)").map(_._1))
  }

  @Test def timesTheSearch(): Unit = {
    val file = textFile(intTransactions)
    // The last line echoes the five arguments, tab-separated, and ends with a positive time.
    val row = runMain(FHPGrowthTimeTest.main, file, "0.3", "100", "2", "0.5").last.split("\t")
    assertEquals(Seq(file, "0.3", "100", "2", "0.5"), row.init.toSeq)
    assertTrue(row.last.toDouble > 0)
  }

  @Test def timesTheForestBuild(): Unit = {
    val file = textFile(intTransactions)
    val row = runMain(FHPTreeBuildTest.main, file, "0.3").last.split("\t")
    assertEquals(Seq(file, "0.3"), row.init.toSeq)
  }

  @Test def searchesEachItem(): Unit = {
    val lines = runMain(FHPGrowthTimeSearchTest.main, textFile(intTransactions), "0.3", "100", "2", "0.5")
    // The second field is 1 for items 1 and 4 and 2 for items 2 and 3, matching how many of the
    // maximal patterns {1,2,3} and {2,3,4} hold each item.
    val found = lines.map(_.split(" - ")).filter(_.length == 3).map(a => (a(0).toInt, a(1).toInt)).toMap
    assertEquals(Map(1 -> 1, 2 -> 2, 3 -> 2, 4 -> 1), found)
  }

  @Test def deletesTheSmallestNodeFromTheForest(): Unit = {
    val lines = runMain(HPTreeDeleteTest.main, textFile(intTransactions), "0.3")
    // Item 4 is the least frequent, in three of six transactions, and its leaf is gone from the
    // second JSON dump.
    assertEquals("# of HPNodes: 4", lines.head)
    val Seq(before, after) = lines.tail.filter(_.startsWith("{"))
    def leaves(json: String) = """"name":"(\d+)"""".r.findAllMatchIn(json).map(_.group(1)).toSet
    assertEquals(Set("1", "2", "3", "4"), leaves(before))
    assertEquals(Set("1", "2", "3"), leaves(after))
  }
}

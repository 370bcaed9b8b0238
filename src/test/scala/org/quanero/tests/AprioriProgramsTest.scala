/*
 * Runs the Apriori example programs through main on the shared six transactions at 0.3. The tests
 * check the printed counts, the usage message, the timing lines, and the results saved as text
 * part files or as Spark object files.
 */
package org.quanero.tests

import java.io.File

import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.Test
import org.quanero.TestSupport._
import org.quanero.fpm.FreqItemset

import scala.io.Source

class AprioriProgramsTest {
  val expected: Map[Set[String], Int] = Map(
    Set("a") -> 4, Set("b") -> 5, Set("c") -> 4, Set("d") -> 3, Set("a", "b") -> 3, Set("a", "c") -> 3,
    Set("b", "c") -> 3, Set("b", "d") -> 3, Set("c", "d") -> 2, Set("a", "b", "c") -> 2, Set("b", "c", "d") -> 2)

  def out(): String = new File(tempDir(), "out").getPath

  def savedText(dir: String): Map[Set[String], Int] = {
    // Each saved line ((items),BitSet(ids)) becomes its item set and the number of transaction
    // ids, which is that itemset's count.
    val Line = """\(\((.*)\),BitSet\((.*)\)\)""".r
    new File(dir).listFiles().filter(_.getName.startsWith("part-")).flatMap(f => Source.fromFile(f).getLines())
      .map { case Line(is, ts) => (is.split(",").toSet, ts.split(", ").length) }.toMap
  }

  def savedObjects[I](dir: String): Seq[FreqItemset[I]] = {
    val sc = SparkContext.getOrCreate()
    // Each read makes its own context and stops it again, because runMain has already stopped the
    // program's context.
    try sc.objectFile[FreqItemset[I]](dir).collect().toSeq finally sc.stop()
  }

  @Test def countsFrequentItemsets(): Unit = {
    assertEquals("11", runMain(AprioriTests.main, textFile(transactions), "0.3").last)
  }

  @Test def printsUsageOnWrongArguments(): Unit = {
    assertEquals(Seq("Expected input parameters: <filePath> <minSupport>"),
      runMain(AprioriTests.main, textFile(transactions)))
  }

  @Test def timedRunCountsEachRun(): Unit = {
    val lines = runMain(AprioriTests2.main, textFile(transactions), "0.3")
    // Four lines of 11 are expected, one per timed run, with the elapsed time printed last.
    assertEquals(4, lines.count(_ == "11"))
    assertTrue(lines.last.endsWith("ms"))
  }

  @Test def savesItemsetsAsObjects(): Unit = {
    val dir = out()
    runMain(AprioriSaveObject.main, textFile(transactions), "0.3", dir)
    assertEquals(expected, savedObjects[String](dir).map(f => (f.items.toSet, f.freq.toInt)).toMap)
  }

  @Test def savesItemsetsAsText(): Unit = {
    val dir = out()
    runMain(AprioriSaveText.main, textFile(transactions), "0.3", dir)
    assertEquals(expected, savedText(dir))
  }

  /** Records keyed with third field 1 are kept: {1}, {2} and {1,2} are frequent; 3 never is. */
  def keyedInput(): String = {
    val dir = out()
    val sc = SparkContext.getOrCreate()
    // The context is stopped before returning, so the program under test can create its own.
    try sc.parallelize(Seq(((0, 0, 1), Array(1, 2)), ((1, 0, 1), Array(1, 2)), ((2, 0, 1), Array(1)),
      ((3, 0, 0), Array(3)), ((4, 0, 2), Array(3)))).saveAsObjectFile(dir)
    finally sc.stop()
    dir
  }

  val keyedExpected = Map(Set("1") -> 3, Set("2") -> 2, Set("1", "2") -> 2)

  /**
   * At 0.6 over the three kept records an itemset needs 1.8, so two occurrences: {1} has 3, and
   * {2} and {1,2} have 2.
   */
  @Test def minesKeyedObjectFileToText(): Unit = {
    val (in, dir) = (keyedInput(), out())
    runMain(AprioriMattsFormatTextFile.main, in, "0.6", dir)
    assertEquals(keyedExpected, savedText(dir))
  }

  @Test def minesKeyedObjectFileToObjects(): Unit = {
    val (in, dir) = (keyedInput(), out())
    runMain(AprioriMattsFormatObjectFile.main, in, "0.6", dir)
    assertEquals(keyedExpected, savedObjects[Int](dir).map(f => (f.items.map(_.toString).toSet, f.freq.toInt)).toMap)
  }

  @Test def printsAssociationRules(): Unit = {
    val lines = runMain(AprioriRules.main, textFile(transactions), "0.3", "0.7")
    // Rule lines are tab-separated, with the confidence first and the antecedent and consequent in
    // fields 1 and 3; the two-item antecedent may print as c,d or d,c.
    val rules = lines.filter(_.contains("=>")).map(_.split("\t")).map(r => (r(1), r(3), r(0))).toSet
    assertEquals(Set(("(d)", "(b)", "1.0"), ("(a)", "(b)", "0.75"), ("(a)", "(c)", "0.75"),
      ("(c)", "(a)", "0.75"), ("(c)", "(b)", "0.75")), rules.filter(_._1.length == 3))
    assertEquals(Set("(b)"), rules.filter(r => Set("(c,d)", "(d,c)")(r._1)).map(_._2))
    assertEquals("6", lines.last)
  }
}

/*
 * Runs Temporal_Mining end to end on five event sequences in a JSON file and decodes its saved
 * object files to check the mined sequences. It also tests the vector and pairing helpers, using
 * Temporal_Mining's own SparkContext.
 */
package org.quanero.fpm

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.{AfterClass, Test}
import org.quanero.TestSupport.tempDir

object TemporalMiningTest {
  @AfterClass def stop(): Unit = Temporal_Mining.sc.stop()
}

class TemporalMiningTest {
  import Temporal_Mining.sc

  // five transactions of events; at 0.4 a pattern needs 2 transactions
  def input(): File = {
    val dir = tempDir()
    new File(dir, "input").mkdir()
    Files.write(new File(dir, "input/input.json").toPath, ("""[[["a"],["b"],["c"]], [["a"],["b"]],""" +
      """ [["a","b"],["c"]], [["c"]], [["a"],["b"],["c"]]]""").getBytes("UTF-8"))
    dir
  }

  /** The sequences saved under dir, as item names, with the transactions that hold them. */
  def sequences(dir: File): Map[Seq[Set[String]], Set[Int]] = {
    // ItemVector stores (name, id) and ItemSetHash stores (itemset, id); swapping them gives id
    // lookups, so each saved sequence of itemset ids decodes to sets of item names.
    val items = sc.objectFile[(String, Int)](dir + "/ItemVector").collect().map(_.swap).toMap
    val itemSets = sc.objectFile[(Vector[Int], Int)](dir + "/ItemSetHash").collect().map(_.swap).toMap
    sc.objectFile[(Vector[Int], Vector[(Int, Vector[Vector[Int]])])](dir + "/Sequences/*").collect()
      .map(s => (s._1.map(i => itemSets(i).map(items).toSet).toSeq, s._2.map(_._1).toSet)).toMap
  }

  val expected = Map(
    Seq(Set("a"), Set("b")) -> Set(0, 1, 4), Seq(Set("a"), Set("c")) -> Set(0, 2, 4),
    Seq(Set("b"), Set("c")) -> Set(0, 2, 4), Seq(Set("a"), Set("b"), Set("c")) -> Set(0, 4))

  @Test def runMinesItemsetsThenSequences(): Unit = {
    val dir = input()
    Temporal_Mining.run(Vector((dir.getPath, 0.4)))
    val itemsets = sc.objectFile[(Vector[Int], Vector[(Int, Int)])](dir + "/ItemSets/*").collect()
    // a and b both occur in transactions 0,1,2,4 and c occurs in 0,2,3,4, so only two distinct
    // transaction sets appear; {a,b} occurs together only once.
    assertEquals(Set(1), itemsets.map(_._1.size).toSet)
    assertEquals(Set(Set(0, 1, 2, 4), Set(0, 2, 3, 4)), itemsets.map(_._2.map(_._1).toSet).toSet)
    assertEquals(expected, sequences(dir))

    // runTempriori starts again from the itemsets that run saved in the same directory
    Temporal_Mining.runTempriori(Vector((dir.getPath, 0.4)))
    assertEquals(expected, sequences(dir))
  }

  @Test def sequenceHelpers(): Unit = {
    // insertAt places the value at the index, or appends it when the index is past the end; dropAt
    // removes the element at the index.
    assertEquals(Vector(1, 2, 3), Temporal_Mining.insertAt(Vector(1, 3), 1, 2))
    assertEquals(Vector(1, 3, 9), Temporal_Mining.insertAt(Vector(1, 3), 5, 9))
    assertEquals(Vector(4, 6), Temporal_Mining.dropAt(Vector(4, 5, 6), 1))
    assertEquals(3, Temporal_Mining.completeGraph(Vector(1, 2, 3)))
    // events 0..3 with maxSeqLen 4 and maxGap 0: pairs at most two events apart
    val pairs = Temporal_Mining.initL2((7, Vector((0, Vector(10)), (1, Vector(11)), (2, Vector(12)), (3, Vector(13)))))
    // Each pair holds its two items and the sequence id with both event positions; of the six
    // possible pairs only events 0 and 3 are left out.
    assertEquals(Vector((Vector(10, 11), (7, Vector(0, 1))), (Vector(10, 12), (7, Vector(0, 2))),
      (Vector(11, 12), (7, Vector(1, 2))), (Vector(11, 13), (7, Vector(1, 3))), (Vector(12, 13), (7, Vector(2, 3)))),
      pairs)
  }
}

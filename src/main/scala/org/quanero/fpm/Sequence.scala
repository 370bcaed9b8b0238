/*
 * Mines frequent itemsets and then frequent time-ordered sequences of those itemsets from JSON
 * transactions, using Spark. Each transaction is a list of events, and each event is a list of
 * item names. The flow has four stages: items are numbered, then Apriori grows itemsets one item
 * per level, then the saved itemsets are numbered, and then Tempriori grows sequences one element
 * per level. Every level is written under the run directory held in dir. The shared mutable fields
 * (sc, dir, minSupportCount, objectsPerPartition) must be set by spm or spmTempriori before the
 * recursive stages read them.
 */
package org.quanero.fpm

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.rdd.RDD
import org.apache.hadoop.fs.Path

import scala.annotation.tailrec

import scala.util.parsing.json._

object Temporal_Mining extends Serializable {
  val conf = new SparkConf()
  /**
   * Created when the object is first touched, and shared by every method here.
   */
  var sc = new SparkContext(conf)
  var dir = ""
  var minSupport = 0.45 // default value
  /**
   * Support is counted in distinct transactions, never events; spm and spmTempriori derive it from
   * minSupport for each run.
   */
  var minSupportCount = 0
  /**
   * Target number of records per partition when each level is repartitioned before recursing.
   */
  var objectsPerPartition = 200
  /**
   * maxGap and maxSeqLen are read only by initL2, to size the window of event pairs.
   */
  var maxGap = 0
  var maxSeqLen = 4

  def mapTextToSequences(fp: String) = {

    // The whole file is collected to the driver, and its lines are joined with no separator before
    // parsing.
    val json = sc.textFile(fp).collect()

    // parse json text into Vector of ((transactionID, items))
    val parsed = JSON.parseFull(json.mkString("")).toVector(0).asInstanceOf[List[List[List[String]]]]
    // Transaction IDs are list positions and event numbers are positions within a transaction. For
    // example, [[["a"],["b","c"]]] gives (0, Vector((0, Vector(a)), (1, Vector(b, c)))).
    sc.parallelize(parsed.zipWithIndex.map(a => (a._2, a._1.toVector.zipWithIndex.map(b => (b._2, b._1.toVector)))))
    //input: RDD[(trans ID, Vector[event #, Vector[item]])]
    //output: RDD[(Int, Vector[(Int, Vector[String])])]
  }

  def mapItemsToInts(k: RDD[(Int, Vector[(Int, Vector[String])])]) = {
    // Distinct items are numbered on the driver; the numbering depends on Set order, so it is kept
    // in ItemVector for decoding.
    val itemHash = k.flatMap(a => a._2.flatMap(b => b._2)).collect.toSet.toVector.zipWithIndex.toMap
    sc.parallelize(itemHash.toVector).saveAsObjectFile(dir + "/ItemVector")
    k.map(a => (a._1, a._2.map(b => (b._1, b._2.map(itemHash(_))))))
    //input: RDD[(Int, Vector[(Int, Vector[String])])]
    //output: RDD[(Int, Vector[(Int, Vector[Int])])]
  }

  def mapItemSetsToInts(k: RDD[(Vector[Int], Vector[(Int, Int)])]) = {
    // Each distinct itemset of any size gets one Int; itemsets keep their sizes across levels, so
    // keys do not collide.
    val itemSetHash = k.map(_._1).collect.toSet.toVector.zipWithIndex.toMap
    sc.parallelize(itemSetHash.toVector).saveAsObjectFile(dir + "/ItemSetHash")
    k.map(a => (itemSetHash(a._1), a._2))
    //input: RDD[(Vector[Int], Vector[(Int, Int)])]
    //output: RDD[(Int, Vector[(Int, Int)])]
  }

  /**
   * Inserts v before index pos, for example insertAt(Vector(5,7), 1, 9) = Vector(5,9,7); a pos
   * past the end appends.
   */
  def insertAt(k: Vector[Int], pos: Int, v: Int) = {
    ((k.slice(0, pos) :+ v) ++ k.slice(pos, k.size))
  }

  /**
   * dropAt(Vector(5,9,7), 1) = Vector(5,7).
   */
  def dropAt(k: Vector[Int], i: Int) = {
    k.slice(0, i) ++ k.slice(i + 1, k.size)
  }

  def preFanOut(keyValues: RDD[(Int, Vector[(Int, Vector[Int])])]) = {
    // Builds one-item itemsets, each with its distinct (transaction, event) occurrences.
    keyValues.flatMap(f => f._2.flatMap(v => v._2.map(x => (Vector(x), (f._1, v._1))))).groupByKey().map(f => (f._1, f._2.toSet.toVector))
    //input: RDD[(Int, Vector[(Int, Vector[Int])])]
    //output1: RDD[(Vector[Int], Vector[(Int, Int)])]
  }

  /**
   * Lists each chunk pair that contains chunk, ordered (low, high); for chunk 1 of 3 it gives
   * (0,1),(1,1),(1,2). An off-diagonal pair is therefore emitted by both of its chunks, and a
   * diagonal pair by one.
   */
  def getChunkPairs(chunk: Int, numChunks: Int) = {
    var l = Vector[(Int, Int)]()
    for (i <- 0 until numChunks) {
      if (i < chunk)
        l = l :+ (i, chunk)
      else
        l = l :+ (chunk, i)
    }
    l
  }

  def mapToNode(keyValues: RDD[(Vector[Int], Vector[(Int, Int)])]) = {
    // With 10 partitions this gives ceil(sqrt(10)) = 4 chunks, and so 10 chunk pairs.
    val numChunks = Math.ceil(Math.sqrt(keyValues.partitions.size)).toInt

    // Records land in random chunks. Grouping by chunk pair yields the two chunk vectors for (a,b)
    // with a<b, and the single vector for (a,a), so every two records meet in exactly one pair.
    keyValues.map(i => (util.Random.nextInt(numChunks), i)).groupByKey().
      flatMap(c => getChunkPairs(c._1, numChunks).map(n => (n, c._2.toVector))).
      groupByKey().map(f => (f._1, f._2.toVector))
  }

  // Apriori pairwise union
  def pairwiseUnion(chunkPair: (Vector[(Vector[Int], Vector[(Int, Int)])], Vector[(Vector[Int], Vector[(Int, Int)])])) = {
    chunkPair._1.flatMap(a => chunkPair._2.map(b => {
      val nis = a._1.toSet.union(b._1.toSet)
      // All itemsets of one level have the same size, so a union one item larger means the two
      // share all but one item. {1,2} and {1,3} give {1,2,3}, kept only where both occur in the
      // same transaction and event.
      if (nis.size == a._1.size + 1) {
        (nis.toVector.sortWith(_ < _), a._2.toSet.intersect(b._2.toSet).toVector)
      }
      else
        (Vector[Int](), Vector[(Int, Int)]())
    }).filterNot(_._2.isEmpty))
  }

  def selfwiseUnion(A: Vector[(Vector[Int], Vector[(Int, Int)])]) = {
    var output = Vector[(Vector[Int], Vector[(Int, Int)])]()
    // Starting j at i lets the i==j case fall through the size check; with fewer than two itemsets
    // no pair is tried.
    for (i <- 0 until A.size - 1;
         j <- i until A.size) {
      val nis = A(i)._1.toSet.union(A(j)._1.toSet)
      if (nis.size == A(i)._1.size + 1) {
        val ntl = A(i)._2.toSet.intersect(A(j)._2.toSet)
        if (ntl.isEmpty == false)
          output = output :+ (nis.toVector.sortWith(_ < _), ntl.toVector)
      }
    }
    output
  }

  /**
   * Takes a shared core sequence and the one-occurrence entries (position removed, element
   * removed, transaction with event indices). Two entries from the same transaction are joined
   * back into longer candidate sequences, each with its aligned event-index vectors.
   */
  def pairwiseCandidateGeneration(k: (Vector[Int], Vector[(Int, Int, Vector[(Int, Vector[Vector[Int]])])])) = {
    var temp = Vector[(Vector[Int], Vector[(Int, Vector[Vector[Int]])])]()
    for (i <- 0 until k._2.size - 1;
         j <- i + 1 until k._2.size) {

      // After fan-out in joinSeq each entry has one transaction, so this is 1 when both share it
      // and 0 otherwise.
      val frequency = k._2(i)._3.map(_._1).toSet.&(k._2(j)._3.map(_._1).toSet).size

      if (frequency >= 1) {
        //figure out how to join (i and j), (j and i)
        //O.w., we are just repeating the loop

        val set1 = k._2(i)._3.toVector
        val set2 = k._2(j)._3.toVector

        // When both elements were removed at the same position, their order is unknown, so both
        // orders become candidates.
        if (k._2(i)._1 == k._2(j)._1) {
          val hash1: Map[Int, Vector[Vector[Int]]] = set1.toMap
          val hash2: Map[Int, Vector[Vector[Int]]] = set2.toMap

          // Core [5], both removed at position 1, elements 7 (from i) and 9 (from j): newSeq1 is
          // [5,9,7] and newSeq2 is [5,7,9].
          val newSeq1 = insertAt(insertAt(k._1, k._2(i)._1, k._2(i)._2), k._2(j)._1, k._2(j)._2)
          val newSeq2 = insertAt(insertAt(k._1, k._2(j)._1, k._2(j)._2), k._2(i)._1, k._2(i)._2)

          val newSet1 = (for (v <- 0 until set1.size) yield {
            for (w <- 0 until set1(v)._2.size) yield {
              (set1(v)._1, (for (x <- 0 until hash2(set1(v)._1).size) yield {
                // Takes i's full event vector and inserts j's event index at j's position. The
                // indices then line up with newSeq1; the lookup succeeds because both entries
                // share the transaction.
                insertAt(set1(v)._2(w), k._2(j)._1, hash2(set1(v)._1)(x)(k._2(j)._1))
              }).toVector)
            }
          }).flatMap(y => y).toVector

          val newSet2 = (for (v <- 0 until set2.size) yield {
            for (w <- 0 until set2(v)._2.size) yield {
              (set2(v)._1, (for (x <- 0 until hash1(set2(v)._1).size) yield {
                insertAt(set2(v)._2(w), k._2(i)._1, hash1(set2(v)._1)(x)(k._2(i)._1))
              }).toVector)
            }
          }).flatMap(y => y).toVector

          temp = temp :+ (newSeq1, newSet1)
          temp = temp :+ (newSeq2, newSet2)
        }
        else {

          // Inserting the larger position first keeps it valid. Core [5], i = 7 at position 1 and
          // j = 9 at position 0 give [5,7] and then [9,5,7].
          if (k._2(i)._1 > k._2(j)._1) {
            val hash2: Map[Int, Vector[Vector[Int]]] = set2.toMap

            val newSeq1 = insertAt(insertAt(k._1, k._2(i)._1, k._2(i)._2), k._2(j)._1, k._2(j)._2)

            val newSet1 = (for (v <- 0 until set1.size) yield {
              for (w <- 0 until set1(v)._2.size) yield {
                (set1(v)._1, (for (x <- 0 until hash2(set1(v)._1).size) yield {
                  insertAt(set1(v)._2(w), k._2(j)._1, hash2(set1(v)._1)(x)(k._2(j)._1))
                }).toVector)
              }
            }).flatMap(y => y).toVector

            temp = temp :+ (newSeq1, newSet1)
          }
          else {
            val hash1: Map[Int, Vector[Vector[Int]]] = set1.toMap

            // Mirror of the case above, with j's position the larger one.
            val newSeq2 = insertAt(insertAt(k._1, k._2(j)._1, k._2(j)._2), k._2(i)._1, k._2(i)._2)
            val newSet2 = (for (v <- 0 until set2.size) yield {
              for (w <- 0 until set2(v)._2.size) yield {
                (set2(v)._1, (for (x <- 0 until hash1(set2(v)._1).size) yield {
                  insertAt(set2(v)._2(w), k._2(i)._1, hash1(set2(v)._1)(x)(k._2(i)._1))
                }).toVector)
              }
            }).flatMap(y => y).toVector

            temp = temp :+ (newSeq2, newSet2)
          }

        }
      }
    }
    temp
  }

  @tailrec
  def Apriori(input: RDD[(Vector[Int], Vector[(Int, Int)])]): Unit = {
    /*
     * input: rdd of (itemset, (transaction ID, event ID))
     * itemset: Vector that contains the item IDs in an itemset
     * transaction ID: transaction ID where the itemset exists
     * event ID: event ID where the itemset exists
     * output: nothing is returned, but (itemset, (transaction ID, event ID)) is written to file
     */
    val data = mapToNode(input)

    val pairs = data.flatMap(cp => if (cp._1._1 == cp._1._2) selfwiseUnion(cp._2(0)) else pairwiseUnion((cp._2(0), cp._2(1))))

    // The same union comes from several pairs, for example {1,2}+{1,3} and {1,2}+{2,3}, so
    // occurrences are merged and deduplicated.
    val uniques = pairs.reduceByKey(_ ++ _).map(f => (f._1, f._2.toSet.toVector))

    val supportFilter = uniques.filter(x => x._2.map(_._1).toSet.size >= minSupportCount)

    val supportFilterCount = supportFilter.count()
    if (supportFilterCount > 0) {
      supportFilter.saveAsObjectFile(dir + "/ItemSets/Items" + supportFilter.first()._1.size)
      // For example, 450 itemsets at 200 per partition give 3 partitions; a positive count always
      // gives at least one.
      Apriori(supportFilter.repartition((supportFilterCount / objectsPerPartition.toFloat).ceil.toInt))
    }
  }

  def isIncreasing(k: Vector[Int]) = {
    (for (i <- 1 until k.size) yield k(i) > k(i - 1)).reduce(_ && _)
  }

  def joinSeq(k: RDD[(Vector[Int], Vector[(Int, Int, Vector[(Int, Vector[Vector[Int]])])])]) = {
    // Gathers every sequence that shares a core, then splits occurrences so that each entry
    // carries one transaction and one event vector.
    val fan = k.reduceByKey(_ ++ _).map(d => (d._1, d._2.flatMap(a => a._3.flatMap(b => b._2.map(c => (a._1, a._2, Vector((b._1, Vector(c))))))))) //RDD[(Vector[Int], Vector[(Int, Int, Vector[(Int, Vector[Vector[Int]])])])]
    val candidates = fan.flatMap(a => pairwiseCandidateGeneration(a)).reduceByKey(_ ++ _).
      map(a => (a._1, a._2.groupBy(_._1).map(k => (k._1, k._2.map(_._2).toVector.reduce(_ ++ _))).toVector)).
      map(a => (a._1, a._2.map(f => (f._1, f._2.map(b => (b, 1)).groupBy(_._1).map(k => (k._1, k._2.map(_._2).toVector.reduce(_ + _))).toVector))))

    // completeGraph(n) = n(n-1)/2, which is the number of pairs of deletion positions; a length-3
    // candidate needs 3 hits. Event indices must also rise, and the number of transactions left
    // must meet minSupportCount.
    candidates.map(a => (a._1, a._2.map(b => (b._1, b._2.filter(c => c._2 >= completeGraph(a._1) && isIncreasing(c._1)))).filter(c => c._2.size > 0))).
      filter(c => c._2.size >= minSupportCount).
      map(a => (a._1, a._2.map(b => (b._1, b._2.map(_._1)))))
  }

  @tailrec
  def Tempriori(k: RDD[(Vector[Int], Vector[(Int, Vector[Vector[Int]])])]): Unit = {

    // Each length-n sequence yields n cores, one for each deleted position, tagged with that
    // position and element. Two sequences that share a core differ in one element.
    val deletions = k.flatMap(a => (for (i <- 0 until a._1.size) yield {
      val t = a._1.toVector

      (dropAt(t, i), Vector((i, t(i), a._2)))
    })
    )

    val supportFilter = joinSeq(deletions)

    val supportFilterCount = supportFilter.count()

    if (supportFilterCount > 0) {
      supportFilter.saveAsObjectFile(dir + "/Sequences/L" + supportFilter.first()._1.size)
      Tempriori(supportFilter.repartition((supportFilterCount / objectsPerPartition.toFloat).ceil.toInt))
    }
  }

  def initL2(f: (Int, Vector[(Int, Vector[Int])])) = {
    var temp = Vector[(Vector[Int], (Int, Vector[Int]))]()

    // With the defaults maxSeqLen 4 and maxGap 0 this is 3*1-1 = 2. Each event pairs only with the
    // next two events in the sorted list, which counts positions and not raw event numbers.
    val virtualGap = (maxSeqLen - 1) * (maxGap + 1) - 1

    for (i <- 0 until f._2.size - 1;
         j <- i + 1 until Math.min(f._2.size, i + virtualGap + 1)) {
      for (a <- f._2(i)._2;
           b <- f._2(j)._2) {
        // Every itemset of the earlier event is paired with every itemset of the later one,
        // keeping both event numbers.
        temp = temp :+ (Vector(a, b), (f._1, Vector(f._2(i)._1, f._2(j)._1)))
      }
    }
    temp
  }

  /**
   * Gives the same cross pairs as initL2 over all later positions with no window, and keeps only
   * the transaction ID.
   */
  def lengthTwoSequences(f: (Int, Vector[Vector[Int]])) = {
    var temp = Vector[(Vector[Int], Int)]()

    for (i <- 0 until f._2.size - 1;
         j <- i + 1 until f._2.size) {
      for (a <- f._2(i);
           b <- f._2(j)) {
        temp = temp :+ (Vector(a, b), f._1) //(sequence, transaction ID)
      }
    }
    temp
  }

  // helper functions
  def completeGraph(k: Vector[Int]) = {
    (k.size - 1) * k.size / 2
  }

  def spm(dir: String, minSupport: Double) {
    this.dir = dir
    this.minSupport = minSupport
    objectsPerPartition = 200
    // read aggregated data into RDD
    val raw = mapTextToSequences(dir + "/input/input.json") // RDD[(transaction ID, Vector[(event #, Vector[item])])]

    // calculate minSupportCount
    val transCount = raw.count
    // For example, 10 transactions at 0.45 give ceil(4.5) = 5.
    minSupportCount = math.ceil(transCount * minSupport).toInt
    println("\n\n\n\n\n" + minSupportCount + "\n\n\n\n\n")

    // convert item names to Ints, write map to file
    val clean = mapItemsToInts(raw) // RDD[(Int, Vector[(Int, Vector[Int])])]

    val fan = preFanOut(clean)

    // Keys are already unique after preFanOut, so this only deduplicates occurrences again.
    val uniques = fan.reduceByKey(_ ++ _).map(f => (f._1, f._2.toSet.toVector))

    val supportFilter = uniques.filter(x => x._2.map(_._1).toSet.size >= minSupportCount)

    var supportFilterCount = supportFilter.count()

    if (supportFilterCount > 0) {
      supportFilter.saveAsObjectFile(dir + "/ItemSets/Items" + supportFilter.first()._1.size)
      Apriori(supportFilter.repartition((supportFilterCount / objectsPerPartition.toFloat).ceil.toInt))
    }
    // Reads every itemset level in the directory, including any left by earlier runs.
    val freqs = sc.objectFile[(Vector[Int], Vector[(Int, Int)])](dir + "/ItemSets/*/*")
    val cleanFreqs = mapItemSetsToInts(freqs) // RDD[(Vector[Int], Vector[(Int, Int)])] => RDD[(Int, Vector[(Int, Int)])]

    // create L2: length 2 sequential patterns
    // filter for minSup
    // save L2 to file
    val c1 = cleanFreqs.flatMap(f => f._2.map(k => (k._1, (k._2, f._1)))). // RDD[(TID, (Item, IS))]
      groupByKey(). // RDD[(TID, Iterable[(Item, IS)])]
      map(f => (f._1, f._2.groupBy(_._1).map(k => (k._1, k._2.map(_._2).toVector)).toVector)) // RDD[(TID, Vector[(Item, Vector[IS])])

    // Events are sorted so that initL2 pairs only earlier with later ones.
    val c2 = c1.map(f => (f._1, f._2.sortWith(_._1 < _._1))) // RDD[(TID, Vector[(Item, Vector[IS])])

    val candidates = c2.flatMap(f => initL2(f)) // (Vector(IS1, IS2), (TID, Vector(Item1, Item2)))

    // Per candidate, event pairs are grouped by transaction, and support is the number of
    // transactions.
    val supportFilter1 = candidates.groupByKey.map(a => (a._1, a._2.toVector.groupBy(_._1).
      map(k => (k._1, k._2.map(_._2)))
      .toVector)).filter(_._2.size >= minSupportCount)

    supportFilterCount = supportFilter1.count()
    if (supportFilterCount > 0) {
      supportFilter1.saveAsObjectFile(dir + "/Sequences/L" + supportFilter1.first()._1.size)
      Tempriori(supportFilter1.repartition((supportFilterCount / objectsPerPartition.toFloat).ceil.toInt))
    }
  }

  /**
   * Repeats only the sequence stages of spm over stored itemsets, using smaller partitions (150
   * per partition).
   */
  def spmTempriori(dir: String, minSupport: Double) {
    this.dir = dir
    this.minSupport = minSupport
    objectsPerPartition = 150
    // read aggregated data into RDD
    val raw = mapTextToSequences(dir + "/input/input.json") // RDD[(transaction ID, Vector[(event #, Vector[item])])]

    // calculate minSupportCount
    val transCount = raw.count
    minSupportCount = math.ceil(transCount * minSupport).toInt

    // Reads itemsets written by an earlier spm run on the same directory. Nothing here creates
    // them; the itemset hash and sequences that run wrote are written again, so they are removed.
    val fs = new Path(dir).getFileSystem(sc.hadoopConfiguration)
    for (out <- Seq("/ItemSetHash", "/Sequences")) fs.delete(new Path(dir + out), true)
    val freqs = sc.objectFile[(Vector[Int], Vector[(Int, Int)])](dir + "/ItemSets/*/*")
    val cleanFreqs = mapItemSetsToInts(freqs) // RDD[(Vector[Int], Vector[(Int, Int)])] => RDD[(Int, Vector[(Int, Int)])]

    // create L2: length 2 sequential patterns
    // filter for minSup
    // save L2 to file

    val c1 = cleanFreqs.flatMap(f => f._2.map(k => (k._1, (k._2, f._1)))). //RDD[(TID, (Item, IS))]
      groupByKey(). //RDD[(TID, Iterable[(Item, IS)])]
      map(f => (f._1, f._2.groupBy(_._1).map(k => (k._1, k._2.map(_._2).toVector)).toVector)) //RDD[(TID, Vector[(Item, Vector[IS])])

    val c2 = c1.map(f => (f._1, f._2.sortWith(_._1 < _._1))) //RDD[(TID, Vector[(Item, Vector[IS])])

    val candidates = c2.flatMap(f => initL2(f)) //(Vector(IS1, IS2), (TID, Vector(Item1, Item2)))

    val supportFilter1 = candidates.groupByKey.map(a => (a._1, a._2.toVector.groupBy(_._1).
      map(k => (k._1, k._2.map(_._2)))
      .toVector)).filter(_._2.size >= minSupportCount)

    val supportFilterCount = supportFilter1.count()
    if (supportFilterCount > 0) {
      supportFilter1.saveAsObjectFile(dir + "/Sequences/L" + supportFilter1.first()._1.size)
      Tempriori(supportFilter1.repartition((supportFilterCount / objectsPerPartition.toFloat).ceil.toInt))
    }
  }

  // input: (directory path, minSupport)
  def run(input: Vector[(String, Double)]) {
    for (a <- input) {
      // Each directory is a separate run, and each run resets dir, minSupport and minSupportCount.
      spm(a._1, a._2)
    }
  }

  // input: (directory path, minSupport)
  def runTempriori(input: Vector[(String, Double)]) {
    for (a <- input) {
      // Each run rereads that directory's saved itemsets.
      spmTempriori(a._1, a._2)
    }
  }

}

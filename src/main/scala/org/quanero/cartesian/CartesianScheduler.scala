package org.quanero.cartesian

import scala.reflect.ClassTag

import org.apache.spark.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel

/**
  *
  * Abstracts the logic of iterating over a Cartesian product into user-defined versions of getPairwise and getSelfwise,
  * and handles the Spark logistics of scheduling these calculations as a flatmap over an RDD.
  *
  * The optional sharding factor allows the user to increase the number of partitions, trading off network I/O for a
  * lower memory overhead per task, and the optional filter allows the user to immediately discard some results to
  * alleviate the memory overhead of collecting results.
  *
  * Note that the number of chunks is approximate, as we have to divide elements amongst chunks randomly to (attempt to)
  * avoid data skew.  Elements are not guaranteed to be spread evenly; the expected number of elements per chunk is the
  * total number of elements divided by the number of chunks.
  *
  * @param shardingFactor the number of tasks per partition, increased by increasing number of chunks
  *
  * @example
  * {{{
  *
  *   val scheduler = new CartesianScheduler()
  *   scheduler.run(rdd1, rdd2, (i: MyObj, j: MyObj) => (i.id, j.id)) == rdd1.cartesian(rdd2).map(i,j => i.id, j.id)
  *
  *   val scheduler = new CartesianScheduler(4)
  *   scheduler.run(rdd1, rdd2, (i: MyObj, j: MyObj) => if (i.id < j.id) null else (i.id, j.id), (a: Any) => a != null) ==
  *     rdd1.cartesian(rdd2).filter(a => a.id1 >= a.id2).map(_, _.id)
  *
  * }}}
  *
  *
  */

class CartesianScheduler (var shardingFactor: Int) extends Logging with Serializable {

  def this() = this(1)

  def mapToChunk[I: ClassTag](keyValues: RDD[I], numChunks: Int) : RDD[(Int, Iterable[I])] = {
    // Each element goes to a uniformly random chunk in [0, numChunks), so chunk sizes vary and
    // some chunks may stay empty.
    keyValues.map { i => (scala.util.Random.nextInt(numChunks), i) }.groupByKey()
  }

  def getNumChunks[I: ClassTag](keyValues: RDD[I], collectionSize: Long) = {
    // Chooses n so that the n(n-1)/2 distinct chunk pairs cover at least partitions ×
    // shardingFactor tasks. Example: 4 partitions with factor 1 gives ceil(0.5 + sqrt(8.25)) = 4
    // chunks, which is 6 pairs.
    val numEdgesInverse = Math.ceil(0.5 + Math.sqrt(0.25 + 2 * keyValues.partitions.length * shardingFactor)).toInt
    // Capped at the element count so there are never more chunks than elements.
    Math.min(numEdgesInverse, collectionSize.toInt)
  }

  /**
   * For chunk c, emits (min, max) with every chunk. Each cross pair key is therefore produced once
   * from each end, and (c, c) once. Example: chunk 2 of 4 gives (0,2), (1,2), (2,2), (2,3).
   */
  def getChunkPairs(chunk: Int, numChunks: Int) : Iterable[(Int,Int)] = {
    (0 until numChunks).map(i => if (i < chunk) (i, chunk) else (chunk, i))
  }

  /**
   * Second-input chunks are shifted by numChunks1 so their keys never coincide with first-input
   * chunks. Each first-input chunk pairs with every second-input chunk.
   */
  def getBipartiteChunkPairs(chunk: Int, numChunks1: Int, numChunks2: Int, dataToggle: Boolean) : Iterable[(Int,Int)] = {
    if (dataToggle) (0 until numChunks2).map(i => (chunk, i + numChunks1))
    else (0 until numChunks1).map(i => (i, chunk + numChunks1))
  }

  /**
   * A key whose Set has one member is a self pair. A cross pair is kept only when both chunks
   * contributed a group. Chunks that received no elements are absent after grouping, which leaves
   * one group, so those pairs are dropped.
   */
  def mapUsingChunks[I: ClassTag](keyValues: RDD[(Int, Iterable[I])], numChunks: Int): RDD[(Set[Int], Iterable[Iterable[I]])] = {
    keyValues.flatMap { chunk =>
      getChunkPairs(chunk._1, numChunks).map(a => (a, chunk._2))
    }.groupByKey().map(a => (collection.immutable.Set(a._1._1, a._1._2), a._2))
      .filter(x => x._1.size == 1 || x._2.size == 2)
  }

  /**
   * Because of that offset every key Set has two members, so the filter keeps only pairs whose two
   * sides are both non-empty. groupByKey gives no order, so each group is tagged with its input and
   * the first input's group is put first.
   */
  def mapUsingChunks[I: ClassTag](keyValues1: RDD[(Int, Iterable[I])], keyValues2: RDD[(Int, Iterable[I])],
                                  numChunks1: Int, numChunks2: Int): RDD[(Set[Int], Iterable[Iterable[I]])] = {
    keyValues1.flatMap { chunk =>
      getBipartiteChunkPairs(chunk._1, numChunks1, numChunks2, true).map(a => (a, (1, chunk._2)))
    }.union(keyValues2.flatMap { chunk =>
      getBipartiteChunkPairs(chunk._1, numChunks1, numChunks2, false).map(a => (a, (2, chunk._2)))
    }).groupByKey().map(a => (collection.immutable.Set(a._1._1, a._1._2), a._2.toVector.sortBy(_._1).map(_._2): Iterable[Iterable[I]]))
      .filter(x => x._1.size == 1 || x._2.size == 2)
  }

  def getPairwise[I, T](chunkPair: (Iterable[I], Iterable[I]), function: (I, I) => T) : Iterable[T] = {
    chunkPair._1.flatMap(a => chunkPair._2.map(b => function(a,b)))
  }

  def getSelfwise[I: ClassTag, T: ClassTag](chunk: Iterable[I], function: (I, I) => T) : Iterable[T] = {
    // Only i < j pairs are formed, so an element is never paired with itself and each unordered
    // pair appears once. Chunks of zero or one element yield nothing.
    val a = chunk.toVector
    (0 until a.size - 1).flatMap(i => (i + 1 until a.size).map(j => function(a(i), a(j))))
  }

  def getPairwise[I, T](chunkPair: (Iterable[I], Iterable[I]), function: (I, I) => T, internalFilter: T => Boolean) : Iterable[T] = {
    chunkPair._1.flatMap(a => chunkPair._2.map(b => function(a,b))).filter(internalFilter)
  }

  def getSelfwise[I: ClassTag, T: ClassTag](chunk: Iterable[I], function: (I, I) => T, internalFilter: T => Boolean) : Iterable[T] = {
    val a = chunk.toVector
    (0 until a.size - 1).flatMap(i => (i + 1 until a.size).map(j => function(a(i), a(j)))).filter(internalFilter)
  }

  // Bipartite Cartesian
  def run[I: ClassTag, T: ClassTag](input1: RDD[I], input2: RDD[I], function: (I, I) => T): RDD[T] = {
    // Persisted because the input is read twice, first by count and then by the chunking.
    input1.persist(StorageLevel.MEMORY_AND_DISK)
    val size1 = input1.count
    val numChunks1 = getNumChunks(input1, size1)
    val data1 = mapToChunk(input1, numChunks1)
    input2.persist(StorageLevel.MEMORY_AND_DISK)
    val size2 = input2.count
    val numChunks2 = getNumChunks(input2, size2)
    val data2 = mapToChunk(input2, numChunks2)

    val chunked = mapUsingChunks(data1, data2, numChunks1, numChunks2)

    chunked.flatMap { a => getPairwise((a._2.head,a._2.last),function)}
  }

  // Monopartite Cartesian
  def run[I: ClassTag, T: ClassTag](input: RDD[I], function: (I, I) => T): RDD[T] = {
    input.persist(StorageLevel.MEMORY_AND_DISK)
    val size = input.count
    val numChunks = getNumChunks(input, size)
    val data = mapToChunk(input, numChunks)

    val chunked = mapUsingChunks(data, numChunks)

    chunked.flatMap { cp =>
      // Self pairs hold a single group and are paired internally. Other keys hold two groups and
      // are crossed.
      if (cp._1.size == 1) getSelfwise(cp._2.head, function)
      else getPairwise((cp._2.head,cp._2.last),function)
    }
  }

  // Bipartite Cartesian with filtering
  def run[I: ClassTag, T: ClassTag](input1: RDD[I], input2: RDD[I], function: (I, I) => T, internalFilter: T => Boolean): RDD[T] = {
    input1.persist(StorageLevel.MEMORY_AND_DISK)
    val size1 = input1.count
    val numChunks1 = getNumChunks(input1, size1)
    val data1 = mapToChunk(input1, numChunks1)
    input2.persist(StorageLevel.MEMORY_AND_DISK)
    val size2 = input2.count
    val numChunks2 = getNumChunks(input2, size2)
    val data2 = mapToChunk(input2, numChunks2)

    val chunked = mapUsingChunks(data1, data2, numChunks1, numChunks2)

    chunked.flatMap {a => getPairwise((a._2.head, a._2.last), function, internalFilter)}
  }

  // Monopartite Cartesian with filtering
  def run[I: ClassTag, T: ClassTag](input: RDD[I], function: (I, I) => T, internalFilter: T => Boolean): RDD[T] = {
    input.persist(StorageLevel.MEMORY_AND_DISK)
    val size = input.count
    val numChunks = getNumChunks(input, size)
    val data = mapToChunk(input, numChunks)

    val chunked = mapUsingChunks(data, numChunks)

    chunked.flatMap { cp =>
      if (cp._1.size == 1) getSelfwise(cp._2.head, function, internalFilter)
      else getPairwise((cp._2.head,cp._2.last), function, internalFilter)
    }
  }

}

package org.quanero.fpm

import org.apache.spark.annotation.Experimental
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel
import org.apache.spark.Logging
import org.quanero.cartesian.CartesianScheduler

import scala.collection.mutable.BitSet
import scala.reflect.ClassTag

/**
 * An implementation of the Apriori's algorithm for mining frequent Itemsets in a transactional 
 * dataset. This implementation operates on a data set of the type 
 *         RDD [ Array [ Item ]]
 * The generated frequent itemsets are in the format of 
 *         RDD [ FreqItemset [ Item ]]
 * where Item is the type of the items in the dataset (eg. Int, Long, Char or String)
 *  
 * The implementation uses Integer Encodings for the Items, a distributed mining of the 
 * frequent itemsets and bitsets of transaction ids.
 * 
 * The Experimental flag indicates that a method/feature is still under testing has not proved to 
 * be stable yet.
 * @constructor Creates a new Apriori Miner 
 */
class Apriori extends Logging with Serializable {

  /**
   * the minimum support a FreqItemset should have in order to be considered frequent
   * value should be in the (0,1] range
   *
   * the default value is 0.3
   */   
  var minSupport : Double = 0.3
  
  /**
   * the minimum number of partitions that will be used for the mining
   * this number can be reevaluated during the execution (see repartitionMod and objectsPerPartition)
   *  
   * the default value is 2 
   */
  var minimumPartitions : Int = 2
  
  /**
   * the number of itemsets per partition used when the partitions are reevaluated
   * 
   * the default value is 1000
   */
  var objectsPerPartition : Long = 1000
  
  /**
   * (experimental) enables/disables/selects the reevaluation of the number of partitions
   * used per iteration
   * 
   * value
   * 0 : disables the reevaluation
   * 1 : the partitions are evaluated based on the variance of the length of the partitions
   *     if the variance is high then the partitions get repartitioned
   *     
   * the default value is 1    
   */
  var repartitionMod : Int = 1
  
  /**
   * the maximum length of an itemset
   * 
   * the algorithms performs a bottom up search starting from itemsets of length 1 
   * until the maximum length is met.
   * 
   * the default value is 5
   */
  var maxLength: Int =5

  /**
   * sets the maxLength parameter
   */
  def setMaxLength(maxLength: Int ) : this.type = {
    this.maxLength = maxLength
    this
  }
  /**
   * sets the minSupport parameter
   */
  def setMinSupport(minSupport: Double ) : this.type = {
    this.minSupport = minSupport
    this
  }
  /**
   * sets the minimumPartitions parameter
   */
  def setminimumPartitions(minimumPartitions: Int ) : this.type = {
    this.minimumPartitions= minimumPartitions
    this
  }
  /**
   * sets the objectsPerPartition parameter
   */
  def setObjectsPerPartition(objectsPerPartition: Int): this.type = {
    this.objectsPerPartition = objectsPerPartition
    this
  }
  /**
   * sets the repartitionMod parameter
   */  
    @Experimental
  def setRepartitionMod(repartitionMod: Int): this.type = {
    this.repartitionMod = repartitionMod
    this
  }

  /**
   * internal method that produces an encoding for the Items in the dataset
   * 
   * the encoding is used to minimize the representation length of an Item using
   * consecutive integers
   */  
  private def getEncoding[Item: ClassTag](keyValues: RDD[(Array[Item], Int)]) = {
    keyValues
      .flatMap(f => (f._1 map (c => (c, 1))))      // map each Item in the dataset to the value 1
      .reduceByKey((a,b) => a)                     // only keep a single generic key value pair for each unique Item            
      .map(f => f._1)                              // keep each Item from the key value pairs
      .zipWithIndex().map(a =>(a._1,a._2.toInt))   // map integer encodings to each one of the unique Items
      
  }

  /**
   * internal method to generate an Items to Integer encodings Map based on the dataset
   */  
  private def getEncodingMap[Item: ClassTag](keyValues: RDD[(Array[Item], Int)]) = {
    val encodedItems = getEncoding(keyValues)
    // The whole map is collected to the driver and shipped inside task closures, so it must fit in
    // memory.
    encodedItems.collect().toMap      // collect a map of Items to their assigned Integer encoding
  }

  /**
   * internal method to generate an Integer encodings to Items Map based on the dataset
   */  
  private def getDecodingMap[Item: ClassTag](encodingMap: Map[Item, Int]) = {
    // Every Item has a unique code, so swapping keys and values loses no entry.
    encodingMap.map(_.swap)           // inverse the dataset (key -> value) => (value -> key)
  }

  /**
   * internal method that uses an encoding Map to encode the dataset
   */  
  private def getEncodedTransactions[I](
      keyValues: RDD[(Array[I], Int)], 
      itemMap: Map[I, Int]) = {
    // Every Item has a key, because the map was built from this same dataset.
    keyValues.map(f => (f._1 map (c => (itemMap(c))), f._2)) // replace each Item in the transactions with its encoding
  }

  /**
   * internal method that uses a decoding Map to decode a dataset of FreqItemsets
   * 
   * This is the inverse process of getEncodedTransactions and is used to transform the frequent itemsets
   * produced from an encoded dataset using Integer encodings
   */  
  private def getDecodedItemsets[I](
      freqItems: RDD[FreqItemset[Int]],
      decodingMap: Map[Int, I]) = {
    freqItems
      .map(fis => new FreqItemset(new Itemset(fis.items.map(decodingMap(_))), fis.transactions))
  }

  /**
   * (experimental)
   * internal method used to calculate the variance in the length of the partitions (normalized by the mean length)
   */    
  @Experimental
  private def getRepartitionVariance(partitions: RDD[Int]) = {
    val count = partitions.count()
    // Integer mean of the partition sizes, truncated by the division.
    val avg = partitions.reduce((x,y) => (x+y) )/count
    (partitions.map(a => Math.pow((a-avg),2) ).reduce((x,y) => x+y ))/count/avg
  }

  /**
   * (experimental)
   * Reevaluates and triggers the recreation of the FreqItemset RDD partitions
   * The RDD will be repartitioned if the variance in the length of the partitions is high
   * the number of partitions will be evaluated based on objects per partition count   
   * or re-used from the initial configuration
   */  
  @Experimental
  private def repartition[A](
      itemsets: RDD[A], 
      numberOfItemsets: Long,
      itemsetLength: Int) = {
    
    // Runs a job to count the items in each partition, one number per partition.
    val lengthOfPartitions = itemsets.mapPartitions(iter => Array(iter.size).iterator, true)
    println("Number of itemsets in each partition:")
    lengthOfPartitions.collect().foreach(println _)
    
    val variance = getRepartitionVariance(lengthOfPartitions)
    
    if (repartitionMod > 0 ) { 
      // Only a spread above 0.5 triggers a reshuffle; otherwise the RDD is returned unchanged.
      if ( variance > 0.5 ) {
        if(objectsPerPartition > 0) { 
  
          // E.g. 2500 itemsets at 1000 per partition give ceil(2.5) = 3, and never fewer than
          // minimumPartitions.
          val numberOfPartitions = Math.max(minimumPartitions,(numberOfItemsets.toFloat/objectsPerPartition).ceil.toInt)
          itemsets.repartition(numberOfPartitions)
        }
        else if ( minimumPartitions > 0 ) {
          itemsets.repartition(minimumPartitions) 
        } else {
          itemsets
        }
      } else {
        itemsets
      }
    } else {
      itemsets
    }
  }

  /**
   * internal method used to create 1-itemsets from single items
   */   
  private def fanOut[I](keyValues: RDD[(Array[I], Int)]) = { 
    keyValues
      .flatMap(f => (f._1 map (v => (new Itemset(Set(v)), BitSet(f._2)))))
      .reduceByKey((x, y) => (x ++ y))
      .map(f => new FreqItemset(f._1, f._2))
  }

  /**
   * internal method used to create frequent 1-itemsets from single items
   */   
  private def getFreqItems[I](keyValues: RDD[(Array[I], Int)], minSupportCount: Long) = {
    fanOut(keyValues)
      .filter(x => x.freq >= minSupportCount)
  }

  /**
   * internal method used to combine 2 FreqItemsets
   */   
  def itemsetUnion[I](a: FreqItemset[I], b: FreqItemset[I]) = {
    val nis = a.items.union(b.items)
    // Keeps a candidate only when the two itemsets differ by exactly one item; e.g. {1,2} with
    // {1,3} gives {1,2,3} (size 3 = 2+1), while {1,2} with {3,4} gives size 4 and is dropped.
    if (nis.size == (a.items.size + 1 )) {
      // Intersecting the bitsets leaves only transactions containing every item of the union.
      new FreqItemset(nis, (a.transactions & b.transactions))
    } else {//itemsets that are not going to make it are filtered out in the next step 
      new FreqItemset[I]()
    }
  }
  
  /**
   * internal method used to filter empty Frequent Itemset
   * that have been produced by the cartesian scheduler
   */  
  def emptyFilter[I](a: FreqItemset[I]) = {
    !a.transactions.isEmpty // discarded unions carry an empty transaction set
  }

  // Generate all non 1 length Frequent Itemsets =============================================================
  private def genFreqItemsets[I](
      input: RDD[FreqItemset[I]], 
      numItemsets: Long,
      isLength: Int, 
      minSupportCount: Long) : RDD[FreqItemset[I]] = {
    
    var itemsetLength = isLength

    val count = input.count.toInt
    // E.g. 40 input itemsets give 10; from 400 itemsets upward the value stays at 100.
    val cs = new CartesianScheduler(Math.min(count/4,100)) // sharding factor derived from the number of input itemsets

    
    var freqItemsets = cs
      .run(input, (a: FreqItemset[I],b: FreqItemset[I]) => itemsetUnion(a,b), (a: FreqItemset[I]) => emptyFilter(a))
      .map(x => x.toTuple)
      .reduceByKey((x, y) => (x ++ y))
      .map(x => new FreqItemset(x))
      .filter(_.freq >= minSupportCount)

      // Persisted before the count so the count, the next level and the final union reuse the same
      // data.
      freqItemsets.persist(StorageLevel.MEMORY_AND_DISK)
      val numberOfItemsets = freqItemsets.count
      itemsetLength += 1   
      // itemsetLength is now the length just produced; with maxLength 5 the call that builds
      // 5-itemsets stops recursing.
      if (numberOfItemsets > 0 && itemsetLength < maxLength ) {

        freqItemsets = repartition(freqItemsets, numberOfItemsets,itemsetLength)   

        val nextFreqItemsets = genFreqItemsets(freqItemsets, numberOfItemsets, itemsetLength,  minSupportCount)
        freqItemsets = freqItemsets ++ nextFreqItemsets 
        nextFreqItemsets.unpersist() 
      }
      freqItemsets// return the freqItemsets
 }
  
  /**
   * runs the Apriori mining algorithm for Frequent Itemsets
   * 
   * The input for this method is the itemsets dataset represented as 
   *         RDD[ Array[ Item ]]
   * and the output is the produced Frequent Itemsets in the form 
   *         RDD[FreqItemset[Item]]  
   */  
  def run[Item: ClassTag](input: RDD[Array[Item]]): RDD[FreqItemset[Item]] = {
    
    var transactions = input               
      .zipWithIndex().map(a =>(a._1,a._2.toInt))        // encode transactions (Array[Item], TransactionId) key value pairs

    // Persisting before the count keeps the ids from zipWithIndex fixed across the count, the
    // encoding pass and the mining pass.
    // Kept under its own name, so it is the RDD unpersisted below even after repartitioning.
    val persistedTransactions = transactions.persist(StorageLevel.MEMORY_AND_DISK)  // will be used multiple times
    
    var itemsetLength = 0
    val transactionCount = transactions.count()

    if (minimumPartitions > 0) {
      transactions = transactions.repartition(minimumPartitions)
    }

    // Rounds up, so the count never falls below the requested fraction; e.g. 7 transactions at 0.3
    // give 2.1, which becomes 3.
    val minSupportCount = (transactionCount * minSupport).ceil.toLong

    val encodingMap = getEncodingMap(transactions)

    var freqItemsets = getFreqItems(getEncodedTransactions(transactions, encodingMap), minSupportCount)

      freqItemsets.persist(StorageLevel.MEMORY_AND_DISK)
      val numberOfItemsets = freqItemsets.count    
      persistedTransactions.unpersist()
      itemsetLength += 1   
      if (numberOfItemsets > 0) {
        freqItemsets = repartition(freqItemsets, numberOfItemsets, itemsetLength)    // reevaluate the number of partitions of the freqItemsets RDD

        val nextFreqItemsets : RDD[FreqItemset[Int]] = genFreqItemsets(freqItemsets, numberOfItemsets, itemsetLength,  minSupportCount)
        // Levels hold itemsets of different lengths, so concatenating them creates no duplicates.
        freqItemsets = freqItemsets ++ nextFreqItemsets                                     // collect the freqItemsets
        nextFreqItemsets.unpersist()
      }
      val decodingMap = getDecodingMap(encodingMap)                                         // generate a decoding Map (IntegerEncoding => Item)

      val decodedItemsets = getDecodedItemsets(freqItemsets, decodingMap)                   // decode the Frequent Itemsets

      freqItemsets.unpersist()
      println("done")
     decodedItemsets
  }
}

package org.quanero.fpm

import org.apache.spark.{Logging}
import org.apache.spark.rdd.RDD
import scala.collection.mutable.BitSet

/**
 *
 * We provide functionality to mine for UIC frequent itemsets. The minSupport is based
 * off of the UIC support and not the normal support. The user is required to provide the frequent itemsets
 * generated from tools like PFP, Apriori, or FPGrowth.
 *
 * @param frequentItems input frequent itemsets to calculate the UIC support given a zTrans dataset
 */
class UICSupport(var frequentItems: RDD[(Array[String], BitSet, Int)]) extends Logging with Serializable {

  var minSupport: Double = 0.0

  def setMinSupport(minSupport: Double): this.type = {
    this.minSupport = minSupport
    this
  }

  def getUICfreqISets(zTrans: RDD[(Int, Array[String])]): RDD[FreqItemset[String]] ={
    val UICfreqISets =  UICcalc(zTrans,frequentItems)
    // The UIC count is compared with minSupport directly, so minSupport is an absolute number of
    // families, not a fraction. With minSupport 3.0, an itemset unique in 2 families is dropped.
    // With the default 0.0, itemsets with a zero UIC count are kept.
    val UICfreqwithsup = UICfreqISets.filter(_._3.toDouble >= minSupport)
    val byItems = frequentItems.map(x => (x._1.toSet, (x._2, x._3)))
    // The join is keyed on item sets, so the element order in the arrays does not matter. Each
    // result pairs the input families and count with the UIC families and count.
    val twofreq = byItems.join(UICfreqwithsup.map(x => (x._1.toSet, (x._2, x._3))))
    val newformat = twofreq.map(s => new FreqItemset(new Itemset(s._1.toSet), s._2._1._1, s._2._1._2, s._2._2._1, s._2._2._2))
    newformat
  }

  /** UIC Calculator
    *
    * @param zTrans input - a format that relates the unique family identifier to an array of items. The dataset
    *               is in this format because it is a little more space efficient than a one item per row format.
    *@param freqISets input - our list of frequent itemsets and the unique familes in an RDD
    *
    * @return Returns an RDD that has the itemset, unique families, and the UIC support
    *
    */
  private def UICcalc(zTrans:RDD[(Int,Array[String])],freqISets:RDD[(Array[String], BitSet, Int)]):RDD[(Array[String],BitSet,Int)] = {

    //get the frequent itemsets in each family
    val freqsByFam = freqISets.flatMap { case (items, trans, _) => trans.map {
      // Each family id in the itemset's BitSet gets its own row.
      fid => (fid, items.toSet)
    }}.groupByKey().map { case (fid, isets) => (fid, isets.toSet) }

    //each family id and its items
    val familyGenebase = zTrans.map { case (fid, trans) => (fid, trans.toSet) }.groupByKey().map(a => (a._1, a._2.toSet)).join(freqsByFam)

    //keep only the unique items to the single family that has it and then transform the dataset to
    //be keyed on the itemset
    val uniqItems = familyGenebase.flatMap { case (fid, (famarray, items)) =>
      // An itemset counts for a family only when exactly one of that family's transactions
      // contains it. Identical transactions within a family collapse into one set, so they count
      // once.
      val uniqToProband = items.filter(i => famarray.filter(trans => i.subsetOf(trans)).size == 1)
      uniqToProband.map(x => (x, fid))
    }

    //the UIC frequency for itemsets that have a UIC frequency
    val UICfreqs: RDD[(Array[String], BitSet, Int)] = uniqItems.groupByKey().map { case (itemset, fids) => (itemset.toArray, BitSet(fids.toSeq: _*), fids.size) }

    //figure out the frequent itemsets that have non zero frequencey
    //(items are sorted so the key does not depend on the order of the itemset)
    val present: Set[String] = UICfreqs.map(f => f._1.sorted.mkString(",")).collect().toSet

    //make an RDD that has the frequent itemsets with zero UIC frequencey
    val emptyUICfreqs: RDD[(Array[String], BitSet, Int)] = freqISets.map(f => f._1).filter(f => !present.contains(f.sorted.mkString(","))).map(f => (f, BitSet(), 0))
    //merge the UIC frequencies and the frequencies with zero count
    UICfreqs.union(emptyUICfreqs)
  }
}

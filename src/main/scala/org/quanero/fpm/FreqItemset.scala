/*
 * Holds an itemset together with the bitset of transactions containing it and its frequency, plus
 * a separate UIC bitset and count. UIC_transactions and UIC_freq start empty and zero unless they
 * are given through the five-argument constructor or assigned later. The auxiliary constructors
 * either derive freq from the bitset or keep only a count.
 */
package org.quanero.fpm

import scala.collection.mutable

class FreqItemset[I](val items: Itemset[I],
                     val transactions: mutable.BitSet,
                     val freq: Long
                    ) extends Serializable {
  var UIC_transactions: mutable.BitSet = mutable.BitSet()
  var UIC_freq = 0L

  def this() = this(new Itemset[I](), mutable.BitSet(), 0L)

  def this(items: Itemset[I],
           transactions: mutable.BitSet,
           freq: Long,
           UIC_transactions: mutable.BitSet,
           UIC_freq: Long) = {
    this(items, transactions, freq)
    this.UIC_transactions = UIC_transactions
    this.UIC_freq = UIC_freq
  }

  def this(items: Itemset[I], transactions: mutable.BitSet) {
    // freq is the number of set bits, so a bitset {0, 3, 7} gives freq 3.
    this(items, transactions, transactions.size)
  }

  def this(fis: (Itemset[I], mutable.BitSet)) = this(fis._1, fis._2)

  def this(items: Itemset[I], freq: Long) = this(items, mutable.BitSet(), freq)

  def toTuple(): (Itemset[I], mutable.BitSet) = (items, transactions)

  override def toString(): String = s"($items,$transactions)"
}

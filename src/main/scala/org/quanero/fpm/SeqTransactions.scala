/*
 * Immutable transaction collection backed by a Set of pairs; each operator returns a new
 * SeqTransactions built from the matching set operation rather than altering this one, and
 * membership compares whole pairs.
 */
package org.quanero.fpm

/*
 *	Implementation of Transactions as a sequential collection of items
 */
class SeqTransactions[S, T](xs: Set[(S, T)]) extends Transactions[(S, T)](xs) {
  override def + (elem: (S, T)) = {
    new SeqTransactions[S, T](this.xs + elem)
  }

  override def ++ (elem: Transactions[(S, T)]) = {
    new SeqTransactions[S, T](this.xs ++ elem)
  }

  override def - (elem: (S, T)) = {
    new SeqTransactions[S, T](this.xs - elem)
  }

  override def -- (elem: Transactions[(S, T)]) = {
    new SeqTransactions[S, T](this.xs -- elem)
  }

  override def contains(elem: (S, T)) = {
    this.xs.contains(elem)
  }

  override def intersect(elem: Transactions[(S, T)]) = {
    new SeqTransactions[S, T](this.xs.intersect(elem))
  }

  override def union(elem: Transactions[(S, T)]) = {
    new SeqTransactions[S, T](this.xs.union(elem))
  }

  /**
   * Pairs that share a first element count once: {(1,a),(1,b),(2,a)} holds three pairs but has
   * size 2.
   */
  override def size = this.xs.map(tup => tup._1).toSet.size

  def this() = this(Set[(S, T)]())
}

package org.quanero.fpm

/**
  * A set of transactions for the FPM algorithms. It is a basic wrapper for an
  * immutable Set, in the manner of Itemset.
  * @param xs The initial transactions.
  * @tparam T The type of transaction.
  */
class Transactions[T](val xs: Set[T])
  extends Set[T] with Serializable {

  override def iterator: Iterator[T] = xs.iterator

  override def +(elem: T): Transactions[T] = new Transactions[T](xs + elem)
  def ++(elem: Transactions[T]): Transactions[T] = new Transactions[T](xs ++ elem)

  override def -(elem: T): Transactions[T] = new Transactions[T](xs - elem)
  def --(elem: Transactions[T]): Transactions[T] = new Transactions[T](xs -- elem)

  def intersect(elem: Transactions[T]): Transactions[T] = new Transactions[T](xs intersect elem)

  def union(elem: Transactions[T]): Transactions[T] = new Transactions[T](xs union elem)

  override def contains(elem: T): Boolean = xs.contains(elem)
}

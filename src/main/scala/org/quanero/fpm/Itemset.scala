package org.quanero.fpm


/**
  * A specialized set that can be used to represent itemsets for the FPM
  * algorithm. It is a basic wrapper for an immutable Set.
  * @param xs The initial items in the itemset.
  * @tparam T The type of item.
  */
class Itemset[T](xs: Set[T])
  extends Set[T] with Serializable {

  def this() = this(Set[T]())

  /**
   * Inherited Set members such as size and foreach read the items through this iterator.
   */
  override def iterator: Iterator[T] = xs.iterator

  /** Adds an item to this set.
    * @param elem The item to be added.
    * @return A new itemset with this item added.
    */
  override def +(elem: T): Itemset[T] = new Itemset[T](xs + elem)
  /**
   * This overload keeps the result an Itemset when the argument is one.
   */
  def ++(elem: Itemset[T]): Itemset[T] = new Itemset[T](xs ++ elem)

  /** Removes an item from this set.
    * @param elem The item to be removed.
    * @return A new itemset with the item removed.
    */
  override def -(elem: T): Itemset[T] = new Itemset[T](xs - elem)
  def --(elem: Itemset[T]): Itemset[T] = new Itemset[T](xs -- elem)

  /** Finds the intersection between two itemsets.
    * @param elem The itemset to be intersected with.
    * @return The intersection of the two sets.
    */
  def intersect(elem: Itemset[T]): Itemset[T] = new Itemset[T](xs intersect elem)

  /** Finds the union of two itemsets.
    * @param elem The itemset to take the union with.
    * @return The union of the two sets.
    */
  def union(elem: Itemset[T]): Itemset[T] = new Itemset[T](xs union elem)

  /** Determines if the set contains a particular item.
    * @param elem The item to be tested for.
    * @return Whether or not the set contains the item.
    */
  override def contains(elem: T): Boolean = xs.contains(elem)

  /** Finds all subsets of the itemset with the specified size
    * @param num The size of the subsets to be generate.
    * @return An iterator over all subsets of the specified size.
    */
  override def subsets(num: Int): Iterator[Itemset[T]] = {
    // Returns an empty iterator when num is negative or larger than the item count.
    xs.subsets(num).map { x => new Itemset[T](x) }
  }

  /** Finds all subsets of the itemset including the empty set and itself.
    * @return An iterator over all subsets.
    */
  override def subsets(): Iterator[Itemset[T]] = {
    // Yields 2^n itemsets for n items, the empty one included, so three items give eight.
    xs.subsets().map { x => new Itemset[T](x) }
  }

  /**
   * Items appear in xs's iteration order, and an empty itemset prints "()".
   */
  override def toString(): String = {
    "(" + xs.mkString(",") + ")"
  }
}

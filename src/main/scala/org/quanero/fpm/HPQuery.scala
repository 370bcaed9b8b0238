/*
 * Holds an itemset of HPNode items with its support, the transactions shared by all items, the
 * nodes already used and the nodes that may still extend it. setItems derives support and
 * exactTransactions from the items' bitsets; setAdjNames drops names of previousItems and narrows
 * remainingItems to the rest, so setPreviousItems and setRemainingItems must run first.
 */
package org.quanero.fpm

import scala.collection.mutable

/**
  * Represents an itemset that requires processing
  * For convenience, it stores its own support.
  */
class HPQuery() extends Serializable {
	var items: Vector[HPNode] = Vector.empty[HPNode]
	var exactTransactions: mutable.BitSet = mutable.BitSet()
	var previousItems: Vector[HPNode] = Vector.empty[HPNode]
	var remainingItems: Vector[HPNode] = Vector.empty[HPNode]
	var adjNames: Set[Int] = Set[Int]()
	var filteredAdjNames: Set[Int] = Set[Int]()
	var support: Int = 0

	def setItems(items: Vector[HPNode]): this.type = {
		this.items = items
		this.setSupport().setExactTransactions()
	}

	def setSupport(): this.type = {
		if (items.nonEmpty) {
			// Support is the size of the intersection of every item's exact transactions, so
			// {1,2,3} and {2,3,4} give 2.
			support = items.map(x => x.exactTransactions).reduce(_ & _).size
		} else {
			support = 0
		}
		this
	}

	def setExactTransactions(): this.type = {
		if (items.nonEmpty) {
			exactTransactions = items.map(x => x.exactTransactions).reduce(_ & _)
		} else {
			exactTransactions = mutable.BitSet()
		}
		this
	}

	def setPreviousItems(previousItems: Vector[HPNode]): this.type = {
		this.previousItems = previousItems
		this
	}

	def setRemainingItems(remainingItems: Vector[HPNode]): this.type = {
		// Sorts ascending by overlap with this query's exact transactions, so exactTransactions
		// must be set first.
		this.remainingItems = remainingItems.sortWith((a, b) => (a.exactTransactions & exactTransactions).size < (b.exactTransactions & exactTransactions).size)

		this
	}

	def setAdjNames(adjNames: Set[Int]): this.type = {
		this.adjNames = adjNames
		this.filteredAdjNames = adjNames.filter(a => !previousItems.map(x => x.item).contains(a))

		// TODO: to limit the number of remaining items, we should pick some based on chaos/similarity/distance/other
		this.setRemainingItems(remainingItems.filter(b => filteredAdjNames.contains(b.item)))
	}

	override def toString(): String = {
		items + "\t" +
			support + "\t" +
			previousItems.size + "\t" +
			remainingItems.size + "\t" +
			adjNames.size + "\t" +
			filteredAdjNames.size

	}
}

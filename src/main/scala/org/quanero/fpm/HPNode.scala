package org.quanero.fpm

import scala.collection.mutable

/**
  * Represents an item in a transaction database. Each item
  * knows which transactions it belongs to, as well as who its
  * children are. For convenience, it also stores an adjacency
  * list and an external ID number.
  *
  * @param item the external ID
  */
class HPNode(var item: Int) extends Serializable {
	var children: Vector[HPNode] = Vector.empty[HPNode]
	/**
	 * A node whose parent is itself is a root; updateParentTransactions stops there.
	 */
	var parent: HPNode = this
	/**
	 * Both transaction sets stay null until set, so they must be set before distance, merge or the
	 * metrics run.
	 */
	var exactTransactions: mutable.BitSet = _
	var candidateTransactions: mutable.BitSet = _
	var adjList: Set[HPNode] = Set.empty[HPNode]
	var adjNames: Set[Int] = Set.empty[Int]
	var chaos = 0.0
	var isFrequent = false
	var detectionOrder : mutable.BitSet = mutable.BitSet()
	var defaultDetectionOrder: mutable.BitSet = mutable.BitSet()

	def this() = this(0)

	def setExactTransactions(transactions: mutable.BitSet): this.type = {
		exactTransactions = transactions
		this
	}

	def setCandidateTransactions(transactions: mutable.BitSet): this.type = {
		candidateTransactions = transactions
		this
	}

	def setAdjList(adjList: Set[HPNode]): this.type = {
		this.adjList = adjList
		this
	}

	def setAdjNames(adjNames: Set[Int]): this.type = {
		this.adjNames = adjNames
		this
	}

	def setChildren(children: Vector[HPNode]): this.type = {
		this.children = children
		this
	}

	def setParent(parent: HPNode): this.type = {
		this.parent = parent
		this
	}

	/**
	 * Recomputes each ancestor up to the root, using the same rule as merge: exact is the
	 * intersection of the children's sets and candidate is their union.
	 */
	def updateParentTransactions(): Unit = {
		if (parent != this) {
			parent.setExactTransactions(parent.children.map(child => child.exactTransactions).reduce(_ & _))
			parent.setCandidateTransactions(parent.children.map(child => child.candidateTransactions).reduce(_ | _))
			parent.updateParentTransactions()
		}
	}

	def setChaos(chaos: Double): this.type = {
		this.chaos = chaos
		this
	}

	def jaccaard(a:HPNode, b:HPNode): Double ={

		// Candidates weigh twice as much as exact sets. For example, {1,2,3} and {2,3,4} share 2
		// of 4, giving 0.5.
		var canJac: Double = 1.0-( (a.candidateTransactions & b.candidateTransactions).size.toDouble / (a.candidateTransactions | b.candidateTransactions).size.toDouble)
		var exaJac: Double = 1.0-( (a.exactTransactions & b.exactTransactions).size.toDouble / (a.exactTransactions | b.exactTransactions).size.toDouble)

		// Two empty sets give 0/0 = NaN, which becomes PositiveInfinity, so empty nodes count as
		// maximally distant.
		if(canJac.isNaN) {
			canJac = Double.PositiveInfinity
		}
		if(exaJac.isNaN) {
			exaJac = Double.PositiveInfinity
		}

		exaJac + 2 * canJac


	}

	def hamming(a:HPNode, b:HPNode): Double ={

		// This is the size of the symmetric difference.
		val canHam: Double = (a.candidateTransactions | b.candidateTransactions).diff(a.candidateTransactions & b.candidateTransactions).size.toDouble
		var exaHam: Double = (a.exactTransactions | b.exactTransactions).diff(a.exactTransactions & b.exactTransactions).size.toDouble

		// When both exact sets are empty, the children's exact sets are used instead; reduce
		// throws if either node has no children.
		if((a.exactTransactions | b.exactTransactions).isEmpty) {
			val child1 = a.children.map(x => x.exactTransactions).reduce(_ | _)
			val child2 = b.children.map(x => x.exactTransactions).reduce(_ | _)
			exaHam = (child1 | child2).diff(child1 & child2).size.toDouble
		}

		2 * canHam + exaHam

	}

	def intersection(a:HPNode, b:HPNode): Double ={

		val canInt: Double = (a.candidateTransactions & b.candidateTransactions).size.toDouble
		val exaInt: Double = (a.exactTransactions & b.exactTransactions).size.toDouble

		// With no overlap this is 1/0, which gives PositiveInfinity.
		1 / (canInt + exaInt)

	}

	def dice(a:HPNode, b:HPNode): Double ={
		// The +1 terms avoid 0/0: two empty sets score 1.0. For example, sizes 3 and 3 sharing 2
		// give 5/7.
		val canDice: Double = (2.0 * (a.candidateTransactions & b.candidateTransactions).size + 1.0) / (a.candidateTransactions.size.toDouble + b.candidateTransactions.size + 1.0)
		val exaDice: Double = (2.0 * (a.exactTransactions & b.exactTransactions).size + 1.0) / (a.exactTransactions.size.toDouble + b.exactTransactions.size + 1.0)

		canDice + exaDice
	}

	/**
	  * The distance between two itemsets is determined by how
	  * many transaction items they share together. The distance
	  * is represented as the ratio of the number of shared transactions
	  * to the total number of transactions between them.
	  *
	  * @param b the other itemset
	  * @return the nonoverlapping factor
	  */
	def distance(b: HPNode): Double = {
		// TODO: Candidate distance function goes here
		jaccaard(this, b)
	}

	/**
	  * Returns a new HPNode that represents an aggregation of the
	  * current HPNode and another HPNode.
	  *
	  * @param a     the other node to be merged with
	  * @param newID the id of the new node
	  * @return a new aggregated node
	  */
	def merge(a: HPNode, newID: Int): HPNode = {

		//Creates the merged node
		val v = new HPNode(newID).
			setCandidateTransactions(this.candidateTransactions | a.candidateTransactions).
			setExactTransactions(this.exactTransactions & a.exactTransactions).
			setAdjList(this.adjList.union(a.adjList) -- Set(a, this)).
			setAdjNames(this.adjNames.union(a.adjNames) -- Set(a.item, item)).
			setChaos((distance(a)))
			// setParent returns the child, so this Vector holds both inputs, now pointing at v.
			v.setChildren(Vector(this.setParent(v), a.setParent(v)))

		v
	}

	/**
	 * The copy shares the same BitSet and children references; its parent is itself and its
	 * adjList is empty.
	 */
	def copy(): HPNode = {
		new HPNode(item)
			.setCandidateTransactions(candidateTransactions)
			.setExactTransactions(exactTransactions)
			.setChaos(chaos)
			.setChildren(children)
			.setAdjNames(adjNames)
	}

	override def toString(): String = item.toString
}

/*
 * Keeps a tree of HPNode items, each holding an exact and a candidate transaction BitSet, with the
 * root as its own parent. insert walks down toward the closest qualifying child and pairs the new
 * node with the node it stops at, under a fresh internal node whose id counts down from lastItem.
 * The ancestor, leaf and leaf-node maps are caches that only init rebuilds; copy and both delete
 * overloads call it, but insert, updateItem and updateTransactions do not, so call init after
 * them. deltrans and delfreq rewrite the transaction sets across the whole tree, and the print
 * methods render it as nested JSON-style strings.
 */
package org.quanero.fpm

import scala.collection.mutable.BitSet
import scala.util.Random
import org.apache.spark.Logging

class HPTree(var root: HPNode) extends Logging with Serializable {
  /**
   * Maps each node's item to the items on its path from the root, itself included.
   */
  var ancestorMap: Map[Int, Set[Int]] = Map[Int, Set[Int]]() //ancestor
  /**
   * Maps each node's item to the leaf items below it, in left-to-right order; a leaf maps to
   * itself.
   */
  var leafMap: Map[Int,Vector[Int]] = Map[Int,Vector[Int]]() //leaves of node
  var leaves:Map[Int,HPNode] = Map[Int,HPNode]()
  /**
   * The id given to the most recent pairing node, or the root's item at construction; each pairing
   * takes one below it.
   */
  private var lastItem:Int = root.item

  def this() = this(new HPNode())

  //Function to remove transaction numbers
  def deltrans(trans: BitSet) = {

    def deltransnode(node: HPNode, trans: BitSet) {
      // Intersecting with trans keeps only the transactions set in trans, so passing the
      // transactions to keep is what removes the others.
      node.setExactTransactions(node.exactTransactions & trans)
      node.setCandidateTransactions(node.candidateTransactions & trans)

      node.children.foreach { i => deltransnode(i, trans) }
    }

    deltransnode(root, trans)

    this

  }

  //Function to mark frequent itemsets by using a 0 bitarray
  def delfreq(maxcount:Long)={
    def delfreqnode(node: HPNode, maxcount: Long) {
      // A node counted frequent is marked by emptying both sets, and the walk still goes on into
      // its children.
      if(node.exactTransactions.size>=maxcount){
        node.setExactTransactions(BitSet())
        node.setCandidateTransactions(BitSet())
      }

      node.children.foreach { i => delfreqnode(i, maxcount) }
    }
    delfreqnode(root,maxcount)
    this
  }

  def printTree(): String = {

    def printChildren(node: HPNode): String = {
      var text = "{\"name\":\"" + node.item + " node's exacttrans: " + node.exactTransactions + " node's candidatetrans: " + node.candidateTransactions + "\""

      // The println calls echo the partial text at each stage; only the returned string is
      // complete.
      println(text)
      if (node.children.nonEmpty) {
        text = text + ",\"children\":["

        println(text)
        text = text + node.children.map {
          a => printChildren(a)
        }.mkString(",")
        text = text + "]"
        println(text)
      }
      text = text + "}"
      text
    }
    println("Here is a tree\n: ")
    printChildren(root)
  }

  /**
   * Returns the tree in JSON
   *
   * @return JSON as String
   */
  def printTreeJSON(): String = {

    def printChildren(node: HPNode): String = {
      var text = "{\"name\":\"" + node.item + "\""

      if (node.children.nonEmpty) {
        text = text + ",\"children\":["
        text = text + node.children.map {
          a => printChildren(a)
        }.mkString(",")
        text = text + "]"
      }
      text = text + "}"
      text
    }
    printChildren(root)
  }

  /**
   * Returns the tree in JSON
   *
   * @return JSON as String
   */
  def printTreeJSONDO(): String = {

    def printChildren(node: HPNode): String = {
      var text = "{\"name\":\"" + node.item + "\""
      text = text + ",\"DO\":\"" + node.detectionOrder + "\""
      if (node.children.nonEmpty) {
        text = text + ",\"children\":["
        text = text + node.children.map {
          a => printChildren(a)
        }.mkString(",")
        text = text + "]"
      }
      text = text + "}"
      text
    }
    printChildren(root)
  }

  /**
   * Returns the tree in JSON
   *
   * @return JSON as String
   */
  def printTreeJSON(dataSize: Double): String = {

    def printChildren(node: HPNode): String = {
      // Supports are set sizes divided by dataSize, e.g. 3 candidate transactions with dataSize 12
      // give csupport 0.25.
      var text = "{\"name\":\"" + node.item + "\"" + ",\"csupport\":\"" + node.candidateTransactions.size / dataSize + "\"" + ",\"xsupport\":\"" + node.exactTransactions.size / dataSize + "\""
      text = text + ",\"isFrequent\":" + node.isFrequent
      if (node.children.nonEmpty) {
        text = text + ",\"children\":["
        text = text + node.children.map {
          a => printChildren(a)
        }.mkString(",")
        text = text + "]"
      }
      text = text + "}"
      text
    }
    printChildren(root)
  }

  def copy(): HPTree = {
    def copyChildren(previousNode: HPNode, currentNode: HPNode): Unit = {
      // The first call passes newRoot twice, so the copied root becomes its own parent, as the
      // root must be.
      currentNode.parent = previousNode
      if (currentNode.children.nonEmpty) {
        //Deep copy all children
        val newNodes = currentNode.children.map(_.copy())
        currentNode.setChildren(newNodes)
        newNodes.foreach(a => copyChildren(currentNode, a))
      }
    }
    val newRoot = root.copy()
    copyChildren(newRoot, newRoot)
    // The copy goes on counting pairing ids down from where this tree stopped.
    val tree = new HPTree(newRoot)
    tree.lastItem = lastItem
    tree.init
  }

  private def getMaps() = {
    // leafMap is reset here because getLeaves only adds entries to it.
    leafMap = Map[Int,Vector[Int]]()
    getLeaves(root)
    leaves=getLeafNodes(root).map{a=>(a.item,a)}.toMap
    ancestorMap = getAncestors(root, Set()).toMap
    this
  }

  private def getAncestors(node: HPNode, ancestors: Set[Int]): Vector[(Int, Set[Int])] = {
    val newAncestors = ancestors ++ Set((node.item))
    if (node.children.length == 0) {
      Vector((node.item, newAncestors))
    } else {
      // An inner node's pair is emitted once per child; toMap folds these copies, as they carry
      // the same set.
      node.children.flatMap(a => getAncestors(a, newAncestors) ++ Vector((node.item, newAncestors)))
    }
  }

  private def getLeafNodes(node: HPNode): Vector[HPNode] = {

    if (node.children.isEmpty) {
      Vector(node)
    } else {
      node.children.flatMap(node => getLeafNodes(node))
    }
  }

  private def getLeaves(node: HPNode): Vector[Int] = {

    if (node.children.isEmpty) {
      // getLeaves fills leafMap for every node on the way back up, e.g. a root over leaves 1 and 2
      // gets Vector(1, 2).
      leafMap = leafMap + (node.item -> Vector(node.item))
      Vector(node.item)
    } else {
      val leaves = node.children.flatMap(a => getLeaves(a))
      leafMap = leafMap + (node.item -> leaves)
      leaves
    }
  }

  def getLeavesfinal(node: HPNode): Vector[HPNode] = {

    if (node.children.isEmpty) {
      Vector(node)
    } else {
      node.children.flatMap(node => getLeavesfinal(node))
    }
  }

  def getLeaves() :Vector[Int]={
    // Order follows the leaves Map's iteration, not the tree's layout.
    this.leaves.map{_._1}.toVector
  }
  def insert(node: HPNode) = {

    def updateParentTransactions(nnode: HPNode) {
      var cur = nnode
      while (cur.parent != cur) {
        // Going up to the self-parented root, each ancestor's exact set shrinks to the
        // intersection and its candidate set grows to the union.
        cur.parent.setExactTransactions(cur.parent.exactTransactions & cur.exactTransactions)
        cur.parent.setCandidateTransactions(cur.parent.candidateTransactions | cur.candidateTransactions)
        cur = cur.parent
      }
    }

    def pair(d:HPNode){
      /*
        Function that pairs two nodes by creating a new parent node
       */
      val parent=d.parent
      // With lastItem at 5, the first pairing node gets item 4 and the next 3.
      val newNode=node.merge(d,lastItem-1).setParent(parent)
      lastItem=lastItem-1
      // Pairing with the root, which is its own parent, makes the new node the root.
      if (parent==d) root=newNode.setParent(newNode)
      else parent.children=parent.children.filter(_!=d):+newNode
      updateParentTransactions(node)
    }
    def dig(d:HPNode):Unit={
      // Only children whose chaos is below their distance to the new node qualify; the nearest of
      // them is followed.
      val c = d.children.map{a=>(a,a.distance(node))}.filter(a=>(a._1.chaos<a._2)).sortWith(_._2<_._2).map(_._1)
      if(c.nonEmpty){
        dig(c.head)
      }else{
        pair(d)
      }
    }
    dig(root)

    this
  }

  def delete(node: Int) = {
    // Either way only the maps are rebuilt; the tree itself is left as it was.
    var tmpleave=leaves.getOrElse(node,null)
    if(tmpleave==null){
      this.init
    }else{
      this.init
    }
  }

  def delete(node: HPNode) = {
    val parent=node.parent
    // head throws NoSuchElementException if the node has no sibling.
    val sibling= parent.children.filter(_!=node).head

    // When the parent is the root, the sibling becomes the root and no transaction sets are
    // recomputed.
    if(parent==root){
      root=sibling
      root.parent=root
    }else {
      val grandparent=parent.parent
      grandparent.children=grandparent.children.filter(_!=parent):+sibling
      sibling.parent=grandparent
      sibling.updateParentTransactions()
    }
    this.init
  }

  def getRandomNewLeaf():HPNode={
    val rnd=new Random
    // The index bound is the leaf count recorded for the root in leafMap, so both maps must be
    // current from init.
    this.leaves.toArray.map{_._2}.toVector(rnd.nextInt(this.leafMap(root.item).size))
  }

  def getRandomLeaf():HPNode={
    val rnd=new Random
    this.leaves.toArray.map{_._2}.toVector(rnd.nextInt(this.leafMap(root.item).size))
  }

  def updateItem(aItem:Int,newItem:Int)={
    // Map apply throws if aItem is not a leaf key; the leaves map keeps the old key until init
    // re-keys it.
    this.leaves(aItem).item=newItem
    this
  }

  def updateTransactions(aItem:Int, transactions:BitSet)={
    // Both sets of the leaf get the same BitSet; ancestors' sets are not updated here.
    this.leaves(aItem)
      .setCandidateTransactions(transactions)
      .setExactTransactions(transactions)
    this
  }

  private def containsAtLeastOne(a: Set[Int], b: Set[Int]): Boolean = {
    // Scanning the smaller set and looking up in the larger keeps the cost to the smaller size.
    if (a.size < b.size) {
      a.exists(b.contains(_))
    } else {
      b.exists(a.contains(_))
    }
  }

  private def isDescendant(children: Vector[HPNode], cover: Set[Int]): Boolean = {
    // True when every child's ancestor set shares an item with cover, and also when children is
    // empty.
    children.forall(a => containsAtLeastOne(ancestorMap(a.item), cover))
  }

  def init()={
    getMaps()
    this
  }


}

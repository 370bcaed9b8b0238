package org.quanero.fpm

import org.apache.spark.Logging

import scala.annotation.tailrec

class HPTreeBuilder(var items: Vector[HPNode]) extends Logging with Serializable{

  /**
   * With 1, a single shared candidate transaction is enough to keep an edge.
   */
  var minSupportCount: Long = 1

  def setMinSupportCount(cnt: Long): this.type = {
    minSupportCount = cnt
    this
  }

  /**
    * Builds a list of trees from the items
    */
  def buildForest(): Vector[HPTree] = {
    buildForest(items, 0).map(x => new HPTree(x).init())
  }

  /**
    * Recursive function that does all the dirty work for building the forest
    */
  @tailrec
  private def buildForest(input: Vector[HPNode], startingID: Int): Vector[HPNode] = {
    val previousSize = input.size

    var id = startingID
    // Build successor-edge-distance-list, keeping the 50 nearest frequent neighbours of each node
    var sedl = input.filter(x => x.adjList.nonEmpty).flatMap( a =>
      a.adjList.filter(x => x != a)
      .filter(b => (b.candidateTransactions & a.candidateTransactions).size >= minSupportCount)
      .map(b => (a, b, a.distance(b))).toArray
      .sortWith(_._3 < _._3)
      .slice(0, 50)
    )
    // Sort the successor-edge-distance-list, by distance
    sedl = sedl.sortBy(x => x._3)

    // Build a sedl hash that allows easy indexing by an HPNode's item
    val sedlHash = sedl.zipWithIndex
      .flatMap(a => Vector((a._1._1.item, a._2), (a._1._2.item, a._2)))
      .groupBy(x => x._1)
      .map(a => (a._2.head._1, a._2.map(x => x._2).toVector))
      .toMap

    // Merging
    // Set of indices in sedl of pairs to skip
    var skipdex: Set[Int] = Set.empty[Int]
    var missingNodes = input
    var nextNodes = Set.empty[HPNode]
    val nextLayer = (sedl.zipWithIndex.map(a => {
      val (p1, p2) = (a._1._1, a._1._2)
      val index = a._2
      val curDistance = a._1._3

      // Exists check (!A && !B) == !(A || B)
      if(skipdex.contains(index)){
        // Do nothing - the pair has already been walked
        null
      } else {
        if(nextNodes.nonEmpty){
          // A pair is held back when a node merged earlier in this pass lies under half the pair's
          // distance from p1 or p2.
          val nextLayerBetter1 = nextNodes.exists(x => x.distance(p1) / curDistance < 0.5)
          val nextLayerBetter2 = nextNodes.exists(x => x.distance(p2) / curDistance < 0.5)
          if(nextLayerBetter1 || nextLayerBetter2){
            // Drop p1 or p2 from sedl
            if(nextLayerBetter1){
              // Skips every sedl entry involving this item.
              skipdex = skipdex ++ sedlHash(p1.item)
              println("1" + "\t" + p1.item)
            }
            if(nextLayerBetter2){
              skipdex = skipdex ++ sedlHash(p2.item)
              println("2" + "\t" + p2.item)
            }
            null
          } else {

            skipdex = skipdex ++ (sedlHash(p1.item) ++ sedlHash(p2.item))
            missingNodes = missingNodes.filter(x => x.item != p1.item && x.item != p2.item)
            // Merged nodes get ids counting down from startingID (0 gives -1, -2, ...), and the
            // recursion continues from id, so ids stay unique across layers.
            id = id-1
            val merged = p1.merge(p2, id)
            nextNodes = nextNodes + merged
            merged
          }
        } else {

          skipdex = skipdex ++ (sedlHash(p1.item) ++ sedlHash(p2.item))
          missingNodes = missingNodes.filter(x => x.item != p1.item && x.item != p2.item)
          id = id-1
          val merged = p1.merge(p2, id)
          nextNodes = nextNodes + merged
          merged
        }
      }
    }).filter(x => x != null)
      ++ missingNodes).distinct
      .map(a => a.setAdjList(a.adjList.map(x => x.parent)))

    // Each merge takes two nodes out of missingNodes and adds one, so the layer only shrinks while
    // some pair merges. A pass with no merge returns the layer as the forest roots.
    if (nextLayer.size >= previousSize) {
      nextLayer
    } else {
      buildForest(nextLayer, id)
    }
  }
}

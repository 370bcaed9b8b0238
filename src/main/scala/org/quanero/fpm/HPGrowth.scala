/*
 * Mines frequent, maximal and closed itemsets on Spark. String transactions are encoded to integer
 * ids, and each item that survives the support bounds becomes an HPNode carrying bitsets of the
 * transaction indices it occurs in. HPTreeBuilder turns those nodes into a forest of HPTrees,
 * which the depth-first search in runArmSearch walks. distributedSearch cuts the item space into
 * HPQuery objects, and each query deletes its previous items from a private copy of the broadcast
 * forest before searching, so queries run in parallel. The deduplicated maximal patterns then feed
 * subset expansion, closed-pattern derivation or decoding. The order of calls matters: getHPNodes
 * sets minSupportCount and maxSupportCount, and distributedSearch(transactions) fills encodingMap,
 * decodingMap and hpnodes, which later decoding and getAllFrequent3 read.
 */
package org.quanero.fpm

import org.apache.spark.rdd.RDD
import org.apache.spark.{Logging, SparkContext}
import org.quanero.util.Time

import scala.collection.mutable
import scala.util.Random

/**
 * Settings live in public vars with chaining setters. The class is Serializable because the
 * closure in distributedSearch calls runTraversalSearch and so carries this instance to the
 * executors.
 */
class HPGrowth() extends Logging with Serializable {
  /**
   * Minimum relative support threshold.
   * Items in the itemsets have to occur at least in (minSupport x 100)% of the transactions.
   * Default is 100%.
   */
  var minSupport: Double = 1

  /**
   * Maximum relative support threshold.
   * Items in the itemsets have to occur in at most (maxSupport x 100)% of the transactions
   * to be valid.
   * Default is 100%.
   */
  var maxSupport: Double = 1

  /**
   * Minimum absolute support threshold.
   * Since it's directly derived from the minSupport it is not meant to be set directly.
   */
  var minSupportCount: Long = 0L
  /**
   * Maximum absolute support threshold.
   * Since it's directly derived from the maxSupport it is not meant to be set directly.
   */
  var maxSupportCount: Long = 0L

  /**
   * Upper bounding limit for initially considered combinatorial explosion
   */
  var splitThreshold: Double = 10000000 //1e7

  /**
   * Maximum value of Queries split based on combinatorial explosion
   */
  var maxSplitDepth: Int = 2

  /**
   * Indicates the total percentage of splits to allow when splitting
   * queries based on combinatorial explosion
   */
  var topKPercent: Double = 0.5

  /* Setter for minSupport */
  def setMinSupport(minSupport: Double): this.type = {
    this.minSupport = minSupport
    this
  }

  /* Setter for minSupportCount */
  def setMinSupportCount(minSupportCount: Long): this.type = {
    // getHPNodes and getHPNodesnew overwrite this from minSupport, so a value set here only lasts
    // until the next node build.
    this.minSupportCount = minSupportCount
    this
  }

  /* Setter for maxSupport */
  def setMaxSupport(maxSupport: Double): this.type = {
    this.maxSupport = maxSupport
    this
  }

  /* Setter for maxSupportCount */
  def setMaxSupportCount(maxSupportCount: Long): this.type = {
    this.maxSupportCount = maxSupportCount
    this
  }

  /* Setter for splitThreshold */
  def setSplitThreshold(splitThreshold: Double): this.type = {
    this.splitThreshold = splitThreshold
    this
  }

  /* Setter for maxSplitDepth */
  def setMaxSplitDepth(maxSplitDepth: Int): this.type = {
    this.maxSplitDepth = maxSplitDepth
    this
  }

  /* Setter for topKPercent */
  def setTopKPercent(topKPercent: Double): this.type = {
    this.topKPercent = topKPercent
    this
  }

  /* Finds set of nodes which represent largest ancestors in the recursion search space */
  @scala.annotation.tailrec
  private def getCoverNodes(unionsets: Vector[HPNode]): Set[HPNode] = {
    // Pairs each node with its parent, drops null parents and parents equal to a fresh HPNode, and
    // groups the nodes that share a parent. Two siblings under one parent are replaced by that
    // parent, and the climb repeats until no parent has two of the given nodes. Example: children
    // A1 and A2 of P plus B of Q become P and B, and so on upward.
    val parents = unionsets.map(a => (a.parent, a))
      .filter(a => a._1 != null && a._1 != new HPNode())
      .groupBy(_._1)
      .map(a => (a._2.head._1, a._2.map(b => b._2)))
    val newChildren = parents.filter(a => a._2.size == 2).map(a => a._1)
    if (newChildren.isEmpty) {
      // Recursion ends here; the result is the nodes that were the only child of their parent in
      // the last round.
      return parents.filter(a => a._2.size == 1).map(a => a._2.head).toSet
    }
    getCoverNodes(newChildren.toVector ++ parents.filter(a => a._2.size == 1).map(a => a._2.head))
  }

  /* Marks the given nodes and all their descendants with the given detection number. */
  @scala.annotation.tailrec
  private def setDetectionOrder(nodes: Set[HPNode], detectedNum: Int) {
    // detectionOrder is a bitset of detection numbers. Adding the number level by level marks the
    // whole subtree under each cover node as covered by this detection.
    nodes.foreach(a => a.detectionOrder += detectedNum)
    val next = nodes.filter(_.children.nonEmpty).flatMap(a => a.children)
    if (next.nonEmpty) {
      setDetectionOrder(next, detectedNum)
    }
  }

  /* Recursively resets the detection order of the given nodes and all their descendants */
  @scala.annotation.tailrec
  private def resetDetectionOrder(nodes: Set[HPNode]) {
    // Runs before each search because detection marks live on the shared tree nodes and would
    // otherwise leak from one search into the next.
    nodes.foreach(a => a.detectionOrder = a.defaultDetectionOrder)
    val next = nodes.filter(_.children.nonEmpty).flatMap(a => a.children)
    if (next.nonEmpty) {
      resetDetectionOrder(next)
    }
  }

  /* Recursively resets the isFrequent flag of the given nodes and all their descendants */
  @scala.annotation.tailrec
  private def resetIsFrequent(nodes: Set[HPNode]) {
    // Recomputed here because minSupportCount can change between node building and searching.
    nodes.foreach(a => a.isFrequent = a.exactTransactions.size >= minSupportCount)
    val next = nodes.filter(_.children.nonEmpty).flatMap(a => a.children)
    if (next.nonEmpty) {
      resetIsFrequent(next)
    }
  }

  /**
   * Runs a depth-first search over one tree and returns each detected pattern as a vector of leaf
   * nodes. Nodes are marked as the search goes, so later branches that fall inside an earlier
   * pattern are skipped. leafNodes must be non-empty, because the first call reduces over their
   * candidate transactions.
   */
  def runArmSearch(hptree: HPTree, leafNodes: Vector[HPNode], query: Vector[Int]): Vector[Vector[HPNode]] = {

    var queryAncestors : Vector[Seq[Int]] = Vector()
    if (query.size > 0) {
      // For each query item this takes the items that ancestorMap lists for it, or an empty Seq
      // when the item has no entry; arm uses these lists to prune.
      queryAncestors = query.map(a => hptree.ancestorMap.getOrElse(a, null))
        .map(a => if (a == null) Seq() else a.toSeq)
    }

    // Numbers each detection. The number stamped on cover subtrees lets arm recognise combinations
    // already inside a reported pattern.
    var coverCounter: Int = 0

    def getLeaves(nodes: Vector[HPNode]) =
      nodes.flatMap(a => hptree.leafMap(a.item))

    // Bumps the counter, marks the cover subtrees of the given nodes with it, and returns one
    // pattern: the leaves hptree.getLeavesfinal gives for each node, joined into one vector.
    def patternDetected(nodes: Vector[HPNode]): Vector[Vector[HPNode]] = {
      coverCounter += 1
      getLeaves(nodes)
      setDetectionOrder(getCoverNodes(nodes), coverCounter)
      val leaves = nodes.flatMap(a => hptree.getLeavesfinal(a))
      Vector(leaves)
    }

    /* Recursively mines the search space represented by the given sibling item-nodes exhaustively */
    def arm(nodes: Vector[HPNode], checkExact: Boolean, previousCandidates: mutable.BitSet,
            allFrequent: Boolean): Vector[Vector[HPNode]] = {

      // Drops the branch when any query item has none of its listed items among the current nodes,
      // since such a branch can no longer contain that query item.
      if (queryAncestors.size > 0 && queryAncestors.map(q =>
        nodes.map(a => a.item).intersect(q).isEmpty).reduce(_|_)) {
        return Vector()
      }

      // sortWith is stable, so the second sort keeps chaos order within each group. Non-frequent
      // nodes come first (false sorts before true), highest chaos first inside each group.
      val sortedHPNodes = nodes
        .filter(a => a.children.nonEmpty) //consider only non-leaf nodes
        .sortWith(_.chaos > _.chaos) //sort by chaos (highest first)
        .sortWith(_.isFrequent < _.isFrequent) //sort by isFrequent (non-frequent first)

      // Every node is a leaf, so nothing is left to expand and the combination is reported as it
      // stands.
      if (sortedHPNodes.isEmpty) {
        return patternDetected(nodes)
      }
      if (checkExact) {
        // When the exact transactions shared by all nodes still meet minSupportCount, the whole
        // combination is frequent and is reported without expanding further.
        if (nodes.map(a => a.exactTransactions).reduce(_ & _).size >= minSupportCount) {
          return patternDetected(nodes)
        }
      }

      // Only the first sorted internal node is expanded; the leaves and the other internal nodes
      // stay fixed while its children are tried.
      val node = sortedHPNodes.head
      val staticNodes = nodes.filter(a => a.children.isEmpty) ++ sortedHPNodes.tail
      val childCandidateTransactions =
        node.children.map {
          a =>
            // Narrows each child's candidate transactions to those still possible on this path and
            // flags whether the child alone keeps enough support.
            val js = previousCandidates & a.candidateTransactions
            (js,
              js.size >= minSupportCount)
        }

      // When every child passes, the search first tries all children together. checkExact is off
      // for that branch, so it keeps expanding instead of stopping at an exact-support hit.
      val newNodes = if (childCandidateTransactions.map(a => a._2).reduce(_ & _)) {
        //try joint detection first
        val oldTrans = childCandidateTransactions.map(a => a._1).reduce(_ & _)
        if (oldTrans.size >= minSupportCount) {
          arm(staticNodes ++ node.children, checkExact = false, oldTrans, allFrequent)
        }
        else {
          Vector()
        }
      }
      else {
        Vector()
      }

      var staticDetectionOrder: mutable.BitSet = null
      if (staticNodes.nonEmpty) {
        // Intersection of the fixed nodes' detection sets. It stays null when there are no fixed
        // nodes, and then the child's own set alone decides.
        staticDetectionOrder = staticNodes.map(_.detectionOrder).reduce(_ & _)
      }
      newNodes ++
        (0 until childCandidateTransactions.length).filter(a => childCandidateTransactions(a)._2).flatMap {
          a =>
            // A child is skipped when it shares a detection number with all fixed nodes, meaning
            // this combination already lies inside a reported pattern.
            if (
              if (staticDetectionOrder == null) node.children(a).detectionOrder.isEmpty
              else (staticDetectionOrder & node.children(a).detectionOrder).isEmpty) {
              val tempNodes = staticNodes :+ node.children(a)
              if (allFrequent) {
                //pass on information that all nodes in this branch are frequent
                arm(tempNodes, checkExact = true, childCandidateTransactions(a)._1, allFrequent)
              }
              else {
                //may be a chance that not all nodes in this branch are frequent
                val allFreq = tempNodes.map(a => a.isFrequent).reduce(_ & _)
                // Exact checking is only done while every node in the branch is frequent.
                arm(tempNodes, checkExact = allFreq, childCandidateTransactions(a)._1, allFreq)
              }
            }
            else {
              Vector()
            }
        }
    }

    // Flags and detection sets are reset on every node from the root down before the search
    // starts.
    resetIsFrequent(Set(hptree.root))
    resetDetectionOrder(Set(hptree.root))

    // Starts with exact checking on, and with the candidates common to all starting nodes.
    arm(leafNodes, checkExact = true, leafNodes.map(a => a.candidateTransactions).reduce(_ & _),
      allFrequent = false)
  }

  /* Constructs a vector of frequent 1-item HPNodes */
  def getHPNodesnew(data: RDD[(Vector[Int], Long)]): Vector[HPNode] = {

    // ceil keeps the bound conservative: with 10 transactions and minSupport 0.25 this gives
    // ceil(2.5) = 3. Transaction ids here come from the Long in each pair and serve as bitset
    // indices after toInt.
    val msc = math.ceil(data.count() * minSupport).toLong
    val toogood = math.ceil(data.count() * maxSupport).toLong
    setMinSupportCount(msc)
    setMaxSupportCount(toogood)

    //create RDD of 1-Item HPNodes reduced by minSupport
    val nodeMap = data.map(a => (a._1, a._2.toInt))
      .flatMap(a => a._1.map(b => (b, a._2)))
      .groupByKey()
      .filter(a => a._2.size >= minSupportCount && a._2.size <= maxSupportCount)
      .map(a => (a._1, mutable.BitSet(a._2.toSeq: _*)))
      .map(a => (a._1, new HPNode(
      a._1).setExactTransactions(a._2).setCandidateTransactions(a._2)))
      .collect()
      .toMap

    //broadcast this small 1-Item HPNodes info set
    val readOnlyHPNodes = data.context.broadcast(nodeMap)

    //Create adjacency lists with support larger than minSupport
    val adjacencyInfo =
      // Each transaction is cut to the surviving items. Every item then emits the whole item set
      // of its transaction, and OR-ing per item gives all items it ever co-occurs with, itself
      // included.
      data
        .map(a => a._1)
        .map(a => a.filter(b => readOnlyHPNodes.value.contains(b)))
        .flatMap { a =>
        val aset = mutable.BitSet(a.toSeq: _*)
        a.map(b => (b, aset))
      }
        .reduceByKey((a, b) => a | b)
        .collect()
        .toVector
        .map { b =>
        // Keeps only neighbours whose shared candidate transactions with this item meet
        // minSupportCount. An item passes against itself whenever it survived the first filter.
        val supportedAdjList = b._2.filter(c =>
          (nodeMap(b._1).candidateTransactions & nodeMap(c).candidateTransactions).size >= minSupportCount)
        if (supportedAdjList.size > 0) {
          (b._1, supportedAdjList)
        }
        else {
          (b._1, mutable.BitSet())
        }
      }

    //final list of hpnodes
    val adjacencyNodes =
      adjacencyInfo
        .map { a =>
          // Maps the surviving neighbour ids back to their nodes from nodeMap and records both the
          // node set and the item ids.
          val b = nodeMap(a._1).setAdjList(a._2.map(a => nodeMap(a)).toSet)
          b.setAdjNames(b.adjList.map(a => a.item))
        }

    //Combine the mapped and filtered halves of nodeMap
    val res = (adjacencyNodes ++ nodeMap.map(_._2)).distinct

    // Items outside the [minSupportCount, maxSupportCount] count never reached nodeMap, so this
    // flag only rechecks exact support on the merged nodes.
    res.foreach(a => a.isFrequent = a.exactTransactions.size >= minSupportCount)

    // Safe to release because every job that read the broadcast has finished with collect.
    readOnlyHPNodes.destroy()

    res.filter(a => a.isFrequent)
  }

  /**
   * Same construction as getHPNodesnew, but each transaction's id is its zipWithIndex position, so
   * bitset indices depend on the RDD's order. The input is counted twice and traversed by several
   * jobs, which is why distributedSearch caches it first.
   */
  def getHPNodes(data: RDD[Vector[Int]]): Vector[HPNode] = {

    val msc = math.ceil(data.count() * minSupport).toLong
    val toogood = math.ceil(data.count() * maxSupport).toLong
    setMinSupportCount(msc)
    setMaxSupportCount(toogood)

    //create RDD of 1-Item HPNodes reduced by minSupport
    val nodeMap = data.zipWithIndex()
      .map(a => (a._1, a._2.toInt))
      .flatMap(a => a._1.map(b => (b, a._2)))
      .groupByKey()
      .filter(a => a._2.size >= minSupportCount && a._2.size <= maxSupportCount)
      .map(a => (a._1, mutable.BitSet(a._2.toSeq: _*)))
      .map(a => (a._1, new HPNode(
      a._1).setExactTransactions(a._2).setCandidateTransactions(a._2)))
      .collect()
      .toMap

    //broadcast this small 1-Item HPNodes info set
    val readOnlyHPNodes = data.context.broadcast(nodeMap)

    //Create adjacency lists with support larger than minSupport
    val adjacencyInfo =
      data
        .map(a => a.filter(b => readOnlyHPNodes.value.contains(b)))
        .flatMap{a =>
          val aset = mutable.BitSet(a.toSeq: _*)
          a.map(b => (b, aset))
        }
        .reduceByKey((a, b) => a | b)
        .collect()
        .toVector
        .map { b =>
          val supportedAdjList = b._2.filter(c =>
            (nodeMap(b._1).candidateTransactions & nodeMap(c).candidateTransactions).size >= minSupportCount)
          if (supportedAdjList.size > 0) {
            (b._1, supportedAdjList)
          }
          else {
            (b._1, mutable.BitSet())
          }
        }

    //final list of hpnodes
    val adjacencyNodes =
      adjacencyInfo
        .map{a =>
          val b = nodeMap(a._1).setAdjList(a._2.map(a => nodeMap(a)).toSet)
          b.setAdjNames(b.adjList.map(a => a.item))
        }

    //Combine the mapped and filtered halves of nodeMap
    val res = (adjacencyNodes ++ nodeMap.map(_._2)).distinct

    res.foreach(a => a.isFrequent = a.exactTransactions.size >= minSupportCount)

    readOnlyHPNodes.destroy()

    res.filter(a => a.isFrequent)
  }

  /**
   * Builds the nodes from raw transactions and then the forest; this also sets the support counts
   * the builder needs.
   */
  def getHPForest(input: RDD[Vector[Int]]): Vector[HPTree] = {
    val hpnodes = getHPNodes(input)
    getHPForest(hpnodes)
  }

  /**
   * HPTreeBuilder is only invoked for a non-empty node list. The minSupportCount it receives is
   * the one set by the last node build.
   */
  def getHPForest(hpnodes: Vector[HPNode]): Vector[HPTree] = {
    if (hpnodes.nonEmpty) {
      new HPTreeBuilder(hpnodes)
        .setMinSupportCount(minSupportCount)
        .buildForest()
    }
    else
      Vector()
  }

  /**
   * Searches every tree from its root with the same query and concatenates the patterns.
   */
  def runTraversalSearch(hpforest: Vector[HPTree], query: Vector[Int]): Vector[Vector[HPNode]] = {
    if (hpforest.nonEmpty) {
      hpforest.flatMap { hptree =>
        runArmSearch(hptree, Vector(hptree.root), query)
      }
    }
    else {
      Vector()
    }
  }

  def distributedTargetedSearch(data: RDD[Vector[Int]], queryItem: Int): RDD[Vector[HPNode]] = {

    // Ascending candidate support fixes the order that distributedSearch uses to assign previous
    // and remaining items.
    val hpnodes = getHPNodes(data)
      .sortWith(_.candidateTransactions.size < _.candidateTransactions.size)

    val hpforest = getHPForest(hpnodes)

    distributedSearch(data.context, hpforest, hpnodes, queryItem)
  }

  def distributedTargetedSearch(sc: SparkContext, hpforest: Vector[HPTree],
                                sortedSupportHPNodes: Vector[HPNode], queryItem: Int): RDD[Vector[HPNode]] = {

    distributedSearch(sc, hpforest, sortedSupportHPNodes, queryItem)
  }

  /**
   * reduceByKey leaves one entry per distinct string, and zipWithIndex numbers them 0 to n-1.
   * Which string gets which id depends on the partition order after the shuffle.
   */
  def getEncoding(keyValues: RDD[Array[String]]): RDD[(String, Int)] = {
    keyValues
      .flatMap(f => f.map(c => (c, 1)))
      .reduceByKey((a, b) => a)
      .map(f => f._1)
      .zipWithIndex()
      .map(a => (a._1, a._2.toInt))
  }

  def getEncodingMap(keyValues: RDD[Array[String]]): Map[String, Int] = {
    val encodedItems = getEncoding(keyValues)
    val itemMap = encodedItems.collect().toMap
    itemMap
  }

  def getEncodedTransactions(keyValues: RDD[Array[String]], itemMap: Map[String, Int]): RDD[Array[Int]] = {
      // Map.apply throws NoSuchElementException for any string missing from itemMap.
      keyValues.map(f => f.map(c => itemMap(c)))
  }

  def getDecodingMap(encodingMap: Map[String, Int]): Map[Int, String] = {
    // Ids from getEncoding are unique, so swapping loses no entries.
    encodingMap.map(_.swap)
  }

  def getDecodedItemsets(freqItems: RDD[Array[Int]], decodingMap: Map[Int, String]): RDD[Array[String]] = {
    freqItems.map(fis => fis.map(x => decodingMap(x)))
  }

  /**
   * Driver-side state filled by distributedSearch(transactions) and read by the decoding methods
   * and getAllFrequent3. These fields are valid only after that call.
   */
  var encodingMap: Map[String, Int] = Map()
  var decodingMap: Map[Int, String] = Map()
  var hpnodes: Vector[HPNode] = Vector()

  def distributedSearch(transactions: RDD[Array[String]]): RDD[Vector[HPNode]] = {
    encodingMap = getEncodingMap(transactions)
    decodingMap = getDecodingMap(encodingMap)
    val encodedTransactions = getEncodedTransactions(transactions, encodingMap)
    // Cached because getHPNodes counts the data twice and runs zipWithIndex and two further jobs
    // over it. It is released once the nodes are on the driver.
    val data = encodedTransactions.map(_.toVector).cache()
    val sortedNodes = getHPNodes(data)
      .sortWith(_.candidateTransactions.size < _.candidateTransactions.size)
    data.unpersist()
    val hpforest = getHPForest(sortedNodes)
    this.hpnodes = sortedNodes

    // A queryItem of -1 asks for the full search over all items rather than a targeted one.
    distributedSearch(data.context, hpforest, sortedNodes, -1)
  }

  def distributedSearch(sc: SparkContext, hpforest: Vector[HPTree],
                        sortedSupportHPNodes: Vector[HPNode], queryItem: Int): RDD[Vector[HPNode]] = {

    // The forest and tuning values are broadcast so every query task can read them.
    val fhpforest = sc.broadcast(hpforest)
    val splitThresh = sc.broadcast(splitThreshold)
    val msd = sc.broadcast(maxSplitDepth)
    val topK = sc.broadcast(topKPercent)

    /* Splits the top queries whose adjacency is too large into sub-queries, up to the maximum split depth */
    def balanceQueriesHelper(parentQuery: HPQuery, queries: Vector[HPQuery], querySize: Int): Vector[HPQuery] = {
      var firstKQueries = queries
      // Only when there are at least ceil(1/topK)+1 queries is the list cut to the topK fraction
      // with the fewest previous items. With topK 0.5 that is 3 or more, and 10 queries keep 5.
      if (queries.size >= math.ceil(1.0 / topK.value) + 1) {
        firstKQueries = queries.sortWith(_.previousItems.size < _.previousItems.size)
          .take((topK.value * queries.size).toInt)
      }
      // The last kept query's previous items go to the parent query. That parent deletes only
      // those items, so it searches everything from that query onward and stands in for it and for
      // the queries cut above.
      val t = if (firstKQueries.size == 0) Vector.empty[HPNode] else firstKQueries.last.previousItems
      val parentQueryCover = parentQuery.setPreviousItems(t)
      firstKQueries = firstKQueries.dropRight(1)

      // Queries are kept whole when their filtered adjacency is under splitThreshold, or when they
      // are not at the current depth, such as the parent cover query.
      val noSplitQueries = firstKQueries.filter(a =>
        a.filteredAdjNames.size < splitThresh.value || a.items.size != querySize)
      val finalizedQueries = noSplitQueries :+ parentQueryCover
      val queriesToSplit = firstKQueries.filter(a =>
        a.filteredAdjNames.size >= splitThresh.value && a.items.size == querySize)

      if (queriesToSplit.isEmpty) {
        finalizedQueries
      }
      else if (querySize >= msd.value) {
        finalizedQueries ++ queriesToSplit
      }
      else {
        finalizedQueries ++ queriesToSplit.flatMap { q =>
          // One sub-query per remaining item a: a joins items, the earlier remaining items join
          // previous (to be deleted) and the later ones stay remaining. With remaining [x,y,z] and
          // a = y this gives previous x, remaining z.
          val subQueries = q.remainingItems.map { a =>
            val (b, c) = q.remainingItems.span(_.item != a.item)
            // Adjacency narrows to items adjacent to both the query and a that come after a.
            val newAdjNames = (q.adjNames intersect a.adjNames)
              .intersect(c.map(_.item).toSet)
            new HPQuery()
              .setItems(q.items :+ a)
              .setPreviousItems(b ++ q.previousItems)
              .setRemainingItems(c.tail)
              .setAdjNames(newAdjNames)
          }
          balanceQueriesHelper(q, subQueries, querySize + 1)
        }
      }
    }

    def balanceQueries(queries: Vector[HPQuery]): Vector[HPQuery] =
      balanceQueriesHelper(new HPQuery(), queries, 1)

    //Generate items and previousitems tuples for PFP
    val itemAndPreviousItems : Vector[((HPNode, Vector[HPNode]), Vector[HPNode])]
    = (if (queryItem < 0) {
      // In ascending support order, each node gets a query in which the nodes before it are
      // deleted and the nodes after it remain, so every combination is searched from its
      // lowest-support item.
      sortedSupportHPNodes.map{a =>
        val (b, c) = sortedSupportHPNodes.span(_ != a)
        ((a, c.tail), b)
      }
    } else {
      // head throws NoSuchElementException when queryItem is not among the frequent nodes.
      val searchNode = sortedSupportHPNodes.filter(_.item == queryItem).head
      val remainingNodes = sortedSupportHPNodes.filter(_.item != queryItem)
      Vector(((searchNode, remainingNodes), Vector.empty))
    })

    //Create queries from items and prefixitems
    val newInputFormat = (if (queryItem < 0) balanceQueries(
      itemAndPreviousItems.map{a =>
        new HPQuery()
          .setItems(Vector(a._1._1))
          .setPreviousItems(a._2)
          .setRemainingItems(a._1._2)
          .setAdjNames(a._1._1.adjNames)
      })
    else {
      // The targeted query is split one level at once, one sub-query per other node, and balancing
      // then starts at depth 2.
      val searchNode = itemAndPreviousItems.map(_._1._1)
      val remainingNodes = itemAndPreviousItems.head._1._2
      val adjNames = itemAndPreviousItems.map(_._1._1.adjNames).reduce(_ intersect _)

      val parentQuery =
        new HPQuery()
          .setItems(searchNode)
          .setRemainingItems(remainingNodes)
          .setAdjNames(adjNames)

      val subQueries = parentQuery.remainingItems.map { a =>
        val (b, c) = parentQuery.remainingItems.span(_.item != a.item)
        val newAdjNames = (parentQuery.adjNames intersect a.adjNames)
          .intersect(c.map(_.item).toSet)
        new HPQuery()
          .setItems(parentQuery.items :+ a)
          .setPreviousItems(b ++ parentQuery.previousItems)
          .setRemainingItems(c.tail)
          .setAdjNames(newAdjNames)
      }

      balanceQueriesHelper(parentQuery, subQueries, 2)
    })

    //Map queries to please the demands of PFP
    val patterns = sc.parallelize(
        Random.shuffle(newInputFormat), 12 * 24)
      .map{ x =>
        // Each task copies the broadcast forest before deleting its previous items, so the shared
        // forest stays unchanged.
        val itemsText = x.items.map(_.item)
        var results = Vector[Vector[HPNode]]()
        val time = Time.gettime {
          var newForest = fhpforest.value.map(_.copy)

          x.previousItems
            .map(_.item)
            .foreach(itemD => newForest = newForest.map(a => a.delete(itemD)))

          // A query with non-negative item ids searches with those items; a query with none, such
          // as the top-level cover query, searches unrestricted.
          if (itemsText.filter(a => a >= 0).size > 0) {
            results = runTraversalSearch(newForest, itemsText)
              .map(_.sortWith(_.item < _.item))
          }
          else {
            results = runTraversalSearch(newForest, Vector())
              .map(_.sortWith(_.item < _.item))
          }
        }.toInt

        // Pairs the elapsed time, labelled in milliseconds, with a summary line for the query.
        val stringToPrint = (time, "Time: " + time + " ms\t" + results.size
          + "\tQuery: " + x)

        (stringToPrint, results.map((_, 1)) ++
          results.filter(a => itemsText.size > 0 && itemsText
            .map(b => a.map(c => c.item).contains(b)).reduce(_&_))
            .flatMap(a => itemsText.map(q => a.filter(_.item != q)).distinct)
            .map((_, -1)))
      }

    // Only the +1 search results survive; the -1 entries built for patterns holding every query
    // item are dropped here.
    val ret = patterns.map(a => a._2).flatMap(a => a).filter(a => a._2 > 0)
      .map(_._1).collect()
    // Results are already sorted by item id, so grouping on the id sequence removes duplicates
    // found by overlapping queries.
    val uniquePatterns = ret.map(a => (a.map(_.item), a))
      .groupBy(_._1).values.map(_.head).map(_._2).toArray

    // Released after collect, when no task still reads the forest.
    fhpforest.destroy()

    sc.parallelize(uniquePatterns.toSeq, 12 * 24)
  }

  def getMaximalpattern(rawdata: RDD[Array[String]]): RDD[Array[String]] = {
    val maximal = distributedSearch(rawdata)
    // decodingMap is read only after distributedSearch on the line above has filled it.
    getDecodedItemsets(maximal.map(_.map(a => a.item).toArray), decodingMap)
  }

  def getDecodedItemsets2(freqItems: RDD[(Vector[Int], mutable.BitSet, Int)], decodingMap: Map[Int, String]):
  RDD[(Array[String], mutable.BitSet, Int)] = {
    freqItems.map(fis => (fis._1.toArray.map(x => decodingMap(x)), fis._2, fis._3))
  }

    // Spreads maximal patterns over 81 partitions, balancing the 2^len subsets each one expands
    // into, then builds every non-empty subset with its support.
    def getAllFrequent2(MaximalPattern: RDD[Vector[HPNode]]): RDD[(Vector[Int], mutable.BitSet, Int)] = {
  val partsize = 81
  val ItemList = MaximalPattern.collect
  val it = ItemList.map(a => (a.size, a))

  def minBucket(len: Int, buckets: Array[BigInt]): Int = {
    // Picks the lightest bucket, lowest index on ties, and adds 2^len to it. With two empty
    // buckets and lengths 3, 2, 2, the patterns land in buckets 0, 1, 1, giving totals 8 and 8.
    val index = buckets.zipWithIndex.min._2
    val sum = buckets(index) + BigInt(2).pow(len)
    buckets(index) = sum
    index
  }

  def findPartition(itemList: Array[(Int, Vector[HPNode])], numParts: Int) = {
    val buckets = Array.fill[BigInt](numParts)(0)
    for (item <- itemList) yield {
      val index = minBucket(item._1, buckets)
      (index, item)
    }
  }

  val res = findPartition(it, partsize)
  val rdd = MaximalPattern.context.parallelize(res.toSeq).partitionBy(new CustomPartitioner(partsize))
  val newin = rdd.map(a => a._2._2)

  /**
   * subsets yields the empty set first, which drop(1) removes. Keys are sorted item ids, so one
   * subset reached from two patterns collapses in reduceByKey.
   */
  val keyedSubsets = newin.map(a => a.toSet.subsets.map(_.toVector).toVector.drop(1))
    .map(a => a.map(b => (b.map(_.item).sortWith(_ < _), b))).flatMap(a => a)
  val subsets = keyedSubsets.reduceByKey((a, b) => a).map(_._2)
  subsets.map{ s =>
    // A subset's exact transactions are the intersection of its nodes' sets, and the count is that
    // intersection's size.
    val a = s.map(_.exactTransactions).reduce(_ & _)
    (s.map(_.item).sortWith(_ < _), a, a.size)
  }
}

  def getAllFrequent3(MaximalPattern: RDD[Vector[HPNode]]): RDD[(Vector[Int], mutable.BitSet, Int)] = {
    val subsets = MaximalPattern.map(a => a.map(_.item).toSet.subsets().toVector).flatMap(a => a)
      .filter(!_.isEmpty).distinct()

    // Reads the hpnodes field, so distributedSearch(transactions) must have run on this instance
    // first.
    val nodeMap = hpnodes.map(a => (a.item, a)).toMap

    subsets.map{a =>
      // Support of an item-id subset is the intersection of its items' exact transactions. The id
      // vector comes from a Set and is not sorted.
      val ext = a.map(b => nodeMap(b).exactTransactions).reduce(_ & _)
      (a.toVector, ext, ext.size)
    }
  }

  // Each item subset once, keyed on its sorted items as getAllFrequent does.
  def getAllFrequent4(MaximalPattern: RDD[Vector[HPNode]]): RDD[(Vector[Int], mutable.BitSet, Int)] =
    getAllFrequent(MaximalPattern)

  def getAllFrequent(MaximalPattern: RDD[Vector[HPNode]]): RDD[(Vector[Int], mutable.BitSet, Int)] = {
    // A pattern of n items yields 2^n − 1 non-empty subsets (10 items give 1023). Grouping in
    // chunks of 200000 and flattening again leaves the content unchanged.
    val keyedSubsets = MaximalPattern.map(a => a.toSet.subsets().map(_.toVector).grouped(2*100*1000).toVector)
      .map(_.flatten).flatMap(a => a).filter(!_.isEmpty)
      .map(b => (b.map(_.item).sortWith(_ < _), b))
    // Keeps one node vector per sorted id key, so subsets shared by several maximal patterns are
    // counted once.
    val subsets = keyedSubsets.reduceByKey((a, b) => a).map(_._2)

    subsets.map{ s =>
      val a = s.map(_.exactTransactions).reduce(_ & _)
      (s.map(_.item).sortWith(_ < _), a, a.size)
    }
  }

  def getAllFI(rawdata: RDD[Array[String]]): RDD[(Array[String], Int)] = {

    // force evaluation of the lazy input
    rawdata.count()
    val allFrequent = distributedSearch(rawdata)
    // force evaluation of the search result
    allFrequent.count()

    // Expands each reduced pattern into all non-empty subsets with their support counts;
    // reduceByKey keeps one count per sorted id key.
    def getAllF(MaximalPattern: RDD[Vector[HPNode]]): RDD[(Vector[Int], Int)] = {
      val subsets = MaximalPattern.map(a => a.toSet.subsets()
        .map(_.toVector).toVector).flatMap(a => a).filter(!_.isEmpty)
      val supportCounts = subsets.map{ s =>
        val a = s.map(_.exactTransactions).reduce(_ & _).size
        (s.map(_.item).sortWith(_ < _), a)
      }
      supportCounts.reduceByKey((a, b) => a)
    }

    def decodeAllFI(freqItems: RDD[(Vector[Int], Int)], decodingMap: Map[Int, String]):
    RDD[(Array[String], Int)] = {
      freqItems.map(fis => (fis._1.toArray.map(decodingMap(_)), fis._2))
    }

    // Within each pattern, nodes are grouped by support size and then by exactTransactions. One
    // node is kept per distinct transaction set, so items with identical transaction sets add a
    // single representative before subsets are expanded.
    val allsmall = allFrequent.map{ k =>
      val b = k.map(a => (a.exactTransactions.size, a)).toList
      val c = b.groupBy(_._1).values.map(x => x.map(a => a._2)).toList
      val d = c.map (a => a.map (x => (x.exactTransactions, x))
        .groupBy (_._1).values.toList.map (y => y.map (z => z._2) ) )
      val e = d.map (a =>a.map (x => x.head) )
      e.flatten.toSet
    }.map(a => a.toVector)

    val frequentpattern = getAllF(allsmall)
    // Uses the decodingMap filled by the distributedSearch call above.
    val frequentpattern_decode =  decodeAllFI(frequentpattern, decodingMap)

    frequentpattern_decode
  }

  /**
   * Search, expansion into all subsets with supports, then decoding; the call order matters
   * because decodingMap is filled by the search.
   */
  def getAllFrequentItem(rawdata: RDD[Array[String]]): RDD[(Array[String], mutable.BitSet, Int)] = {

    val allFrequent = distributedSearch(rawdata)
    val frequentpattern = getAllFrequent4(allFrequent)
    val frequentpattern_decode =  getDecodedItemsets2(frequentpattern, decodingMap)

    frequentpattern_decode
  }

  /**
   * Same pipeline as getAllFrequentItem, with the decoded triples wrapped in UICSupport.
   */
  def frequentItem(rawdata:RDD[Array[String]]) = {
    val allFrequent = distributedSearch(rawdata)
    val frequentpattern = getAllFrequent(allFrequent)
    val frequentpattern_decode = getDecodedItemsets2 (frequentpattern, decodingMap)
    new UICSupport(frequentpattern_decode)
  }

  /**
   * Converts each decoded itemset, with its transaction set and count, into a FreqItemset.
   */
  def formatforcontrast (rawdata: RDD[Array[String]]) : RDD[FreqItemset[String]] = {
    val allfrequent = getAllFrequentItem (rawdata)
    allfrequent.map (s => new FreqItemset (new Itemset (s._1.toSet), s._2, s._3) )
  }

  def getClosed(MaximalPattern: RDD[Vector[HPNode]]): RDD[(Vector[Int], mutable.BitSet,Int)] ={

    def sortedItems(nodes: Vector[HPNode]) = nodes.map(_.item).sortWith(_ < _)

    def getClosedPattern(nodes: Vector[HPNode], exacttransactions : mutable.BitSet ) : Vector[(Vector[Int], mutable.BitSet)] ={
      // &~ is set difference, so each node is grouped by the transactions it has beyond those
      // common to the whole pattern.
      val leafgroup = nodes.groupBy(x => x.exactTransactions &~ exacttransactions)
      var a = Vector((sortedItems(nodes),exacttransactions ))

      val filterkeys = leafgroup.keys.filter(x => !x.isEmpty)
      // For each non-empty extra set i, this gathers the items of every group whose extra set
      // contains i. The candidate's transactions are the common ones plus i. Example: A {1,2,3}, B
      // {1,2}, C {1,2,3,4} share {1,2}; i = {3} gives [A,C] on {1,2,3}, and i = {3,4} gives [C] on
      // {1,2,3,4}.
      for (i <- filterkeys)
      {
        var temp = Vector.empty[Int]
        for (j <- filterkeys)
        {
          if (i.subsetOf(j))
          {
            for (k <- 0 to leafgroup(j).size-1)
              temp = temp :+ leafgroup(j)(k).item
          }
        }
        val tid = exacttransactions ++ i
        a = a :+ (temp.sortWith(_ < _), tid)

      }
      a
    }

    val closedCandidates = MaximalPattern.map{ eachpattern =>
      val exacttransactions = eachpattern.map(a => a.exactTransactions).reduce(_ & _)
      val unioncandidatetransactions = eachpattern.map(a => a.candidateTransactions).reduce(_ | _)
      // When the common exact transactions match the union of candidate transactions in size, the
      // pattern alone is emitted with its common set.
      if (exacttransactions.size == unioncandidatetransactions.size)
        Vector((sortedItems(eachpattern),exacttransactions))
      else
        getClosedPattern(eachpattern,exacttransactions)
    }.flatMap(a => a)

    // Duplicate item vectors from different patterns keep one transaction set, which is then
    // paired with its size.
    val result = closedCandidates.reduceByKey((a, b) => a )
      .map(a => (a._1, a._2, a._2.size))
    result
  }

  /**
   * Search, closed-pattern derivation, then decoding with the map the search filled.
   */
  def getClosedpattern(rawdata: RDD[Array[String]]): RDD[(Array[String], mutable.BitSet, Int)] = {

    val allFrequent = distributedSearch(rawdata)
    val closedpattern = getClosed(allFrequent)
    val closedpattern_decode =  getDecodedItemsets2(closedpattern, decodingMap)

    closedpattern_decode
  }
}

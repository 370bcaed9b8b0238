package org.quanero.fpm

import org.junit.Assert._
import org.junit.Test
import org.quanero.util.Itemize

import scala.collection.mutable

class StructuresTest {
  def leaf(item: Int, ts: Int*) = new HPNode(item)
    .setExactTransactions(mutable.BitSet(ts: _*)).setCandidateTransactions(mutable.BitSet(ts: _*))

  def tree() = new HPTree(leaf(1, 0, 1, 2).merge(leaf(2, 1, 2, 3), -1)).init()

  def leaves(t: HPTree) = """"name":"(\d+)"""".r.findAllMatchIn(t.printTreeJSON()).map(_.group(1).toInt).toSet

  // a node paired with a lone root must not loop forever
  @Test(timeout = 60000) def hpTreeInsertDeleteAndCopy(): Unit = {
    val t = tree()
    assertEquals((mutable.BitSet(1, 2), mutable.BitSet(0, 1, 2, 3)), (t.root.exactTransactions, t.root.candidateTransactions))
    // the new node pairs with a leaf under a new inner node, and the root takes its transactions
    t.insert(leaf(3, 2, 5))
    assertEquals(Set(1, 2, 3), leaves(t))
    assertEquals((mutable.BitSet(2), mutable.BitSet(0, 1, 2, 3, 5)), (t.root.exactTransactions, t.root.candidateTransactions))
    assertEquals(2, t.root.children.size)

    val copy = t.init().copy()
    val three = copy.leaves(3)
    copy.delete(three)
    assertEquals(Set(1, 2), leaves(copy))
    assertEquals(Set(1, 2), copy.leaves.keySet)
    assertEquals(mutable.BitSet(1, 2), copy.root.exactTransactions)
    assertEquals(Set(1, 2, 3), leaves(t))
    assertTrue(t.printTreeJSON(10.0).contains("\"csupport\":\"0.5\""))

    // a copy goes on with fresh pairing ids, and pairing with a lone root makes a new root
    val ids = """"name":"(-?\d+)"""".r.findAllMatchIn(t.copy().insert(leaf(4, 2, 6)).init().printTreeJSON()).map(_.group(1)).toList
    assertEquals(ids.distinct, ids)
    assertEquals(Set(5, 6), new HPTree(leaf(5, 1)).insert(leaf(6, 1, 2)).init().root.children.map(_.item).toSet)
  }

  @Test def hpTreeBuilderHoldsBackNodesNearAMergedPair(): Unit = {
    val nodes = Vector(leaf(1, 1, 2, 3, 4), leaf(2, 1, 2, 3, 4, 5),
      leaf(3, 1, 2, 3, 4).setCandidateTransactions(mutable.BitSet(1, 2, 3, 4, 5)), leaf(4, 1, 6, 7, 8))
    nodes.foreach(n => n.setAdjList(nodes.toSet - n))
    // 2 and 3 merge first; 1 is nearer to that pair than to 4, so it waits and joins the pair
    val forest = new HPTreeBuilder(nodes).buildForest()
    assertEquals(Set(1, -1), forest.head.leaves(1).parent.children.map(_.item).toSet)
  }

  @Test def hpTreeDropsTransactions(): Unit = {
    val t = tree().deltrans(mutable.BitSet(1, 3))
    assertEquals(mutable.BitSet(1), t.leaves(1).exactTransactions)
    assertEquals(mutable.BitSet(1, 3), t.root.candidateTransactions)
    // nodes at or above the count are emptied
    t.delfreq(2)
    assertEquals((mutable.BitSet(1), mutable.BitSet()), (t.leaves(1).exactTransactions, t.leaves(2).exactTransactions))
  }

  @Test def seqTransactionsCountDistinctIds(): Unit = {
    val s = new SeqTransactions[Int, String](Set((1, "a"), (1, "b"), (2, "c")))
    assertEquals(2, s.size)
    val more = s + ((3, "d"))
    assertTrue(more.isInstanceOf[SeqTransactions[_, _]])
    assertEquals(3, more.size)
    assertEquals(1, (s - ((2, "c"))).size)
    assertEquals(Set((1, "b"), (2, "c")), (s -- new Transactions(Set((1, "a")))).toSet)
    assertEquals(Set((1, "a")), (s intersect new Transactions(Set((1, "a"), (4, "x")))).toSet)
    assertEquals(3, (s union new Transactions(Set((4, "x")))).size)
    assertEquals(4, (s ++ new Transactions(Set((4, "x")))).toSet.size)
    assertTrue(s.contains((1, "b")) && !s.contains((1, "c")))
  }

  @Test def itemizeCombinesWeightedValues(): Unit = {
    val drinks = new Itemize(Array(("Beer", 0.05, 5), ("Liquor", 0.15, 2), ("Wine", 0.08, 6)))
    assertEquals(1.03, drinks.linearCombination(), 1e-9)
    assertEquals(0.25 * 0.30 * 0.48, drinks.productCombination(), 1e-9)
    assertEquals(("Wine", "Beer"), (drinks.maximum()._1, drinks.minimum()._1))
    assertEquals(1.03 / 3, drinks.average(), 1e-9)
  }
}

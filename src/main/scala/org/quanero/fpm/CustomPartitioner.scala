/*
 * Sends each Int key to partition key modulo numPartitions, so key 7 with 3 partitions goes to 1.
 * Equality compares only partition counts.
 */
package org.quanero.fpm

import org.apache.spark.Partitioner

class CustomPartitioner(override val numPartitions: Int) extends Partitioner {
  override def getPartition(key: Any): Int = {
    key.asInstanceOf[Int] % numPartitions
  }

  override def equals(other: Any): Boolean = other match {
    case partitioner: CustomPartitioner =>
      partitioner.numPartitions == numPartitions
    case _ =>
      false
  }
}

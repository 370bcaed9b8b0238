/*
 * Holds a sequence of itemsets with the contrast statistics for each of two classes.
 */
package org.quanero.fpm

import scala.reflect.ClassTag

import org.apache.spark.Logging

class ContrastSequence[Item: ClassTag] ( var item: Array[Array[Item]],
                                         var class1:  ContrastSet,
                                         var class2:  ContrastSet )
                                        extends Logging with Serializable {

  def this () = {
    // Item starts null, so it must be set before toString, which maps over it.
    this( null,
      new ContrastSet ,
      new ContrastSet )
  }

  override def toString: String = {
    ( item.map(_.mkString("(", ",", ")")).mkString + ", " ) + class1 + ", " + class2
  }
}
